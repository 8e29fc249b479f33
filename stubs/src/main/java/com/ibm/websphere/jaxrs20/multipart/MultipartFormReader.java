// Stand-in for the maker's JAX-RS multipart support: a JAX-RS provider that reads a multipart/form-data request
// body into the List<IAttachment> parameter of a resource method, one attachment per part, in body order.
// Header names of a part are matched without regard to case.
package com.ibm.websphere.jaxrs20.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.AbstractMultivaluedMap;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes("multipart/form-data")
public class MultipartFormReader implements MessageBodyReader<List<IAttachment>> {

    private static final byte[] CRLF = { '\r', '\n' };

    /**
     * Only a List<IAttachment> parameter is read by this stub, whereas the application server's
     * multipart support can also read the body as an IMultipartBody.
     */
    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == List.class && genericType instanceof ParameterizedType
                && ((ParameterizedType) genericType).getActualTypeArguments()[0] == IAttachment.class
                && mediaType.isCompatible(MediaType.MULTIPART_FORM_DATA_TYPE);
    }

    @Override
    public List<IAttachment> readFrom(Class<List<IAttachment>> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        String boundary = mediaType.getParameters().get("boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new BadRequestException("The multipart content type has no boundary");
        }
        if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // This stub reads the whole request body into memory before it splits the parts; the
        // application server's support can buffer large parts in temporary files instead.
        byte[] body = entityStream.readAllBytes();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] partEnd = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        List<IAttachment> attachments = new ArrayList<IAttachment>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new BadRequestException("The multipart body has no boundary line");
        }
        pos += delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            // the rest of the boundary line, then the part headers up to an empty line
            int lineEnd = indexOf(body, CRLF, pos);
            if (lineEnd < 0) {
                throw new BadRequestException("A multipart part is cut short");
            }
            pos = lineEnd + 2;
            MultivaluedMap<String, String> headers = new AbstractMultivaluedMap<String, String>(
                    new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)) {
            };
            while (true) {
                lineEnd = indexOf(body, CRLF, pos);
                if (lineEnd < 0) {
                    throw new BadRequestException("A multipart part is cut short");
                }
                String line = new String(body, pos, lineEnd - pos, StandardCharsets.UTF_8);
                pos = lineEnd + 2;
                if (line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            int end = indexOf(body, partEnd, pos);
            if (end < 0) {
                throw new BadRequestException("A multipart part has no closing boundary");
            }
            byte[] content = new byte[end - pos];
            System.arraycopy(body, pos, content, 0, content.length);
            attachments.add(new Attachment(headers, content));
            pos = end + partEnd.length;
        }
        return attachments;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
