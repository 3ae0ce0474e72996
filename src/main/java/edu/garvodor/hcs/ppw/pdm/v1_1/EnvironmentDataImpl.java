/*
 * Adds nothing; it is a concrete subclass of the abstract environment reader.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class EnvironmentDataImpl extends PPWEnvironmentData {
}
