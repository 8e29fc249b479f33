/*
 * Resolves entity searches and supplies the starting time for batch matching runs. screen checks a
 * comma-separated value list for one field of a logical object type against metadata, wraps it in
 * a single-node request and hands it to search. search turns the request into a network search and
 * runs it through NetworkSearchResultsDAO. It then loads each hit with the DAO for its source
 * type, or gathers logical-object hits by type and fetches them in batches through
 * LogicalObjectEngine, using one database connection per batch. getTimestampforBatch works on its
 * own: it picks the point a batch matching run starts from, using the last run time, the times
 * matching configuration last changed and the earliest party record.
 */
package com.ibm.fci.dao.entity;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.assignment.pojo.Assignment;
import com.ibm.fci.dao.assignments.AssignmentDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.entitysearch.pojo.EntitySearchRequest;
import com.ibm.fci.dao.entitysearch.pojo.EntitySearchResponse;
import com.ibm.fci.dao.entitysearch.pojo.SearchNode;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.folio.pojo.Document;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Page;
import com.ibm.fci.dao.folios.DocumentDAO;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.logical_object.LogicalObjectController;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectEngine;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.networksearch.NetworkSearchResultsDAO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchRequestPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultsPOJO;
import com.ibm.fci.dao.networksearch.pojo.OrderPOJO;
import com.ibm.fci.dao.networksearch.pojo.PagePOJO;
import com.ibm.fci.dao.networksearch.pojo.PropertySearchPOJO;
import com.ibm.fci.dao.networksearch.pojo.SearchNodePOJO;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.ws.rs.core.MultivaluedMap;

/**
 * This class is the control point for Entity Search functions.
 */
public class EntitySearchController {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n" + "Example Insight Suite PID 5900-A0H\n\n"
            + "Example Insight Suite, Private PID 5737-E41\n\n" + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n" + "Example Corp.\n\n";

    private static final String CLS = EntitySearchController.class.getName();

    /**
     * Logger named from the package of CFMLogger rather than from this class; CLS is what the log
     * calls pass as the source class.
     */
    private static CFMLogger _logger = CFMLogger.getLogger(CFMLogger.class.getPackage().getName());

