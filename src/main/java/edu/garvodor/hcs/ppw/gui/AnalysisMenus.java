package edu.garvodor.hcs.ppw.gui;

import edu.garvodor.hcs.ppw.analysis.misc.MiscAnalyses;
import edu.garvodor.hcs.ppw.analysis.misc.MiscAnalysisInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The "Other Analyses" menu: one item for each analysis that MiscAnalyses lists. The items are
 * enabled while a file is loaded, those of trace analyses only when the file has a trace.
 */
public class AnalysisMenus extends JMenu
{
 GUIController controller;
 MiscAnalysisInterface[] analyses;
 JMenuItem[] items;

 public AnalysisMenus(String title, GUIController controller)
 {
  super(title);
  this.controller = controller;
  Class[] all = MiscAnalyses.getAnalyses();
  ArrayList loaded = new ArrayList();
  for(int i=0; i<all.length; i++) {
   // As in the Export menu, a class that cannot be instantiated is reported and skipped.
   try {
    loaded.add(all[i].newInstance());
   } catch(Exception e) {
    System.err.println("Error loading analysis:");
    e.printStackTrace();
   }
  }
  analyses = (MiscAnalysisInterface[])loaded.toArray(new MiscAnalysisInterface[loaded.size()]);
  items = new JMenuItem[analyses.length];
  for(int i=0; i<analyses.length; i++) {
   final MiscAnalysisInterface an = analyses[i];
   items[i] = new JMenuItem(an.getAnalysisName());
   items[i].addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent ae)
    {
     AnalysisMenus.this.controller.doMiscAnalysis(an);
    }
   });
   add(items[i]);
  }
 }

 public void notifyFileLoaded(boolean hasTraceRecords)
 {
  for(int i=0; i<items.length; i++)
   items[i].setEnabled(hasTraceRecords || !analyses[i].isTraceAnalysis());
 }

 public void notifyFileClosed()
 {
  for(int i=0; i<items.length; i++)
   items[i].setEnabled(false);
 }
}
