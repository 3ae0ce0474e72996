package edu.garvodor.hcs.ppw.gui;

import edu.garvodor.hcs.ppw.PPWVersion;
import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.AnalysisController;
import edu.garvodor.hcs.ppw.analysis.AnalysisParameterSet;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.ScalabilityEntry;
import edu.garvodor.hcs.ppw.analysis.misc.MiscAnalysisInterface;
import edu.garvodor.hcs.ppw.analysis.process.set.ScalabilityAnalysis;
import edu.garvodor.hcs.ppw.analysis.vis.HighLevelAppDialog;
import edu.garvodor.hcs.ppw.analysis.vis.InfoDialog;
import edu.garvodor.hcs.ppw.cmdline.ppwprof;
import edu.garvodor.hcs.ppw.exports.ConverterInterface;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;
import edu.garvodor.hcs.ppw.vis.VisUtilities;
import edu.garvodor.hcs.ppw.vis.VisualizationManager;
import edu.garvodor.hcs.ppw.vis.treetable.TreeTablePanel;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Starts the GUI and carries out what its menus ask for: it holds the user's options, the loaded
 * files grouped by revision in an ExperimentSet, the main window and the visualizations.
 */
public class GUIController
{
 PPWUserOptions opts;
 ExperimentSet eset;
 GUIMenus menus;
 VisualizationManager visman;
 MainWindow window;
 /** The revision that new files go to, and the file shown, or null. */
 String currentRevision = "Default revision";
 PARFile currentFile;

 /**
  * Builds the main window with the options saved by the last run; files are opened with
  * doLoadDataFile.
  */
 public GUIController()
 {
  opts = new PPWUserOptions();
  opts.load();
  eset = new ExperimentSet(opts.getAggregationMethod());
  menus = new GUIMenus(this, opts);
  window = new MainWindow(this, menus);
  visman = new VisualizationManager(window, opts, new ProgressMonitorProgress("Loading visualizations..."));
  window.setVisualizations(visman);
  visman.loadEventSet(eset);
  window.refreshTree(eset, currentRevision, null);
 }

 /** Starts the GUI and opens the files named on the command line. */
 public static void main(final String[] args)
 {
  VisUtilities.setLookAndFeel();
  SwingUtilities.invokeLater(new Runnable() {
   public void run()
   {
    GUIController c = new GUIController();
    c.window.setVisible(true);
    for (int i = 0; i < args.length; i++)
     c.doLoadDataFile(args[i].indexOf("://") > 0 ? args[i] : new File(args[i]).getAbsolutePath());
   }
  });
 }

 HighLevelPDM getCurrentPDM()
 {
  return (currentFile == null ? null : currentFile.getHighLevelPDM());
 }

 /** A progress bar in a dialog, which the user can cancel; it may be used from any thread. */
 class ProgressMonitorProgress implements ProgressInterface
 {
  ProgressMonitor pm;
  int max = 100, progress;

  ProgressMonitorProgress(String title)
  {
   pm = new ProgressMonitor(window, title, null, 0, max);
   pm.setMillisToPopup(200);
  }

  public void setMaximum(int max)
  {
   this.max = max;
   pm.setMaximum(max);
  }

  public void setProgress(int progress)
  {
   this.progress = progress;
   // The monitor closes itself at its maximum, so done() alone reaches it.
   pm.setProgress(Math.min(progress, max - 1));
  }

  public void increaseProgress(int progress_value)
  {
   setProgress(progress + progress_value);
  }

  public void setNote(String note)
  {
   pm.setNote(note);
  }

  public boolean isCanceled()
  {
   return pm.isCanceled();
  }

  public void done()
  {
   pm.close();
  }
 }

 void showError(final String msg, Throwable tr)
 {
  if (tr != null) {
   VisUtilities.showErrorLater(window, msg, "Error", tr);
   return;
  }
  // A message without an exception has no details to show.
  SwingUtilities.invokeLater(new Runnable() {
   public void run()
   {
    JOptionPane.showMessageDialog(window, msg, "Error", JOptionPane.ERROR_MESSAGE);
   }
  });
 }

