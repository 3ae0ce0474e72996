/*
 * Loads testdata/camel.par into a VisualizationManager built with a dummy GUI and a text progress
 * interface. It then checks the Resource View's call tree and how often a view is told the
 * selected revision.
 */
package edu.garvodor.hcs.ppw.vis;

import static org.junit.Assert.assertEquals;

import edu.garvodor.hcs.ppw.cmdline.TextProgressInterface;
import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.arraydist.ArrayDistPanel;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.Test;

/** All tabs on testdata/camel.par, as the manager's main shows them. */
public class VisualizationManagerTest {
	VisualizationManager vm = new VisualizationManager(new DummyGUI(), new PPWUserOptions(),
		new TextProgressInterface("Loading GUI..."));

	static HighLevelPDM camel() throws Exception {
		return new PARFile(null, "testdata/camel.par", DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
	}

	/** The trees in the panel, in the order they were added. */
	static ArrayList trees(Container c, ArrayList found) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTree) found.add(k);
			if (k instanceof Container) trees((Container) k, found);
		}
		return found;
	}

	@Test
	public void resourceViewShowsTheWholeCallTree() throws Exception {
		vm.loadFile("Default revision", camel());
		assertEquals("Resource View", vm.visArray[5].getVisName());
		// metrics, call tree, locations
		JTree calls = (JTree) trees(vm.visArray[5].getVisPanel(), new ArrayList()).get(1);
		TreeNode main = ((TreeNode) calls.getModel().getRoot()).getChildAt(0);
		assertEquals("main: ", main.toString().substring(0, 6));
		assertEquals("init_tables: ", main.getChildAt(0).toString().substring(0, 13));
		assertEquals("upc_all_alloc: ", main.getChildAt(0).getChildAt(0).toString().substring(0, 15));
	}

	@Test
	public void eachNewFileIsToldItsRevision() throws Exception {
		final ArrayList revisions = new ArrayList();
		// Replaces all views with one panel that records each revision notification.
		vm.visArray = new VisInterface[] {new ArrayDistPanel() {
			public void notifySelectedRevision(String rev) {
				revisions.add(rev);
			}
		}};
		HighLevelPDM first = camel();
		vm.loadFile("r", first);
		// Loading the same PDM again is expected not to notify. A new PDM, and a reload after
		// closeFile, each add one, giving three in all.
		vm.loadFile("r", first);
		vm.loadFile("r", camel());
		vm.closeFile();
		vm.loadFile("r", first);
		assertEquals("[r, r, r]", revisions.toString());
	}
}
