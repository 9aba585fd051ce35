package com.taldatra.psm.log.generator.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Sizes the buffer once to the total length, so toString copies without regrowing. A null entry
 * throws NullPointerException.
 */
public class EzString {	
	private List strList = new ArrayList();
	public void append( String str ) {
		strList.add( str );
	}
	public String toString() {
		int length = 0;
		for( int i=0; i < strList.size(); i++ ) {
			length += ((String)strList.get(i)).length();
		}
		StringBuffer sb = new StringBuffer( length );
		for( int i=0; i < strList.size(); i++ ) {
			sb.append( (String)strList.get(i) );
		}
		return sb.toString();
	}
}
