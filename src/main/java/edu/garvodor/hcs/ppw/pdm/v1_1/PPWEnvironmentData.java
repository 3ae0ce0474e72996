/*
 * Decodes the environment entry: a long date, then four length-prefixed strings in fixed order
 * (env, working directory, command line and full path). Each string uses the same encoding: an int
 * length that includes one trailing terminator byte, followed by that many bytes.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

import java.io.DataInputStream;
import java.io.IOException;

abstract class PPWEnvironmentData {
	long date;
	String env, working_dir, commandline, fullpath;

	void fromInputStream(DataInputStream dis) throws IOException {
		int tmplenenv;
		int tmplenworking_dir;
		int tmplencommandline;
		int tmplenfullpath;

		date = dis.readLong();

		/* read env */
		/*  read length */
		tmplenenv = dis.readInt();
		// A length outside 0..65535 is treated as corruption and aborts the whole read with an
		// IOException; fields read before it stay set.
		if (tmplenenv>65535 || tmplenenv<0)
			throw new IOException("Data stream said it had string of length "+tmplenenv+", it is corrupted");
		/*  read string */
		if (tmplenenv > 0) {
			// For length n, the first n-1 bytes form the string in the platform default charset,
			// and the readByte after it consumes the terminator. A zero length reads nothing and
			// leaves env as it was.
			byte[] tmpenv = new byte[tmplenenv - 1];
			dis.readFully(tmpenv);
			env = new String(tmpenv);
			dis.readByte();
		}

		/* read working_dir */
		/*  read length */
		tmplenworking_dir = dis.readInt();
		if (tmplenworking_dir>65535 || tmplenworking_dir<0)
			throw new IOException("Data stream said it had string of length "+tmplenworking_dir+", it is corrupted");
		/*  read string */
		if (tmplenworking_dir > 0) {
			byte[] tmpworking_dir = new byte[tmplenworking_dir - 1];
			dis.readFully(tmpworking_dir);
			working_dir = new String(tmpworking_dir);
			dis.readByte();
		}

		/* read commandline */
		/*  read length */
		tmplencommandline = dis.readInt();
		if (tmplencommandline>65535 || tmplencommandline<0)
			throw new IOException("Data stream said it had string of length "+tmplencommandline+", it is corrupted");
		/*  read string */
		if (tmplencommandline > 0) {
			byte[] tmpcommandline = new byte[tmplencommandline - 1];
			dis.readFully(tmpcommandline);
			commandline = new String(tmpcommandline);
			dis.readByte();
		}

		/* read fullpath */
		/*  read length */
		tmplenfullpath = dis.readInt();
		if (tmplenfullpath>65535 || tmplenfullpath<0)
			throw new IOException("Data stream said it had string of length "+tmplenfullpath+", it is corrupted");
		/*  read string */
		if (tmplenfullpath > 0) {
			byte[] tmpfullpath = new byte[tmplenfullpath - 1];
			dis.readFully(tmpfullpath);
			fullpath = new String(tmpfullpath);
			dis.readByte();
		}
	}
}
