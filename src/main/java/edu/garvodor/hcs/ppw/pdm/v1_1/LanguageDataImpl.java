/*
 * Exposes the decoded language name through the LanguageData interface.
 */
package edu.garvodor.hcs.ppw.pdm.v1_1;

class LanguageDataImpl extends PPWLanguageData {
	public String getName() { return name; }
}
