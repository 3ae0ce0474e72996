package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.pdm.StaticarrayData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWStaticarrayData implements StaticarrayData {
	String name, size_expression;
	int block_size, element_size;

	/**
	 * Two strings, the name and the element-count expression (e.g. "4*THREADS"), then two ints,
	 * the block size and the element size in bytes.
	 */
	void fromInputStream(DataInputStream dis) throws IOException {
		name = FileUtilities.readStringFromInputStream(dis);
		size_expression = FileUtilities.readStringFromInputStream(dis);
		block_size = dis.readInt();
		element_size = dis.readInt();
	}
}
