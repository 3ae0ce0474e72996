/*
 * Converts a high-level performance trace into an SLOG-2 log file. convert first builds a category
 * map: two shadow categories, one state category per operation, program start and end states, and
 * three arrow categories. It then walks merged begin/end intervals from TraceMerger, writing each
 * closed interval as a state drawable with its source location and, for one-sided transfers, size,
 * bandwidth and a get or put arrow. Two-sided messages are paired across intervals through
 * sendList and recvList by matchSend, matchRecv and matchWait, which hold half-matched pairs until
 * the other side arrives. After the loop it flushes the tree, writes the category and line-ID
 * maps, and closes the log.
 */
package edu.garvodor.hcs.ppw.exports;

import base.drawable.Category;
import base.drawable.ColorAlpha;
import base.drawable.Coord;
import base.drawable.Topology;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.OperationData;
import edu.garvodor.hcs.ppw.pdm.TraceRecord;
import edu.garvodor.hcs.ppw.pdm.TraceRecord1C;
import edu.garvodor.hcs.ppw.pdm.TraceRecord1S;
import edu.garvodor.hcs.ppw.pdm.TraceRecord2A;
import edu.garvodor.hcs.ppw.pdm.TraceRecord2S;
import edu.garvodor.hcs.ppw.pdm.TraceRecordASync;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;
import edu.garvodor.hcs.ppw.pdm.highlevel.IntervalRecord;
import edu.garvodor.hcs.ppw.pdm.highlevel.TraceMerger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import logformat.slog2.CategoryMap;
import logformat.slog2.LineIDMapList;
import logformat.slog2.output.OutputLog;
import logformat.slog2.output.TreeTrunk;

/**
 * Converter for the SLOG-2 trace file format.
 *
 */
public class SLOG2TraceConverter implements ConverterInterface {

  /**
   * The pending-message lists are created once per converter instance, and convert does not clear
   * them, so entries left unmatched by one conversion are still present in the next one on the
   * same instance.
   */
  public SLOG2TraceConverter() {
    sendList = new ArrayList();
    recvList = new ArrayList();
  }

  /**
   * Through these overrides the converter reports the id "slog2", a single output file with the
   * slog2 extension, and that it can only run on data with trace records.
   */
  @Override
  public String getConverterID() {
    return "slog2";
  }

  @Override
  public String getExtension() {
    return "slog2";
  }

  @Override
  public String getDescription() {
    return "SLOG-2 (Jumpshot)";
  }

  @Override
  public boolean isOutputADirectory() {
    return false;
  }

  @Override
  public boolean requiresTrace() {
    return true;
  }

  /**
   * Looks up the type's textual constant and tests it against a fixed set of names; "Shared copy"
   * is in both the get and the put sets, so such an operation counts as both.
   */
  boolean isOperationTypeGet(int operationTypeID, HighLevelPDM pdm) {
    String opConst = pdm.getOperationTypeConstant(operationTypeID);
    return (opConst == "Get"
        || opConst == "Local get"
        || opConst == "Shared copy");
  }

  boolean isOperationTypePut(int operationTypeID, HighLevelPDM pdm) {
    String opConst = pdm.getOperationTypeConstant(operationTypeID);
    return (opConst == "Put"
        || opConst == "Local put"
        || opConst == "Shared copy");
  }

  /**
   * A blocking send and the start of a nonblocking send both count as sends, so either one is
   * handed to matchSend.
   */
  boolean isOperationTypeSend(int operationTypeID, HighLevelPDM pdm) {
    String opConst = pdm.getOperationTypeConstant(operationTypeID);
    return (opConst == "Send"
        || opConst == "Nonblocking send init");
  }

  /**
   * Likewise, a blocking receive or the start of a nonblocking receive is handed to matchRecv.
   */
  boolean isOperationTypeReceive(int operationTypeID, HighLevelPDM pdm) {
    String opConst = pdm.getOperationTypeConstant(operationTypeID);
    return (opConst == "Receive"
        || opConst == "Nonblocking receive init");
  }

  /**
   * Operations of these types have their end record passed to matchWait to close a nonblocking
   * receive.
   */
  boolean isOperationTypeWait(int operationTypeID, HighLevelPDM pdm) {
    String opConst = pdm.getOperationTypeConstant(operationTypeID);
    return (opConst == "Wait"
        || opConst == "Nonblocking sync");
  }

  boolean isOperationTypeCollective(int operationTypeID, HighLevelPDM pdm) {
    String opConst = pdm.getOperationTypeConstant(operationTypeID);
    return (opConst == "Collective");
  }

