package edu.garvodor.hcs.ppw.vis;

import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.PrintStream;

import javax.swing.JPanel;

/**
 * <p>
 * Interface for getting the gui component for each visualization, as well as
 * notifying each visualization of global state updates.
 * </p>
 * 
 */
public interface VisInterface
{
	
   /**
    * Returns the name of this visualization.  This name will be displayed in the
    * names of the tabs in the PPW graphical interface.
    */
   abstract public String getVisName();

   /**
    * Returns a description of this visualization, suitable for use as a tool-tip
    * in the GUI.
    */
   abstract public String getVisDescription();
   
   /**
    * Returns whether this visualization requires the Source panel
    * to be visible.
    */
   abstract public boolean isSourceVis();
   
   /**
    * Returns the GUI component that will be displayed in the PPW GUI for this
    * visualization.
    */
   abstract public JPanel getVisPanel();
   
   /**
    * Returns whether this visualization supports text printing.
    */
   abstract public boolean isTextVersionAvailable();
	
   /**
    * Prints the results of this visualization to the specified PrintStream.
    */
   abstract public void printResults(PrintStream out, int indentLevel, boolean wantSummary, boolean useTabs);
		
   /**
    * Called once, right after the manager instantiates this visualization and before any other
    * method of this interface.
    */
   public void setGUI(PPWGUIInterface pgui);
   /**
    * Called for each newly loaded file and again by reloadCurrentFile with the same PDM, so it
    * must be able to run more than once.
    */
   public void initPDM(HighLevelPDM pdm, PPWUserOptions options);
   public void closePDM();
   public void initExperimentSet(ExperimentSet eset);
   /**
    * The manager skips this call when the revision equals the last one sent.
    */
   public void notifySelectedRevision(String rev);
   public void notifyExperimentSetChanged();
   public void notifyNewAggregationMethod();
   public void notifyNewDisplayUnits();
   /**
    * Called when this visualization's tab becomes the selected tab.
    */
   public void notifySelected();
}
