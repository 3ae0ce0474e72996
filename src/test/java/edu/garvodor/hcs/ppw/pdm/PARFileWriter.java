/*
 * Collects tables and timed events in lists, then write turns them into one binary stream. It
 * sorts the events by time, builds per-thread call trees from their nesting, numbers the nodes in
 * preorder, tallies transfer payloads into communication matrices, and emits every section in a
 * fixed order. Composite keys are stored as strings such as "file:line" and deduplicated by
 * indexOf, so callsite and source return the same index for the same arguments, while operation,
 * thread and metric always append. Registration has to happen before write, which reads the lists
 * and never clears them.
 */
package edu.garvodor.hcs.ppw.pdm;

import edu.garvodor.hcs.ppw.FileUtilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;

/**
 * Writes PAR files of format 1.1 for tests. A test names threads, operations and sources, and
 * adds the begin and end events of each thread; the profile stats, the communication stats and
 * the trace records are all made from those events. Operation types, body types, languages and
 * file names are made on first use. Names ending in ".gz" are written gzipped.
 */
public class PARFileWriter {
	public long date = 1700000000L;
	public String env = "PATH=/usr/bin", workingDir = "/home/user", commandline = "", fullpath = "/home/user/a.out";
	/**
	 * Four upper bounds split payload sizes into five buckets. A size goes into the first bucket
	 * whose bound exceeds it, so 512 bytes lands in bucket 1 and 300000 in bucket 4. The header
	 * writes exactly four entries, so the array must keep that length.
	 */
	public int[] commhistRanges = {64, 1024, 16384, 262144};

	/**
	 * Raw lists whose indexes are the ids written to the file. callsites hold "fileIndex:line",
	 * sources hold "operation:callsite", and optypes hold the name, a NUL and the body-type index.
	 */
	ArrayList bodytypes = new ArrayList(), optypes = new ArrayList(), filenames = new ArrayList(), callsites = new ArrayList();
	ArrayList languages = new ArrayList(), operations = new ArrayList(), threads = new ArrayList(), sources = new ArrayList();
	ArrayList metrics = new ArrayList(), staticarrays = new ArrayList(), events = new ArrayList();

	static class Event {
		int thread, source;
		long ts;
		boolean begin;
		/**
		 * The payload shared by both halves of a call; it may be empty.
		 */
		long[] body;
	}

	/** One call-path node of one thread, as the stats are made. */
	static class Node {
		/**
		 * sibling stays -1 for a last child, and id is the global preorder index that number
		 * assigns.
		 */
		int source, id, thread, sibling = -1;
		/**
		 * Keyed by source in first-seen order, so repeated calls of one source from the same
		 * parent merge into one node, and children are numbered in call order.
		 */
		LinkedHashMap children = new LinkedHashMap();
		/**
		 * min starts at Long.MAX_VALUE so that the first duration replaces it.
		 */
		long calls, subcalls, incl, excl, min = Long.MAX_VALUE, max;
	}

	/**
	 * Returns the index of an equal element, or appends the element and returns its new index, so
	 * equal strings share one id.
	 */
	static int indexOf(ArrayList list, Object o) {
		int i = list.indexOf(o);
		if (i < 0) {
			list.add(o);
			i = list.size() - 1;
		}
		return i;
	}

	/** The body type of each body-carrying operation type, by name, and its size. */
	static String bodyOf(String optype) {
		if (optype.equals("Get") || optype.equals("Put") || optype.equals("Local get") || optype.equals("Local put")) return "1S";
		if (optype.equals("Shared copy")) return "1C";
		if (optype.equals("Send") || optype.equals("Receive")) return "2S";
		if (optype.equals("Nonblocking send init") || optype.equals("Nonblocking receive init")) return "2A";
		if (optype.equals("Wait") || optype.equals("Nonblocking sync")) return "ASync";
		if (optype.equals("Allocation") || optype.equals("Free")) return "Mem";
		return null;
	}

	static int bodySize(String body) {
		// Sizes in bytes: Mem is two longs, ASync one int, 1C and 2A three ints, and 1S and 2S two
		// ints. The trace writer divides by the field width to get the number of fields.
		return body.equals("Mem") ? 16 : body.equals("ASync") ? 4 : (body.equals("1C") || body.equals("2A")) ? 12 : 8;
	}

	public int callsite(String file, int line) {
		return indexOf(callsites, indexOf(filenames, file) + ":" + line);
	}

	public int thread(int rank, int pid, String host) {
		threads.add(new Object[] {rank, pid, host});
		return threads.size() - 1;
	}

