/*
 * Builds the application's Swing menu bar (File, Edit, Options, Analysis, Help) and routes each
 * item's click to one GUIController method through small inner ActionListener classes. The
 * constructor builds the menus in order and then calls notifyFileClosed, so items that need loaded
 * data start disabled; the controller later toggles them through notifyFileLoaded and
 * notifyFileClosed. Export items are made from converter classes that Converters supplies, created
 * reflectively and found again by ID through converterMap when clicked. Recent files and bundled
 * examples share one listener that makes local paths absolute before asking the controller to load
 * them. Options submenus are radio groups keyed by an option name, with the current choice read
 * from PPWUserOptions.
 */
package edu.garvodor.hcs.ppw.gui;

import com.centerkey.utils.BareBonesBrowserLaunch;

import edu.garvodor.hcs.ppw.PPWVersion;
import edu.garvodor.hcs.ppw.exports.ConverterInterface;
import edu.garvodor.hcs.ppw.exports.Converters;
import edu.garvodor.hcs.ppw.vis.PPWUserOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Main application menu bar.
 */
public class GUIMenus extends JMenuBar
{
 /**
  * Receives every menu action, and is handed on to the Other Analyses submenu.
  */
 GUIController controller;
 PPWUserOptions userOptions;
 AnalysisMenus otherAnalysisMenus;
 /**
  * Items kept as fields so notifyFileLoaded and notifyFileClosed can toggle them; other items are
  * local and stay enabled.
  */
 JMenuItem menuItemClose, menuItemCloseAll;
 JMenuItem menuItemFind, menuItemCopy, menuItemInfo, menuItemReport;
 JMenu fileMRUList, optionsMenu, allAnalysisMenu;
 JMenuItem menuItemApplicationAnalysis, menuItemScalabilityAnalysis;
 JMenuItem menuItemMemoryLeakAnalysis;
 JMenuItem menuItemSaveAnalysisData, menuItemSaveAnalysisDataNewFile;
 /**
  * converters and converterMenus are parallel arrays sharing an index, and converterMap maps each
  * converter ID to its instance for ConversionActionListener.
  */
 ConverterInterface[] converters;
 JMenuItem[] converterMenus;
 HashMap converterMap;
 
 /**
  * Construct the main menu bar.
  */
 public GUIMenus(GUIController controller, PPWUserOptions userOptions)
 {
  super();
  // Both fields must be set before any menu is built, because createOptionsMenu reads userOptions
  // and loadAllAnalysisMenu passes controller to AnalysisMenus.
  this.controller = controller;
  this.userOptions = userOptions;
  add(loadFileMenu());
  add(loadEditMenu());
  // Kept in a field so setOptionsMenuEnabled can grey out the whole menu.
  optionsMenu = loadOptionsMenu();
  add(optionsMenu);
  allAnalysisMenu = loadAllAnalysisMenu();
  add(allAnalysisMenu);
  add(loadHelpMenu());
  // Needs converterMenus and otherAnalysisMenus, which loadFileMenu and loadAllAnalysisMenu create
  // above; calling it before them would throw a NullPointerException.
  notifyFileClosed();
 }
 
