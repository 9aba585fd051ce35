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
    /** getOutputStream() 후 getWriter()로 만든 writer. 버퍼에 남은 글자는 flushWriter()가 보낸다. */
    private PrintWriter streamWriter = null;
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
     * getOutputStream()이 이미 호출된 경우에는 출력 스트림 위에 PrintWriter를 한 번 만들어, 그 뒤로도 그것을 리턴한다.
     */
    public PrintWriter getWriter() throws IOException {
    	if (getOutputStreamCalled) {
    		// The container never flushes this writer, so EzFilter calls flushWriter after the chain.
    		if (streamWriter == null) {
    			OutputStreamWriter osw = new OutputStreamWriter(new EzOutputStream(super.getOutputStream(), bos), super.getCharacterEncoding());
    			streamWriter = new PrintWriter(osw);
    		}
    		return streamWriter;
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
     * Flushes the copy writer and the stream writer first so text from print calls is in the buffer.
     */
    public byte[] getCopy() {	    
       if (writer != null) {
        	writer.flush();
        }  
        flushWriter();
        return bos.toByteArray();
    }

    /**
     * getOutputStream() 후 getWriter()로 쓴 글자를 클라이언트와 복사본으로 보낸다.
     */
    public void flushWriter() {
    	if (streamWriter != null) {
    		streamWriter.flush();
    	}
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
