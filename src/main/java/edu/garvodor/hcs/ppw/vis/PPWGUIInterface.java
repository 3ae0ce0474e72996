package edu.garvodor.hcs.ppw.vis;

import edu.garvodor.hcs.ppw.pdm.CallsiteData;

/**
 * <p>
 * The main window's callbacks for the visualizations: it has a source panel that
 * can be shown or hidden, and that can show a callsite's file with its line
 * highlighted.
 * </p>
 */
public interface PPWGUIInterface
{
   /**
    * Shows or hides the source panel; called with the selected visualization's
    * {@link VisInterface#isSourceVis()}.
    */
   public void setSourceVisibility(boolean visible);

   /**
    * Shows the file of the callsite in the source panel, with its line highlighted.
    */
   public void highlight(CallsiteData callsite);
}
