package edu.garvodor.hcs.ppw;

/**
 * The version of this program, as shown in the About dialog and written into exported files.
 */
public class PPWVersion
{
	static final String VERSION = "2.2";

	public static String getVersion()
	{
		return VERSION;
	}
}
