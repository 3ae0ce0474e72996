package edu.garvodor.hcs.ppw.exports;

public class Converters
{
	/**
	 * The array order is the order callers see.
	 */
	public static Class[] getConverters()
	{
		return new Class[] {
				TauProfileConverter.class,
				CUBEProfileConverter.class,
				SLOG2TraceConverter.class,
				OTFTraceConverter.class
			};
	}
}
