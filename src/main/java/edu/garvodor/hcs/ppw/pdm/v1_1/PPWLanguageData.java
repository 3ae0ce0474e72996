/*
 * Decodes a language entry's name from an int length prefix; a length outside 0..65535 throws
 * IOException.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import edu.garvodor.hcs.ppw.pdm.LanguageData;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWLanguageData implements LanguageData {
	String name;

	void fromInputStream(DataInputStream dis) throws IOException {
		int tmplenname;

		/* read name */
		/*  read length */
		tmplenname = dis.readInt();
		if (tmplenname>65535 || tmplenname<0)
			throw new IOException("Data stream said it had string of length "+tmplenname+", it is corrupted");
		/*  read string */
		if (tmplenname > 0) {
			// A length of 0 leaves name untouched; otherwise the string keeps one byte fewer than
			// the length, and the final byte is read and dropped.
			byte[] tmpname = new byte[tmplenname - 1];
			dis.readFully(tmpname);
			name = new String(tmpname);
			dis.readByte();
		}
	}
}
