package edu.garvodor.hcs.ppw.analysis.adm;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.analysis.AnalysisParameterSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.tar.PARTraceAnalysisDataSource;
import edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * The results of the analyses of one file. The analyses add to it; it saves itself as the
 * analysis section at the end of a PAR file and loads itself back from there.
 * <p>
 * The analysis section starts where the trace records end. Layout, big-endian, strings as in the
 * rest of the PAR file:
 * <ol>
 * <li>the string "PPW analysis data", int threads;</li>
 * <li>byte 1 when there is trace analysis data, else 0. With 1, for each thread: long lengths of
 * its TAE, BPE and offset data; then for each thread its TAE, BPE and offset data (the bytes of
 * the files that AnalysisIOManagerImpl writes);</li>
 * <li>byte 1 and the parameters (AnalysisParameterSet), or 0;</li>
 * <li>byte 1 and the AnalysisInfo, or 0;</li>
 * <li>for each thread: int n, n ProfileAnalysisEntryImpl;</li>
 * <li>for each thread: byte 1 and its HighLevelAnalysisEntry, or 0;</li>
 * <li>int n, n ProgramBlockImpl; int n, n ScalabilityEntryImpl;</li>
 * <li>for each thread: int n, n MemAnalysisEntry.</li>
 * </ol>
 */
public class AnalysisDataManagerImpl implements AnalysisDataManager {
	static final String SECTION_MAGIC = "PPW analysis data";

	HighLevelPDM pdm;
	ArrayList[] profileEntries;
	HighLevelAnalysisEntry[] highLevelEntries;
	ArrayList[] memLeakEntries;
	ArrayList programBlocks = new ArrayList();
	ArrayList scalabilityEntries = new ArrayList();
	ParameterSet parameters;
	AnalysisInfo info;
	TraceAnalysisDataSource traceData;
	ArrayList currentView = new ArrayList();

	public AnalysisDataManagerImpl(HighLevelPDM pdm) {
		this.pdm = pdm;
		int threads = pdm.getThreads();
		profileEntries = new ArrayList[threads];
		memLeakEntries = new ArrayList[threads];
		highLevelEntries = new HighLevelAnalysisEntry[threads];
		for (int t = 0; t < threads; t++) {
			profileEntries[t] = new ArrayList();
			memLeakEntries[t] = new ArrayList();
		}
	}

	public HighLevelPDM getPDM() {
		return pdm;
	}

	public int getSysSize() {
		return pdm.getThreads();
	}

	public boolean hasProfileAnalysisData() {
		return parameters != null;
	}

	public boolean hasExperimentSetData() {
		return scalabilityEntries.size() > 0;
	}

	public boolean hasTraceAnalysisData(int thread) {
		return traceData != null;
	}

	public boolean hasMemLeakAnalysisData() {
		for (int t = 0; t < memLeakEntries.length; t++) {
			if (memLeakEntries[t].size() > 0) return true;
		}
		return false;
	}

	public int getProfileAnalysisEntries(int thread) {
		return profileEntries[thread].size();
	}

	public ProfileAnalysisEntry getProfileAnalysisEntry(int thread, int index) {
		return (ProfileAnalysisEntry) profileEntries[thread].get(index);
	}

	public HighLevelAnalysisEntry getHighLevelAnalysisEntry(int thread) {
		return highLevelEntries[thread];
	}

	public int getMemLeakAnalysisEntries(int thread) {
		return memLeakEntries[thread].size();
	}

	public MemAnalysisEntry getMemLeakAnalysisEntry(int thread, int index) {
		return (MemAnalysisEntry) memLeakEntries[thread].get(index);
	}

	/**
	 * Null when no block has the ID.
	 */
	public ProgramBlock getProgramBlock(int blockID) {
		for (int i = 0; i < programBlocks.size(); i++) {
			ProgramBlock b = (ProgramBlock) programBlocks.get(i);
			if (b.getBlockID() == blockID) return b;
		}
		return null;
	}

	public int getScalabilityEntries() {
		return scalabilityEntries.size();
	}

	public ScalabilityEntry getScalabilityEntry(int index) {
		return (ScalabilityEntry) scalabilityEntries.get(index);
	}

	public AnalysisInfo getAnalysisInfo() {
		return info;
	}

	public ParameterSet getAnalysisParameters() {
		return parameters;
	}

