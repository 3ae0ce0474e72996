package edu.garvodor.hcs.ppw.analysis.adm;

/**
 * The kinds of bottleneck that the trace analysis finds, by ID.
 */
public class BottleneckPattern {
	/** A trace analysis entry for which no other thread's operation was found to blame. */
	public static final int NONE = 0;
	/** A receive that began before the matching send. */
	public static final int LATE_SENDER = 1;
	/** A send that began before the matching receive. */
	public static final int LATE_RECEIVER = 2;
	/** A barrier or collective that waited for the last thread to arrive. */
	public static final int WAIT_AT_GLOBAL_SYNC = 3;

	static final BottleneckPattern[] patterns = {
		new BottleneckPattern(NONE, "No bottleneck pattern found"),
		new BottleneckPattern(LATE_SENDER, "Late sender"),
		new BottleneckPattern(LATE_RECEIVER, "Late receiver"),
		new BottleneckPattern(WAIT_AT_GLOBAL_SYNC, "Wait at global synchronization"),
	};

	int id;
	String name;

	BottleneckPattern(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public static BottleneckPattern getPattern(int id) {
		return patterns[id];
	}

	public String getName() {
		return name;
	}
}
