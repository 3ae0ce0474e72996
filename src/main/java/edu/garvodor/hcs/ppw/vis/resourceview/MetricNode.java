package edu.garvodor.hcs.ppw.vis.resourceview;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node in the CubeView metric tree. Stores information necessary to determine the metric
 * value to display in region and thread displays.
 */
public class MetricNode extends DefaultMutableTreeNode  {

    ///Metric ID for this node.
    int metricId;

    ///Counter ID for the node.  -1 if this is not a counter metric node.
    int counterId;

    ///String name for the metric node.
    String name;

    /**
     *Constructor for a metric node to be inserted in the cube view metric tree.
     *
     * @param metricId the ID of the metric.
     * @param counterId the ID of the counter for counter metrics, -1 if not a counter metric.
     * @param name the string to be displayed in the tree.
     */
    public MetricNode(int metricId, int counterId, String name) {
        // A counterId of -1 marks a non-counter metric such as the Time entry. Counter metrics
        // carry the value from MetricData.getCounterIndex().
        this.metricId = metricId;
        this.counterId = counterId;
        this.name = name;
    }


    /**
     * Returns the name of this metric node for presentation in the gui's metric tree.
     *
     * @return the name of the metric.
     */
    public String toString() {
        // The JTree default renderer uses toString for the label, so this name is exactly what
        // appears in the metric tree.
        return name;
    }
}
