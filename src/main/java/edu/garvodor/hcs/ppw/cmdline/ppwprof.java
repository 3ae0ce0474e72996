/*
 * Command-line tool that loads a PPW experiment file and prints its results as plain text, either
 * to standard output or to the file named by the output option. It checks the options and picks
 * its components: only the tree-table visualization by default, or every registered visualization
 * and analysis with the all option. It then opens the experiment, prints a header, runs each
 * text-capable analysis and prints every component's results. `finished` must call
 * `loadComponents` before `report`, because the lists that method fills are copied into `visArray`
 * and `analysisArray`, which `report` reads and then narrows.
 */
package edu.garvodor.hcs.ppw.cmdline;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.analysis.misc.MiscAnalyses;
import edu.garvodor.hcs.ppw.analysis.misc.MiscAnalysisInterface;
import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.ThreadData;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.vis.VisInterface;
import edu.garvodor.hcs.ppw.vis.VisUtilities;
import edu.garvodor.hcs.ppw.vis.Visualizations;
import edu.garvodor.hcs.ppw.vis.treetable.TreeTableVisualization;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

public class ppwprof extends CommandLineApplication
{
	/**
	 * Untyped lists that `loadComponents` replaces on each call; `finished` copies them into the
	 * typed arrays below.
	 */
	ArrayList loadedViz;
	ArrayList loadedAn;
	
	/**
	 * The arrays `report` and `generateReport` work on; `report` replaces `analysisArray` with
	 * only the analyses it actually ran.
	 */
	VisInterface[] visArray;
	MiscAnalysisInterface[] analysisArray;
	
	public ppwprof()
	{
		appName = "ppwprof";
		appDescription = "Analyze a PPW experiment file";
		appUsage = "[experiment.par]";
		noArgsImpliesHelp = true;
	}

	/**
	 * Of these flags, only output is declared with true in the third position, and it is the only
	 * one whose value is later read with `getFlagValue`.
	 */
	public void setup()
	{
		addArgument("s","summary",false,"Print only summary information (default: yes)");
		addArgument("l","long",false,"Long output");
		addArgument("o","output",true,"Output to file X instead of stdout");
		addArgument("p","prof",false,"Output profile information only (default: yes)");
		addArgument("a","all",false,"Output all visualizations and analyses");
		addArgument("t","tabs",false,"Use tabs for formatting output");
	}
	
	/**
	 * Gets the positional arguments left after flag parsing; with none, `file` stays null and is
	 * still handed on to `report`.
	 */
	public void finished(String[] args) throws IOException
	{
		String file = null;
		
		if (args.length == 1)
		{
			file = args[0];
		}
		else if (args.length > 1)
			error("Too many files given");
		
		boolean summaryFlag = getFlagSet("s");
		boolean longFlag = getFlagSet("l");
		boolean profFlag = getFlagSet("p");
		boolean allFlag = getFlagSet("a");
		boolean outFlag = getFlagSet("o");
		boolean tabsFlag = getFlagSet("t");
		
		// The summary flag is only checked here for conflicts; the prof flag is used for nothing
		// else.
		if (summaryFlag&&longFlag)
			error("Conflicting options --summary and --long");
		
		if (summaryFlag&&allFlag)
			error("Conflicting options --summary and --all");
		
		if (profFlag&&allFlag)
			error("Conflicting options --prof and --all");

		// Summary output is on unless the long flag is given, so summary mode is the default
		// whether or not the summary flag is set.
		boolean wantSummary = true;
		if (longFlag)
			wantSummary = false;
		
		PrintStream out = System.out;

		if (outFlag)
		{
			String where = getFlagValue("o");
			out = new PrintStream(new FileOutputStream(where));
		}

		boolean profOnly = true;
		if (allFlag)
			profOnly = false;
		
		// Must run before the two copy loops, since it creates the lists they read.
		loadComponents(profOnly);
		
		int numLoaded = loadedViz.size();
		visArray = new VisInterface[numLoaded];
		for(int i=0;i<numLoaded;i++)
		{
			visArray[i] = (VisInterface)loadedViz.get(i);
		}
		
		int numAnLoaded = loadedAn.size();
		analysisArray = new MiscAnalysisInterface[numAnLoaded];
		for(int i=0;i<numAnLoaded;i++)
		{
			analysisArray[i] = (MiscAnalysisInterface)loadedAn.get(i);
		}
		
		// The finally block closes the output file even if `report` throws; standard output is
		// never closed.
		try
		{
			report(file,out,wantSummary,tabsFlag);
		}
		finally
		{
			if (outFlag)
				out.close();
		}
		// `PrintStream` does not throw on write failures, so `checkError` after close is the only
		// place they surface.
		if (outFlag && out.checkError())
			error("Cannot write "+getFlagValue("o"));
	}
	
