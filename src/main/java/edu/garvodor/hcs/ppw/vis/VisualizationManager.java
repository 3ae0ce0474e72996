package edu.garvodor.hcs.ppw.vis;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.misc.MiscAnalysisInterface;
import edu.garvodor.hcs.ppw.cmdline.TextProgressInterface;
import edu.garvodor.hcs.ppw.cmdline.ppwprof;
import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.treetable.TreeTablePanel;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>
 * Central location for managing visualizations.
 * Most VisInterface functions should be called
 * via the VisualizationManager, which will forward
 * each method call to every loaded visualization.
 * <p>
 * This class also manages the layout of the user
 * interface, and is responsible for locating all
 * VisInterface classes during initialization.
 * </p>
 * 
 */
public class VisualizationManager extends JPanel
{
	/**
	 * A null value means no file is loaded. notifySelectedRevision and generateTextReport depend
	 * on this.
	 */
	HighLevelPDM lastPDM;
	String lastRev;
	VisInterface[] visArray;
	PPWGUIInterface gui;
	PPWUserOptions opts;
	ProgressInterface pi;
	JTabbedPane visTabs;
	
	/**
	 * Keyed by HighLevelPDM, these maps hold copies of each tree table's expansion state, so
	 * switching back to a file restores it. closeFile drops the entries for the closed file.
	 */
	HashMap PTExpandedState = new HashMap();
	HashMap TTExpandedState = new HashMap();
	
