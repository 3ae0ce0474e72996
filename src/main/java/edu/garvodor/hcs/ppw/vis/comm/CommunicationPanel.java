/*
 * Shows a thread-by-thread grid of data transfer statistics from a HighLevelPDM, and can also
 * print that grid or copy it as text. The panel owns a CommunicationVis that holds the current
 * metric, operation and payload bucket. Each combo box, the zoom slider and initPDM push a new
 * selection into it through init or setZoomLevel and then call update, which resizes the column
 * and row headers and repaints the gradient, grid and headers. The metric and operation lists are
 * filled once in the constructor, but the bucket list can only be built in init because its
 * entries come from pdm.getCommHistRanges. printResults and the clipboard copy both read grids
 * from commVis.getProcessedData, keyed by metric, operation and bucket, where bucket -1 means all
 * payloads.
 */
package edu.garvodor.hcs.ppw.vis.comm;

import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.ColorGradient;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VerticalLabel;
import edu.garvodor.hcs.ppw.vis.VisInterface;
import edu.garvodor.hcs.ppw.vis.VisUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CommunicationPanel extends JPanel implements
        VisInterface, ChangeListener, ActionListener {

    /**
     * Created lazily by printCommGrid and then reused for every grid this panel prints; the
     * pattern gives four fraction digits in scientific form, so 12345.0 prints as 1.2345E4.
     */
    DecimalFormat dFormatter;

    public String getVisName() {
        return "Data Transfers";
    }

    public String getVisDescription() {
        return "Color-coded grid showing communication between program threads";
    }

    public boolean isSourceVis() {
        return false;
    }

    public JPanel getVisPanel() {
        return this;
    }

    /**
     * Stores the model before calling init, because init reads pdm for the comm-stats check and
     * the bucket ranges; init may then set pdm back to null through closePDM when no comm stats
     * were recorded.
     */
    public void initPDM(HighLevelPDM pdm, PPWUserOptions opts) {
        this.pdm = pdm;
        init();
    }

    public void setGUI(PPWGUIInterface gui) {
        // not needed
    }

    public void initExperimentSet(ExperimentSet es) {
        // no experiment set is used
    }

    public void notifyExperimentSetChanged() {
        // no experiment set is used
    }

    public void notifyNewAggregationMethod() { }

    public void notifyNewDisplayUnits() { }

    public void notifySelected() { }

    public void notifySelectedRevision(String revDirName) { }

    public boolean isTextVersionAvailable() {
        return true;
    }

    /**
     * With summaryOrFullPrint true, only one grid is printed; otherwise every metric and operation
     * pair is printed once per payload bucket and once for all payloads. A null pdm, which is also
     * the state after closePDM, prints only a one-line notice.
     */
    public void printResults(PrintStream out, int indentLevel,
            boolean summaryOrFullPrint, boolean useTabs) {
        if (pdm == null) {
            VisUtilities.indent(out, indentLevel, useTabs);
            out.println("  (no data transfer stats available)");
            return;
        }

        if (summaryOrFullPrint) {
            // just print # Bytes, all operations, all payloads
            printCommGrid(out, indentLevel, useTabs,
                    commVis.getProcessedData(1, 3, -1));
        } else {
            // print out all combinations
            int[] mets = {1, 2, 3};
            // Operations run from 3 down to 1, so by the CommOperationItem labels the "All data
            // transfers" grid of each metric comes before its puts and gets grids.
            int[] ops = {3, 2, 1};

            // Bounded buckets are numbered 0 to length-1 and the open-ended one is numbered
            // length, so k runs up to numBuckets inclusive; the extra call after the k loop prints
            // bucket -1. With 4 ranges, each pair prints 6 grids, 54 in all.
            int numBuckets = pdm.getCommHistRanges().length;

            for (int i = 0; i < mets.length; i++) {
                for (int j = 0; j < ops.length; j++) {
                    for (int k = 0; k <= numBuckets; k++) {
                        printCommGrid(out, indentLevel, useTabs,
                                commVis.getProcessedData(mets[i], ops[j], k));
                    }
                    printCommGrid(out, indentLevel, useTabs,
                            commVis.getProcessedData(mets[i], ops[j], -1));
                }
            }
        }
    }

    /**
     * Writes a line naming the selection, a line with the maximum, then a square table whose row
     * and column labels are thread indices; the table size comes from vals.length, so each row
     * must hold at least that many values.
     */
    void printCommGrid(PrintStream out, int indentLevel, boolean useTabs,
            CommunicationVis.CommVisData data) {
        if (dFormatter == null) {
            dFormatter = (DecimalFormat) NumberFormat.getInstance();
            dFormatter.applyPattern("0.0000E0");
        }

        VisUtilities.indent(out, indentLevel, useTabs);

        CommMetricItem cmi = new CommMetricItem(data.metric);
        CommOperationItem coi = new CommOperationItem(data.op);

        int bucket = data.bucket;

        CommBucketItem cbi;

        // Rebuilds the same bucket label that setupBucketList shows in the combo box. With ranges
        // {64, 1024}, bucket 0 spans 0 to 64, bucket 1 spans 64 to 1024, bucket 2 equals
        // ranges.length and is open-ended above 1024, and -1 covers all payloads.
        if (bucket == -1) {
            cbi = new CommBucketItem(bucket, 0, 0);
        } else {
            // pdm is read here only when bucket is not -1, so a full print needs a non-null pdm;
            // printResults checks for that before calling.
            int []ranges = pdm.getCommHistRanges();
            if (bucket ==  ranges.length) {
                cbi = new CommBucketItem(ranges.length, ranges[ranges.length-1], Integer.MAX_VALUE);
            } else if (bucket > 0) {
                cbi = new CommBucketItem(bucket, ranges[bucket-1], ranges[bucket]);
            } else {
                cbi = new CommBucketItem(bucket, 0, ranges[0]);
            }
        }

        out.println("Metric: " + cmi.toString()
             + ", Operation: " + coi.toString()
             + ", Payload size: " + cbi.toString());

        VisUtilities.indent(out, indentLevel, useTabs);

        out.println("Max value: " + dFormatter.format(data.max));

        double[][] vals = data.vals;

        int thds = vals.length;

        // Every cell, including the blank corner and the thread labels, is padded by expandString
        // to this width so the columns line up.
        int cellSize = 10;

        VisUtilities.indent(out, indentLevel+1, useTabs);
        out.print(VisUtilities.expandString("", cellSize, useTabs));
        for (int i = 0; i < thds; i++) {
            out.print(VisUtilities.expandString(""+i, cellSize, useTabs));
        }
        out.println();

        for (int i = 0; i < thds; i++) {
            VisUtilities.indent(out, indentLevel+1, useTabs);
            out.print(VisUtilities.expandString(""+i, cellSize, useTabs));
            for (int j = 0; j < thds; j++) {
                double thisVal = vals[i][j];
                out.print(VisUtilities.expandString(dFormatter.format(thisVal),cellSize, useTabs));
            }
            out.println();
        }
        out.println();
    }


    /** The visualization's parent HighLevelPDM */
    HighLevelPDM pdm;

    /** The zoomable color gradient for the data */
    ColorGradient gradientPanel;

    /** The top control panel */
    JPanel controlPanel;

    /** The label manipulated by the zoomable chart */
    JLabel dataLabel;
    /**
     * Vertical title beside the grid's rows; init hides it when there is no data, so only the red
     * notice remains.
     */
    JLabel initLabel;

    /** The zoom slider */
    JSlider slider;

    /** The data for the visualization */
    CommunicationVis commVis;

    /** The main scroll pane */
    JScrollPane visPane;

    /** The list of metrics the chart can display */
    JComboBox metricList;

    /** The list of operations the chart can display */
    JComboBox operationList;

    /** The list of target sizes */
    JComboBox bucketList;

    /** Column Header */
    ColumnHeader columnHeader;

    /** Row Header */
    RowHeader rowHeader;

    /**
     * Shared by the PopupListener, which shows it wherever a popup trigger lands on the grid or
     * its scroll pane.
     */
    JPopupMenu menuPopup;

    /** Create a new communication visualization */
    public CommunicationPanel() {
        // build the panel structure
        super();

        // BorderLayout places the controls north, the labeled grid in the center and the color
        // gradient east, as added at the end of the constructor.
        this.setLayout(new BorderLayout());

        // build the panel
        gradientPanel = new ColorGradient(1.0, "", 10, "0.0");

        // commVis must exist before the slider and the metric and operation lists are set up,
        // because each of them reads its starting value from commVis.
        commVis = new CommunicationVis();
        visPane = new JScrollPane(commVis);

        // create the zoom slider
        JPanel scrollPanel = new JPanel();
        scrollPanel.add(new JLabel("Zoom level "));
        slider = new JSlider(JSlider.HORIZONTAL, 1, 100, commVis.getZoomLevel());
        slider.setValue(commVis.getZoomLevel());
        slider.addChangeListener(this);
        scrollPanel.add(slider);

        // create the metric list
        metricList = new JComboBox();
        // The list is filled and its starting item selected before this panel is registered as
        // listener, so those selections never reach actionPerformed while pdm is still null.
        setupMetricList();
        metricList.setPreferredSize(new Dimension(140, 20));
        metricList.setMaximumSize(new Dimension(140, 20));
        metricList.setActionCommand("metricList");
        metricList.addActionListener(this);

        operationList = new JComboBox();
        setupOperationList();
        operationList.setPreferredSize(new Dimension(120,20));
        operationList.setMaximumSize(new Dimension(120,20));
        operationList.setActionCommand("operationList");
        operationList.addActionListener(this);

        // Left empty here; setupBucketList fills it from pdm.getCommHistRanges once init runs.
        bucketList = new JComboBox();
        bucketList.setPreferredSize(new Dimension(120,20));
        bucketList.setMaximumSize(new Dimension(120,20));
        bucketList.setActionCommand("bucketList");
        bucketList.addActionListener(this);

        // create that panel
        JPanel metricPanel = new JPanel();
        metricPanel.add(new JLabel("Metric "));
        metricPanel.add(metricList);
        metricPanel.add(Box.createRigidArea(new Dimension(10,0)));
        metricPanel.add(new JLabel("Operation "));
        metricPanel.add(operationList);
        metricPanel.add(Box.createRigidArea(new Dimension(10,0)));
        metricPanel.add(new JLabel("Payload Size "));
        metricPanel.add(bucketList);

        controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.add(scrollPanel);
        controlPanel.add(metricPanel);

        // header
        columnHeader = new ColumnHeader(this);
        visPane.setColumnHeaderView(columnHeader);

        // header
        rowHeader = new RowHeader(this);
        visPane.setRowHeaderView(rowHeader);
        visPane.setBorder(BorderFactory.createEmptyBorder());
        JPanel dataPanel = new JPanel();
        dataLabel=new JLabel();
        dataPanel.add(dataLabel);

        JPanel initPanel = new JPanel();
        initPanel.setLayout(new BoxLayout(initPanel, BoxLayout.Y_AXIS));

        // The row-axis title sits in the WEST slot of visWithLabels, next to the scroll pane,
        // while dataLabel titles the columns from the NORTH slot.
        initLabel=new VerticalLabel("Initiating Thread");
        initLabel.setForeground(Color.blue);
        initPanel.add(Box.createVerticalGlue());
        initPanel.add(Box.createRigidArea(new Dimension(20,1)));
        initPanel.add(initLabel);
        initPanel.add(Box.createVerticalGlue());

        // Add the two panels together
        JPanel visWithLabels = new JPanel();
        visWithLabels.setLayout(new BorderLayout());
        visWithLabels.add(dataPanel, BorderLayout.NORTH);
        visWithLabels.add(initPanel, BorderLayout.WEST);
        visWithLabels.add(visPane, BorderLayout.CENTER);

        // Process mouse events for the whole panel
        menuPopup = new JPopupMenu();

        JMenuItem copyItem = new JMenuItem("Copy data to clipboard");
        copyItem.addActionListener( new CopyActionListener() );
        menuPopup.add(copyItem);

        PopupListener listener = new PopupListener(this);

        // The listener goes on both the scroll pane and the grid, because Swing delivers mouse
        // events to the innermost component that has mouse listeners, so presses over the grid
        // would otherwise never reach the menu.
        visPane.addMouseListener(listener);
        commVis.addMouseListener(listener);

        // add sub panels to the total panel
        add(controlPanel, BorderLayout.NORTH);
        add(visWithLabels, BorderLayout.CENTER);
        add(gradientPanel, BorderLayout.EAST);
    }

    /**
     * Called from initPDM. When pdm reports fewer than one comm stat, the panel falls back to
     * closePDM and shows a red hint; otherwise it enables the controls, rebuilds the bucket list
     * and reloads commVis with its current bucket, metric and operation so the user's choice
     * carries over to the new model.
     */
    void init() {
        // make sure that this is data to display
        if (pdm.getCommstats() < 1) {
            closePDM();
            // The red text is set after closePDM because closePDM clears dataLabel's text; in the
            // other order the notice would be blank.
            dataLabel.setForeground(Color.red);
            dataLabel.setText("No data; re-run with ppwrun --comm-stats");
            initLabel.setVisible(false);
            return;
        }

        dataLabel.setForeground(Color.blue);
        dataLabel.setText("Data Affinity Thread");
        initLabel.setVisible(true);

        // update the display
        metricList.setEnabled(true);
        operationList.setEnabled(true);
        bucketList.setEnabled(true);
        slider.setEnabled(true);

        // Read before setupBucketList and commVis.init so the previous selection is passed on to
        // the new data.
        int bucket = commVis.getPayloadBucket();
        int met = commVis.getMetric();
        int op  = commVis.getOperation();
        setupBucketList();
        commVis.init(pdm, bucket, met, op);

        update();
    }

    /**
     * Disables every control and reloads commVis with pdm null, bucket -1, metric 1 and operation
     * 3, which the item classes label All Payloads, # Bytes and All data transfers.
     */
    public void closePDM( ) {
        // update the display
        metricList.setEnabled(false);
        operationList.setEnabled(false);
        bucketList.setEnabled(false);
        slider.setEnabled(false);

        dataLabel.setText("");

        int bucket = -1;
        int met = 1;
        int op  = 3;
        pdm = null;
        commVis.init(pdm, bucket, met, op);

        update();
    }

    /**
     * Values 1 to 3 are the codes CommMetricItem.toString names. The loop selects the entry equal
     * to commVis's current metric; if none matches, the first added item stays selected.
     */
    void setupMetricList() {
        metricList.addItem(new CommMetricItem(1));
        metricList.addItem(new CommMetricItem(2));
        metricList.addItem(new CommMetricItem(3));

        // select the item
        int met = commVis.getMetric();
        for (int i = 0; i < metricList.getItemCount(); i++) {
            CommMetricItem item = (CommMetricItem) metricList.getItemAt(i);
            if (item.commMetric == met) {
                metricList.setSelectedIndex(i);
            }
        }
    }

    /**
     * Same scheme as setupMetricList, matching commVis.getOperation against the three operation
     * codes.
     */
    void setupOperationList() {
        operationList.addItem(new CommOperationItem(1));
        operationList.addItem(new CommOperationItem(2));
        operationList.addItem(new CommOperationItem(3));

        // select the item
        int op = commVis.getOperation();
        for (int i = 0; i < operationList.getItemCount(); i++) {
            CommOperationItem item =
                (CommOperationItem) operationList.getItemAt(i);
            if (item.commOperation == op) {
                operationList.setSelectedIndex(i);
            }
        }
    }

    /**
     * The listener is detached during the rebuild because removeAllItems, addItem and
     * setSelectedIndex can all fire action events, which would call commVis.init with partial
     * selections. Needs a non-null pdm whose range array has at least one entry, since the
     * open-ended item reads its last element.
     */
    void setupBucketList() {
        bucketList.removeActionListener(this);
        bucketList.removeAllItems();

        int[] ranges = pdm.getCommHistRanges();

        // we assume that the number of ranges is fairly small.
        for (int i = 0; i < ranges.length; i++) {
            if (i > 0) {
                bucketList.addItem(new CommBucketItem(i, ranges[i-1], ranges[i]));
            } else if (i == 0) {
                bucketList.addItem(new CommBucketItem(i, 0, ranges[i]));
            }
        }

        // add in the last, open-ended
        bucketList.addItem(new CommBucketItem(ranges.length, ranges[ranges.length-1], Integer.MAX_VALUE));

        // add in all values
        bucketList.addItem(new CommBucketItem(-1, 0, 0));

        // select the item
        int bucket = commVis.getPayloadBucket();
        for (int i = 0; i < bucketList.getItemCount(); i++) {
            CommBucketItem item = (CommBucketItem) bucketList.getItemAt(i);
            if (item.commBucket == bucket) {
                bucketList.setSelectedIndex(i);
            }
        }

        // re-add action listener
        bucketList.addActionListener(this);
    }

    /**
     * Wraps a metric code so the combo box shows a name through toString; codes outside 1 to 3
     * show as an empty string.
     */
    class CommMetricItem {
        public int commMetric;

        public CommMetricItem(int metric) {
            commMetric = metric;
        }

        // gets the proper name for the metric
        public String toString() {
            if (commMetric == 1)
                return "# Bytes";
            else if (commMetric == 2)
                return "# Comm Operations";
            else if (commMetric == 3)
                return "Avg Payload Size";
            else
                return "";
        }
    }

    /**
     * Same wrapper for operation codes, used by the operation list and by the header line of
     * printCommGrid.
     */
    class CommOperationItem {
        public int commOperation;

        public CommOperationItem(int op) {
            commOperation = op;
        }

        // gets the proper name for the operation
        public String toString() {
            if (commOperation == 1)
                return "Puts / Sends";
            else if (commOperation == 2)
                return "Gets / Receives";
            else if (commOperation == 3)
                return "All data transfers";
            else
                return "";
        }
    }

    /**
     * The null owner means this panel gets no notice when something else replaces the clipboard
     * contents.
     */
    void copyStringToClipboard(String txt) {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();

        StringSelection s = new StringSelection(txt);

        c.setContents(s, null);
    }

    //
    // CopyActionListener - copies the current grid to the clipboard
    //
    class CopyActionListener implements ActionListener {
        /**
         * Each row of vals becomes one line of tab-separated values, in first-index order. Values
         * use Double's default string form, so they keep full precision rather than the four-digit
         * format of printCommGrid.
         */
        public void actionPerformed(ActionEvent ae) {
            // copies the currently displayed grid as tab-separated values
            int bucket = commVis.getPayloadBucket();
            int met = commVis.getMetric();
            int op = commVis.getOperation();

            CommunicationVis.CommVisData data = commVis.getProcessedData(met, op, bucket);

            StringBuffer res = new StringBuffer();

            double[][] vals = data.vals;

            // print to a string buffer
            for (int i = 0; i < vals.length; i++) {
                for (int j = 0; j < vals[i].length; j++) {
                    if (j != 0)
                        res.append("\t");
                    res.append(vals[i][j]+"");
                }
                res.append("\n");
            }

            copyStringToClipboard(res.toString());
        }
    }

    static class PopupListener extends MouseAdapter {
        private final CommunicationPanel panel;

        PopupListener(CommunicationPanel panel) {
            this.panel = panel;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * Checked on both press and release because platforms differ on which of the two events is
         * the popup trigger.
         */
        void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                panel.menuPopup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * fromSize and toSize feed only the label; commVis.init receives just the bucket number.
     * Integer.MAX_VALUE marks the open-ended top bucket, and bucket -1 means all payloads.
     */
    class CommBucketItem {
        public int commBucket;

        int fromSize;
        int toSize;

        public CommBucketItem(int bucket, int fromSize, int toSize) {
            commBucket = bucket;
            this.fromSize = fromSize;
            this.toSize = toSize;
        }

        // Gets the range that this bucket applies to
        public String toString() {
            // The -1 check comes first because the all-payloads item is built with both sizes 0,
            // which the fromSize test would otherwise turn into a less-than label.
            if (commBucket == -1)
                return "All Payloads";
            else {
                if (toSize == Integer.MAX_VALUE) {
                    return "> " + VisUtilities.bytesToString(fromSize);
                } else if (fromSize == 0) {
                    return "< " + VisUtilities.bytesToString(toSize);
                } else {
                    return VisUtilities.bytesToString(fromSize) + " - " + VisUtilities.bytesToString(toSize);
                }
            }
        }
    }

    /**
     * Rescales the gradient to commVis's maximum, with a unit chosen by metric; any code other
     * than 2 or 3 falls back to Bytes. Header sizes are updated before revalidate so the scroll
     * pane lays out with the new preferred sizes.
     */
    void update() {
        int met = commVis.getMetric();
        String unit;
        double newMax = commVis.getMaxValue();

        if (met == 3) {
            unit = "Bytes / op";
        } else if (met == 2) {
            unit = "Comm ops";
        } else {
            unit = "Bytes";
        }

        gradientPanel.updateGradient(newMax, unit, 10, "0.0");

        columnHeader.updateSizes();
        rowHeader.updateSizes();

        commVis.revalidate();
        columnHeader.revalidate();
        rowHeader.revalidate();

        gradientPanel.repaint();
        commVis.repaint();
        columnHeader.repaint();
        rowHeader.repaint();
    }

    /**
     * The slider spans 1 to 100 and its value goes straight to commVis as the zoom level; update
     * then resizes the headers, which depend on the cell size.
     */
    public void stateChanged(ChangeEvent changeEvent) {
        commVis.setZoomLevel(slider.getValue());
        update();
    }

    /**
     * Each branch keeps the two values the firing combo box does not own, replaces only its own,
     * then reloads commVis and refreshes the display.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        // used to cache values
        int bucket = commVis.getPayloadBucket();
        int met = commVis.getMetric();
        int op = commVis.getOperation();

        if (command.equals("metricList")) {
            JComboBox cb = (JComboBox)e.getSource();
            CommMetricItem item = (CommMetricItem) cb.getSelectedItem();

            commVis.init(pdm, bucket, item.commMetric, op);

            update();

        } else if (command.equals("operationList")) {
            JComboBox cb = (JComboBox)e.getSource();
            CommOperationItem item = (CommOperationItem) cb.getSelectedItem();

            commVis.init(pdm, bucket, met,item.commOperation);

            update();

        } else if (command.equals("bucketList")) {
            JComboBox cb = (JComboBox)e.getSource();
            CommBucketItem item = (CommBucketItem) cb.getSelectedItem();

            // A bucket list with no selection reports null, and that case is ignored rather than
            // passed to commVis.
            if (item != null) {
                commVis.init(pdm, item.commBucket, met, op);

                update();
            }
        }
    }

    // Column headers - used to list the number of the thread.  This process
    // is a bit ugly.
    static class ColumnHeader extends JLabel {
        /**
         * updateSizes recomputes the width and getPreferredSize returns it, which is how the
         * scroll pane sizes its column header; the height stays at 20.
         */
        int headerWidth;
        int headerHeight;

        private final CommunicationPanel panel;

        ColumnHeader(CommunicationPanel panel) {
            this.panel = panel;
            headerHeight = 20;
        }

        /**
         * The width covers every column plus the grid margin on both sides. With 16 threads, cells
         * of 12 and a margin of 5, it is 16*12 + 2*5 = 202; with no threads it falls back to 10.
         */
        public void updateSizes() {
            int threads = panel.commVis.getThreads();

            if (threads > 0) {
                int columnWidth = panel.commVis.getNetCellSize();
                int margin = panel.commVis.getMargin();

                headerWidth = (threads * columnWidth) + margin * 2;
            } else {
                headerWidth = 10;
            }
        }

        /**
         * Only thread numbers inside the clip rectangle are drawn, so each repaint handles just
         * the visible columns.
         */
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            int threads = panel.commVis.getThreads();

            if (threads <= 0) return;

            int columnWidth = panel.commVis.getNetCellSize();

            // make sure that we don't print OOB.
            int strWidth = g.getFontMetrics().stringWidth(""+(threads-1));

            // The highest thread number is the widest label, so if it does not fit in one column
            // no labels are drawn at all; for 128 threads that label is "127".
            if (strWidth > columnWidth) return;

            int ascent = g.getFontMetrics().getAscent();

            Rectangle r = g.getClipBounds();

            int marginX = panel.commVis.getMargin();

            int startX = r.x;
            int endX = r.x + r.width;

            // get the starting and ending thread
            int threadStart = (startX - marginX) / columnWidth;
            // Integer division truncates toward zero, so a clip starting inside the left margin
            // gives 0 or a negative index; with x 0, margin 20 and cells of 12, -20/12 is -1,
            // which the check below clamps to 0.
            int threadEnd = (int) VisUtilities.ceil(endX - marginX, columnWidth);

            // minimum range check
            if (threadStart < 0) threadStart = 0;
            // maximum range check
            if (threadEnd > threads) threadEnd = threads;

            g.setColor(Color.black);

            // Starting x for the first visible thread, so labels stay aligned with their columns
            // when the view is scrolled.
            int x = threadStart * columnWidth + marginX;

            for (int t = threadStart; t < threadEnd; t++) {
                // A baseline at ascent+3 puts the top of the text about 3 pixels below the
                // header's top edge.
                g.drawString(""+t, x, ascent+3);
                x+= columnWidth;
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(headerWidth, headerHeight);
        }
    }

    /**
     * Row counterpart of ColumnHeader: width fixed at 30, and height computed by updateSizes as
     * thread count times cell size plus two margins.
     */
    static class RowHeader extends JLabel {
        int headerWidth;
        int headerHeight;

        private final CommunicationPanel panel;

        RowHeader(CommunicationPanel panel) {
            this.panel = panel;
            headerWidth = 30;
        }

        public void updateSizes() {
            int threads = panel.commVis.getThreads();

            if (threads > 0) {
                int columnWidth = panel.commVis.getNetCellSize();
                int margin = panel.commVis.getMargin();

                headerHeight = (threads * columnWidth) + margin * 2;
            } else {
                headerHeight = 10;
            }
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            int threads = panel.commVis.getThreads();

            if (threads <= 0) return;

            int columnHeight = panel.commVis.getNetCellSize();

            // make sure that we don't print OOB.
            int ascent = g.getFontMetrics().getAscent();

            // Labels are skipped when the font is taller than one row, since adjacent numbers
            // would overlap.
            if (ascent > columnHeight) return;

            Rectangle r = g.getClipBounds();

            int marginY = panel.commVis.getMargin();

            int startY = r.y;
            int endY = r.y + r.height;

            // get the starting and ending thread
            int threadStart = (startY - marginY) / columnHeight;
            // Same clip-based range as ColumnHeader, along y; truncation plus the clamp below
            // keeps threadStart at 0 when the clip begins in the top margin.
            int threadEnd = (int) VisUtilities.ceil(endY - marginY, columnHeight);

            // minimum range check
            if (threadStart < 0) threadStart = 0;
            // maximum range check
            if (threadEnd > threads) threadEnd = threads;

            g.setColor(Color.black);

            int y = threadStart * columnHeight + marginY;

            for (int t = threadStart; t < threadEnd; t++) {
                // Drawn 1 pixel from the left with the baseline one ascent below the row top, so
                // each number sits at the top of its row.
                g.drawString(""+t, 1, y+ascent);
                y+= columnHeight;
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(headerWidth, headerHeight);
        }
    }
}
