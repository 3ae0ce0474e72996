/*
 * Tests loading PAR files through PARFile into a HighLevelPDM. It covers call-tree stats and their
 * aggregation, reading plain, gzipped and URL sources, per-thread trace cursors and record bodies,
 * and the IOExceptions raised for bad input. Most tests write their input with PARFileWriter
 * through twoThreads into the rule's temporary folder. The trace test reads the checked-in
 * testdata/camel.par.
 */
package edu.garvodor.hcs.ppw.pdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PARFileTest {
	/**
	 * Gives each test its own directory, removed afterwards, so twoThreads can reuse the same file
	 * names in different tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A file with two threads: main calls work twice on thread 0 and once on thread 1. */
	String twoThreads(String name) throws IOException {
		PARFileWriter w = new PARFileWriter();
		w.thread(0, 10, "h");
		w.thread(1, 11, "h");
		int app = w.source(w.operation("upc", "Application", "Function", -1), -1);
		int work = w.source(w.operation("upc", "work", "Function", w.callsite("/src/w.c", 7)), w.callsite("/src/w.c", 30));
		// Thread 0 spends 100 and 300 ns in work inside an Application span of 1000, and thread 1
		// spends 600 of 800; the expected numbers below are derived from these spans.
		w.event(0, app, 0, true);
		w.call(0, work, 10, 110);
		w.call(0, work, 200, 500);
		w.event(0, app, 1000, false);
		w.event(1, app, 0, true);
		w.call(1, work, 100, 700);
		w.event(1, app, 800, false);
		String path = new File(tmp.getRoot(), name).getPath();
		w.write(path, true);
		return path;
	}

	@Test
	public void callTreePerThreadAndAggregated() throws IOException {
		PARFile pf = new PARFile(null, twoThreads("t.par"), DerivedStatData.AGGREGATE_SUM);
		HighLevelPDM pdm = pf.getHighLevelPDM();
		// A second call must hand back the same PDM object, not a new one.
		assertSame(pdm, pf.getHighLevelPDM());
		CallTree root = pdm.getCalltree();
		assertEquals("Application", pdm.getSourceOperationName(root.getStat().getSourceID()));
		// Root inclusive time is summed over the threads: 1000 + 800 = 1800.
		assertEquals(1800, root.getStat().getInclusiveTime());
		CallTree work = root.getChild(0);
		// On thread 0 work takes 100 + 300 = 400 over 2 calls, the longest is 300, and 400 of the
		// root's 1000 is 40 percent.
		assertEquals(400, work.getStatForThreadID(0).getInclusiveTime());
		assertEquals(2, work.getStatForThreadID(0).getCalls());
		assertEquals(300, work.getStatForThreadID(0).getMaximumInclusiveTime());
		assertEquals(40.0, work.getStatForThreadID(0).getInclusivePercentage(), 1e-9);
		// Summed over threads this is 400 + 600 = 1000, and 2 + 1 = 3 calls.
		assertEquals(1000, work.getStat().getInclusiveTime());
		assertEquals(3, work.getStat().getCalls());
		assertEquals("w.c:30", pdm.getSourceCallsiteString(work.getStat().getSourceID()));

		// Under MAX each figure is the per-thread maximum: 600 comes from thread 1 and 2 calls
		// from thread 0. Under AVERAGE it is (400 + 600) / 2 = 500.
		pdm.setAggregationMethod(DerivedStatData.AGGREGATE_MAX);
		work = pdm.getCalltree().getChild(0);
		assertEquals(600, work.getStat().getInclusiveTime());
		assertEquals(2, work.getStat().getCalls());
		pdm.setAggregationMethod(DerivedStatData.AGGREGATE_AVERAGE);
		assertEquals(500, pdm.getCalltree().getChild(0).getStat().getInclusiveTime());
	}

	@Test
	public void gzipAndURLGiveTheSameData() throws Exception {
		String plain = twoThreads("t.par");
		// The .gz suffix makes the writer gzip its output, so b reads a compressed copy of the
		// same data.
		String gz = twoThreads("t.par.gz");
		HighLevelPDM a = new PARFile(null, plain, DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
		HighLevelPDM b = new PARFile(null, gz, DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
		assertEquals(gz, b.getLoadedFilename());
		// Port 0 binds any free local port, and the handler serves the gzipped bytes so that c
		// reads them over HTTP.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final byte[] bytes = Files.readAllBytes(new File(gz).toPath());
		server.createContext("/t.par.gz", ex -> {
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.par.gz";
			HighLevelPDM c = new PARFile(null, url, DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
			HighLevelPDM d = new PARFile(null, new File(plain).toURI().toURL().toString().replace("file:/", "file:///"), DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
			for (HighLevelPDM p : new HighLevelPDM[] {b, c, d}) {
				assertEquals(a.getStats(), p.getStats());
				assertEquals(a.getCalltree().getStat().getInclusiveTime(), p.getCalltree().getStat().getInclusiveTime());
				assertEquals(a.getTraceRecordCount(), p.getTraceRecordCount());
				// a's cursor for thread 1 is rewound on each pass because the previous comparison
				// advanced it; each p is a fresh PDM, so its first record is read.
				a.rewindTrace(1);
				assertEquals(a.getNextTraceRecord(1).getTimestamp(), p.getNextTraceRecord(1).getTimestamp());
			}
			assertEquals(url, c.getLoadedFilename());
		} finally {
			// Runs even when an assertion fails, so the server never outlives the test.
			server.stop(0);
		}
	}

	@Test
	public void tracesHaveIndependentCursorsAndBodies() throws IOException {
		HighLevelPDM pdm = new PARFile(null, "testdata/camel.par", DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
		assertEquals(4, pdm.getThreads());
		TraceRecord first0 = pdm.getNextTraceRecord(0);
		// Reading thread 1 between two reads of thread 0 shows the cursors are separate: the
		// second read on thread 0 still follows the first, and the rewind restarts only thread 0.
		TraceRecord first1 = pdm.getNextTraceRecord(1);
		assertEquals(first0.getTimestamp(), pdm.getFirstTraceTimeStamp());
		assertEquals(1, first1.getThreadID());
		TraceRecord second0 = pdm.getNextTraceRecord(0);
		assertTrue(second0.getTimestamp() >= first0.getTimestamp());
		pdm.rewindTrace(0);
		assertEquals(first0.getTimestamp(), pdm.getNextTraceRecord(0).getTimestamp());

		int[] bodies = new int[6];
		long n = 0;
		for (int t = 0; t < 4; t++) {
			pdm.rewindTrace(t);
			// n is incremented in the update clause, so it counts each record the loop body saw,
			// over all four threads.
			for (TraceRecord tr = pdm.getNextTraceRecord(t); tr != null; tr = pdm.getNextTraceRecord(t), n++) {
				assertEquals(t, tr.getThreadID());
				Object b = tr.getBody();
				if (b instanceof TraceRecord1S) bodies[0]++;
				if (b instanceof TraceRecord1C) bodies[1]++;
				if (b instanceof TraceRecord2S) bodies[2]++;
				if (b instanceof TraceRecord2A) bodies[3]++;
				if (b instanceof TraceRecordASync) bodies[4]++;
				if (b instanceof TraceRecordMem) bodies[5]++;
			}
		}
		assertEquals(pdm.getTraceRecordCount(), n);
		// camel.par holds operations of all six body kinds, so every counter must be non-zero.
		for (int i = 0; i < 6; i++) assertTrue("body kind " + i, bodies[i] > 0);
		// Callsite -1 means no callsite and has no entry. The comm stats come from camel's gets,
		// puts and copies, and camel declares three static arrays.
		assertNull(pdm.getCallsite(-1));
		assertTrue(pdm.getCommstats() > 0);
		assertEquals(3, pdm.getStaticarrays());
	}

	@Test
	public void errorsAreIOExceptions() throws IOException {
		String path = twoThreads("bad.par");
		RandomAccessFile raf = new RandomAccessFile(path, "rw");
		// Offset 135 is where PARFileWriter's fixed header and count table end (3 + 4 + 4 + 4 + 8
		// + 4 + 16 + 40 + 52). Adding 8 skips the date, so the int lands at the start of the env
		// string. The reader is expected to report a string of that length.
		raf.seek(135 + 8);
		raf.writeInt(70000);
		raf.close();
		expectIOException(path, "string of length 70000");
		OutputStream out = new FileOutputStream(path);
		// Replacing the whole file with "PPX" breaks the leading magic, which the writer sets to
		// "PPW".
		out.write("PPX".getBytes());
		out.close();
		expectIOException(path, "Invalid magic");
		// A missing file's message must contain its name, and a null path gets a message of its
		// own.
		expectIOException(new File(tmp.getRoot(), "missing.par").getPath(), "missing.par");
		expectIOException(null, "No experiment file");
	}

	/**
	 * Passes only if the constructor throws an IOException whose message contains the given text;
	 * no exception, or a different message, fails the test.
	 */
	void expectIOException(String path, String message) {
		try {
			new PARFile(null, path, DerivedStatData.AGGREGATE_SUM);
			fail("no exception for " + path);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
