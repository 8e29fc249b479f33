/*
 * Reads and writes groups kept in the CFFACT.GEN_GROUP table, together with their member links to
 * parties, accounts or transactions. Each group row is built into a Group with its fraud
 * assessments, properties, locations and remote key, plus value assessments, annotations and folio
 * references for full objects. Public methods without a Connection argument open their own
 * connection, turn off auto-commit and commit or roll back in a finally block. Methods that take a
 * Connection leave transaction control to the caller. Every read goes through
 * processMultipleResultSet, whose column positions follow BASE_SELECT, and every save goes through
 * the connection-taking insertOrUpdate on one connection.
 */
package com.ibm.fci.dao.group;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.GroupType;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.common.AnnotationDAO;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.PropertyDAO;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.SpatialLocationDAO;
import com.ibm.fci.dao.common.ValueAssessmentDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.GroupReference;
import com.ibm.fci.dao.common.pojo.GroupReferences;
import com.ibm.fci.dao.common.pojo.HiddenLookupType;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * All members are static and the class holds no instance state, so each call depends only on its
 * arguments and the connection it is given or opens.
 */
public class GroupDAO extends BaseDAO {

    public static final String COPYRIGHT = "\n\n"
            + "Licensed Materials - Property of Example Corp\n\n"
            + "Example Insight PID 5900-A0H\n\n"
            + "Example Insight, Private PID 5737-E41\n\n"
            + "(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "Example Corp.\n\n";

    /**
     * Used as the source class name in every entering, exiting and exception log call below.
     */
    private static final String CLS = GroupDAO.class.getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(GroupDAO.class
            .getPackage().getName());

    /**
     * This column order fixes the positional reads in processMultipleResultSet (id, name,
     * description, stereotype, timestamp), so adding or reordering a column means changing both
     * places.
     */
    private static final String BASE_SELECT = "SELECT g.group_id, g.name, g.description, g.stereotype, g.timestamp ";
    private static final String BASE_FROM = "FROM cffact.gen_group g ";
    /**
     * Message key passed to G11NUtils.getMessage so that size and constraint errors name the group
     * object type in the caller's locale.
     */
    private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_GROUP";

    /**
     * Loads each referenced group by ID on one shared connection and keeps the order of refs. Null
     * refs and IDs with no matching row are skipped, so the result can be shorter than refs: three
     * refs where one is null and one is unknown give one group.
     */
    public static List<Group> get(ULocale locale, List<ObjectRef> refs, boolean fullObject)
            throws DAOException {

        final String methodName = "get";

        Connection conn = null;
        try {
            List<Group> results = new ArrayList<Group>(refs.size());
            conn = DBManager.getConnection();
            conn.setAutoCommit(false);

            // Counts every iteration, including null refs, so an intermediate commit is issued
            // each time BULK_RETRIEVAL_COMMIT_COUNT refs have been processed.
            int count = 0;
            for (ObjectRef ref : refs) {
                if (ref != null) {
                    Group group = get(conn, locale, ref.getObjectID(), fullObject);
                    if (group != null) {
                        results.add(group);
                    }
                }

                // commit after 500 records read
                if (++count >= CFConstants.BULK_RETRIEVAL_COMMIT_COUNT) {
                    conn.commit();
                    count = 0;
                }
            }
            return results;

        } catch (SQLException e) {
            // SQL failures are logged and surfaced only as DATABASE_ERROR. DAOExceptions from the
            // nested get pass through unchanged. Anything else becomes UNKNOWN_ERROR carrying the
            // exception message, for example a NullPointerException from a null refs list.
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } catch (DAOException e) {
            throw e;
        } catch (Exception e) {
            // Catch any other unexpected exception
            CFReason.UNKNOWN_ERROR.log(
                    new Object[] { e.getLocalizedMessage() }, e, _logger, CLS,
                    methodName);
            throw new DAOException(CFReason.UNKNOWN_ERROR,
                    new Object[] { e.getLocalizedMessage() });
        } finally {
            // The final commit runs on success and on failure alike, since only reads were done on
            // this connection.
            DBManager.commitOrRollback(conn, true);
            DBManager.returnConnection(conn);
        }

    
    }

