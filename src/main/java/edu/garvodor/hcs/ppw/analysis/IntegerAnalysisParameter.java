/*
 * Holds a whole-number parameter of the analysis, such as the analysis thread count, written and
 * read as a four-byte big-endian int.
 */
package edu.garvodor.hcs.ppw.analysis;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class IntegerAnalysisParameter extends AnalysisParameter {
	/**
	 * Any int is kept; ApplicationAnalysisThreadMapper clamps it, so 0 gives one worker and 8 with
	 * 3 application threads gives 3.
	 */
	int value;

	public IntegerAnalysisParameter(String description, int value) {
		super(description);
		this.value = value;
	}

	public Object getValue() {
		return Integer.valueOf(value);
	}

	public void setValue(Integer value) {
		this.value = value.intValue();
	}

	public void fromInputStream(DataInputStream dis) throws IOException {
		value = dis.readInt();
	}

	public void toOutputStream(DataOutput dos) throws IOException {
		dos.writeInt(value);
	}
}
