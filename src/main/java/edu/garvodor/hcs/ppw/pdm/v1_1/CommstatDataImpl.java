package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Getters return the internal arrays themselves, not copies, so a caller's writes change this
 * record. Each array has 5 entries.
 */
class CommstatDataImpl extends PPWCommstatData {
	/** Get the originating thread number. */
	public int getLocalRank() { return local_rank; }

	/** Get the destination thread number. */
	public int getRemoteRank() { return remote_rank; }

	/** Get the array of total counts for a given thread that started
	 *  get operations.  
	 *  <p>
	 *  The array is of length 5.
	 */
	public long[] getGetCounts() { return get_counts; }

	/** Get the array of bytes accumulated that given thread.
	 *
	 *  The array is indexed just like the one for the counts.
	 */
	public long[] getGetBytes() { return get_bytes; }

	/** Get the array of total counts for a given thread that started
	 *  put operations.  
	 *
	 *  See {@link #getGetCounts}.
	 */
	public long[] getPutCounts() { return put_counts; }

	/** Get the array of bytes accumulated that given thread.
	 *
	 *  The array is indexed just like the one for the counts.
	 */
	public long[] getPutBytes() { return put_bytes; }
}
