package edu.garvodor.hcs.ppw.vis.resourceview;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node in the CubeView thread tree. Stores information necessary to determine the thread displayed.
 */
public class ThreadNode extends DefaultMutableTreeNode  {

    ///ID of the thread in the pdm's arraylist.
    int threadId;

    ///MPI rank associated with this thread.
    int rank;


    /**
     *Constructor for a thread node to be inserted in the cube view thread tree.
     *
     * @param threadId the thread id corresponding to the thread's index in the pdm's thread list structure.
     * @param rank the MPI rank associated with this thread
     */
    public ThreadNode(int threadId, int rank) {
       // threadId is the index into the sorted thread list that the panel iterates.
       this.threadId = threadId;
       this.rank = rank;
    }


    /**
     * Returns the rank associated with this thread.
     *
     * @return the MPI rank.
     */
    public String toString() {
        // Only the rank is shown, so threads that share a rank get identical labels.
        return rank + "";
    }
}
