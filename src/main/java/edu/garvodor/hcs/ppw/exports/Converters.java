package edu.garvodor.hcs.ppw.exports;

public class Converters
{
	static Class tauProfileConverterClass;
	static Class cubeProfileConverterClass;
	static Class slog2TraceConverterClass;
	static Class otfTraceConverterClass;

	/**
	 * Classes are resolved on first use and cached in static fields. Two concurrent first calls
	 * may each resolve a class, but they get the same Class back. The array order is the order
	 * callers see.
	 */
	public static Class[] getConverters()
	{
		return new Class[] {
				(tauProfileConverterClass == null ? (tauProfileConverterClass = classForName("edu.garvodor.hcs.ppw.exports.TauProfileConverter")) : tauProfileConverterClass),
				(cubeProfileConverterClass == null ? (cubeProfileConverterClass = classForName("edu.garvodor.hcs.ppw.exports.CUBEProfileConverter")) : cubeProfileConverterClass),
				(slog2TraceConverterClass == null ? (slog2TraceConverterClass = classForName("edu.garvodor.hcs.ppw.exports.SLOG2TraceConverter")) : slog2TraceConverterClass),	
				(otfTraceConverterClass == null ? (otfTraceConverterClass = classForName("edu.garvodor.hcs.ppw.exports.OTFTraceConverter")) : otfTraceConverterClass)
			};
	}

	/**
	 * Turns a missing class into an unchecked error, so getConverters needs no throws clause.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