    /**
     * Looks up a group by stereotype on the caller's connection, which is neither committed nor
     * returned here. Inserts reject a stereotype that already exists, so at most one row is
     * expected; if several matched, only the first is returned. Returns null when none match.
     */
    public static Group get(Connection conn, ULocale locale, String stereotype, boolean fullObject)
            throws DAOException, SQLException {

        final String methodName = "get";

        if (_logger.isLoggable(Level.FINER))  _logger.entering(CLS, methodName, new Object[] {conn, locale, stereotype, fullObject });

        Group group = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = null;
        try {
            query = BASE_SELECT + BASE_FROM + "WHERE g.stereotype=?";
            prepStmt = conn.prepareStatement(query);

            DBManager.setString(prepStmt, 1, stereotype);
            _logger.fine(query); // log query

            rs = prepStmt.executeQuery();
            group = processSingleResultSet(conn, locale, rs, fullObject);

        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            DBManager.checkAccessFailure(e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }

        _logger.exiting(CLS, methodName, group);

        return group;
    }


    /**
     * Same lookup as the stereotype variant but keyed on GROUP_ID, returning null for an unknown
     * ID. The other get overloads, deleteAll and the top-level save all use it to reload stored
     * state.
     */
    public static Group get(Connection conn, ULocale locale, Long groupId, boolean fullObject)
            throws DAOException {

        final String methodName = "get";

        if (_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName, new Object[] {conn, locale, groupId, fullObject });

        Group group = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = BASE_SELECT + BASE_FROM + "WHERE g.group_id=?";

        _logger.fine(query); // log query
        try {
            prepStmt = conn.prepareStatement(query);
            DBManager.setLong(prepStmt, 1, groupId);
            rs = prepStmt.executeQuery();

            group = processSingleResultSet(conn, locale, rs, fullObject);

        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            DBManager.checkAccessFailure(e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(prepStmt);
           }

        _logger.exiting(CLS, methodName, group);
        return group;
    }
 

    /**
     * Opens its own connection for a stereotype lookup and commits it in finally whether or not
     * the query succeeded, so callers need no transaction of their own.
     */
    public static Group get(ULocale locale, String stereotype, boolean fullObject) throws DAOException {

        final String methodName = "get";

        if (_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName, new Object[] { locale, stereotype, fullObject });

        Group group = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = BASE_SELECT + BASE_FROM + "WHERE g.stereotype=?";

        _logger.fine(query); // log query

        Connection conn = null;
        try {
            conn = DBManager.getConnection();
            conn.setAutoCommit(false);
            prepStmt = conn.prepareStatement(query);

            DBManager.setString(prepStmt, 1, stereotype);

            rs = prepStmt.executeQuery();

            group = processSingleResultSet(conn, locale, rs, fullObject);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            DBManager.checkAccessFailure(e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(prepStmt);
            // The statement and result set are closed before the connection is committed and
            // returned.
            DBManager.commitOrRollback(conn, true);
            DBManager.returnConnection(conn);
        }

        _logger.exiting(CLS, methodName, group);
        return group;
    }

    /**
     * Take a JDBC result set containing information for multiple groups and process it to construct
     * Group POJOs, including the group references, fraud assessments, properties, locations and
     * remote key of each group.
     * 
     * This method does not close rs or prepStmt.  That is the responsibility of the calling method.
     * It does not commit conn.  That is the responsibility of the calling method.
     * 
     * @param locale ULocale to use when translating localized fields.
     * @param rs     The result set containing group data.
     * @param isFullObject Construct the groups with only basic group data or with complete group data
     * @return List<Group>
     * @throws DAOException
     * @throws SQLException  
     */
    private static List<Group> processMultipleResultSet(Connection conn, ULocale locale,
            ResultSet rs, boolean isFullObject) throws DAOException, SQLException {
        List<Group> groups = new ArrayList<Group>();
        while (rs.next()) {
            // pos walks the columns in BASE_SELECT order, so the getters below must stay in that
            // sequence.
            int pos = 1;
            Group group = new Group();
            group.setId(DBManager.getLong(rs, pos++));
            group.setName(DBManager.getString(rs, pos++));
            group.setDescription(DBManager.getString(rs, pos++));
            group.setStereotype(DBManager.getString(rs, pos++));
            group.setTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
            Long groupId = group.getId();

            GroupReferences result = null;
            

            // The group type is inferred from which link table has rows. Party links are checked
            // first, then account, then transaction, and the first non-empty one sets both the
            // type and result. A transaction group therefore costs three link queries.
            if ((result = getGroupReferences(conn, true, groupId, Group.ObjectGroupReference.PARTY_GROUP_REFERENCE)) == null) {
                if ((result = getGroupReferences(conn, true, groupId, Group.ObjectGroupReference.ACCOUNT_GROUP_REFERENCE)) == null) {
                    if ((result = getGroupReferences(conn, true, groupId, Group.ObjectGroupReference.TXN_GROUP_REFERENCE)) != null) {
                        group.setGroupType(GroupType.TRANSACTION);
                    }
                } else {
                    group.setGroupType(GroupType.ACCOUNT);
                }
            } else {
                group.setGroupType(GroupType.PARTY);
            }
            // A group with no links in any table gets no type from the chain above and defaults to
            // PARTY. insertOrUpdate later rejects members whose type differs from the group type.
            if (group.getGroupType() == null) {
                //Party is the default.
                group.setGroupType(GroupType.PARTY);
            }
            
            // getGroupReferences returns null rather than an empty holder, so objects stay unset
            // (not an empty list) when a group has no links.
            if (result != null && result.getGroupReference() != null
                    && result.getGroupReference().size() > 0) {
                group.setObjects(result.getGroupReference());
            }

            // Fetch only latest fraud assessments, limiting by current fraud object ID, i.e., null
            group.setFraudAssessments(FraudAssessmentDAO.getLatestByContext(conn, FraudAssessmentDAO.FraudAssessmentType.GROUP, groupId, null));

            // Get object markers based on track of past disposition from fraud assessments
            Map<String, Boolean> objectMarkers = FraudAssessmentDAO.getObjectMarkers(conn, FraudAssessmentDAO.FraudAssessmentType.GROUP, groupId);
            // Markers are looked up under the keys "confirmed" and "positive"; a missing key
            // leaves the field null rather than false.
            group.setPastConfirmedFraud(objectMarkers.get("confirmed"));
            group.setPastSuspectedFraud(objectMarkers.get("positive"));

            group.setProperties(PropertyDAO.getAll(conn, PropertyType.GROUP_PROPERTY, groupId));

            group.setLocations(SpatialLocationDAO.getAll(conn, locale, ObjectType.GROUP, groupId));

            // The remote key mapping is found by the group's local ID. When one exists, a second
            // lookup copies the remote system's stereotype in as the remote system name.
            RemoteKeyReference rk = RemoteKeyReferenceDAO.getRemoteKey(conn, groupId, ObjectType.GROUP.value());
            if (rk != null) {
                group.setRemoteKey(rk.getRemoteKey());
                group.setRemoteSystemId(rk.getSystemId());
                SystemRefPOJO ref = SystemRefDAO.getSystemRefByID(conn, rk.getSystemId());
                group.setRemoteSystemName(ref.getStereotype());
            }

            // Only full objects get value assessments, annotations and folio references. The basic
            // fields, links, fraud data, properties, locations and remote key are loaded in both
            // modes.
            if (isFullObject) {
                group.setValueAssessments(ValueAssessmentDAO.getAll(conn, locale,
                        ValueAssessmentDAO.ValueAssessmentType.GROUP,groupId));
                group.setAnnotations(AnnotationDAO.getAll(conn, ObjectType.GROUP, groupId));
                group.setFolioReferences(getFolioReferences(conn, ObjectType.GROUP, groupId));                
            }

            groups.add(group);
        }
        return groups;
    }

    /**
     * Take a JDBC result containing exactly one group and process it to construct a Group POJO.
     * Only the first group of the result set is returned.
     * 
     * This method does not close rs or prepStmt.  That is the responsibility of the calling method.
     * It does not commit conn.  That is the responsibility of the calling method.
     * 
     * @param locale ULocale to use when translating localized fields.
     * @param rs     The result set containing group data.
     * @return Group
     * @throws DAOException 
     * @throws SQLException  
     */
    private static Group processSingleResultSet(Connection conn, ULocale locale, ResultSet rs,
            boolean isFullObject) throws DAOException, SQLException {
        // Builds every row of the result set, with all its sub-queries, then keeps only the first.
        // Returns null when the set is empty.
        List<Group> groups = processMultipleResultSet(conn, locale, rs, isFullObject);
        if (groups.size() == 0) {
            return null;
        }

        return groups.get(0);
    }


    /**
     * Reads membership links from the link table named by type. With byGroup true, objId is a
     * group ID and the references carry member object IDs. With byGroup false, objId is a member
     * ID and the references carry the IDs of the groups containing it. Returns null, never an
     * empty holder, when nothing is found.
     */
    public static GroupReferences getGroupReferences(Connection conn, boolean byGroup, Long objId,
            Group.ObjectGroupReference type) throws DAOException {

        final String methodName = "getGroupReferences";

        if (_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName,
                    new Object[] { conn, byGroup, objId, type });
        GroupReferences result = new GroupReferences();

        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = null;
        String columnName = type.getRefColumnId();
        String tableName = type.getTableName();

        try {
            // With byGroup true this reads "select A.<ref column>, B.tz_offset, A.from_timestamp,
            // A.to_timeStamp from <link table> A ... where A.GROUP_ID = ?". Table and column names
            // come from the enum, and only the ID is bound.
            query = "select A." + (byGroup ? columnName : "GROUP_ID") + ", B.tz_offset, "
                    + "A.from_timestamp, A.to_timeStamp from " + tableName
                    + " A LEFT OUTER JOIN CFFACT.GEN_GROUP B ON A.GROUP_ID = B.GROUP_ID  where A."
                    + (byGroup ? "GROUP_ID" : columnName) + " = ?";

            prepStmt = conn.prepareStatement(query);
            DBManager.setLong(prepStmt, 1, objId);

            _logger.fine(query);

            rs = prepStmt.executeQuery();
            while (rs.next()) {
                GroupReference ref = new GroupReference();
                int pos = 1;
                Long id = DBManager.getLong(rs, pos++);
                // tz_offset is read but not used
                rs.getInt(pos++);
                String fromTS = StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++));
                String toTS = StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++));

                // Rows whose selected ID is null are dropped. Every kept reference is tagged with
                // this link table's object type, which the save path compares against the group
                // type.
                if (id != null) {
                    ref.setId(id);
                    ref.setType(type.getType());
                    ref.setFromTimestamp(fromTS);
                    ref.setToTimestamp(toTS);
                    result.addGroupReference(ref);
                }
            }
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(prepStmt);
         
        }