  /**
   * Fixed colors cover the communication kinds, while user code and unclassified operations get
   * rotating tones. Each tone family has its own counter in this instance, so a fresh scheme
   * restarts every sequence.
   */
  class ColorScheme {

    ColorAlpha getArrowColor = new ColorAlpha(0, 255, 0);
    ColorAlpha getCallColor = new ColorAlpha(0, 136, 0);
    ColorAlpha putArrowColor = new ColorAlpha(0, 153, 255);
    ColorAlpha putCallColor = new ColorAlpha(0, 51, 170);
    ColorAlpha sendArrowColor = new ColorAlpha(0, 153, 255);
    ColorAlpha sendCallColor = new ColorAlpha(0, 191, 255);
    ColorAlpha receiveCallColor = new ColorAlpha(179, 238, 58);
    ColorAlpha waitCallColor = new ColorAlpha(85, 26, 139);
    ColorAlpha collectiveCallColor = new ColorAlpha(210, 105, 30);
    ColorAlpha programStartColor = new ColorAlpha(0, 255, 0);
    ColorAlpha programEndColor = new ColorAlpha(255, 0, 0);

    /**
     * Takes the first branch that matches, so a "Shared copy", which passes both the get and put
     * tests, gets the get color. User code draws the next grey, synchronization a new plain red,
     * and anything unmatched the next yellow.
     */
    public ColorAlpha getColor(OperationData od, HighLevelPDM pdm) {
      int opTypeID = od.getOperationtypeID();

      if (isOperationTypeGet(opTypeID, pdm)) {
        return getCallColor; //0x008800 -- darkish green

      } else if (isOperationTypePut(opTypeID, pdm)) {
        return putCallColor; //0x0033aa -- darker blue

      } else if (pdm.isOperationTypeUserCode(opTypeID)) {
        return nextGreyTone();

      } else if (pdm.isOperationTypeSynchronization(opTypeID)) {
        return new ColorAlpha(255, 0, 0); //0xff0000 -- more red

      } else if (isOperationTypeSend(opTypeID, pdm)) {
        return sendCallColor;

      } else if (isOperationTypeReceive(opTypeID, pdm)) {
        return receiveCallColor;

      } else if (isOperationTypeWait(opTypeID, pdm)) {
        return waitCallColor;

      } else if (isOperationTypeCollective(opTypeID, pdm)) {
        return collectiveCallColor;

      } else {
        return nextYellowTone();
      }
    }

    /**
     * Maps a value into 63 to 219 by adding 31 and wrapping modulo 157, giving a scattered
     * sequence: from 0 it yields 94, then 188 (63 + 125), then 125 (63 + 219 mod 157 = 63 + 62).
     */
    public int getSkipLimit(int val) {
      int lowest = 63;
      int skip = 31; //shuffle
      int highest = 220;
      return lowest + ((val + skip) % (highest - lowest));
    }

    int curGrey = 0;

    /**
     * Each call advances the grey counter through getSkipLimit, so consecutive user-code
     * categories get different grey levels.
     */
    public ColorAlpha nextGreyTone() {
      curGrey = getSkipLimit(curGrey);
      return new ColorAlpha(curGrey, curGrey, curGrey);
    }

    int curRed = 0;

    public ColorAlpha nextRedTone() {
      curRed = getSkipLimit(curRed);
      return new ColorAlpha(curRed, 0, 0);
    }

    int curOrange = 0;

    public ColorAlpha nextOrangeTone() {
      curOrange = getSkipLimit(curOrange);
      return new ColorAlpha(255, curOrange, 0);
    }

    int curYellow = 0;

    /**
     * Red and green stay at full strength and only blue varies, giving a range of yellows for
     * operations that match no other branch.
     */
    public ColorAlpha nextYellowTone() {
      curYellow = getSkipLimit(curYellow);
      return new ColorAlpha(255, 255, curYellow);
    }

    public ColorAlpha getPutArrowColor() {
      return putArrowColor;
    }

    public ColorAlpha getGetArrowColor() {
      return getArrowColor;
    }

    public ColorAlpha getProgramStartColor() {
      return programStartColor;
    }

    public ColorAlpha getProgramEndColor() {
      return programEndColor;
    }
  }
  /**
   * Number of consumed records between progress updates.
   */
  final int PROGRESS_STEP = 5000;

