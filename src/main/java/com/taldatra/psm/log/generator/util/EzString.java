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
	/**
	 * JSON 문자열 값 안에 그대로 넣을 수 있도록 " 와 \ 앞에 \ 를 붙이고, 줄바꿈 같은 제어문자는 JSON의 유니코드
	 * escape로 바꾼다.
	 * null은 "null"이 된다.
	 */
	public static String escapeJson( String str ) {
		String s = String.valueOf( str );
		StringBuffer sb = new StringBuffer( s.length() );
		for( int i=0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			if( c == '"' || c == '\\' ) {
				sb.append( '\\' ).append( c );
			} else if( c < 0x20 ) {
				sb.append( String.format( "\\u%04x", (int) c ) );
			} else {
				sb.append( c );
			}
		}
		return sb.toString();
	}
}