 void showText(String title, String text)
 {
  new InfoDialog(title, text).showDialog();
 }

 File chooseFile(String title, boolean save, boolean directories, FileNameExtensionFilter filter)
 {
  JFileChooser fc = new JFileChooser(new File(".").getAbsoluteFile());
  fc.setDialogTitle(title);
  if (directories)
   fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  if (filter != null)
   fc.setFileFilter(filter);
  int res = (save ? fc.showSaveDialog(window) : fc.showOpenDialog(window));
  return (res == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null);
 }

 public void doFileOpenDialog()
 {
  File f = chooseFile("Open PAR file", false, false, new FileNameExtensionFilter("PAR files (.par, .par.gz)", "par", "gz"));
  if (f != null)
   doLoadDataFile(f.getAbsolutePath());
 }

 public void doURLOpenDialog()
 {
  String url = JOptionPane.showInputDialog(window, "URL of the PAR file:", "Open URL", JOptionPane.QUESTION_MESSAGE);
  if (url != null)
   doLoadDataFile(url.trim());
 }

 /**
  * Opens a file (an absolute path or a URL) into the current revision and shows it; a file
  * already open there is only shown again.
  */
 public void doLoadDataFile(String absPathOrURL)
 {
  for (int i = 0; i < eset.getDataSetSize(currentRevision); i++) {
   PARFile par = eset.getExperiment(currentRevision, i);
   if (par.getHighLevelPDM().getLoadedFilename().equals(absPathOrURL)) {
    selectFile(currentRevision, par);
    return;
   }
  }
  PARFile par;
  try {
   par = new PARFile(null, absPathOrURL, eset.getAggregationMethod());
  } catch (IOException e) {
   showError("Could not open " + absPathOrURL + ":<br>" + e, e);
   return;
  }
  eset.addDataFile(par, currentRevision);
  opts.addRecentFile(absPathOrURL);
  menus.updateMRUList();
  selectFile(currentRevision, par);
 }

 /** Shows a loaded file in the visualizations. */
 void selectFile(String revision, PARFile par)
 {
  currentRevision = revision;
  currentFile = par;
  HighLevelPDM pdm = par.getHighLevelPDM();
  visman.loadFile(revision, pdm);
  menus.notifyFileLoaded(pdm.hasTraceRecords());
  notifyVisualizationSelected();
  window.setTitle("PPW - " + pdm.getLoadedFilename());
  window.refreshTree(eset, revision, par);
 }

 /** Makes the revision the one that new files go to. */
 void selectRevision(String revision)
 {
  currentRevision = revision;
 }

 /** Called on each change of the visualization tab: Find works in the tree tables. */
 void notifyVisualizationSelected()
 {
  menus.setEditFindEnabled(currentFile != null && visman != null && visman.getCurrentVisualization() instanceof TreeTablePanel);
 }

 /** Moves a file from one revision to the end of another. */
 void moveFile(String oldRevision, int index, String newRevision)
 {
  eset.moveDataFile(index, oldRevision, -1, newRevision);
  visman.notifyExperimentSetChanged();
  window.refreshTree(eset, currentRevision, currentFile);
 }

 /** Closes the file shown; the next open file, if any, is shown instead. */
 public void doCloseCurrent()
 {
  if (currentFile == null)
   return;
  eset.remove(currentRevision, currentFile);
  closed();
 }

 public void doCloseAll()
 {
  eset.removeAll();
  closed();
 }

 /** After files were closed: shows another open file, or none. */
 void closed()
 {
  visman.closeFile();
  currentFile = null;
  if (eset.getDataSetSize() > 0) {
   PARFile next = eset.getExperiment(0);
   String[] revs = eset.getAllRevisions();
   for (int i = 0; i < revs.length; i++) {
    for (int j = 0; j < eset.getDataSetSize(revs[i]); j++) {
     if (eset.getExperiment(revs[i], j) == next) {
      selectFile(revs[i], next);
      return;
     }
    }
   }
  }
  menus.notifyFileClosed();
  window.setTitle("PPW");
  window.refreshTree(eset, currentRevision, null);
 }

