package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.pdm.ThreadData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWThreadData implements ThreadData {
	int rank, pid;
	String hostname;

	/**
	 * Two ints, rank and pid, then the host name string.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		rank = dis.readInt();
		pid = dis.readInt();
		hostname = FileUtilities.readStringFromInputStream(dis);
	}
}
