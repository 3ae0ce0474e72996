package edu.garvodor.hcs.ppw.analysis.management;

import java.util.Comparator;

class TraceAnalysisEntryComparator implements Comparator{
	public int compare(Object t1, Object t2){
		byte[] b1,b2;
		
			b1 = (byte[])t1;
			b2 = (byte[])t2;
			
			//Sort based on the integer in the first four bytes of the record
			int a1 = (b1[0]<<24) + ((b1[1] & 0xFF)<<16)
				+ ((b1[2] & 0xFF)<<8) + (b1[3] & 0xFF);
			int a2 = (b2[0]<<24) + ((b2[1] & 0xFF)<<16)
				+ ((b2[2] & 0xFF)<<8) + (b2[3] & 0xFF);
			if(a1 == a2) return 0;
			return (a1 < a2)? -1:1;
	}
}
