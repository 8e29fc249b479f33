/*
 * Looks up identity records in the ISII tables. It maps a source code to a source id, a source
 * account and reference to an entity id, and an entity id back to a numeric local party id, and it
 * lists an entity's relations. Each lookup has two overloads. The one without a Connection runs
 * inside DAOHandler.runISII, which supplies a connection and calls the overload that takes one.
 * That overload builds its SQL from static fragments, binds parameters in one DAOHandler callback
 * and maps the ResultSet in a second callback. Single-value lookups read only the first row and
 * return null when there is none, while relation listing maps every row.
 */
package com.ibm.fci.dao.entity;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.entity.pojo.ImplicitRelatedEntities;
import com.ibm.fci.dao.entity.pojo.ImplicitRelatedEntity;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ImplicitRelatedEntityDAO {
    public static final String COPYRIGHT =
        "\n\nLicensed Materials - Property of IBM\n\n" +
        "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
        "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
        "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "IBM Corp.\n\n";

    private static final String CLS = ImplicitRelatedEntityDAO.class.getName(); 
    /**
     * The logger is keyed by this package's name, reached through EntityDAO, which is in the same
     * package.
     */
    private static final CFMLogger _logger = CFMLogger.getLogger(EntityDAO.class.getPackage().getName());
    
    // select columns
    private static final String SELECT = "SELECT A.* ";
    /**
     * Column fragments begin with a comma so they can be appended directly after SELECT; only the
     * relations query uses them.
     */
    private static final String SELECT_B = ", B.* ";
    /**
     * Only these two columns come from the account join, so they are the values used to fill a
     * relation's party id.
     */
    private static final String SELECT_DSRC_C = ", C.DSRC_ACCT, C.DSRC_ID ";

    // tables
    private static final String FROM_DSRC_CODE = "FROM ISII.DSRC_CODE A ";
    /**
     * Shared by the entity-id and local-party-id lookups, which differ only in their WHERE
     * fragment.
     */
    private static final String FROM_DSRC_ACCT = "FROM ISII.DSRC_ACCT A ";
    private static final String FROM_SEP_REL = "FROM ISII.SEP_RELATIONS A ";

    // wheres
    private static final String WHERE_SRC_CODE = "WHERE A.DSRC_CODE = ?";
    /**
     * The placeholder order here (account, reference, source id) must match the parameter indexes
     * bound in getISIIEntityId.
     */
    private static final String WHERE_SRC_REF = "WHERE A.DSRC_ACCT = ? AND A.DSRC_REF = ? AND A.DSRC_ID = ?";
    /**
     * Used for both the DSRC_ACCT and SEP_RELATIONS queries, since each aliases its main table as
     * A.
     */
    private static final String WHERE_ENTITY = "WHERE A.ENTITY_ID = ?";
    
    // add-ons
    private static final String WHERE_SCORE = " AND A.REL_CONF >= ?";
    
    // joins
    private static final String JOIN_MM_RULES = "LEFT JOIN ISII.MATCH_MERGE_RULES B ON A.MM_RULE_ID = B.MM_RULE_ID ";
    /**
     * A left join keeps a relation row even when its related entity has no account row, leaving
     * DSRC_ACCT and DSRC_ID null for it.
     */
    private static final String JOIN_DSRC_ACCT = "LEFT JOIN ISII.DSRC_ACCT C ON A.RELTO_ID = C.ENTITY_ID ";

    /**
     * Gets its connection from runISII and delegates to the overload below.
     */
    public static Long getISIISourceId(final String sourceCode) throws DAOException {
        final String METHOD_NAME = "getISIISourceId";
        return new DAOHandler<ImplicitRelatedEntityDAO, Long>(){
            @Override
            protected Long execute(Connection conn) throws DAOException {
                return getISIISourceId(conn, sourceCode);
            }
        }.runISII(METHOD_NAME);
    }    

    /**
     * Uses the caller's connection and returns the DSRC_ID of the first row whose code matches, or
     * null.
     */
    public static Long getISIISourceId(Connection conn, final String sourceCode) throws DAOException {
        final String METHOD_NAME = "getISIISourceId";
        final String query = SELECT + FROM_DSRC_CODE + WHERE_SRC_CODE;
        _logger.entering(CLS, METHOD_NAME, new Object[]{sourceCode});
        Long sourceId = new DAOHandler<ImplicitRelatedEntityDAO, Long>(){
            @Override
            protected ResultSet execute(PreparedStatement prepStmt) throws SQLException {
                prepStmt.setString(1, sourceCode);
                return prepStmt.executeQuery();
            }
            
            @Override
            protected Long execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
                // Only the first row is read; any further matches are ignored.
                if (rs.next()) {
                    return DBManager.getLong(rs, "DSRC_ID");
                }
                return null;
            }
        }.run(METHOD_NAME, conn, query);
        _logger.exiting(CLS, METHOD_NAME, sourceId);
        return sourceId;
    }

    public static Long getISIIEntityId(final String sourceAcct, final String sourceRef, final Long sourceId) throws DAOException {
        final String METHOD_NAME = "getISIIEntityId";
        return new DAOHandler<ImplicitRelatedEntityDAO, Long>(){
            @Override
            protected Long execute(Connection conn) throws DAOException {
                return getISIIEntityId(conn, sourceAcct, sourceRef, sourceId);
            }
        }.runISII(METHOD_NAME);
    }    

    /**
     * sourceId must be non-null, because setLong unboxes it to a primitive long.
     */
    public static Long getISIIEntityId(Connection conn, final String sourceAcct, final String sourceRef, final Long sourceId) throws DAOException {
        final String METHOD_NAME = "getISIIEntityId";
        final String query = SELECT + FROM_DSRC_ACCT + WHERE_SRC_REF;
        // The connection is logged along with the arguments.
        _logger.entering(CLS, METHOD_NAME, new Object[]{conn, sourceAcct, sourceRef, sourceId});
        Long entityId = new DAOHandler<ImplicitRelatedEntityDAO, Long>(){
            @Override
            protected ResultSet execute(PreparedStatement prepStmt) throws SQLException {
                prepStmt.setString(1, sourceAcct);
                prepStmt.setString(2, sourceRef);
                prepStmt.setLong(3, sourceId);
                return prepStmt.executeQuery();
            }
            
            @Override
            protected Long execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
                if (rs.next()) {
                    return DBManager.getLong(rs, "ENTITY_ID");
                }
                return null;
            }
        }.run(METHOD_NAME, conn, query);
        _logger.exiting(CLS, METHOD_NAME, entityId);
        return entityId;
    }

    public static Long getLocalPartyId(final Long entityId) throws DAOException {
        final String METHOD_NAME = "getLocalPartyId";
        return new DAOHandler<ImplicitRelatedEntityDAO, Long>(){
            @Override
            protected Long execute(Connection conn) throws DAOException {
                return getLocalPartyId(conn, entityId);
            }
        }.runISII(METHOD_NAME);
    }    

    /**
     * Resolves an entity's account text to a number by cutting off the local federation id's text,
     * using the first account row found.
     */
    public static Long getLocalPartyId(Connection conn, final Long entityId) throws DAOException {
        final String METHOD_NAME = "getLocalPartyId";
        final String query = SELECT + FROM_DSRC_ACCT + WHERE_ENTITY;
        _logger.entering(CLS, METHOD_NAME, new Object[]{conn, entityId});
        Long fciId = new DAOHandler<ImplicitRelatedEntityDAO, Long>(){
            @Override
            protected ResultSet execute(PreparedStatement prepStmt) throws SQLException {
                // entityId is unboxed here, so it must be non-null.
                prepStmt.setLong(1, entityId);
                return prepStmt.executeQuery();
            }
            
            @Override
            protected Long execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
                if (rs.next()) {
                    String foundIdStr = DBManager.getString(rs, "DSRC_ACCT");
                    // Keeps the text before the last occurrence of the local federation id's text,
                    // or the whole text when it is absent, then parses it. If the id printed as 99,
                    // "12399" gives 123.
                    int fedIdx = foundIdStr.lastIndexOf(String.valueOf(CFConstants.LOCAL_FEDERATION_ID));
                    return Long.valueOf(fedIdx >= 0 ? foundIdStr.substring(0, fedIdx) : foundIdStr);
                }
                return null;
            }
        }.run(METHOD_NAME, conn, query);
        _logger.exiting(CLS, METHOD_NAME, entityId);
        return fciId;
    }

    public static ImplicitRelatedEntities getRelatedEntities(final Long entityId, final Long minScore, final Long dsrc) throws DAOException {
        final String METHOD_NAME = "getRelatedEntities";
        return new DAOHandler<ImplicitRelatedEntityDAO, ImplicitRelatedEntities>(){
            @Override
            protected ImplicitRelatedEntities execute(Connection conn) throws DAOException {
                return getRelatedEntities(conn, entityId, minScore, dsrc);
            }
        }.runISII(METHOD_NAME);
    }    

    /**
     * The minimum score filter is optional, while dsrc does not filter rows and only decides which
     * rows get a related party id.
     */
    public static ImplicitRelatedEntities getRelatedEntities(Connection conn, final Long entityId, final Long minScore, final Long dsrc) throws DAOException {
        final String METHOD_NAME = "getRelatedEntities";
        // With minScore 80, the query ends "WHERE A.ENTITY_ID = ? AND A.REL_CONF >= ?". The
        // leading space in WHERE_SCORE separates the two conditions. With null, the score clause
        // and its parameter are both omitted.
        final String query = SELECT + SELECT_B + SELECT_DSRC_C + FROM_SEP_REL + JOIN_MM_RULES + JOIN_DSRC_ACCT + WHERE_ENTITY + (minScore!=null?WHERE_SCORE:"");
        _logger.entering(CLS, METHOD_NAME, new Object[]{conn, entityId});
        ImplicitRelatedEntities entities = new DAOHandler<ImplicitRelatedEntityDAO, ImplicitRelatedEntities>(){
            @Override
            protected ResultSet execute(PreparedStatement prepStmt) throws SQLException {
                prepStmt.setLong(1, entityId);
                if (minScore != null) {
                    // Index 2 exists only when WHERE_SCORE was appended, so this check must mirror
                    // the one used to build the query.
                    prepStmt.setLong(2, minScore);
                }
                return prepStmt.executeQuery();
            }
            
            @Override
            protected ImplicitRelatedEntities execute(Connection conn, ResultSet rs) throws DAOException, SQLException {
                return processMultipleResultSet(conn, rs, dsrc);
            }
        }.run(METHOD_NAME, conn, query);
        _logger.exiting(CLS, METHOD_NAME, entities);
        return entities;
    }

    /**
     * Turns every relation row into an ImplicitRelatedEntity and keeps row order. An empty result
     * set gives an empty container.
     */
    private static ImplicitRelatedEntities processMultipleResultSet(Connection conn, ResultSet rs, Long dsrc) throws DAOException, SQLException {
        // Runs DBManager's auto-commit check on the connection once, before any row is read.
        DBManager.checkAutoCommitDisabled(conn);
        ImplicitRelatedEntities entities = new ImplicitRelatedEntities();
        while (rs.next()) {
            ImplicitRelatedEntity entity = new ImplicitRelatedEntity();
            entity.setId(DBManager.getLong(rs, "RELATION_ID"));
            entity.setEntityId(DBManager.getLong(rs, "ENTITY_ID"));
            entity.setRelatedToId(DBManager.getLong(rs, "RELTO_ID"));
            entity.setLikeScore(DBManager.getInt(rs, "LIKE_CONF"));
            entity.setRelatedScore(DBManager.getInt(rs, "REL_CONF"));
            entity.setMatchRule(DBManager.getString(rs, "MM_RULE_DESC"));
            Long entitySource = DBManager.getLong(rs, "DSRC_ID");
            String relatedPartyId = DBManager.getString(rs, "DSRC_ACCT");
            
            // The party id is set only when the related account's source id equals dsrc. If dsrc
            // is null, Long.equals is false, so no relation gets a party id.
            if (entitySource != null && entitySource.equals(dsrc)) {
                if(relatedPartyId != null) {
                    // The account text must contain the local federation id's text, and the part
                    // before its last occurrence is parsed. For example, with the id printed as 7,
                    // "4567" gives 456.
                    Long partyId = Long.parseLong(relatedPartyId.substring(0, relatedPartyId.lastIndexOf(String.valueOf(CFConstants.LOCAL_FEDERATION_ID))));
                    entity.setRelatedPartyId(partyId);
                }
            }
            
            entities.addEntity(entity);
        }
        return entities;
    }

    /**
     * Maps all rows with processMultipleResultSet, then keeps only the first mapped relation.
     */
    private static ImplicitRelatedEntity processSingleResultSet(Connection conn, ResultSet rs, Long dsrc) throws DAOException, SQLException {
        ImplicitRelatedEntities entities = processMultipleResultSet(conn, rs, dsrc);
        // An empty result gives null rather than an empty entity.
        if (entities.getRelatedEntities().size()>0) {
            return entities.getRelatedEntities().get(0);
        }
        return null;
    }
}