 /**
  * Builds the File menu top to bottom. As a side effect it fills the converter fields through
  * loadExportMenu and the recent-files submenu through updateMRUList.
  */
 JMenu loadFileMenu()
 {
  JMenu fileMenu = new JMenu("File");
  fileMenu.setMnemonic(KeyEvent.VK_F);
  // File:Open
  JMenuItem menuItemOpen = new JMenuItem("Open...", KeyEvent.VK_O);
  menuItemOpen.addActionListener(new FileOpenActionListener());
  menuItemOpen.setAccelerator(KeyStroke.getKeyStroke("ctrl O"));
  fileMenu.add(menuItemOpen);
  // File:Open URL
  JMenuItem menuItemOpenURL = new JMenuItem("Open URL...", KeyEvent.VK_U);
  menuItemOpenURL.addActionListener(new URLOpenActionListener());
  menuItemOpenURL.setAccelerator(KeyStroke.getKeyStroke("ctrl U"));
  fileMenu.add(menuItemOpenURL);
  // File:Close
  menuItemClose = new JMenuItem("Close", KeyEvent.VK_C);
  menuItemClose.addActionListener(new CloseActionListener());
  menuItemClose.setAccelerator(KeyStroke.getKeyStroke("ctrl W"));
  fileMenu.add(menuItemClose);
  // File:Close all
  menuItemCloseAll = new JMenuItem("Close all", KeyEvent.VK_A);
  menuItemCloseAll.addActionListener(new CloseAllActionListener());
  menuItemCloseAll.setAccelerator(KeyStroke.getKeyStroke("ctrl shift W"));
  fileMenu.add(menuItemCloseAll);
  // File:separator
  fileMenu.addSeparator();
  // File:New revision
  JMenuItem menuItemNewRevision = new JMenuItem("New revision...", KeyEvent.VK_N);
  menuItemNewRevision.addActionListener(new NewRevisionActionListener());
  menuItemNewRevision.setAccelerator(KeyStroke.getKeyStroke("ctrl N"));
  fileMenu.add(menuItemNewRevision);
  // File:Rename revision
  JMenuItem menuItemRenameRevision = new JMenuItem("Rename revision...", KeyEvent.VK_M);
  menuItemRenameRevision.addActionListener(new RenameRevisionActionListener());
  menuItemRenameRevision.setAccelerator(KeyStroke.getKeyStroke("ctrl R"));
  fileMenu.add(menuItemRenameRevision);
  // File:Close revision
  JMenuItem menuItemCloseRevision = new JMenuItem("Close revision", KeyEvent.VK_L);
  menuItemCloseRevision.addActionListener(new CloseRevisionActionListener());
  menuItemCloseRevision.setAccelerator(KeyStroke.getKeyStroke("ctrl L"));
  fileMenu.add(menuItemCloseRevision);
  // File:separator
  fileMenu.addSeparator();
  // File:Info
  menuItemInfo = new JMenuItem("Experiment info...", KeyEvent.VK_I);
  menuItemInfo.addActionListener(new InfoActionListener());
  menuItemInfo.setAccelerator(KeyStroke.getKeyStroke("ctrl I"));
  fileMenu.add(menuItemInfo);
  // File:separator
  fileMenu.addSeparator();
  // File:Export
  JMenu exportMenu = new JMenu("Export");
  exportMenu.setMnemonic(KeyEvent.VK_E);
  // Fills converters, converterMenus and converterMap as well as adding items to exportMenu.
  loadExportMenu(exportMenu);
  fileMenu.add(exportMenu);
  // File:Text report
  menuItemReport = new JMenuItem("Export text report", KeyEvent.VK_T);
  menuItemReport.addActionListener(new TextReportActionListener());
  fileMenu.add(menuItemReport);
  // File:separator
  fileMenu.addSeparator();
  // File:Workspace
  JMenu workspaceMenu = new JMenu("Workspace");
  // File:Workspace:Load
  JMenuItem menuItemLoadWorkspace = new JMenuItem("Load workspace", KeyEvent.VK_L);
  menuItemLoadWorkspace.addActionListener(new WorkspaceLoadActionListener());
  menuItemLoadWorkspace.setAccelerator(KeyStroke.getKeyStroke("F5"));
  workspaceMenu.add(menuItemLoadWorkspace);
  // File:Workspace:Save
  JMenuItem menuItemSaveWorkspace = new JMenuItem("Save workspace", KeyEvent.VK_S);
  menuItemSaveWorkspace.addActionListener(new WorkspaceSaveActionListener());
  menuItemSaveWorkspace.setAccelerator(KeyStroke.getKeyStroke("F6")); 
  workspaceMenu.add(menuItemSaveWorkspace);
  // File:Workspace
  fileMenu.add(workspaceMenu);
  // File:separator
  fileMenu.addSeparator();
  // File:MRU
  fileMRUList = new JMenu("Recent files");
  fileMRUList.setMnemonic(KeyEvent.VK_R);
  fileMenu.add(fileMRUList);
  updateMRUList();
  // File:separator
  fileMenu.addSeparator();
  // File:Exit
  JMenuItem menuItemExit = new JMenuItem("Exit", KeyEvent.VK_X);
  menuItemExit.addActionListener(new ExitActionListener());
  fileMenu.add(menuItemExit);
  return fileMenu;
 }
 
