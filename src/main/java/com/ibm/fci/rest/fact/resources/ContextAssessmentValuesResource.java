/*
 * Serves context assessment values over REST: GET reads one value by context or all of them, and
 * PUT sends a JSON list to the DAO's replace call. Both methods pass the request locale to
 * ContextAssessmentValueDAO. Both map DAO input errors to 400 and other DAO or unexpected failures
 * to 500, and let a RestException through untouched. GET serialises through RestUtil.toJson with
 * the inherited sec and httpHeaders fields, while PUT parses its body directly with Jackson.
 */
package com.ibm.fci.rest.fact.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.ContextAssessmentValueDAO;
import com.ibm.fci.dao.common.pojo.ContextAssessmentValue;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.RestUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This class provides the context assessment value services
 * 
 */
@Path("/contextAssessmentValues")
public class ContextAssessmentValuesResource extends AbstractResource {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
    
    private static final String CLS =  ContextAssessmentValuesResource.class.getName();
    
    
    /**
     * With a context query parameter the result is a one-element array holding that value; without
     * one it holds every stored value, so the same array type is serialised in both cases.
     */
    @GET
    @Produces("application/json")
    public Response get( @QueryParam(value="context") String context ) {
        final String methodName = "get";
        _logger.entering(CLS, methodName, context );
        Response response = null;
        try {
            ContextAssessmentValue[] values = null;
            // Only an absent parameter selects the full list; a request with an empty context=
            // passes an empty string to the DAO.
            if(context != null){
                ContextAssessmentValue value = ContextAssessmentValueDAO.get(getRequestULocale(), context);
                values = new ContextAssessmentValue[]{value};
            }
            else{
                List<ContextAssessmentValue> allvalues = ContextAssessmentValueDAO.getAll(getRequestULocale());
                // The array is sized to the list, so toArray fills and returns that same array;
                // for example, three stored values give an array of length three.
                values = new ContextAssessmentValue[allvalues.size()];
                values = allvalues.toArray(values);
            }

            String result = RestUtil.toJson(sec, httpHeaders, values );
            response = Response.ok(result).build();
        }
        catch(DAOException e){
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR );
        }
        catch(DAOInputException e){
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReason(), e.getArgs() );
        }
        catch(RestException e){
            throw e;
        }
        catch (Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object [] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR );
        }
        _logger.exiting(CLS, methodName );
        return response;
    }

    /**
     * Binds the body to a list of ContextAssessmentValue and hands it to
     * ContextAssessmentValueDAO.replace in one call, answering 200 with no body on success.
     */
    @SuppressWarnings("unchecked")
    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    public Response put( String input ) {
        final String methodName = "put";
        _logger.entering(CLS, methodName, input);
        // A null body becomes an empty string so the parser reports it as a 400 JSON error.
        if (input == null) {
            input = "";
        }
        
        ObjectMapper mapper = new ObjectMapper();
        try{
            // The body must be a JSON array whose elements map to ContextAssessmentValue; unknown
            // or mistyped fields end in the JsonMappingException branch.
            List<ContextAssessmentValue> list = mapper.readValue( input, new TypeReference<ArrayList<ContextAssessmentValue>>() {});
            ContextAssessmentValueDAO.replace(this.getRequestULocale(), list);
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
            throwException(CLS, methodName, 400, e.getReason(), e.getArgs() );
        }
        catch(DAOException e){
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
        catch(RestException e){
            // Passed on unchanged so the catch-all below does not turn an existing REST error into
            // a 500.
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
