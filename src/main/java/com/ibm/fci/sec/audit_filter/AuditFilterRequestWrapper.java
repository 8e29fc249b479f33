package com.ibm.fci.sec.audit_filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Reads the request body into memory, so AuditFilter can put it into the audit record before the
 * chain runs, and hands the same bytes again to everything further down the chain.
 */
public class AuditFilterRequestWrapper extends HttpServletRequestWrapper {

	private final String body;
	private final ServletInputStream servletStream;

	public AuditFilterRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		byte[] rawData = IOUtils.toByteArray(request.getInputStream());
		String encoding = request.getCharacterEncoding();
		body = new String(rawData, encoding == null ? Charset.defaultCharset() : Charset.forName(encoding));
		final ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
		servletStream = new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return bais.read();
			}

			@Override
			public boolean isFinished() {
				return bais.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
			}
		};
	}

	/**
	 * Returns the body of the request.
	 */
	public String getRequestBody() {
		return body;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		return servletStream;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInputStream(),
				encoding == null ? Charset.defaultCharset() : Charset.forName(encoding)));
	}
}
