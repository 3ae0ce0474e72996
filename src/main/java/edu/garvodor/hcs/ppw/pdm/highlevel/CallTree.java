/*
 * Builds a tree of call-path nodes from the stat records held by a PerformanceDataManager, each
 * node holding one aggregate stat in dsd plus one StatData slot per thread. initFromStat walks a
 * stat's child and sibling chain recursively, merging records with the same source ID into one
 * node through childMap, while generateFlatTree instead builds a one-level tree with one child per
 * source ID found anywhere in the manager. groupCallsites then sorts every level and collapses
 * runs of adjacent leaf siblings that share an operation ID into synthetic group nodes.
 * updateAggregationMethod rebuilds aggregates bottom-up, and updatePercentagesCalltree pushes
 * parent and total inclusive times down the tree, so it needs stats to have been loaded first.
 */
package edu.garvodor.hcs.ppw.pdm.highlevel;

import edu.garvodor.hcs.ppw.pdm.DerivedStatData;
import edu.garvodor.hcs.ppw.pdm.PerformanceDataManager;
import edu.garvodor.hcs.ppw.pdm.StatData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CallTree {
    /**
     * Passed to every DerivedStatData this node constructs, so changing it alone does not alter
     * existing aggregates; updateAggregationMethod rebuilds them.
     */
    int aggMethod;
    int threads;
    DerivedStatData dsd;
    /**
     * Indexed by thread ID with length threads; a null slot means no data for that thread.
     */
    StatData[] perThread;
    ArrayList children;
    /**
     * Maps a source ID (boxed Integer, compared by value) to its child node so repeated records
     * for one source merge into a single node; it is filled only by init and flat generation, so
     * squishing leaves it pointing at the original children.
     */
    HashMap childMap;
    Comparator comp;
    boolean isFlat;
    /**
     * isCallsiteGroup marks synthetic nodes built by squishGroup, and wasLeaf records whether the
     * stat record had a negative child ID.
     */
    boolean isCallsiteGroup, wasLeaf;

    public CallTree(int numThreads, int aggMethod) {
        threads = numThreads;
        perThread = new StatData[threads];
        this.aggMethod = aggMethod;
        children = new ArrayList();
        childMap = new HashMap();
        isCallsiteGroup = false;
        isFlat = false;
        wasLeaf = false;
        dsd = null;
        comp = null;
    }

    public StatData getStat() {
        return dsd;
    }

    /**
     * Returns true only for the synthetic group nodes created while squishing callsites.
     */
    public boolean hasNoCallsite() {
        return isCallsiteGroup;
    }

    public StatData getStatForThreadID(int threadID) {
        return perThread[threadID];
    }

    public int getChildren() {
        return (children == null ? 0 : children.size());
    }

    public CallTree getChild(int i) {
        return (CallTree) children.get(i);
    }

    /**
     * Children are updated first so that a group node, whose per-thread values exist only as sums
     * of its children, rebuilds from children that already use the new method.
     */
    protected void updateAggregationMethod(int newMethod) {
        aggMethod = newMethod;
        int sz = children.size();

        for (int i = 0; i < sz; i++) {
            CallTree ct = (CallTree) children.get(i);
            ct.updateAggregationMethod(newMethod);
        }

        if (isCallsiteGroup) {
            // Reset the per-thread stats before rebuilding them
            for (int i = 0; i < threads; i++) {
                perThread[i] = null;
            }

            // Combine all the children for this tree
            for (int i = 0; i < sz; i++) {
                CallTree child = getChild(i);

                for (int j = 0; j < threads; j++) {
                    StatData threadStat = child.perThread[j];

                    if (threadStat != null) {
                        if (perThread[j] == null) {
                            perThread[j] = new DerivedStatData(threadStat, aggMethod);
                        } else {
                            DerivedStatData dsd = (DerivedStatData) perThread[j];
                            dsd.aggregateStat(threadStat);
                        }
                    }
                }
            }
        }

        // If the basic stat data for this calltree is non-null,
        // change it to the new aggregation method
        if (dsd != null) {
            // The aggregate is recomputed from the per-thread slots rather than converted; with
            // slots [a, null, c] it becomes a new DerivedStatData from a, then aggregates c. A
            // node whose dsd was null stays empty.
            dsd = null; // go through the whole process

            for (int i = 0; i < threads; i++) {
                if (perThread[i] != null) {
                    if (dsd != null) {
                        dsd.aggregateStat(perThread[i]);
                    } else {
                        dsd = new DerivedStatData(perThread[i], newMethod);
                    }
                }
            }
        }
    }

    protected void initFromStat(int statID, PerformanceDataManager pdm) {
        doInitFromStat(statID, pdm);
    }

    /**
     * Merges stat statID into this node and then recurses over its children. A record with a
     * negative thread ID adds no data, although its children are still walked. Two exceptions
     * enforce that every record merged into one node shares the node's source ID and that each
     * thread contributes at most once per node.
     */
    protected void doInitFromStat(int statID, PerformanceDataManager pdm) {
        StatData sd = pdm.getStat(statID);
        // Overwritten on every merge, so the last record merged decides the flag.
        wasLeaf = (sd.getChildID() < 0);

        int tid = sd.getThreadID();

        if (tid >= 0) {
            if (dsd == null) {
                dsd = new DerivedStatData(sd, aggMethod);
            } else {
                // Do a sanity check to ensure source IDs are the same
                if (sd.getSourceID() != dsd.getSourceID()) {
                    throw new IllegalArgumentException("Root stats do not match!");
                } else {
                    dsd.aggregateStat(sd);
                }
            }

            if (perThread[tid] != null) {
                throw new IllegalArgumentException("Already have data for thread " + tid);
            }
            perThread[tid] = sd;
        }

        // Children form a linked chain: getChildID gives the first, getSiblingID the next, and the
        // walk stops at the first ID that is not positive. Siblings with the same source ID land
        // in the same child, so one function reached from this parent on several threads combines.
        for (int sid = sd.getChildID(); sid > 0; ) {
            StatData csd = pdm.getStat(sid);

            CallTree child = null;
            Integer key = new Integer(csd.getSourceID());

            if (childMap.containsKey(key)) {
                child = (CallTree) childMap.get(key);
            } else {
                child = new CallTree(threads, aggMethod);
                childMap.put(key, child);
                children.add(child);
            }
            child.doInitFromStat(sid, pdm);

            sid = csd.getSiblingID();
        }
    }

    protected CallTree generateFlatTree(PerformanceDataManager pdm) {
        return doGenerateFlatTree(pdm);
    }

    /**
     * The new root shares this node's dsd and perThread objects rather than copying them, so later
     * aggregation through either node changes both. Every stat in the manager whose source ID
     * differs from the root's is folded into one child per source ID, whatever its depth, so a
     * function reached through several call paths becomes a single summed child. With a null dsd
     * the result has no children.
     */
    protected CallTree doGenerateFlatTree(PerformanceDataManager pdm) {
        CallTree newRoot = new CallTree(threads, aggMethod);
        newRoot.isFlat = true;

        // Copy current data to new root
        newRoot.dsd = dsd;
        newRoot.perThread = perThread;

        if (dsd != null) {
            int rootSourceID = newRoot.dsd.getSourceID();

            // Scan through all stats and add edge times to appropriate
            // children of the calltree node
            int stats = pdm.getStats();

            for (int i = 0; i < stats; i++) {
                StatData sd = pdm.getStat(i);

                int srcID = sd.getSourceID();

                if (srcID != rootSourceID) {
                    CallTree child;
                    Integer key = new Integer(srcID);

                    if (newRoot.childMap.containsKey(key)) {
                        child = (CallTree) newRoot.childMap.get(key);
                    } else {
                        child = new CallTree(threads, aggMethod);
                        child.perThread = new StatData[threads];
                        newRoot.childMap.put(key, child);
                        newRoot.children.add(child);
                        // Taken from the first record seen for that source ID.
                        child.wasLeaf = (sd.getChildID() < 0);
                    }

                    if (child.dsd == null) {
                        child.dsd = new DerivedStatData(sd, aggMethod);
                    } else {
                        child.dsd.aggregateStat(sd);
                    }

                    int threadID = sd.getThreadID();
                    // Per-thread slots in flat children are always created as DerivedStatData,
                    // which is why the cast below holds.
                    if (child.perThread[threadID] == null) {
                        // No stats for this guy yet
                        child.perThread[threadID] = new DerivedStatData(sd, aggMethod);
                    } else {
                        DerivedStatData dsd = (DerivedStatData) child.perThread[threadID];
                        dsd.aggregateStat(sd);
                    }
                }
            }
        }

        return newRoot;
    }

    /**
     * Sorts this level and then each subtree; a null comparator leaves every order as it is.
     */
    protected void resortChildren(Comparator comp) {
        if (comp == null) {
            return;
        }

        Collections.sort(children, comp);

        int sz = children.size();

        for (int i = 0; i < sz; i++) {
            CallTree ct = (CallTree) children.get(i);
            ct.resortChildren(comp);
        }
    }

    /**
     * Squishing only groups consecutive siblings, so the order produced by the sort decides which
     * siblings can be grouped.
     */
    protected void groupCallsites(Comparator comp, HighLevelPDM pdm) {
        resortChildren(comp);
        squishCallsites(pdm);
    }

    // Groups consecutive children that share the same operation ID
    protected void squishCallsites(HighLevelPDM pdm) {
        // Scans the children in order, counting runs that share an operation ID; a run is handed
        // to squishGroup when the ID changes or the list ends. newChildren then replaces children,
        // and each resulting non-group child is processed recursively.
        ArrayList newChildren = new ArrayList();
        ArrayList squishQueue = new ArrayList();
        int sz = getChildren();

        // Do the siblings
        int squishCount = 0;
        // Starting value the first child's operation ID is compared with; lastChild being null
        // keeps the first change from flushing an empty run.
        int lastOpID = -15;
        CallTree lastChild = null;

        for (int i = 0; i < sz; i++) {
            CallTree child = getChild(i);
            int srcID = child.getStat().getSourceID();
            int thisOpID = pdm.getSourceOperationID(srcID);

            // The finished run ends just before index i and has squishCount members; with
            // operation IDs [7, 7, 9], reaching i = 2 passes index 2 and count 2, so squishGroup
            // covers indices 0 and 1.
            if (thisOpID != lastOpID) {
                // If we were accumulating a group, handle it now
                if (lastChild != null) {
                    if (squishCount == 1) {
                        newChildren.add(lastChild);
                    } else {
                        squishGroup(newChildren, children, i, squishCount, pdm);
                    }
                }

                // New group, count the first
                squishCount = 1;
            } else {
                squishCount++;
            }

            lastOpID = thisOpID;
            lastChild = child;
        }

        // Handle last group
        if (squishCount > 0) {
            if (squishCount == 1) {
                newChildren.add(lastChild);
            } else {
                squishGroup(newChildren, children, sz, squishCount, pdm);
            }
        }

        children = newChildren;
        sz = getChildren();

        // Do the children
        for (int i = 0; i < sz; i++) {
            CallTree child = getChild(i);

            // Group nodes are skipped because squishGroup only places childless leaves inside
            // them.
            if (!child.isCallsiteGroup) {
                child.squishCallsites(pdm);
            }
        }
    }

    /**
     * Covers oldChildren indices [lastChildIndex - numToSquish, lastChildIndex). Members that have
     * children or were not leaves are put back one by one in their order; the childless leaves are
     * added alone if there is one, or wrapped in a new group node if there are several. The group
     * is appended after the put-back members, so the run's order can change.
     */
    protected void squishGroup(ArrayList newChildren, ArrayList oldChildren, int lastChildIndex, int numToSquish, HighLevelPDM pdm) {
        int beg = lastChildIndex-numToSquish;
        int end = lastChildIndex;
        int cnt = 0;
        ArrayList toSquish = new ArrayList();

        // Put back any non-leaf children
        for (int i = beg; i < end; i++) {
            CallTree potentialChild = (CallTree) oldChildren.get(i);
            {
                if (potentialChild.getChildren() == 0 &&
                    potentialChild.wasLeaf) {
                    toSquish.add(potentialChild);
                    cnt++;
                } else {
                    newChildren.add(potentialChild);
                }
            }
        }

        if (cnt > 0) {
            if (cnt == 1) {
                newChildren.add(toSquish.get(0));
            } else {
                CallTree ct = new CallTree(threads, aggMethod);
                ct.isCallsiteGroup = true;

                for (int i = 0; i < cnt; i++) {
                    CallTree potentialChild = (CallTree) toSquish.get(i);
                    squishAsChild(ct, potentialChild);
                }

                newChildren.add(ct);
            }
        }
    }

    /**
     * Folds the callsite's aggregate and per-thread stats into newRoot, then adopts it as a child.
     * The group's per-thread slots are always created as DerivedStatData, so the cast below holds.
     */
    protected void squishAsChild(CallTree newRoot, CallTree callsite) {
        StatData thisStat = callsite.getStat();

        if (newRoot.dsd == null) {
            newRoot.dsd = new DerivedStatData(thisStat, newRoot.aggMethod);
        } else {
            newRoot.dsd.aggregateStat(thisStat);
        }

        // Copy or aggregate thread stats
        for (int i = 0; i < newRoot.threads; i++) {
            StatData threadStat = callsite.perThread[i];

            if (threadStat != null) {
                if (newRoot.perThread[i] == null) {
                    newRoot.perThread[i] = new DerivedStatData(threadStat, newRoot.aggMethod);
                } else {
                    DerivedStatData existing = (DerivedStatData) newRoot.perThread[i];
                    existing.aggregateStat(threadStat);
                }
            }
        }

        newRoot.children.add(callsite);
    }

    /**
     * Uses the root's own inclusive time as both parent and total, first for the aggregate and
     * then for each thread. The root's dsd and every per-thread slot must be non-null, because
     * their inclusive times are read directly.
     */
    protected void updatePercentagesCalltree() {
        StatData sd = getStat();
        long topSum = sd.getInclusiveTime();

        updatePercentagesCalltree(topSum, topSum, -1);

        for (int i = 0; i < threads; i++) {
            sd = getStatForThreadID(i);
            topSum = sd.getInclusiveTime();
            updatePercentagesCalltree(topSum, topSum, i);
        }
    }

    /**
     * Each node sets percentages against its parent's and the root's values, then passes its own
     * inclusive time down as the parent value, keeping the total fixed. With root 200, child 50
     * and grandchild 10, the child gets (200, 200) and the grandchild (50, 200). A node without a
     * stat for the thread skips its whole subtree.
     */
    protected void updatePercentagesCalltree(long parentValue, long totalValue, int threadID) {
        StatData sd;

        if (threadID >= 0) {
            sd = getStatForThreadID(threadID);
        } else {
            sd = getStat();
        }

        if (sd != null) {
            sd.setupPercentages(parentValue, totalValue);

            long thisVal = sd.getInclusiveTime();
            int sz = getChildren();

            for (int i = 0; i < sz; i++) {
                getChild(i).updatePercentagesCalltree(thisVal, totalValue, threadID);
            }
        }
    }
}