 public void doNewRevisionDialog()
 {
  String name = JOptionPane.showInputDialog(window, "Name of the new revision:", "New revision", JOptionPane.QUESTION_MESSAGE);
  if (name == null || name.trim().length() == 0)
   return;
  eset.addEmptyRevision(name.trim());
  currentRevision = name.trim();
  visman.notifyExperimentSetChanged();
  window.refreshTree(eset, currentRevision, null);
 }

 public void doRenameRevisionDialog()
 {
  if (!eset.hasRevision(currentRevision))
   return;
  String name = (String)JOptionPane.showInputDialog(window, "New name of the revision " + currentRevision + ":",
   "Rename revision", JOptionPane.QUESTION_MESSAGE, null, null, currentRevision);
  if (name == null || name.trim().length() == 0)
   return;
  if (eset.hasRevision(name.trim())) {
   showError("A revision named " + name.trim() + " already exists.", null);
   return;
  }
  eset.renameRevision(currentRevision, name.trim());
  currentRevision = name.trim();
  visman.notifyExperimentSetChanged();
  window.refreshTree(eset, currentRevision, currentFile);
 }

 /** Closes the current revision with its files. */
 public void doCloseRevision()
 {
  eset.removeAll(currentRevision);
  String[] revs = eset.getAllRevisions();
  currentRevision = (revs.length > 0 ? revs[0] : "Default revision");
  if (currentFile != null && !eset.isPDMinRevision(currentFile.getHighLevelPDM(), currentRevision))
   closed();
  else
   window.refreshTree(eset, currentRevision, currentFile);
 }

 public void doInfoDialog()
 {
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  ppwprof.generateReportHeader(new PrintStream(baos), getCurrentPDM(), false, false);
  showText("Experiment info", baos.toString());
 }

 /** Asks where to write the export, then writes it in a worker thread. */
 public void doConversion(ConverterInterface conv)
 {
  File dest = chooseFile("Export " + conv.getDescription(), true, conv.isOutputADirectory(),
   (conv.isOutputADirectory() ? null : new FileNameExtensionFilter(conv.getDescription(), conv.getExtension())));
  if (dest != null)
   startConversion(conv, dest);
 }

 /**
  * Writes the export of the file shown to dest in a worker thread, with a progress that the user
  * can cancel, and returns that thread.
  */
 Thread startConversion(final ConverterInterface conv, final File dest)
 {
  final HighLevelPDM pdm = getCurrentPDM();
  final ProgressInterface prog = new ProgressMonitorProgress("Exporting " + conv.getDescription() + "...");
  Thread worker = new Thread("Export") {
   public void run()
   {
    try {
     conv.convert(prog, pdm, dest.getPath());
    } catch (Exception e) {
     prog.done();
     showError("The export to " + dest + " failed:<br>" + e, e);
    }
   }
  };
  worker.start();
  return worker;
 }

 public void doTextReport()
 {
  File f = chooseFile("Export text report", true, false, null);
  if (f == null)
   return;
  try {
   visman.generateTextReport(f.getPath());
  } catch (IOException e) {
   showError("Could not write the report to " + f + ":<br>" + e, e);
  }
 }

 public void doShowLoadWorkspaceDialog()
 {
  File f = chooseFile("Load workspace", false, false, null);
  if (f != null)
   loadWorkspace(f);
 }

 public void doShowSaveWorkspaceDialog()
 {
  File f = chooseFile("Save workspace", true, false, null);
  if (f != null)
   saveWorkspace(f);
 }

