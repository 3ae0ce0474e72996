package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.pdm.OperationtypeData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWOperationtypeData implements OperationtypeData {
	String name;
	int bodytype_id;

	/**
	 * The name string, then the body type ID (below 0 for no body).
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		name = FileUtilities.readStringFromInputStream(dis);
		bodytype_id = dis.readInt();
	}
}
