package edu.garvodor.hcs.ppw.pdm;

import java.io.IOException;

/**
 * The sample run behind testdata/camel.par: 4 threads on two hosts of a UPC program that also
 * calls SHMEM and MPI, with nested regions, one-sided transfers, messages, barriers, and
 * allocations of which some are never freed. Times are in nanoseconds; the threads' work is
 * unbalanced, so some wait at the barriers and for late senders.
 * Run main to write the file again: main [path].
 */
public class CamelData {
	PARFileWriter w = new PARFileWriter();
	long[] clock = new long[4];

	void call(int t, int src, long dur, long... body) {
		w.call(t, src, clock[t], clock[t] + dur, body);
		clock[t] += dur;
	}

	void enter(int t, int src) { w.event(t, src, clock[t], true); }
	void leave(int t, int src) { w.event(t, src, clock[t], false); }

	/** All threads enter at their own time and leave together after the last one arrives. */
	void barrier(int src) {
		long last = 0;
		for (int t = 0; t < 4; t++) last = Math.max(last, clock[t]);
		for (int t = 0; t < 4; t++) {
			w.call(t, src, clock[t], last + 2000);
			clock[t] = last + 2000;
		}
	}

	int op(String lang, String name, String type, int def, String file, int line) {
		return w.source(w.operation(lang, name, type, def), line < 0 ? -1 : w.callsite(file, line));
	}

	public static PARFileWriter build() {
		CamelData d = new CamelData();
		PARFileWriter w = d.w;
		w.commandline = "-n 4 keys.dat";
		w.fullpath = "/home/user/camel/camel";
		w.workingDir = "/home/user/camel";
		for (int t = 0; t < 4; t++) w.thread(t, 4000 + t, t < 2 ? "node1" : "node2");
		w.metric("Time", -1);
		w.metric("PAPI_TOT_CYC", 0);
		w.staticarray("keys", "4*THREADS", 1, 8);
		w.staticarray("table", "256*THREADS", 64, 4);
		w.staticarray("result", "THREADS", 0, 8);
		String c = "/home/user/camel/camel.c";
		int app = d.op("upc", "Application", "Function", -1, c, -1);
		int main = d.op("upc", "main", "Function", w.callsite(c, 200), c, -1);
		int init = d.op("upc", "init_tables", "Function", w.callsite(c, 40), c, 210);
		int compute = d.op("upc", "compute_keys", "Region", w.callsite(c, 100), c, 220);
		int allAlloc = d.op("upc", "upc_all_alloc", "Allocation", -1, c, 45);
		int alloc = d.op("upc", "upc_alloc", "Allocation", -1, c, 46);
		int free = d.op("upc", "upc_free", "Free", -1, c, 150);
		int memput = d.op("upc", "upc_memput", "Put", -1, c, 50);
		int barrierOp = w.operation("upc", "upc_barrier", "Barrier", -1);
		int barrier1 = w.source(barrierOp, w.callsite(c, 215));
		int barrier2 = w.source(barrierOp, w.callsite(c, 240));
		int getOp = w.operation("upc", "upc_memget", "Get", -1);
		int get1 = w.source(getOp, w.callsite(c, 110));
		int get2 = w.source(getOp, w.callsite(c, 112));
		int localGet = d.op("upc", "upc_memget_local", "Local get", -1, c, 113);
		int localPut = d.op("upc", "upc_memput_local", "Local put", -1, c, 114);
		int memcpy = d.op("upc", "upc_memcpy", "Shared copy", -1, c, 115);
		int lock = d.op("upc", "upc_lock", "Lock", -1, c, 160);
		int fence = d.op("upc", "upc_fence", "Fence", -1, c, 162);
		int waitsync = d.op("upc", "upc_waitsync", "Nonblocking sync", -1, c, 164);
		String s = "/home/user/camel/exchange.c";
		int shput = d.op("shmem", "shmem_putmem", "Put", -1, s, 20);
		int shget = d.op("shmem", "shmem_getmem", "Get", -1, s, 30);
		int shbarrier = d.op("shmem", "shmem_barrier_all", "Barrier", -1, s, 40);
		int send = d.op("mpi", "MPI_Send", "Send", -1, s, 60);
		int recv = d.op("mpi", "MPI_Recv", "Receive", -1, s, 62);
		int isend = d.op("mpi", "MPI_Isend", "Nonblocking send init", -1, s, 70);
		int irecv = d.op("mpi", "MPI_Irecv", "Nonblocking receive init", -1, s, 71);
		int wait = d.op("mpi", "MPI_Wait", "Wait", -1, s, 72);
		int allreduce = d.op("mpi", "MPI_Allreduce", "Collective", -1, s, 80);

		for (int t = 0; t < 4; t++) {
			d.enter(t, app);
			d.clock[t] += 1000;
			d.enter(t, main);
			d.enter(t, init);
			d.call(t, allAlloc, 3000, 0x10000 + t * 0x1000, 4096);
			d.call(t, alloc, 2000, 0x20000 + t * 0x1000, 1024 * (t + 1));
			d.call(t, memput, 4000, 512, (t + 1) % 4);
			d.call(t, memput, 4000, 512, (t + 1) % 4);
			d.clock[t] += 10000 * (t + 1);
			d.leave(t, init);
		}
		d.barrier(barrier1);
		for (int t = 0; t < 4; t++) {
			d.enter(t, compute);
			for (int i = 0; i < 3; i++) {
				d.clock[t] += 20000 + t * 15000;
				d.call(t, get1, 1500, 128, (t + 3) % 4);
				d.call(t, get2, 9000, 8192, (t + 2) % 4);
				d.call(t, localGet, 300, 32, t);
				d.call(t, localPut, 300, 32, t);
				d.call(t, memcpy, 5000, 2048, (t + 1) % 4, t);
				d.call(t, shput, 40000, 100000, (t + 1) % 4);
				d.call(t, shget, 90000, 300000, (t + 2) % 4);
			}
			d.leave(t, compute);
			d.call(t, lock, 1000 + 3000 * t);
			d.call(t, fence, 500);
		}
		d.barrier(barrier2);
		// Even ranks send to the next odd rank after extra work, so the receivers wait for them.
		for (int t = 0; t < 4; t += 2) {
			long sendStart = d.clock[t] + 30000;
			d.w.call(t + 1, recv, d.clock[t + 1], sendStart + 8000, t, 1);
			d.clock[t + 1] = sendStart + 8000;
			d.clock[t] = sendStart;
			d.call(t, send, 6000, t + 1, 1);
		}
		for (int t = 0; t < 4; t++) {
			d.call(t, isend, 1000, (t + 1) % 4, 2, 100 + t);
			d.call(t, irecv, 1000, (t + 3) % 4, 2, 200 + t);
			d.clock[t] += 5000;
			d.call(t, wait, 2000, 100 + t);
			d.call(t, wait, 4000, 200 + t);
			d.call(t, waitsync, 700, 300 + t);
		}
		d.barrier(allreduce);
		d.barrier(shbarrier);
		// Even threads free their scratch block, and thread 1 frees thread 0's table; the rest
		// is never freed.
		for (int t = 0; t < 4; t += 2) d.call(t, free, 1500, 0x20000 + t * 0x1000, 0);
		d.call(1, free, 1500, 0x10000, 0);
		for (int t = 0; t < 4; t++) {
			d.leave(t, main);
			d.clock[t] += 1000;
			d.leave(t, app);
		}
		return w;
	}

	public static void main(String[] args) throws IOException {
		build().write(args.length > 0 ? args[0] : "testdata/camel.par", true);
	}
}
