package com.taldatra.psm.log.generator.wrapper;

import java.io.PrintWriter;

/**
 * 클라이언트의 Writer에 쓰는 모든 내용을 복사본 Writer에도 쓴다.
 */
public class EzPrintWriter extends PrintWriter {

	private PrintWriter copy;

	public EzPrintWriter(PrintWriter out, PrintWriter copy) {
		super(out);
		this.copy = copy;
	}

	/**
	 * The other print and write overloads end in these three methods, so the client and the copy
	 * get the same characters.
	 */
	public void write(int c) {
		super.write(c);
		copy.write(c);
	}

	public void write(char[] buf, int off, int len) {
		super.write(buf, off, len);
		copy.write(buf, off, len);
	}

	public void write(String s, int off, int len) {
		super.write(s, off, len);
		copy.write(s, off, len);
	}

	/**
	 * PrintWriter의 줄바꿈은 write를 거치지 않으므로 직접 쓴다.
	 */
	public void println() {
		write(System.getProperty("line.separator"));
	}

	/**
	 * The copy is flushed too, so its content is complete whenever the client's is.
	 */
	public void flush() {
		super.flush();
		copy.flush();
	}
}
