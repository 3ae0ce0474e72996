package edu.garvodor.hcs.ppw.vis;

import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.PARFileWriter;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.File;
import java.io.IOException;

/**
 * A small run for the view tests, on 2 threads (times in ns):
 * thread 0: Application 0-10000, work 100-5100 (upc_memget at w.c:50 of 100 bytes from rank 1,
 * at w.c:60 of 5000 bytes), work 6000-8000, tiny 9000-9050;
 * thread 1: Application 0-20000, work 1000-16000 (upc_memget at w.c:50 of 10 bytes from rank 0).
 * Shared arrays: a = 3*THREADS+1 in blocks of 2, whole = THREADS on thread 0, bad = THREADS*N.
 */
public class VisTestData {
	public static String write(File dir, boolean withComm) throws IOException {
		PARFileWriter w = new PARFileWriter();
		w.thread(0, 10, "h");
		w.thread(1, 11, "h");
		int app = w.source(w.operation("upc", "Application", "Function", -1), -1);
		int work = w.source(w.operation("upc", "work", "Function", w.callsite("w.c", 7)), w.callsite("w.c", 30));
		int tiny = w.source(w.operation("upc", "tiny", "Function", -1), w.callsite("w.c", 40));
		int get = w.operation("upc", "upc_memget", withComm ? "Get" : "Barrier", -1);
		int get1 = w.source(get, w.callsite("w.c", 50));
		int get2 = w.source(get, w.callsite("w.c", 60));
		w.staticarray("a", "3*THREADS+1", 2, 8);
		w.staticarray("whole", "THREADS", 0, 4);
		w.staticarray("bad", "THREADS*N", 1, 4);
		w.event(0, app, 0, true);
		w.event(0, work, 100, true);
		w.call(0, get1, 200, 1200, 100, 1);
		w.call(0, get2, 2000, 2500, 5000, 1);
		w.event(0, work, 5100, false);
		w.call(0, work, 6000, 8000);
		w.call(0, tiny, 9000, 9050);
		w.event(0, app, 10000, false);
		w.event(1, app, 0, true);
		w.event(1, work, 1000, true);
		w.call(1, get1, 2000, 4000, 10, 0);
		w.event(1, work, 16000, false);
		w.event(1, app, 20000, false);
		String path = new File(dir, "v.par").getPath();
		w.write(path, false);
		return path;
	}

	public static HighLevelPDM load(File dir, boolean withComm) throws IOException {
		return new PARFile(null, write(dir, withComm), DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
	}
}