    /**
     * Returns lastRunTimestamp unchanged unless it is null or some CF.MATCH% system property has a
     * later timestamp. Otherwise it returns the earliest CFFACT.PARTY timestamp, or the current
     * time when the party table is empty. Example: last run at 10:00 and a matching property
     * stamped 11:00 sets hasConfigChanged, so the run restarts from the oldest party row. SQL and
     * DAO failures are rethrown after a rollback.
     */
    public static Timestamp getTimestampforBatch(Timestamp lastRunTimestamp) throws Exception {
        String METHOD_NAME = "getTimestampforBatch";
        _logger.entering(CLS, "getTimestampforBatch");

        Connection connection = null;

        // Drives commitOrRollback in the finally block; only the catch blocks clear it.
        boolean success = true;
        boolean hasConfigChanged = false;

        Timestamp timestampToUse = null;
        Timestamp configtime = null;

        try {
            StringBuffer statement = new StringBuffer();
            connection = DBManager.getConnection("java:comp/env/jdbc/cfdb");

            // With no previous run there is nothing to compare against, so the config scan is
            // skipped and the party scan below always runs.
            if (lastRunTimestamp != null) {
                // determine if configuration changes have been made that might impact our matching logic
                // by checking the timestamps on cfconfig.system_props against the last batch run

                statement = new StringBuffer();

                statement.append("select TIMESTAMP from cfconfig.SYSTEM_PROPS where stereotype like 'CF.MATCH%' ");
                _logger.logp(Level.FINE, CLS, METHOD_NAME, "Created statement {0}", statement.toString());
                try (PreparedStatement configStmt = connection.prepareStatement(statement.toString());
                        ResultSet configurationTimestampResults = configStmt.executeQuery()) {
                    // A single row newer than the last run is enough; rows with null timestamps
                    // are ignored, and reading continues after a match.
                    while (configurationTimestampResults.next()) {
                        int pos = 1;

                        configtime = configurationTimestampResults.getTimestamp(pos++);

                        if (configtime != null && configtime.after(lastRunTimestamp)) {
                            hasConfigChanged = true;
                        }

                    }
                }
            }

            if (lastRunTimestamp != null && !hasConfigChanged) {
                timestampToUse = lastRunTimestamp;
            } else {

                statement = new StringBuffer();

                // get earliest Party timestamp
                statement.append("SELECT p.timestamp,p.party_id from CFFACT.PARTY P ORDER BY p.timestamp asc fetch first 1 row only");

                // The query is ordered ascending and limited to one row, so the loop reads at most
                // once and leaves the oldest timestamp.
                try (PreparedStatement partyStmt = connection.prepareStatement(statement.toString());
                        ResultSet partyTableTimestampResults = partyStmt.executeQuery()) {
                    while (partyTableTimestampResults.next()) {
                        int pos = 1;

                        timestampToUse = partyTableTimestampResults.getTimestamp(pos++);
                    }
                }

                if (timestampToUse == null) {
                    _logger.logp(Level.FINE, CLS, METHOD_NAME, "Unable to find timestamp to begin Entity Resolution Batch Job", statement.toString());
                    timestampToUse = new Timestamp(System.currentTimeMillis());
                }
            }
        } catch (SQLException e) {
            success = false;
            throw e;
        } catch (DAOException e) {
            success = false;
            throw e;
        } finally {
            // Also runs after an exception, but the value is then not returned because the
            // exception keeps propagating.
            if (timestampToUse == null) {
                _logger.logp(Level.FINE, CLS, METHOD_NAME, "Unable to find timestamp to begin Entity Resolution Batch Job. Using current time.");
                timestampToUse = new Timestamp(System.currentTimeMillis());
            }

            // Commit or rollback errors are only printed, so they cannot replace the original
            // exception or the result; the connection is returned either way.
            try {
                DBManager.commitOrRollback(connection, success);
            } catch (DAOException e) {
                e.printStackTrace();
            }
            DBManager.returnConnection(connection);

        }

        _logger.exiting(CLS, "getTimestampforBatch");
        return timestampToUse;
    }

    /**
     * values must be non-null because it is split on commas, so "5,7" becomes two values searched
     * with the given style. objecttype must name a metadata element whose type stereotype is
     * logical_ui or logical_analytic, and that element's id becomes the search node type. Every
     * value must parse as the field's data type before any search runs.
     */
    public static EntitySearchResponse screen(String values, String style, long offset, long number, String context, String fieldName, String objecttype, DocumentDAO documentDAO, String role, ULocale locale )
            throws NumberFormatException, MetadataCacheException, DAOException, DAOInputException, CFException {

        String type = "";

        String[] valuesArray = values.split(",");
        
        MetadataCache metadataCache = null;
        
        try {
            
            // A read instance has to be released; once it is acquired, the finally block below
            // calls releaseRead whether validation passes or throws.
            metadataCache = MetadataCache.getReadInstance();

            // Validate object type
            try {

                MetadataElementPOJO metadataElement = metadataCache.getByQI(objecttype);
                GenericTypePOJO typePojo = metadataElement.getMetadata_element_type();
                if (!"logical_ui".equals(typePojo.getStereotype()) && !"logical_analytic".equals(typePojo.getStereotype())) {
                    // Other stereotypes are rejected with the same reason as an unknown type, so
                    // the caller cannot tell the two apart.
                    throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, new Object[] { objecttype });
                }
                // The numeric element id, not the qualified name, is what search and the network
                // search receive as the node type.
                type = String.valueOf(metadataElement.getMetadata_element_id());
            } catch (MetadataCacheException e) {
                throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, new Object[] { objecttype });
            }