  /**
   * Fails at once when there are no trace records, and sets the progress maximum to the record
   * count. Each drawable resolves its category against catmap as it is added, so all categories
   * are put in before the first drawable is written.
   */
  @Override
  public void convert(ProgressInterface prog, HighLevelPDM pdm, String outFile) throws IOException {

    if (!pdm.hasTraceRecords()) {
      throw new IOException("Data file has no trace records available");
    }
    prog.setMaximum((int) pdm.getTraceRecordCount());

    CategoryMap catmap = new CategoryMap(); // map file ID's to Jumpshot categories
    HashMap shadowMap = new HashMap(); // to be passed to TreeTrunk
    LineIDMapList lineIDs = new LineIDMapList(); // log object id -> timeline id(s)
    OutputLog out = new OutputLog(outFile);
    TreeTrunk treetrunk = new TreeTrunk(out, shadowMap);

    // Create the shadow/special categories needed by Jumpshot/SLOG-2
    //
    Topology tpState = Topology.STATE;
    // Each shadow category goes both into catmap, under its own index, and into shadowMap, which
    // the tree trunk received at construction.
    Category ctState = Category.getShadowCategory(tpState);
    catmap.put(new Integer(ctState.getIndex()), ctState);
    shadowMap.put(tpState, ctState);
    Topology tpArrow = Topology.ARROW;
    Category ctArrow = Category.getShadowCategory(tpArrow);
    catmap.put(new Integer(ctArrow.getIndex()), ctArrow);
    shadowMap.put(tpArrow, ctArrow);

    // Create a state category for each operation
    //
    ColorScheme cs = new ColorScheme();
    // Operation categories take ids 0 to cats-1 and are keyed by the loop index, which equals
    // catid here. A drawable can therefore find its category directly from
    // pdm.getSourceOperationID.
    int cats = pdm.getOperations();
    int catid = 0;
    // The info-key formats describe, in order, the data each drawable appends. Get and put states
    // and arrows add size, bandwidth, file and line; all others add only file and line.
    String commInfo = "Data size: %d bytes\nEffective bandwidth: %e bytes/s\nSource code: %s:%d";
    String regularInfo = "Source code: %s:%d";

    for (int i = 0; i < cats; i++) {
      OperationData od = pdm.getOperation(i);
      Category cat = new Category(catid, od.getName(), 1);
      cat.setTopology(Topology.STATE);
      cat.setColor(cs.getColor(od, pdm));
      int opTypeID = od.getOperationtypeID();
      // Only get or put operations get the four-field format, matching the size and bandwidth the
      // main loop appends for them.
      if (isOperationTypeGet(opTypeID, pdm) || isOperationTypePut(opTypeID, pdm)) {
        cat.setInfoKeys(commInfo);
      } else {
        cat.setInfoKeys(regularInfo);
      }
      catmap.put(new Integer(i), cat); // hash
      catid++;
    }

    // The extra categories continue after the operation ids. With 3 operations, program start is
    // 3, program end 4, get arrow 5, put arrow 6 and send arrow 7.
    int progStartCatId = catid++;
    Category progStartCat = new Category(progStartCatId, "Program start", 1);
    progStartCat.setTopology(Topology.STATE);
    progStartCat.setColor(cs.getProgramStartColor());
    progStartCat.setInfoKeys(regularInfo);
    catmap.put(new Integer(progStartCatId), progStartCat);

    int progEndCatId = catid++;
    Category progEndCat = new Category(progEndCatId, "Program end", 1);
    progEndCat.setTopology(Topology.STATE);
    progEndCat.setColor(cs.getProgramEndColor());
    progEndCat.setInfoKeys(regularInfo);
    catmap.put(new Integer(progEndCatId), progEndCat);


    int getCatId = catid++;
    Category getCat = new Category(getCatId, "Get msg", 1);
    getCat.setTopology(Topology.ARROW);
    getCat.setColor(cs.getGetArrowColor());
    getCat.setInfoKeys(commInfo);
    catmap.put(new Integer(getCatId), getCat);

    int putCatId = catid++;
    Category putCat = new Category(putCatId, "Put msg", 1);
    putCat.setTopology(Topology.ARROW);
    putCat.setColor(cs.getPutArrowColor());
    putCat.setInfoKeys(commInfo);
    catmap.put(new Integer(putCatId), putCat);

    // A single arrow category serves every two-sided message drawn from the matchSend, matchRecv
    // and matchWait results.
    int twosideCatId = catid++;
    Category sendCat = new Category(twosideCatId, "Send msg", 1);
    sendCat.setTopology(Topology.ARROW);
    sendCat.setColor(cs.sendArrowColor);
    sendCat.setInfoKeys(commInfo);
    catmap.put(new Integer(twosideCatId), sendCat);

    /*
     * OK, lets write the data.
     */

    PrimitiveWithData p;
    int srcID, rank, line, opID, recs;
    int time_mod, last_time_mod, readrecs;
    CommOperation getInfo;
    CommOperation putInfo;
    Category thisCat;

    // recs counts written interval states and decides the empty-output error. readrecs counts
    // consumed begin and end records and is used only for progress. A last_time_mod of -1 forces
    // the first update.
    recs = 0;
    readrecs = 0;
    last_time_mod = -1;

    /*
     * Write program start node.
     */
    // Start time really should be 000.000s
    long firstTime = pdm.getFirstTraceTimeStamp();
    // Times are measured from firstTime, so the start node is a zero-length state at time 0 on
    // rank 0. Its empty file name and line -1 fill the two-field format.
    PrimitiveWithData startPrim = new PrimitiveWithData(progStartCat);
    startPrim.setVertex(0, new Coord(0, 0));
    startPrim.setVertex(1, new Coord(0, 0));
    startPrim.dataAddString("");
    startPrim.dataAddInt(-1);
    startPrim.finishData();
    startPrim.resolveCategory(catmap);
    treetrunk.addDrawable(startPrim);

    TraceMerger merger = new TraceMerger(pdm);
    
    TraceRecord beg, end;
    // Either record of a merged interval may be null. beg and end keep their values from the last
    // iteration for the program-end node written after the loop.
    IntervalRecord ir = merger.getNextInterval();
    beg = null;
    end = null;
    while(ir != null) {
      beg = ir.getBeginRecord();
      end = ir.getEndRecord();

      if (beg != null) {
        readrecs++;
      }
      
      if(end != null) {
        readrecs++;
      }
      
      // Progress is reported on the first pass and whenever the count crosses a multiple of 5000,
      // detected by the remainder dropping. Going from 4999 to 5001 records moves the remainder
      // from 4999 to 1, so an update is sent.
      time_mod = readrecs % PROGRESS_STEP;
      if ((last_time_mod == -1) || (time_mod < last_time_mod)) {
        prog.setProgress(readrecs);
      }
      last_time_mod = time_mod;
      // An interval without a begin record gets source id -1 and, like one without an end record,
      // writes nothing.
      srcID = (beg == null ? -1 : beg.getSourceID());
      if ((end != null) && (srcID >= 0)) {
        /*
         * We have a closed interval.
         */
        getInfo = generateGetParameters(beg, end, pdm, firstTime);
        // Each generator returns null unless the source's operation type fits and the end record
        // carries the expected body. Both can be non-null only for a shared copy.
        putInfo = generatePutParameters(beg, end, pdm, firstTime);

        opID = pdm.getSourceOperationID(srcID);
        thisCat = (Category) catmap.get(new Integer(opID));
        p = new PrimitiveWithData(thisCat);
        // The state is drawn on the rank of the thread that recorded the begin record, unless an
        // onDest transfer moves it to the remote rank; put is checked last, so it wins.
        rank = getRank(beg, pdm);

        if ((getInfo != null) && (getInfo.onDest)) {
          rank = getInfo.remote;
        }
        if ((putInfo != null) && (putInfo.onDest)) {
          rank = putInfo.remote;
        }

        p.setVertex(0, new Coord(getTime(beg, firstTime), rank));
        p.setVertex(1, new Coord(getTime(end, firstTime), rank));
        String fileName = pdm.getSourceCallsiteFilename(srcID);
        line = pdm.getSourceCallsiteLine(srcID);

        // Bandwidth is bytes divided by duration in seconds, truncated to a whole number and
        // stored as a float: 1024 bytes over 0.001 s gives 1024000. The put value is computed up
        // front because the put arrow needs it even when a get also exists.
        float getBw = -1;
        float putBw = (putInfo == null ? -1
            : (int) (putInfo.size / (putInfo.endTime - putInfo.startTime)));

        // Get data takes precedence on the state itself, so a shared copy's state shows the get
        // size and bandwidth.
        if (getInfo != null) {
          getBw = (int) (getInfo.size / (getInfo.endTime - getInfo.startTime));

          p.dataAddInt(getInfo.size);
          p.dataAddFloat(getBw);
        } else if (putInfo != null) {
          p.dataAddInt(putInfo.size);
          p.dataAddFloat(putBw);
        }

        p.dataAddString(fileName);
        p.dataAddInt(line);
        p.finishData();
        p.resolveCategory(catmap);
        treetrunk.addDrawable(p);
        recs++;
        // The get arrow runs from the remote rank at the start time to the local rank at the end
        // time, since data flows toward the caller. The put arrow below runs the other way.
        if (getInfo != null) {
          PrimitiveWithData getPrim = new PrimitiveWithData(getCat);
          getPrim.setVertex(0, new Coord(getInfo.startTime, getInfo.remote));
          getPrim.setVertex(1, new Coord(getInfo.endTime, getInfo.local));

          getPrim.dataAddInt(getInfo.size);
          getPrim.dataAddFloat(getBw);

          //Copy metadata from parent state
          getPrim.dataAddString(fileName);
          getPrim.dataAddInt(line);

          getPrim.finishData();
          getPrim.resolveCategory(catmap);
          treetrunk.addDrawable(getPrim);
        }

        if (putInfo != null) {
          PrimitiveWithData putPrim = new PrimitiveWithData(putCat);
          putPrim.setVertex(0, new Coord(putInfo.startTime, putInfo.local));
          putPrim.setVertex(1, new Coord(putInfo.endTime, putInfo.remote));

          putPrim.dataAddInt(putInfo.size);
          putPrim.dataAddFloat(putBw);

          //Copy metadata from parent state
          putPrim.dataAddString(fileName);
          putPrim.dataAddInt(line);

          putPrim.finishData();
          putPrim.resolveCategory(catmap);
          treetrunk.addDrawable(putPrim);
        }

        // The operation type is looked up again from the source id to route the interval to the
        // message matchers. A matcher returns a completed pair, or else stores the partial side
        // for a later interval.
        int opTypeID = pdm.getSourceOperationTypeID(srcID);
        // Also insert send/recv arrow, if there is any
        if (isOperationTypeSend(opTypeID, pdm)) {
          // Note if send is already finished, it will return a CommPair with
          // a proper start/end time. The status of the corress. receive call
          // doesn't matter.
          CommPair pair = matchSend(beg, pdm);
          if (pair != null) {
            PrimitiveWithData putPrim = new PrimitiveWithData(sendCat);
            // The arrow goes from the sender rank at the send start to the receiver rank at the
            // receive or wait end, in seconds from firstTime. No data is appended to these arrows.
            putPrim.setVertex(0, new Coord(getTime(pair.startTimestamp, firstTime), pair.sendRank));
            putPrim.setVertex(1, new Coord(getTime(pair.endTimestamp, firstTime), pair.recvRank));
            putPrim.resolveCategory(catmap);
            treetrunk.addDrawable(putPrim);
          }
        }
        // Also insert send/recv arrow, if there is any
        if (isOperationTypeReceive(opTypeID, pdm)) {
          // Same as send
          // For asynchronous receive, it will generate the arrow only if the
          // corresponding sender is already executed (i.e. its start time is
          // recorded, otherwise it will wait until the waiting point (i.e.
          // matchWait()) to be complete drawing its arrow.
          CommPair pair = matchRecv(end, pdm);
          // matchRecv is given the end record because the arrow ends when the receive completes.
          if (pair != null) {
            PrimitiveWithData putPrim = new PrimitiveWithData(sendCat);
            putPrim.setVertex(0, new Coord(getTime(pair.startTimestamp, firstTime), pair.sendRank));
            putPrim.setVertex(1, new Coord(getTime(pair.endTimestamp, firstTime), pair.recvRank));
            putPrim.resolveCategory(catmap);
            treetrunk.addDrawable(putPrim);
          }
        }
        // Also insert send/recv arrow, if there is a corres. send call for
        // each nonblocking receive call
        if (isOperationTypeWait(opTypeID, pdm)) {
          // Similar to recv. If there is a pending nonblocking receive call
          // (i.e. only start time is recorded), matchWait can find it and
          //  return the associate CommPair to complete the draw.
          CommPair pair = matchWait(end, pdm);
          // matchWait is also given the end record; its async id names the nonblocking receive it
          // completes.
          if (pair != null) {
            PrimitiveWithData putPrim = new PrimitiveWithData(sendCat);
            putPrim.setVertex(0, new Coord(getTime(pair.startTimestamp, firstTime), pair.sendRank));
            putPrim.setVertex(1, new Coord(getTime(pair.endTimestamp, firstTime), pair.recvRank));
            putPrim.resolveCategory(catmap);
            treetrunk.addDrawable(putPrim);
          }
        }
      }

      // Cancellation is checked once per interval. Breaking out still goes on to write what was
      // collected and to call done.
      if (prog.isCanceled()) {
        break;
      }
      
      ir = merger.getNextInterval();
    }
    // When no closed interval was written, the log is closed and the conversion fails rather than
    // leaving an empty file.
    if (recs == 0) {
      out.close();
      throw new IOException("Error: no trace records in trace file");
    }

    /*
     * Write program end node.
     */
    if((beg != null) && (end != null)) {
      // Placed at the end time of the last interval read, on rank 0. It is skipped when that last
      // interval lacks a begin or end record.
      PrimitiveWithData endPrim = new PrimitiveWithData(progEndCat);
      endPrim.setVertex(0, new Coord(getTime(end, firstTime), 0));
      endPrim.setVertex(1, new Coord(getTime(end, firstTime), 0));
      endPrim.dataAddString("");
      endPrim.dataAddInt(-1);
      endPrim.finishData();
      endPrim.resolveCategory(catmap);
      treetrunk.addDrawable(endPrim);
    }

    /*
     * Dump the rest of the buffered file into the log.
     */

    treetrunk.flushToFile();

    /*
     * Write the category map to the slog2 logfile.
     */
    catmap.removeUnusedCategories();
    out.writeCategoryMap(catmap);

    /*
     * Copy the identity LineID map to the top-level line map list and write it
     * to the SLOG-2 logfile.
     */
    lineIDs.add(treetrunk.getIdentityLineIDMap());
    // The tree trunk's identity line-ID map is the only entry in the list written to the log.
    out.writeLineIDMapList(lineIDs);

    // The log is closed before progress is told that the conversion is done.
    out.close();

    /*
     * We are finished. Tell Progress module.
     */
    prog.done();
  }

