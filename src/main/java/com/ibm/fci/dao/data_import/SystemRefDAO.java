/*
 * Reads, saves and deletes rows of CFFACT.SYSTEM_REF, each read joined with CFFACT.SYSTEM_TYPE to
 * fill in the system's type stereotype. Every operation comes in two forms: one that borrows a
 * connection from DBManager and returns it in a finally block, and one that runs on a
 * caller-supplied connection so several calls can share it. Saving first resolves the POJO's type
 * through GenericTypeDAO, then inserts or updates depending on whether the POJO already has an id.
 * Deleting checks the id, removes the system's metadata mappings through MetadataMappingDAO, and
 * only then deletes the system row.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.pojo.DataImportConstants;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

public class SystemRefDAO {
    /**
     * CLS is passed to every exception log so the entry names this class, while the logger itself
     * is looked up by package name.
     */
    private static final String CLS = SystemRefDAO.class.getName();
    private static final String PKG = SystemRefDAO.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

    /**
     * Borrows a pooled connection and delegates to the connection-taking overload; the only
     * SQLException that can reach this catch comes from obtaining the connection, because the
     * delegate already wraps its own errors in DAOException.
     */
    public static List<SystemRefPOJO> getSystemRef() throws DAOException {
        Connection conn = null;
        List<SystemRefPOJO> retList = new ArrayList<>();
        try {
            conn = DBManager.getConnection();
            retList = getSystemRef(conn);
        } catch (SQLException e) {
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.returnConnection(conn);
        }
        return retList;
    }

    /**
     * Returns every system that has a matching type row, since the INNER JOIN drops systems whose
     * SYSTEM_TYPE_ID has no row in CFFACT.SYSTEM_TYPE; an empty table gives an empty list, never
     * null.
     */
    public static List<SystemRefPOJO> getSystemRef(Connection conn) throws DAOException {
        final String methodName = "getSystemRef";
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = null;

        ArrayList<SystemRefPOJO> list = new ArrayList<>();

        try {
            query = "SELECT S1.SYSTEM_ID, S1.NAME, S1.DESCRIPTION, S1.STEREOTYPE, S1.LOCAL_SCHEMA, "
                    + "S1.RESOURCE_LOCATION, S1.RESOURCE_PROVIDER, S1.RESOURCE_VERSION, TYPE.STEREOTYPE "
                    + "FROM CFFACT.SYSTEM_REF S1 INNER JOIN CFFACT.SYSTEM_TYPE TYPE ON S1.SYSTEM_TYPE_ID = TYPE.SYSTEM_TYPE_ID";
            prepStmt = conn.prepareStatement(query);
            rs = prepStmt.executeQuery();
            while (rs.next()) {
                // pos walks the nine selected columns in SELECT order, so adding or reordering a
                // column in the query means moving the matching setter here too.
                int pos = 1;
                SystemRefPOJO system = new SystemRefPOJO();
                system.setId(DBManager.getLong(rs, pos++));
                system.setName(DBManager.getString(rs, pos++));
                system.setDescription(DBManager.getString(rs, pos++));
                system.setStereotype(DBManager.getString(rs, pos++));
                system.setLocal_schema(DBManager.getString(rs, pos++));
                system.setResource_location(DBManager.getString(rs, pos++));
                system.setResource_provider(DBManager.getString(rs, pos++));
                system.setResource_version(DBManager.getString(rs, pos++));
                // The ninth column is TYPE.STEREOTYPE from the joined type table, distinct from
                // S1.STEREOTYPE read into setStereotype above.
                system.setType(DBManager.getString(rs, pos++));
                list.add(system);
            }
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            // The result set is closed before its statement; the connection is left open because
            // the caller owns it.
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }

        return list;
    }

    /**
     * Filters on the system's own STEREOTYPE column, not on the joined type's stereotype.
     */
    public static List<SystemRefPOJO> getSystemRefByStereotype(Connection conn, String stereotype) throws DAOException {
        final String methodName = "getSystemRefByStereotype";
        PreparedStatement prepStmt = null;
        ArrayList<SystemRefPOJO> list = new ArrayList<>();
        ResultSet rs = null;
        String query = null;

        // A null stereotype means no filter, so the call falls back to the full list rather than
        // binding null, which would match no rows.
        if (stereotype == null) {
            return getSystemRef(conn);
        }

        try {
            query = "SELECT S1.SYSTEM_ID, S1.NAME, S1.DESCRIPTION, S1.STEREOTYPE, S1.LOCAL_SCHEMA, "
                    + "S1.RESOURCE_LOCATION, S1.RESOURCE_PROVIDER, S1.RESOURCE_VERSION, TYPE.STEREOTYPE "
                    + "FROM CFFACT.SYSTEM_REF S1 INNER JOIN CFFACT.SYSTEM_TYPE TYPE ON S1.SYSTEM_TYPE_ID = TYPE.SYSTEM_TYPE_ID "
                    + "WHERE S1.STEREOTYPE = ?";
            prepStmt = conn.prepareStatement(query);
            prepStmt.setString(1, stereotype);
            rs = prepStmt.executeQuery();
            while (rs.next()) {
                int pos = 1;
                SystemRefPOJO system = new SystemRefPOJO();
                system.setId(DBManager.getLong(rs, pos++));
                system.setName(DBManager.getString(rs, pos++));
                system.setDescription(DBManager.getString(rs, pos++));
                system.setStereotype(DBManager.getString(rs, pos++));
                system.setLocal_schema(DBManager.getString(rs, pos++));
                system.setResource_location(DBManager.getString(rs, pos++));
                system.setResource_provider(DBManager.getString(rs, pos++));
                system.setResource_version(DBManager.getString(rs, pos++));
                system.setType(DBManager.getString(rs, pos++));
                list.add(system);
            }
        } catch (SQLDataException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            // returning empty list
            return list;
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }
        return list;
    }

    /**
     * Returns null when no row matches, which deleteSystemRef relies on as its existence check; id
     * must be non-null because setLong unboxes it.
     */
    public static SystemRefPOJO getSystemRefByID(Connection conn, Long id) throws DAOException {
        final String methodName = "getSystemRefByID";
        SystemRefPOJO system = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = null;

        try {
            query = "SELECT S1.SYSTEM_ID, S1.NAME, S1.DESCRIPTION, S1.STEREOTYPE, S1.LOCAL_SCHEMA, "
                    + "S1.RESOURCE_LOCATION, S1.RESOURCE_PROVIDER, S1.RESOURCE_VERSION, TYPE.STEREOTYPE "
                    + "FROM CFFACT.SYSTEM_REF S1 INNER JOIN CFFACT.SYSTEM_TYPE TYPE ON S1.SYSTEM_TYPE_ID = TYPE.SYSTEM_TYPE_ID "
                    + "WHERE SYSTEM_ID = ?";

            prepStmt = conn.prepareStatement(query);
            prepStmt.setLong(1, id);
            rs = prepStmt.executeQuery();
            // SYSTEM_ID is the key, so at most one row is expected; if more arrived, each would
            // overwrite system and the last would be returned.
            while (rs.next()) {
                int pos = 1;
                system = new SystemRefPOJO();
                system.setId(DBManager.getLong(rs, pos++));
                system.setName(DBManager.getString(rs, pos++));
                system.setDescription(DBManager.getString(rs, pos++));
                system.setStereotype(DBManager.getString(rs, pos++));
                system.setLocal_schema(DBManager.getString(rs, pos++));
                system.setResource_location(DBManager.getString(rs, pos++));
                system.setResource_provider(DBManager.getString(rs, pos++));
                system.setResource_version(DBManager.getString(rs, pos++));
                system.setType(DBManager.getString(rs, pos++));
            }
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }
        return system;
    }

    public static void saveSystemRef(SystemRefPOJO systemRef) throws DAOException, DAOInputException {
        final String methodName = "saveSystemRef";
        Connection conn = null;
        try {
            conn = DBManager.getConnection();
            saveSystemRef(conn, systemRef);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.returnConnection(conn);
        }
    }

    /**
     * Rejects the save with UNKNOWN_STEREOTYPE before touching SYSTEM_REF if the POJO's type is
     * not a known SYSTEM_TYPE stereotype; the resolved type row supplies the SYSTEM_TYPE_ID that
     * is written.
     */
    public static void saveSystemRef(Connection conn, SystemRefPOJO systemRef) throws DAOException, DAOInputException {
        final String methodName = "saveSystemRef";
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = null;

        // Check that SystemRef Type exists in System Type table
        GenericTypePOJO systemType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.SYSTEM_TYPE,
                                                                  systemRef.getType());
        if (systemType == null) {
            throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE,
                    new Object[]{systemRef.getType(), StereotypeLookupType.SYSTEM_TYPE.getTable()});
        }
        try {
            // A non-null id selects UPDATE and a null id selects INSERT; for example a POJO with
            // id 42 rewrites row 42, while one with no id creates a row and receives the generated
            // key.
            if (systemRef.getId() != null) { // UPDATE
                query = "UPDATE CFFACT.SYSTEM_REF SET(NAME, DESCRIPTION, SYSTEM_TYPE_ID, STEREOTYPE, LOCAL_SCHEMA, "
                    + "RESOURCE_LOCATION, RESOURCE_PROVIDER, RESOURCE_VERSION)"
                    + "=(?,?,?,?,?,?,?,?) WHERE SYSTEM_ID = ?";
                prepStmt = conn.prepareStatement(query);
                // The WHERE id takes placeholder 9, after the eight SET values; binding it before
                // the others is fine because JDBC parameters are set by index.
                prepStmt.setLong(9, systemRef.getId());
            } else { // INSERT; return new generated key
                query = "INSERT INTO CFFACT.SYSTEM_REF (NAME, DESCRIPTION, SYSTEM_TYPE_ID, STEREOTYPE, LOCAL_SCHEMA, "
                        + "RESOURCE_LOCATION, RESOURCE_PROVIDER, RESOURCE_VERSION) VALUES (?,?,?,?,?,?,?,?) ";
                // Only the insert asks for generated keys, since the update already knows its id.
                prepStmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            }
            // Both statements list the same eight columns in the same order, so this single
            // binding sequence serves either query.
            int pos = 1;
            DBManager.setString(prepStmt, pos++, systemRef.getName());
            DBManager.setString(prepStmt, pos++, systemRef.getDescription());
            // Stores the id of the looked-up type row, not the type string held on the POJO.
            DBManager.setLong(prepStmt, pos++, systemType.getId());
            DBManager.setString(prepStmt, pos++, systemRef.getStereotype());
            DBManager.setString(prepStmt, pos++, systemRef.getLocal_schema());
            DBManager.setString(prepStmt, pos++, systemRef.getResource_location());
            DBManager.setString(prepStmt, pos++, systemRef.getResource_provider());
            DBManager.setString(prepStmt, pos++, systemRef.getResource_version());
            prepStmt.executeUpdate();

            // If storing a new system ref, update POJO with new id
            if (systemRef.getId() == null) {
                rs = prepStmt.getGeneratedKeys();
                if (rs.next()) {
                    systemRef.setId(rs.getLong(1));
                } else {
                    // An insert that yields no key is treated as a database error; the
                    // DAOException is not a SQLException, so it passes straight through the catch
                    // below.
                    _logger.log(Level.SEVERE,
                            "Unable to retrieve key for system ref \"" + systemRef.getName() + "\"");
                    throw new DAOException(CFReason.DATABASE_ERROR);
                }
            }
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }
    }

    /**
     * Borrows a pooled connection so the id checks, mapping deletes and row delete all run on that
     * one connection, returned afterwards.
     */
    public static void deleteSystemRef(Long sys_id) throws DAOException, DAOInputException {
        final String methodName = "deleteSystemRef";
        Connection conn = null;
        try {
            conn = DBManager.getConnection();
            deleteSystemRef(conn, sys_id);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.returnConnection(conn);
        }
    }

    public static void deleteSystemRef(Connection conn, Long sys_id) throws DAOException, DAOInputException {
        final String methodName = "deleteSystemRef";
        // The entry log and its argument array are built only when FINER logging is enabled.
        if (_logger.isLoggable(Level.FINER)) { _logger.entering(CLS, methodName, new Object[]{conn, sys_id}); }

        PreparedStatement prepStmt = null;
        String query = null;

        // An id equal to DataImportConstants.CF_SYSTEM_ID is refused with the same reason code as
        // an unknown id, before any lookup is made.
        if (sys_id == DataImportConstants.CF_SYSTEM_ID) {
            throw new DAOInputException(CFReason.DATAIMPORT_SYSTEM_INVALID_SYSTEM_ID, new Object[]{sys_id});
        }

        // Deleting an id with no SYSTEM_REF row is reported as invalid input rather than silently
        // deleting nothing.
        if (null == getSystemRefByID(conn, sys_id)) {
            throw new DAOInputException(CFReason.DATAIMPORT_SYSTEM_INVALID_SYSTEM_ID, new Object[]{sys_id});
        }

        try {
            // Mappings are removed one by one before the system row, so no mapping is left
            // pointing at a deleted system id; a failure partway leaves earlier mappings already
            // deleted.
            Collection<MetadataMappingPOJO> mappings = MetadataMappingDAO.getMetadataMappingsBySystemId(conn, sys_id);
            for (MetadataMappingPOJO map : mappings) {
                MetadataMappingDAO.deleteMetadataMapping(conn, map.getMapping_id());
            }

            query = "DELETE FROM CFFACT.SYSTEM_REF WHERE SYSTEM_ID = ?";
            prepStmt = conn.prepareStatement(query);
            DBManager.setLong(prepStmt, 1, sys_id);
            prepStmt.execute();
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(prepStmt);
        }
    }

    /**
     * Connection-managing form of the stereotype filter; a null stereotype still returns all
     * systems.
     */
    public static List<SystemRefPOJO> getSystemRefByStereotype(String stereotype) throws DAOException{
        final String methodName = "getSystemRefByStereotype";
        Connection conn = null;
        try {
            conn = DBManager.getConnection();
            return getSystemRefByStereotype(conn, stereotype);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.returnConnection(conn);
        }
    }

    /**
     * Connection-managing form of the id lookup; it returns null, not an exception, when the id is
     * absent.
     */
    public static SystemRefPOJO getSystemRefByID(Long id) throws DAOException {
        final String methodName = "getSystemRefByID";
        Connection conn = null;
        try {
            conn = DBManager.getConnection();
            return getSystemRefByID(conn, id);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.returnConnection(conn);
        }
    }
}