	/**
	 * The entry's TAEs are found through the thread's offset data, which holds one pair for each
	 * profile entry that has TAEs; they follow each other from there, as many as the entry counts.
	 * A TAE without bottleneck patterns gives one row of pattern NONE, whose matching timestamp is
	 * 1.
	 */
	public void setTraceAnalysisView(int thread, int profileEntryID) throws IOException {
		currentView.clear();
		if (traceData == null || profileEntryID < 0 || profileEntryID >= profileEntries[thread].size()) {
			return;
		}
		ProfileAnalysisEntry pe = getProfileAnalysisEntry(thread, profileEntryID);
		if (pe.getTraceAnalysisEntries() == 0) {
			return;
		}
		int pairs = 0;
		for (int i = 0; i < profileEntries[thread].size(); i++) {
			if (getProfileAnalysisEntry(thread, i).getTraceAnalysisEntries() > 0) pairs++;
		}
		RandomAccessFile off = new RandomAccessFile(traceData.getOffsetFilename(thread), "r");
		off.seek(traceData.getOffsetFileOffset(thread));
		long byteOffset = -1;
		for (int i = 0; i < pairs; i++) {
			int id = off.readInt();
			int offset = off.readInt();
			if (id == profileEntryID) byteOffset = offset;
		}
		off.close();
		if (byteOffset < 0) {
			return;
		}
		RandomAccessFile tae = new RandomAccessFile(traceData.getTAEFilename(thread), "r");
		RandomAccessFile bpe = new RandomAccessFile(traceData.getBPEFilename(thread), "r");
		try {
			tae.seek(traceData.getTAEFileOffset(thread) + byteOffset);
			for (long n = 0; n < pe.getTraceAnalysisEntries(); n++) {
				TraceAnalysisEntryImpl e = new TraceAnalysisEntryImpl();
				e.fromInputStream(tae);
				if (e.getBottleneckPatternCount() == 0) {
					currentView.add(new CombinedTraceAnalysisEntry(e, new BottleneckPatternEntryImpl(
							e.getTargetThreadID(), pe.getCallsiteID(), 1, BottleneckPattern.NONE)));
				}
				bpe.seek(traceData.getBPEFileOffset(thread) + e.getBottleneckPatternOffset());
				for (int k = 0; k < e.getBottleneckPatternCount(); k++) {
					BottleneckPatternEntryImpl b = new BottleneckPatternEntryImpl();
					b.fromInputStream(bpe);
					currentView.add(new CombinedTraceAnalysisEntry(e, b));
				}
			}
		} finally {
			tae.close();
			bpe.close();
		}
	}

	public int getTraceAnalysisEntriesInCurrentView() {
		return currentView.size();
	}

	public CombinedTraceAnalysisEntry getTraceAnalysisEntryInCurrentView(int index) {
		return (CombinedTraceAnalysisEntry) currentView.get(index);
	}

	public BottleneckPattern getBottleneckPattern(int patternID) {
		return BottleneckPattern.getPattern(patternID);
	}

	/**
	 * The ID the next profile entry of the thread gets: its index.
	 */
	public int getNextProfileAnalysisEntryID(int thread) {
		return profileEntries[thread].size();
	}

	public void addProfileAnlysisEntry(int thread, ProfileAnalysisEntry e) {
		profileEntries[thread].add(e);
	}

	public void addHighLevelAnalysisEntry(int thread, HighLevelAnalysisEntry e) {
		highLevelEntries[thread] = e;
	}

	/**
	 * A block with the same ID replaces the old one, whose scalability entries go with it, so that
	 * running the scalability analysis again does not add them twice.
	 */
	public void addProgramBlock(ProgramBlock b) {
		ProgramBlock old = getProgramBlock(b.getBlockID());
		if (old != null) {
			programBlocks.remove(old);
			for (int i = scalabilityEntries.size() - 1; i >= 0; i--) {
				if (getScalabilityEntry(i).getBlockID() == b.getBlockID()) scalabilityEntries.remove(i);
			}
		}
		programBlocks.add(b);
	}

	public void addScalabilityEntry(ScalabilityEntry e) {
		scalabilityEntries.add(e);
	}

	/**
	 * Called once for each allocation never freed; adds it to the entry of its thread and
	 * callsite, whose size and number are the totals.
	 */
	public void addMemLeakAnalysisEntry(int thread, MemAnalysisEntry e) {
		for (int i = 0; i < memLeakEntries[thread].size(); i++) {
			MemAnalysisEntry m = (MemAnalysisEntry) memLeakEntries[thread].get(i);
			if (m.callsiteId == e.callsiteId && m.eventName.equals(e.eventName)) {
				m.size += e.size;
				m.number += e.number;
				return;
			}
		}
		memLeakEntries[thread].add(new MemAnalysisEntry(e.eventName, e.callsiteId, e.size, e.number, e.timestamp, e.type));
	}