  /*
   * Rank of the thread that recorded the trace record
   */
  int getRank(TraceRecord tr, HighLevelPDM pdm) {
    // Maps the recording thread to its rank through the pdm, so all threads of one rank are drawn
    // on the same rank coordinate.
    int thdId = tr.getThreadID();
    return pdm.getRankFromThreadID(thdId);
  }

  /**
   * Converts a raw timestamp to seconds since firstTime by scaling with 1e-9: a difference of
   * 2,500,000,000 gives 2.5.
   */
  double getTime(TraceRecord tr, long firstTime) {
    return (double) (tr.getTimestamp() - firstTime) * 1e-9;
  }

  double getTime(long timeStamp, long firstTime) {
    return (double) (timeStamp - firstTime) * 1e-9;
  }

  /**
   * Describes a one-sided transfer: times in seconds since the first record, local and remote
   * ranks, byte count, and onDest, which moves the state to the remote rank. -1 marks unset
   * values.
   */
  class CommOperation {

    double startTime = -1;
    double endTime = -1;

    int local = -1;
    int remote = -1;

    int size = -1;

    boolean onDest = false;

    public CommOperation(double startTime, double endTime, int local, int remote,
        int size, boolean onDest) {
      this.startTime = startTime;
      this.endTime = endTime;
      this.local = local;
      this.remote = remote;
      this.size = size;
      this.onDest = onDest;
    }
  }