 /**
  * Creates one instance of each converter class with its no-argument constructor. A class that
  * throws InstantiationException or IllegalAccessException is logged and skipped, so the menu can
  * hold fewer items than Converters lists. For example, five classes with one failure give four
  * items at indexes 0 to 3. Any other exception, such as a ClassCastException from a class that
  * does not implement ConverterInterface, escapes to the constructor.
  */
 public void loadExportMenu(JMenu exportMenu)
 {
  ArrayList loadedConv = new ArrayList();
  Class[] allConv = Converters.getConverters();
  for(int i=0; i<allConv.length; i++) {
   try {
    ConverterInterface ci = (ConverterInterface)(allConv[i].newInstance());
    loadedConv.add(ci);
   } catch(InstantiationException e) {
    System.err.println("Error loading converter:");
    e.printStackTrace();
   } catch(IllegalAccessException e) {
    System.err.println("Error loading converter:");
    e.printStackTrace();
   }
  }
  // Copying into an array keeps converters[i] and converterMenus[i] aligned, and notifyFileLoaded
  // relies on that when it relabels items.
  int numCvLoaded = loadedConv.size();
  converters = new ConverterInterface[numCvLoaded];
  for(int i=0; i<numCvLoaded; i++)
   converters[i] = (ConverterInterface)(loadedConv.get(i));
  converterMenus = new JMenuItem[converters.length];
  converterMap = new HashMap();
  // One listener serves every export item; the action command tells it which converter was chosen.
  ConversionActionListener cal = new ConversionActionListener();
  for(int i=0; i<converterMenus.length; i++) {
   converterMenus[i] = new JMenuItem(converters[i].getDescription());
   // The converter ID is both the action command and the map key. If two converters share an ID,
   // the later put wins and both items run that converter.
   converterMenus[i].setActionCommand(converters[i].getConverterID());
   converterMenus[i].addActionListener(cal);
   // Disabled until notifyFileLoaded decides, per converter, whether the loaded file supports it.
   converterMenus[i].setEnabled(false);
   exportMenu.add(converterMenus[i]);
   converterMap.put(converters[i].getConverterID(), converters[i]);
  }
 }

