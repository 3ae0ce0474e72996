package edu.garvodor.hcs.ppw.pdm;

/**
 * A shared array declared in the program. Its element count is an expression in THREADS; blocks of getBlockSize() elements go round-robin over the threads, and a block size of 0 puts the whole array on thread 0.
 */
public interface StaticarrayData {
	public String getName();
	public String getSizeExpression();
	public int getBlockSize();
	public int getElementSize();
}
