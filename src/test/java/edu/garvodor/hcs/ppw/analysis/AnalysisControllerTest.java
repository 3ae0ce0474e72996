/*
 * Tests of AnalysisController: application, memory-leak and scalability analysis on a sample PAR
 * file or on small files written by PARFileWriter, and the round trip of analysis results saved
 * into PAR files and read back. The helpers open a file as a sum-aggregated HighLevelPDM, find a
 * thread's profile entry by operation name, and read trace rows, which are served only for the
 * view last chosen with setTraceAnalysisView. Because dump switches that view for every entry, it
 * changes the manager's current view as it goes.
 */
package edu.garvodor.hcs.ppw.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManagerImpl;
import edu.garvodor.hcs.ppw.analysis.adm.BottleneckPattern;
import edu.garvodor.hcs.ppw.analysis.adm.CombinedTraceAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.HighLevelAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.MemAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.ProfileAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.ProgramBlockImpl;
import edu.garvodor.hcs.ppw.analysis.process.ExperimentSetAnalysis;
import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.PARFileWriter;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisControllerTest {
	/**
	 * Each test gets a fresh directory for the PAR files it writes, so no test sees another's
	 * output.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static HighLevelPDM open(String path) throws IOException {
		// Each call builds a new PARFile, so a test that opens the same path twice gets two
		// separate pdms.
		return new PARFile(null, path, DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
	}

	/** The thread's first profile entry of the operation, or null. */
	static ProfileAnalysisEntry entry(AnalysisDataManager adm, int t, String name) {
		// Returns the first match in index order; null is what the upc_barrier check on thread 3
		// relies on.
		for (int i = 0; i < adm.getProfileAnalysisEntries(t); i++) {
			if (adm.getProfileAnalysisEntry(t, i).getName().equals(name)) return adm.getProfileAnalysisEntry(t, i);
		}
		return null;
	}

	/** The rows of the trace view of the thread's entry of the operation. */
	static ArrayList traceRows(AnalysisDataManager adm, int t, String name) throws IOException {
		// The view is chosen by the entry's ID; the getters below then read only that view.
		adm.setTraceAnalysisView(t, entry(adm, t, name).getEntryID());
		ArrayList rows = new ArrayList();
		for (int i = 0; i < adm.getTraceAnalysisEntriesInCurrentView(); i++) rows.add(adm.getTraceAnalysisEntryInCurrentView(i));
		return rows;
	}

	/** Everything the views show of the profile, trace and memory-leak results, as text. */
	static String dump(AnalysisDataManager adm) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Threads run from 0 to getSysSize, and each profile entry's trace rows are listed right
		// under it, so two dumps are equal only if entries, their order and their matches all
		// agree.
		for (int t = 0; t < adm.getSysSize(); t++) {
			for (int i = 0; i < adm.getProfileAnalysisEntries(t); i++) {
				ProfileAnalysisEntry e = adm.getProfileAnalysisEntry(t, i);
				sb.append(t + " " + e.getName() + " " + e.getExpectedTime() + " " + e.getTraceAnalysisEntries() + "\n");
				adm.setTraceAnalysisView(t, i);
				for (int k = 0; k < adm.getTraceAnalysisEntriesInCurrentView(); k++) {
					CombinedTraceAnalysisEntry c = adm.getTraceAnalysisEntryInCurrentView(k);
					sb.append(" " + c.getTimeStart() + " " + c.getMatchingThreadID() + " " + c.getMatchingTimestamp() + " " + c.getBottleckPatternID() + "\n");
				}
			}
			// One line per thread for the global synchronisation time, followed by its leaks.
			sb.append(adm.getHighLevelAnalysisEntry(t).getGlobalSynchTime() + "\n");
			for (int i = 0; i < adm.getMemLeakAnalysisEntries(t); i++) {
				MemAnalysisEntry m = adm.getMemLeakAnalysisEntry(t, i);
				sb.append(m.eventName + " " + m.size + " " + m.number + "\n");
			}
		}
		return sb.toString();
	}

	@Test
	public void applicationAnalysisFlagsOperationsAndFindsBottlenecks() throws IOException {
		HighLevelPDM pdm = open("testdata/camel.par");
		AnalysisParameterSet ap = new AnalysisParameterSet();
		AnalysisDataManager adm = AnalysisController.runApplicationAnalysis(pdm, ap, null);
		// The result is kept per pdm, so a later lookup returns the very manager just built.
		assertSame(adm, AnalysisController.getAnalysisData(pdm));
		assertSame(ap, adm.getAnalysisParameters());
		assertNotNull(adm.getAnalysisInfo().getHostname());
		assertTrue(adm.hasProfileAnalysisData() && adm.hasTraceAnalysisData(0));

		// shmem_getmem takes three times its baseline on every thread.
		for (int t = 0; t < 4; t++) {
			ProfileAnalysisEntry get = entry(adm, t, "shmem_getmem");
			assertTrue(get.isBaselineComparison());
			assertEquals(30000, get.getExpectedTime());
			assertEquals(3, get.getTraceAnalysisEntries());
			HighLevelAnalysisEntry hl = adm.getHighLevelAnalysisEntry(t);
			assertTrue(hl.getTotalTime() > hl.getGlobalSynchTime() + hl.getRecvOrGetDataTransferTime());
			// Every byte put: three shmem_putmem of 100000 and two upc_memput of 512.
			assertEquals(3 * 100000 + 2 * 512, hl.getSendOrPutDataTransferSize());
		}
		// Thread 3 reaches the first barrier last, so only the others wait there, for it.
		CombinedTraceAnalysisEntry wait = (CombinedTraceAnalysisEntry) traceRows(adm, 0, "upc_barrier").get(0);
		assertEquals(BottleneckPattern.WAIT_AT_GLOBAL_SYNC, wait.getBottleckPatternID());
		assertEquals(3, wait.getMatchingThreadID());
		assertEquals(32000, wait.getDuration());
		assertNull(entry(adm, 3, "upc_barrier"));

		// Thread 1's receive starts 30 us before thread 0 sends.
		ArrayList recv = traceRows(adm, 1, "MPI_Recv");
		assertEquals(1, recv.size());
		CombinedTraceAnalysisEntry late = (CombinedTraceAnalysisEntry) recv.get(0);
		assertEquals("Late sender", adm.getBottleneckPattern(late.getBottleckPatternID()).getName());
		assertEquals(0, late.getMatchingThreadID());
		assertEquals(late.getTimeStart() + 30000, late.getMatchingTimestamp());
		assertEquals(60, pdm.getCallsite(late.getMatchingCallsiteID()).getLine());

		// The one-sided gets match nothing.
		CombinedTraceAnalysisEntry none = (CombinedTraceAnalysisEntry) traceRows(adm, 2, "shmem_getmem").get(0);
		assertEquals(BottleneckPattern.NONE, none.getBottleckPatternID());
		assertEquals(1, none.getMatchingTimestamp());
		assertEquals(0, none.getTargetThreadID());
	}

	@Test
	public void scalabilityAnalysisComparesEveryPairOfRuns() throws IOException {
		ExperimentSet set = new ExperimentSet(DerivedStatData.AGGREGATE_SUM);
		// Run n has 2 << n threads (2, 4, 8), and thread t's call lasts durations[n] - t, so
		// thread 0 sets each run's longest time.
		long[] durations = {1000, 600, 400};
		for (int n = 0; n < 3; n++) {
			PARFileWriter w = new PARFileWriter();
			int app = w.source(w.operation("upc", "Application", "Function", -1), -1);
			for (int t = 0; t < 2 << n; t++) {
				w.thread(t, t, "h");
				w.call(t, app, 0, durations[n] - t);
			}
			String path = new File(tmp.getRoot(), n + ".par").getPath();
			w.write(path, false);
			set.addDataFile(new PARFile(null, path, DerivedStatData.AGGREGATE_SUM), "rev");
		}
		// The analysis runs twice and the second result still holds 3 pairs for 3 runs, so
		// repeating it does not add entries.
		AnalysisController.runScalabilityAnalysis(set, "rev");
		AnalysisDataManager[] adms = AnalysisController.runScalabilityAnalysis(set, "rev");
		assertEquals(3, adms[1].getScalabilityEntries());
		assertTrue(adms[2].hasExperimentSetData());
		assertEquals("Application", adms[0].getProgramBlock(0).getName());
		// 2 threads in 1000 ns against 4 in 600 ns: (1000 / 600) / (4 / 2).
		assertEquals(2, adms[0].getScalabilityEntry(0).getSystemSize1());
		// Worked value: 1000 / 600 = 1.667 speedup over 4 / 2 = 2 times the threads gives 0.833.
		assertEquals(1000.0 / 600 / 2, adms[0].getScalabilityEntry(0).getScalingFactor(), 1e-9);
		assertEquals(400, adms[0].getScalabilityEntry(2).getDuration2());

		// A second region adds only its own three pairs.
		ExperimentSetAnalysis esa = new ExperimentSetAnalysis((AnalysisDataManagerImpl[]) adms, set, "rev");
		((AnalysisDataManagerImpl) adms[0]).addProgramBlock(new ProgramBlockImpl(1, "Application", 0, 0, 0, 0, 0L, 0L, 0L));
		// Block 0 is analysed again, but the count goes from 3 to 6, not 9, so only block 1's
		// pairs are new and they come last.
		esa.doScalabilityAnalysis(0);
		esa.doScalabilityAnalysis(1);
		assertEquals(6, adms[1].getScalabilityEntries());
		assertEquals(1, adms[1].getScalabilityEntry(5).getBlockID());
	}

	@Test
	public void memoryLeakAnalysisReportsWhatIsNeverFreed() throws IOException {
		HighLevelPDM pdm = open("testdata/camel.par");
		AnalysisController.runMemoryLeakAnalysis(pdm, null);
		// As with the scalability run, the second pass must not double the leak entries counted
		// below.
		AnalysisDataManager adm = AnalysisController.runMemoryLeakAnalysis(pdm, null);
		assertTrue(adm.hasMemLeakAnalysisData());
		// Thread 0's scratch block is freed by itself and its table by thread 1.
		assertEquals(0, adm.getMemLeakAnalysisEntries(0));
		assertEquals(1, adm.getMemLeakAnalysisEntries(2));
		// Expected leaked bytes per thread; index 0 is never read, since thread 0 frees all it
		// allocates.
		int[] sizes = {0, 4096 + 2048, 4096, 4096 + 4096};
		for (int t = 1; t < 4; t++) {
			long size = 0;
			for (int i = 0; i < adm.getMemLeakAnalysisEntries(t); i++) {
				MemAnalysisEntry m = adm.getMemLeakAnalysisEntry(t, i);
				assertEquals(1, m.number);
				assertEquals(m.eventName.equals("upc_all_alloc") ? 45 : 46, pdm.getCallsite(m.callsiteId).getLine());
				size += m.size;
			}
			assertEquals(sizes[t], size);
		}
	}

	@Test
	public void analysisSavedInPARFilesIsLoadedBack() throws IOException {
		File copy = tmp.newFile("camel.par");
		// The fixture is copied because saveAnalysisDataInSamePAR later writes into the opened
		// file.
		Files.copy(new File("testdata/camel.par").toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		HighLevelPDM pdm = open(copy.getPath());
		assertNull(AnalysisController.getAnalysisData(pdm));
		AnalysisController.runApplicationAnalysis(pdm, new AnalysisParameterSet(), null);
		// The memory-leak run returns the same manager the application run filled, so this dump
		// holds both results.
		String expected = dump(AnalysisController.runMemoryLeakAnalysis(pdm, null));

		String saved = new File(tmp.getRoot(), "saved.par").getPath();
		AnalysisController.savePARWithAnalysisData(pdm, saved);
		HighLevelPDM pdm2 = open(saved);
		AnalysisDataManager loaded = AnalysisController.getAnalysisData(pdm2);
		assertEquals(expected, dump(loaded));
		assertEquals(pdm.getTraceRecordCount(), pdm2.getTraceRecordCount());
		// The default baseline threshold, 2.0, is stored with the results and read back.
		assertEquals(2.0, loaded.getAnalysisParameters().getBaselineThreshold(), 0);
		assertFalse(loaded.hasExperimentSetData());

		// Saving into the loaded file replaces its section; its trace analysis data is then read
		// from the new section.
		long length = new File(saved).length();
		AnalysisController.runMemoryLeakAnalysis(pdm2, null);
		AnalysisController.saveAnalysisDataInSamePAR(pdm2);
		assertEquals(length, new File(saved).length());
		// The manager loaded earlier still dumps the same after the save, and a fresh open of the
		// file agrees with it.
		assertEquals(expected, dump(loaded));
		assertEquals(expected, dump(AnalysisController.getAnalysisData(open(saved))));

		// Saving the first pdm writes into the copy it was opened from, which must then load the
		// same results.
		AnalysisController.saveAnalysisDataInSamePAR(pdm);
		assertEquals(expected, dump(AnalysisController.getAnalysisData(open(copy.getPath()))));
	}
}
