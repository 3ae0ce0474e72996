/*
 * Decodes a call site as three ints read in this order: file ID, line, column. The read order must
 * match the stream layout.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.CallsiteData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWCallsiteData implements CallsiteData {
	int file_id;
	int line, col;

	void fromInputStream(DataInputStream dis) throws IOException {
		file_id = dis.readInt();
		line = dis.readInt();
		col = dis.readInt();
	}
}
