/*
 * Writes a `HighLevelPDM` profile as a CUBE 2.0 XML file: metric definitions, then the program
 * section (modules, regions, call sites and the call tree), then locations, then one severity
 * matrix per declared metric. Call-tree node ids are assigned in pre-order by `dumpTree`, and
 * `dumpTreeValues` walks the tree in the same order, so each severity row matches its `cnode`.
 * Progress is reported in quarters, with 100 and done only after a successful write.
 */
package edu.garvodor.hcs.ppw.exports;

import edu.garvodor.hcs.ppw.FileUtilities;
import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.CallsiteData;
import edu.garvodor.hcs.ppw.pdm.FilenameData;
import edu.garvodor.hcs.ppw.pdm.MetricData;
import edu.garvodor.hcs.ppw.pdm.OperationData;
import edu.garvodor.hcs.ppw.pdm.SourceData;
import edu.garvodor.hcs.ppw.pdm.StatData;
import edu.garvodor.hcs.ppw.pdm.ThreadData;
import edu.garvodor.hcs.ppw.pdm.highlevel.CallTree;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * The converter writes a single file and needs no trace records.
 */
public class CUBEProfileConverter implements ConverterInterface
{
	public String getConverterID()
	{
		return "cube";
	}
	
	public String getDescription()
	{
		return "CUBE profile (KOJAK)";
	}
	
	public String getExtension()
	{
		return "cube";
	}
	
	public boolean isOutputADirectory()
	{
		return false;
	}

	public boolean requiresTrace()
	{
		return false;
	}
	
