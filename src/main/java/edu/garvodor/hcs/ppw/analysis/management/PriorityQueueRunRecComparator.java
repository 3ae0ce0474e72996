package edu.garvodor.hcs.ppw.analysis.management;

import java.util.Comparator;

class PriorityQueueRunRecComparator implements Comparator{
	public int compare(Object r1, Object r2){
		byte[] b1,b2;
		
		b1 = ((RunRecord)r1).getRecord();
		b2 = ((RunRecord)r2).getRecord();
		
		//Sort based on the integer in the first four bytes of the record
		if (b1!= null && b2!= null){
			int a1 = (b1[0]<<24) + ((b1[1] & 0xFF)<<16)
			+ ((b1[2] & 0xFF)<<8) + (b1[3] & 0xFF);
			int a2 = (b2[0]<<24) + ((b2[1] & 0xFF)<<16)
			+ ((b2[2] & 0xFF)<<8) + (b2[3] & 0xFF);
			// Equal keys compare as 1, so records sharing a key leave the queue next to each
			// other, in either order.
			return (a1 < a2)? -1:1;
		}
		else return 0;
	}
}
