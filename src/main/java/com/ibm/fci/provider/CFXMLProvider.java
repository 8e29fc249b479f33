/*
 * Both capability checks go through isXmlType, which uses elementClass to see through a List to
 * its element class, so a list is handled only when its element class is an XML root element.
 * readFrom buffers the whole body, decodes it and picks list or single-object unmarshalling by the
 * declared type. writeTo makes the same choice from the runtime object. The provider keeps no
 * state between calls.
 */
package com.ibm.fci.provider;

import com.ibm.fci.common.util.CFXmlObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reads and writes the XML bodies of the folio service through the application's JAXB context
 * (CFXmlObject): objects of XML root element classes, and lists of them, which are written under a
 * root element named "List". A body that is not valid XML for its type is answered with 400.
 */
@Provider
@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
public class CFXMLProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	// For List<T> it returns T; for a wildcard or type-variable argument it returns null; any
	// other type, a raw List included, comes back unchanged and so fails the annotation check.
	private static Class<?> elementClass(Class<?> type, Type genericType) {
		if (List.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
			Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			return argument instanceof Class ? (Class<?>) argument : null;
		}
		return type;
	}

	private static boolean isXmlType(Class<?> type, Type genericType) {
		Class<?> element = elementClass(type, genericType);
		// The null check covers list arguments that are not plain classes.
		return element != null && element.isAnnotationPresent(XmlRootElement.class);
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isXmlType(type, genericType);
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		// Copies the body in 8192-byte chunks into memory before any parsing starts.
		for (int n; (n = entityStream.read(chunk)) > 0;) {
			buffer.write(chunk, 0, n);
		}
		// Decodes as UTF-8 whatever charset the request's media type names.
		String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		try {
			// isReadable already passed, so the element class here is a non-null annotated class.
			if (List.class.isAssignableFrom(type)) {
				return CFXmlObject.unmarshalToList(text, elementClass(type, genericType));
			}
			return CFXmlObject.unmarshal(text, type);
		} catch (JAXBException e) {
			// Unparseable or mismatched XML becomes a 400 response instead of a server error.
			throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
		}
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isXmlType(type, genericType);
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 leaves the content length unknown to the runtime.
		return -1;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		try {
			String text = t instanceof List ? CFXmlObject.marshal((List<?>) t, "List") : CFXmlObject.marshal(t);
			entityStream.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (JAXBException e) {
			// A marshalling failure is the server's fault, so it becomes 500.
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}
}
