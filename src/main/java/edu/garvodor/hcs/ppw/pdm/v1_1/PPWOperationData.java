package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.pdm.OperationData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWOperationData implements OperationData {
	int language_id;
	String name;
	int callsite_id;
	int operationtype_id;

	/**
	 * An int, a string, then two ints, in the order of the getters.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		language_id = dis.readInt();
		name = FileUtilities.readStringFromInputStream(dis);
		callsite_id = dis.readInt();
		operationtype_id = dis.readInt();
	}
}
