/*
 * Builds each thread's temp-file paths for trace entries, bottleneck entries and offsets by
 * joining the stored location, a base name and the thread id. All three offset getters return 0
 * for every thread, and the PAR file name is always null.
 */
package edu.garvodor.hcs.ppw.analysis.management;

import edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource;

public class TempFileTraceAnalysisDataSource implements TraceAnalysisDataSource {

	String tempFileLocation;
	String traceFilename;
	String bottleneckFilename;
	String offsetFilename;

	public TempFileTraceAnalysisDataSource(String tempFileLocation, String traceFilename,
										   String bottleneckFilename, String offsetFilename){
		this.tempFileLocation = tempFileLocation;
		this.traceFilename = traceFilename;
		this.bottleneckFilename = bottleneckFilename;
		this.offsetFilename = offsetFilename;
	}
	
	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource#getTAEFileOffset(int)
	 */
	public long getTAEFileOffset(int threadID) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource#getBPEFileOffset(int)
	 */
	public long getBPEFileOffset(int threadID) {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource#getOffsetFileOffset(int)
	 */
	public long getOffsetFileOffset(int threadID) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource#getTAEFilename(int)
	 */
	public String getTAEFilename(int threadID) {
		// No separator is inserted, so tempFileLocation must end with one for the file to land
		// inside that directory; for example, "tmp/" + "trace" + 3 gives "tmp/trace3".
		return tempFileLocation+traceFilename+threadID;
	}

	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource#getBPEFilename(int)
	 */
	public String getBPEFilename(int threadID) {
		return tempFileLocation+bottleneckFilename+threadID;
	}
	
	/* (non-Javadoc)
	 * @see edu.garvodor.hcs.ppw.tar.TraceAnalysisDataSource#getOffsetFilename(int)
	 */
	public String getOffsetFilename(int threadID) {
		return tempFileLocation+offsetFilename+threadID;
	}
	
	/**
	 * No PAR file is provided by this source, so callers receive null.
	 */
	public String getPARFilename() {
		return null;
	}

}
