/*
 * Brings the stored metadata element records for one system into line with the metadata currently
 * read from that system's database. The locale-based entry point opens a source connection, turns
 * off auto-commit, and delegates to the connection-based overload. Afterwards it commits or rolls
 * back that source connection according to whether the overload returned. The overload reads
 * source elements through DBMetadataExtractor and stored elements through MetadataElementDAO on
 * its own pooled connection. It deletes stored elements the source no longer has, merges ids and
 * dirty state into matching source elements through the recursive mergeElement, and saves
 * everything in one transaction.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.EqualAbstractHelper;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBMetadataRefresher extends EqualAbstractHelper {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\n" + "Northwind Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "Northwind Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + "(C) Copyright Northwind Ltd. 2017, 2018  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "Northwind Ltd.\n\n";
    private static final String CLS = DBMetadataRefresher.class.getName();
    private static final String PKG = DBMetadataRefresher.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
    
	
	
	/**
	 * The locale is used only to localize commit and rollback failure messages. NamingException
	 * and SQLException surface as DATABASE_ERROR. A DAOException from the overload passes through
	 * unchanged after the source connection is rolled back.
	 */
	public static void refreshMetadata(ULocale locale, long systemId,String resourceLocation, ArrayList<String> qualifiedIds) throws DAOException  {
        final String methodName = "refreshMetadata";
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, "refreshMetadata", new Object[] { systemId, qualifiedIds });
        }
        
		Connection conn = null;
		boolean success = false;
		// Chooses the cleanup path: a pooled connection goes back through DBManager, while a
		// data-source connection is committed or rolled back here and then closed.
		boolean cfdbConnection = false;
        
		try {
			InitialContext ctx = new InitialContext();
			
			// The local federation id reads its source metadata from the shared pool; any other
			// system is reached by looking up resourceLocation as a JNDI name.
			if (systemId == CFConstants.LOCAL_FEDERATION_ID) {
				cfdbConnection = true;
				conn = DBManager.getConnection();
			}
			else {
				DataSource dataSource = (DataSource)ctx.lookup(resourceLocation);
				conn = dataSource.getConnection();
			}
			
			// With auto-commit off, the finally block alone decides between commit and rollback.
			conn.setAutoCommit(false);
			refreshMetadata(conn, systemId, qualifiedIds);
			// This is set only once the overload has returned. Any exception it throws leaves the
			// flag false, so the source connection is rolled back.
			success = true;
		} 
		catch (NamingException e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, "refreshMetadata");
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		catch (SQLException e) {
			Utils.logException(_logger, CLS, "refreshMetadata", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally {
        	if (cfdbConnection) {
        		DBManager.commitOrRollback(conn, success);
        		DBManager.returnConnection(conn);
        	}
        	else {
    	        // The connection is null when the lookup or getConnection failed, and then there
    	        // is nothing to end or close.
    	        if (conn != null) {
    	            try {
    	                if (success) {
    	                    try {
    	                        conn.commit();
    	                    } catch (SQLException sqlException) {
    	                        final Object[] args = new Object[] { sqlException.getErrorCode(), sqlException.getSQLState() };
    	                        _logger.logp(CFReason.getReasonLogLevel(CFReason.DB_COMMIT_FAILED), CLS, methodName,
    	                                CFReason.DB_COMMIT_FAILED.getLocalizedMessage(locale == null ? Locale.getDefault() : locale.toLocale(), args),
    	                                sqlException);
    	                        throw new DAOException(CFReason.DB_COMMIT_FAILED, args);
    	                    }
    	                } else {
    	                    try {
    	                        conn.rollback();
    	                    } catch (SQLException sqlException) {
    	                        final Object[] args = new Object[] { sqlException.getErrorCode(), sqlException.getSQLState() };
    	                        _logger.logp(CFReason.getReasonLogLevel(CFReason.DB_ROLLBACK_FAILED), CLS, methodName,
    	                                CFReason.DB_ROLLBACK_FAILED.getLocalizedMessage(locale == null ? Locale.getDefault() : locale.toLocale(), args),
    	                                sqlException);
    	                        throw new DAOException(CFReason.DB_ROLLBACK_FAILED, args);
    	                    }
    	                }
    	            } catch (DAOException e) {
    	                DAOException throwing = new DAOException(CFReason.DATABASE_ERROR, new Object[] { e.getLocalizedMessage() });
    	                throwing.initCause(e);
    	                throw throwing;
    	            } finally {
    	                // Closing is attempted on every path, and any error from close is ignored.
    	                try {
    	                    conn.close();
    	                } catch (Throwable e) {
    	                }
    	            }
        	    }
        	}
		}
        // Exit is logged only when the method completes normally.
        _logger.exiting(CLS, "refreshMetadata");
	}

	/**
	 * The caller owns srcConn and its transaction; SQLException is not translated here. Changes to
	 * the stored metadata are committed on a separate pooled connection before this returns.
	 */
	public static void refreshMetadata(Connection srcConn, long systemId, ArrayList<String> qualifiedIds) throws DAOException, SQLException  {
        final String methodName = "refreshMetadata";
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, "refreshMetadata", new Object[] { srcConn, systemId, qualifiedIds });
        }

        // Extraction runs before the target connection is taken, so a failure here leaves nothing
        // to roll back.
        ArrayList<MetadataElementPOJO> srcList = DBMetadataExtractor.extractMetadata(systemId,srcConn,qualifiedIds);
        ArrayList<MetadataElementPOJO> saveList = new ArrayList<MetadataElementPOJO>();

        Connection cfConn = null;
        // This stays true until after the commit, so any exception in between triggers the
        // rollback in finally.
        boolean bAbort = true;
        try {
            cfConn = DBManager.getConnection();
            cfConn.setAutoCommit(false);
            
            Collection<MetadataElementPOJO> cfElementList = MetadataElementDAO.getMetadataElementsBySystemID(cfConn, systemId);
            // This is a partial refresh: only the listed ids are touched, and other stored
            // elements stay as they are. Example: for the id "S.T", if S.T is stored but not
            // extracted it is deleted. If it is in both, it is merged and saved. If it is only
            // extracted, it is saved without a stored id.
            if (qualifiedIds!=null && qualifiedIds.size()>0) {
                for (String qualifiedId : qualifiedIds) {
                    MetadataElementPOJO srcElement = null;
                    for (MetadataElementPOJO element : srcList) {
                        if (element.getQualified_identifier().equals(qualifiedId)) {
                            srcElement = element;
                            break;
                        }
                    }
                    
                    MetadataElementPOJO cfElement = null;
                    for (MetadataElementPOJO element : cfElementList) {
                        if (element.getQualified_identifier().equals(qualifiedId)) {
                            cfElement = element;
                            break;
                        }
                    }
                    
                    // An id found in neither list causes no action.
                    if (srcElement==null) {
                        if (cfElement!=null)
                            MetadataElementDAO.deleteMetadataElement(cfConn, cfElement);
                    } else {
                        if (cfElement!=null) 
                            mergeElement(qualifiedIds, cfConn, srcElement, cfElement);
                        saveList.add(srcElement);
                    }
                }
            } else {
                // This is a full refresh: each stored element is merged with its source match or
                // deleted, and then every extracted element is saved. mergeElement gets null here,
                // so the focal-element preservation never applies.
                for (MetadataElementPOJO cfElement : cfElementList) {
                    boolean bFound = false;
                    for (MetadataElementPOJO srcElement : srcList) {
                        if (srcElement.getQualified_identifier().equals(cfElement.getQualified_identifier())) {
                            bFound = true;
                            mergeElement(null, cfConn, srcElement, cfElement);
                            break;
                        }
                    }

                    if (!bFound) 
                        MetadataElementDAO.deleteMetadataElement(cfConn, cfElement);
                }
                saveList.addAll(srcList);
            }
            // One save call covers every collected element, and it runs after all deletes.
            MetadataElementDAO.saveMetadataElements(cfConn, saveList);

			cfConn.commit();
            bAbort = false;
        } finally {
            // A rollback failure is swallowed so the connection is still returned;
            // returnConnection is reached even when getConnection failed and cfConn is null.
            try { if (bAbort && cfConn!=null) cfConn.rollback(); } catch (SQLException se) {}
            DBManager.returnConnection(cfConn);
        }
	}
	

    /**
     * Copies the stored id onto the source element and marks it dirty or not dirty by comparing
     * properties. It then walks the stored children: each one with a direct source child of the
     * same qualified identifier is merged recursively, and each one without is deleted. Source
     * children with no stored counterpart are left as they are.
     */
    private static void mergeElement(ArrayList<String> qualifiedIds, Connection cfConn, MetadataElementPOJO srcElement, MetadataElementPOJO cfElement) throws DAOException {
	    srcElement.setMetadata_element_id(cfElement.getMetadata_element_id());
	    if (!srcElement.equalProperties(cfElement)) {
	        srcElement.setDirty();
	        // keep the stored focal element when its schema is not part of this refresh
	        if (cfElement.getFocal_element()!=null && srcElement.getFocal_element()==null && qualifiedIds!=null) {
	            String qid = cfElement.getFocal_element().getQualified_identifier();
	            // The schema is the text before the first dot; for example, "SALES.CUSTOMER" gives
	            // "SALES".
	            String cfSchema = qid.substring(0,qid.indexOf('.'));
	            boolean bFound = false;
	            // Matches only a qualifiedIds entry equal to the bare schema name, so ["SALES"]
	            // matches but ["SALES.CUSTOMER"] does not.
	            for (String id : qualifiedIds) {
	                if (cfSchema.equals(id)) {
	                    bFound = true;
	                    break;
	                }
	            }
	            if (!bFound) {
	                // The stored focal element, sequence and type replace the missing source
	                // values. The dirty flag is then recomputed, because restoring these values
	                // can make the two elements equal again.
	                srcElement.setFocal_element(cfElement.getFocal_element());
                    srcElement.setSequence(cfElement.getSequence());
                    srcElement.setMetadata_element_type(cfElement.getMetadata_element_type());
                    if (srcElement.equalProperties(cfElement))
                        srcElement.notDirty();
                    else
                        srcElement.setDirty();
	            }
	        }
	    } else {
	        srcElement.notDirty();
	    }

        // Stored children are walked rather than source children, so only deletions and merges
        // happen at this level.
        for (MetadataElementPOJO cfe : cfElement.getChildren()) {
            MetadataElementPOJO src;
            if ((src=srcElement.findDirectChild(cfe.getQualified_identifier()))!=null) {
                mergeElement(qualifiedIds, cfConn, src, cfe);
            } else {
                MetadataElementDAO.deleteMetadataElement(cfConn, cfe);
            }
        }
    }
	
}
