/*
 * A JAX-RS resource under /datamap that lists, reads, deletes and creates data-import mappings,
 * each tied to a source system reference. Reads and deletes look rows up through the mapping and
 * system reference DAOs and serialise the results to JSON with Jackson. The text form of a
 * single-map read is built by makeTextMap, which groups elements into BEGIN/END blocks by the
 * token DataImportMetaAction reports and writes one line per element with makeMapLine. Creation
 * takes a plain-text mapping body, or a JSON wrapper holding it, and hands it to
 * CreateMappingFromString. The handlers share one error pattern: Jackson failures give 400,
 * DAOException gives 404 with its reason and arguments, other exceptions give 500, and a
 * RestException passes through unchanged.
 */
package com.ibm.fci.dataimport.resources;

import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.data_import.CreateMappingFromString;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.MetadataMappingDAO;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.DataImportMetaAction;
import com.ibm.fci.dao.data_import.pojo.MappingElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.json.java.JSONObject;

import io.swagger.annotations.Api;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(hidden = true)
@Path("/datamap")
public class DataMapResource extends AbstractResource {

    /**
     * Returns every stored mapping as a JSON array, whatever system it belongs to.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getAllMappings() {
        final String methodName = "getDataImportById";
        if( logger.isLoggable(FINER) ) logger.entering(CLS, "getDataImportById");
        String result = "";

        try{
            Collection<MetadataMappingPOJO> mapList =  MetadataMappingDAO.getAllMetadataMapping(false);

            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter  writer = mapper.writer();
            // An empty collection serialises as "[]", so no mappings is a 200 response rather than
            // a 404.
            result = writer.writeValueAsString(mapList);

        } catch (JsonParseException e) {
            // Both Jackson exception types are caught ahead of the generic Exception branch, so
            // serialisation problems surface as 400 with Jackson's message instead of 500.
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 400, CFReason.JSON_ERROR, e.getLocalizedMessage());
        } catch (JsonMappingException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 400, CFReason.JSON_ERROR, e.getLocalizedMessage());
        } catch(DAOException e) {
            // DAO failures become 404, carrying the DAO's own reason code and arguments into the
            // REST error.
            throwException(CLS, "getDataImportById", 404, e.getReason(), e.getArgs());
        } catch(RestException e) {
            // A RestException reaching here keeps its own status instead of being turned into a
            // 500 by the generic catch that follows.
            throw e;
        } catch(Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 500, CFReason.INTERNAL_SERVER_ERROR);
        }

        return result;

    }

    /**
     * Returns the mappings of one source system as a JSON array, after checking that the system
     * exists.
     */
    @GET
    @Path("/{systemRefId}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getMappings(@PathParam("systemRefId") Long srcSystemRefId ) {
        final String methodName = "getDataImportById";
        if( logger.isLoggable(FINER) ) logger.entering(CLS, "getDataImportById", srcSystemRefId);
        String result = "";

        try{
            SystemRefPOJO sysRef =  SystemRefDAO.getSystemRefByID(srcSystemRefId) ;

            // An unknown system id is reported as 404 before any mapping lookup, so a missing
            // system is told apart from a system with no mappings, which yields "[]".
            if(null == sysRef){
                CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND.log(new Object[]{srcSystemRefId}, logger, CLS, "getDataImportById");
                throwException(CLS, "getDataImportById", 404, CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND, srcSystemRefId);
            }

            Collection<MetadataMappingPOJO> mapList =  MetadataMappingDAO.getMetadataMappingsBySystemId(srcSystemRefId);

            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter  writer = mapper.writer();
            result = writer.writeValueAsString(mapList);

        } catch (JsonParseException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 400, CFReason.JSON_ERROR, e.getLocalizedMessage());
        } catch (JsonMappingException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 400, CFReason.JSON_ERROR, e.getLocalizedMessage());
        } catch(DAOException e) {
            throwException(CLS, "getDataImportById", 404, e.getReason(), e.getArgs());
        } catch(RestException e) {
            throw e;
        } catch(Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 500, CFReason.INTERNAL_SERVER_ERROR);
        }

        return result;

    }

    /**
     * Deletes one mapping by id and answers 200 with an empty body.
     */
    @DELETE
    @Path("/{map_id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteMapping(@PathParam("map_id") Long map_id){
        final String methodName = "deleteMapping";
        if( logger.isLoggable(FINER) ) logger.entering(CLS, "deleteMapping", map_id);

        try {
            // The existence check comes first so an unknown id gives a 404 OBJECT_NOT_FOUND naming
            // the id, of the form "mapId=7", instead of depending on what the delete call does
            // with a missing row.
            MetadataMappingPOJO mm = MetadataMappingDAO.getMetadataMapping(map_id, false);
            if(null == mm){
                throwException(CLS, "deleteMapping", 404, CFReason.OBJECT_NOT_FOUND, "mapId=" + map_id);
            }
            MetadataMappingDAO.deleteMetadataMapping(map_id);
        } catch(DAOException e) {
            throwException(CLS, "deleteMapping", 404, e.getReason(), e.getArgs());
        } catch(RestException e) {
            throw e;
        } catch(Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "deleteMapping");
            throwException(CLS, "deleteMapping", 500, CFReason.INTERNAL_SERVER_ERROR);
        }

        return Response.ok().build();
    }

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Insight Product PID 0000-000\n\nExample Insight Product, Private PID 0000-001\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$

    private static final String PKG = DataMapResource.class.getPackage().getName();
    /**
     * CLS is passed as the source class to every log and throwException call below; PKG names the
     * logger.
     */
    private static final String CLS = DataMapResource.class.getName();
    private static final CFMLogger logger = CFMLogger.getLogger(PKG);

    private static final String NL = "\n";

    /**
     * Static, so one value is shared by all requests; makeTextMap assigns it on the first call
     * that finds it null, using the element list MetadataElementDAO returns for system id -1, and
     * nothing in this class resets it.
     */
    private static Collection<MetadataElementPOJO> cfdb_element_cache = null;

    /**
     * Builds a readable mapping script for map_id: six "#" header lines on the map and system, a
     * source-specific pair of lines, then BEGIN/END blocks of element lines. All reads go through
     * the caller's connection, so they share its transaction; a missing map raises 404
     * DATAIMPORT_MAP_ID_NOT_FOUND.
     */
    private String makeTextMap(Connection conn, SystemRefPOJO sys_ref, Long map_id) throws JsonProcessingException, DAOException {
        final String methodName = "makeTextMap";
        if( logger.isLoggable(FINER) ) logger.entering(CLS, methodName, new Object[]{sys_ref, map_id});

        StringBuffer sb = new StringBuffer();

        if(cfdb_element_cache == null){
            //this code caches all the metadata for lookup later on
            logger.logp(FINEST, CLS, PKG, methodName, "Loading CFDB Metadata cache");
            cfdb_element_cache = MetadataElementDAO.getMetadataElementsBySystemID(conn, -1L);
        }else{
            logger.logp(FINEST, CLS, PKG, methodName, "Using cached CFDB Metadata");
        }


        // The map is reloaded here with the caller's connection; its element list drives both the
        // column header and the blocks.
        MetadataMappingPOJO map_metadata =  MetadataMappingDAO.getMetadataMapping(conn, map_id, true);
        if(map_metadata == null){
            CFReason.DATAIMPORT_MAP_ID_NOT_FOUND.log(new Object[]{map_id}, logger, CLS, methodName);
            throwException(CLS, methodName, 404, CFReason.DATAIMPORT_MAP_ID_NOT_FOUND, map_id);
        }

        // col_buffer collects the source identifiers comma-joined in element order, and the map
        // groups elements by block token, keeping element order inside each block.
        StringBuffer col_buffer = new StringBuffer();
        boolean first_col = true;
        HashMap<String,  ArrayList<MappingElementPOJO> > map_of_statement_blocks = new HashMap<>();

        String begin_end_token = null;
        for ( MappingElementPOJO me : map_metadata.getElements()){
            col_buffer.append(first_col ? "" : ",");
            first_col = false;
            col_buffer.append(me.getSrc_element().getQualified_identifier());

            //KEEP THESE LINES TOGETHER
            DataImportMetaAction dima = new DataImportMetaAction(me.getMeta_action());
            // Elements whose action yields no token land under the null key, which HashMap
            // accepts.
            begin_end_token =  dima.getBeginEndBlockToken();

            // A list is created on the first element with a given token and reused for every later
            // one.
            if (null == map_of_statement_blocks.get(begin_end_token)){

                map_of_statement_blocks.put(begin_end_token, new ArrayList<MappingElementPOJO>());
            }
            map_of_statement_blocks.get(begin_end_token).add(me);
        }

        sb.append("# Map Name: " + map_metadata.getName() + NL);
        sb.append("# Map Desc: " + map_metadata.getDescription() + NL);
        sb.append("# Map Id  : " + map_metadata.getMapping_id()  + NL);
        sb.append("# Sys Name: " + sys_ref.getName() + NL);
        sb.append("# Sys Desc: " + sys_ref.getDescription() + NL);
        sb.append("# Sys Id  : " + sys_ref.getId() + NL);

        // A location starting with "jdbc" prints the JDBC location and local schema; any other
        // value, null included, is printed as a CSV file followed by the source column list, for
        // example "# CSV File: input.csv" then "# Columns: " and the comma-joined identifiers.
        if (sys_ref.getResource_location()  != null && sys_ref.getResource_location().startsWith("jdbc")){

            sb.append("# JDBC    : " + sys_ref.getResource_location() + NL);
            sb.append("# Schemas : " + sys_ref.getLocal_schema() + NL);
        }else{
            sb.append("# CSV File: " + sys_ref.getResource_location() + NL);
            sb.append("# Columns: " +  col_buffer.toString() + NL);
        }

        // Elements with no token are written first, all in one block.
        if( null != map_of_statement_blocks.get(null)){
            sb.append("BEGIN" + NL);
            for (MappingElementPOJO mep : map_of_statement_blocks.get(null)){
                sb.append(makeMapLine(mep, map_metadata ));
            }
            sb.append("END" + NL + NL);
        }

        // Numbered blocks follow in order "0" to "9", and the first missing number ends the loop:
        // with tokens "0", "1" and "3", blocks 0 and 1 are written and block 3 is not. Tokens
        // other than these digit strings are never written.
        for (int i = 0; i < 10; i++ ){
            if (null == map_of_statement_blocks.get(""+i)){
                break; //gone through list
            }
            sb.append("BEGIN" + NL);
            for (MappingElementPOJO mep : map_of_statement_blocks.get("" + i)){
                sb.append(makeMapLine(mep, map_metadata ));
            }
            sb.append("END" + NL + NL);
        } //for all 0 through 9

        // The JSON wrapper only feeds the exit log; the caller gets the plain text.
        JSONObject tmp_json = new JSONObject();
        tmp_json.put("content", sb.toString());

        String s_result = tmp_json.toString();
        if( logger.isLoggable(FINER) ) logger.exiting(CLS, methodName, new Object[]{s_result});
        return sb.toString();
    }

    /**
     * Renders one element as "dest = source" plus an optional " USING ACTION" or " USING
     * ACTION_MATCH" clause with the quoted SQL action, ending in a newline.
     */
    private String makeMapLine(MappingElementPOJO mep, MetadataMappingPOJO map_metadata){
        StringBuffer sb = new StringBuffer();
        //KEEP THESE LINES TOGETHER
        DataImportMetaAction dima = new DataImportMetaAction(mep.getMeta_action());
        String dest = mep.getDest_element().getQualified_identifier();
        // Everything up to and including the first '.' is dropped, so "T.COL" becomes "COL"; with
        // no dot indexOf is -1 and substring(0) keeps the whole identifier.
        dest = dest.substring(1 + dest.indexOf('.'));
        sb.append(dest + " = ");

        // When the action lists more than one element id, each id is matched against the map's
        // elements by source element id and the first match's source identifier is written. Ids
        // with no match are skipped, and commas go only between written names.
        if (dima.getElementIdList().size() > 1){
            boolean insert_comma = false;
            for (Long elem_id : dima.getElementIdList()) {
                for (MappingElementPOJO nested_elem : map_metadata.getElements()){
                    if (elem_id.longValue() == nested_elem.getSrc_element_id().longValue()){
                        sb.append(insert_comma ? "," : "");
                        insert_comma = true;
                        sb.append( nested_elem.getSrc_element().getQualified_identifier() );
                        break ;
                    }
                }
            }
        }else{

            // With one id or none, the element's own source identifier is used.
            sb.append( mep.getSrc_element().getQualified_identifier() );
        }
        // The action clause is added only for a non-empty SQL action, for example: COL = T.SRC
        // USING ACTION_MATCH "expr".
        if ( mep.getSql_action() != null && mep.getSql_action().length() > 0 ){
            sb.append(" USING ACTION");
            if(dima.isMatchAction()){
                sb.append("_MATCH");
            }

            sb.append(" \"" + mep.getSql_action() + '"');
        }
        return sb.toString() + NL;
    }

    /**
     * Returns one mapping as JSON, or its text script when wantText is given. Every read uses one
     * pooled connection with auto-commit switched off, and the finally block restores the earlier
     * setting and returns the connection.
     */
    @GET
    @Path("/{systemRefId}/{mapId}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getMappingFromSysRefAndMapId(@PathParam("systemRefId") Long srcSystemRefId, @PathParam("mapId") Long mapId, @QueryParam("wantText") @DefaultValue("") String wantText ) {
        final String methodName = "getDataImportById";
        if( logger.isLoggable(FINER) ) logger.entering(CLS, "getDataImportById", new Object[]{srcSystemRefId, mapId, wantText});
        String result = "";
        Connection conn = null;
        // Starts as true so the finally block has a value to restore if getAutoCommit fails after
        // the connection was obtained; if getConnection itself fails, conn stays null and the
        // finally block does nothing.
        boolean prev_auto_commit = true;
        try{

            conn = DBManager.getConnection();
            prev_auto_commit = conn.getAutoCommit();
            conn.setAutoCommit(false);

            SystemRefPOJO sysRef =  SystemRefDAO.getSystemRefByID(conn, srcSystemRefId) ;

            if(null == sysRef){
                CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND.log(new Object[]{srcSystemRefId}, logger, CLS, "getDataImportById");
                throwException(CLS, "getDataImportById", 404, CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND, srcSystemRefId);
            }

            // The text form is sent inside an otherwise empty mapping object, with the script in
            // its description field.
            MetadataMappingPOJO map = new MetadataMappingPOJO();
            // Any non-empty value selects text, so "?wantText=1" and "?wantText=false" both
            // produce the script.
            if (wantText.length() > 0 ){
                 map.setDescription(makeTextMap(conn, sysRef, mapId));
            }else{
                // Without wantText, the full mapping from the DAO is serialised, and a null result
                // becomes a 404.
                map =  MetadataMappingDAO.getMetadataMapping(conn, mapId, true);
                if(map == null){
                    CFReason.DATAIMPORT_MAP_ID_NOT_FOUND.log(new Object[]{mapId}, logger, CLS, "getDataImportById");
                    throwException(CLS, "getDataImportById", 404, CFReason.DATAIMPORT_MAP_ID_NOT_FOUND, mapId);
                }
            }

            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter  writer = mapper.writer();
            result = writer.writeValueAsString(map);

        } catch (JsonParseException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 400, CFReason.JSON_ERROR, e.getLocalizedMessage());

        } catch (JsonMappingException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 400, CFReason.JSON_ERROR, e.getLocalizedMessage());

        } catch(DAOException e) {
            throwException(CLS, "getDataImportById", 404, e.getReason(), e.getArgs());

        } catch(RestException e) {
            throw e;

        } catch(Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 500, CFReason.INTERNAL_SERVER_ERROR);

        } finally{
            // A failure while restoring auto-commit is ignored so the connection is still returned
            // to the pool.
            if (conn != null){
                try {
                    conn.setAutoCommit(prev_auto_commit);
                } catch (SQLException e) {
                }
                DBManager.returnConnection(conn);
            }
        }

        return result;

    }

    /**
     * Creates a mapping for a source system from a plain-text body, with name, description and
     * separator taken from the query string; sep_char defaults to ",". Answers with a small JSON
     * object naming the new mapping and its id.
     */
    @Path("/{srcSystemRefId}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("text/plain")
    public String createMapping(
            @PathParam("srcSystemRefId") Long srcSystemRefId,
            @QueryParam("name") @DefaultValue("GeneratedDefaultDataImportMapName") String mapName,
            @QueryParam("desc") @DefaultValue("GeneratedDefaultDataImportMapDesc") String mapDesc,
            @QueryParam("sep_char") @DefaultValue(",") String sepChar,
            String mappingFile) {

        final String methodName = "getDataImportById";
        if( logger.isLoggable(FINER) ) logger.entering(CLS, "getDataImportById", mappingFile );
        String result = "";

        try {

           ObjectMapper mapper = new ObjectMapper();

            GenericTypePOJO resultObject = new GenericTypePOJO();
            // The source system must exist before any parsing is attempted; an unknown id gives
            // 404.
            SystemRefPOJO srcSystemRef = SystemRefDAO.getSystemRefByID(srcSystemRefId) ;

            if(null == srcSystemRef){
                CFReason.DATAIMPORT_MAPPING_NOT_FOUND.log(new Object[]{srcSystemRefId}, logger, CLS, "getDataImportById");
                throwException(CLS, "getDataImportById", 404, CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND, srcSystemRefId);
            }

            Long mapId = -1L;
            CreateMappingFromString cms = new CreateMappingFromString();
            // Parsing the text with the given separator and saving the mapping are both done by
            // CreateMappingFromString, which returns the new mapping's id.
            mapId = cms.createAndSaveDataMappingNewFormat(mapName, mapDesc, srcSystemRef, mappingFile, sepChar);

            resultObject.setName(mapName);
            resultObject.setId(new Long(mapId));
            // The stereotype records the owning system as text, for example "srcSystemRef=42".
            resultObject.setStereotype("srcSystemRef=" + srcSystemRefId);
            ObjectWriter  writer = mapper.writer();
            result = writer.writeValueAsString(resultObject);

        } catch (JsonParseException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 400, CFReason.JSON_ERROR, e.getLocalizedMessage());

        } catch (JsonMappingException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 400, CFReason.JSON_ERROR, e.getLocalizedMessage());

        } catch(DAOException e) {
            throwException(CLS, "getDataImportById", 404, e.getReason(), e.getArgs());

        } catch(RestException e) {
            throw e;

        } catch(Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 500, CFReason.INTERNAL_SERVER_ERROR);

        } catch(Throwable e) {
            // This last branch also catches Errors, which the Exception branch above does not, and
            // reports them as 500.
            CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, "getDataImportById");
            throwException(CLS, "getDataImportById", 500, CFReason.INTERNAL_SERVER_ERROR);
        }

        if( logger.isLoggable(FINER) ) logger.exiting( CLS, "getDataImportById", result );
        return result;
    }

    /**
     * Accepts the mapping text wrapped in JSON, as in {"data": "..."}, and passes the "data"
     * string to createMapping with the same query parameters. createMapping handles the system
     * lookup and its own error mapping, and any RestException it raises is passed on unchanged
     * here.
     */
    @SuppressWarnings("nls")
    @Path("/jsonstr/{srcSystemRefId}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("application/json")
    public String createMappingFromJsonStr(
            @PathParam("srcSystemRefId") Long srcSystemRefId,
            @QueryParam("name") @DefaultValue("GeneratedDefaultDataImportMapName") String mapName,
            @QueryParam("desc") @DefaultValue("GeneratedDefaultDataImportMapDesc") String mapDesc,
            @QueryParam("sep_char") @DefaultValue(",") String sepChar,
            String mappingFileAsJson) {

        final String methodName = "createMappingFromJsonStr";
        if( logger.isLoggable(FINER) ) logger.entering(CLS, methodName, mappingFileAsJson );
        String result = "";

        try {

           // generic parse of our JSON
            JSONObject theFileWrapper = JSONObject.parse(mappingFileAsJson);

            // Get out our data, which is what we care about.
            String theFile = (String) theFileWrapper.get("data");


            result = createMapping(srcSystemRefId, mapName, mapDesc, sepChar, theFile);


        }  catch (JsonParseException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, e.getLocalizedMessage());

        } catch (JsonMappingException e) {
            CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, e.getLocalizedMessage());

      } catch(RestException e) {
            throw e;

        } catch(Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);

        } catch(Throwable e) {
            CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }

        if( _logger.isLoggable(FINER) ) _logger.exiting( CLS, methodName, result );
        return result;
    }
}
