/*
 * Builds a small two-thread PAR with PARFileWriter, runs ppwprof -a -l on it, and checks the
 * Frequency and Miscellaneous analysis sections of the text report. The Miscellaneous analysis
 * needs trace records, so writing the run without them skips that analysis while the Frequency
 * analysis still runs.
 */
package edu.garvodor.hcs.ppw.analysis.process.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.garvodor.hcs.ppw.cmdline.ppwprof;
import edu.garvodor.hcs.ppw.pdm.PARFileWriter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The other analyses as ppwprof -a runs them. */
public class MiscAnalysesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Thread 0 runs 6 ms, thread 1 runs 4 ms; each puts 4096 bytes 3 times and sends one message;
	 * thread 0 allocates 1024 bytes and frees them.
	 */
	String report(boolean withTrace) throws Exception {
		PARFileWriter w = new PARFileWriter();
		w.thread(0, 10, "h");
		w.thread(1, 11, "h");
		int app = w.source(w.operation("upc", "Application", "Function", -1), -1);
		int put = w.source(w.operation("upc", "upc_memput", "Put", -1), w.callsite("p.c", 12));
		int send = w.source(w.operation("mpi", "MPI_Send", "Send", -1), w.callsite("p.c", 20));
		int alloc = w.source(w.operation("upc", "upc_alloc", "Allocation", -1), w.callsite("p.c", 30));
		int free = w.source(w.operation("upc", "upc_free", "Free", -1), w.callsite("p.c", 31));
		for (int t = 0; t < 2; t++) {
			// End times are in nanoseconds: 6 ms for thread 0 and 4 ms for thread 1.
			long end = (t == 0 ? 6000000 : 4000000);
			w.event(t, app, 0, true);
			// Each put moves 4096 bytes to the other thread, 1 − t.
			for (int i = 0; i < 3; i++) w.call(t, put, 1000 + i * 1000, 1500 + i * 1000, 4096, 1 - t);
			w.call(t, send, 5000, 5100, 1 - t, 7);
			w.event(t, app, end, false);
		}
		// Only thread 0 allocates and frees, at address 0x1000, with a size of 1024.
		w.call(0, alloc, 6000, 6100, 0x1000, 1024);
		w.call(0, free, 7000, 7100, 0x1000, 0);
		String par = new File(tmp.getRoot(), "m.par").getPath();
		w.write(par, withTrace);
		File out = new File(tmp.getRoot(), "out.txt");
		// -a runs the analyses, -o names the output file, and an exit code of 0 means success.
		assertEquals(0, new ppwprof().run(new String[] {"-a", "-l", "-o", out.getPath(), par}));
		return new String(Files.readAllBytes(out.toPath()));
	}

	@Test
	public void frequencyAnalysis() throws Exception {
		String r = report(true);
		String all = r.substring(r.indexOf("Analysis: Frequency Analysis"), r.indexOf("Analysis: Miscellaneous Analysis"));
		// Across all threads the rate uses the longest run, 6 ms: 6 puts / 0.006 s = 1000.00 and 2
		// sends / 0.006 s = 333.33.
		assertTrue(all, all.contains("\n All threads\n  Name                     Callsite                 Calls        Calls/s      \n"
			+ "  upc_memput               p.c:12                   6            1000.00      \n"
			+ "  MPI_Send                 p.c:20                   2            333.33       \n"));
		// Thread 1 uses its own 4 ms: 3 / 0.004 = 750.00 and 1 / 0.004 = 250.00.
		assertTrue(all, all.contains("\n Thread 1\n  Name                     Callsite                 Calls        Calls/s      \n"
			+ "  upc_memput               p.c:12                   3            750.00       \n"
			+ "  MPI_Send                 p.c:20                   1            250.00       \n\n"));
	}

	@Test
	public void miscellaneousAnalysis() throws Exception {
		String r = report(true);
		// Records count every event: 2 for the Application region, 2 per call for 3 puts and 1
		// send, and on thread 0 another 4 for the allocation and free, giving 14 and 10. Bytes are
		// 3 × 4096 = 12288.
		assertTrue(r, r.contains("Analysis: Miscellaneous Analysis\n\n"
			+ " Thread     Records    Time (s)   Transfers  Bytes      Messages   Allocated  Frees      \n"
			+ " 0          14         0.006000   3          12288      1          1024       1          \n"
			+ " 1          10         0.004000   3          12288      1          0          0          \n"));
	}

	@Test
	public void traceAnalysisSkippedWithoutTrace() throws Exception {
		String r = report(false);
		assertTrue(r, r.contains("Skipped Miscellaneous Analysis, no trace records available\n"));
		assertTrue(r, r.contains("Analysis: Frequency Analysis\n"));
		assertFalse(r, r.contains("Analysis: Miscellaneous Analysis"));
	}
}
