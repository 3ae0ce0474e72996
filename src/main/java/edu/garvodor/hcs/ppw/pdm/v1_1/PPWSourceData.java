package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.SourceData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWSourceData implements SourceData {
	int operation_id, callsite_id;

	/**
	 * Two ints: the operation ID, then the callsite ID (below 0 for none).
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		operation_id = dis.readInt();
		callsite_id = dis.readInt();
	}
}
