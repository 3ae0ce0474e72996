package edu.garvodor.hcs.ppw.analysis.management;

/** This class is a basic data class that is used to encode
 * a tuple for run files. It contains the run number and
 * the last read record of the run file. 
 * This class is also used for data elements in the priority
 * queue. 
 * @see java.util.Comparator
 * 
 */
class RunRecord {
		/**
		 * The run the record came from, so the merge refills from that same run.
		 */
		private int runNum;
		private byte[] record;
		
		public RunRecord(int runNum, byte[] record){
			this.runNum = runNum;
			this.record = record;
		}
		
		public byte[] getRecord(){
			return this.record;
		}
		
		public int getRunNum(){
			return this.runNum;
		}
}
