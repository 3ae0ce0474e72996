package edu.garvodor.hcs.ppw.analysis;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManager;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisDataManagerImpl;
import edu.garvodor.hcs.ppw.analysis.adm.AnalysisInfo;
import edu.garvodor.hcs.ppw.analysis.adm.HighLevelAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.adm.MemAnalysisEntry;
import edu.garvodor.hcs.ppw.analysis.management.MemAnalysisManagerImpl;
import edu.garvodor.hcs.ppw.analysis.management.TraceAnalysisManagerImpl;
import edu.garvodor.hcs.ppw.analysis.process.ExperimentSetAnalysis;
import edu.garvodor.hcs.ppw.analysis.process.baseline.BaselineManager;
import edu.garvodor.hcs.ppw.analysis.process.profile.HighLevelAnalysis;
import edu.garvodor.hcs.ppw.analysis.process.profile.ProfileAnalysis;
import edu.garvodor.hcs.ppw.analysis.process.trace.TraceAnalysis;
import edu.garvodor.hcs.ppw.analysis.process.util.AssertionManager;
import edu.garvodor.hcs.ppw.analysis.process.util.ExecutionTimer;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;
import edu.garvodor.hcs.ppw.pdm.TraceRecordMem;
import edu.garvodor.hcs.ppw.pdm.highlevel.ExperimentSet;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

/**
 * Runs the analyses of the Analysis menu on loaded files and keeps their results: one analysis
 * data manager per file, which each analysis adds to and which can be saved into PAR files.
 * Every progress argument may be null.
 */
public class AnalysisController {
	/**
	 * The folder that holds analysis/baseline/&lt;language&gt;/ppw_baseline.txt, ending in a
	 * separator: the class folder that the baseline files of src/main/resources are copied to,
	 * or "" (the working folder) when the classes are not in a folder.
	 */
	public static String analysisBasePath = findAnalysisBasePath();

	/** The analysis data of each file, by its HighLevelPDM. */
	static HashMap analysisData = new HashMap();

	static String findAnalysisBasePath() {
		URL url = AnalysisController.class.getResource("/analysis/baseline");
		if (url == null || !url.getProtocol().equals("file")) {
			return "";
		}
		try {
			return new File(url.toURI()).getParentFile().getParent() + File.separator;
		} catch (URISyntaxException e) {
			return "";
		}
	}

	/**
	 * The analysis data of the file: that of the last analysis run on it, else that saved in the
	 * file, else null.
	 */
	public static synchronized AnalysisDataManager getAnalysisData(HighLevelPDM pdm) {
		AnalysisDataManagerImpl adm = (AnalysisDataManagerImpl) analysisData.get(pdm);
		if (adm == null && pdm.getLocalFile().length() > pdm.getAnalysisOffset()) {
			try {
				adm = AnalysisDataManagerImpl.readFromPAR(pdm);
				analysisData.put(pdm, adm);
			} catch (IOException e) {
				System.err.println("Cannot read the analysis data of " + pdm.getLoadedFilename() + ": " + e.getMessage());
			}
		}
		return adm;
	}

	static synchronized AnalysisDataManagerImpl getOrCreateAnalysisData(HighLevelPDM pdm) {
		AnalysisDataManagerImpl adm = (AnalysisDataManagerImpl) getAnalysisData(pdm);
		if (adm == null) {
			adm = new AnalysisDataManagerImpl(pdm);
			analysisData.put(pdm, adm);
		}
		return adm;
	}