 /**
  * Writes the workspace: a text file with a line "revision NAME" for each revision, in order,
  * followed by a line "file PATH-OR-URL" for each of its files.
  */
 void saveWorkspace(File f)
 {
  try {
   PrintWriter pw = new PrintWriter(new FileWriter(f));
   String[] revs = eset.getAllRevisions();
   for (int i = 0; i < revs.length; i++) {
    pw.println("revision " + revs[i]);
    for (int j = 0; j < eset.getDataSetSize(revs[i]); j++)
     pw.println("file " + eset.getExperiment(revs[i], j).getHighLevelPDM().getLoadedFilename());
   }
   pw.close();
  } catch (IOException e) {
   showError("Could not save the workspace to " + f + ":<br>" + e, e);
  }
 }

 /** Closes all files, then opens the revisions and files of the workspace. */
 void loadWorkspace(File f)
 {
  try {
   BufferedReader br = new BufferedReader(new FileReader(f));
   doCloseAll();
   for (String line = br.readLine(); line != null; line = br.readLine()) {
    if (line.startsWith("revision ")) {
     currentRevision = line.substring(9);
     eset.addEmptyRevision(currentRevision);
    } else if (line.startsWith("file ")) {
     doLoadDataFile(line.substring(5));
    }
   }
   br.close();
   window.refreshTree(eset, currentRevision, currentFile);
  } catch (IOException e) {
   showError("Could not load the workspace " + f + ":<br>" + e, e);
  }
 }

 /** Saves the options and the recent files, then ends the program. */
 public void doExit()
 {
  opts.save();
  window.dispose();
  System.exit(0);
 }

 /** Finds the next row whose name holds the text in the tree table shown. */
 public void doShowFindDialog()
 {
  if (!(visman.getCurrentVisualization() instanceof TreeTablePanel))
   return;
  String text = JOptionPane.showInputDialog(window, "Find:", "Find", JOptionPane.QUESTION_MESSAGE);
  if (text != null && !((TreeTablePanel)visman.getCurrentVisualization()).find(text))
   JOptionPane.showMessageDialog(window, "\"" + text + "\" was not found.", "Find", JOptionPane.INFORMATION_MESSAGE);
 }

 public void doCopyVisualizationData()
 {
  String text = visman.getTextVersionOfCurrentVisualization();
  if (text == null)
   JOptionPane.showMessageDialog(window, "This visualization has no text version to copy.", "Copy data", JOptionPane.INFORMATION_MESSAGE);
  else
   Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
 }

 public void doSetOption(String key, String value)
 {
  opts.setOption(key, value);
  if (key.equals("aggregation_method")) {
   eset.setAggregationMethod(opts.getAggregationMethod());
   visman.notifyNewAggregationMethod();
  } else {
   visman.notifyNewDisplayUnits();
  }
 }

 public void doApplicationAnalysis()
 {
  HighLevelAppDialog dialog = new HighLevelAppDialog("Application Analysis");
  dialog.showDialog();
  AnalysisParameterSet ap = dialog.getValues();
  if (ap != null)
   runApplicationAnalysis(ap);
 }

 /** Runs the application analysis of the file shown in a worker thread, and returns that thread. */
 Thread runApplicationAnalysis(final AnalysisParameterSet ap)
 {
  final HighLevelPDM pdm = getCurrentPDM();
  return runAnalysis("Application analysis", new AnalysisJob() {
   public void run(ProgressInterface prog) throws IOException
   {
    AnalysisController.runApplicationAnalysis(pdm, ap, prog);
   }
  });
 }

 /** Runs the scalability analysis over the files of the current revision. */
 public void doScalabilityAnalysis()
 {
  if (eset.getDataSetSize(currentRevision) < 2) {
   showError("The scalability analysis needs at least two files in the revision " + currentRevision + ".", null);
   return;
  }
  AnalysisDataManager adm = AnalysisController.runScalabilityAnalysis(eset, currentRevision)[0];
  visman.reloadCurrentFile();
  // The lines that ExperimentSetAnalysis.printInfo writes, one for each pair of files.
  StringBuffer sb = new StringBuffer("Region(ID)           Size1  Size2   Duration1   Duration2   ScalingFactor\n");
  for (int i = 0; i < adm.getScalabilityEntries(); i++) {
   ScalabilityEntry e = adm.getScalabilityEntry(i);
   sb.append(ScalabilityAnalysis.getInfo(adm.getProgramBlock(e.getBlockID()).getName(), e)).append('\n');
  }
  showText("Scalability analysis", sb.toString());
 }

