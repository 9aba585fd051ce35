package com.taldatra.psm.log.generator.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class EzHttpServletResponse extends HttpServletResponseWrapper {	
	
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private PrintWriter writer = null;
    protected EzOutputStream ezOutputStream = null;
    protected EzPrintWriter ezPrintWriter = null;
    private Map headerMap = new HashMap();
    private boolean getOutputStreamCalled = false;
    
	private HttpServletRequest request = null;

    public EzHttpServletResponse(HttpServletResponse response,HttpServletRequest request) {
        super(response);
        this.request = request;
    }

    public ServletOutputStream getOutputStream() throws IOException {
    	// 호출 여부 기록
    	getOutputStreamCalled = true;
    	
    	if (ezOutputStream == null) {
    		ezOutputStream = new EzOutputStream(super.getOutputStream(), bos);
    	}
        return ezOutputStream;
    }

    /**
     * getOutputStream()이 호출된 적이 없으면, 같은 요청에 대해 getWriter()를 여러 번 호출해도 같은 PrintWriter 객체를 리턴.
     * getOutputStream()이 이미 호출된 경우에는 출력 스트림 위에 새 PrintWriter를 만들어 리턴한다.
     */
    public PrintWriter getWriter() throws IOException {
    	if (getOutputStreamCalled) {
    		// After getOutputStream, each call makes a new writer and stream, so the size limit
    		// counts separately per writer and the copy is not capped overall.
    		OutputStreamWriter osw = new OutputStreamWriter(new EzOutputStream(super.getOutputStream(), bos), super.getCharacterEncoding());
    		return new PrintWriter(osw);
    	} else {
    	
	    	if (writer == null) {
	    		// Autoflush only flushes on println, so getCopy flushes again before reading.
	    		writer = new PrintWriter(bos, true);
	    	}
	    	if (ezPrintWriter == null) {
	    		// Output written to the returned writer goes both to the client and into bos,
	    		// without the byte limit of EzOutputStream.
	    		ezPrintWriter = new EzPrintWriter(super.getWriter(), writer);
	    	}
	    	return ezPrintWriter;
    	}
    }

    /**
     * Flushes the copy writer first so text from print calls is in the buffer.
     */
    public byte[] getCopy() {	    
       if (writer != null) {
        	writer.flush();
        }  
        return bos.toByteArray();
    }

    public void setHeader(String name, String value) {
    	// Only the last value per name is kept, so addHeader replaces earlier values in this map
    	// though the real response keeps them all.
    	headerMap.put(name, value);
    	super.setHeader(name, value);
    }

    public void addHeader(String name, String value) {
    	headerMap.put(name, value);
    	super.addHeader(name, value);
    }

    public Map getEzHeaderMap(){
    	return headerMap;
    }
}
