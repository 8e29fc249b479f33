/*
 * Lists deployment statuses as JSON under /deployment_status, either all of them or those matching
 * one stereotype given in the status query parameter. With a stereotype, the handler first
 * resolves it to a numeric ID through DeploymentStatusDAO and then fetches the statuses for that
 * ID. The list is serialized with DefaultArrayView, and a DAO failure becomes 500.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.DeploymentStatusDAO;
import com.ibm.fci.dao.config.pojo.AnalysisElementJSONViews;
import com.ibm.fci.dao.config.pojo.DeploymentStatusPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Api(hidden = true)
@Path("/deployment_status")
public class DeploymentStatusResource extends AbstractResource {

	public static final String COPYRIGHT = 
	"\n\nLicensed Materials - Property of IBM\n\n" +
	"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
	"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	"(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	/**
	 * Source class name for this resource's log records.
	 */
	private static final String CLS = DeploymentStatusResource.class.getName();
	
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public String getDeploymentStatus(@QueryParam("status") String status) {
		String methodName = "getDeploymentStatus";

		String result = "";
		_logger.entering(CLS, methodName, status);
		
		List<DeploymentStatusPOJO> ds = null;
		
		try {
			// Without a status parameter every status is returned. With one, the stereotype is
			// mapped to an ID, and a negative ID means there is no such stereotype. That case is
			// answered with 400 and the given text as the argument; for example, ?status=foo
			// reports "foo".
			if (status == null) {
				ds = DeploymentStatusDAO.getAllStatus();
			} else {
				long id = DeploymentStatusDAO.getIdByStereotype(status);
				if (id < 0) {
					throwException(CLS, methodName, 400, CFReason.NO_DEPLOYMENT_STATUS, new String[] {status});
				}
				ds = DeploymentStatusDAO.getStatusById(id);
			}
		} catch (DAOException e) {
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		// A null list from the DAO skips serialization, and the response body is then the empty
		// string rather than [].
		if (ds != null) {
			ObjectMapper mapper = new ObjectMapper();
			ObjectWriter writer = mapper.writerWithView(AnalysisElementJSONViews.DefaultArrayView.class);
			
			try {
				result = writer.writeValueAsString(ds);			
			} catch (JsonProcessingException e) {
				// A failure to write the server's own list is logged as a JSON error but returned
				// as 500, not 400.
				CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
	            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
			}  catch (Exception e) {
	        	CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
	            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
	        } 
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
}
