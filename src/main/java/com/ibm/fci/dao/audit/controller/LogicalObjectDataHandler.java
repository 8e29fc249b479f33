/*
 * Stores one JSON-described logical object in an open transaction, either updating the local
 * object already linked to a remote key or creating a new object and recording that link. persist
 * looks up the type in the metadata cache under a read hold, then resolves the remote system name
 * to an id through resolveRemoteIdentification. It then checks the remote key reference table to
 * choose between edit and create. Each caught checked exception becomes a DataHandlerException
 * carrying a localized message, and the cache's read hold is released in finally.
 */
package com.ibm.fci.dao.audit.controller;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.logical_object.LogicalObjectController;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefColumn;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.datahandler.DataHandler;
import com.ibm.fci.datahandler.DataHandlerException;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class LogicalObjectDataHandler implements DataHandler {

	@Override
	public ObjectRef persist(UUID transactionId, String type, String data) throws DataHandlerException {
		ObjectRef result = new ObjectRef();
		Long typeId = null;
		
		Connection conn = null;
		MetadataCache cache = null;
			
		try {		
			conn = TransactionManager.getInstance().getConnection(transactionId);
			// The read instance is taken after the connection, so if getConnection fails, cache
			// stays null and finally skips releaseRead.
			cache = MetadataCache.getReadInstance();
	
			// An unknown qualified identifier fails here, before any JSON parsing or database
			// work.
			if (!cache.containsQI(type)) {
				throw new DAOInputException(CFReason.LOGOBJ_NOT_FOUND, new Object[] {type});
			}
			MetadataElementPOJO me = cache.getByQI(type);
			typeId = me.getMetadata_element_id();

			LogicalObject lo = cache.getLoByID(typeId);
			String typeString = lo.getCfObjectStereoType();
			// The data must be a JSON object with remoteKey, remoteSystemName and an embedded
			// object; the casts assume those value types.
			JSONObject json = JSONObject.parse(data);

			String remoteKey = (String) json.get("remoteKey");
			String remoteSystemName = (String) json.get("remoteSystemName");
			JSONObject object = (JSONObject) json.get("object");

			// No id is passed, so this returns null only when remoteSystemName is absent;
			// otherwise the name must match exactly one system ref.
			Long remoteSystemId = this.resolveRemoteIdentification(conn, null, remoteSystemName);
			RemoteKeyReference localObject = null;
			if (remoteSystemId != null) {
				localObject = RemoteKeyReferenceDAO.getLocalObjectId(conn, typeString, remoteSystemId, remoteKey);
			}
			// A known remote key means update: the local id is written into the payload so the
			// edit targets the existing instance.
			if(localObject != null) {
				object.put("OBJECT_ID", localObject.getObjectId());
				
				LogicalObjectDefTable root = lo.getRootAsDefTable();

				List<LogicalObjectDefColumn> columns = root.getColumns();
				if (columns != null) {
					// Only the first root column whose physical field equals the table key gets
					// the id, as a string, under its logical field name.
					for (Iterator<LogicalObjectDefColumn> iterator = columns.iterator(); iterator.hasNext();) {
						LogicalObjectDefColumn column = iterator.next();
						if(lo.getTableKeyId().equals(column.getPhysicalField())) {
							object.put(column.getLogicalField(), String.valueOf(localObject.getObjectId()));
							break;
						}
					}
				}
				
				result.setObjectID(localObject.getObjectId());
				LogicalObjectController.editInstance(conn, type, object, true, false);
			} else {
				// Create new instance of the object
				Long id = LogicalObjectController.createInstance(conn, type, object, false, false);
	
				// Create new system reference if not yet known
				if (remoteKey != null && remoteSystemId != null) {
					// The link is recorded only when both key and system are known; with no
					// remoteSystemName, the lookup is skipped, so each such call creates a new
					// object.
					RemoteKeyReferenceDAO.insert(conn, null, id, remoteSystemId, typeString, remoteKey);
				}
				result.setObjectID(id);
			}
			result.setObjectType(ObjectType.fromValue(typeString));
		} catch (CFException e) {
			throw new DataHandlerException(e.getReasonCode().getLocalizedMessage((Locale)null, e.getArgs()));
		} catch (DAOException e) {
			throw new DataHandlerException(e.getReason().getLocalizedMessage((Locale)null, e.getArgs()));
		} catch (DAOInputException e) {
			throw new DataHandlerException(e.getReason().getLocalizedMessage((Locale)null, e.getArgs()));
		} catch (IOException ioe) {
			throw new DataHandlerException(CFReason.ANALYTIC_JSON_ERROR.getLocalizedMessage((Locale)null, new Object[] {ioe.getLocalizedMessage()}), ioe);
		} catch (MetadataCacheException mce) {
			throw new DataHandlerException(CFReason.UNKNOWN_ERROR.getLocalizedMessage((Locale)null, null));
		} finally {
			if (cache != null) { cache.releaseRead(); }
		}
		return result;
	}

	/**
	 * Resolves the ID of the remote system used for identification.
	 * 
	 * @param conn the database connection to use
	 * @param remoteSystemId the ID attribute refers to
	 * @param remoteSystemStereotype the stereotype attribute refers to
	 * @return null if no remote identification was checked
	 * @throws DAOInputException if the stereotype is unknown, ambiguous or conflicts with the given ID
	 * @throws DAOException
	 */
	protected Long resolveRemoteIdentification(Connection conn, Long remoteSystemId, String remoteSystemStereotype)
			throws DAOInputException, DAOException {

		// With both arguments null, no remote identification applies; an id alone is returned
		// unchecked.
		if (remoteSystemId == null && remoteSystemStereotype == null)
			return null;

		if (remoteSystemId != null && remoteSystemStereotype == null)
			return remoteSystemId;

		List<SystemRefPOJO> refs = SystemRefDAO.getSystemRefByStereotype(conn, remoteSystemStereotype);

		// Zero and several matches are reported the same way, as SYSTEM_REF_NOT_FOUND.
		if (refs == null || refs.size() > 1 || refs.size() == 0) {
			throw new DAOInputException(CFReason.SYSTEM_REF_NOT_FOUND, new Object[] { remoteSystemStereotype });
		}

		// A conflict needs both values: an id of 7 given with a stereotype that resolves to 9
		// fails, while a null id accepts the resolved one.
		if (!(remoteSystemId == null || remoteSystemId.equals(refs.get(0).getId())))
			throw new DAOInputException(CFReason.SYSTEM_REF_ID_CONFLICT,
					new Object[] { remoteSystemStereotype, String.valueOf(remoteSystemId) });

		return refs.get(0).getId();
	}

}
