/*
 * Holds an on-or-off parameter of the analysis, such as filtering or trace analysis; its value
 * goes to and from the stream as one byte, in AnalysisParameterSet's order.
 */
package edu.garvodor.hcs.ppw.analysis;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class BooleanAnalysisParameter extends AnalysisParameter {
	/**
	 * AnalysisParameterSet's getters read this field directly.
	 */
	boolean value;

	public BooleanAnalysisParameter(String description, boolean value) {
		super(description);
		this.value = value;
	}

	public Object getValue() {
		return Boolean.valueOf(value);
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public void fromInputStream(DataInputStream dis) throws IOException {
		value = dis.readBoolean();
	}

	public void toOutputStream(DataOutput dos) throws IOException {
		dos.writeBoolean(value);
	}
}
