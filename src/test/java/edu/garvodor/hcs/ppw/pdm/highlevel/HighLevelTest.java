/*
 * Checks the highlevel layer on testdata/camel.par. It covers per-thread interval pairing and the
 * time-ordered merge across threads, grouped flat profiles under changing aggregation, and removal
 * of a file from an ExperimentSet. It also checks the integer expression evaluator with THREADS
 * bound to 4.
 */
package edu.garvodor.hcs.ppw.pdm.highlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PARFile;
import edu.garvodor.hcs.ppw.pdm.StatData;

import java.io.IOException;

import org.junit.Test;

public class HighLevelTest {
	HighLevelPDM camel() throws IOException {
		return new PARFile(null, "testdata/camel.par", DerivedStatData.AGGREGATE_SUM).getHighLevelPDM();
	}

	@Test
	public void intervalsPairAndMergeInEndTimeOrder() throws IOException {
		HighLevelPDM pdm = camel();
		long records = 0;
		for (int t = 0; t < pdm.getThreads(); t++) {
			TraceIntervalReader r = new TraceIntervalReader(pdm, t);
			for (IntervalRecord ir = r.getNextInterval(); ir != null; ir = r.getNextInterval()) {
				assertEquals(ir.getBeginRecord().getSourceID(), ir.getEndRecord().getSourceID());
				assertTrue(ir.getBeginRecord().isBegin() && !ir.getEndRecord().isBegin());
				records += 2;
			}
		}
		// Counting two records per interval and matching the trace total shows that every record
		// was paired with a record of the same source.
		assertEquals(pdm.getTraceRecordCount(), records);

		TraceMerger m = new TraceMerger(pdm);
		long last = Long.MIN_VALUE, merged = 0;
		boolean[] seen = new boolean[pdm.getThreads()];
		for (IntervalRecord ir = m.getNextInterval(); ir != null; ir = m.getNextInterval()) {
			// The merge must yield intervals in nondecreasing end time and must reach every
			// thread.
			assertTrue(ir.end.getTimestamp() >= last);
			last = ir.end.getTimestamp();
			seen[ir.end.getThreadID()] = true;
			merged += 2;
		}
		assertEquals(records, merged);
		for (boolean s : seen) assertTrue(s);
	}

	@Test
	public void groupedFlatProfileFollowsTheAggregationMethod() throws IOException {
		HighLevelPDM pdm = camel();
		CallTree flat = pdm.getGroupedFlatCalltree();
		CallTree group = null;
		for (int i = 0; i < flat.getChildren(); i++) {
			CallTree c = flat.getChild(i);
			// The group is the node without a callsite named upc_memget; its two children are the
			// upc_memget sources that CamelData registers at two callsites.
			if (c.hasNoCallsite() && "upc_memget".equals(pdm.getSourceOperationName(c.getStat().getSourceID()))) group = c;
		}
		assertEquals(2, group.getChildren());
		long a = group.getChild(0).getStatForThreadID(2).getInclusiveTime();
		long b = group.getChild(1).getStatForThreadID(2).getInclusiveTime();
		assertEquals(a + b, group.getStatForThreadID(2).getInclusiveTime());
		pdm.setAggregationMethod(DerivedStatData.AGGREGATE_MAX);
		// group was fetched before the switch, so the aggregation change must reach existing
		// nodes: the group's figure becomes its larger child, and the root becomes the largest
		// thread.
		assertEquals(Math.max(a, b), group.getStatForThreadID(2).getInclusiveTime());
		StatData root = pdm.getCalltree().getStat();
		long max = 0;
		for (int t = 0; t < pdm.getThreads(); t++) max = Math.max(max, pdm.getCalltree().getStatForThreadID(t).getInclusiveTime());
		assertEquals(max, root.getInclusiveTime());
	}

	@Test
	public void removingAFileDropsItEverywhere() throws IOException {
		ExperimentSet es = new ExperimentSet(DerivedStatData.AGGREGATE_SUM);
		PARFile pf = new PARFile(null, "testdata/camel.par", DerivedStatData.AGGREGATE_SUM);
		es.addDataFile(pf, "r1");
		assertTrue(es.isFileLoaded("testdata/camel.par", "r1"));
		es.remove("r1", pf);
		assertEquals(0, es.getDataSetSize());
		assertFalse(es.isFileLoaded("testdata/camel.par", "r1"));
	}

	int eval(String s) throws EvaluationException {
		ExpressionParser p = new ExpressionParser(new SimpleTokenizer());
		p.init(s);
		p.parse();
		ExpressionEvaluator e = new ExpressionEvaluator();
		// THREADS is bound to 4 for every expression evaluated here.
		e.addVariable("THREADS", 4);
		e.init(p.getParseRoot());
		return e.getValue();
	}

	@Test
	public void expressionsEvaluate() throws EvaluationException {
		assertEquals(16, eval("4*THREADS"));
		// Spaces and a newline are ignored. Precedence gives 3 + (4 / 2) * 5 = 13, and subtraction
		// associates to the left: (10 - 11) - 12 = -13.
		assertEquals(13, eval(" 3+4/2*5\n"));
		assertEquals(-13, eval("10-11-12"));
		assertEquals(6, eval("(1+2)*(THREADS/2)"));
		// Each must throw EvaluationException: a dangling operator, an unclosed operand, two
		// numbers without an operator, an unsupported operator, and an unbound name.
		for (String bad : new String[] {"1+", "(3+)", "1 2", "2 % 3", "x"}) {
			try {
				eval(bad);
				fail(bad);
			} catch (EvaluationException expected) {
			}
		}
	}
}
