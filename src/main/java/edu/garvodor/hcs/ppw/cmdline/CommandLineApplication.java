package edu.garvodor.hcs.ppw.cmdline;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the command-line programs: options with a short and a long name, an option value, help
 * and error messages. A subclass sets the fields below, adds its options in setup and does its
 * work in finished with the arguments that are not options.
 */
public abstract class CommandLineApplication
{
	protected String appName = "";
	protected String appDescription = "";
	protected String appUsage = "";
	/** Print the help when the program is run without arguments. */
	protected boolean noArgsImpliesHelp;

	ArrayList options = new ArrayList();
	/** The short names of the options given, each with its value, or "" for an option without one. */
	HashMap flags = new HashMap();

	/**
	 * Thrown by error() to end the program with its message.
	 */
	static class CommandLineError extends RuntimeException
	{
		CommandLineError(String msg)
		{
			super(msg);
		}
	}

	static class Option
	{
		String shortName, longName, help;
		boolean takesValue;
	}

	/** Adds the options with addArgument. */
	public abstract void setup();

	/** Does the work, once the options are parsed; args are the arguments that are not options. */
	public abstract void finished(String[] args) throws IOException;

	public void addArgument(String shortName, String longName, boolean takesValue, String help)
	{
		Option o = new Option();
		o.shortName = shortName;
		o.longName = longName;
		o.takesValue = takesValue;
		o.help = help;
		options.add(o);
	}

	public boolean getFlagSet(String shortName)
	{
		return flags.containsKey(shortName);
	}

	public String getFlagValue(String shortName)
	{
		return (String)flags.get(shortName);
	}

	/** Ends the program with the message; it does not return. */
	public void error(String msg)
	{
		throw new CommandLineError(msg);
	}

	void printHelp(PrintStream out)
	{
		out.println(appName+": "+appDescription);
		out.println("Usage: "+appName+" [options] "+appUsage);
		out.println("Options:");
		for (int i = 0; i < options.size(); i++)
		{
			Option o = (Option)options.get(i);
			String names = "-"+o.shortName+", --"+o.longName+(o.takesValue ? " X" : "");
			out.println("  "+String.format("%-20s", names)+" "+o.help);
		}
		out.println("  "+String.format("%-20s", "-h, --help")+" Print this help");
	}

	/**
	 * Parses the arguments and runs finished. Returns 0, or 1 after printing an error message.
	 */
	public int run(String[] args) throws IOException
	{
		setup();
		if (args.length == 0 && noArgsImpliesHelp)
		{
			printHelp(System.out);
			return 0;
		}
		try
		{
			ArrayList rest = new ArrayList();
			for (int i = 0; i < args.length; i++)
			{
				String a = args[i];
				if (a.equals("-h") || a.equals("--help"))
				{
					printHelp(System.out);
					return 0;
				}
				if (!a.startsWith("-") || a.length() < 2)
				{
					rest.add(a);
					continue;
				}
				Option found = null;
				for (int j = 0; j < options.size(); j++)
				{
					Option o = (Option)options.get(j);
					if (a.equals("-"+o.shortName) || a.equals("--"+o.longName))
						found = o;
				}
				if (found == null)
					error("Unknown option "+a);
				String value = "";
				if (found.takesValue)
				{
					if (++i >= args.length)
						error("Option "+a+" needs a value");
					value = args[i];
				}
				flags.put(found.shortName, value);
			}
			finished((String[])rest.toArray(new String[rest.size()]));
		}
		catch (CommandLineError e)
		{
			System.err.println(appName+": "+e.getMessage());
			System.err.println("Try '"+appName+" --help' for more information.");
			return 1;
		}
		return 0;
	}

	/** Runs the program and exits with status 1 after an error. */
	public void handleMain(String[] args) throws IOException
	{
		if (run(args) != 0)
			System.exit(1);
	}
}
