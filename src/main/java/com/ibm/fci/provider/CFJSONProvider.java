package com.ibm.fci.provider;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes the JSON bodies of the folio service with Jackson, so the Jackson annotations of
 * the folio objects (property names, id and timestamp serializers) decide the JSON form.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CFJSONProvider extends JacksonJsonProvider {
}
