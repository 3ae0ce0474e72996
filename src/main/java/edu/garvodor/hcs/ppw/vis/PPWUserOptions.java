package edu.garvodor.hcs.ppw.vis;

import edu.garvodor.hcs.ppw.pdm.DerivedStatData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>
 * The user's choices for the Options menu and the list of recently opened files.
 * Each option key has a fixed list of values, and its current value is always one
 * of them; a new object holds the defaults, the first value of each list.
 * </p>
 * <ul>
 * <li>"total_display_method" (Time values): "Absolute", or "Percentage of total"
 * to show each time as a share of the whole run's time;</li>
 * <li>"time_units": "Automatic" to pick the unit by the size of each value,
 * "Seconds", "Seconds (scientific)", "Milliseconds" or "Microseconds";</li>
 * <li>"count_units": "Plain", "Thousands" or "Millions";</li>
 * <li>"aggregation_method": how the threads' values are combined, "Sum", "Average",
 * "Minimum" or "Maximum" (see {@link #getAggregationMethod()}).</li>
 * </ul>
 */
public class PPWUserOptions
{
	static final String[] keys = {
		"total_display_method", "time_units", "count_units", "aggregation_method"
	};
	static final String[][] values = {
		{ "Absolute", "Percentage of total" },
		{ "Automatic", "Seconds", "Seconds (scientific)", "Milliseconds", "Microseconds" },
		{ "Plain", "Thousands", "Millions" },
		{ "Sum", "Average", "Minimum", "Maximum" }
	};
	/** The DerivedStatData constants, in the order of the aggregation_method values. */
	static final int[] aggregationMethods = {
		DerivedStatData.AGGREGATE_SUM, DerivedStatData.AGGREGATE_AVERAGE,
		DerivedStatData.AGGREGATE_MIN, DerivedStatData.AGGREGATE_MAX
	};

	/** The current value of each key. */
	HashMap current = new HashMap();
	/** Recently opened files: absolute paths or URLs, most recent first. */
	Vector mruList = new Vector();

	public PPWUserOptions()
	{
		for (int i=0; i<keys.length; i++)
			current.put(keys[i], values[i][0]);
	}

	/** Returns the values the key can take, or null for an unknown key. */
	public String[] getOptions(String key)
	{
		for (int i=0; i<keys.length; i++) {
			if (keys[i].equals(key))
				return values[i];
		}
		return null;
	}

	/** Returns the current value of the key. */
	public String getOption(String key)
	{
		return (String)current.get(key);
	}

	/**
	 * Sets the current value of the key; a value that is not among the key's values
	 * is ignored, so the current value stays one of them.
	 */
	public void setOption(String key, String value)
	{
		String[] opts = getOptions(key);
		for (int i=0; opts != null && i<opts.length; i++) {
			if (opts[i].equals(value))
				current.put(key, value);
		}
	}

	public String getTimeUnits()
	{
		return getOption("time_units");
	}

	/** Returns the DerivedStatData constant of the current aggregation method. */
	public int getAggregationMethod()
	{
		String[] opts = getOptions("aggregation_method");
		int i = 0;
		while (!opts[i].equals(getOption("aggregation_method")))
			i++;
		return aggregationMethods[i];
	}

	/**
	 * Returns the unit that times are shown in: "s", "ms" or "us". With "Automatic",
	 * it is picked by the size of the given time in nanoseconds.
	 */
	public String getTimeUnit(long ns)
	{
		String tu = getTimeUnits();
		if (tu.equals("Milliseconds") || (tu.equals("Automatic") && ns <= 500000000 && ns > 500000))
			return "ms";
		if (tu.equals("Microseconds") || (tu.equals("Automatic") && ns <= 500000))
			return "us";
		return "s";
	}

	/** Returns the time in nanoseconds in the unit "s", "ms" or "us". */
	public static double toUnit(long ns, String unit)
	{
		if (unit.equals("ms"))
			return ns * 0.000001;
		if (unit.equals("us"))
			return ns * 0.001;
		return ns * 0.000000001;
	}

	/** Returns the list of recently opened files, a Vector of String that the GUI keeps up to date. */
	public Vector getMRUList()
	{
		return mruList;
	}

	/** Puts the file first in the list of recent files, which keeps the last 10. */
	public void addRecentFile(String absPathOrURL)
	{
		mruList.remove(absPathOrURL);
		mruList.add(0, absPathOrURL);
		if (mruList.size() > 10)
			mruList.setSize(10);
	}

	/** The file in the user's home directory that the options and recent files are saved in. */
	static File getOptionsFile()
	{
		return new File(System.getProperty("user.home"), ".ppw.properties");
	}

	/** Reads the options and recent files saved by the last run, if any. */
	public void load()
	{
		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(getOptionsFile());
			p.load(in);
			in.close();
		} catch (IOException e) {
			return;
		}
		for (int i=0; i<keys.length; i++)
			setOption(keys[i], p.getProperty(keys[i]));
		mruList.clear();
		for (int i=0; p.getProperty("mru." + i) != null; i++)
			mruList.add(p.getProperty("mru." + i));
	}

	/** Saves the options and recent files for the next run. */
	public void save()
	{
		Properties p = new Properties();
		for (int i=0; i<keys.length; i++)
			p.setProperty(keys[i], getOption(keys[i]));
		for (int i=0; i<mruList.size(); i++)
			p.setProperty("mru." + i, (String)mruList.get(i));
		try {
			FileOutputStream out = new FileOutputStream(getOptionsFile());
			p.store(out, "PPW options");
			out.close();
		} catch (IOException e) {
			System.err.println("Cannot save the options to " + getOptionsFile() + ": " + e.getMessage());
		}
	}
}
