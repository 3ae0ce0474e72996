/*
 * Adds nothing; it is a concrete subclass of the abstract header reader.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class HeaderDataImpl extends PPWHeaderData {
}
