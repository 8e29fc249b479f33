/*
 * Manages deployment metadata and the lookups attached to a deployment version. POST and PUT on
 * the root path read a DeploymentMetadataPOJO, store it through DeploymentMetadataDAO and answer
 * with the object as JSON; PUT first reads the object back by its version. The nested
 * deployment_lookup paths add a lookup under a version given in the URL, or delete one by version
 * and lookup id. The JSON-reading handlers map Jackson read errors and DAO input errors to 400.
 * Every handler maps other DAO failures and unexpected exceptions to 500 through the inherited
 * throwException.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.DeploymentLookupDAO;
import com.ibm.fci.dao.config.DeploymentMetadataDAO;
import com.ibm.fci.dao.config.pojo.DeploymentLookupPOJO;
import com.ibm.fci.dao.config.pojo.DeploymentMetadataPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.InputClass;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Api(hidden = true)
@Path("/deployment")
public class DeploymentResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n"; //$NON-NLS-1$
	/**
	 * Class name given, together with the method name, to the logging and throwException calls.
	 */
	private static final String CLS = DeploymentResource.class.getName();
	/**
	 * POST the deployment metadata
	 * @param jsonData
	 * @return the deployment metadata POJO
	 */
	@POST
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@InputClass("DeploymentMetadataPOJO")
	@OutputClass("DeploymentMetadataPOJO")
	public String postDeploymentMetadata(String jsonData) {
		String methodName = "postDeploymentMetadata"; //$NON-NLS-1$
		_logger.entering(CLS, methodName, jsonData);
		String result="";
		try {
			ObjectMapper mapper = new ObjectMapper();
			DeploymentMetadataPOJO dm = mapper.readValue(jsonData, DeploymentMetadataPOJO.class);
			// Metadata without an analysis element id is rejected with 400
			// NO_ANALYSIS_ELEMENT_PROVIDED before insert is reached.
			if (dm.getAnalysisElementId() == null)
			{
				throwException(CLS, methodName, 400, CFReason.NO_ANALYSIS_ELEMENT_PROVIDED);
			}
			DeploymentMetadataDAO.insert(dm);
			// The same object that was passed to insert is serialized afterwards, so the response
			// shows it as it stands after the DAO call, not the raw request text.
			result=mapper.writeValueAsString(dm);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},
					_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},
					_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOInputException e) {
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			// A RestException from the try, such as the missing-element rejection, is rethrown as
			// it is, so the catch-all below cannot turn it into a 500.
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},
					e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
	/**
	 * PUT the deployment metadata
	 * @param jsonData
	 * @return the deployment metadata POJO as read back by its version
	 */
	@PUT
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@InputClass("DeploymentMetadataPOJO")
	@OutputClass("DeploymentMetadataPOJO")
	public String putDeploymentMetadata(String jsonData) {
		String methodName = "putDeploymentMetadata"; //$NON-NLS-1$
		_logger.entering(CLS, methodName, jsonData);
		String result="";
		try {
			ObjectMapper mapper = new ObjectMapper();
			DeploymentMetadataPOJO dm = mapper.readValue(jsonData, DeploymentMetadataPOJO.class);
			// Unlike POST, no analysis element check is made before the update.
			DeploymentMetadataDAO.update(dm);
			// The response is the record read back by the submitted object's version, so it shows
			// the stored state rather than an echo of the request. If that read yields null,
			// Jackson writes the JSON literal null.
			dm = DeploymentMetadataDAO.getByVersion(dm.getVersion());
			result = mapper.writeValueAsString(dm);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},
					_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},
					_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOInputException e) {
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},
					e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
	/**
	 * POST a new deployment lookup
	 * @param jsonData
	 * @param version
	 * @return 200 response or error
	 */
	@POST
	@Path("/{versionuuid}/deployment_lookup")
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@InputClass("DeploymentLookupPOJO")
	@OutputClass("DeploymentLookupPOJO")
	public Response postDeploymentLookup(String jsonData, @PathParam("versionuuid") long version ) {
		String methodName = "postDeploymentLookup"; //$NON-NLS-1$
		_logger.entering(CLS, methodName, jsonData);
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The lookup is stored under the version from the URL, which insert receives
			// separately from the parsed body. A path segment that is not a number fails JAX-RS
			// parameter conversion, so this method is never called.
			DeploymentLookupPOJO lu = mapper.readValue(jsonData, DeploymentLookupPOJO.class);
			DeploymentLookupDAO.insert(lu, version);
			
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},
				_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()},
				_logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		} catch (DAOInputException e) {
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (CFException e) {
			// A CFException keeps its own reason code and arguments in a 400 response, in the same
			// way as the DAO input errors above.
			throwException(CLS, methodName, 400, e.getReasonCode(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},
					e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		// Success answers 200 with an empty body.
		return Response.ok().build();
	}
	/**
	 * DELETE a deployment loookup
	 * @param version
	 * @param deploymentLookupId
	 * @return 200 response or error
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	@DELETE
	@Path("/{versionId}/deployment_lookup/{lookupId}")
	public Response deleteLookup(@PathParam("versionId") Long version,
			@PathParam("lookupId") Long deploymentLookupId) throws DAOException, DAOInputException {
		
		String methodName = "deleteDeploymentLookup"; //$NON-NLS-1$
		
		try {
			// Both ids arrive from the path as boxed Long values. A DAO failure becomes a 500, and
			// any other exception is logged as UNKNOWN_ERROR before its 500.
			DeploymentLookupDAO.delete(version, deploymentLookupId );
		} catch (DAOException e) {
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},
					e, _logger, CLS, methodName);
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		// Success answers 200 with an empty body.
		return Response.ok().build();
	}
}
