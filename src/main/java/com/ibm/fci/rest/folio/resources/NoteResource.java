/*
 * Serves note records at /note through the inherited GenericResource backed by a NoteDAO, and adds
 * one endpoint of its own. That endpoint, POST /note/visible, lists note types for the caller's
 * role using a separate NoteTypeDAO. It checks the caller's role first, then runs the query and
 * wraps the result in a SearchResponse. Failures map to 401 for a role mismatch, 404 or 400 for
 * input errors, and 500 for anything else.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.Note;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folios.NoteDAO;
import com.ibm.fci.dao.folios.NoteTypeDAO;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Api(hidden=true)
@Path("/note")
public class NoteResource extends GenericResource<NoteDAO, Note> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Risk Analytics Suite PID 5900-A0H\n\nExample Risk Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Vendor Ltd. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Ltd.\n\n";
	private static final String CLS = com.ibm.fci.rest.folio.resources.NoteResource.class.getName();
	
	/**
	 * This DAO is separate from the parent's NoteDAO and is read only by searchVisibility in this
	 * class.
	 */
	protected NoteTypeDAO noteTypeDao = new NoteTypeDAO();

	public NoteResource(){
		super(new NoteDAO(), Note.class);
	}
	/**
	 * This constructor passes the role on to the parent; searchVisibility reads it back as
	 * this.role for the role check and the type query.
	 */
	public NoteResource(SecurityContext sec, HttpHeaders httpHeaders, HttpServletRequest httpRequest, String role){
		super(sec, httpHeaders, httpRequest, role, new NoteDAO(), Note.class);
	}
	public NoteResource(NoteDAO dao, Class<Note> pojoClass){
		super(dao, pojoClass);
	}

	@POST
	@Path("/visible")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response searchVisibility(@DefaultValue("true") @QueryParam("visible") String isVisible) throws RestException{
		final String METHOD_NAME = "searchVisibility";
		_logger.entering(CLS, METHOD_NAME, new Object[]{this.role, isVisible});
		// The role check runs before any database access, and the role is passed as the argument
		// of the 401 error.
		if(!this.isUserInRole()){
			throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_UNAUTHORIZED, CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[]{this.role});
		}
		SearchResponse<GenericType> response = new SearchResponse<GenericType>();
		try {
			// Boolean.parseBoolean yields true only for "true" in any letter case, so a value such
			// as "yes" or "1" lists the non-visible types instead.
			response.setData(this.noteTypeDao.getVisibleNoteTypes(this.role, Boolean.parseBoolean(isVisible), null));
		} 
		catch(DAOInputException e){
			logException(e, METHOD_NAME);
			if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
				throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, e.getReason(), e.getArgs());
			}
			else{
				throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(), e.getArgs());
			}
		}
		catch(RestException e){
			throw e;
		}
		catch(Exception e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, METHOD_NAME, response);
		// The note-type list is wrapped in a 200 OK response built here, because no parent call
		// supplies a Response for this endpoint.
		return Response.ok(response).build();
		
	}
    
	@Override
	protected Note getIdAsPojo(Long id) {
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);
		Note note = new Note();
		note.setId(id);
		_logger.exiting(CLS, METHOD_NAME);
		return note;
	}	

}
