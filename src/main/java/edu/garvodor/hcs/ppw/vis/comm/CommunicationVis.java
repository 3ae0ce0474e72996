package edu.garvodor.hcs.ppw.vis.comm;

import edu.garvodor.hcs.ppw.pdm.CommstatData;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.ColorGradient;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * The grid of the Data Transfers view: one cell for each pair of initiating thread
 * (the row, the local rank of a communication stat) and data affinity thread (the
 * column, its remote rank), painted on the ColorGradient scale from 0 to the
 * grid's largest value.
 * <p>
 * Metric: 1 = # bytes, 2 = # communication operations, 3 = average payload size
 * (bytes / operations). Operation: 1 = puts / sends, 2 = gets / receives, 3 = all.
 * Payload bucket: an index into the stats' histograms, where bucket i &lt;
 * ranges.length holds the payloads below ranges[i] and bucket ranges.length the
 * rest; -1 takes all payloads.
 */
public class CommunicationVis extends JComponent {

    /** The values of one grid: vals[initiating thread][data affinity thread]. */
    public static class CommVisData {
        public int metric;
        public int op;
        public int bucket;
        /** The largest value in vals, 0 for an empty grid. */
        public double max;
        public double[][] vals;
    }

    HighLevelPDM pdm;
    int metric = 1;
    int op = 3;
    int bucket = -1;

    /** The cell size in pixels, set by the zoom slider (1 to 100). */
    int zoomLevel = 20;

    /** Pixels around the grid. */
    int margin = 5;

    /** The grid shown; null when no file is loaded. */
    CommVisData data;

    public CommunicationVis() {
        setBackground(Color.white);
        setOpaque(true);
        updateSize();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        updateSize();
    }

    public int getMetric() {
        return metric;
    }

    public int getOperation() {
        return op;
    }

    public int getPayloadBucket() {
        return bucket;
    }

    /** Shows the grid of the metric, operation and bucket for pdm; a null pdm empties it. */
    public void init(HighLevelPDM pdm, int bucket, int metric, int op) {
        this.pdm = pdm;
        this.bucket = bucket;
        this.metric = metric;
        this.op = op;
        data = (pdm == null ? null : getProcessedData(metric, op, bucket));
        updateSize();
    }

    /** Works out the grid of the metric, operation and bucket from the loaded file's stats. */
    public CommVisData getProcessedData(int metric, int op, int bucket) {
        int n = (pdm == null ? 0 : pdm.getThreads());
        double[][] bytes = new double[n][n];
        double[][] counts = new double[n][n];

        for (int i = 0; i < (pdm == null ? 0 : pdm.getCommstats()); i++) {
            CommstatData cs = pdm.getCommstat(i);
            int from = cs.getLocalRank();
            int to = cs.getRemoteRank();
            if (op != 2) {
                bytes[from][to] += sum(cs.getPutBytes(), bucket);
                counts[from][to] += sum(cs.getPutCounts(), bucket);
            }
            if (op != 1) {
                bytes[from][to] += sum(cs.getGetBytes(), bucket);
                counts[from][to] += sum(cs.getGetCounts(), bucket);
            }
        }

        CommVisData res = new CommVisData();
        res.metric = metric;
        res.op = op;
        res.bucket = bucket;
        res.vals = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (metric == 1) {
                    res.vals[i][j] = bytes[i][j];
                } else if (metric == 2) {
                    res.vals[i][j] = counts[i][j];
                } else if (counts[i][j] > 0) {
                    res.vals[i][j] = bytes[i][j] / counts[i][j];
                }
                res.max = Math.max(res.max, res.vals[i][j]);
            }
        }
        return res;
    }

    /** The histogram's entry for the bucket, or the sum of all entries for bucket -1. */
    static long sum(long[] hist, int bucket) {
        if (bucket >= 0) {
            return hist[bucket];
        }
        long s = 0;
        for (int i = 0; i < hist.length; i++) {
            s += hist[i];
        }
        return s;
    }

    public double getMaxValue() {
        return (data == null ? 0 : data.max);
    }

    /** The number of rows (and columns) of the grid shown, 0 with no file. */
    public int getThreads() {
        return (data == null ? 0 : data.vals.length);
    }

    /** The size of a cell in pixels, at least 1. */
    public int getNetCellSize() {
        return Math.max(1, zoomLevel);
    }

    public int getMargin() {
        return margin;
    }

    void updateSize() {
        int size = getThreads() * getNetCellSize() + 2 * margin;
        setPreferredSize(new Dimension(size, size));
    }

    protected void paintComponent(Graphics g) {
        Rectangle r = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(r.x, r.y, r.width, r.height);

        int threads = getThreads();
        int cell = getNetCellSize();

        // only the cells inside the clip are painted
        int firstCol = Math.max(0, (r.x - margin) / cell);
        int lastCol = Math.min(threads, (int) VisUtilities.ceil(r.x + r.width - margin, cell));
        int firstRow = Math.max(0, (r.y - margin) / cell);
        int lastRow = Math.min(threads, (int) VisUtilities.ceil(r.y + r.height - margin, cell));

        for (int i = firstRow; i < lastRow; i++) {
            for (int j = firstCol; j < lastCol; j++) {
                int x = margin + j * cell;
                int y = margin + i * cell;
                g.setColor(ColorGradient.getColor(data.vals[i][j], data.max));
                g.fillRect(x, y, cell, cell);
                // cell borders only where the cells are large enough to show them
                if (cell > 4) {
                    g.setColor(Color.gray);
                    g.drawRect(x, y, cell - 1, cell - 1);
                }
            }
        }
    }
}
