/*
 * Tests the export converters on a small three-thread experiment built in code with PARFileWriter.
 * Each converter is looked up by ID in the class list from Converters, the same way the export
 * menu does, and its output is read back: TAU profile files, a CUBE XML document, OTF text files
 * and a binary SLOG-2 file parsed by readSlog2. small fills the source index fields work, get,
 * send, recv and barrier. Later lookups of cnodes and csites by those indexes therefore need small
 * to run first. Progress lets a test ask a converter to cancel and check that it called done.
 */
package edu.garvodor.hcs.ppw.exports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.PARFileWriter;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConvertersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Sources of the small file, by name. */
	int work, get, send, recv, barrier;

	/**
	 * Ignores progress values. Tests set cancel to request a stop, and done is set only when the
	 * converter reports that it finished.
	 */
	static class Progress implements ProgressInterface {
		boolean cancel, done;
		public void setMaximum(int max) {}
		public void setProgress(int progress) {}
		public void increaseProgress(int progress) {}
		public void setNote(String note) {}
		public boolean isCanceled() { return cancel; }
		public void done() { done = true; }
	}

	/**
	 * Three threads: thread 0 runs work, a get of 64 bytes from rank 1, a send to rank 1 and a
	 * barrier whose source has no callsite; thread 1 runs work and the matching receive; thread 2
	 * runs only the application, so it has no stat below the root. Times in ns. The metrics are time (no counter) and one counter.
	 */
	HighLevelPDM small(boolean withTrace) throws IOException {
		PARFileWriter w = new PARFileWriter();
		// Thread t gets pid 100+t and host "h"+t. Host h2 of thread 2 is checked in the OTF
		// definitions.
		for (int t = 0; t < 3; t++) w.thread(t, 100 + t, "h" + t);
		w.metric("Time", -1);
		w.metric("CYC", 0);
		int app = w.source(w.operation("upc", "Application", "Function", -1), -1);
		// The operation of work is declared at w.c:7, but its source callsite is w.c:30. The TAU
		// output labels work by w.c:30.
		work = w.source(w.operation("upc", "work", "Function", w.callsite("/src/w.c", 7)), w.callsite("/src/w.c", 30));
		get = w.source(w.operation("upc", "upc_memget", "Get", -1), w.callsite("/src/w.c", 40));
		send = w.source(w.operation("mpi", "MPI_Send", "Send", -1), w.callsite("/src/w.c", 50));
		recv = w.source(w.operation("mpi", "MPI_Recv", "Receive", -1), w.callsite("/src/w.c", 51));
		barrier = w.source(w.operation("upc", "upc_barrier", "Barrier", -1), -1);
		// Threads 0 and 1 wrap their calls in application enter and exit events. Thread 2 records
		// the application as one call from 0 to 500000 ns.
		w.event(0, app, 0, true);
		w.call(0, work, 10000, 110000);
		w.call(0, get, 200000, 300000, 64, 1);
		// The send names rank 1 and the receive on thread 1 names rank 0, and both carry the same
		// second value 5.
		w.call(0, send, 400000, 500000, 1, 5);
		w.call(0, barrier, 600000, 650000);
		w.event(0, app, 1000000, false);
		w.event(1, app, 0, true);
		w.call(1, work, 100000, 700000);
		w.call(1, recv, 720000, 760000, 0, 5);
		w.event(1, app, 800000, false);
		w.call(2, app, 0, 500000);
		String path = tmp.newFile().getPath();
		// withTrace decides whether trace records go into the file. Without them the trace
		// converters refuse to run, as traceConvertersNeedATrace checks.
		w.write(path, withTrace);
		return new PARFile(null, path, DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
	}

	/** Runs the converter of this ID as the export menu does: listed by Converters, built, converted. */
	ConverterInterface convert(String id, Progress prog, HighLevelPDM pdm, String dest) throws Exception {
		// Creates each listed class through its no-argument constructor and compares IDs. With
		// dest null it only returns the instance, so requiresTrace can be queried without
		// converting. An unknown ID throws AssertionError.
		Class[] all = Converters.getConverters();
		for (int i = 0; i < all.length; i++) {
			ConverterInterface ci = (ConverterInterface) all[i].getDeclaredConstructor().newInstance();
			if (ci.getConverterID().equals(id)) {
				if (dest != null) ci.convert(prog, pdm, dest);
				return ci;
			}
		}
		throw new AssertionError("no converter " + id);
	}

	String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void tauWritesEachThreadsOwnValues() throws Exception {
		File dir = tmp.newFolder();
		Progress prog = new Progress();
		convert("tau", prog, small(false), dir.getPath());
		// Each thread gets its own profile.<thread>.0.0 file with times in microseconds. On thread
		// 0, work runs from 10000 to 110000 ns, which gives 100, and barrier from 600000 to 650000
		// ns, which gives 50. A source without a callsite prints "(unknown)". In this output the
		// Function-type work is in TAU_USER, and the others are grouped by library.
		assertEquals("4 templated_functions\n# Name Calls Subrs Excl Incl ProfileCalls\n"
				+ "\"work (w.c:30)\" 1 0 100 100 0 GROUP=\"TAU_USER\"\n"
				+ "\"upc_memget (w.c:40)\" 1 0 100 100 0 GROUP=\"TAU_UPC\"\n"
				+ "\"MPI_Send (w.c:50)\" 1 0 100 100 0 GROUP=\"TAU_MPI\"\n"
				+ "\"upc_barrier (unknown)\" 1 0 50 50 0 GROUP=\"TAU_UPC\"\n"
				+ "0 aggregates\n0 userevents\n", read(new File(dir, "profile.0.0.0")));
		// On thread 1, work runs from 100000 to 700000 ns (600 us) and the receive from 720000 to
		// 760000 ns (40 us).
		assertEquals("2 templated_functions\n# Name Calls Subrs Excl Incl ProfileCalls\n"
				+ "\"work (w.c:30)\" 1 0 600 600 0 GROUP=\"TAU_USER\"\n"
				+ "\"MPI_Recv (w.c:51)\" 1 0 40 40 0 GROUP=\"TAU_MPI\"\n"
				+ "0 aggregates\n0 userevents\n", read(new File(dir, "profile.1.0.0")));
		// Thread 2 still gets a file, even though it lists no functions.
		assertTrue(read(new File(dir, "profile.2.0.0")).startsWith("0 templated_functions\n"));
		assertTrue(prog.done);
	}

	@Test
	public void cubeMatricesNameDeclaredMetricsAndHoldExclusiveValues() throws Exception {
		File out = tmp.newFile("p.cube");
		Progress prog = new Progress();
		convert("cube", prog, small(false), out.getPath());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
		// Two metrics and two matrices appear, with ids 0 and 2, and each matrix points to the id
		// of a declared metric.
		assertEquals("[0, 2]", ids(doc, "metric", "id").toString());
		assertEquals("[0, 2]", ids(doc, "matrix", "metricid").toString());

		String workNode = null;
		NodeList cnodes = doc.getElementsByTagName("cnode");
		for (int i = 0; i < cnodes.getLength(); i++) {
			Element e = (Element) cnodes.item(i);
			if (e.getAttribute("csiteId").equals("" + work)) workNode = e.getAttribute("id");
		}
		NodeList matrices = doc.getElementsByTagName("matrix");
		// The expected value of work per thread is exclusive time in seconds (100000 ns is 1e-4 s,
		// 600000 ns is 6e-4 s, and 0 for thread 2), with the counter row below it.
		double[][] expect = {{1e-4, 6e-4, 0}, {10000, 60000, 0}};
		for (int m = 0; m < 2; m++) {
			NodeList rows = ((Element) matrices.item(m)).getElementsByTagName("row");
			for (int r = 0; r < rows.getLength(); r++) {
				Element row = (Element) rows.item(r);
				if (!row.getAttribute("cnodeid").equals(workNode)) continue;
				String[] v = row.getTextContent().trim().split("\\s+");
				assertEquals(3, v.length);
				for (int t = 0; t < 3; t++) assertEquals(expect[m][t], Double.parseDouble(v[t]), 1e-12);
				// Nulling the expected row marks it as found. The check after the loop fails if no
				// row had the work cnode, and a second matching row would throw a
				// NullPointerException.
				expect[m] = null;
			}
			assertEquals(null, expect[m]);
		}

		NodeList csites = doc.getElementsByTagName("csite");
		// The barrier source has no callsite, so its csite is expected to carry line -1 and module
		// 0.
		Element bar = (Element) csites.item(barrier);
		assertEquals("-1", bar.getElementsByTagName("line").item(0).getTextContent());
		assertEquals("0", bar.getElementsByTagName("mod").item(0).getTextContent());
		assertTrue(prog.done);
	}

	/**
	 * Returns the attribute of every element with this tag, in document order, so the list order
	 * follows the file.
	 */
	static List ids(Document doc, String tag, String attr) {
		ArrayList l = new ArrayList();
		NodeList nl = doc.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) l.add(((Element) nl.item(i)).getAttribute(attr));
		return l;
	}

	@Test
	public void otfWritesIndexDefinitionsAndMatchedEvents() throws Exception {
		File dir = tmp.newFolder();
		Progress prog = new Progress();
		// The destination names the master file. The definitions file run.0.def and one events
		// file per thread, numbered from 1, are read from the same folder.
		convert("otf", prog, small(true), new File(dir, "run.otf").getPath());
		assertEquals("1:1\n2:2\n3:3\n", read(new File(dir, "run.otf")));
		String def = read(new File(dir, "run.0.def"));
		// The checks cover the host of thread 2, the get function, work with its source, and a
		// counter named Get with unit "# bytes".
		assertTrue(def, def.contains("DP3NM\"h2\"\n") && def.contains("DF3G1NM\"upc_memget\"\n")
				&& def.contains("DF2G3NM\"work\"S1\n") && def.contains("DCNT1G1NM\"Get\"P5U\"# bytes\"\n"));

		String ev0 = read(new File(dir, "run.1.events"));
		// On thread 0 the get appears as enter, counter and leave records in that order.
		assertTrue(ev0, ev0.contains("\n30d40\nE3S3\nCNT1V40\n493e0\nL3S3\n"));
		assertTrue(ev0, ev0.contains("\n927c0\nE6\n"));
		// Thread 2, numbered 3 here, holds only the application enter and leave.
		assertEquals("0\n*3\n0\nE1\n7a120\nL1\n", read(new File(dir, "run.3.events")));
		// For each events file, every leave record must close the function most recently entered
		// and not yet left, and no function may remain open at the end. Lines that start with
		// neither E nor L are ignored.
		for (int t = 1; t <= 3; t++) {
			Stack open = new Stack();
			for (String line : read(new File(dir, "run." + t + ".events")).split("\n")) {
				String fn = line.replaceAll("^[EL]([0-9a-f]+).*", "$1");
				if (line.startsWith("E")) open.push(fn);
				if (line.startsWith("L")) assertEquals(open.pop(), fn);
			}
			assertTrue(open.isEmpty());
		}
		assertTrue(prog.done);
	}

	/** A drawable read back from the SLOG-2 stand-in's file. */
	static class Drawable {
		int cat;
		double[] time;
		int[] line;
		DataInputStream info;
	}

	/** Reads the stand-in's file (layout in OutputLog): category names by index, and the drawables. */
	static List readSlog2(File f, HashMap cats) throws IOException {
		ArrayList draws = new ArrayList();
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		assertEquals("SLOG-2 stand-in 1", in.readUTF());
		for (int tag = in.readByte(); tag != 'E'; tag = in.readByte()) {
			if (tag == 'D') {
				Drawable d = new Drawable();
				d.cat = in.readInt();
				int n = in.readInt();
				d.time = new double[n];
				d.line = new int[n];
				for (int i = 0; i < n; i++) {
					d.time[i] = in.readDouble();
					d.line[i] = in.readInt();
				}
				byte[] info = new byte[in.readInt()];
				in.readFully(info);
				d.info = new DataInputStream(new ByteArrayInputStream(info));
				draws.add(d);
			} else if (tag == 'C') {
				for (int n = in.readInt(); n > 0; n--) {
					int index = in.readInt();
					cats.put(index, in.readUTF() + "/" + in.readUTF());
					in.readInt();
					in.readInt();
					in.readUTF();
				}
			} else {
				assertEquals('L', tag);
				// Each entry of an 'L' block is an int count followed by that many 8-byte values,
				// which are skipped.
				for (int n = in.readInt(); n > 0; n--) in.skipBytes(8 * in.readInt());
			}
		}
		// No bytes may follow the 'E' tag.
		assertEquals(-1, in.read());
		in.close();
		return draws;
	}

	@Test
	public void slog2WritesUsedCategoriesAndOneStatePerInterval() throws Exception {
		File out = tmp.newFile("t.slog2");
		Progress prog = new Progress();
		HighLevelPDM pdm = small(true);
		convert("slog2", prog, pdm, out.getPath());
		HashMap cats = new HashMap();
		List draws = readSlog2(out, cats);
		int states = 0;
		Drawable sendArrow = null, getState = null, barrierState = null;
		for (Object o : draws) {
			Drawable d = (Drawable) o;
			String cat = (String) cats.get(d.cat);
			assertTrue("category " + d.cat + " not in the file", cat != null);
			// Category indexes below the operation count are states. Arrows and the program start
			// and end categories lie above them.
			if (d.cat < pdm.getOperations()) states++;
			if (cat.equals("Send msg/Arrow")) sendArrow = d;
			if (cat.equals("upc_memget/State")) getState = d;
			if (cat.equals("upc_barrier/State")) barrierState = d;
		}
		// One state per interval: thread 0 has application, work, get, send and barrier (5),
		// thread 1 has application, work and receive (3), and thread 2 has application (1), for 9.
		assertEquals(9, states);
		assertTrue(cats.containsValue("Program start/State") && cats.containsValue("Program end/State"));
		assertTrue(cats.containsValue("Get msg/Arrow"));
		assertEquals(0.0004, sendArrow.time[0], 1e-12);
		assertEquals(0.00076, sendArrow.time[1], 1e-12);
		assertEquals(0, sendArrow.line[0]);
		assertEquals(1, sendArrow.line[1]);
		// The get info holds the byte count, a float rate, the source file and the line. 64 bytes
		// over 100000 ns gives 640000 bytes per second, so the tolerance is 1.
		assertEquals(64, getState.info.readInt());
		assertEquals(640000f, getState.info.readFloat(), 1); // 64 bytes in 0.1 ms, truncated
		assertEquals("/src/w.c", getState.info.readUTF());
		assertEquals(40, getState.info.readInt());
		// A source without a callsite writes an empty file name and line -1.
		assertEquals("", barrierState.info.readUTF());
		assertEquals(-1, barrierState.info.readInt());
		assertTrue(prog.done);
	}

	/** Each send meets one receive: the first one a nonblocking receive before its wait, the second a later receive. */
	@Test
	public void slog2SendArrowsEndAtTheirOwnReceives() throws Exception {
		PARFileWriter w = new PARFileWriter();
		w.thread(0, 100, "h0");
		w.thread(1, 101, "h1");
		int send = w.source(w.operation("mpi", "MPI_Send", "Send", -1), -1);
		// The nonblocking receive carries rank 0, the value 5 that the sends also carry, and 7,
		// which the later Wait carries too.
		w.call(1, w.source(w.operation("mpi", "MPI_Irecv", "Nonblocking receive init", -1), -1), 0, 1000, 0, 5, 7);
		w.call(0, send, 2000, 3000, 1, 5);
		w.call(0, send, 4000, 5000, 1, 5);
		w.call(1, w.source(w.operation("mpi", "MPI_Wait", "Wait", -1), -1), 6000, 7000, 7);
		w.call(1, w.source(w.operation("mpi", "MPI_Recv", "Receive", -1), -1), 8000, 9000, 0, 5);
		String path = tmp.newFile().getPath();
		w.write(path, true);
		File out = tmp.newFile("s.slog2");
		convert("slog2", new Progress(), new PARFile(null, path, DerivedStatData.AGGREGATE_SUM).getHighLevelPDM(), out.getPath());
		HashMap cats = new HashMap();
		String arrows = "";
		for (Object o : readSlog2(out, cats)) {
			Drawable d = (Drawable) o;
			if (cats.get(d.cat).equals("Send msg/Arrow")) arrows += " " + Math.round(d.time[0] * 1e6) + "-" + Math.round(d.time[1] * 1e6);
		}
		// In microseconds, the first send (from 2000 ns) ends at the end of the Wait (7000 ns),
		// giving "2-7". The second send (from 4000 ns) ends at the end of the Recv (9000 ns),
		// giving "4-9".
		assertEquals(" 2-7 4-9", arrows);
	}

	@Test
	public void traceConvertersNeedATrace() throws Exception {
		HighLevelPDM pdm = small(false);
		File dir = tmp.newFolder();
		// In this order the first two converters work without a trace and the last two need one,
		// which the i >= 2 check relies on.
		String[] ids = {"tau", "cube", "slog2", "otf"};
		for (int i = 0; i < ids.length; i++) {
			ConverterInterface ci = convert(ids[i], null, null, null);
			assertEquals(i >= 2, ci.requiresTrace());
			if (!ci.requiresTrace()) continue;
			try {
				ci.convert(new Progress(), pdm, new File(dir, "x." + ci.getExtension()).getPath());
				fail(ids[i] + " converted a file without trace records");
			} catch (IOException e) {
				// The refusal leaves the folder completely empty, not even a partly written file.
				assertEquals(0, dir.list().length);
			}
		}
	}

	@Test
	public void cancelStopsTheConvertersThatPollIt() throws Exception {
		// cancel is already true before conversion starts. TAU writes only the first thread's file
		// and never calls done, and the same Progress, still cancelled, is passed to SLOG-2.
		Progress prog = new Progress();
		prog.cancel = true;
		File dir = tmp.newFolder();
		convert("tau", prog, small(true), dir.getPath());
		assertEquals("[profile.0.0.0]", Arrays.toString(dir.list()));
		assertFalse(prog.done);

		File out = tmp.newFile("c.slog2");
		HighLevelPDM pdm = small(true);
		convert("slog2", prog, pdm, out.getPath());
		int states = 0;
		for (Object d : readSlog2(out, new HashMap())) if (((Drawable) d).cat < pdm.getOperations()) states++;
		// Only one state drawable gets written before SLOG-2 stops.
		assertEquals(1, states);
	}
}
