package edu.garvodor.hcs.ppw.analysis.vis;

import edu.garvodor.hcs.ppw.analysis.adm.HighLevelAnalysisEntry;

import java.util.ArrayList;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;

/**
 * This class listens for clicks on the chart and
 * decides what to do based on what was clicked.
 * In particular, it creates a dialog with the
 * relevant information in a JTextArea. It currently
 * does not update the dialog text if paused is pushed
 * or if the user beforwards/fast forwards.
 */
public class HighLevelAppChartListener implements ChartMouseListener {
  /* the number of processors for this run */
  private int numProcessors;

  /* the list of summary data for this run */
  private ArrayList hla_list;

  /* used to divide sections of information */
  private static final String divider = "--------------------------------------------";

  /* for debugging print statements */
  private static final boolean DEBUG = false;

  /**
   * Starts with an empty list, so a click on a bar, label or legend before setList is called fails
   * in hla_list.get with an IndexOutOfBoundsException.
   */
  public HighLevelAppChartListener() {
    hla_list = new ArrayList();
  }

  /**
   * The entries are copied into a new list, so later adds or removes on the caller's list do not
   * affect this listener.
   */
  public HighLevelAppChartListener(ArrayList hla_list) {
    this.hla_list = new ArrayList(hla_list.size());
    this.hla_list.addAll(hla_list);
  }

  /**
   * Replaces the contents in place. The list is cleared before copying, so a failing addAll leaves
   * it empty.
   */
  public void setList(ArrayList list) {
    this.hla_list.clear();
    this.hla_list.addAll(list);
  }