  /**
   * A send/receive pair being matched. It holds raw timestamps, with -1 meaning not yet seen, and
   * rank and tag keys. For a nonblocking receive it also holds the async id that a later wait uses
   * to finish it.
   */
  class CommPair {

    long startTimestamp;
    long endTimestamp;
    int sendRank;
    int recvRank;
    int tag;
    int async_id;
    boolean syncDone; // for receiving --- two stages: creation step & Wait step

    /**
     * Blocking form: the pair counts as synchronized from the start, and async id -1 means no wait
     * is expected.
     */
    public CommPair(long startTimestamp, long endTimestamp, int sendRank,
        int recvRank, int tag) {
      this.startTimestamp = startTimestamp;
      this.endTimestamp = endTimestamp;
      this.sendRank = sendRank;
      this.recvRank = recvRank;
      this.tag = tag;
      this.syncDone = true;
      this.async_id = -1; // Only for receive
    }

    /**
     * Nonblocking form: syncDone stays false until matchWait sees the wait carrying this async id.
     */
    public CommPair(long startTimestamp, long endTimestamp, int sendRank,
        int recvRank, int tag, int async_id) {
      this(startTimestamp, endTimestamp, sendRank, recvRank, tag);
      this.syncDone = false;
      this.async_id = async_id;
    }
  }
  /**
   * sendList holds sends whose receive has not appeared. recvList holds receives waiting for a
   * send, and nonblocking receives waiting for their wait.
   */
  ArrayList sendList;
  ArrayList recvList;