	public void setAnalysisParameters(ParameterSet parameters) {
		this.parameters = parameters;
	}

	public void setAnalysisInfo(AnalysisInfo info) {
		this.info = info;
	}

	public void setTraceAnalysisDataSource(TraceAnalysisDataSource traceData) {
		this.traceData = traceData;
	}

	/**
	 * Drops the results of an earlier application analysis, before it runs again.
	 */
	public void clearApplicationAnalysisData() {
		for (int t = 0; t < profileEntries.length; t++) {
			profileEntries[t].clear();
			highLevelEntries[t] = null;
		}
		parameters = null;
		info = null;
		traceData = null;
		currentView.clear();
	}

	/**
	 * Drops the results of an earlier memory-leak analysis, before it runs again.
	 */
	public void clearMemLeakAnalysisData() {
		for (int t = 0; t < memLeakEntries.length; t++) {
			memLeakEntries[t].clear();
		}
	}

	/**
	 * Where the trace analysis data starts in a section that starts at sectionStart.
	 */
	long getTraceDataStart(long sectionStart) {
		return sectionStart + 4 + SECTION_MAGIC.getBytes().length + 1 + 4 + 1 + 24L * getSysSize();
	}

	/**
	 * The lengths of the thread's TAE, BPE and offset data.
	 */
	long[] getTraceDataLengths(int thread) {
		if (traceData instanceof PARTraceAnalysisDataSource) {
			return ((PARTraceAnalysisDataSource) traceData).getLengths(thread);
		}
		return new long[] {new File(traceData.getTAEFilename(thread)).length(),
				new File(traceData.getBPEFilename(thread)).length(),
				new File(traceData.getOffsetFilename(thread)).length()};
	}

	/**
	 * Writes the analysis section, as the part of parFilename that starts at sectionStart.
	 * @return where the trace analysis data now lies in parFilename, or null without it
	 */
	public PARTraceAnalysisDataSource toOutputStream(DataOutputStream dos, String parFilename, long sectionStart) throws IOException {
		int threads = getSysSize();
		FileUtilities.writeStringToOutputStream(dos, SECTION_MAGIC);
		dos.writeInt(threads);
		dos.writeByte(traceData == null ? 0 : 1);
		PARTraceAnalysisDataSource saved = null;
		if (traceData != null) {
			long[][] lengths = new long[threads][];
			for (int t = 0; t < threads; t++) {
				lengths[t] = getTraceDataLengths(t);
				for (int k = 0; k < 3; k++) dos.writeLong(lengths[t][k]);
			}
			for (int t = 0; t < threads; t++) {
				copy(traceData.getTAEFilename(t), traceData.getTAEFileOffset(t), lengths[t][0], dos);
				copy(traceData.getBPEFilename(t), traceData.getBPEFileOffset(t), lengths[t][1], dos);
				copy(traceData.getOffsetFilename(t), traceData.getOffsetFileOffset(t), lengths[t][2], dos);
			}
			saved = new PARTraceAnalysisDataSource(parFilename, getTraceDataStart(sectionStart), lengths);
		}
		dos.writeByte(parameters == null ? 0 : 1);
		if (parameters != null) ((AnalysisParameterSet) parameters).toOutputStream(dos);
		dos.writeByte(info == null ? 0 : 1);
		if (info != null) info.toOutputStream(dos);
		for (int t = 0; t < threads; t++) {
			dos.writeInt(profileEntries[t].size());
			for (int i = 0; i < profileEntries[t].size(); i++) {
				((ProfileAnalysisEntryImpl) profileEntries[t].get(i)).toOutputStream(dos);
			}
		}
		for (int t = 0; t < threads; t++) {
			dos.writeByte(highLevelEntries[t] == null ? 0 : 1);
			if (highLevelEntries[t] != null) highLevelEntries[t].toOutputStream(dos);
		}
		dos.writeInt(programBlocks.size());
		for (int i = 0; i < programBlocks.size(); i++) {
			((ProgramBlockImpl) programBlocks.get(i)).toOutputStream(dos);
		}
		dos.writeInt(scalabilityEntries.size());
		for (int i = 0; i < scalabilityEntries.size(); i++) {
			((ScalabilityEntryImpl) scalabilityEntries.get(i)).toOutputStream(dos);
		}
		for (int t = 0; t < threads; t++) {
			dos.writeInt(memLeakEntries[t].size());
			for (int i = 0; i < memLeakEntries[t].size(); i++) {
				((MemAnalysisEntry) memLeakEntries[t].get(i)).toOutputStream(dos);
			}
		}
		return saved;
	}