	/**
	 * The application analysis: the profile analysis and the high-level breakdown of every
	 * thread, then, with trace analysis on and trace records in the file, the trace analysis with
	 * its bottleneck patterns. It replaces the results of an earlier application analysis.
	 * @param ap the parameters, such as HighLevelAppDialog.getValues() gives them
	 * @return the file's analysis data, or null when the progress was cancelled
	 */
	public static AnalysisDataManager runApplicationAnalysis(HighLevelPDM pdm, AnalysisParameterSet ap, final ProgressInterface prog) throws IOException {
		ExecutionTimer timer = new ExecutionTimer("Application analysis");
		long date = System.currentTimeMillis();
		int threads = pdm.getThreads();
		boolean doTrace = ap.traceAnalysisEnabled() && pdm.hasTraceRecords();
		if (prog != null) {
			prog.setMaximum((doTrace ? 4 : 1) * threads);
			prog.setNote("Profile analysis");
		}
		// Building the call tree sets the inclusive percentages that the filtering reads.
		pdm.getCalltree();
		AnalysisDataManagerImpl adm = getOrCreateAnalysisData(pdm);
		adm.clearApplicationAnalysisData();
		EventTypeMapper etm = new EventTypeMapper();
		String[] languages = new String[pdm.getLanguages()];
		for (int i = 0; i < languages.length; i++) {
			languages[i] = pdm.getLanguage(i).getName();
		}
		BaselineManager baseline = new BaselineManager(languages, etm, ap);
		ProfileAnalysis pa = new ProfileAnalysis(adm, etm, new AssertionManager(baseline, etm, ap));
		for (int t = 0; t < threads; t++) {
			HighLevelAnalysis ha = new HighLevelAnalysis();
			pa.doAnalysis(t, ha);
			adm.addHighLevelAnalysisEntry(t, new HighLevelAnalysisEntry(ha));
			if (prog != null) prog.increaseProgress(1);
		}
		if (doTrace) {
			ApplicationAnalysisThreadMapper aatm = new ApplicationAnalysisThreadMapper(threads, ap.getAnalysisThreads());
			final TraceAnalysisManagerImpl tam = new TraceAnalysisManagerImpl(aatm);
			final TraceAnalysis ta = new TraceAnalysis(adm, ap);
			if (prog != null) prog.setNote("Trace analysis");
			runWorkers(aatm, new ThreadJob() {
				public void run(int t) throws IOException {
					ta.scanThread(tam, t);
				}
			}, prog);
			if (prog != null) prog.setNote("Bottleneck detection");
			runWorkers(aatm, new ThreadJob() {
				public void run(int t) throws IOException {
					ta.matchThread(tam, t);
				}
			}, prog);
			// One at a time: the I/O manager keeps a single sort manager for all threads.
			for (int t = 0; t < threads && !(prog != null && prog.isCanceled()); t++) {
				tam.sortTraceAnalysisData(t, prog);
				if (prog != null) prog.increaseProgress(1);
			}
			adm.setTraceAnalysisDataSource(tam.getTraceAnalysisDataSource());
		}
		if (prog != null) {
			prog.done();
			if (prog.isCanceled()) {
				adm.clearApplicationAnalysisData();
				return null;
			}
		}
		adm.setAnalysisParameters(ap);
		adm.setAnalysisInfo(new AnalysisInfo(timer.getElapsedTime(), date, getHostname()));
		return adm;
	}

	/**
	 * The scalability analysis of the whole application over the files of a revision: every pair
	 * of files is compared, and the results go to the analysis data of each file.
	 * @return the analysis data of the revision's files, in their order
	 */
	public static AnalysisDataManager[] runScalabilityAnalysis(ExperimentSet set, String revision) {
		AnalysisDataManagerImpl[] adms = new AnalysisDataManagerImpl[set.getDataSetSize(revision)];
		for (int i = 0; i < adms.length; i++) {
			adms[i] = getOrCreateAnalysisData(set.getExperiment(revision, i).getHighLevelPDM());
		}
		ExperimentSetAnalysis esa = new ExperimentSetAnalysis(adms, set, revision);
		esa.doScalabilityAnalysis(0);
		esa.printInfo();
		return adms;
	}