  /**
   * Stores the send with end timestamp -1 until matchRecv fills it in.
   */
  void registerSend(long startTimestamp, int sendRank, int recvRank, int tag) {
    CommPair pair = new CommPair(startTimestamp, -1, sendRank, recvRank, tag);
    sendList.add(pair);
  }

  /**
   * The pending receive is keyed by the sender rank it expects. Its start stays -1 until matchSend
   * fills it, and the async id ties it to a later wait.
   */
  void registerRecv(long endTimestamp, int sendRank, int recvRank, int tag,
      int async_id) {
    // For asynchronous receiving
    CommPair pair = new CommPair(-1, endTimestamp, sendRank, recvRank, tag, async_id);
    recvList.add(pair);
  }

  void registerRecv(long endTimestamp, int sendRank, int recvRank, int tag) {
    // For synchronous receiving
    CommPair pair = new CommPair(-1, endTimestamp, sendRank, recvRank, tag);
    recvList.add(pair);
  }

  /**
   * Reads the remote rank and tag from a blocking or nonblocking two-sided body; with any other
   * body both stay -1. It then looks for the first pending receive from this rank to that target
   * with the same tag and a start still at -1. A blocking receive is finished and returned; a
   * nonblocking one gets the start time and is left for matchWait. With no match, the send is
   * registered.
   */
  CommPair matchSend(TraceRecord sendBegin, HighLevelPDM pdm) {
    Object body = sendBegin.getBody();
    int sendRemoteRank = -1, sendTag = -1;
    int sendLocalRank = getRank(sendBegin, pdm);
    if (body instanceof TraceRecord2S) {
      TraceRecord2S sbody = (TraceRecord2S) body;
      sendRemoteRank = sbody.getRemoteRank();
      sendTag = sbody.getTag();
    } else if (body instanceof TraceRecord2A) {
      TraceRecord2A sbody = (TraceRecord2A) body;
      sendRemoteRank = sbody.getRemoteRank();
      sendTag = sbody.getTag();
    }

    // Find out the corress.(potential or registered) receive call that no send has matched yet
    for (int i = 0; i < recvList.size(); i++) {
      CommPair recvPair = (CommPair) recvList.get(i);
      // Requiring startTimestamp -1 keeps a send from claiming a receive that another send already
      // matched.
      if ((recvPair.sendRank == sendLocalRank) && (recvPair.recvRank == sendRemoteRank)
          && (recvPair.tag == sendTag) && (recvPair.startTimestamp == -1)) {
        recvPair.startTimestamp = sendBegin.getTimestamp();
        if (recvPair.syncDone) {
          // Match completes
          recvList.remove(i);
          return recvPair;
        }
        // The receive's wait completes the match in matchWait()
        return null;
      }
    }

    //If not found, register a pending comm event
    registerSend(sendBegin.getTimestamp(), sendLocalRank, sendRemoteRank, sendTag);
    return null;
  }

