package edu.garvodor.hcs.ppw.analysis.process.misc;

/**
  This is the Frequency Analysis
*/
public class FrequencyAnalysis{
}
