/*
 * Exposes the decoded body type name and record size as BodytypeData.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class BodytypeDataImpl extends PPWBodytypeData {
	public String getName() { return name; }
	public int getBodySize() { return rec_size; }
}
