// Stand-in for the maker's JAX-RS multipart support: one part of a multipart/form-data body as read by
// MultipartFormReader, kept in memory.
package com.ibm.websphere.jaxrs20.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ws.rs.core.MultivaluedMap;

class Attachment implements IAttachment {

    private final MultivaluedMap<String, String> headers;
    private final DataHandler dataHandler;

    /**
     * In this stub each part's content is held in memory as a byte array and is re-read from that
     * array on each getInputStream call.
     */
    Attachment(MultivaluedMap<String, String> headers, final byte[] content) {
        this.headers = headers;
        final String contentType = headers.containsKey("Content-Type") ? headers.getFirst("Content-Type") : "text/plain";
        this.dataHandler = new DataHandler(new DataSource() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(content);
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                throw new IOException("A received part cannot be written");
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public String getName() {
                return "";
            }
        });
    }

    @Override
    public DataHandler getDataHandler() {
        return dataHandler;
    }

    @Override
    public MultivaluedMap<String, String> getHeaders() {
        return headers;
    }
}
