package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.BodytypeData;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.CommstatData;
import edu.garvodor.hcs.ppw.pdm.FilenameData;
import edu.garvodor.hcs.ppw.pdm.LanguageData;
import edu.garvodor.hcs.ppw.pdm.LinecommstatData;
import edu.garvodor.hcs.ppw.pdm.MetricData;
import edu.garvodor.hcs.ppw.pdm.OperationData;
import edu.garvodor.hcs.ppw.pdm.OperationtypeData;
import edu.garvodor.hcs.ppw.pdm.PerformanceDataManager;
import edu.garvodor.hcs.ppw.pdm.SourceData;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.StaticarrayData;
import edu.garvodor.hcs.ppw.pdm.ThreadData;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole PAR file of format 1.1. Everything but the trace records is read here; the trace
 * records are indexed once and then read per thread through independent cursors.
 * <p>
 * Layout, big-endian. A string is an int length that counts one trailing zero byte, then the text
 * bytes and that byte; length 0 stands for null.
 * <ol>
 * <li>Header (PPWHeaderData): "PPW", int major (1), int minor (1), int trace_mode, long
 * trace_recordcount, int profile_mode, int commhist_ranges[4], five clock longs, then thirteen
 * int counts in the order of the record arrays below.</li>
 * <li>Environment (PPWEnvironmentData): long date (seconds since 1970), strings env, working_dir,
 * commandline, fullpath.</li>
 * <li>The record arrays, in this order, each as long as its header count:
 * bodytype (string name, int rec_size),
 * operationtype (string name, int bodytype_id),
 * filename (string),
 * callsite (int file_id, int line, int col),
 * language (string),
 * operation (int language_id, string name, int callsite_id, int operationtype_id),
 * thread (int rank, int pid, string hostname),
 * source (int operation_id, int callsite_id),
 * metric (string name, int counter_index, int overhead_count, long overhead_sum),
 * stat (int thread_id, int source_id, int child_id, int sibling_id, int calls, int
 * subroutine_calls, long inclusive_time, long exclusive_time, long min_inclusive_time, long
 * max_inclusive_time, int n, long exclusive_counters[n]),
 * commstat (int local_rank, int remote_rank, long get_counts[5], get_bytes[5], put_counts[5],
 * put_bytes[5]),
 * linecommstat (int rank, int callsite_id, then the same four arrays),
 * staticarray (string name, string size_expression, int block_size, int element_size).</li>
 * <li>trace_recordcount trace records, in time order, the threads interleaved: int source_id,
 * int thread_id, long timestamp in nanoseconds, byte 1 for a begin or 0 for an end, then a body
 * of rec_size bytes when the source's operation type has a body type. The body type's name picks
 * the body: "1S" (int bytes, int remote_rank), "1C" (int bytes, int source_rank, int
 * destination_rank), "2S" (int remote_rank, int tag), "2A" (int remote_rank, int tag, int
 * async_id), "ASync" (int async_id) or "Mem" (long address, long size, 0 for a free).</li>
 * <li>Optionally, to the end of the file, the analysis section that the analysis data manager
 * writes; it starts at getTraceEndOffset().</li>
 * </ol>
 */
public class PPWDataManager implements PerformanceDataManager {
	File file;
	HeaderDataImpl header;
	EnvironmentDataImpl env;
	BodytypeDataImpl[] bodytypes;
	OperationtypeDataImpl[] operationtypes;
	FilenameDataImpl[] filenames;
	CallsiteDataImpl[] callsites;
	LanguageDataImpl[] languages;
	OperationDataImpl[] operations;
	ThreadDataImpl[] threads;
	SourceDataImpl[] sources;
	MetricDataImpl[] metrics;
	StatDataImpl[] stats;
	CommstatDataImpl[] commstats;
	LinecommstatDataImpl[] linecommstats;
	StaticarrayDataImpl[] staticarrays;

	/** Offset of each thread's first trace record (-1 if it has none) and its record count. */
	long[] threadTraceOffset, threadTraceCount;
	long traceEndOffset;
	long firstTimestamp;
	DataInputStream[] cursors;
	long[] cursorRead;

	/**
	 * Counts the bytes read, so the reader knows the offsets of the trace records.
	 */
	static class CountingInputStream extends FilterInputStream {
		long count;

		CountingInputStream(InputStream in) { super(in); }

		public int read() throws IOException {
			int b = super.read();
			if (b >= 0) count++;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) count += n;
			return n;
		}

