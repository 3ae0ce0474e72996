package edu.garvodor.hcs.ppw.pdm.v1_1;

/**
 * Plain getters over the fields read by PPWStaticarrayData.
 */
class StaticarrayDataImpl extends PPWStaticarrayData {
	public String getName() { return name; }
	public String getSizeExpression() { return size_expression; }
	public int getBlockSize() { return block_size; }
	public int getElementSize() { return element_size; }
}
