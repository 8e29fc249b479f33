package com.ibm.fci.dao.metadatacache;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.data_import.DataTypeSetHelper;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.logical_object.ObjectDefinitionsDAO;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logicalobject.ObjectDefinitionsPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

/**
 * In-memory copy of the metadata elements of every system (CFCONFIG.METADATA_ELEMENT, read through
 * MetadataElementDAO) and of the logical object definitions (CFCONFIG.OBJECT_DEFINITIONS).
 * <p>
 * A reader takes an instance with getReadInstance() and gives it back with releaseRead(); a writer
 * that changes the metadata of a system takes getWriteInstance(systemId) and gives it back with
 * releaseWrite(), after which the next reader loads the cache again. Both are held by the calling
 * thread; a read may be taken again while the thread already holds one. A lock that cannot be
 * taken within LOCK_TIMEOUT_SECONDS raises MetadataCacheException.
 * <p>
 * An instance taken for a system looks elements up in that system first and then in all systems;
 * its getMetadataMapByQI() holds only that system's elements. The plain read instance looks in all
 * systems; where a qualified identifier is used by several systems, the logical types (-2) win over
 * the CF database (-1), which wins over the other systems.
 */
public class MetadataCache {

	private static final String CLS = MetadataCache.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(MetadataCache.class.getPackage().getName());

	static final long LOCK_TIMEOUT_SECONDS = 60;

	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private static volatile Contents contents = null;

	/**
	 * One loaded copy of the metadata. It is replaced as a whole on reload, never changed.
	 */
	private static class Contents {
		final HashMap<Long, MetadataElementPOJO> byID = new HashMap<Long, MetadataElementPOJO>();
		final HashMap<String, MetadataElementPOJO> byQI = new HashMap<String, MetadataElementPOJO>();
		final HashMap<Long, HashMap<String, MetadataElementPOJO>> byQIBySystem = new HashMap<Long, HashMap<String, MetadataElementPOJO>>();
		final HashMap<Long, String> loJsonByID = new HashMap<Long, String>();
		final HashMap<String, Long> loIDByName = new HashMap<String, Long>();
		DataTypeSetHelper dataTypeSetHelper;
	}

	private final Contents data;
	private final Long systemId;

	private MetadataCache(Contents data, Long systemId) {
		this.data = data;
		this.systemId = systemId;
	}

	public static MetadataCache getReadInstance() throws MetadataCacheException {
		return getReadInstance(null);
	}

	public static MetadataCache getReadInstance(Long systemId) throws MetadataCacheException {
		// A stale cache is loaded first, unless this thread already holds the lock (a read lock
		// cannot be turned into the write lock); it then keeps reading the copy it has.
		if (contents == null && lock.getReadHoldCount() == 0) {
			acquire(lock.writeLock());
			try {
				if (contents == null) {
					contents = load();
				}
			} finally {
				lock.writeLock().unlock();
			}
		}
		acquire(lock.readLock());
		Contents current = contents;
		if (current == null) {
			lock.readLock().unlock();
			throw new MetadataCacheException(CFReason.LOGOBJ_METADATA_CACHE_FAIL, "metadata cache is being reloaded");
		}
		return new MetadataCache(current, systemId);
	}

	public static MetadataCache getWriteInstance(Long systemId) throws MetadataCacheException {
		acquire(lock.writeLock());
		try {
			if (contents == null) {
				contents = load();
			}
		} catch (MetadataCacheException e) {
			lock.writeLock().unlock();
			throw e;
		}
		return new MetadataCache(contents, systemId);
	}

	public void releaseRead() {
		lock.readLock().unlock();
	}

	/**
	 * The metadata may have changed under the write instance, so the cache is loaded again by the
	 * next reader.
	 */
	public void releaseWrite() {
		contents = null;
		lock.writeLock().unlock();
	}

