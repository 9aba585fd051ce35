/*
 * Returns sequence numbers 1 to 99999 in a cycle, shared across threads under one lock.
 */
package com.taldatra.psm.log.generator.util;

public class EzLogSequence {
	private static int ObjLogSeq = 1;
	private static String ObjLogSeqSync = "";
	
	
	public static int getObjLogSeq() {
		synchronized(ObjLogSeqSync){
			// 1~99999 사이의 숫자를 순환하여 발생
			if(ObjLogSeq >= 100000){
					ObjLogSeq = 1;
			}
			return ObjLogSeq++;
		}
				
	}	
}