	/** An operation of a language ("upc", "shmem", "mpi") and an operation type, defined at a callsite or -1. */
	public int operation(String language, String name, String optype, int callsite) {
		String body = bodyOf(optype);
		// Operation types without a body get body type -1. The key includes the body-type index,
		// though it follows from the name.
		int bt = (body == null ? -1 : indexOf(bodytypes, body));
		int ot = indexOf(optypes, optype + "\0" + bt);
		operations.add(new Object[] {indexOf(languages, language), name, callsite, ot});
		return operations.size() - 1;
	}

	public int source(int operation, int callsite) {
		return indexOf(sources, operation + ":" + callsite);
	}

	public int metric(String name, int counterIndex) {
		metrics.add(new Object[] {name, counterIndex});
		return metrics.size() - 1;
	}

	public void staticarray(String name, String sizeExpression, int blockSize, int elementSize) {
		staticarrays.add(new Object[] {name, sizeExpression, blockSize, elementSize});
	}

	public void event(int thread, int source, long ts, boolean begin, long... body) {
		Event e = new Event();
		e.thread = thread;
		e.source = source;
		e.ts = ts;
		e.begin = begin;
		e.body = body;
		events.add(e);
	}

	/** A begin and an end event with the same body. */
	public void call(int thread, int source, long beg, long end, long... body) {
		event(thread, source, beg, true, body);
		event(thread, source, end, false, body);
	}

	int[] ints(ArrayList list, int i, String sep) {
		// Splits a stored "a:b" string into its two ints; the separator is passed to split as a
		// regex.
		String[] parts = ((String) list.get(i)).split(sep);
		return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
	}

	String optypeName(int source) {
		// Follows source to operation to operation type, then drops the NUL-separated body-type
		// index.
		int op = ints(sources, source, ":")[0];
		int ot = ((Integer) ((Object[]) operations.get(op))[3]).intValue();
		return ((String) optypes.get(ot)).split("\0")[0];
	}

	/** Builds each thread's call tree from its events, then numbers the nodes in preorder. */
	ArrayList buildStats(ArrayList sorted) {
		ArrayList roots = new ArrayList();
		for (int t = 0; t < threads.size(); t++) {
			Node root = null;
			Stack stack = new Stack();
			// Rescans the whole sorted list for each thread and skips other threads' events, so
			// each thread keeps its own time order.
			for (int i = 0; i < sorted.size(); i++) {
				Event e = (Event) sorted.get(i);
				if (e.thread != t) continue;
				if (e.begin) {
					Node n;
					// A begin with nothing open goes to the thread's single root, which is created
					// on first use and keeps the first source seen.
					if (stack.isEmpty()) {
						if (root == null) { root = new Node(); root.source = e.source; }
						n = root;
					} else {
						Node parent = (Node) ((Object[]) stack.peek())[0];
						n = (Node) parent.children.get(e.source);
						if (n == null) { n = new Node(); n.source = e.source; parent.children.put(e.source, n); }
					}
					// A frame holds the node, the begin time, and a one-element accumulator of
					// time spent in finished children.
					stack.push(new Object[] {n, e.ts, new long[1]});
				} else {
					// An end pops the innermost open frame whatever its source, so each thread's
					// events must nest properly.
					Object[] f = (Object[]) stack.pop();
					Node n = (Node) f[0];
					long dur = e.ts - ((Long) f[1]).longValue();
					n.calls++;
					n.incl += dur;
					// Exclusive time is the duration minus the children's time. For thread 0 of
					// twoThreads in PARFileTest, Application's 1000 minus work's 100 + 300 gives
					// 600.
					n.excl += dur - ((long[]) f[2])[0];
					n.min = Math.min(n.min, dur);
					n.max = Math.max(n.max, dur);
					// Credits the duration to the parent's child time and counts one subcall on
					// the parent.
					if (!stack.isEmpty()) {
						Object[] p = (Object[]) stack.peek();
						((long[]) p[2])[0] += dur;
						((Node) p[0]).subcalls++;
					}
				}
			}
			// A thread without events adds a null root, which write skips.
			roots.add(root);
		}
		return roots;
	}

	void number(Node n, int thread, ArrayList order) {
		// An id is the node's position in the shared order list, so ids are unique across threads
		// and thread 0's nodes come first.
		n.id = order.size();
		n.thread = thread;
		order.add(n);
		Node last = null;
		for (Object c : n.children.values()) {
			number((Node) c, thread, order);
			// Each child's id becomes the previous child's sibling link, which is why it is read
			// only after the child has been numbered.
			if (last != null) last.sibling = ((Node) c).id;
			last = (Node) c;
		}
	}

