/*
 * Serves a GET request by loading every generic type filed under the physical-object stereotype
 * from GenericTypeDAO and returning the list as a JSON array string. Serialization, DAO and other
 * failures are each passed to the inherited throwException with status 500; only a JSON failure
 * carries its message to the client. Entry and exit go through the shared _logger, with CLS as the
 * source class.
 */
package com.ibm.fci.rest.fact.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.annotations.OutputClass;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Read-only endpoint listing the generic types stored under the PHYSICAL_OBJECT_TYPE stereotype.
 */
@Path("/phys_object_types")
public class PhysObjTypesResource extends AbstractResource {
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Example Corp"
					+"\n\nExample Corp Financial Crimes Insight with Watson PID 5900-A0H"
					+"\n\nExample Corp Financial Crimes Insight with Watson, Private PID 5737-E41"
					+"\n\n(C) Copyright Example Corp 2017  All Rights Reserved"
					+"\n\nUS Government Users Restricted Rights - Use, duplication or"
					+"\ndisclosure restricted by GSA ADP Schedule Contract with"
					+"\nExample Corp\n\n";
	
	/**
	 * Fully qualified class name, used as the source class in every logger and throwException call
	 * here.
	 */
	private static final String CLS = PhysObjTypesResource.class.getName();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "GenericTypePOJO", list = true)
	public String getPhysObjTypes() {
		final String methodName = "getPhysObjTypes";
		_logger.entering(CLS, methodName);
		// Starts empty so the exit log and return still have a value if throwException returns
		// instead of throwing.
		String result = "";
		try {
			ObjectMapper mapper = new ObjectMapper();

			// Only the stereotype is passed; unlike fraud assessment values, no request locale
			// goes to the DAO.
			List<GenericTypePOJO> physObjTypes = GenericTypeDAO.getAll(StereotypeLookupType.PHYSICAL_OBJECT_TYPE);
			// An empty list serializes to [] and a null list to the text null.
			result = mapper.writeValueAsString(physObjTypes);

		} catch (JsonProcessingException e) {
			// JSON failures are logged first, and their message also goes into the client-facing
			// reason.
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (DAOException e) {
			// DAO failures are not logged here; the caller sees only the generic internal-error
			// reason.
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			// The catch-all logs the exception itself, keeping the stack trace, but answers with
			// the same generic reason as a DAO failure.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}
		// The full JSON is logged on exit when FINER is enabled, so a long list makes a large log
		// record.
		_logger.exiting(CLS, methodName, result);
		return result;
	}

}