	private static void acquire(java.util.concurrent.locks.Lock l) throws MetadataCacheException {
		try {
			if (!l.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				throw new MetadataCacheException(CFReason.LOGOBJ_METADATA_CACHE_FAIL, "timed out waiting for the metadata cache lock");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MetadataCacheException(CFReason.LOGOBJ_METADATA_CACHE_FAIL, e, e.getLocalizedMessage());
		}
	}

	public boolean containsQI(String qualifiedIdentifier) {
		return findByQI(qualifiedIdentifier) != null;
	}

	public MetadataElementPOJO getByQI(String qualifiedIdentifier) throws MetadataCacheException {
		MetadataElementPOJO mep = findByQI(qualifiedIdentifier);
		if (mep == null) {
			throw new MetadataCacheException(CFReason.LOGOBJ_NOT_FOUND, qualifiedIdentifier);
		}
		return mep;
	}

	public MetadataElementPOJO getByID(Long id) throws MetadataCacheException {
		MetadataElementPOJO mep = (id == null) ? null : data.byID.get(id);
		if (mep == null) {
			throw new MetadataCacheException(CFReason.LOGOBJ_INVALID_ID, String.valueOf(id));
		}
		return mep;
	}

	/**
	 * The elements of this instance's system by qualified identifier, or of all systems for the
	 * plain read instance. The map belongs to the cache and must not be changed.
	 */
	public HashMap<String, MetadataElementPOJO> getMetadataMapByQI() {
		if (systemId == null) {
			return data.byQI;
		}
		HashMap<String, MetadataElementPOJO> map = data.byQIBySystem.get(systemId);
		return map == null ? new HashMap<String, MetadataElementPOJO>() : map;
	}

	public DataTypeSetHelper getDataTypeSetHelper() {
		return data.dataTypeSetHelper;
	}

	/**
	 * Returns a new copy of the definition each time, so callers may change it.
	 */
	public LogicalObject getLoByID(Long id) throws MetadataCacheException {
		String json = (id == null) ? null : data.loJsonByID.get(id);
		if (json == null) {
			throw new MetadataCacheException(CFReason.LOGOBJ_NOT_FOUND, String.valueOf(id));
		}
		return parse(json);
	}

	public LogicalObject getLoByName(String name) throws MetadataCacheException {
		Long id = (name == null) ? null : data.loIDByName.get(name);
		if (id == null) {
			throw new MetadataCacheException(CFReason.LOGOBJ_UNKNOWN_REFERENCE_LO, name);
		}
		return getLoByID(id);
	}

	private MetadataElementPOJO findByQI(String qualifiedIdentifier) {
		if (qualifiedIdentifier == null) {
			return null;
		}
		if (systemId != null) {
			HashMap<String, MetadataElementPOJO> map = data.byQIBySystem.get(systemId);
			if (map != null && map.containsKey(qualifiedIdentifier)) {
				return map.get(qualifiedIdentifier);
			}
		}
		return data.byQI.get(qualifiedIdentifier);
	}

	private static LogicalObject parse(String json) throws MetadataCacheException {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return mapper.readValue(json, LogicalObject.class);
		} catch (IOException e) {
			throw new MetadataCacheException(CFReason.LOGOBJ_METADATA_CACHE_FAIL, e, e.getLocalizedMessage());
		}
	}

	/**
	 * Reads the elements of the CF database (-1), the logical types (-2) and every system in
	 * CFFACT.SYSTEM_REF, links focal elements to the cached elements, and reads the logical object
	 * definitions.
	 */
	private static Contents load() throws MetadataCacheException {
		final String methodName = "load";
		Contents c = new Contents();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = "SELECT SYSTEM_ID FROM CFFACT.SYSTEM_REF";
		try {
			conn = DBManager.getConnection();

			Set<Long> systems = new LinkedHashSet<Long>();
			ps = conn.prepareStatement(query);
			rs = ps.executeQuery();
			while (rs.next()) {
				systems.add(rs.getLong(1));
			}
			systems.remove(CFConstants.LOCAL_FEDERATION_ID);
			systems.remove(CFConstants.LOGICAL_TYPE_SYS_ID);
			// later systems win on a shared qualified identifier
			systems.add(CFConstants.LOCAL_FEDERATION_ID);
			systems.add(CFConstants.LOGICAL_TYPE_SYS_ID);

			for (Long system : systems) {
				HashMap<Long, MetadataElementPOJO> elements = new HashMap<Long, MetadataElementPOJO>();
				for (MetadataElementPOJO root : MetadataElementDAO.getMetadataElementsBySystemID(conn, system)) {
					root.addToHashMap(elements);
				}
				HashMap<String, MetadataElementPOJO> qiMap = new HashMap<String, MetadataElementPOJO>();
				for (MetadataElementPOJO mep : elements.values()) {
					if (mep.getMetadata_element_id() != null) {
						c.byID.put(mep.getMetadata_element_id(), mep);
					}
					if (mep.getQualified_identifier() != null) {
						qiMap.put(mep.getQualified_identifier(), mep);
					}
				}
				c.byQIBySystem.put(system, qiMap);
				c.byQI.putAll(qiMap);
			}

			// focal elements are read as separate objects; point them at the cached elements
			for (MetadataElementPOJO mep : c.byID.values()) {
				MetadataElementPOJO focal = mep.getFocal_element();
				if (focal != null && focal.getMetadata_element_id() != null && c.byID.containsKey(focal.getMetadata_element_id())) {
					boolean dirty = mep.isDirty();
					mep.setFocal_element(c.byID.get(focal.getMetadata_element_id()));
					if (!dirty) {
						mep.notDirty();
					}
				}
			}

			for (ObjectDefinitionsPOJO odp : ObjectDefinitionsDAO.getAllJsonObjects(conn)) {
				if (odp.getJson() == null) {
					continue;
				}
				c.loJsonByID.put(odp.getId(), odp.getJson());
				try {
					c.loIDByName.put(parse(odp.getJson()).getLogicalObjectName(), odp.getId());
				} catch (MetadataCacheException e) {
					_logger.logp(Level.SEVERE, CLS, methodName, "Logical object definition " + odp.getId() + " cannot be read: "
							+ e.getLocalizedMessage());
				}
			}

			c.dataTypeSetHelper = new DataTypeSetHelper();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new MetadataCacheException(CFReason.LOGOBJ_METADATA_CACHE_FAIL, e, e.getLocalizedMessage());
		} catch (DAOException e) {
			throw new MetadataCacheException(CFReason.LOGOBJ_METADATA_CACHE_FAIL, e, e.getLocalizedMessage());
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		if (_logger.isLoggable(Level.FINE)) {
			_logger.logp(Level.FINE, CLS, methodName, "Loaded " + c.byID.size() + " metadata elements and " + c.loJsonByID.size()
					+ " logical object definitions");
		}
		return c;
	}
}
