/*
 * Drives CFXMLProvider, CFJSONProvider and CFJSONProcessingExceptionMapper directly, passing null
 * for annotations and headers and using in-memory streams. The XML path round-trips a Folio and
 * reads a List<RelatedObject>, where the generic type decides the element class. The JSON path
 * writes a Folio and reads one whose id arrives as a string and whose context is a nested object.
 * Malformed XML and a JSON parse exception are each expected to become 400.
 */
package com.ibm.fci.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.RelatedObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.Test;

public class FolioProvidersTest {

	/**
	 * The raw Class lets one helper serve both Folio and List. The element type of a list reaches
	 * the provider only through genericType.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object readXml(Class type, java.lang.reflect.Type genericType, String xml) throws Exception {
		return new CFXMLProvider().readFrom(type, genericType, null, MediaType.APPLICATION_XML_TYPE, null,
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Folios and lists of related objects go through XML, folios through JSON (ids as strings). */
	@Test
	@SuppressWarnings("unchecked")
	public void xmlAndJson() throws Exception {
		Folio folio = new Folio();
		folio.setId(12L);
		folio.setName("xml folio");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CFXMLProvider().writeTo(folio, Folio.class, Folio.class, null, MediaType.APPLICATION_XML_TYPE, null, out);
		Folio back = (Folio) readXml(Folio.class, Folio.class, out.toString("UTF-8"));
		assertEquals("xml folio", back.getName());

		// The anonymous GenericType subclass keeps List<RelatedObject> at runtime; List.class
		// alone loses the element type.
		java.lang.reflect.Type listType = new GenericType<List<RelatedObject>>() { }.getType();
		// Root element "List" with RelatedObject children; the second element's ObjectId 6 is read
		// as Long 6.
		List<RelatedObject> objects = (List<RelatedObject>) readXml(List.class, listType,
				"<List><RelatedObject><ObjectId>5</ObjectId></RelatedObject><RelatedObject><ObjectId>6</ObjectId></RelatedObject></List>");
		assertEquals(Long.valueOf(6), objects.get(1).getObjectId());

		ByteArrayOutputStream json = new ByteArrayOutputStream();
		new CFJSONProvider().writeTo(folio, Folio.class, Folio.class, null, MediaType.APPLICATION_JSON_TYPE, null, json);
		assertTrue(json.toString("UTF-8"), json.toString("UTF-8").contains("\"name\":\"xml folio\""));
		// The id "44" arrives as a JSON string and is read into the Long id 44.
		Folio fromJson = (Folio) new CFJSONProvider().readFrom((Class) Folio.class, Folio.class, null, MediaType.APPLICATION_JSON_TYPE, null,
				new ByteArrayInputStream("{\"id\":\"44\",\"context\":{\"stereotype\":\"cfm_default\"}}".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Long.valueOf(44), fromJson.getId());
		assertEquals("cfm_default", fromJson.getContext().getStereotype());
	}

	/** Errors: XML that is not a folio is a bad request, and so is unparsable JSON (mapped to a 400 JSON error). */
	@Test
	public void badBodies() throws Exception {
		try {
			readXml(Folio.class, Folio.class, "<Folio><Name>unclosed</Folio>");
		} catch (WebApplicationException e) {
			assertEquals(400, e.getResponse().getStatus());
		}
		// The parser over "{" only supplies the JsonParseException its source.
		Response response = new CFJSONProcessingExceptionMapper().toResponse(new JsonParseException(new JsonFactory().createParser("{"), "bad json"));
		assertEquals(400, response.getStatus());
		// The mapped entity carries the status code in its text.
		assertTrue(String.valueOf(response.getEntity()).contains("400"));
	}
}