 public void doMemoryLeakAnalysis()
 {
  runMemoryLeakAnalysis();
 }

 /** Runs the memory-leak analysis of the file shown in a worker thread, and returns that thread. */
 Thread runMemoryLeakAnalysis()
 {
  final HighLevelPDM pdm = getCurrentPDM();
  if (!pdm.hasTraceRecords()) {
   showError("The memory leak analysis needs trace records, and " + pdm.getLoadedFilename() + " has none.", null);
   return null;
  }
  return runAnalysis("Memory leak analysis", new AnalysisJob() {
   public void run(ProgressInterface prog) throws IOException
   {
    AnalysisController.runMemoryLeakAnalysis(pdm, prog);
   }
  });
 }

 interface AnalysisJob
 {
  void run(ProgressInterface prog) throws IOException;
 }

 /**
  * Runs an analysis in a worker thread with the Analysis and Options menus disabled, then shows
  * its results in the visualizations.
  */
 Thread runAnalysis(final String name, final AnalysisJob job)
 {
  menus.setAnalysisMenuEnabled(false);
  menus.setOptionsMenuEnabled(false);
  final ProgressInterface prog = new ProgressMonitorProgress(name + "...");
  Thread worker = new Thread(name) {
   public void run()
   {
    try {
     job.run(prog);
    } catch (Exception e) {
     prog.done();
     showError(name + " failed:<br>" + e, e);
    }
    SwingUtilities.invokeLater(new Runnable() {
     public void run()
     {
      menus.setAnalysisMenuEnabled(true);
      menus.setOptionsMenuEnabled(true);
      visman.reloadCurrentFile();
     }
    });
   }
  };
  worker.start();
  return worker;
 }

 public void doSaveAnalysisDataInSamePAR()
 {
  try {
   AnalysisController.saveAnalysisDataInSamePAR(getCurrentPDM());
  } catch (IOException e) {
   showError("Could not save the analysis data:<br>" + e, e);
  }
 }

 public void doShowSavePARWithAnalysisDataDialog()
 {
  File f = chooseFile("Save new PAR file with analysis data", true, false, new FileNameExtensionFilter("PAR files (.par)", "par"));
  if (f == null)
   return;
  try {
   AnalysisController.savePARWithAnalysisData(getCurrentPDM(), f.getPath());
  } catch (IOException e) {
   showError("Could not save " + f + ":<br>" + e, e);
  }
 }

 /** Runs one of the other analyses on the file shown and shows its results. */
 void doMiscAnalysis(MiscAnalysisInterface analysis)
 {
  analysis.analyze(new ProgressMonitorProgress(analysis.getAnalysisName() + "..."), getCurrentPDM());
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  if (analysis.isTextVersionAvailable())
   analysis.printResults(new PrintStream(baos), 0, false, false);
  else
   new PrintStream(baos).println("The analysis is done; it has no text version of its results.");
  showText(analysis.getAnalysisName(), baos.toString());
 }

 public void doShowHelp()
 {
  try {
   JEditorPane pane = new JEditorPane(getClass().getResource("help.html"));
   pane.setEditable(false);
   JScrollPane sp = new JScrollPane(pane);
   sp.setPreferredSize(new java.awt.Dimension(600, 500));
   JOptionPane.showMessageDialog(window, sp, "Help contents", JOptionPane.PLAIN_MESSAGE);
  } catch (IOException e) {
   showError("The help cannot be shown:<br>" + e, e);
  }
 }

 public void doShowAboutDialog()
 {
  JOptionPane.showMessageDialog(window, "PPW version " + PPWVersion.getVersion()
   + "\nA performance tool for UPC, SHMEM and MPI programs.", "About PPW", JOptionPane.INFORMATION_MESSAGE);
 }
}
