package edu.garvodor.hcs.ppw.pdm.highlevel;

import edu.garvodor.hcs.ppw.pdm.TraceRecord;

/**
 * A begin trace record and the end record it pairs with, on one thread.
 */
public class IntervalRecord {
    TraceRecord beg, end;

    public IntervalRecord(TraceRecord beg, TraceRecord end) {
        this.beg = beg;
        this.end = end;
    }

    public TraceRecord getBeginRecord() {
        return beg;
    }

    public TraceRecord getEndRecord() {
        return end;
    }
}
