/*
 * Exposes reference fact sets over REST under /factSet, with lookups by numeric id, by stereotype
 * and by referencing object, plus creation by POST. Every endpoint logs entry, then wraps its
 * ReferenceFactSetDAO call, made with the request's locale, in an anonymous ReferenceFactHandler
 * whose execute() turns a null DAO result into a 404 NO_CONTENT error through throwException. The
 * handler's run() receives the class name, method name, CFReason.INVALID_REQUEST and the request
 * parameter names. Whatever run() returns is wrapped in a 200 response after the exit trace.
 */
package com.ibm.fci.rest.referenceFact.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.referenceFact.ReferenceFactSetDAO;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSet;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSetRequest;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSetResponse;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;

@Api(hidden=true)
@Path("/factSet")
public class ReferenceFactSetResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	/**
	 * Class name used as the source class in every entering and exiting trace and in every
	 * throwException call in this resource.
	 */
	private static final String CLS = ReferenceFactSetResource.class.getName();
	
	public ReferenceFactSetResource() {}
    
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceFactSet", list=true)
	public Response getReferenceFactSet(@PathParam("id") final Long referenceFactSetId) throws MarshalException, JAXBException, DAOException {
		// Must stay unreassigned, because the anonymous handler below captures it for its
		// throwException call.
		String METHOD_NAME = "getReferenceFactSet";
		// The id is logged as text, so a null id appears in the trace as "null".
		_logger.entering(CLS, METHOD_NAME, new Object[]{String.valueOf(referenceFactSetId)});
		
		// execute() runs inside the handler's run(); the INVALID_REQUEST reason and the label
		// "referenceFactSetId" given to run are separate from the 404 raised here for a missing
		// set.
		ReferenceFactSet refFactSet = new ReferenceFactHandler<ReferenceFactSet>() {
			@Override
			protected ReferenceFactSet execute() throws MarshalException, JAXBException, DAOException {
				ReferenceFactSet factSet = ReferenceFactSetDAO.get(getRequestULocale(), referenceFactSetId, false);
				// A null from the DAO means no set has this id, so it is reported as 404 with the
				// id as the message argument.
				if (factSet == null) {
					throwException(CLS, METHOD_NAME, HttpServletResponse.SC_NOT_FOUND, CFReason.NO_CONTENT, new Object[]{String.valueOf(referenceFactSetId)});
				}
				
				return factSet;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[]{"referenceFactSetId"});
		
		// Reached only when run() returns normally; an exception thrown from the handler skips
		// this exit trace.
		_logger.exiting(CLS, METHOD_NAME);
		
		return Response.ok(refFactSet).build();
	}
	
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceFactSet", list=true)
	public Response getReferenceFactSetByStereotype(@QueryParam("stereotype") final String setStereotype) throws MarshalException, JAXBException, DAOException {
		String METHOD_NAME = "getReferenceFactSetByStereotype";
		_logger.entering(CLS, METHOD_NAME, new Object[]{setStereotype});
		
		ReferenceFactSet refFactSet = new ReferenceFactHandler<ReferenceFactSet>() {
			@Override
			protected ReferenceFactSet execute() throws MarshalException, JAXBException, DAOException {
				ReferenceFactSet factSet = ReferenceFactSetDAO.getByStereotype(getRequestULocale(), setStereotype, false);
				if (factSet == null) {
					throwException(CLS, METHOD_NAME, HttpServletResponse.SC_NOT_FOUND, CFReason.NO_CONTENT, new Object[]{setStereotype});
				}
				
				return factSet;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[]{"setStereotype"});
		
		_logger.exiting(CLS, METHOD_NAME);
		
		return Response.ok(refFactSet).build();
	}
	
	
	/**
	 * Finds the sets attached to one object, named by the type and id query parameters; filter
	 * defaults to "false" when omitted.
	 */
	@GET
	@Path("/object")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceFactSet", list=true)
	public Response getReferenceFactSetByObj(@QueryParam("type") final String objectType, @QueryParam("id") final Long objectId, @DefaultValue("false") @QueryParam("filter") final String filtered) throws MarshalException, JAXBException, DAOException {
		String METHOD_NAME = "getReferenceFactSetByObj";
		_logger.entering(CLS, METHOD_NAME, new Object[]{objectType, String.valueOf(objectId), filtered});
		
		// Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" turns
		// filtering on while "1" or "yes" leave it off.
		final Boolean isFiltered = Boolean.valueOf(filtered);
		List<ReferenceFactSet> refFactSets = new ReferenceFactHandler<List<ReferenceFactSet>>() {
			@Override
			protected List<ReferenceFactSet> execute() throws MarshalException, JAXBException, DAOException {
				List<ReferenceFactSet> factSets = ReferenceFactSetDAO.getByObjectReference(getRequestULocale(), objectId, ObjectType.fromValue(objectType), isFiltered);
				// Only a null list is a 404; an empty list passes through and is returned with a
				// 200.
				if (factSets == null) {
					throwException(CLS, METHOD_NAME, HttpServletResponse.SC_NOT_FOUND, CFReason.NO_CONTENT, new Object[]{objectType, String.valueOf(objectId)});
				}
				
				return factSets;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[]{"objectType", "objectId"});
		
		_logger.exiting(CLS, METHOD_NAME);
		
		return Response.ok(refFactSets).build();
	}
	
	
	/**
	 * 
	 * @param referenceFactSetRequest
	 * @return Rest API Http.200 (OK)
	 * @throws MarshalException
	 * @throws JAXBException
	 * @throws DAOException
	 */
	@POST
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@OutputClass(value = "ReferenceFactSetResponse", list=true)
	public Response postReferenceFactSet(final ReferenceFactSetRequest referenceFactSetRequest) throws MarshalException, JAXBException, DAOException {
		// Creates reference fact sets from the posted XML or JSON body and returns the DAO's
		// response object; a null response is reported as 404 with the whole request as the
		// message argument.
		String METHOD_NAME = "postReferenceFactSet";
		_logger.entering(CLS, METHOD_NAME, new Object[]{referenceFactSetRequest});

		ReferenceFactSetResponse response = new ReferenceFactHandler<ReferenceFactSetResponse>() {
			@Override
			protected ReferenceFactSetResponse execute() throws MarshalException, JAXBException, DAOException {
				ReferenceFactSetResponse factSetResponse = ReferenceFactSetDAO.post(getRequestULocale(), referenceFactSetRequest);
				if (factSetResponse == null) {
					throwException(CLS, METHOD_NAME, HttpServletResponse.SC_NOT_FOUND, CFReason.NO_CONTENT, new Object[]{referenceFactSetRequest});
				}
				
				return factSetResponse;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[]{"referenceFactSetRequest"});

		_logger.exiting(CLS, METHOD_NAME);

		// Unlike the GET endpoints, which produce JSON only, this one may answer in XML or JSON,
		// chosen by the container's content negotiation against @Produces.
		return Response.ok(response).build();
	}
}
