/*
 * Passes bytes from the wrapped stream through unchanged and copies each byte read into branch
 * until WRITE_LIMIT bytes are copied. Bulk reads inherited from InputStream also go through this
 * single-byte read.
 */
package com.taldatra.psm.log.generator.wrapper;

import com.taldatra.psm.log.generator.filter.EzFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;

/**
 * 읽은 요청 데이터를 branch에 복사하는 입력 스트림
 *
 */
public class  EzInputStream  extends ServletInputStream {

    private InputStream origInputStream;
    /**
     * 복사본 최대 크기 (EzFilter.LogLimitSize MB)
     */  
    private final int WRITE_LIMIT = 1024 * 1024 * EzFilter.LogLimitSize;
    private int WriteCount = 0;
    protected OutputStream branch;

    public EzInputStream(InputStream out, OutputStream branch) {
        this.origInputStream = out;
        this.branch = branch;
    }

    /*
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
    	int b = origInputStream.read();
        // End of stream (-1) is never copied. Past the limit, bytes are still returned but no
        // longer copied, so with LogLimitSize 1 a 2 MB body leaves a 1048576-byte copy.
        if (b != -1 && WriteCount < WRITE_LIMIT) {
        	branch.write(b);
        	WriteCount++;
        }
        return b;
    }
}
