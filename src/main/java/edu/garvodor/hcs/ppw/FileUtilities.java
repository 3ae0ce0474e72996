package edu.garvodor.hcs.ppw;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Helpers for file names and for the string encoding of PAR files: an int length that counts one
 * trailing zero byte, then the text bytes and that byte. Length 0 stands for null.
 */
public class FileUtilities
{
	/**
	 * Strips the directories from a path, so "/a/b/foo.c" gives "foo.c". Null gives null.
	 */
	public static String basename(String path)
	{
		if (path == null)
			return null;
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}

	/**
	 * Reads a string written by writeStringToOutputStream; a length outside 0..65535 throws
	 * IOException.
	 */
	public static String readStringFromInputStream(DataInput dis) throws IOException
	{
		int len = dis.readInt();
		if (len>65535 || len<0)
			throw new IOException("Data stream said it had string of length "+len+", it is corrupted");
		if (len == 0)
			return null;
		byte[] buf = new byte[len - 1];
		dis.readFully(buf);
		dis.readByte();
		return new String(buf);
	}

	public static void writeStringToOutputStream(DataOutput dos, String s) throws IOException
	{
		if (s == null)
		{
			dos.writeInt(0);
			return;
		}
		byte[] buf = s.getBytes();
		dos.writeInt(buf.length + 1);
		dos.write(buf);
		dos.writeByte(0);
	}
}
