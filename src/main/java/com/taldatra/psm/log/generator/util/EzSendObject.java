/*
 * Serializable pair of a collected EzMonLog and a file name. EzMonWork wraps it in an
 * EzStreamSendObject for both socket and offline-file output; close() drops both references.
 */
package com.taldatra.psm.log.generator.util;

import java.io.Serializable;

/**
 * 수집된 로그를 전송하는 객체
 * 
 */
public class EzSendObject implements Serializable{

	/**
	 * A fixed ID keeps the serialized form readable by a receiver built from the same class.
	 */
	private static final long serialVersionUID = 6235375294519986845L;
	
	private String fileName;
	private EzMonLog ezMonLog;
	
	public EzSendObject(){}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public EzMonLog getEzMonLog() {
		return ezMonLog;
	}
	
	public void setEzMonLog(EzMonLog ezMonLog) {
		this.ezMonLog = ezMonLog;
	}
	
	public void close(){
		this.fileName = null;
		this.ezMonLog = null;
	}
	

}
