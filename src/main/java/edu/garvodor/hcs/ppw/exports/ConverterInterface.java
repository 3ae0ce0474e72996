package edu.garvodor.hcs.ppw.exports;

import edu.garvodor.hcs.ppw.ProgressInterface;
import edu.garvodor.hcs.ppw.pdm.highlevel.HighLevelPDM;

import java.io.IOException;

/**
 * An export format. Implementations are listed by class in Converters.
 */
public interface ConverterInterface
{
	/**
	 * Short identifier of the format, for example "cube".
	 */
	public String getConverterID();
	
	public String getDescription();
	
	/** Returns the output extension to use. */ 
	public String getExtension();
	
	/** True if the converter requires a directory rather than a single file
	    as output. */
	public boolean isOutputADirectory();
	
	/** True if trace records are required as input. */
	public boolean requiresTrace();
	
	/**
	 * dest names a single file or a directory, depending on isOutputADirectory.
	 */
	public void convert(ProgressInterface prog, HighLevelPDM pdm, String dest) throws IOException;
}