	public VisualizationManager(PPWGUIInterface gui, PPWUserOptions opts,
			ProgressInterface pi)
	{
		// Initialize object state
		this.gui = gui;
		this.opts = opts;
		this.pi = pi;
		lastPDM = null;
		lastRev = null;
		
		// Initialize UI
		pi.setMaximum(100);
		pi.setProgress(0);
		loadVisualizations();
		pi.setProgress(90);
		initPanel();
		pi.done();

		// Deferred so the first tab's source-panel visibility is applied on the event dispatch
		// thread once construction has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				notifySelectedVisualization();
			}
		});
	}

	/** Adds all the loaded visualizations to the master panel */
	void initPanel()
	{
		visTabs = new JTabbedPane();
		// Tab index equals visArray index, and notifySelectedVisualization relies on this.
		for (int i=0; i < visArray.length; i++) {
			VisInterface vi = visArray[i];
			visTabs.addTab(vi.getVisName(), null,
			vi.getVisPanel(), vi.getVisDescription());
		}
		visTabs.addChangeListener(new VisualizationChangeListener());
		
		setLayout(new BorderLayout());
		add(visTabs, BorderLayout.CENTER);
	}
	
	/**
	 * Loads all visualizations listed in
	 * {@link Visualizations}, instantiating each
	 * class as a VisInterface and adding it to visArray.
	 */
	void loadVisualizations()
	{
		Class[] allvis = Visualizations.getVisualizations();
		int numVis = allvis.length;
		ArrayList loadedViz = new ArrayList();
		for (int i=0; i<numVis; i++) {
			// A class that fails to instantiate is skipped, so visArray can be shorter than the
			// class list.
			try {
				VisInterface vi = (VisInterface)allvis[i].newInstance();
				vi.setGUI(gui);
				loadedViz.add(vi);
			} catch (InstantiationException e) {
				System.err.println("Error loading visualization:");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				System.err.println("Error loading visualization:");
				e.printStackTrace();
			}
			// With 6 classes, the third one reports (3/6)*80 = 40 percent.
			int pct = (int)((i+1.0)/numVis * 80.0);
			pi.setProgress(pct);
		}
		int numLoaded = loadedViz.size();
		visArray = new VisInterface[numLoaded];
		for (int i=0; i<numLoaded; i++) {
			visArray[i] = (VisInterface)loadedViz.get(i);
		}
	}
	
	/**
	 * Re-initializes all of the loaded visualizations with the
	 * currently loaded HighLevelPDM, if any.
	 */
	public void reloadCurrentFile()
	{
		if (lastPDM != null) {
			for (int i=0; i<visArray.length; i++) {
				VisInterface vi = visArray[i];
				vi.initPDM(lastPDM, opts);
			}
		}
	}
	
	/**
	 * Loads the specified pdm and notifies the specified revision.
	 */
	public void loadFile(String revision, HighLevelPDM pdm)
	{
		// Passing the same PDM again skips re-initialization; only the revision and experiment-set
		// notifications are sent.
		if (pdm != lastPDM) {
			for (int i=0; i<visArray.length; i++) {
				VisInterface vi = visArray[i];
				
				// Save the expanded state for the tree tables of the previous file
				if (vi.getVisName().equals("Profile Table") && lastPDM != null) {
					// The copy keeps later changes to the panel's map out of the saved state.
					HashMap stateMap = new HashMap(((TreeTablePanel)vi).getExpandedMap());
					PTExpandedState.put(lastPDM, stateMap);
				} else if (vi.getVisName().equals("Tree Table") && lastPDM != null) {
					HashMap stateMap = new HashMap(((TreeTablePanel)vi).getExpandedMap());
					TTExpandedState.put(lastPDM, stateMap);
				}

				vi.initPDM(pdm, opts);
				
				// Restore the saved expanded state for the new file, if any
				if (vi.getVisName().equals("Profile Table") && PTExpandedState.containsKey(pdm)) {
					((TreeTablePanel)vi).setExpandedMap((HashMap)PTExpandedState.get(pdm));
					((TreeTablePanel)vi).restoreGUIState();
				} else if (vi.getVisName().equals("Tree Table") && TTExpandedState.containsKey(pdm)) {
					((TreeTablePanel)vi).setExpandedMap((HashMap)TTExpandedState.get(pdm));
					((TreeTablePanel)vi).restoreGUIState();
				}
			}
			lastPDM = pdm;
			lastRev = null;
		}
		
		// Runs after lastPDM is updated, because notifySelectedRevision does nothing while lastPDM
		// is null.
		notifySelectedRevision(revision);
		notifyExperimentSetChanged();
	}
	
	public void closeFile()
	{
		if (lastPDM != null) {
			// Remove expanded state for treetable and profiletable

			PTExpandedState.remove(lastPDM);
			TTExpandedState.remove(lastPDM);
					
			for (int i=0; i<visArray.length; i++) {
				VisInterface vi = visArray[i];
				vi.closePDM();
			}
		}
		// After this call, notifySelectedRevision is ignored until loadFile runs again.
		lastPDM = null;
	}

	public void loadEventSet(ExperimentSet es)
	{
		for (int i=0; i<visArray.length; i++) {
			VisInterface vi = visArray[i];
			vi.initExperimentSet(es);
		}
	}
	
	/**
	 * Notifies all visualizations that the aggregation method
	 * has changed.
	 */
	public void notifyNewAggregationMethod()
	{
		for (int i=0; i<visArray.length; i++) {
			VisInterface vi = visArray[i];
			vi.notifyNewAggregationMethod();
		}
	}
	
	/**
	 * Notifies all visualizations that the PDM display
	 * units have changed.
	 */
	public void notifyNewDisplayUnits()
	{
		for (int i=0; i<visArray.length; i++) {
			VisInterface vi = visArray[i];
			vi.notifyNewDisplayUnits();
		}
	}
	
	/** Notifies all visualizations that the experiment set has changed. */
	public void notifyExperimentSetChanged()
	{
		for (int i=0; i<visArray.length; i++) {
			VisInterface vi = visArray[i];
			vi.notifyExperimentSetChanged();
		}
	}
	
	/**
	 * Notifies all visualizations that a new revision has been selected.
	 */
	public void notifySelectedRevision(String rev)
	{
		// Nothing to notify if no file is loaded
		if (lastPDM == null)
			return;
		
		// Otherwise, tell all visualizations about this revision, if it's new.
		if (lastRev == null || lastRev.equals(rev) == false) {
			for (int i=0; i<visArray.length; i++) {
				VisInterface vi = visArray[i];
				vi.notifySelectedRevision(rev);
				lastRev = rev;
			}
		}
	}
	
	class VisualizationChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent event)
		{
			notifySelectedVisualization();
		}
	}
	
	void notifySelectedVisualization()
	{
		int sind = visTabs.getSelectedIndex();
		VisInterface vi = visArray[sind];
		gui.setSourceVisibility(vi.isSourceVis());
		vi.notifySelected();
	}
	
	/** Returns the visualization of the selected tab. */
	public VisInterface getCurrentVisualization()
	{
		return visArray[visTabs.getSelectedIndex()];
	}
	
	/**
	 * Generates a plain-text report of the currently loaded file.
	 */
	public void generateTextReport(String output) throws IOException
	{
		if (lastPDM == null)
			throw new IOException("No loaded file");
			
		PrintStream outstr = new PrintStream(new FileOutputStream(output));
		// An empty analysis array means the report holds only the visualization output.
		MiscAnalysisInterface []anZeroArray = new MiscAnalysisInterface[0];
		ppwprof.generateReportHeader(outstr, lastPDM, false, true);
		ppwprof.generateReport(outstr, visArray, anZeroArray, false, true);
		outstr.close();
	}
	
	/**
	 * Returns a string representation of the current visualization, if the current
	 * visualization supports it.
	 * @return The textual representation of the current visualization, or null if
	 * no text version of the current visualization exists.
	 */
	public String getTextVersionOfCurrentVisualization()
	{
		int sind = visTabs.getSelectedIndex();
		VisInterface vi = visArray[sind];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(baos);
		if (vi.isTextVersionAvailable()) {
			// No indent, the long form, columns separated by tabs.
			vi.printResults(out, 0, false, true);
			return baos.toString();
		}
		return null;
	}
	
	public static void main(String []args) throws Exception
	{
		final PPWUserOptions opts = new PPWUserOptions();
		final VisualizationManager visman = new VisualizationManager(new DummyGUI(),
			opts, new TextProgressInterface("Loading GUI..."));
		// Standalone harness that reads a test PAR file relative to the working directory.
		PARFile par = new PARFile(null, "testdata/camel.par", DerivedStatData.AGGREGATE_SUM);
		visman.loadFile("Default revision", par.getHighLevelPDM());
		
		final JFrame frame = new JFrame();
		frame.setLayout(new BorderLayout());
		frame.add(visman, BorderLayout.CENTER);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		
		
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				frame.setVisible(true);
			}
		});
	}
	
}