  /**
   * Mirror of matchSend from the receiver side. The first pending send from the remote rank to
   * this rank with the same tag gets the receive's end time and leaves sendList. A blocking
   * receive returns the completed pair. A nonblocking one moves the pair to recvList with syncDone
   * false and its async id, so its arrow is drawn only once matchWait sees the wait.
   */
  CommPair matchRecv(TraceRecord recvEnd, HighLevelPDM pdm) {
    Object body = recvEnd.getBody();
    int recvRemoteRank = -1, recvTag = -1;
    int recvLocalRank = getRank(recvEnd, pdm);
    // Only a nonblocking body replaces this default with a real async id.
    int async_id = -2;
    if (body instanceof TraceRecord2S) {
      TraceRecord2S sbody = (TraceRecord2S) body;
      recvRemoteRank = sbody.getRemoteRank();
      recvTag = sbody.getTag();
    } else if (body instanceof TraceRecord2A) {
      TraceRecord2A sbody = (TraceRecord2A) body;
      recvRemoteRank = sbody.getRemoteRank();
      recvTag = sbody.getTag();
      async_id = sbody.getASyncID();
    }
    for (int i = 0; i < sendList.size(); i++) {
      CommPair sendPair = (CommPair) sendList.get(i);
      if ((sendPair.recvRank == recvLocalRank) && (sendPair.sendRank == recvRemoteRank)
          && (sendPair.tag == recvTag)) {
        sendPair.endTimestamp = recvEnd.getTimestamp();
        //Note start timestamp must have been set at this point
        sendList.remove(i);
        if (body instanceof TraceRecord2A) {
          // TraceRecord2A: nonblocking receive call
          sendPair.syncDone = false;
          sendPair.async_id = async_id;
          //Add to recvList for wait() to declare it is complete
          recvList.add(sendPair);
          return null;
        } else {
          // Blocking receive call completes
          // Match again complete
          return sendPair;
        }
      }
    }

    // Corresponding send not executed
    if (body instanceof TraceRecord2A) {
      //If not found, register a pending comm event
      registerRecv(recvEnd.getTimestamp(), recvRemoteRank, recvLocalRank, recvTag,
          async_id);
    } else {
      //If not found, register a pending comm event
      registerRecv(recvEnd.getTimestamp(), recvRemoteRank, recvLocalRank, recvTag);
    }

    return null;
  }

