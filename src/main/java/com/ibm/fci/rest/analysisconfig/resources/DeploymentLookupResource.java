/*
 * Offers one GET that serializes whatever DeploymentLookupTypeDAO.getAll returns into a JSON
 * string. Jackson parse or mapping errors become 400 JSON_ERROR. DAO failures and any other
 * exception become 500, and a RestException passes through unchanged.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.DeploymentLookupTypeDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Api(hidden = true)
@Path("/deployment_lookup")
public class DeploymentLookupResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n"; //$NON-NLS-1$
	/**
	 * Class name given, together with the method name, to the logging and throwException calls.
	 */
	private static final String CLS = DeploymentLookupResource.class.getName();
	@Path("/deployment_lookup_types")
	@GET
	@Produces({"application/json"})
	@OutputClass("DeploymentLookupTypePOJO")
	public String getDeploymentLookupTypes() {
		String methodName="getDeploymentLookupTypes"; //$NON-NLS-1$
		_logger.entering(CLS, methodName);
		String result="";
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The DAO call sits inside the argument to writeValueAsString, so a DAO failure skips
			// serialization and leaves result as the empty string it started with.
			result = mapper.writeValueAsString(DeploymentLookupTypeDAO.getAll());
		} catch (JsonParseException e) {
			// No JSON is read here, so these two handlers can only see errors raised while writing
			// the result.
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},
					_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},
					_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOException e) {
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			// A RestException is rethrown as it is, so the catch-all below cannot replace it with
			// a 500.
			throw e;
		} catch (Exception e) {
			// Anything else, including runtime exceptions from the DAO, is logged with its
			// exception as UNKNOWN_ERROR and answered with 500.
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},
					e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
