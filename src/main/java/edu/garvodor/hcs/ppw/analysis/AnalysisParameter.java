package edu.garvodor.hcs.ppw.analysis;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One run-time parameter of the application analysis: the label the parameter dialog shows and
 * a value of the subclass's type.
 */
public abstract class AnalysisParameter {
	String description;

	public AnalysisParameter(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A Boolean, Integer or Double, after the subclass.
	 */
	public abstract Object getValue();

	public abstract void fromInputStream(DataInputStream dis) throws IOException;

	public abstract void toOutputStream(DataOutput dos) throws IOException;
}