	public static void main(String[] args) throws Exception
	{
		new ppwprof().handleMain(args);
	}

	/**
	 * Progress text always goes to standard output, even when results go to a file. In
	 * profile-only mode the analysis list stays empty. Otherwise each registered class is built
	 * with its no-argument constructor, and one that fails is reported on standard error and left
	 * out, so the lists can be shorter than the registries.
	 */
	void loadComponents(boolean profOnly)
	{
	    System.out.print("Loading components...");
	    System.out.flush();

	    if (profOnly)
		{
			loadedViz = new ArrayList();
			loadedAn = new ArrayList();
			
			loadedViz.add(new TreeTableVisualization());
		}
		else
		{
			Class[] allvis = Visualizations.getVisualizations();
			int numVis = allvis.length;
		    loadedViz = new ArrayList();
		    for(int i=0;i<numVis;i++)
		    {
		    	try
		    	{
		    		VisInterface vi = (VisInterface)allvis[i].newInstance();
		    		loadedViz.add(vi);
		    	}
				catch (InstantiationException e)
				{
		    		System.err.println("Error loading visualization:");
		    		e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					System.err.println("Error loading visualization:");
		    		e.printStackTrace();
				}
		    }
		    
		    Class[] allan = MiscAnalyses.getAnalyses();
			int numAn = allan.length;
		    loadedAn = new ArrayList();
		    for(int i=0;i<numAn;i++)
		    {
		    	try
		    	{
		    		MiscAnalysisInterface ai = (MiscAnalysisInterface)allan[i].newInstance();
		    		loadedAn.add(ai);
		    	}
				catch (InstantiationException e)
				{
		    		System.err.println("Error loading analysis:");
		    		e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					System.err.println("Error loading analysis:");
		    		e.printStackTrace();
				}
		    }
		}
		System.out.println(" done.");
		System.out.flush();
	}
	
	/**
	 * Prints at most `numToPrint` dots as progress advances. `printed` only grows and is never
	 * reset, and `report` passes one instance to every analysis.
	 */
	class PPWProfProgressMonitor implements ProgressInterface
	{
		PrintStream out;
		int max;
		
		final int numToPrint = 10;
		int printed;
		
		public PPWProfProgressMonitor(PrintStream out)
		{
			this.out = out;
			this.max = 100;
			this.printed = 0;
		}
		
		public void setMaximum(int max)
		{
			this.max = max;
		}
		
		public void setProgress(int progress)
		{
			// Converts progress to a share of `max`, then prints dots until `printed` catches up;
			// for example, max 200 and progress 50 give 0.25, so t is 2 and the dots are topped up
			// to two.
			float pct = (float)progress / (float)max;
			int t = (int)(pct*numToPrint);
			while (t > printed)
			{
				printed++;
				out.print(".");
				out.flush();
			}
		}
		
		/**
		 * Incremental progress and notes are ignored, and `isCanceled` is always false.
		 */
		public void increaseProgress(int progress_value)
		{
			
		}
		
		public void setNote(String note)
		{
			
		}
		
		public boolean isCanceled()
		{
			return false;
		}
		
		public void done()
		{
			// Prints the remaining dots so a finished task always shows `numToPrint` dots in
			// total.
			while (numToPrint > printed)
			{
				printed++;
				out.print(".");
				out.flush();
			}
		}
	}
	