            // Validate field name and the values against the field's data type
            try {
                // The field is looked up by the qualified name objecttype + "." + fieldName, so a
                // field f of type T is found under "T.f"; a missing entry becomes an invalid-field
                // input error.
                MetadataElementPOJO fieldMetadataElement = metadataCache.getByQI(objecttype + "." + fieldName);
                GenericTypePOJO typePojo = fieldMetadataElement.getMetadata_element_datatype();
                if (valuesArray != null) {
                    for (String value : valuesArray) {
                        if (value != null) {
                            // Checks are tried in the order int, decimal, long, time; a data type
                            // in none of these sets accepts any text. A failing value reports the
                            // whole original values string, not only the bad element.
                            if (metadataCache.getDataTypeSetHelper().getSetIntIds().contains(typePojo.getId())) {
                                try {
                                    // Parsing as int limits values to the int range, so
                                    // "3000000000" is rejected for an int field even though it
                                    // would pass the long check.
                                    Integer.parseInt(value);
                                } catch (Exception e) {
                                    throw new DAOInputException(CFReason.LOGOBJ_INV_CREATE_INSTANCE_FIELD, new Object[] { values, fieldName });
                                }
                            } else if (metadataCache.getDataTypeSetHelper().getSetDecimalIds().contains(typePojo.getId())) {
                                try {
                                    Double.parseDouble(value);
                                } catch (Exception e) {
                                    throw new DAOInputException(CFReason.LOGOBJ_INV_CREATE_INSTANCE_FIELD, new Object[] { values, fieldName });
                                }
                            } else if (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(typePojo.getId())) {
                                try {
                                    Long.parseLong(value);
                                } catch (Exception e) {
                                    throw new DAOInputException(CFReason.LOGOBJ_INV_CREATE_INSTANCE_FIELD, new Object[] { values, fieldName });
                                }
                            } else if (metadataCache.getDataTypeSetHelper().getSetTimeIds().contains(typePojo.getId())) {
                                try {
                                    // Only whether the ISO 8601 parse succeeds matters; the
                                    // converted timestamp is discarded.
                                    TimeUtils.iso8601toServerTimestamp("value", value);
                                } catch (Exception e) {
                                    throw new DAOInputException(CFReason.LOGOBJ_INV_CREATE_INSTANCE_FIELD, new Object[] { values, fieldName });
                                }
                            }
                        }
                    }
                }

            } catch (MetadataCacheException e) {
                throw new DAOInputException(CFReason.LOGOBJ_DEF_INVALID_FIELD_SHORT, new Object[] { fieldName, objecttype });
            }
        } finally {
            if (metadataCache != null) {
                metadataCache.releaseRead();
            }
            
        }
        
        // Values are passed on exactly as split, with no trimming, so the search sees the same
        // strings that were validated above.
        List<String> valueslist = new ArrayList<String>();
        Collections.addAll(valueslist, valuesArray);

        EntitySearchRequest searchRequest = new EntitySearchRequest();
        searchRequest.setContext(context);

        SearchNode sNode = new SearchNode();

        sNode.setType(type);

        PropertySearchPOJO propertySearch = new PropertySearchPOJO();

        propertySearch.setValues(valueslist);
        propertySearch.setName(fieldName);
        propertySearch.setStyle(style);

        List<PropertySearchPOJO> propertySearchlist = new ArrayList<PropertySearchPOJO>();
        propertySearchlist.add(propertySearch);

        sNode.setPropertySearch(propertySearchlist);

        searchRequest.setSearchNode(sNode);

        // Both page values are set even when zero; search later narrows them to int.
        Page page = new Page();
        page.setNumber(number);
        page.setOffset(offset);
        searchRequest.setPage(page);

        // The same DAO, role and locale are passed through unchanged to the general search.
        return EntitySearchController.search(searchRequest, documentDAO, role, locale);
    }

    /**
     * Validates the options, maps sort, page, context and the node into a
     * NetworkSearchRequestPOJO, runs it, then turns each result row into a loaded entity. Core
     * entity types are loaded one by one in result order. Other types are kept only when a context
     * is set, and are appended afterwards as one JSON object per type. The response also carries
     * the more-data flag and the total count from the network search.
     */
    public static EntitySearchResponse search(EntitySearchRequest entitySearch, DocumentDAO documentDAO, String role, ULocale locale) throws MetadataCacheException, DAOException,
            NumberFormatException, DAOInputException, CFException {
        String methodName = "search";

        EntitySearchResponse response = new EntitySearchResponse();

        NetworkSearchRequestPOJO networkSearchRequest = new NetworkSearchRequestPOJO();

        // A node of type "Any" cannot be combined with paging or sorting. When a node is present
        // its type must be non-null, since equals is called on it.
        if (entitySearch.getSearchNode() != null && entitySearch.getSearchNode().getType().equals("Any") && (entitySearch.getPage() != null || entitySearch.getSort() != null)) {
            throw new DAOInputException(CFReason.ENTITYSEARCH_UNSUPPORTED_OPTION, new Object[] { "Any" });
        }

        if (entitySearch.getSort() != null) {
            OrderPOJO order = new OrderPOJO();
            order.setDirection(entitySearch.getSort().getOrder());
            if (entitySearch.getSort().getFields() != null) {
                // The direction is copied even when no fields are given, which leaves the order
                // field unset.
                order.setField(entitySearch.getSort().getFields().get(0)); // only the first sort field is used
            }
            networkSearchRequest.setOrder(order);
        }

        if (entitySearch.getPage() != null) {
            PagePOJO page = new PagePOJO();

            if (entitySearch.getPage().getNumber() != null) {
                // intValue narrows the long, so values beyond the int range wrap around.
                page.setNumber(entitySearch.getPage().getNumber().intValue());
            }

            if (entitySearch.getPage().getOffset() != null) {
                page.setOffset(entitySearch.getPage().getOffset().intValue());
            }

            networkSearchRequest.setPagination(page);
        }

        // An empty context is treated like no context; the context also decides below whether
        // logical-object results are kept.
        if (entitySearch.getContext() != null && !entitySearch.getContext().isEmpty()) {
            networkSearchRequest.setContext(entitySearch.getContext());
        }

        if (entitySearch.getSearchNode() != null) {
            SearchNodePOJO searchNode = new SearchNodePOJO();
            searchNode.setGlobalSearch(entitySearch.getSearchNode().getGlobalSearch());
            // A fresh random node id is generated on each call; the request never holds more than
            // one node.
            searchNode.setId(UUID.randomUUID().toString());
            searchNode.setType(entitySearch.getSearchNode().getType());
            searchNode.setPropertySearch(entitySearch.getSearchNode().getPropertySearch());

            List<SearchNodePOJO> searchNodes = new ArrayList<SearchNodePOJO>();
            searchNodes.add(searchNode);

            networkSearchRequest.setNetworkSearch(searchNodes);
        }
        NetworkSearchResultsPOJO sr = new NetworkSearchResultsPOJO();
        // Fills sr in place with the result rows, the more-data flag and the total count used at
        // the end.
        NetworkSearchResultsDAO.getData(networkSearchRequest, sr);
        List<Object> entities = new ArrayList<Object>();

        FolioDAO folioDao = new FolioDAO();

        // This map is created once and shared by every Folio and DocumentRef load in the loop. The
        // role, when given, is added once before any load.
        MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
        if (role != null) {
            queryParms.add("role", role);
        }

        LogicalObjectEngine lobEngine = new LogicalObjectEngine();
        MultivaluedMap<String, Long> lobTypeToIdMap = new CFMultivaluedMap<String, Long>();

        // Type names are matched exactly and case-sensitively, and source ids are parsed as longs,
        // so a non-numeric id throws NumberFormatException out of the search. Any other source
        // type is grouped by type for logical-object loading when the request has a context, and
        // is dropped otherwise.
        for (NetworkSearchResultPOJO searchResult : sr.getResults()) {
            String type = searchResult.getSourceType();
            String id = searchResult.getSourceId();
            if (type.equals("Folio")) {
                Folio folio = folioDao.get(Long.valueOf(Long.parseLong(id)), queryParms, false, null);
                entities.add(folio);
            } else if (type.equals("Account")) {
                Account account = AccountDAO.get(locale, Long.valueOf(Long.parseLong(id)), true);
                entities.add(account);
            } else if (type.equals("DocumentRef")) {
                Document document = documentDAO.get(Long.valueOf(Long.parseLong(id)), queryParms, false, null);
                entities.add(document);
            } else if (type.equals("Event")) {
                Event event = EventDAO.get(locale, Long.valueOf(Long.parseLong(id)), true);
                entities.add(event);
            } else if (type.equals("Group")) {
                Group group = GroupDAO.get(locale, Long.valueOf(Long.parseLong(id)), true);
                entities.add(group);
            } else if (type.equals("Party")) {
                Party party = PartyDAO.get(locale, Long.parseLong(id), true);
                entities.add(party);
            } else if (type.equals("PhysicalObject")) {
                PhysicalObject po = PhysicalObjectDAO.get(locale, Long.valueOf(Long.parseLong(id)), true);
                entities.add(po);
            } else if (type.equals("Task")) {
                Assignment assignment = AssignmentDAO.get(null, Long.valueOf(Long.parseLong(id)));
                entities.add(assignment);
            } else if (type.equals("Transaction")) {
                Transaction transaction = TransactionDAO.get(locale, Long.valueOf(Long.parseLong(id)), true);
                entities.add(transaction);
            } else if (entitySearch.getContext() != null) {
                // Else assume logical object
                lobTypeToIdMap.add(type, Long.valueOf(id));
            }

        }
        // Now pass through and compile any LOBs.
        for (String type : lobTypeToIdMap.keySet()) {
            // Every group is fetched with its own key, the logical object's id.
            List<Long> idList = lobTypeToIdMap.get(type);
            // Keys are type ids, each parsed as a long for the engine, and all ids collected under
            // one type are fetched in a single call; for example, type "42" with ids [7, 9] asks
            // for two instances of type 42.
            JSONObject lob = new JSONObject();
            try {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("Calling Logical Object Engine to retrieve type [" + Long.parseLong(type) + "] with Ids " + idList);
                }
                // Page size is the id count and the offset is zero, so every requested instance
                // comes back in one result.
                lob = lobEngine.getObjects(null, Long.valueOf(Long.parseLong(type)),
                        Long.valueOf(Long.MAX_VALUE), Long.valueOf(0), new Long(idList.size()),
                        idList, null, null, null,
                        false, "", true, null, false);
                if (lob != null) {
                    // Add base type augment logic
                    Connection conn = null;
                    // Stays false unless every step below finishes, so commitOrRollback rolls back
                    // any partial augment or flag update.
                    boolean lobSuccess = false;
                    try {
                        conn = DBManager.getConnection();
                        // Augmenting and the owned-flag update share this one transaction, which
                        // is committed or rolled back in the finally block.
                        conn.setAutoCommit(false);
                        JSONArray instanceArray = (JSONArray) lob.get("instancedata");
                        // Initialize internal section
                        if (instanceArray != null && instanceArray.size() > 0) {
                            for (Object instance : instanceArray) {
                                JSONObject jinst = (JSONObject) instance;
                                // Each instance gets an empty CF_INTERNAL object before
                                // augmenting, replacing any value already stored under that key.
                                jinst.put("CF_INTERNAL", new JSONObject());
                            }
                        }

                        Object baseTypeJson = lob.get("lo_cf_base_id");
                        // The cast expects the engine to store the base id as a Long. Without a
                        // base id, augmenting is skipped, but the flag update still runs with a
                        // null base id.
                        Long baseTypeId = baseTypeJson == null ? null : (Long) baseTypeJson;
                        if (baseTypeId != null) {
                            lobEngine.augment(conn, lob, baseTypeId, null);
                        }

                        LogicalObjectController.updateCfOwnedFlag(conn, instanceArray, baseTypeId);
                        lobSuccess = true;
                    } catch (SQLException e) {

                        Utils.logException(_logger, CLS, methodName, null, e);
                        // The SQL cause is logged here; callers only see a generic database error.
                        throw new DAOException(CFReason.DATABASE_ERROR);
                    } finally {
                        DBManager.commitOrRollback(conn, lobSuccess);
                        DBManager.returnConnection(conn);
                    }
                }
            } catch (CFException e) {
                // CFException and its subclasses pass through unchanged; exceptions of other types
                // are not caught here.
                throw e;
            }
            // Each type's engine result is added after all directly loaded entities, so logical
            // objects always come last in the response data.
            entities.add(lob);
        }
        response.setData(entities);
        response.setMoreDataAvailable(sr.getMoreDataAvailable());
        response.setTotalResults(sr.getTotalResults());

        return response;
    }
}
