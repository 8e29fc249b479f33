/*
 * Accepts a PUT of fraud assessment results, binds the body to a list of FraudAssessmentResult
 * with Jackson, and passes the whole list to FraudAssessmentDAO.insert with the request locale.
 * JSON parse and mapping failures and DAO input errors are reported as 400. Other DAO failures and
 * unexpected errors are reported as 500, and a RestException that was already raised passes
 * through unchanged.
 */
package com.ibm.fci.rest.fact.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.pojo.FraudAssessmentResult;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This class provides the REST service for FraudAssessments
 * 
 */
@Path("/fraud_assessment")
public class AssessmentResource extends AbstractResource {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
    
    /**
     * Fully qualified class name, given as the source class in log entries and error reports.
     */
    private static final String CLS = AssessmentResource.class.getName();
    
    @PUT
    @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response putFraudAssessment(String input) {
        String methodName = "putFraudAssessment";
        _logger.entering(CLS, methodName, input);
        // A missing body becomes an empty string so Jackson reads an empty document, which fails
        // to map and is reported as a 400 JSON error.
        if (input == null) {
            input = "";
        }
        
        ObjectMapper mapper = new ObjectMapper();
        try{
            // The anonymous TypeReference keeps the element type at runtime so each array element
            // binds to FraudAssessmentResult; a lone JSON object instead of an array is a mapping
            // error.
            List<FraudAssessmentResult> list = mapper.readValue( input, new TypeReference<ArrayList<FraudAssessmentResult>>() {});
            FraudAssessmentDAO.insert(this.getRequestULocale(),list);
        }
        catch(JsonParseException e){
            CFReason.JSON_ERROR.log(new Object [] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object [] { e.getLocalizedMessage() });
        }
        catch(JsonMappingException e){
            CFReason.JSON_ERROR.log(new Object [] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object [] { e.getLocalizedMessage() });
        }
        catch(DAOInputException e){
            // DAO input errors keep their own reason and arguments so the client sees what was
            // wrong, while other DAO failures are reported only as a generic internal error.
            throwException(CLS, methodName, 400, e.getReason(), e.getArgs() );
        }
        catch(DAOException e){
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
        catch(RestException e){
            // Rethrown as is so the generic Exception branch below cannot replace a status already
            // chosen with a 500.
            throw e;
        }
        catch(Exception e){
            CFReason.UNKNOWN_ERROR.log(new Object [] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
        _logger.exiting(CLS, methodName);
        return Response.ok().build();
    }
}