	void writeStat(DataOutputStream dos, Node n, int counters) throws IOException {
		ArrayList kids = new ArrayList(n.children.values());
		dos.writeInt(n.thread);
		dos.writeInt(n.source);
		// The first child's id, or -1 for a leaf, is followed by the next sibling's id.
		dos.writeInt(kids.isEmpty() ? -1 : ((Node) kids.get(0)).id);
		dos.writeInt(n.sibling);
		dos.writeInt((int) n.calls);
		dos.writeInt((int) n.subcalls);
		dos.writeLong(n.incl);
		dos.writeLong(n.excl);
		dos.writeLong(n.min);
		dos.writeLong(n.max);
		dos.writeInt(counters);
		// Each counter metric gets excl times (k + 1) over 10: an exclusive time of 600 gives 60
		// and 120 for two counters.
		for (int k = 0; k < counters; k++) dos.writeLong(n.excl * (k + 1) / 10);
	}

	/** Adds the payload of a one-sided or copy begin event to its thread's cells and callsite's row. */
	void countTransfer(Event e, HashMap cells, HashMap lines) {
		String type = optypeName(e.source);
		boolean get = type.equals("Get") || type.equals("Local get") || type.equals("Shared copy");
		boolean put = type.equals("Put") || type.equals("Local put");
		// Only begin events count, so each call is tallied once; Shared copy is counted as a get.
		if (!e.begin || !(get || put)) return;
		int rank = (Integer) ((Object[]) threads.get(e.thread))[0];
		// Expects the byte count in body[0] and the remote rank in body[1].
		int remote = (int) e.body[1];
		long bytes = e.body[0];
		int bucket = 0;
		while (bucket < commhistRanges.length && bytes >= commhistRanges[bucket]) bucket++;
		int cs = ints(sources, e.source, ":")[1];
		// The same payload goes into two maps, one keyed by rank and remote rank and one keyed by
		// rank and callsite.
		String[] keys = {rank + ":" + remote, rank + ":" + cs};
		HashMap[] maps = {cells, lines};
		for (int m = 0; m < 2; m++) {
			long[][] v = (long[][]) maps[m].get(keys[m]);
			if (v == null) { v = new long[4][5]; maps[m].put(keys[m], v); }
			// Rows 0 and 1 hold get counts and bytes, rows 2 and 3 put counts and bytes; the
			// columns are the five buckets.
			v[get ? 0 : 2][bucket]++;
			v[get ? 1 : 3][bucket] += bytes;
		}
	}

	void writeComm(DataOutputStream dos, HashMap map) throws IOException {
		ArrayList keys = new ArrayList(map.keySet());
		// Keys are sorted as strings, so "10:0" comes before "2:0" and the output order is
		// lexicographic, not numeric.
		Collections.sort(keys);
		for (Object k : keys) {
			String[] ids = ((String) k).split(":");
			dos.writeInt(Integer.parseInt(ids[0]));
			dos.writeInt(Integer.parseInt(ids[1]));
			long[][] v = (long[][]) map.get(k);
			for (int a = 0; a < 4; a++) for (int b = 0; b < 5; b++) dos.writeLong(v[a][b]);
		}
	}