	/**
	 * The memory-leak analysis: the allocations of the trace that are never freed, by any thread,
	 * per allocating thread and callsite. It replaces the results of an earlier one.
	 * @return the file's analysis data
	 */
	public static AnalysisDataManager runMemoryLeakAnalysis(final HighLevelPDM pdm, ProgressInterface prog) throws IOException {
		AnalysisDataManagerImpl adm = getOrCreateAnalysisData(pdm);
		adm.clearMemLeakAnalysisData();
		if (prog != null) {
			prog.setMaximum(pdm.getThreads());
			prog.setNote("Memory leak analysis");
		}
		ApplicationAnalysisThreadMapper aatm = new ApplicationAnalysisThreadMapper(pdm.getThreads(), Runtime.getRuntime().availableProcessors());
		final MemAnalysisManagerImpl mam = new MemAnalysisManagerImpl(aatm, adm);
		runWorkers(aatm, new ThreadJob() {
			public void run(int t) throws IOException {
				pdm.rewindTrace(t);
				for (TraceRecord tr = pdm.getNextTraceRecord(t); tr != null; tr = pdm.getNextTraceRecord(t)) {
					// The end record of an allocation holds the address it returned.
					if (tr.isBegin() || !(tr.getBody() instanceof TraceRecordMem)) continue;
					TraceRecordMem mem = (TraceRecordMem) tr.getBody();
					int src = tr.getSourceID();
					mam.addEntry(t, new MemAnalysisEntry(pdm.getSourceOperationName(src), pdm.getEffectiveSourceCallsiteID(src),
							mem.getSize(), 1, tr.getTimestamp(), pdm.getSourceTypeConstant(src) == "Free" ? 0 : 1), mem.getAddress());
				}
				mam.doneAddingEntries(t);
			}
		}, prog);
		if (prog != null) prog.done();
		return adm;
	}

	/**
	 * Saves the file's analysis data into the file itself ("Save analysis data to current PAR
	 * file"); a file loaded from a URL cannot be saved into.
	 */
	public static void saveAnalysisDataInSamePAR(HighLevelPDM pdm) throws IOException {
		String target = pdm.getLoadedFilename();
		if (target.indexOf("://") >= 0) {
			throw new IOException("Cannot save into " + target + ", it was loaded from a URL");
		}
		savePARWithAnalysisData(pdm, target);
	}

	/**
	 * Writes a copy of the file with its analysis data to filename ("Save new PAR file with
	 * analysis data").
	 */
	public static void savePARWithAnalysisData(HighLevelPDM pdm, String filename) throws IOException {
		AnalysisDataManagerImpl adm = (AnalysisDataManagerImpl) getAnalysisData(pdm);
		if (adm == null) {
			throw new IOException("No analysis data for " + pdm.getLoadedFilename());
		}
		adm.writeToPAR(filename);
	}

	static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "unknown";
		}
	}

	/** The work of an analysis for one application thread. */
	interface ThreadJob {
		public void run(int appThread) throws IOException;
	}

	/**
	 * Runs the job for every application thread on the analysis threads of the mapper, each
	 * doing its application threads one after the other, and waits for them. The first failure
	 * is thrown here.
	 */
	static void runWorkers(final ApplicationAnalysisThreadMapper aatm, final ThreadJob job, final ProgressInterface prog) throws IOException {
		final Exception[] failure = new Exception[1];
		Thread[] workers = new Thread[aatm.getNumAnalysisThreads()];
		for (int p = 0; p < workers.length; p++) {
			final int proc = p;
			workers[p] = new Thread("Analysis thread " + p) {
				public void run() {
					for (int t = 0; t < aatm.getNumApplnThreads(); t++) {
						if (aatm.getAppThreadProcThreadAssignment(t) != proc) continue;
						if (prog != null && prog.isCanceled()) return;
						try {
							job.run(t);
						} catch (Exception e) {
							synchronized (failure) {
								if (failure[0] == null) failure[0] = e;
							}
							return;
						}
						if (prog != null) {
							synchronized (prog) {
								prog.increaseProgress(1);
							}
						}
					}
				}
			};
			workers[p].start();
		}
		for (int p = 0; p < workers.length; p++) {
			try {
				workers[p].join();
			} catch (InterruptedException e) {
				throw new IOException("Analysis interrupted");
			}
		}
		if (failure[0] instanceof IOException) throw (IOException) failure[0];
		if (failure[0] != null) throw (RuntimeException) failure[0];
	}
}
