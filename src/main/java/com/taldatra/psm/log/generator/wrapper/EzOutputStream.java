/*
 * Writes every byte to the wrapped stream and copies it into branch until WRITE_LIMIT bytes are
 * copied; flush flushes both.
 */
package com.taldatra.psm.log.generator.wrapper;

import com.taldatra.psm.log.generator.filter.EzFilter;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * 
 * 출력 데이터를 branch에 복사하는 출력 스트림
 *
 */
public class EzOutputStream extends ServletOutputStream {

	private OutputStream origOutputStream;

	/**
     *
     * 복사본 최대 크기 (EzFilter.LogLimitSize MB)
     */
	private final int WRITE_LIMIT = 1024 * 1024 * EzFilter.LogLimitSize;
	private int WriteCount = 0;
	protected OutputStream branch;

	public EzOutputStream(OutputStream out, OutputStream branch) {
		this.origOutputStream = out;
		this.branch = branch;
	}

	/**
	 * 복사본은 WRITE_LIMIT 크기까지만 기록한다.
	 * 
	 * @see java.io.OutputStream#write(int)
	 * @see EzFilter.LogLimitSize
	 */
	public void write(int b) throws java.io.IOException {

		// The original is written first and without regard to the limit, so the client gets the
		// full output. If this write throws, the byte is not copied.
		origOutputStream.write(b);

		if (WriteCount < WRITE_LIMIT) {

			branch.write(b);

			WriteCount++;

		}
	}

	public void flush() throws java.io.IOException {
		// Flushing branch too lets any buffering branch pass its copied bytes on.
		origOutputStream.flush();
		branch.flush();
	}
}
