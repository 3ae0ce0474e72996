package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Getters return the internal arrays, not copies, so writes by a caller change this record. Each
 * array has 5 entries, read in the same order as CommstatDataImpl.
 */
class LinecommstatDataImpl extends PPWLinecommstatData {
	/** Get the originator of the communication, the local thread number. */
	public int getRank() { return rank; }

	/** Get the call site ID. */
	public int getCallsiteID() { return callsite_id; }

	/** Get the array of total counts for a given call site and thread that started
	 *  get operations.  
	 *  <p>
	 *  The array is of length 5.
	 */
	public long[] getGetCounts() { return get_counts; }

	/** Get the array of bytes accumulated that given thread and call site.
	 *
	 *  The array is indexed just like the one for the counts.
	 */
	public long[] getGetBytes() { return get_bytes; }

	/** Get the array of total counts for a given call site and thread that started
	 *  put operations.  
	 *
	 *  See {@link #getGetCounts}.
	 */
	public long[] getPutCounts() { return put_counts; }

	/** Get the array of bytes accumulated that given thread and call site.
	 *
	 *  The array is indexed just like the one for the counts.
	 */
	public long[] getPutBytes() { return put_bytes; }
}
