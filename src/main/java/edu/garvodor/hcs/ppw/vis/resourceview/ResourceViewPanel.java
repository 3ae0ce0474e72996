package edu.garvodor.hcs.ppw.vis.resourceview;

import edu.garvodor.hcs.ppw.pdm.MetricData;
import edu.garvodor.hcs.ppw.pdm.ThreadData;
import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisInterface;

import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 *  Resource view visualization.
 */
@SuppressWarnings("serial")
public class ResourceViewPanel extends JPanel implements TreeExpansionListener, VisInterface{

    ///Tree of metrics
    JTree metricTree;

    ///Tree of regions and metrics
    JTree callTree;

    ///Tree of locations and metrics
    JTree threadTree;

    ///Our PPW instance data... analysis results for current experiment.
    HighLevelPDM pdm;


    public String getVisName() { return "Resource View"; }
    public String getVisDescription() { return "Resource View based on the CUBE viewer."; }
    public boolean isSourceVis() { return true; }
    public JPanel getVisPanel() { return this; }
    /**
     * init reads pdm, so it must run only after pdm is assigned. Calling it earlier would throw a
     * NullPointerException.
     */
    public void initPDM(HighLevelPDM pdm, PPWUserOptions opts) { this.pdm = pdm; init(); }
    public void closePDM() { }
    public void setGUI(PPWGUIInterface gui) { }

    public void initExperimentSet(ExperimentSet es) { /*not interested in knowing about experiment sets */ }

    public void notifyExperimentSetChanged() { /*not interested in knowing about experiment sets */ }

    public void notifySelectedRevision(String rev) { /* not interested in revision ids */ }

    public void notifyNewAggregationMethod() { /* not interested in aggregation */ }

    public void notifyNewDisplayUnits() { /* no numerical values, no unit displays */ }

    public void notifySelected() { /*not interested in being selected */ }

    public boolean isTextVersionAvailable() { return false; }

    public void printResults(PrintStream out, int level, boolean wantSummary, boolean useTabs) { /*text version not available for resource view */ }



    ///Metric tree root. 
    DefaultMutableTreeNode metricTop = new DefaultMutableTreeNode("Metric");

    ///Region tree root.
    DefaultMutableTreeNode callTop = new DefaultMutableTreeNode("Call tree");

    ///Thread tree root.
    DefaultMutableTreeNode threadTop = new DefaultMutableTreeNode("Location");



