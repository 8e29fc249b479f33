/*
 * Response wrapper that tees everything written through getOutputStream or getWriter into an
 * in-memory copy, so the body can be read back with getResponseBody once the resource has
 * finished. The writer is built on the copying stream, so both paths feed one copy. flushBuffer
 * pushes out text held in the writer before the underlying response flushes.
 */
package com.ibm.fci.sec.audit_filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class AuditFilterResponseWrapper extends HttpServletResponseWrapper {

    private SIServletOutputStream copiedOutputStream;
    private PrintWriter writer;

    public AuditFilterResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The copying stream is created on the first call and reused afterwards, so getResponseBody
        // returns every byte written during the response.
        if (copiedOutputStream == null)
            copiedOutputStream = new SIServletOutputStream(getResponse().getOutputStream());

        return copiedOutputStream;
    }

    public PrintWriter getWriter() throws IOException {
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getResponse().getCharacterEncoding()), true);
        return writer;
    }

    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        if (copiedOutputStream != null) {
            copiedOutputStream.flush();
        }
        super.flushBuffer();
    }

    public String getResponseBody() {
    	// Characters still held in the writer's encoder are not in the copy until this flush.
    	if (writer != null)
    		writer.flush();
    	if (copiedOutputStream != null)
    		return new String(copiedOutputStream.getCopy(), Charset.forName(getCharacterEncoding()));
    	else
    		return new String();
    }
    
	// ServletOutputStream that forwards every byte to the real response stream
	// while keeping a copy of the payload for auditing.
    public class SIServletOutputStream extends ServletOutputStream {

        private OutputStream outputStream;
        /**
         * The whole body is held in memory; 1024 is only the starting capacity, and the buffer
         * grows as needed.
         */
        private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);

        public SIServletOutputStream(OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        @Override
        public void write(int b) throws IOException {
            // Writes to the real stream first; if that throws, the byte is not added to the copy.
            outputStream.write(b);
            byteArrayOutputStream.write(b);
        }

        public byte[] getCopy() {
            return byteArrayOutputStream.toByteArray();
        }

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setWriteListener(WriteListener arg0) {
		}
    }

}
