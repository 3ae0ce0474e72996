/*
 * Decodes one body type entry from a DataInputStream: a length-prefixed name, then an int record
 * size.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.BodytypeData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWBodytypeData implements BodytypeData {
	String name;
	int rec_size;

	void fromInputStream(DataInputStream dis) throws IOException {
		int tmplenname;

		/* read name */
		/*  read length */
		tmplenname = dis.readInt();
		if (tmplenname>65535 || tmplenname<0)
			throw new IOException("Data stream said it had string of length "+tmplenname+", it is corrupted");
		/*  read string */
		if (tmplenname > 0) {
			// The length counts a trailing terminator byte: a length of 6 keeps 5 name bytes, and
			// readByte skips the sixth. A length of 0 leaves name untouched.
			byte[] tmpname = new byte[tmplenname - 1];
			dis.readFully(tmpname);
			name = new String(tmpname);
			dis.readByte();
		}

		rec_size = dis.readInt();
	}
}