	/**
	 * Reads the analysis section that starts at sectionStart of parFilename; the stream stands at
	 * its start. The trace analysis data is left in the file and read from there.
	 */
	public void fromInputStream(DataInputStream dis, String parFilename, long sectionStart) throws IOException {
		if (!SECTION_MAGIC.equals(FileUtilities.readStringFromInputStream(dis)) || dis.readInt() != getSysSize()) {
			throw new IOException("No analysis data for this file in " + parFilename);
		}
		int threads = getSysSize();
		if (dis.readByte() == 1) {
			long[][] lengths = new long[threads][3];
			long total = 0;
			for (int t = 0; t < threads; t++) {
				for (int k = 0; k < 3; k++) {
					lengths[t][k] = dis.readLong();
					total += lengths[t][k];
				}
			}
			skipFully(dis, total);
			traceData = new PARTraceAnalysisDataSource(parFilename, getTraceDataStart(sectionStart), lengths);
		}
		if (dis.readByte() == 1) {
			AnalysisParameterSet ps = new AnalysisParameterSet();
			ps.fromInputStream(dis);
			parameters = ps;
		}
		if (dis.readByte() == 1) {
			info = new AnalysisInfo();
			info.fromInputStream(dis);
		}
		for (int t = 0; t < threads; t++) {
			for (int n = dis.readInt(); n > 0; n--) {
				ProfileAnalysisEntryImpl e = new ProfileAnalysisEntryImpl();
				e.fromInputStream(dis);
				profileEntries[t].add(e);
			}
		}
		for (int t = 0; t < threads; t++) {
			if (dis.readByte() == 1) {
				highLevelEntries[t] = new HighLevelAnalysisEntry();
				highLevelEntries[t].fromInputStream(dis);
			}
		}
		for (int n = dis.readInt(); n > 0; n--) {
			ProgramBlockImpl b = new ProgramBlockImpl();
			b.fromInputStream(dis);
			programBlocks.add(b);
		}
		for (int n = dis.readInt(); n > 0; n--) {
			ScalabilityEntryImpl e = new ScalabilityEntryImpl();
			e.fromInputStream(dis);
			scalabilityEntries.add(e);
		}
		for (int t = 0; t < threads; t++) {
			for (int n = dis.readInt(); n > 0; n--) {
				MemAnalysisEntry e = new MemAnalysisEntry();
				e.fromInputStream(dis);
				memLeakEntries[t].add(e);
			}
		}
	}

	/**
	 * Writes the file's data and this analysis section to target, replacing an analysis section
	 * the file had. When target is the file the data is read from, the trace analysis data is
	 * read from there afterwards.
	 */
	public void writeToPAR(String target) throws IOException {
		File out = new File(target).getAbsoluteFile();
		File tmp = File.createTempFile("ppw", ".par", out.getParentFile());
		try {
			PARTraceAnalysisDataSource saved;
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			try {
				copy(pdm.getLocalFile().getPath(), 0, pdm.getAnalysisOffset(), dos);
				saved = toOutputStream(dos, out.getPath(), pdm.getAnalysisOffset());
			} finally {
				dos.close();
			}
			Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (saved != null && out.getCanonicalFile().equals(pdm.getLocalFile().getCanonicalFile())) {
				traceData = saved;
			}
		} finally {
			tmp.delete();
		}
	}

	/**
	 * The analysis data saved in the file of pdm.
	 */
	public static AnalysisDataManagerImpl readFromPAR(HighLevelPDM pdm) throws IOException {
		AnalysisDataManagerImpl adm = new AnalysisDataManagerImpl(pdm);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(pdm.getLocalFile())));
		try {
			skipFully(dis, pdm.getAnalysisOffset());
			adm.fromInputStream(dis, pdm.getLocalFile().getPath(), pdm.getAnalysisOffset());
		} finally {
			dis.close();
		}
		return adm;
	}

	static void skipFully(DataInputStream dis, long n) throws IOException {
		while (n > 0) {
			long s = dis.skip(n);
			if (s <= 0) throw new EOFException();
			n -= s;
		}
	}

	/**
	 * Copies len bytes from offset of the file to out.
	 */
	static void copy(String file, long offset, long len, OutputStream out) throws IOException {
		if (len == 0) return;
		FileInputStream in = new FileInputStream(file);
		try {
			in.getChannel().position(offset);
			byte[] buf = new byte[65536];
			while (len > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, len));
				if (n < 0) throw new EOFException(file);
				out.write(buf, 0, n);
				len -= n;
			}
		} finally {
			in.close();
		}
	}
}
