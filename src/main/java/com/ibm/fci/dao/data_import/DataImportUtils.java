package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

/**
 * Static helpers for data import: system id resolution, element tree lookup and SQL identifier
 * quoting.
 */
public class DataImportUtils {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\n" + "Northwind Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "Northwind Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + "(C) Copyright Northwind Ltd. 2017, 2018  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "Northwind Ltd.\n\n";

	private static final String CLS = DataImportUtils.class.getName();
	private static final String PKG = DataImportUtils.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * Doubled inside an identifier to escape an embedded quote.
	 */
	public static final String QC = "\"";     //quote character
	public static final int MAX_NUM_PERCENT_TOKENS = 200;

	/**
	 * This method will take the input sysID as a string and attempt to convert it to a Long.
	 * If it is already a valid long, then it will be returned, otherwise it will be assumed
	 * that the String value is a stereotype for the system and the related descriptor will be looked up
	 *  in the database and that Identifier will be returned.
	 *
	 * @param sysId - String
	 * @return the system id
	 * @throws CFException
	 */
    public static Long convertSysIdStereotype(String sysId) throws CFException {
        // The connection is returned even when resolution fails. SQL and DAO failures both surface
        // as UNKNOWN_ERROR with the sysId.
        Connection conn = null;
        Long id = null;

        try {
            conn = DBManager.getConnection();
            id = convertSysIdStereotype(conn, sysId);
        } catch (SQLException e) {
            throw new CFException(CFReason.UNKNOWN_ERROR, new Object[] { sysId });
        } catch (DAOException e) {
            throw new CFException(CFReason.UNKNOWN_ERROR, new Object[] { sysId });
        } finally {
            DBManager.returnConnection(conn);
        }

        return id;
    }

    /**
     * This method will take the input sysID as a string and attempt to convert it to a Long.
     * If it is already a valid long, then it will be returned, otherwise it will be assumed
     * that the String value is a stereotype for the system and the related descriptor will be looked up
     *  in the database and that Identifier will be returned.
     *
     * @param conn
     * @param sysId - String
     * @return the system id
     * @throws DAOException
     * @throws CFException
     */
    public static Long convertSysIdStereotype(Connection conn, String sysId) throws DAOException, CFException {
        final String method = "";
        Long actualSysId = -1L;

        try {
            // A numeric string such as "42" is returned as 42 with no lookup. A null sysId also
            // throws NumberFormatException and goes to the stereotype lookup.
            actualSysId = Long.valueOf(sysId);
        } catch (NumberFormatException e) {
            List<SystemRefPOJO> sysList = SystemRefDAO.getSystemRefByStereotype(sysId);
            // A stereotype must match exactly one system. None or several both throw.
            if ((sysList == null) || (sysList.size() == 0)) {
                CFReason.DATAIMPORT_SYSREF_STEREOTYPE_UNKNOWN.log(new Object[] { sysId }, _logger, CLS, method);
                throw new CFException(CFReason.DATAIMPORT_SYSREF_STEREOTYPE_UNKNOWN, new Object[] { sysId });

            } else if (sysList.size() > 1) {
                CFReason.DATAIMPORT_SYSREF_STEREOTYPE_DUPLICATE.log(new Object[] { sysId }, _logger, CLS, method);
                throw new CFException(CFReason.DATAIMPORT_SYSREF_STEREOTYPE_DUPLICATE, new Object[] { sysId });
            }

            actualSysId = sysList.get(0).getId();
        }

        return actualSysId;
    }

    /**
     * Walks up to the root of the element tree of srcPojo and looks up the element
     * with the given id in that tree.
     * @param srcPojo
     * @param metadata_element_id
     * @return the element with the given id
     * @throws CFException if the element is not found or the parent chain is too deep
     */
	public static MetadataElementPOJO getRelatedMetadataElementPOJO(MetadataElementPOJO srcPojo, Long metadata_element_id) throws CFException {
		final String method = "getRelatedMetadataElementPOJO";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] { srcPojo, metadata_element_id });
		}

		MetadataElementPOJO pojo_ret = null;
		int loop_check = 0;

		// Walks to the root so the whole tree is searched, including sibling branches. More than
		// 5000 parent steps is treated as a cyclic chain. srcPojo must not be null.
		while (srcPojo.getParent_element() != null) {
			srcPojo = srcPojo.getParent_element();
			loop_check++;
			if (loop_check > 5000) {
				throw new CFException(CFReason.UNKNOWN_ERROR, new Object[] { "getRelatedMetadataElementPOJO() overflow." });
			}
		}

		pojo_ret = srcPojo.findElement(metadata_element_id);

		if (pojo_ret == null) {
			throw new CFException(CFReason.UNKNOWN_ERROR, new Object[] { "element_id=" + metadata_element_id });
		}

		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, method, srcPojo.getSequence());
		}

		return pojo_ret;

	}

	/**
	 * Quotes each dot-separated part of the identifier.
	 * @param ident
	 * @return the quoted identifier
	 */
    public static String escapeSQLIdentifier(String ident) {
        final String method = "";
        // Splits on every dot, even dots inside quotes. Trailing empty parts are dropped, so "a."
        // yields "\"a\"" and "." yields "".
        String[] parts = ident.split("\\.");
        StringBuffer sb = new StringBuffer();
        int idx = 0;

        for (idx = 0; idx < parts.length; idx++) {
            // Example: SCHEMA.TA"B becomes "SCHEMA"."TA""B". after this loop.
            sb.append(QC + parts[idx].replace(QC, QC + QC) + QC + ".");
        }

        String qualIdentifier = sb.toString();
        int dotIndex = qualIdentifier.lastIndexOf('.');
        int length = qualIdentifier.length();
        // Removes the dot appended after the last part. An empty ident becomes "\"\"".
        if (dotIndex > 1 && dotIndex + 1 == length) qualIdentifier = qualIdentifier.substring(0, dotIndex);

        if (_logger.isLoggable(Level.FINEST)) {
            _logger.logp(Level.FINEST, CLS, method, "(" + ident + ") escaped to (" + qualIdentifier + ")");
        }

        return qualIdentifier;
    }
}