    /**
     * Constructor for resource view panel...
     */
    public ResourceViewPanel() {
        
        //Metric tree node
        metricTree = new JTree(metricTop);
        metricTree.setShowsRootHandles(true);

        //Call tree node
        callTree = new JTree(callTop);
        callTree.setShowsRootHandles(true);
        // Only the call tree registers this listener, so the expansion handlers below only ever
        // see call tree paths.
        callTree.addTreeExpansionListener(this);

        //Thread tree node
        threadTree = new JTree(threadTop);
        threadTree.setShowsRootHandles(true);

        //add the trees to the scroll panes.
        JScrollPane metricScroll = new JScrollPane(metricTree);
        JScrollPane callScroll = new JScrollPane(callTree);
        JScrollPane threadScroll = new JScrollPane(threadTree);

        //layout...
        JSplitPane pane1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, metricScroll, callScroll);
        JSplitPane pane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pane1, threadScroll);

        //Add things...
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(pane2);

        //need to set resize weights after we add, use % of widths of the components in the frame.
        pane1.setResizeWeight(.3);
        pane2.setResizeWeight(.9);
    }


    /**
     * Initialize this panel using whatever metrics we have in the pdm.
     *
     */
    void init() {

         //remove the old metrics
        metricTop.removeAllChildren();

        //Add time....
        MetricNode timeMetric = new MetricNode(-24, -1, "Time");
        // Each init call clears the roots first, so initializing again with a new pdm does not
        // duplicate nodes. Time is always the first entry and uses counter ID -1.
        metricTop.add(timeMetric);

        //handle the metrics - add counters...
        for (int i=0; i<pdm.getMetrics(); i++) {
            MetricData md = pdm.getMetric(i);

            // Only metrics with a non-negative counter index are listed. The metricId stored is
            // the index i in the pdm, not the position in this tree.
            if (md.getCounterIndex() >= 0) {
                MetricNode mn = new MetricNode(i, md.getCounterIndex(), md.getName());
                metricTop.add(mn);
            }
        }

        //automagically expand the metric tree to make them visible.
        metricTree.expandRow(0);
        // Children were changed on the nodes directly, which fires no model events, so updateUI is
        // needed for the tree to pick up the new structure. Row 0 is the root, so expanding it
        // shows the top level.
        metricTree.updateUI();

        //release old call tree nodes
        callTop.removeAllChildren();

        //..and add the region nodes with root nodes only exposed
        CallTree tree = pdm.getCalltree();
        int sz = tree.getChildren();
        for (int i=0; i<sz; i++) {
            // Top-level regions are built with metric 0 and counter -1.
            callTop.add(getRegionNode(tree.getChild(i), 0, -1));
        }

        //expand the call tree for user convenience
        callTree.expandRow(0);
        callTree.updateUI();

        //remove old threads
        threadTop.removeAllChildren();

        //..and insert threads.
        ArrayList sortedThreads = pdm.getSortedThreadList();
        for (int i=0; i<sortedThreads.size(); i++) {
            ThreadData td = (ThreadData) sortedThreads.get(i);
            // The thread ID is the position in the sorted list, not in any other thread ordering.
            ThreadNode tn = new ThreadNode(i, td.getRank());
            threadTop.add(tn);
        }

        //display...
        threadTree.expandRow(0);
        threadTree.updateUI();
    }


    /**
     * Get a region node for the treeNode given, with metricId as the selected metric.
     *
     * @param treeNode the node to set up...
     * @param metricId the metric id of the currently selected metric
     * @param counterId the counter id of the metric... or -1 if not a counter metric.
     * 
     * @return a call tree node with children.
     */
    public CalltreeNode getRegionNode(CallTree treeNode, int metricId, int counterId) {

        //our region node....
        CalltreeNode cn = new CalltreeNode(pdm, treeNode.getStat(), false);

        //..now, handle those children..
        int sz = treeNode.getChildren();
        // Each child is built the same way, with its own children, down to the leaves.
        for (int i=0; i<sz; i++) {
            CallTree childNode = treeNode.getChild(i);
            cn.add(getRegionNode(childNode, metricId, counterId));
        }

        return cn;
    }


    /**
     * Handler for the tree expanded event for the call tree.   Displays the exclusive time.
     *
     * @param e the event to be handled
     */
    public void treeExpanded(TreeExpansionEvent e) {
        // A path count of 1 is the root, a plain DefaultMutableTreeNode. Skipping it keeps the
        // cast to CalltreeNode from throwing ClassCastException.
        if (e.getPath().getPathCount() > 1) {
            CalltreeNode node = (CalltreeNode) e.getPath().getLastPathComponent();
            node.setExpanded(true);                  //after this, display exclusive values
            DefaultTreeModel model = (DefaultTreeModel) callTree.getModel();
            // nodeChanged makes the tree re-measure and repaint the label, which now shows
            // exclusive time.
            model.nodeChanged(node);
        }
    }

    /**
     * Handler for the tree collapsed event for the call tree.   Displays the inclusive time.
     *
     * @param e the event to be handled
     */
    public void treeCollapsed(TreeExpansionEvent e) {
        // This is the same root check as in treeExpanded.
        if (e.getPath().getPathCount() > 1) {
            CalltreeNode node = (CalltreeNode) e.getPath().getLastPathComponent();
            node.setExpanded(false);                     //after this, display inclusive values.
            DefaultTreeModel model = (DefaultTreeModel) callTree.getModel();
            // This repaints the label so it shows inclusive time again.
            model.nodeChanged(node);
        }
    }


};
