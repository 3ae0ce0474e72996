package edu.garvodor.hcs.ppw.vis.resourceview;

import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node in the CubeView calltree.
 * Allows display of calltree with either inclusive or exclusive metric values.
 */
public class CalltreeNode extends DefaultMutableTreeNode  {

    ///Data for this node.
    StatData sd;

    ///High level PDM providing access to data.
    HighLevelPDM pdm;

    ///Text of the current region represented by this tree node.
    String regionText;

    ///True if this node is expanded (allows us to determine inclusive or exclusive).
    boolean expanded;


    /**
     * Constructor for a call tree node to be added to the cube view call tree.
     */
    public CalltreeNode(HighLevelPDM pdm, StatData sd, boolean showCallsite) {
        this.pdm = pdm;
        this.sd = sd;

        int srcID = sd.getSourceID();
        
        // The label text is built once here; later toString calls only append the current time
        // value to it.
        regionText = pdm.getSourceOperationName(srcID);       

        // With showCallsite the label becomes the operation name, then " -> ", then the callsite
        // string for the same source ID.
        if (showCallsite) {
            regionText = regionText + " -> " +  pdm.getSourceCallsiteString(srcID);
        }
    }


    /**
     * Set whether this node is expanded or not... if not, display inclusive metrics, else display exclusive.
     *
     * @param expanded true if the node is expanded, else false.
     */
    public void setExpanded(boolean expanded) {
        // This only changes the flag; the owner must notify the tree model so the label is
        // redrawn.
        this.expanded = expanded;
    }


    /**
     * Returns the toString display for this call tree node...
     *
     * @return string for the call tree node
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(regionText);

        // A collapsed node shows inclusive time because its children are hidden. Once it is
        // expanded the children show their own times, so the node shows only its exclusive part.
        // The flag starts false, which matches a newly added, collapsed node.
        if (expanded) {
            sb.append (": ");
            sb.append (sd.getExclusiveTime());
        }
        else {
            sb.append (": ");
            sb.append (sd.getInclusiveTime());
        }

        return sb.toString();
    }
}
