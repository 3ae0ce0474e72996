package edu.garvodor.hcs.ppw.analysis.adm;

/**
 * Interface for exposing the information to compare the scalability of a program
 * block between two separate runs. The comparison will provide performance information
 * for a user to identify how the application scales with increasing system size.  The
 * data provided includes the system sizes of the two executions, the duration spent in
 * this program block, the percent of the total execution spent in this program block, and
 * a distilled metric showing how well the program block scaled between systems.
 */
public interface ScalabilityEntry {
	public int getBlockID();
	public int getSystemSize1();
	public int getSystemSize2();
	public long getDuration1();
	public long getDuration2();
	public double getPercentProgram1();
	public double getPercentProgram2();
	/**
	 * This is the duration ratio divided by the size ratio. Sizes 4 and 8 with durations 100 and
	 * 50 give 2 / 2 = 1.0.
	 */
	public double getScalingFactor();
}
