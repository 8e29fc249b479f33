/*
 * Serves a GET on /sequence_status/{id} that returns every sequence-status record stored for one
 * data import job as a JSON array. The records come from SeqStatusDAO.getByImportId and are
 * serialized with a Jackson ObjectWriter. No separate job lookup is made, so an id counts as
 * unknown when it has no records. Errors become HTTP statuses through the inherited
 * throwException.
 */
package com.ibm.fci.dataimport.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.audit.SeqStatusDAO;
import com.ibm.fci.dao.audit.pojo.SeqStatusPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api(hidden = true)
@Path("/sequence_status")
public class SequenceStatusResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
    private static final String PKG = SequenceStatusResource.class.getPackage().getName();
    private static final String CLS = SequenceStatusResource.class.getName();
    private static final CFMLogger logger = CFMLogger.getLogger(PKG);

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSequenceStatust(@PathParam("id") long import_job_id) {
        final String methodName = "getSubscribeById";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, methodName, import_job_id);
        }

        String result = "";

        try {
            ObjectMapper mapper = new ObjectMapper();

            List<SeqStatusPOJO> seqList = SeqStatusDAO.getByImportId(import_job_id);

            // An empty list is answered with 404 OBJECT_NOT_FOUND rather than an empty array,
            // whether the job does not exist or simply has no sequence entries.
            if (0 == seqList.size()) {
                throwException(CLS, methodName, 404, CFReason.OBJECT_NOT_FOUND, new String[] { "id=" + import_job_id });
            }
            
            ObjectWriter writer = mapper.writer();
            result = writer.writeValueAsString(seqList);
        } catch (JsonParseException e) {
            CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, e.getLocalizedMessage());
        } catch (JsonMappingException e) {
            CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, e.getLocalizedMessage());
        } catch (DAOInputException e) {
            throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
        } catch (DAOException e) {
            throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
        } catch (RestException e) {
            throw e;
        } catch (Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }

        return result;
    }
}