  /**
   * This method is called whenever the chart is clicked. It
   * determines what was clicked and then creates the
   * relevant dialog box.
   */
  public void chartMouseClicked(ChartMouseEvent e) { 
    // ignore clicks on the canvas (as opposed to on the bars/legend/etc)
    if(e.getEntity() == null) {
      return;
    }

    String dialogTitle = "";
    StringBuffer s = new StringBuffer();

    // see what part of the chart was clicked and build the text
    // for the dialog box
    ChartEntity entity = e.getEntity();
    JFreeChart chart = e.getChart();
    CategoryPlot plot = chart.getCategoryPlot();
    CategoryDataset dataset = plot.getDataset();
    // The processor count is re-read from the dataset on every click, not from hla_list. The
    // legend loop below relies on it matching the number of column keys.
    numProcessors = dataset.getColumnCount();

    if(entity instanceof CategoryItemEntity) {
      // a sub-bar was clicked!
      CategoryItemEntity cat = (CategoryItemEntity)entity;
      Comparable row = cat.getRowKey();
      Comparable col = cat.getColumnKey();
      // Column keys are 1-based processor numbers held as text, so key "3" maps to hla_list index
      // 2. A non-numeric key throws NumberFormatException, and a number larger than the list size
      // throws IndexOutOfBoundsException.
      int index = Integer.parseInt(col.toString()) - 1;
      HighLevelAnalysisEntry hla = (HighLevelAnalysisEntry)hla_list.get(index);

      s.append("Processor " + col.toString() + ":\n");
 
      // Row keys must equal these exact series names. Any other key only gets the placeholder
      // line.
      if(row.compareTo("GLOBAL SYNC") == 0) {
        s.append(getGlobalSync(hla));
      } else if(row.compareTo("P2P SYNC") == 0) {
        s.append(getP2PSync(hla));
      } else if(row.compareTo("COMP") == 0) {
        s.append(getComp(hla));
      } else if(row.compareTo("SP DATA XFER") == 0) {
        s.append(getSPDataXfer(hla));
      } else if(row.compareTo("RG DATA XFER") == 0) {
        s.append(getRGDataXfer(hla));
      } else {
        s.append("Check CategoryItemEntity\n");
      }

      // build title for the dialog
      dialogTitle = "Processor " + col.toString() + ": " + row.toString();
    } else if(entity instanceof CategoryLabelEntity) {
      // a category label was clicked!
      CategoryLabelEntity cat = (CategoryLabelEntity)entity;
      Comparable proc = cat.getKey();
      // Uses the same 1-based key to index mapping as a sub-bar click.
      int index = Integer.parseInt(proc.toString()) - 1;
      HighLevelAnalysisEntry hla = (HighLevelAnalysisEntry)hla_list.get(index);

      dialogTitle = "Processor " + proc.toString() + " Information";
      ArrayList keylist = new ArrayList();
      // Sections follow the dataset's row order. Each row key is cast to String, so non-String
      // keys throw ClassCastException.
      keylist.addAll(dataset.getRowKeys());
 
      s.append("Processor " + proc.toString() + ":\n");
      s.append("Total Time = " + hla.getTotalTime() + "\n");
      s.append(divider);
 
      for(int i = 0; i < keylist.size(); i++) {
        // The P2P SYNC branch prints global sync through getSync, and the RG DATA XFER branch
        // prints send/put through getDataXfer. If those rows are absent, the skipped sections
        // never appear.
        if(((String)keylist.get(i)).compareTo("GLOBAL SYNC") == 0) {
          // do nothing since this category is covered entirely
          // by the SYNC category
        } else if(((String)keylist.get(i)).compareTo("P2P SYNC") == 0) {
          s.append("\n");
          s.append(getSync(hla));
          s.append(divider);
        } else if(((String)keylist.get(i)).compareTo("COMP") == 0) {
          s.append("\n");
          s.append(getComp(hla));
          s.append(divider);
        } else if(((String)keylist.get(i)).compareTo("SP DATA XFER") == 0) {
          // do nothing since this category is covered entirely
          // by the DATA XFER category
        } else if(((String)keylist.get(i)).compareTo("RG DATA XFER") == 0) {
          s.append("\n");
          s.append(getDataXfer(hla));
          s.append(divider);
        } else {
          s.append("Check CategoryLabelEntity\n");
        }
      }
    } else if(entity instanceof LegendItemEntity) {
      // a legend item was clicked!
      LegendItemEntity leg = (LegendItemEntity)entity;
      Comparable key = leg.getSeriesKey();
      ArrayList cols = new ArrayList();
      // Column keys are cast to String and parsed as processor numbers. Their count equals
      // numProcessors because both come from the same dataset.
      cols.addAll(dataset.getColumnKeys());

      // for comparative information, we need to get all of the relevant
      // per-processor info
      int current_proc;
      int current_index;
      HighLevelAnalysisEntry hla;

      for(int i = 0; i < numProcessors; i++) {
        current_proc = Integer.parseInt((String)cols.get(i));
        current_index = current_proc - 1;
        hla = (HighLevelAnalysisEntry)hla_list.get(current_index);
  
        s.append("Processor " + current_proc + ":\n");

        if(key.compareTo("GLOBAL SYNC") == 0) {
          s.append(getGlobalSync(hla));

          // The title is set only on the first pass. An unknown key or a dataset with no columns
          // leaves it empty.
          if(i == 0) {
            dialogTitle = "Global Synchronization Information";
          }
        } else if(key.compareTo("P2P SYNC") == 0) {
          s.append(getP2PSync(hla));

          if(i == 0) {
            dialogTitle = "P2P Synchronization Information";
          }
        } else if(key.compareTo("COMP") == 0) {
          s.append(getComp(hla));

          if(i == 0) {
            dialogTitle = "Computation Information";
          }
        } else if(key.compareTo("SP DATA XFER") == 0) {
          s.append(getSPDataXfer(hla));

          if(i == 0) {
            dialogTitle = "Send/Put Data Transfer Information";
          }
        } else if(key.compareTo("RG DATA XFER") == 0) {
          s.append(getRGDataXfer(hla));

          if(i == 0) {
            dialogTitle = "Receive/Get Data Transfer Information";
          }
        } else {
          s.append("Check LegendItemEntity\n");
        }

        s.append(divider + "\n");
      }
    } else {
      // give a warning if the area clicked is not what was expected
      s.append("CLICK AGAIN CORRECTLY INSIDE CHART");
    }

    // construct and show the dialog box
    InfoDialog dialog = new InfoDialog(dialogTitle, s.toString());
    // The dialog is modal, so this call returns only after it is hidden.
    dialog.showDialog();
  }

  /**
   * This method gets information about the total synchronization time
   * for the specified processor.
   *
   * @param hla The summary data for the processor in question.
   * @return String The synchronization information for the processor.
   */
  private String getSync(HighLevelAnalysisEntry hla) {
    // Prints the combined totals first, then the global and P2P breakdowns, each after a blank
    // line.
    StringBuffer s = new StringBuffer();

    s.append("Total Sync Time = " + hla.getSynchronizationTime() + "\n");
    s.append("Total Sync Ratio = " + hla.getSynchronizationRatio() + "\n");
 
    s.append("\n" + getGlobalSync(hla));
    s.append("\n" + getP2PSync(hla));
 
    return s.toString();
  }

