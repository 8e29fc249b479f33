/*
 * Serves reference fact value sets under /valueSet: GET by id and POST to create, both able to
 * answer in XML or JSON. Both follow one flow: log entry, run a ReferenceFactValueSetDAO call with
 * the request locale inside an anonymous ReferenceFactHandler, treat a null result as a 404
 * NO_CONTENT, then log exit. Each then builds a 200 whose Content-Type header is set explicitly
 * from RestUtil.getResponseMediaType applied to the inherited httpHeaders.
 */
package com.ibm.fci.rest.referenceFact.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.referenceFact.ReferenceFactValueSetDAO;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSet;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSetRequest;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSetResponse;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestUtil;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;

@Api(hidden=true)
@Path("/valueSet")
public class ReferenceFactValueSetResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String CLS = ReferenceFactValueSetResource.class.getName();
	
	public ReferenceFactValueSetResource() {}
    
	@GET
	@Path("/{id}")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@OutputClass(value = "ReferenceFactValueSet", list=true)
	public Response getReferenceFactValueSet(@PathParam("id") final Long referenceFactValueSetId) throws MarshalException, JAXBException, DAOException {
		String METHOD_NAME = "getReferenceFactValueSet";
		_logger.entering(CLS, METHOD_NAME, new Object[]{String.valueOf(referenceFactValueSetId)});
		
		ReferenceFactValueSet refValueSet = new ReferenceFactHandler<ReferenceFactValueSet>() {
			@Override
			protected ReferenceFactValueSet execute() throws MarshalException, JAXBException, DAOException {
				ReferenceFactValueSet valueSet = ReferenceFactValueSetDAO.get(getRequestULocale(), referenceFactValueSetId, false);
				if (valueSet == null) {
					// The 404 message argument is the id as text, while the label
					// "referenceFactValueSetId" goes to run together with
					// CFReason.INVALID_REQUEST.
					throwException(CLS, METHOD_NAME, HttpServletResponse.SC_NOT_FOUND, CFReason.NO_CONTENT, new Object[]{String.valueOf(referenceFactValueSetId)});
				}
				
				return valueSet;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[]{"referenceFactValueSetId"});
		
		_logger.exiting(CLS, METHOD_NAME);
		
		// Computed only after the handler returns normally; the resulting type is written as the
		// Content-Type header, so the header always matches what RestUtil derives from
		// httpHeaders.
		MediaType responseMediaType = RestUtil.getResponseMediaType(httpHeaders);
		return Response.ok(refValueSet).header("Content-Type", responseMediaType.toString()).build();
	}
	
	
	/**
	 * 
	 * @param referenceFactValueSetRequest
	 * @return Rest API Http.200 (OK)
	 * @throws MarshalException
	 * @throws JAXBException
	 * @throws DAOException
	 */
	@POST
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@OutputClass(value = "ReferenceFactValueSetResponse", list=true)
	public Response postReferenceFactValueSet(final ReferenceFactValueSetRequest referenceFactValueSetRequest) throws MarshalException, JAXBException, DAOException {
		// This string, not the Java method name, is what the entering and exiting traces and
		// throwException record.
		String METHOD_NAME = "postReferenceFactValueSets";
		_logger.entering(CLS, METHOD_NAME, new Object[]{referenceFactValueSetRequest});

		ReferenceFactValueSetResponse response = new ReferenceFactHandler<ReferenceFactValueSetResponse>() {
			@Override
			protected ReferenceFactValueSetResponse execute() throws MarshalException, JAXBException, DAOException {
				ReferenceFactValueSetResponse valueSetResponse = ReferenceFactValueSetDAO.post(getRequestULocale(), referenceFactValueSetRequest);
				// A null DAO result becomes a 404 carrying the request object as its argument, so
				// a create that yields nothing is reported as not found.
				if (valueSetResponse == null) {
					throwException(CLS, METHOD_NAME, HttpServletResponse.SC_NOT_FOUND, CFReason.NO_CONTENT, new Object[]{referenceFactValueSetRequest});
				}
				
				return valueSetResponse;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[]{"referenceFactValueSetRequest"});

		_logger.exiting(CLS, METHOD_NAME);

		// Same explicit Content-Type step as the GET endpoint, applied here to the post response.
		MediaType responseMediaType = RestUtil.getResponseMediaType(httpHeaders);
		return Response.ok(response).header("Content-Type", responseMediaType.toString()).build();
	}
}
