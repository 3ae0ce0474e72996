/*
 * Tests the ppwprof command line tool from end to end. Each test writes the shared visualization
 * test experiment into a temporary folder, calls run with an argument array, and checks the status
 * it returns together with the report text or the first line printed to stderr. report places the
 * caller's options first, then "-o" with the output file and the experiment path, and reads the
 * output file back. fails swaps System.err for a buffer during the call and restores it
 * afterwards.
 */
package edu.garvodor.hcs.ppw.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.garvodor.hcs.ppw.vis.VisTestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ppwprofTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the options followed by three fixed arguments: report("-l", "--tabs") gives {"-l",
	 * "--tabs", "-o", out path, experiment path}. A nonzero status fails the assertion before the
	 * output file is read.
	 */
	String report(String... opts) throws Exception {
		String par = VisTestData.write(tmp.getRoot(), true);
		File out = new File(tmp.getRoot(), "out.txt");
		String[] args = new String[opts.length + 3];
		System.arraycopy(opts, 0, args, 0, opts.length);
		args[opts.length] = "-o";
		args[opts.length + 1] = out.getPath();
		args[opts.length + 2] = par;
		assertEquals(0, new ppwprof().run(args));
		return new String(Files.readAllBytes(out.toPath()));
	}

	@Test
	public void summaryReportOfTheTreeTable() throws Exception {
		String r = report();
		// The experiment that VisTestData.write creates is v.par in the temporary folder, and the
		// header names its full path.
		assertTrue(r.startsWith("PPW summary report for " + new File(tmp.getRoot(), "v.par").getPath() + "\n"));
		assertTrue(r, r.contains("Visualization: Tree Table\n\n All threads (Sum)\n"));
		assertTrue(r, r.contains("\n    work                                   w.c:30           22.00000 us    18.50000 us    3 "));
		assertFalse(r.contains("Experiment date"));
		assertFalse(r.contains("tiny"));
	}

	@Test
	public void longReportWithTabs() throws Exception {
		String r = report("-l", "--tabs");
		assertTrue(r.startsWith("PPW report for "));
		// The long report adds experiment details that the summary test asserts are absent, such
		// as node list and trace availability.
		assertTrue(r, r.contains("Number of nodes: 2\n 0: h (pid 10)\n 1: h (pid 11)\n"));
		assertTrue(r, r.contains("Trace records available? No\n"));
		// With --tabs, a single tab separates each column where the summary used padding.
		assertTrue(r, r.contains("\n  work\tw.c:30\t22.00000 us\t18.50000 us\t3\t"));
		assertTrue(r, r.contains("\n  tiny\tw.c:40\t0.05000 us\t"));
		assertTrue(r, r.contains("\nThread 1\n"));
	}

	/** Runs ppwprof with the arguments and returns its status and what it printed to stderr. */
	static String fails(String... args) throws Exception {
		// System.err is restored in finally, so later tests print normally even when run throws.
		// Only the first stderr line is kept, for example "1 ppwprof: Too many files given".
		PrintStream err = System.err;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bos));
		try {
			return new ppwprof().run(args) + " " + bos.toString().split("\n")[0];
		} finally {
			System.setErr(err);
		}
	}

	@Test
	public void conflictsAndErrors() throws Exception {
		String par = VisTestData.write(tmp.getRoot(), true);
		// Conflicts are reported with the long option names even when the short forms were given.
		assertEquals("1 ppwprof: Conflicting options --summary and --long", fails("-s", "-l", par));
		assertEquals("1 ppwprof: Conflicting options --summary and --all", fails("--summary", "-a", par));
		assertEquals("1 ppwprof: Conflicting options --prof and --all", fails("-p", "--all", par));
		assertEquals("1 ppwprof: Too many files given", fails(par, par));
		String missing = new File(tmp.getRoot(), "none.par").getPath();
		// The reason after the path can vary, so only the prefix is compared.
		assertTrue(fails(missing).startsWith("1 ppwprof: Cannot read " + missing + ": "));
		assertEquals("1 ppwprof: No experiment file given", fails("-l"));

		// With no arguments at all, run prints the usage to stdout and returns 0, so stdout is
		// captured here instead of stderr.
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos));
		try {
			assertEquals(0, new ppwprof().run(new String[0]));
		} finally {
			System.setOut(out);
		}
		assertTrue(bos.toString().startsWith("ppwprof: Analyze a PPW experiment file\nUsage: ppwprof [options] [experiment.par]\n"));
	}
}