  /**
   * Takes the async id from a TraceRecordASync body, or -2 otherwise, and scans recvList for
   * receives with that id. Each one gets the wait's end time and is marked synchronized, and the
   * first whose send start is known is removed and returned. A receive still lacking a start stays
   * in the list, so a later matchSend finds it with syncDone true and completes it there.
   */
  CommPair matchWait(TraceRecord waitEnd, HighLevelPDM pdm) {
    Object body = waitEnd.getBody();
    int async_id = -2;

    if (body instanceof TraceRecordASync) {
      TraceRecordASync sbody = (TraceRecordASync) body;
      async_id = sbody.getASyncID();
    }

    for (int i = 0; i < recvList.size(); i++) {
      CommPair recvPair = (CommPair) recvList.get(i);
      if (recvPair.async_id == async_id) {
        recvPair.endTimestamp = waitEnd.getTimestamp();
        recvPair.syncDone = true;
        if (recvPair.startTimestamp != -1) {
          //This can be removed now since start already initialized, and only need
          //this guy to stay around to mark the wait endpoint
          recvList.remove(i);

          return recvPair;
        } else {
          //Just let it be, and the timestamp should be updated later
        }
      }
    }
    return null;
  }

  /**
   * Builds get parameters only when the source's operation type is a get. The source type constant
   * then picks which end-record body to read. A TraceRecord1S for Get or Local get supplies the
   * remote rank and bytes, and a TraceRecord1C for Shared copy supplies its source rank. With any
   * other body, local stays -1 and null is returned.
   */
  CommOperation generateGetParameters(TraceRecord beg, TraceRecord end,
      HighLevelPDM pdm, long firstTime) {
    boolean onDest = false;
    int srcID = beg.getSourceID();
    int opTypeID = pdm.getSourceOperationTypeID(srcID);

    if (!isOperationTypeGet(opTypeID, pdm)) {
      return null;
    }

    int size = -1;
    int local = -1;
    int remote = -1;
    double startTime = -1;
    double endTime = -1;

    double beg_t = getTime(beg, firstTime);
    double end_t = getTime(end, firstTime);
    String typeString = pdm.getSourceTypeConstant(srcID);

    if ((typeString == "Get" || typeString == "Local get")) {
      TraceRecord1S sb;
      Object body = end.getBody();
      if (body instanceof TraceRecord1S) {
        sb = (TraceRecord1S) body;

        startTime = beg_t;
        endTime = end_t;

        local = getRank(beg, pdm);
        remote = sb.getRemoteRank();
        size = sb.getBytes();
      }
    } else if (typeString == "Shared copy") {
      TraceRecord1C cb;
      Object body = end.getBody();
      if (body instanceof TraceRecord1C) {
        cb = (TraceRecord1C) body;

        startTime = beg_t;
        endTime = end_t;

        local = getRank(beg, pdm);
        remote = cb.getSourceRank();
        size = cb.getBytes();
      }
    }

    // local is set only when a body was read, so it shows whether the parameters were filled in.
    if (local >= 0) {
      return new CommOperation(startTime, endTime, local, remote, size, onDest);
    }

    return null;
  }

  /**
   * Works like generateGetParameters but for puts, except that a shared copy reads the destination
   * rank as the remote side.
   */
  CommOperation generatePutParameters(TraceRecord beg, TraceRecord end,
      HighLevelPDM pdm, long firstTime) {
    boolean onDest = false;
    int srcID = beg.getSourceID();
    int opTypeID = pdm.getSourceOperationTypeID(srcID);

    if (!isOperationTypePut(opTypeID, pdm)) {
      return null;
    }


    int size = -1;
    int local = -1;
    int remote = -1;
    double startTime = -1;
    double endTime = -1;

    double beg_t = getTime(beg, firstTime);
    double end_t = getTime(end, firstTime);

    String typeString = pdm.getSourceTypeConstant(srcID);

    if ((typeString == "Put" || typeString == "Local put")) {
      TraceRecord1S cb;
      Object body = end.getBody();
      if (body instanceof TraceRecord1S) {
        cb = (TraceRecord1S) body;

        startTime = beg_t;
        endTime = end_t;

        local = getRank(beg, pdm);
        remote = cb.getRemoteRank();
        size = cb.getBytes();
      }
    } else if (typeString == "Shared copy") {
      TraceRecord1C cb;
      Object body = end.getBody();
      if (body instanceof TraceRecord1C) {
        cb = (TraceRecord1C) body;

        startTime = beg_t;
        endTime = end_t;

        local = getRank(beg, pdm);
        remote = cb.getDestinationRank();
        size = cb.getBytes();
      }
    }

    // As with gets, a non-negative local means the end record had the expected body.
    if (local >= 0) {
      return new CommOperation(startTime, endTime, local, remote, size, onDest);
    }

    return null;
  }
}