 /**
  * The three run items and two save items start disabled, and notifyFileLoaded enables them. The
  * Other Analyses submenu is an AnalysisMenus that receives the same load and close notifications.
  */
 JMenu loadAllAnalysisMenu()
 {
  JMenu allAnalysisMenu = new JMenu("Analysis");
  allAnalysisMenu.setMnemonic(KeyEvent.VK_A);
  // Analysis:Application analysis
  menuItemApplicationAnalysis = new JMenuItem("Run Application Analysis", KeyEvent.VK_A);
  menuItemApplicationAnalysis.setEnabled(false);
  menuItemApplicationAnalysis.addActionListener(new ApplicationAnalysisActionListener());
  allAnalysisMenu.add(menuItemApplicationAnalysis);
  // Analysis:Scalability analysis
  menuItemScalabilityAnalysis = new JMenuItem("Run Scalability Analysis", KeyEvent.VK_S);
  menuItemScalabilityAnalysis.setEnabled(false);
  menuItemScalabilityAnalysis.addActionListener(new ScalabilityAnalysisActionListener());
  allAnalysisMenu.add(menuItemScalabilityAnalysis);
  // Analysis:Memory Leak analysis
  menuItemMemoryLeakAnalysis = new JMenuItem("Run Memory Leak Analysis", KeyEvent.VK_M);
  menuItemMemoryLeakAnalysis.setEnabled(false);
  menuItemMemoryLeakAnalysis.addActionListener(new MemoryLeakAnalysisActionListener());
  allAnalysisMenu.add(menuItemMemoryLeakAnalysis);
  // Analysis:Separator
  allAnalysisMenu.addSeparator();
  // Analysis:Save data to current PAR
  menuItemSaveAnalysisData = new JMenuItem("Save analysis data to current PAR file", KeyEvent.VK_V);
  menuItemSaveAnalysisData.setEnabled(false);
  menuItemSaveAnalysisData.addActionListener(new SaveAnalysisDataActionListener());
  allAnalysisMenu.add(menuItemSaveAnalysisData);
  // Analysis:Save data to new file
  menuItemSaveAnalysisDataNewFile = new JMenuItem("Save new PAR file with analysis data...", KeyEvent.VK_N);
  menuItemSaveAnalysisDataNewFile.setEnabled(false);
  menuItemSaveAnalysisDataNewFile.addActionListener(new SaveAnalysisDataNewFileActionListener());
  allAnalysisMenu.add(menuItemSaveAnalysisDataNewFile);
  // Analysis:Separator
  allAnalysisMenu.addSeparator();
  // Analysis:Other
  otherAnalysisMenus = new AnalysisMenus("Other Analyses", controller);
  otherAnalysisMenus.setMnemonic(KeyEvent.VK_O);
  allAnalysisMenu.add(otherAnalysisMenus);
  return allAnalysisMenu;
 }
 
