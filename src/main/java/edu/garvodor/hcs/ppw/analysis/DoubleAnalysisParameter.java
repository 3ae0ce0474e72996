/*
 * Holds a ratio or percentage parameter of the analysis, such as a threshold, written and read as
 * an eight-byte big-endian double in the parameter set's order.
 */
package edu.garvodor.hcs.ppw.analysis;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class DoubleAnalysisParameter extends AnalysisParameter {
	double value;

	public DoubleAnalysisParameter(String description, double value) {
		super(description);
		this.value = value;
	}

	public Object getValue() {
		return Double.valueOf(value);
	}

	/**
	 * Unboxes the argument, so a null Double throws NullPointerException.
	 */
	public void setValue(Double value) {
		this.value = value.doubleValue();
	}

	public void fromInputStream(DataInputStream dis) throws IOException {
		value = dis.readDouble();
	}

	public void toOutputStream(DataOutput dos) throws IOException {
		dos.writeDouble(value);
	}
}