	/**
	 * Reads the experiment with summed aggregation. It sets up each text-capable visualization on
	 * the loaded data, runs the text-capable analyses with progress dots, then prints everything
	 * through `generateReport`.
	 */
	public void report(String file, PrintStream dest, boolean wantSummary, boolean useTabs) throws IOException
	{
		PARFile parfile = null;
		try
		{
			parfile = new PARFile(null,file,DerivedStatData.AGGREGATE_SUM);
		}
		catch (IOException e)
		{
			// With no file given, PARFile's message says so.
			error((file == null ? "" : "Cannot read "+file+": ")+e.getMessage());
		}
		HighLevelPDM pdm = parfile.getHighLevelPDM();
		boolean hasTrace = pdm.hasTraceRecords();
		
		generateReportHeader(dest,pdm,wantSummary,useTabs);
		
		for(int i=0;i<visArray.length;i++)
		{
			if (visArray[i].isTextVersionAvailable())
				visArray[i].initPDM(pdm,null);
		}
		
		PPWProfProgressMonitor prog = new PPWProfProgressMonitor(dest);
		ArrayList analyzedList = new ArrayList();
		for(int i=0;i<analysisArray.length;i++)
		{
			if (analysisArray[i].isTextVersionAvailable())
			{
				boolean doIt = true;
				// A trace analysis runs only if the experiment has trace records; otherwise a
				// Skipped line is printed instead.
				if (!hasTrace&&analysisArray[i].isTraceAnalysis())
				{
					doIt = false;
				}
				
				if (doIt)
				{
					dest.print("Doing "+analysisArray[i].getAnalysisName());
					analysisArray[i].analyze(prog,pdm);
					dest.println(" done");
					dest.println();
					analyzedList.add(analysisArray[i]);
				} else {
					dest.println("Skipped "+analysisArray[i].getAnalysisName()+", no trace records available");
				}
			}
		}
		
		// Keeps only the analyses that ran, in their original order, so skipped ones and those
		// without a text version are not printed.
		MiscAnalysisInterface[] newAnalysisArray = new MiscAnalysisInterface[analyzedList.size()];
		for(int i=0;i<analyzedList.size();i++)
		{
			newAnalysisArray[i] = (MiscAnalysisInterface)analyzedList.get(i);
		}
		analysisArray = newAnalysisArray;
		
		generateReport(dest,visArray,analysisArray,wantSummary,useTabs);
	}
	
	/**
	 * In summary mode this prints only the file name, the generation time and a rule; long mode
	 * adds the date, the per-thread host and pid list, the executable, the arguments and whether
	 * trace records exist.
	 */
	public static void generateReportHeader(PrintStream dest, HighLevelPDM pdm, boolean wantSummary, boolean useTabs)
	{
		String sText = "";
		if (wantSummary)
			sText = "summary ";
		dest.println("PPW "+sText+"report for "+pdm.getLoadedFilename());
		dest.println("  generated on "+new Date().toString());
		VisUtilities.drawLine(dest,80);
		if (!wantSummary)
		{
			dest.println("Experiment date: "+pdm.getDate());
			dest.println("Number of nodes: "+pdm.getThreads());
			ArrayList th = pdm.getSortedThreadList();
			for(int i=0;i<th.size();i++)
			{
				ThreadData td = (ThreadData)th.get(i);
				dest.println(" "+td.getRank()+": "+td.getHostname()+" (pid "+td.getPid()+")");
			}
			dest.println("Path to executable: "+pdm.getExecutableFullPath());
			dest.println("Command-line arguments: "+pdm.getCommandlineArguments());
			dest.print("Trace records available? ");
			dest.print((pdm.hasTraceRecords() ? "Yes" : "No"));
			dest.println();
			VisUtilities.drawLine(dest,80);
		}
		dest.println();
	}
	
	/**
	 * Prints all visualizations first, then all analyses, each under a titled heading and at
	 * indent level 1.
	 */
	public static void generateReport(PrintStream dest, VisInterface[] visArray, MiscAnalysisInterface[] analysisArray, boolean wantSummary, boolean useTabs)
	{
		for(int i=0;i<visArray.length;i++)
		{
			dest.println("Visualization: "+visArray[i].getVisName());
			dest.println();
			if (visArray[i].isTextVersionAvailable())
				visArray[i].printResults(dest,1,wantSummary,useTabs);
			else
				dest.println(" (text version of visualization not available)");
			dest.println();
		}
		
		for(int i=0;i<analysisArray.length;i++)
		{
			dest.println("Analysis: "+analysisArray[i].getAnalysisName());
			dest.println();
			if (analysisArray[i].isTextVersionAvailable())
			{
				analysisArray[i].printResults(dest,1,wantSummary,useTabs);
			}
			else
			{
				dest.println();
				dest.println(" (text version of analysis not available)");
			}
			dest.println();
		}
	}

}