 class ApplicationAnalysisActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   controller.doApplicationAnalysis();
  }
 }
 
 class ScalabilityAnalysisActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   controller.doScalabilityAnalysis();
  }
 }
 
 class MemoryLeakAnalysisActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   System.out.println("MemoryLeakAnalysisActionListener");
   controller.doMemoryLeakAnalysis();
  }
 }
 
 class InfoActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   controller.doInfoDialog();
  }
 }
 
 class SaveAnalysisDataActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   controller.doSaveAnalysisDataInSamePAR();
  }
 }
 
 class SaveAnalysisDataNewFileActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   controller.doShowSavePARWithAnalysisDataDialog();
  }
 }
 
 class ConversionActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae) {
   String convId = ae.getActionCommand();
   // An ID missing from the map gives null, which is passed on to the controller as is.
   ConverterInterface conv = (ConverterInterface)(converterMap.get(convId));
   controller.doConversion(conv);
  }
 }
 
 class TextReportActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   controller.doTextReport();
  }
 }
 
 class FileOpenActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae) {
   controller.doFileOpenDialog();
  }
 }
 
 class URLOpenActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae) {
   controller.doURLOpenDialog();
  }
 }
 
 class CloseActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e) {
   controller.doCloseCurrent();
  }
 }
 
 class CloseAllActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e)
  {
   controller.doCloseAll();
  }
 }
 
 class ExitActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   controller.doExit();
  }
 }
 
 class NewRevisionActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e)
  {
   controller.doNewRevisionDialog();
  }
 }
 
 class RenameRevisionActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e)
  {
   controller.doRenameRevisionDialog();
  }
 }
 
 class CloseRevisionActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e)
  {
   controller.doCloseRevision();
  }
 }
 
 class WorkspaceLoadActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e)
  {
   controller.doShowLoadWorkspaceDialog();
  }
 }
 
 class WorkspaceSaveActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e)
  {
   controller.doShowSaveWorkspaceDialog();
  }
 }
 
 /**
  * Find starts disabled and notifyFileLoaded keeps it disabled, so only setEditFindEnabled can
  * turn it on; Copy follows file load and close.
  */
 JMenu loadEditMenu()
 {
  JMenu editMenu = new JMenu("Edit");
  editMenu.setMnemonic(KeyEvent.VK_E);
  // Edit:Find
  menuItemFind = new JMenuItem("Find...", KeyEvent.VK_F);
  menuItemFind.addActionListener(new FindActionListener());
  menuItemFind.setEnabled(false);
  menuItemFind.setAccelerator(KeyStroke.getKeyStroke("ctrl F"));
  editMenu.add(menuItemFind);
  // Edit:Copy
  menuItemCopy = new JMenuItem("Copy data", KeyEvent.VK_C);
  menuItemCopy.addActionListener(new CopyActionListener());
  menuItemCopy.setEnabled(false);
  editMenu.add(menuItemCopy);
  return editMenu;
 }
 
 class FindActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e) {
   controller.doShowFindDialog();
  }
 }
 
 class CopyActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e) {
   controller.doCopyVisualizationData();
  }
 }
 
 /**
  * Each submenu covers one option key and is built by createOptionsMenu from the values
  * userOptions allows.
  */
 JMenu loadOptionsMenu()
 {
  JMenu optionsMenu = new JMenu("Options");
  optionsMenu.setMnemonic(KeyEvent.VK_O);
  
  // Options:Time val
  optionsMenu.add(createOptionsMenu("total_display_method", "Time values"));
  // Options:Time units
  optionsMenu.add(createOptionsMenu("time_units", "Time units"));
  // Options:Count units
  optionsMenu.add(createOptionsMenu("count_units", "Count units"));
  // Options:Aggregation
  optionsMenu.add(createOptionsMenu("aggregation_method", "Aggregation method"));
  
  return optionsMenu;
 }
 
 /**
  * Adds one radio item per allowed value and marks the one equal to the current setting. The
  * ButtonGroup keeps at most one selected. If the current value matches none of the allowed
  * values, no item appears selected. For example, with three allowed values and the current one
  * equal to the second, only the second item starts checked.
  */
 JMenu createOptionsMenu(String optionsKey, String menuTitle) {
  JMenu menu = new JMenu(menuTitle);
  String[] opts = userOptions.getOptions(optionsKey);
  ButtonGroup group = new ButtonGroup();
  // One listener per submenu carries the option key; the clicked value arrives as the action
  // command.
  OptionsActionListener al = new OptionsActionListener(optionsKey);
  for(int i=0; i<opts.length; i++) {
   boolean selected = userOptions.getOption(optionsKey).equals(opts[i]);
   JRadioButtonMenuItem opt = new JRadioButtonMenuItem(opts[i], selected);
   opt.setActionCommand(opts[i]);
   opt.addActionListener(al);
   group.add(opt);
   menu.add(opt);
  }
  return menu;
 }
 
 /**
  * Pairs a fixed option key with whichever value was clicked and hands both to the controller. The
  * radio group has already moved the checkmark, so no menu update happens here.
  */
 class OptionsActionListener implements ActionListener
 {
  String optKey;
  public OptionsActionListener(String optKey) {
   this.optKey = optKey;
  }
  public void actionPerformed(ActionEvent e) {
   String optVal = e.getActionCommand();
   controller.doSetOption(optKey, optVal);
  }
 }
 
 /**
  * Builds the Help menu; the Examples list is filled once, when the menu is created.
  */
 JMenu loadHelpMenu() {
  JMenu helpMenu = new JMenu("Help");
  helpMenu.setMnemonic(KeyEvent.VK_H);
  // Help:Examples
  JMenu exampleMenuList = new JMenu("Examples");
  exampleMenuList.setMnemonic(KeyEvent.VK_E);
  updatePreloadedExamples(exampleMenuList);
  helpMenu.add(exampleMenuList);
  // Help:separator
  helpMenu.addSeparator();
  // Help:Help
  JMenuItem menuItemHelp = new JMenuItem("Help contents...", KeyEvent.VK_H);
  menuItemHelp.addActionListener(new HelpActionListener());
  menuItemHelp.setAccelerator(KeyStroke.getKeyStroke("F1"));
  helpMenu.add(menuItemHelp);
  // Help:Online docs
  JMenuItem menuItemOnlineDocs = new JMenuItem("Online docs", KeyEvent.VK_D);
  menuItemOnlineDocs.addActionListener(new OnlineDocsActionListener());
  helpMenu.add(menuItemOnlineDocs);
  // Help:About
  JMenuItem menuItemAbout = new JMenuItem("About PPW...", KeyEvent.VK_A);
  menuItemAbout.addActionListener(new AboutActionListener());
  helpMenu.add(menuItemAbout);
  return helpMenu;
 }
 
 /**
  * Rebuilds the examples list from fixed sample-file URLs whose path includes the PPWVersion
  * string, so each release points at its own samples. The items reuse MRUActionListener; because
  * every entry contains a scheme separator, that listener passes them through as URLs.
  */
 void updatePreloadedExamples(JMenu examplesMenu) {
  // Clearing first makes a repeat call replace the entries rather than append duplicates.
  examplesMenu.removeAll();
  String ver = PPWVersion.getVersion();
  MRUActionListener al = new MRUActionListener();
  String[] examples = {
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/camel-1.par.gz",        // 0
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/camel-4.par.gz",        // 1
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/camel-8.par.gz",        // 2
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/camel-16.par.gz",       // 3
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/camel-32.par.gz",       // 4
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/is-trc.par.gz",         // 5
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/cg-prof.par.gz",        // 6
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/ft-prof.par.gz",        // 7
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/apsp-shmem.par.gz",     // 8
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/conv-shmem.par.gz",     // 9
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/pi.par.gz",             // 10
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/pi-mpi.par.gz",         // 11
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/sar_upc_v1_12_t.par",   // 12
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/sar_upc_v5_14_t.par",   // 13
   "http://www.samples-host.example/ppw/v" + ver + "/sampledata/sar_shmem_v1_12_t.par", // 14
  };
  for(int i=0; i<examples.length; i++) {
   String ex = examples[i];
   JMenuItem exMI = new JMenuItem(ex);
   exMI.setActionCommand(ex);
   exMI.addActionListener(al);
   examplesMenu.add(exMI);
  }
 }
 
 class AboutActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   controller.doShowAboutDialog();
  }
 }
 
 /**
  * Shared by recent files and examples: it turns the item's action command into the location the
  * controller should load.
  */
 class MRUActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent ae)
  {
   String theFile = ae.getActionCommand();
   String absPath;
   // A scheme separator after at least one character marks a URL, which is passed through
   // unchanged. Anything else counts as a local path and is resolved against the working
   // directory, so "data/run.par" becomes an absolute path. A string starting with the separator
   // at index 0 is treated as a local path.
   if (theFile.indexOf("://") > 0)
    absPath = theFile;
   else
    absPath = (new File(theFile)).getAbsolutePath();
   controller.doLoadDataFile(absPath);
  }
 }
 
 class HelpActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e) {
   controller.doShowHelp();
  }
 }
 
 /**
  * Opens a fixed documentation page in the system browser through BareBonesBrowserLaunch, without
  * involving the controller.
  */
 class OnlineDocsActionListener implements ActionListener
 {
  public void actionPerformed(ActionEvent e) {
   String ppwDocsURL = "http://www.docs-host.example/docs.html";
   BareBonesBrowserLaunch.openURL(ppwDocsURL);
  }
 }
  
 /**
  * Rebuilds the recent-files submenu from userOptions on every call, in list order, and expects
  * String entries. An empty list shows one disabled placeholder, so the submenu never appears
  * empty.
  */
 public void updateMRUList()
 {
  // Clearing first keeps entries from piling up when the list is refreshed after each load.
  fileMRUList.removeAll();
  MRUActionListener al = new MRUActionListener();
  Vector lis = userOptions.getMRUList();
  if ( lis.size() < 1 ) {
   JMenuItem disabledItem = new JMenuItem("no recent files"); 
   disabledItem.setEnabled(false);   
   fileMRUList.add( disabledItem );
  } else {
   for (int i=0; i<lis.size(); i++)
   {
    String mruFile = (String) (lis.get(i));
    JMenuItem mruItem = new JMenuItem(mruFile); 
    mruItem.setActionCommand(mruFile);
    mruItem.addActionListener(al);
    fileMRUList.add(mruItem);
   }
  }
 }
 
 /**
  * Enables everything that needs an open file except Find, which stays off until
  * setEditFindEnabled is called.
  */
 public void notifyFileLoaded(boolean hasTraceRecords)
 {
  menuItemClose.setEnabled(true);
  menuItemFind.setEnabled(false);
  menuItemCopy.setEnabled(true);
  menuItemInfo.setEnabled(true);
  menuItemReport.setEnabled(true);
  menuItemApplicationAnalysis.setEnabled(true);
  menuItemScalabilityAnalysis.setEnabled(true);
  menuItemMemoryLeakAnalysis.setEnabled(true);
  menuItemSaveAnalysisData.setEnabled(true);
  menuItemSaveAnalysisDataNewFile.setEnabled(true);
  // When the file has no trace records, each converter that requires a trace is relabelled "not
  // available" and disabled; every other converter gets its plain label back and is enabled.
  // Resetting the label matters because a trace-less file followed by a traced one would otherwise
  // keep the stale suffix. For example, a trace-only converter reads "Description - not available"
  // after the first file and plain "Description" after the second.
  for(int i=0; i<converters.length; i++) {
   ConverterInterface conv = converters[i];
   if (!hasTraceRecords && conv.requiresTrace()) {
    converterMenus[i].setText(conv.getDescription() + " - not available");
    converterMenus[i].setEnabled(false);
   } else {
    converterMenus[i].setText(conv.getDescription());
    converterMenus[i].setEnabled(true);
   }
   
  }
  // Lets the Other Analyses submenu apply its own trace-dependent rules.
  otherAnalysisMenus.notifyFileLoaded(hasTraceRecords);
 }
 
 /**
  * Disables every item that notifyFileLoaded enables. Converter labels are left as they are,
  * because the next notifyFileLoaded resets them. The constructor also calls this to set the
  * initial state.
  */
 public void notifyFileClosed()
 {
  menuItemClose.setEnabled(false);
  menuItemFind.setEnabled(false);
  menuItemCopy.setEnabled(false);
  menuItemInfo.setEnabled(false);
  menuItemReport.setEnabled(false);
  menuItemApplicationAnalysis.setEnabled(false);
  menuItemScalabilityAnalysis.setEnabled(false);
  menuItemMemoryLeakAnalysis.setEnabled(false);
  menuItemSaveAnalysisData.setEnabled(false);
  menuItemSaveAnalysisDataNewFile.setEnabled(false);
  for(int i=0; i<converterMenus.length; i++)
   converterMenus[i].setEnabled(false);
  otherAnalysisMenus.notifyFileClosed();
 }
 
 /**
  * Greys out the whole Options menu without changing the enabled state of its items.
  */
 public void setOptionsMenuEnabled(boolean isEnabled)
 {
  optionsMenu.setEnabled(isEnabled);
 }
 
 public void setEditFindEnabled(boolean isEnabled)
 {
  menuItemFind.setEnabled(isEnabled);
 } 
 
 /**
  * Works at menu level, so a disabled Analysis menu blocks its items even while notifyFileLoaded
  * has them enabled.
  */
 public void setAnalysisMenuEnabled(boolean isEnabled)
 {
  allAnalysisMenu.setEnabled(isEnabled);
 }
 
}