  /**
   * This method gets information about the global synchronization time
   * for the specified processor.
   *
   * @param hla The summary data for the processor in question.
   * @return String The global synchronization information for the processor.
   */
  private String getGlobalSync(HighLevelAnalysisEntry hla) {
    StringBuffer s = new StringBuffer();

    s.append("Global Sync Time = " + hla.getGlobalSynchTime() + "\n");
    s.append("Global Sync Ratio = " + hla.getGlobalSynchRatio() + "\n");

    return s.toString();
  }

  /**
   * This method gets information about the point-point synchronization time
   * for the specified processor.
   *
   * @param hla The summary data for the processor in question.
   * @return String The point-point synchronization information for the processor.
   */
  private String getP2PSync(HighLevelAnalysisEntry hla) {
    StringBuffer s = new StringBuffer();

    s.append("P2P Sync Time = " + hla.getP2PSynchTime() + "\n");
    s.append("P2P Sync Ratio = " + hla.getP2PSynchRatio() + "\n");

    return s.toString();
  } 

  /**
   * This method gets information about the computation time
   * for the specified processor.
   *
   * @param hla The summary data for the processor in question.
   * @return String The computation information for the processor.
   */
  private String getComp(HighLevelAnalysisEntry hla) {
    StringBuffer s = new StringBuffer();

    s.append("Total Computation Time = " + hla.getComputationTime() + "\n");
    s.append("Total Computation Ratio = " + hla.getComputationRatio() + "\n");

    return s.toString();
  } 

  /**
   * This method gets information about the data xfer time
   * for the specified processor.
   *
   * @param hla The summary data for the processor in question.
   * @return String The data xfer information for the processor.
   */
  private String getDataXfer(HighLevelAnalysisEntry hla) {
    // Prints the combined totals first, then the send/put and receive/get breakdowns, each after a
    // blank line.
    StringBuffer s = new StringBuffer();

    s.append("Total Data Transfer Time = " + hla.getDataTransferTime() + "\n");
    s.append("Total Data Transfer Size = " + hla.getDataTransferSize() + "\n");
    s.append("Total Data Transfer Ratio = " + hla.getDataTransferRatio() + "\n");
    s.append("Total Data Transfer Bandwidth = " + hla.getDataTransferBandwidth() +
        "\n");

    s.append("\n" + getSPDataXfer(hla));
    s.append("\n" + getRGDataXfer(hla));

    return s.toString();
  } 

  /**
   * This method gets information about the send/put data xfer time
   * for the specified processor.
   *
   * @param hla The summary data for the processor in question.
   * @return String The send/put data xfer information for the processor.
   */
  private String getSPDataXfer(HighLevelAnalysisEntry hla) {
    StringBuffer s = new StringBuffer();

    s.append("Send/Put Transfer Time = " + hla.getSendOrPutDataTransferTime() + "\n");
    s.append("Send/Put Data Transfer Size = " + hla.getSendOrPutDataTransferSize() + "\n");
    s.append("Send/Put Data Transfer Ratio = " + hla.getSendOrPutDataTransferRatio() +
        "\n");
    s.append("Send/Put Data Transfer Bandwidth = " + hla.getSendOrPutDataTransferBandwidth() +
        "\n");

    return s.toString();
  } 

  /**
   * This method gets information about the receive/get data xfer time
   * for the specified processor.
   *
   * @param hla The summary data for the processor in question.
   * @return String The receive/get data xfer information for the processor.
   */
  private String getRGDataXfer(HighLevelAnalysisEntry hla) {
    StringBuffer s = new StringBuffer();

    s.append("Receive/Get Data Transfer Time = " + hla.getRecvOrGetDataTransferTime() + "\n");
    s.append("Receive/Get Data Transfer Size = " + hla.getRecvOrGetDataTransferSize() + "\n");
    s.append("Receive/Get Data Transfer Ratio = " + hla.getRecvOrGetDataTransferRatio() +
        "\n");
    s.append("Receive/Get Data Transfer Bandwidth = " + hla.getRecvOrGetDataTransferBandwidth() +
        "\n");

    return s.toString();
  } 

  public void chartMouseMoved(ChartMouseEvent event) {
	// nothing happens when moving mouse over Chart
  }
}