	public void write(String path, boolean withTrace) throws IOException {
		// Copies before sorting so that events keeps its insertion order. Collections.sort is
		// stable, so events with equal time stamps, such as an end and the next begin at one
		// instant, stay in the order they were added.
		ArrayList sorted = new ArrayList(events);
		Collections.sort(sorted, new Comparator() {
			public int compare(Object a, Object b) { return Long.compare(((Event) a).ts, ((Event) b).ts); }
		});
		ArrayList roots = buildStats(sorted);
		ArrayList order = new ArrayList();
		for (int t = 0; t < roots.size(); t++) if (roots.get(t) != null) number((Node) roots.get(t), t, order);
		HashMap cells = new HashMap(), lines = new HashMap();
		for (Object e : sorted) countTransfer((Event) e, cells, lines);
		int counters = 0;
		// Only metrics with a counter index of 0 or more count as counters; a metric registered
		// with -1 gets no counter values in the stats.
		for (Object m : metrics) if (((Integer) ((Object[]) m)[1]).intValue() >= 0) counters++;

		OutputStream os = new BufferedOutputStream(new FileOutputStream(path));
		// Gzip wraps the buffered file stream, and closing dos at the end finishes the gzip
		// trailer.
		if (path.endsWith(".gz")) os = new GZIPOutputStream(os);
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeBytes("PPW");
		dos.writeInt(1);
		dos.writeInt(1);
		dos.writeInt(withTrace ? 1 : 0);
		// Each begin and each end is one record, so the count is the number of events, or 0 when
		// the trace is left out.
		dos.writeLong(withTrace ? sorted.size() : 0);
		dos.writeInt(1);
		for (int i = 0; i < 4; i++) dos.writeInt(commhistRanges[i]);
		for (int i = 0; i < 5; i++) dos.writeLong(i == 0 ? 1000000 : 0);
		// These counts must follow the same order as the sections written below, since they tell
		// the reader how many entries of each to read.
		int[] counts = {bodytypes.size(), optypes.size(), filenames.size(), callsites.size(), languages.size(),
			operations.size(), threads.size(), sources.size(), metrics.size(), order.size(), cells.size(), lines.size(), staticarrays.size()};
		for (int c : counts) dos.writeInt(c);
		dos.writeLong(date);
		for (String s : new String[] {env, workingDir, commandline, fullpath}) FileUtilities.writeStringToOutputStream(dos, s);
		for (Object b : bodytypes) { FileUtilities.writeStringToOutputStream(dos, (String) b); dos.writeInt(bodySize((String) b)); }
		for (Object o : optypes) {
			String[] p = ((String) o).split("\0");
			FileUtilities.writeStringToOutputStream(dos, p[0]);
			dos.writeInt(Integer.parseInt(p[1]));
		}
		for (Object f : filenames) FileUtilities.writeStringToOutputStream(dos, (String) f);
		for (int i = 0; i < callsites.size(); i++) {
			int[] c = ints(callsites, i, ":");
			dos.writeInt(c[0]);
			dos.writeInt(c[1]);
			dos.writeInt(1);
		}
		for (Object l : languages) FileUtilities.writeStringToOutputStream(dos, (String) l);
		for (Object o : operations) {
			Object[] p = (Object[]) o;
			dos.writeInt((Integer) p[0]);
			FileUtilities.writeStringToOutputStream(dos, (String) p[1]);
			dos.writeInt((Integer) p[2]);
			dos.writeInt((Integer) p[3]);
		}
		for (Object t : threads) {
			Object[] p = (Object[]) t;
			dos.writeInt((Integer) p[0]);
			dos.writeInt((Integer) p[1]);
			FileUtilities.writeStringToOutputStream(dos, (String) p[2]);
		}
		for (int i = 0; i < sources.size(); i++) {
			int[] s = ints(sources, i, ":");
			dos.writeInt(s[0]);
			dos.writeInt(s[1]);
		}
		for (Object m : metrics) {
			Object[] p = (Object[]) m;
			FileUtilities.writeStringToOutputStream(dos, (String) p[0]);
			dos.writeInt((Integer) p[1]);
			dos.writeInt(0);
			dos.writeLong(0);
		}
		// Stats are written in preorder id order, so the first-child and sibling ids point into
		// this same list.
		for (Object n : order) writeStat(dos, (Node) n, counters);
		writeComm(dos, cells);
		writeComm(dos, lines);
		for (Object a : staticarrays) {
			Object[] p = (Object[]) a;
			FileUtilities.writeStringToOutputStream(dos, (String) p[0]);
			FileUtilities.writeStringToOutputStream(dos, (String) p[1]);
			dos.writeInt((Integer) p[2]);
			dos.writeInt((Integer) p[3]);
		}
		// Records come out in global time order, with the threads interleaved.
		for (int i = 0; withTrace && i < sorted.size(); i++) {
			Event e = (Event) sorted.get(i);
			dos.writeInt(e.source);
			dos.writeInt(e.thread);
			dos.writeLong(e.ts);
			dos.writeByte(e.begin ? 1 : 0);
			String body = bodyOf(optypeName(e.source));
			if (body == null) continue;
			// Mem fields are written as longs and all others as ints. A body shorter than its type
			// is padded with zeros, so events without a body still write full records.
			int fields = bodySize(body) / (body.equals("Mem") ? 8 : 4);
			for (int f = 0; f < fields; f++) {
				long v = (e.body != null && f < e.body.length ? e.body[f] : 0);
				if (body.equals("Mem")) dos.writeLong(v); else dos.writeInt((int) v);
			}
		}
		dos.close();
	}
}