		public long skip(long n) throws IOException {
			long s = super.skip(n);
			count += s;
			return s;
		}
	}

	/**
	 * Reads the file; a non-null progress gets one step per section and may cancel the load.
	 */
	public PPWDataManager(File file, ProgressInterface prog) throws IOException {
		this.file = file;
		CountingInputStream cis = new CountingInputStream(new BufferedInputStream(new FileInputStream(file)));
		DataInputStream dis = new DataInputStream(cis);
		try {
			header = new HeaderDataImpl();
			header.fromInputStream(dis);
			if (header.format_version_major != 1 || header.format_version_minor != 1)
				throw new IOException("Unsupported PAR format version "+header.format_version_major+"."+header.format_version_minor);
			if (prog != null) prog.setMaximum(16);
			env = new EnvironmentDataImpl();
			env.fromInputStream(dis);
			step(prog, 1);
			bodytypes = new BodytypeDataImpl[header.bodytype_cnt];
			for (int i = 0; i < bodytypes.length; i++) { bodytypes[i] = new BodytypeDataImpl(); bodytypes[i].fromInputStream(dis); }
			step(prog, 2);
			operationtypes = new OperationtypeDataImpl[header.operationtype_cnt];
			for (int i = 0; i < operationtypes.length; i++) { operationtypes[i] = new OperationtypeDataImpl(); operationtypes[i].fromInputStream(dis); }
			step(prog, 3);
			filenames = new FilenameDataImpl[header.filename_cnt];
			for (int i = 0; i < filenames.length; i++) { filenames[i] = new FilenameDataImpl(); filenames[i].fromInputStream(dis); }
			step(prog, 4);
			callsites = new CallsiteDataImpl[header.callsite_cnt];
			for (int i = 0; i < callsites.length; i++) { callsites[i] = new CallsiteDataImpl(); callsites[i].fromInputStream(dis); }
			step(prog, 5);
			languages = new LanguageDataImpl[header.language_cnt];
			for (int i = 0; i < languages.length; i++) { languages[i] = new LanguageDataImpl(); languages[i].fromInputStream(dis); }
			step(prog, 6);
			operations = new OperationDataImpl[header.operation_cnt];
			for (int i = 0; i < operations.length; i++) { operations[i] = new OperationDataImpl(); operations[i].fromInputStream(dis); }
			step(prog, 7);
			threads = new ThreadDataImpl[header.thread_cnt];
			for (int i = 0; i < threads.length; i++) { threads[i] = new ThreadDataImpl(); threads[i].fromInputStream(dis); }
			step(prog, 8);
			sources = new SourceDataImpl[header.source_cnt];
			for (int i = 0; i < sources.length; i++) { sources[i] = new SourceDataImpl(); sources[i].fromInputStream(dis); }
			step(prog, 9);
			metrics = new MetricDataImpl[header.metric_cnt];
			for (int i = 0; i < metrics.length; i++) { metrics[i] = new MetricDataImpl(); metrics[i].fromInputStream(dis); }
			step(prog, 10);
			stats = new StatDataImpl[header.stat_cnt];
			for (int i = 0; i < stats.length; i++) { stats[i] = new StatDataImpl(); stats[i].fromInputStream(dis); }
			step(prog, 11);
			commstats = new CommstatDataImpl[header.commstat_cnt];
			for (int i = 0; i < commstats.length; i++) { commstats[i] = new CommstatDataImpl(); commstats[i].fromInputStream(dis); }
			step(prog, 12);
			linecommstats = new LinecommstatDataImpl[header.linecommstat_cnt];
			for (int i = 0; i < linecommstats.length; i++) { linecommstats[i] = new LinecommstatDataImpl(); linecommstats[i].fromInputStream(dis); }
			step(prog, 13);
			staticarrays = new StaticarrayDataImpl[header.staticarray_cnt];
			for (int i = 0; i < staticarrays.length; i++) { staticarrays[i] = new StaticarrayDataImpl(); staticarrays[i].fromInputStream(dis); }
			step(prog, 14);
			indexTrace(cis, dis);
			step(prog, 16);
		} finally {
			dis.close();
			if (prog != null) prog.done();
		}
		cursors = new DataInputStream[threads.length];
		cursorRead = new long[threads.length];
	}

	void step(ProgressInterface prog, int n) throws IOException {
		if (prog == null) return;
		if (prog.isCanceled()) throw new IOException("Loading cancelled");
		prog.setProgress(n);
	}

	/**
	 * Finds each thread's first trace record, its record count and the smallest timestamp, and
	 * where the trace ends.
	 */
	void indexTrace(CountingInputStream cis, DataInputStream dis) throws IOException {
		threadTraceOffset = new long[threads.length];
		threadTraceCount = new long[threads.length];
		java.util.Arrays.fill(threadTraceOffset, -1);
		firstTimestamp = Long.MAX_VALUE;
		TraceRecordImpl tr = new TraceRecordImpl();
		for (long r = 0; r < header.trace_recordcount; r++) {
			long pos = cis.count;
			tr.fromInputStream(dis);
			int bt = getBodytypeID(tr.source_id);
			if (bt >= 0) dis.skipBytes(bodytypes[bt].rec_size);
			if (threadTraceOffset[tr.thread_id] < 0) threadTraceOffset[tr.thread_id] = pos;
			threadTraceCount[tr.thread_id]++;
			firstTimestamp = Math.min(firstTimestamp, tr.timestamp);
		}
		traceEndOffset = cis.count;
	}

	/**
	 * The body type of the source's operation type, or -1 when its records carry no body.
	 */
	int getBodytypeID(int srcID) {
		if (srcID < 0 || srcID >= sources.length) return -1;
		return operationtypes[operations[sources[srcID].operation_id].operationtype_id].bodytype_id;
	}

	Object readBody(BodytypeData bt, DataInputStream in) throws IOException {
		byte[] buf = new byte[bt.getBodySize()];
		in.readFully(buf);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
		String name = bt.getName();
		if ("1S".equals(name)) { TraceRecord1SImpl b = new TraceRecord1SImpl(); b.fromInputStream(dis); return b; }
		if ("1C".equals(name)) { TraceRecord1CImpl b = new TraceRecord1CImpl(); b.fromInputStream(dis); return b; }
		if ("2S".equals(name)) { TraceRecord2SImpl b = new TraceRecord2SImpl(); b.fromInputStream(dis); return b; }
		if ("2A".equals(name)) { TraceRecord2AImpl b = new TraceRecord2AImpl(); b.fromInputStream(dis); return b; }
		if ("ASync".equals(name)) { TraceRecordASyncImpl b = new TraceRecordASyncImpl(); b.fromInputStream(dis); return b; }
		if ("Mem".equals(name)) { TraceRecordMemImpl b = new TraceRecordMemImpl(); b.fromInputStream(dis); return b; }
		return null;
	}

	/** Puts the thread's cursor back on its first trace record. */
	public synchronized void rewindTrace(int threadID) throws IOException {
		if (cursors[threadID] != null) cursors[threadID].close();
		cursors[threadID] = null;
		cursorRead[threadID] = 0;
		if (threadTraceOffset[threadID] < 0) return;
		InputStream in = new FileInputStream(file);
		in.skip(threadTraceOffset[threadID]);
		cursors[threadID] = new DataInputStream(new BufferedInputStream(in));
	}

	/** The thread's next trace record, or null after its last one. */
	public synchronized TraceRecord getNextTraceRecord(int threadID) throws IOException {
		if (cursorRead[threadID] == 0 && cursors[threadID] == null) rewindTrace(threadID);
		if (cursorRead[threadID] >= threadTraceCount[threadID]) return null;
		DataInputStream in = cursors[threadID];
		while (true) {
			TraceRecordImpl tr = new TraceRecordImpl();
			tr.fromInputStream(in);
			int bt = getBodytypeID(tr.source_id);
			if (tr.thread_id != threadID) {
				if (bt >= 0) in.skipBytes(bodytypes[bt].rec_size);
				continue;
			}
			if (bt >= 0) tr.body = readBody(bodytypes[bt], in);
			cursorRead[threadID]++;
			return tr;
		}
	}

	public File getFile() { return file; }
	public long getTraceEndOffset() { return traceEndOffset; }
	public long getTraceRecordCount() { return header.trace_recordcount; }
	/** The smallest timestamp over all threads, or Long.MAX_VALUE without trace records. */
	public long getFirstTraceTimeStamp() { return firstTimestamp; }
	public int[] getCommHistRanges() { return header.commhist_ranges; }
	public long getDate() { return env.date; }
	public String getCommandline() { return env.commandline; }
	public String getFullpath() { return env.fullpath; }

	public int getOperationtypes() { return operationtypes.length; }
	public OperationtypeData getOperationtype(int i) { return operationtypes[i]; }
	public int getFilenames() { return filenames.length; }
	public FilenameData getFilename(int i) { return filenames[i]; }
	public int getCallsites() { return callsites.length; }
	public CallsiteData getCallsite(int i) { return callsites[i]; }
	public int getLanguages() { return languages.length; }
	public LanguageData getLanguage(int i) { return languages[i]; }
	public int getOperations() { return operations.length; }
	public OperationData getOperation(int i) { return operations[i]; }
	public int getThreads() { return threads.length; }
	public ThreadData getThread(int i) { return threads[i]; }
	public int getSources() { return sources.length; }
	public SourceData getSource(int i) { return sources[i]; }
	public int getMetrics() { return metrics.length; }
	public MetricData getMetric(int i) { return metrics[i]; }
	public int getStats() { return stats.length; }
	public StatData getStat(int i) { return stats[i]; }
	public int getCommstats() { return commstats.length; }
	public CommstatData getCommstat(int i) { return commstats[i]; }
	public int getLinecommstats() { return linecommstats.length; }
	public LinecommstatData getLinecommstat(int i) { return linecommstats[i]; }
	public int getStaticarrays() { return staticarrays.length; }
	public StaticarrayData getStaticarray(int i) { return staticarrays[i]; }
}
