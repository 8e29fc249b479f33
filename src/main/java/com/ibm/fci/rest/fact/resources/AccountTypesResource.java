/*
 * Serves a JAX-RS GET endpoint that reads the account-type lookup rows through GenericTypeDAO,
 * turns the list into a JSON string with Jackson, and returns that string as the response body.
 * The logger records entry and exit under the class name. Each exception kind is passed to
 * throwException with status 500.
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

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * This class provides the account types as JSON
 * 
 */
@Path("/account_types")
public class AccountTypesResource extends AbstractResource {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
    
    /**
     * Fully qualified class name, passed as the source class to every logger and CFReason.log
     * call.
     */
    private static final String CLS = AccountTypesResource.class.getName();
    
    /**
     * GET /account_types returns all ACCOUNT_TYPE lookup entries as one JSON array string. Every
     * failure maps to a 500.
     */
    @GET
    @Produces("application/json")
    @OutputClass(value="GenericTypePOJO", list=true)
    public String getAccountTypes(){
        String methodName = "getAccountTypes";
        _logger.entering(CLS, methodName);
        // This empty value is returned only if a catch block's throwException call returns without
        // throwing.
        String result = "";
        try{
            ObjectMapper mapper=new ObjectMapper();
            // A DAOException here skips serialization and is handled by the DAOException branch.
            List<GenericTypePOJO> accountTypes=GenericTypeDAO.getAll(StereotypeLookupType.ACCOUNT_TYPE);
            result=mapper.writeValueAsString(accountTypes);
        }
        catch(JsonProcessingException e){
            // Only this branch and the catch-all log before throwing. The JSON branch also passes
            // the error message to throwException as a reason parameter.
            CFReason.JSON_ERROR.log(new Object [] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.JSON_ERROR, new Object [] { e.getLocalizedMessage() });
        }catch(DAOException e){
            // No message parameters are passed, so the client sees only the generic internal error
            // reason.
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }catch(Exception e){
            // The throwable itself goes to the log call, while the client still gets the generic
            // reason.
            CFReason.UNKNOWN_ERROR.log(new Object [] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
        // The exit log records the whole JSON string.
        _logger.exiting(CLS, methodName, result);
        return result;
    }
}