	public void convert(ProgressInterface prog, HighLevelPDM pdm, String destFile) throws IOException
	{
		PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(destFile)));
		
		prog.setMaximum(100);
		
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println("<cube version=\"2.0\">");
		pw.println("  <attr key=\"CUBE_CT_AGGR\" value=\"SUM\"/>");
		pw.println("  <doc>none</doc>");
		
		// metrics
		pw.println("  <behavior>");
			
		int mets = pdm.getMetrics();
		
		// Metric id 0 is always wall-clock time in seconds, filled from exclusive time in the
		// severity section.
		pw.println("    <metric id=\"0\">");
		pw.println("      <name><![CDATA[Time]]></name>");
		pw.println("      <uom>sec</uom>");
		pw.println("      <url>http://profiler.example</url>");
		pw.println("      <descr><![CDATA[Wallclock time]]></descr>");
		pw.println("    </metric>");
		
		// Only metrics with a counter index get a definition, with id i+1, so ids can have gaps;
		// for example, counters at metric indexes 0 and 2 become ids 1 and 3. The severity loop
		// skips metrics by the same rule.
		for(int i=0;i<mets;i++)
		{
			MetricData md = pdm.getMetric(i);
			if (md.getCounterIndex() >= 0)
			{
				pw.println("    <metric id=\""+(i+1)+"\">");
				pw.println("      <name><![CDATA["+md.getName()+"]]></name>");
				if (md.getCounterIndex() >= 0)
					pw.println("      <uom>occ</uom>");
				else
					pw.println("      <uom>sec</uom>");
				pw.println("      <url>http://profiler.example</url>");
				pw.println("      <descr><![CDATA["+md.getName()+"]]></descr>");
				pw.println("    </metric>");
			}
		}
		
		pw.println("  </behavior>");
			
		prog.setProgress(25);
		
		// program
		pw.println("  <program>");
		
		// Module ids 0 to 2 are fixed, so file modules start at 3.
		pw.println("    <module id=\"0\"><name>User</name></module>");
		pw.println("    <module id=\"1\"><name>SHMEM</name></module>");
		pw.println("    <module id=\"2\"><name>UPC</name></module>");
		
		int filenames = pdm.getFilenames();
		HashMap fileMap = new HashMap();
		int lastModId = 3;
		// Maps each filename index to a module id; since the indexes are distinct, filename i gets
		// module i+3. The name is the basename, so two paths with the same basename give two
		// modules with the same name.
		for(int i=0;i<filenames;i++)
		{
			FilenameData fd = pdm.getFilename(i);
			int key = i;
			if (key >= 0)
			{
				Integer iKey = new Integer(key);
				if (!fileMap.containsKey(iKey))
				{
					fileMap.put(iKey,new Integer(lastModId));
					pw.print("    <module id=\""+lastModId+"\">");
					pw.print("<name><![CDATA["+(FileUtilities.basename(fd.getName()))+"]]></name>");
					pw.print("</module>");
					pw.println();
					lastModId++;
				}
			}
		}
		
		int regs = pdm.getOperations();
		for(int i=0;i<regs;i++)
		{
			OperationData od = pdm.getOperation(i);
			String desc = od.getName();
			
			// Regions default to module 0 with line -1. A name containing "upc" (checked first) or
			// "shmem" overrides the callsite's file module with 2 or 1; the match is a
			// case-sensitive substring, so "upc_memget" gets module 2.
			int mod = 0;
			int lineNumber = -1;
			int csID = od.getCallsiteID();
			if (csID >= 0)
			{
				CallsiteData cd = pdm.getCallsite(csID);
				lineNumber = cd.getLine();
				Integer key = new Integer(cd.getFilenameID());
				if (fileMap.containsKey(key))
				{
					mod = ((Integer)(fileMap.get(key))).intValue();
				}
			}
			
			// Region ids are operation indexes, which is what each `csite` `callee` refers to.
			pw.println("    <region id=\""+i+"\">");
			pw.println("      <name><![CDATA["+desc+"]]></name>");
			if (desc.indexOf("upc") >= 0)
				pw.println("      <mod>2</mod>");
			else if (desc.indexOf("shmem") >= 0)
				pw.println("      <mod>1</mod>");
			else
				pw.println("      <mod>"+mod+"</mod>");
			pw.println("      <begin>"+lineNumber+"</begin>");
			pw.println("      <end>"+lineNumber+"</end>");
			pw.println("      <url></url>");
			pw.println("      <descr><![CDATA["+desc+"]]></descr>");
			pw.println("    </region>");
		}
		
		int sources = pdm.getSources();
		// Each source becomes a `csite` whose id is its index, and `dumpTree` links nodes to these
		// ids through the stat's source ID.
		for(int i=0;i<sources;i++)
		{
			SourceData sd = pdm.getSource(i);
			int line = -1;
			
			int csID = sd.getCallsiteID();
			int mod = 0;
			if (csID >= 0)
			{
				CallsiteData cd = pdm.getCallsite(csID);
				line = cd.getLine();
				Integer key = new Integer(cd.getFilenameID());
				if (fileMap.containsKey(key))
				{
					mod = ((Integer)(fileMap.get(key))).intValue();
				}
			}

			pw.println("    <csite id=\""+i+"\">");
			pw.println("      <line>"+line+"</line>");
			pw.println("      <mod>"+mod+"</mod>");
			pw.println("      <callee>"+sd.getOperationID()+"</callee>");
			pw.println("    </csite>");
		}
		
		// The root node is not written; each of its children becomes a top-level `cnode`, with the
		// next free id passed through each call.
		CallTree ct = pdm.getCalltree();
		int cnodeid = 0;
		
		for(int i=0;i<ct.getChildren();i++)
		{
			CallTree c = ct.getChild(i);
			cnodeid = dumpTree(pw,pdm,c,cnodeid,4);
		}

		pw.println("  </program>");
		
		prog.setProgress(50);
				
		// locations
		
		pw.println("  <locations>");
		// Thread i gets node locid 1+3i, process 2+3i and thread 3+3i under the single machine 0,
		// and each thread rank is written as 0.
		int locid = 0;
		pw.println("    <machine locid=\""+locid+"\">");
		locid++;
		pw.println("      <name>Nodes</name>");
		int threads = pdm.getThreads();
		for(int i=0;i<threads;i++)
		{
			ThreadData td = pdm.getThread(i);
			pw.println("      <node locid=\""+locid+"\">");
			locid++;
			pw.println("        <name>"+td.getHostname()+"</name>");
			pw.println("        <process locid=\""+locid+"\">");
			locid++;
			pw.println("          <name></name>");
			pw.println("          <rank>"+td.getRank()+"</rank>");
			pw.println("          <thread locid=\""+locid+"\">");
			locid++;
			pw.println("            <name></name>");
			pw.println("            <rank>"+0+"</rank>");
			pw.println("          </thread>");
			pw.println("        </process>");
			pw.println("      </node>");
		}
		pw.println("    </machine>");
		pw.println("  </locations>");
		
		prog.setProgress(75);
		
		// severity
		
		pw.println("  <severity>");
		// Starting at -1 writes the time matrix (id 0) first. `cnodeid` is reset for each matrix
		// so the row ids repeat `dumpTree`'s numbering.
		for(int i=-1;i<mets;i++)
		{
			if (i >= 0 && pdm.getMetric(i).getCounterIndex() < 0)
				continue; // no <metric> was declared for it
			pw.println("    <matrix metricid=\""+(i+1)+"\">");
			int ctrIndex = -1;
			if (i >= 0)
			{
				MetricData md = pdm.getMetric(i);
				ctrIndex = md.getCounterIndex();
			}
			cnodeid = 0;
			for(int j=0;j<ct.getChildren();j++)
				cnodeid = dumpTreeValues(pw,pdm,ct.getChild(j),cnodeid,ctrIndex);
			pw.println("    </matrix>");
		}
		pw.println("  </severity>");		
		
		pw.println("</cube>");		
		
		// `PrintWriter` does not throw, so `checkError` after close is what turns a failed write
		// into an exception.
		pw.close();
		if (pw.checkError())
			throw new IOException("Cannot write "+destFile);
		
		prog.setProgress(100);
		prog.done();
	}
	
	/**
	 * Numbers nodes in pre-order and returns the next unused id; for a child A with children B and
	 * C, A gets 0, B 1, C 2, and the method returns 3. Children are indented two spaces deeper.
	 */
	int dumpTree(PrintWriter pw, HighLevelPDM pdm, CallTree tree, int cnodeid, int indlevel)
	{
		StatData sd = tree.getStat();
		int srcID = sd.getSourceID();
		for(int i=0;i<indlevel;i++)
			pw.print(" ");
		pw.println("<cnode id=\""+cnodeid+"\" csiteId=\""+srcID+"\">");
		cnodeid++;
		
		for(int i=0;i<tree.getChildren();i++)
		{
			cnodeid = dumpTree(pw,pdm,tree.getChild(i),cnodeid,indlevel+2);
		}
		
		for(int i=0;i<indlevel;i++)
			pw.print(" ");
		pw.println("</cnode>");
		
		return cnodeid;
	}

	/**
	 * Writes one row per node, with one exclusive value per thread index from 0 to thread count
	 * minus 1, then recurses in the same pre-order as `dumpTree`. A thread with no stat for the
	 * node gets 0.0.
	 */
	int dumpTreeValues(PrintWriter pw, HighLevelPDM pdm, CallTree tree, int cnodeid, int ctrIndex)
	{
		pw.println("      <row cnodeid=\""+cnodeid+"\">");
		cnodeid++;
		
		int threads = pdm.getThreads();
		if (ctrIndex < 0)
		{
			for(int i=0;i<threads;i++)
			{
				StatData sd = tree.getStatForThreadID(i);
				if (sd != null)
				{
					// Multiplies the time by 1e-9 to give seconds, so 2,500,000,000 becomes 2.5.
					pw.println((1.0e-9)*(double)sd.getExclusiveTime());
				}
				else
					pw.println(0.0);
			}
		}
		else
		{
			for(int i=0;i<threads;i++)
			{
				StatData sd = tree.getStatForThreadID(i);
				if (sd != null)
				{
					long[] metrics = sd.getExclusiveCounters();
					// `ctrIndex` selects this metric's entry in the exclusive counter array,
					// printed as a double.
					pw.println((1.0*metrics[ctrIndex]));
				}
				else
					pw.println(0.0);
			}
		}
		pw.println("      </row>");
		
		for(int i=0;i<tree.getChildren();i++)
		{
			cnodeid = dumpTreeValues(pw,pdm,tree.getChild(i),cnodeid,ctrIndex);
		}
		
		return cnodeid;
	}
}
