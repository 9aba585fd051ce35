/*
 * Wraps a request so that body bytes read through getInputStream are also copied into one shared
 * in-memory buffer, which getCopy later returns.
 */
package com.taldatra.psm.log.generator.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class EzHttpServletRequest extends HttpServletRequestWrapper {

	public EzHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	public ServletInputStream getInputStream() throws IOException {
		return new EzInputStream(super.getInputStream(), bos);
	}

	/**
	 * Holds only the bytes read so far, so an unread body gives an empty array.
	 */
	public byte[] getCopy() {	
		return bos.toByteArray();
	}
}