        // Turning an empty result into null lets processMultipleResultSet use a plain null test to
        // move on to the next link table.
        if (result.getGroupReference() == null || result.getGroupReference().size() == 0) {
            result = null;
        }
        _logger.exiting(CLS, methodName, result);
        return result;
    }

    /**
     * Opens its own connection, delegates to the connection-taking get by ID and commits in
     * finally. SQL errors from getting or configuring the connection become DATABASE_ERROR.
     */
    public static Group get(ULocale locale, Long groupId, boolean fullObject) throws DAOException {

        final String methodName = "get";

        Connection conn = null;
        try {
            conn = DBManager.getConnection();
            conn.setAutoCommit(false);

            return get(conn, locale, groupId, fullObject);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } catch (DAOException e) {
            throw e;
        } finally {
            DBManager.commitOrRollback(conn, true);
            DBManager.returnConnection(conn);
        }
}


    /**
     * Top-level save. It runs the connection-taking insertOrUpdate and retries while the only
     * failure is REMOTEKEY_OBJECT_ALREADY_EXISTS, up to MAX_ATTEMPTS. It then reloads the full
     * group on the same connection and commits only if every step succeeded.
     */
    public static Group insertOrUpdate(ULocale locale, Group group) throws DAOException,
            DAOInputException {

        final String methodName = "insertOrUpdate";

        Connection conn = null;
        boolean commit = false;
        try {
            conn = DBManager.getConnection();
            conn.setAutoCommit(false);

            // Remember the ID in case the merge fails and we have to retry to get the next ID
            Long id = group.getId();

            int count = 0;
            boolean success = false;
            DAOInputException lastFailure = null;

            do {
                ++count;
                try {
                    // The caller's ID is restored because a failed attempt may already have set a
                    // generated or resolved ID on the group. A retry then repeats the remote-key
                    // lookup, which may now find an existing mapping and take the update path.
                    group.setId(id); // Reset the ID
                    insertOrUpdate(conn, locale, group);
                    success = true;
                } catch (DAOInputException e) {
                    if (CFReason.REMOTEKEY_OBJECT_ALREADY_EXISTS.equals(e.getReason())) {
                        lastFailure = e;
                        // The failed attempt's writes are rolled back before the next attempt; any
                        // other input error aborts the loop at once.
                        DBManager.commitOrRollback(conn, false);
                    } else {
                        throw e;
                    }
                }
            } while (!success & count < CFConstants.MAX_ATTEMPTS);

            // The reload returns the stored state with the generated ID and full sub-objects. If
            // every attempt failed, the last remote-key error is rethrown and finally rolls back
            // because commit is still false.
            if (success) {
                group = get(conn, locale, group.getId(), true);
            } else {
                throw lastFailure;
            }
            commit = true;
            return group;
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.commitOrRollback(conn, commit);
            DBManager.returnConnection(conn);
        }
    }

  
    /**
     * Saves a group on the caller's connection without committing; both the group and its group
     * type are required. No ID and no usable remote key means insert. An ID with no system or the
     * local federation system means update of a row that must exist. No ID with a system and
     * non-blank key resolves the key, updating the mapped group or inserting when unmapped. An ID
     * with any other system is also treated as an update, and a missing row is then reported by
     * the final row update.
     */
    public static void insertOrUpdate(Connection conn, ULocale locale, Group group)
            throws DAOException, DAOInputException {

        final String methodName = "insertOrUpdate";

        _logger.entering(CLS, methodName, new Object[] {conn, locale, group});

        if (group == null) {
            throw new DAOInputException(CFReason.MISSING_ARG, new String[] { "group" });
        }

        if (group.getGroupType() == null) {
            throw new DAOInputException(CFReason.OBJECT_FIELD_REQUIRED, new String[] {"groupType"});
        }

        Long id = group.getId();
        boolean insert = false;

        // The system ID and name are resolved into one system ID, which is written back so the
        // lookup and remote-key insert below use it.
        Long remoteSystemId = resolveRemoteIdentification(conn, group.getRemoteSystemId(),
                group.getRemoteSystemName());
        group.setRemoteSystemId(remoteSystemId);
        String remoteKey = group.getRemoteKey();

        // Determine if this is an insert or an update
        // This only works with LTID. If it is there we know it is an update.
        if (id == null && (remoteSystemId == null || remoteKey == null
                || remoteKey.trim().length() == 0)) {
            insert = true;
        }
        // If ID is provided and remote system Id is not provided, we assume
        // this is an update with LTID
        else if (id != null && (remoteSystemId == null 
                || CFConstants.LOCAL_FEDERATION_ID.equals(remoteSystemId))) {
            // Check if the entity exists in the database
            if (!isExist(conn, id.longValue())) {
                CFReason.OBJECT_NOT_FOUND.log(new String[] { String.valueOf(id) }, _logger, CLS,
                        methodName);
                throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String
                        .valueOf(id) });
            }
        }

        // RTID
        // If the remote system Id and remote key are issued, then we do
        // not assume this is an insert. Instead, we look up whether the remote key
        // is already mapped to a local object.
        else if (id == null && remoteSystemId != null
                        && remoteKey != null && remoteKey.trim().length() != 0) {
            // The mapped object's type is compared against the group type before its ID is reused.
            // A mapping of another type fails with RK_MISMATCHING_TYPE instead of being treated as
            // a group.
            RemoteKeyReference localObjectId = RemoteKeyReferenceDAO.getLocalObjectId(conn, ObjectType.GROUP.value(),
                    remoteSystemId, remoteKey);

            if (localObjectId != null) {
                if (!localObjectId.getObjectType().equals(ObjectType.GROUP.value())) {
                    CFReason.RK_MISMATCHING_TYPE.log(new String[] { remoteKey }, _logger, CLS,
                            methodName);
                    throw new DAOInputException(CFReason.RK_MISMATCHING_TYPE, new Object[] {
                            remoteKey, ObjectType.GROUP.value(),
                            localObjectId.getObjectType() });
                }

                id = localObjectId.getObjectId();
                group.setId(id);
                // Keep the resolved remote system ID
                group.setRemoteSystemId(remoteSystemId);

                // -- Check if the entity exists in database
                if (!isExist(conn, id.longValue())) {
                    CFReason.OBJECT_NOT_FOUND.log(new String[] { String.valueOf(id) }, _logger,
                            CLS, methodName);
                    throw new DAOInputException(CFReason.OBJECT_NOT_FOUND,
                            new String[] { String.valueOf(id) });
                }
            } else {
                insert = true;
            }
        }

        // A new group row is written first so its generated ID exists before properties, links,
        // assessments and locations are stored against group.getId().
        if (insert) {
            // -- Handle insert here. Insert the group in the database
            insertOrUpdateGroup(conn, locale, group, insert);
        }

        // Replace the properties
        PropertyDAO.upsert(conn, locale, PropertyType.GROUP_PROPERTY, group.getProperties(), group.getId());
 
        // Replace group references
        deleteAll(conn, group.getId(), Group.ObjectGroupReference.PARTY_GROUP_REFERENCE);
        deleteAll(conn, group.getId(), Group.ObjectGroupReference.ACCOUNT_GROUP_REFERENCE);
        deleteAll(conn, group.getId(), Group.ObjectGroupReference.TXN_GROUP_REFERENCE);

        // All three link tables were just cleared, so a type change leaves no old-type links. Each
        // non-null member is reinserted only if its type equals the group type; otherwise
        // MISMATCHING_GROUP_OBJECT_TYPE is thrown, and the top-level save rolls everything back.
        List<GroupReference> objects = group.getObjects();
        if (objects != null) {
            // Group type and object type share value strings, so one value selects both the
            // expected member type and the link table used below.
            ObjectType groupType = ObjectType.fromValue(group.getGroupType().value());
            for (GroupReference member : objects) {
                if (member != null) {
                    if (groupType.equals(member.getType())) {
                        insertOrUpdateGroupReference(conn, locale, group.getId(), Group.ObjectGroupReference.fromValue(group.getGroupType().value()), member);
                    } else {
                        throw new DAOInputException(CFReason.MISMATCHING_GROUP_OBJECT_TYPE);
                    }
                }
            }
        }

        // Replace the value assessments
        group.setValueAssessments(ValueAssessmentDAO.replace(conn, locale, group
                .getValueAssessments(), ValueAssessmentDAO.ValueAssessmentType.GROUP, group.getId(), insert));

        // Upsert locations
        SpatialLocationDAO.upsert(conn, locale, group.getLocations(), ObjectType.GROUP, group.getId(), insert);

        // If this is an update, update the group row at the end
        if (!insert) {
            // An existing group's row is updated last, after its dependent data, with insert
            // false, so no stereotype check, generated key or remote key insert happens.
            insertOrUpdateGroup(conn, locale, group, false);
        }

        _logger.exiting(CLS, methodName);
    }


    /**
     * Add group reference
     * 
     * 
     * @param locale
     * @param groupId
     * @param objectRef
     * @throws DAOException
     * @throws DAOInputException
     */
    public static void putGroupReference(ULocale locale, Long groupId,
            Group.ObjectGroupReference objectGroupReference, GroupReference objectRef)
            throws DAOException, DAOInputException {
        final String methodName = "putGroupReference";

        if (_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName, new Object[] { locale, groupId, objectGroupReference,
                    objectRef });

        boolean commit = false;

        Connection conn = null;
  
        try {
            conn = DBManager.getConnection();
            conn.setAutoCommit(false);

            // Writes the link, then re-saves the member object through its own DAO on the same
            // connection, so both changes commit or roll back together.
            insertOrUpdateGroupReference(conn, locale, groupId, objectGroupReference, objectRef);

            // Now that the group reference has been updated, make a call to update the referenced
            // object
            updateReferencedObject(conn, locale, objectRef.getId(), objectGroupReference.getType()
                    .value());
            // Only reaching this line lets finally commit; any exception leaves commit false and
            // the link write is rolled back.
            commit = true;

        } catch (SQLException e) {
            DBManager.checkAccessFailure(e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.commitOrRollback(conn, commit);
            DBManager.returnConnection(conn);
        }

        _logger.exiting(CLS, methodName);
    }


    /**
     * Delete all group references
     * 
     * @param id
     * @throws DAOException
     * @throws DAOInputException
     */
    public static void deleteAll(Long id, Group.ObjectGroupReference objectGroupReference) 
        throws DAOException, DAOInputException {

        final String methodName = "deleteAll";

        if (_logger.isLoggable(Level.FINER)) 
            _logger.entering(CLS, methodName, new Object[] { id });

        boolean commit = false;

        Connection conn = null;

        try {
            conn = DBManager.getConnection();
            conn.setAutoCommit(false);

            // Get all the references associated with this group and update the referenced objects
            Group group = get(conn, null, id, true);
            // Loading the full group first both checks that the ID exists and gives the member
            // list needed before the links are removed.
            if (group == null) {
                CFReason.OBJECT_NOT_FOUND.log(new String[] { String.valueOf(id) }, _logger, CLS,
                        methodName);
                throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String
                        .valueOf(id) });
            }

            List<GroupReference> objects = group.getObjects();

            // Update each referenced object of the given reference type
            if (group.getObjects() != null) {
                for (GroupReference groupRef : objects) {
                    // Only members whose type matches the requested link table are re-saved. This
                    // happens before their rows are deleted, in the same transaction.
                    if (groupRef.getType().equals(objectGroupReference.getType())) {
                        updateReferencedObject(conn, null, groupRef.getId(),
                                objectGroupReference.getType().value());
                    }
                }
            }

            // Removes every row of this link table for the group; commit is set only after that
            // succeeds.
            deleteAll(conn, id, objectGroupReference);
            commit = true;

        } catch (SQLException e) {
            DBManager.checkAccessFailure(e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.commitOrRollback(conn, commit);
            DBManager.returnConnection(conn);
        }

        _logger.exiting(CLS, methodName);
    }

    /**
     * Deletes link rows by GROUP_ID through the generic table and column deleteAll. Unlike the
     * public overload, it does not re-save the member objects.
     */
    private static void deleteAll(Connection conn, Long id,
            Group.ObjectGroupReference objectGroupReference) throws DAOException, DAOInputException {

        deleteAll(conn, objectGroupReference.getTableName(), "GROUP_ID", id);
    }

    /**
     * Upserts one membership link. It reads the group's existing links of this type; if
     * objectRef's ID is already linked, the time range is updated, otherwise a row is inserted.
     * Any CFException raised in the body is rethrown as DAOInputException with the same reason
     * code and arguments.
     */
    private static void insertOrUpdateGroupReference(Connection conn, ULocale locale, Long id,
            Group.ObjectGroupReference objectRefType, GroupReference objectRef) throws DAOException,
            DAOInputException {
        final String methodName = "insertGroupRefernces";

        _logger.entering(CLS, methodName, new Object[] { conn, locale, id, objectRef });
        String query = null;
        PreparedStatement ps = null;

        try {
            boolean insert = true;

            GroupReferences refs = getGroupReferences(conn, true, id, objectRefType);
            if (refs != null) {
                for (GroupReference ref : refs.getGroupReference()) {
                    // Stored IDs are never null because getGroupReferences drops null-ID rows, so
                    // this equals call always has a receiver.
                    if (ref.getId().equals(objectRef.getId())) {
                        insert = false;
                        break;
                    }
                }
            }

            if (insert) {
                // For a party link this inserts (member ID, group ID, from, to) into the party
                // link table, with the member column name taken from the enum.
                query = "INSERT INTO " + objectRefType.getTableName() + " ("
                        + objectRefType.getRefColumnId() + " ,GROUP_ID, "
                        + "FROM_TIMESTAMP, TO_TIMESTAMP) VALUES (?, ?, ?, ?) ";

                ps = conn.prepareStatement(query);
                int pos = 1;

                DBManager.setLong(ps, pos++, objectRef.getId());
                DBManager.setLong(ps, pos++, id);
                DBManager.setTimestamp(ps, pos++, StringUtils.convertFromISOFormat("fromTimestamp", objectRef.getFromTimestamp()));
                DBManager.setTimestamp(ps, pos++, StringUtils.convertFromISOFormat("toTimestamp", objectRef.getToTimestamp()));

                ps.execute();
            } else {
                // Update the group reference association
                query = "UPDATE " + objectRefType.getTableName()
                        + " SET(FROM_TIMESTAMP, TO_TIMESTAMP) = (?, ?) WHERE "
                        + objectRefType.getRefColumnId() + " = ? " + "AND GROUP_ID = ?";

                ps = conn.prepareStatement(query);
                int pos = 1;

                // Bind order follows the UPDATE text: the two timestamps first, then member ID and
                // group ID for the WHERE clause.
                DBManager.setTimestamp(ps, pos++, StringUtils.convertFromISOFormat("fromTimestamp", objectRef.getFromTimestamp()));
                DBManager.setTimestamp(ps, pos++, StringUtils.convertFromISOFormat("toTimestamp", objectRef.getToTimestamp()));
                DBManager.setLong(ps, pos++, objectRef.getId());
                DBManager.setLong(ps, pos++, id);

                ps.executeUpdate();
            }
        } catch (CFException e) {
            throw new DAOInputException(e.getReasonCode(), e.getArgs());
        } catch (SQLDataException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, 
                    new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
        } catch (SQLIntegrityConstraintViolationException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, 
                    new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);

        } finally {
            DBManager.close(ps);
        }

        _logger.exiting(CLS, methodName);

    }

    /**
     * Writes only the GEN_GROUP row. On insert it rejects a duplicate stereotype, reads the
     * generated GROUP_ID into the group, sets both fraud markers to false and records a remote key
     * when one is given. On update it rewrites name, description and stereotype for the group's
     * ID.
     */
    private static void insertOrUpdateGroup(Connection conn, ULocale locale, 
                                            Group group, boolean insert)
        throws DAOException, DAOInputException {
        final String methodName = "insertOrUpdateGroup";

        _logger.entering(CLS, methodName, new Object[] {conn, locale, group, insert});
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Captured before any write so the remote-key insert uses the system ID already resolved
        // by the caller.
        Long remoteSystemId = group.getRemoteSystemId();

        // Stereotype uniqueness is checked here only on insert.
        if (insert && isExist(conn, group.getStereotype())) {
            throw new DAOInputException(CFReason.DUPLICATE_GROUP_STEREOTYPE,
                    new Object[] { group.getStereotype() });
        }
        
        try {
            if (insert) {
                query = "INSERT INTO CFFACT.GEN_GROUP (NAME, DESCRIPTION, STEREOTYPE) VALUES (?, ?, ? )";

            } else {
                query = "UPDATE CFFACT.GEN_GROUP SET (NAME, DESCRIPTION, STEREOTYPE) = (?, ?, ? ) WHERE GROUP_ID = ?";
            }

            // Generated keys are requested only for inserts, where the new ID must be read back.
            ps = conn.prepareStatement(query, (insert ? Statement.RETURN_GENERATED_KEYS
                    : Statement.NO_GENERATED_KEYS));
            int pos = 1;

            // The description is cut to DESCRIPTION_MAX_LENGTH on the group object itself, so the
            // caller's object also holds the shortened text.
            group.setDescription(StringUtils.truncate(group.getDescription(), CFConstants.DESCRIPTION_MAX_LENGTH));
            DBManager.setString(ps, pos++, group.getName());
            DBManager.setString(ps, pos++, group.getDescription());
            DBManager.setString(ps, pos++, group.getStereotype());

            if (!insert)
            {
                DBManager.setLong(ps, pos++, group.getId());
            }

            // Zero affected rows means the update found no row with this GROUP_ID, which is
            // reported as OBJECT_NOT_FOUND.
            if (ps.executeUpdate() == 0) {
                CFReason.OBJECT_NOT_FOUND.log(new String[] { String.valueOf(group.getId()) },
                        _logger, CLS, methodName);
                throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String
                        .valueOf(group.getId()) });
            }

            if (insert) {
                rs = ps.getGeneratedKeys();
                // If the driver returns no key, the group keeps whatever ID it had, which is null
                // for an insert.
                if (rs != null && rs.next()) {
                    group.setId(rs.getLong(1));
                }
            }

            // Set fraud markers to false on insert
            if (insert) {
                group.setPastConfirmedFraud(false);
                group.setPastSuspectedFraud(false);
            }
                        
            // A remote key is recorded only on insert, only when it is non-blank and only when a
            // system ID was resolved; updates never change the mapping here.
            if (insert && group.getRemoteKey() != null && group.getRemoteKey().trim().length() != 0
                    && remoteSystemId != null) {
                RemoteKeyReferenceDAO.insert(conn, locale, group.getId(), remoteSystemId, 
                    ObjectType.GROUP.value(), group.getRemoteKey());
                group.setRemoteSystemId(remoteSystemId);
            }
            
        } catch (SQLIntegrityConstraintViolationException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, 
                    new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
        } catch (SQLDataException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, 
                    new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            DBManager.checkAccessFailure(e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(ps);
        }

        _logger.exiting(CLS, methodName, new Object[] { group });
    }

    /**
     * Checks GEN_GROUP by primary key through the five-argument isExist helper.
     */
    private static boolean isExist(Connection conn, long id)
            throws DAOException {

        return isExist(conn, "CFFACT.GEN_GROUP", "GROUP_ID", id, true); 
    }

    /**
     * True when at least one row has this stereotype; only the first row is read.
     */
    private static boolean isExist(Connection conn, String stereotype) throws DAOException {

        final String methodName = "isExist";

        if (_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName, new Object[] { conn, stereotype });

        boolean result = false;

        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = "SELECT GROUP_ID FROM CFFACT.GEN_GROUP WHERE STEREOTYPE = ?";
        try {
            _logger.fine(query);
            prepStmt = conn.prepareStatement(query);
            DBManager.setString(prepStmt, 1, stereotype);

            rs = prepStmt.executeQuery();
            result = rs.next();
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            DBManager.checkAccessFailure(e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }

        _logger.exiting(CLS, methodName, result);
        return result;
    }

    /**
     * Re-saves a member object by loading it in full and passing it to its own DAO's
     * insertOrUpdate on the same connection. The string is mapped through GroupType, and constants
     * other than PARTY, ACCOUNT and TRANSACTION fall to the default and do nothing.
     */
    private static void updateReferencedObject(Connection conn, ULocale locale, Long objectId, 
                                               String stereotype) 
            throws DAOInputException, DAOException {

        GroupType type = GroupType.fromValue(stereotype);

        switch (type) {
        case PARTY:
            PartyDAO.insertOrUpdate(conn, locale, PartyDAO.get(conn, locale, objectId.longValue(), true));
            break;

        case ACCOUNT:
            AccountDAO.insertOrUpdate(conn, locale, AccountDAO.get(conn, locale, objectId.longValue(), true));
            break;

        case TRANSACTION:
            TransactionDAO.insertOrUpdate(conn, locale, TransactionDAO.get(conn, locale, objectId, true));
            break;

        default:
            break;
        }
    }

    /**
     * Method to fetch all instances of HiddenLookupTypes
     * 
     * @param conn
     *            - DB Connection
     * @param locale
     *            - object locale
     * @param type
     *            - HiddenLookupType to fetch instances for
     * @return List<GenericTypePOJO>
     * @throws DAOException
     */
    public static List<GenericTypePOJO> getAll(Connection conn, ULocale locale, HiddenLookupType type)
        throws DAOException {

        // Lists every row of the lookup table named by type, with no filter, taking the ID column
        // and table from the HiddenLookupType. The connection is left open and uncommitted, and an
        // empty table gives an empty list, never null.
        final String methodName = "getAll";

        if (_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName, new Object[] { conn, locale, type });

        ArrayList<GenericTypePOJO> returnList = new ArrayList<GenericTypePOJO>();
        PreparedStatement st = null;
        ResultSet rs = null;
        String query = null;

        try {
            StringBuilder sb = new StringBuilder(250);
            sb.append("SELECT ").append(type.getIdString()).append(
                    ", NAME, DESCRIPTION, STEREOTYPE FROM ");
            sb.append(type.getTable());

            query = sb.toString();

            _logger.fine(query);

            st = conn.prepareStatement(query);
            rs = st.executeQuery();

            while (rs.next()) {
                GenericTypePOJO pojo = new GenericTypePOJO();

                // Column positions match the SELECT built above: ID, name, description,
                // stereotype.
                int pos = 1;
                pojo.setId(DBManager.getLong(rs, pos++));
                pojo.setName(DBManager.getString(rs, pos++));
                pojo.setDescription(DBManager.getString(rs, pos++));
                pojo.setStereotype(DBManager.getString(rs, pos++));

                returnList.add(pojo);
            }
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(st);
        }

        _logger.exiting(CLS, methodName, returnList);
        return returnList;
    }

}
