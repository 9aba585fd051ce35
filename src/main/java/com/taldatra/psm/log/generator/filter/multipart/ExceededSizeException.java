package com.taldatra.psm.log.generator.filter.multipart;

import java.io.IOException;

/**
 * 크기가 초과된 경우 발생하는 Exception
 *
 */
public class ExceededSizeException extends IOException {
	
	/**
	 * 기본 생성자 선언
	 */
	public ExceededSizeException () {
		// Being an IOException, it is also caught by existing IOException handlers.
		super();
	}
	
	 /**
     * 지정된 메세지 context 를 가진 생성자
     * @param msg - 예외 메세지 context
     */
    public ExceededSizeException(String msg) { 
    	super(msg); 
    }
}
