package edu.garvodor.hcs.ppw.analysis.process.misc;

/**
  This is the Miselleneous Analysis
*/
public class MisellaneousAnalysis{
}
