/*
 * Checks the analysis rules end to end: baseline thresholds in AssertionManager, baselines read
 * from text or PAR files, profile-only analysis when there is no trace, matching frees to
 * allocations, reading trace views from binary record files, and AnalysisIOManagerImpl's paging
 * and sort. The tests share the static AnalysisController.analysisBasePath. upcBaselineFolder
 * points it at the temporary folder, and restoreBasePath puts the saved value back after each
 * test. Runs are built with PARFileWriter or loaded from testdata/camel.par, analysed through
 * AnalysisController, and read back through AnalysisDataManager.
 */
package edu.garvodor.hcs.ppw.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManagerImpl;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPattern;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPatternEntryImpl;
import edu.garvodor.hcs.ppw.analysis.adm.CombinedTraceAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.MemAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.ProfileAnalysisEntryImpl;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.TraceAnalysisEntryImpl;
import edu.garvodor.hcs.ppw.analysis.management.AnalysisIOManagerImpl;
import edu.garvodor.hcs.ppw.analysis.management.InvalidModeAccessException;
import edu.garvodor.hcs.ppw.analysis.management.TempFileTraceAnalysisDataSource;
import edu.garvodor.hcs.ppw.analysis.process.baseline.BaselineManager;
import edu.garvodor.hcs.ppw.analysis.process.util.AssertionManager;
import edu.garvodor.hcs.ppw.cmdline.TextProgressInterface;
import edu.garvodor.hcs.ppw.pdm.CamelData;
import edu.garvodor.hcs.ppw.pdm.PARFileWriter;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.tar.PARTraceAnalysisDataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so this captures the base path before that test
	 * changes it.
	 */
	String basePath = AnalysisController.analysisBasePath;

	@After
	public void restoreBasePath() {
		// Without this, a later test would look for baselines in a temporary folder that has
		// already been deleted.
		AnalysisController.analysisBasePath = basePath;
	}

	/** Makes the temporary folder the base path, with the baseline folder of upc. */
	File upcBaselineFolder() {
		// The separator is kept at the end so that relative names joined to the base path land
		// inside the folder.
		AnalysisController.analysisBasePath = tmp.getRoot().getPath() + File.separator;
		// BaselineManager finds upc baselines in analysis/baseline/upc under the base path, as the
		// second test shows by writing a PAR there.
		File dir = new File(tmp.getRoot(), "analysis/baseline/upc");
		dir.mkdirs();
		return dir;
	}

	@Test
	public void thresholdsDecideWhatIsAProblem() throws IOException {
		// Each line is [model][operation][times]: the barrier takes 1000 for 1 thread and 2000 for
		// 2 threads, and the lock takes a flat 500.
		Files.write(new File(upcBaselineFolder(), "ppw_baseline.txt").toPath(),
				"[upc][upc_barrier][1,1000;2,2000;]\r\n[upc][upc_lock][500]\r\n".getBytes());
		AnalysisParameterSet ap = new AnalysisParameterSet();
		EventTypeMapper etm = new EventTypeMapper();
		AssertionManager am = new AssertionManager(new BaselineManager(new String[] {"upc"}, etm, ap), etm, ap);
		// A barrier of 4 threads has a baseline of 2000, and is a problem above twice that.
		assertEquals(2000, am.getValue("upc_barrier", 4, 4001, 4001, 4001, 5.0));
		// Exactly twice the baseline (4000 against 2000) is not above it, so -1 means the call is
		// not flagged.
		assertEquals(-1, am.getValue("upc_barrier", 4, 4000, 4000, 4000, 5.0));
		// A flat baseline ignores the thread count: 1001 is above 2 × 500, so the baseline 500 is
		// returned.
		assertEquals(500, am.getValue("upc_lock", 0, 1001, 1001, 1001, 5.0));
		// 16 threads are two doublings past the largest sample: 2000 * 1.5 * 1.5.
		assertEquals(4500, am.getValue("upc_barrier", 16, 9001, 9001, 9001, 5.0));
		// With filtering on, a last argument of 0.5 stops 9000 from being flagged even though it
		// exceeds 2 × 2000.
		assertEquals(-1, am.getValue("upc_barrier", 4, 9000, 9000, 9000, 0.5));
		ap.filtering.setValue(false);
		// With filtering off, the same call returns the baseline.
		assertEquals(2000, am.getValue("upc_barrier", 4, 9000, 9000, 9000, 0.5));
		// Without a baseline, or within it, the spread of the times decides.
		assertEquals(0, am.getValue("work", 0, 100, 10, 111, 5.0));
		// The spread here is 110 − 10 = 100, which does not exceed 1 × 100, whereas 111 − 10 = 101
		// above does and returns 0.
		assertEquals(-1, am.getValue("work", 0, 100, 10, 110, 5.0));
		// 3000 is within twice the 2000 baseline, so the spread decides instead: 4000 − 500 = 3500
		// exceeds 3000, giving 0.
		assertEquals(0, am.getValue("upc_barrier", 4, 3000, 500, 4000, 5.0));
		ap.deviationThreshold.setValue(0.5);
		// A deviation threshold of 0.5 halves the allowed spread: 91 − 40 = 51 exceeds 50.
		assertEquals(0, am.getValue("work", 0, 100, 40, 91, 5.0));

		// A call gets a trace entry from the trace threshold times the expected time on: 90 us
		// gets are three times their baseline, a 38 us receive far more.
		HighLevelPDM camel = AnalysisControllerTest.open("testdata/camel.par");
		// The default base path is restored so that camel is checked against the normal baselines,
		// not the temporary barrier baseline.
		AnalysisController.analysisBasePath = basePath;
		ap = new AnalysisParameterSet();
		// 3.01 sits just above the gets' factor of three, so only the receive still gets a trace
		// entry.
		ap.traceThreshold.setValue(3.01);
		AnalysisDataManager adm = AnalysisController.runApplicationAnalysis(camel, ap, null);
		assertEquals(0, AnalysisControllerTest.entry(adm, 1, "shmem_getmem").getTraceAnalysisEntries());
		assertEquals(1, AnalysisControllerTest.entry(adm, 1, "MPI_Recv").getTraceAnalysisEntries());
	}

	@Test
	public void baselineComesFromTextOrPARsUnderTheBasePath() throws IOException {
		File dir = upcBaselineFolder();
		// No baseline: nothing in camel is flagged, since each operation's calls take equal times.
		AnalysisDataManager adm = AnalysisController.runApplicationAnalysis(AnalysisControllerTest.open("testdata/camel.par"),
				new AnalysisParameterSet(), null);
		assertTrue(adm.hasProfileAnalysisData());
		// Each of the 4 threads has no profile entries.
		for (int t = 0; t < 4; t++) assertEquals(0, adm.getProfileAnalysisEntries(t));

		// A baseline run of 2 threads with 101 barriers of 300 ns, inside a region never left, which has no calls.
		PARFileWriter w = new PARFileWriter();
		// A source ties an operation to a callsite; the Application source below passes -1 for no
		// callsite.
		int barrier = w.source(w.operation("upc", "upc_barrier", "Barrier", -1), w.callsite("/b.c", 3));
		int app = w.source(w.operation("upc", "Application", "Function", -1), -1);
		for (int t = 0; t < 2; t++) {
			w.thread(t, t, "h");
			w.event(t, app, 0, true);
			// Barriers start every 1000 ns and take 300 ns each, which gives the 300 read back as
			// the 2-thread baseline.
			for (int i = 0; i < 101; i++) w.call(t, barrier, i * 1000, i * 1000 + 300);
		}
		File par = new File(dir, "ppw_base_all.par");
		// The second argument decides whether trace records are written; this baseline PAR has
		// none.
		w.write(par.getPath(), false);
		EventTypeMapper etm = new EventTypeMapper();
		AnalysisParameterSet ap = new AnalysisParameterSet();
		assertEquals(300, new BaselineManager(new String[] {"upc"}, etm, ap).getTime("upc", "upc_barrier", 2));
		// It is cached as text under the base path and read from there.
		assertTrue(BaselineManager.baselineTextFileExists("upc"));
		// The baseline PAR itself opens as a normal 2-thread run.
		assertEquals(2, AnalysisController.runApplicationAnalysis(AnalysisControllerTest.open(par.getPath()), ap, null).getSysSize());
		// With the PAR deleted, the 300 read next can only come from the text cache.
		par.delete();
		assertEquals(300, new BaselineManager(new String[] {"upc"}, etm, ap).getTime("upc", "upc_barrier", 2));
	}

	@Test
	public void withoutTraceOnlyTheProfileIsAnalysed() throws IOException {
		String path = new File(tmp.getRoot(), "notrace.par").getPath();
		// CamelData is written without trace records.
		CamelData.build().write(path, false);
		HighLevelPDM pdm = AnalysisControllerTest.open(path);
		AnalysisDataManager adm = AnalysisController.runApplicationAnalysis(pdm, new AnalysisParameterSet(), null);
		assertFalse(adm.hasTraceAnalysisData(0));
		// The profile entry still exists but owns no trace entries.
		assertEquals(0, AnalysisControllerTest.entry(adm, 0, "shmem_getmem").getTraceAnalysisEntries());
		adm.setTraceAnalysisView(0, 0);
		// A view on a profile entry with no trace data is empty rather than failing.
		assertEquals(0, adm.getTraceAnalysisEntriesInCurrentView());
		// The leak analysis produces nothing without trace records.
		assertFalse(AnalysisController.runMemoryLeakAnalysis(pdm, null).hasMemLeakAnalysisData());

		AnalysisParameterSet ap = new AnalysisParameterSet();
		// Camel has a trace, but with trace analysis switched off only the profile entries are
		// built.
		ap.traceAnalysis.setValue(false);
		adm = AnalysisController.runApplicationAnalysis(AnalysisControllerTest.open("testdata/camel.par"), ap, null);
		assertFalse(adm.hasTraceAnalysisData(0));
		assertEquals(4, adm.getProfileAnalysisEntries(0));
	}

	@Test
	public void aFreeOnAnyThreadReleasesOnlyEarlierAllocations() throws IOException {
		PARFileWriter w = new PARFileWriter();
		int app = w.source(w.operation("upc", "Application", "Function", -1), -1);
		int alloc = w.source(w.operation("upc", "upc_alloc", "Allocation", -1), w.callsite("/a.c", 5));
		int free = w.source(w.operation("upc", "upc_free", "Free", -1), w.callsite("/a.c", 9));
		for (int t = 0; t < 2; t++) {
			w.thread(t, t, "h");
			w.call(t, app, 0, 1000);
		}
		// Trailing arguments are the address and size: 0x100 gets 64 bytes at time 10, and again
		// 16 bytes at time 600.
		w.call(0, alloc, 10, 20, 0x100, 64);
		w.call(0, alloc, 30, 40, 0x200, 32);
		w.call(0, alloc, 600, 610, 0x100, 16);
		// This free at time 100 releases the 64 bytes allocated at 10, but not the 16 allocated
		// later at 600 at the same address.
		w.call(1, free, 100, 110, 0x100, 0);
		// This free at time 5 comes before the allocation of 0x200 at 30, so that block stays
		// allocated.
		w.call(1, free, 5, 8, 0x200, 0);
		String path = new File(tmp.getRoot(), "mem.par").getPath();
		w.write(path, true);
		AnalysisDataManager adm = AnalysisController.runMemoryLeakAnalysis(AnalysisControllerTest.open(path), null);
		// Leaks are counted on the allocating thread, so thread 1, which only frees, has none.
		assertEquals(0, adm.getMemLeakAnalysisEntries(1));
		assertEquals(1, adm.getMemLeakAnalysisEntries(0));
		MemAnalysisEntry m = adm.getMemLeakAnalysisEntry(0, 0);
		assertEquals("upc_alloc", m.eventName);
		// The two leaks share one entry for upc_alloc on thread 0: 32 + 16 bytes in 2 allocations.
		assertEquals(32 + 16, m.size);
		assertEquals(2, m.number);
	}

	/** The TAE, BPE and offset data of one thread, as AnalysisIOManagerImpl and the sort write them. */
	static byte[][] traceData() throws IOException {
		// Index 0 holds the TAE bytes, 1 the BPE bytes and 2 the offset bytes, matching the order
		// of the names in the trace view test.
		ByteArrayOutputStream[] bos = {new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};
		DataOutputStream tae = new DataOutputStream(bos[0]), bpe = new DataOutputStream(bos[1]), off = new DataOutputStream(bos[2]);
		// Each TAE record is int, int, long, long, int, int, which is 32 bytes. The last field
		// counts the BPE records that follow it (2, 0 and 1), so the first TAE owns two patterns
		// and the third owns one.
		long[][] taes = {{0, 1, 100, 200, 0, 2}, {0, 1, 300, 350, 40, 0}, {2, 0, 500, 900, 40, 1}};
		for (long[] r : taes) {
			tae.writeInt((int) r[0]);
			tae.writeInt((int) r[1]);
			tae.writeLong(r[2]);
			tae.writeLong(r[3]);
			tae.writeInt((int) r[4]);
			tae.writeInt((int) r[5]);
		}
		// Each BPE record is int, int, long, int, which is 20 bytes. Its fields come out in the
		// view as matching thread, callsite, timestamp and pattern ID.
		long[][] bpes = {{1, 7, 150, BottleneckPattern.LATE_SENDER}, {2, 8, 160, BottleneckPattern.WAIT_AT_GLOBAL_SYNC},
				{1, 9, 700, BottleneckPattern.LATE_RECEIVER}};
		for (long[] r : bpes) {
			bpe.writeInt((int) r[0]);
			bpe.writeInt((int) r[1]);
			bpe.writeLong(r[2]);
			bpe.writeInt((int) r[3]);
		}
		off.writeInt(2);
		// 64 is two 32-byte TAE records, which is where the third record starts.
		off.writeInt(64);
		off.writeInt(0);
		off.writeInt(0);
		return new byte[][] {bos[0].toByteArray(), bos[1].toByteArray(), bos[2].toByteArray()};
	}

	/**
	 * Renders every row of the selected view as "start-end thread callsite timestamp pattern;", so
	 * a whole view can be compared as one string.
	 */
	static String view(AnalysisDataManager adm, int t, int entry) throws IOException {
		adm.setTraceAnalysisView(t, entry);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < adm.getTraceAnalysisEntriesInCurrentView(); i++) {
			CombinedTraceAnalysisEntry c = adm.getTraceAnalysisEntryInCurrentView(i);
			sb.append(c.getTimeStart() + "-" + c.getTimeEnd() + " " + c.getMatchingThreadID() + " " + c.getMatchingCallsiteID()
					+ " " + c.getMatchingTimestamp() + " " + c.getBottleckPatternID() + ";");
		}
		return sb.toString();
	}

	@Test
	public void traceViewFollowsTheOffsetAndRecordLayouts() throws IOException {
		AnalysisDataManagerImpl adm = new AnalysisDataManagerImpl(AnalysisControllerTest.open("testdata/camel.par"));
		// These are the per-entry trace counts: entry 0 owns the first two TAEs, entry 1 owns
		// none, and entry 2 owns the third. They must match the record data, because the view
		// relies on them.
		int[] traces = {2, 0, 1};
		for (int t = 0; t < 2; t++) {
			for (int i = 0; i < 3; i++) {
				ProfileAnalysisEntryImpl e = new ProfileAnalysisEntryImpl(i, t, 40 + i, "op", 0, 0, 1, false, 0, 50.0, 10, 0, 1, 20);
				for (int n = 0; n < traces[i]; n++) e.addTraceAnalysisEntry();
				adm.addProfileAnlysisEntry(t, e);
			}
		}
		byte[][] data = traceData();
		String dir = tmp.getRoot().getPath() + File.separator;
		String[] names = {"tae.", "bpe.", "off."};
		// Each file is its prefix followed by the thread number, so these serve thread 0.
		for (int k = 0; k < 3; k++) Files.write(new File(dir + names[k] + "0").toPath(), data[k]);
		adm.setTraceAnalysisDataSource(new TempFileTraceAnalysisDataSource(dir, names[0], names[1], names[2]));
		// A TAE with patterns gives one row per pattern. The second TAE has none and still gives a
		// single row, with pattern 0.
		String entry0 = "100-200 1 7 150 1;100-200 2 8 160 3;300-350 1 40 1 0;";
		String entry2 = "500-900 1 9 700 2;";
		assertEquals(entry0, view(adm, 0, 0));
		assertEquals("", view(adm, 0, 1));
		assertEquals(entry2, view(adm, 0, 2));

		// In a PAR file each thread's TAE, BPE and offset data follow each other.
		File par = tmp.newFile("a.par");
		FileOutputStream out = new FileOutputStream(par);
		// Seven leading bytes are skipped through the start offset given to
		// PARTraceAnalysisDataSource.
		out.write(new byte[7]);
		// Only threads 0 and 1 get lengths; the other rows stay zero. Each thread's blocks are
		// found by adding up the lengths before them.
		long[][] lengths = new long[4][3];
		for (int t = 0; t < 2; t++) {
			for (int k = 0; k < 3; k++) {
				out.write(data[k]);
				lengths[t][k] = data[k].length;
			}
		}
		out.close();
		adm.setTraceAnalysisDataSource(new PARTraceAnalysisDataSource(par.getPath(), 7, lengths));
		// Thread 1 holds the same bytes after thread 0's three blocks, so it must render
		// identically.
		assertEquals(entry0, view(adm, 1, 0));
		assertEquals(entry2, view(adm, 1, 2));
		// Going back to thread 0 after thread 1 checks that the source seeks backwards as well as
		// forwards.
		assertEquals(entry0, view(adm, 0, 0));
	}

	@Test
	public void patternsReadBackAcrossPagesAndACancelledSortKeepsTheEntries() throws IOException, InvalidModeAccessException {
		AnalysisIOManagerImpl io = new AnalysisIOManagerImpl(new ApplicationAnalysisThreadMapper(1, 1));
		// Each entry has more patterns than the 6553 of a page; the second starts inside the
		// first's last page.
		int[] counts = {7000, 7000};
		for (int e = 0; e < 2; e++) io.addAnalysisEntry(0, new TraceAnalysisEntryImpl(e, 0, e, e));
		// The entries must be finished before getNextEntry can read them back to attach patterns.
		io.doneWithTraceAnalysisEntries(0);
		for (int e = 0, n = 0; e < 2; e++) {
			TraceAnalysisEntry tae = io.getNextEntry(0);
			// Timestamps run 0 to 13999 across both entries, so the read-back below checks the
			// order across page boundaries.
			for (int i = 0; i < counts[e]; i++) io.addBtnkPatternEntry(0, new BottleneckPatternEntryImpl(0, 0, n++, 0));
			io.doneWithBottleneckPatternEntries(0);
			// Each entry is rewritten only after its patterns have been closed off.
			io.rewriteLastTraceAnalysisEntry(0, tae);
		}
		// Rewound before the end, with the file still open.
		io.rewindTraceAnalysisEntry(0);
		for (int e = 0, n = 0; e < 2; e++) {
			assertEquals(e, io.getNextEntry(0).getProfileEntryID());
			for (int i = 0; i < counts[e]; i++) assertEquals(n++, io.readBtnkPatternEntry(0).getMatchingTimestamp());
			// Reading stops at each entry's own patterns, even though the next entry's patterns
			// continue in the same page.
			assertNull(io.readBtnkPatternEntry(0));
		}

		// Cancelled after the first run of 10000 entries, the sort leaves all 10001 where they were.
		AnalysisIOManagerImpl big = new AnalysisIOManagerImpl(new ApplicationAnalysisThreadMapper(1, 1));
		// The IDs are added in descending order, so a sort that finished would have reordered
		// them.
		for (int e = 10000; e >= 0; e--) big.addAnalysisEntry(0, new TraceAnalysisEntryImpl(e, 0, e, e));
		big.doneWithTraceAnalysisEntries(0);
		big.sortTraceAnalysisData(0, new TextProgressInterface("") {
			public boolean isCanceled() {
				return true;
			}
		});
		// The trace file still holds all 10001 records.
		assertEquals(10001 * AnalysisIOManagerImpl.TAE_SIZE, new File(big.getTraceFilename(0)).length());
	}
}
