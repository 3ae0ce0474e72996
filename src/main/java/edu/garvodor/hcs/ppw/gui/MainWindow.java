package edu.garvodor.hcs.ppw.gui;

import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.PPWGUIInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The main window: the menu bar, the tree of revisions and their files on the left, the
 * visualizations, and below them the source panel that shows the file of a callsite with its
 * line marked. Selecting a file in the tree shows it in the visualizations; dragging a file onto
 * another revision moves it there.
 */
public class MainWindow extends JFrame implements PPWGUIInterface
{
 GUIController controller;
 JTree revisionTree;
 DefaultTreeModel treeModel;
 JSplitPane visSplit;
 JPanel sourcePanel;
 JLabel sourceLabel;
 JTextArea sourceText;
 /** Set while refreshTree rebuilds the tree, so that its selection events are not acted on. */
 boolean refreshing;

 /** A file in the tree, shown by the name it was loaded by. */
 static class FileNode extends DefaultMutableTreeNode
 {
  FileNode(PARFile par)
  {
   super(par, false);
  }

  public String toString()
  {
   return ((PARFile)getUserObject()).getHighLevelPDM().getLoadedFilename();
  }
 }

 /** The visualizations are added with setVisualizations, since they are made with this window. */
 public MainWindow(GUIController controller, GUIMenus menus)
 {
  super("PPW");
  this.controller = controller;
  setJMenuBar(menus);

  treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Revisions"));
  revisionTree = new JTree(treeModel);
  revisionTree.setRootVisible(false);
  revisionTree.addTreeSelectionListener(new TreeSelectionListener() {
   public void valueChanged(TreeSelectionEvent e)
   {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)revisionTree.getLastSelectedPathComponent();
    if (refreshing || node == null)
     return;
    if (node instanceof FileNode)
     MainWindow.this.controller.selectFile(node.getParent().toString(), (PARFile)node.getUserObject());
    else
     MainWindow.this.controller.selectRevision(node.toString());
   }
  });
  revisionTree.setDragEnabled(true);
  revisionTree.setTransferHandler(new MoveFileHandler());

  sourceLabel = new JLabel(" ");
  sourceText = new JTextArea();
  sourceText.setEditable(false);
  sourcePanel = new JPanel(new BorderLayout());
  sourcePanel.add(sourceLabel, BorderLayout.NORTH);
  sourcePanel.add(new JScrollPane(sourceText), BorderLayout.CENTER);
  sourcePanel.setPreferredSize(new Dimension(800, 200));

  setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
  addWindowListener(new WindowAdapter() {
   public void windowClosing(WindowEvent e)
   {
    MainWindow.this.controller.doExit();
   }
  });
  setSize(1100, 800);
 }

 /** Lays out the tree, the visualizations and the source panel below them. */
 void setVisualizations(JComponent visualizations)
 {
  visSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, visualizations, sourcePanel);
  visSplit.setResizeWeight(0.75);
  JScrollPane treeScroll = new JScrollPane(revisionTree);
  treeScroll.setPreferredSize(new Dimension(220, 600));
  getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, visSplit), BorderLayout.CENTER);
 }

 /**
  * Builds the tree again from the experiment set, with every revision open and the given file
  * (or, without one, the given revision) selected.
  */
 void refreshTree(ExperimentSet es, String selectedRevision, PARFile selectedFile)
 {
  refreshing = true;
  DefaultMutableTreeNode root = new DefaultMutableTreeNode("Revisions");
  TreePath selected = null;
  String[] revs = es.getAllRevisions();
  for (int i = 0; i < revs.length; i++) {
   DefaultMutableTreeNode revNode = new DefaultMutableTreeNode(revs[i]);
   root.add(revNode);
   if (revs[i].equals(selectedRevision))
    selected = new TreePath(new Object[] {root, revNode});
   for (int j = 0; j < es.getDataSetSize(revs[i]); j++) {
    FileNode fn = new FileNode(es.getExperiment(revs[i], j));
    revNode.add(fn);
    if (fn.getUserObject() == selectedFile)
     selected = new TreePath(fn.getPath());
   }
  }
  treeModel.setRoot(root);
  for (int i = 0; i < revisionTree.getRowCount(); i++)
   revisionTree.expandRow(i);
  if (selected != null)
   revisionTree.setSelectionPath(selected);
  refreshing = false;
 }

 public void setSourceVisibility(boolean isVisible)
 {
  sourcePanel.setVisible(isVisible);
  if (visSplit != null)
   visSplit.resetToPreferredSizes();
  controller.notifyVisualizationSelected();
 }

 /**
  * Shows the file of the callsite with its line marked, or a note when the file is not on this
  * machine.
  */
 public void highlight(CallsiteData cs)
 {
  HighLevelPDM pdm = controller.getCurrentPDM();
  if (pdm == null || cs == null)
   return;
  String name = pdm.getFilename(cs);
  sourceLabel.setText(name + ":" + cs.getLine());
  sourceText.getHighlighter().removeAllHighlights();
  File f = (name == null ? null : new File(name));
  if (f == null || !f.isFile()) {
   sourceText.setText("The source file " + name + " is not available on this machine.");
   return;
  }
  try {
   sourceText.setText(new String(Files.readAllBytes(f.toPath())));
   int line = Math.max(0, Math.min(cs.getLine() - 1, sourceText.getLineCount() - 1));
   int start = sourceText.getLineStartOffset(line);
   sourceText.getHighlighter().addHighlight(start, sourceText.getLineEndOffset(line),
    new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW));
   sourceText.setCaretPosition(start);
  } catch (IOException e) {
   sourceText.setText("The source file " + name + " cannot be read: " + e.getMessage());
  } catch (BadLocationException e) {
   sourceText.setCaretPosition(0);
  }
 }

 /** Drags a file of the tree onto a revision (or a file of it), which moves the file there. */
 class MoveFileHandler extends TransferHandler
 {
  DefaultMutableTreeNode dragged;

  public int getSourceActions(JComponent c)
  {
   return MOVE;
  }

  protected Transferable createTransferable(JComponent c)
  {
   dragged = (DefaultMutableTreeNode)revisionTree.getLastSelectedPathComponent();
   return (dragged instanceof FileNode ? new StringSelection(dragged.toString()) : null);
  }

  public boolean canImport(TransferSupport support)
  {
   return support.isDataFlavorSupported(DataFlavor.stringFlavor) && dragged instanceof FileNode;
  }

  public boolean importData(TransferSupport support)
  {
   TreePath path = ((JTree.DropLocation)support.getDropLocation()).getPath();
   if (path == null || path.getPathCount() < 2)
    return false;
   String newRev = path.getPathComponent(1).toString();
   DefaultMutableTreeNode oldRev = (DefaultMutableTreeNode)dragged.getParent();
   controller.moveFile(oldRev.toString(), oldRev.getIndex(dragged), newRev);
   return true;
  }
 }
}
