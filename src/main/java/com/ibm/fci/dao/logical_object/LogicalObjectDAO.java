/*
 * Reads and writes logical object definitions and answers network and relevant-object searches
 * over folio relations. update and delete each run in one manual-commit transaction that changes
 * the metadata elements, the JSON definition row and, for delete, the context references together.
 * Both hold a metadata cache read instance during the work; after a clean finish they obtain and
 * release the write instance of the logical type system. ElementBuilder turns a definition's
 * tables, columns, arrays and references into a tree of metadata elements numbered by one running
 * sequence. Both searches share folios and relatedObjects, which walk CFFOLIO.FOLIO_RELATED_OBJECT
 * from an object to its folios and back out to the folios' objects.
 */
package com.ibm.fci.dao.logical_object;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.LogicalTypeContextReferenceDAO;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefColumn;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectUtils;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultsPOJO;
import com.ibm.fci.dao.relevantobject.pojo.RelevantObjectSearchResult;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Logical object definitions and the searches around logical object instances.
 * <p>
 * A definition is kept as JSON in CFCONFIG.OBJECT_DEFINITIONS (version 1) under the id of its root
 * metadata element in the logical type system (-2): the root (named after the object, with the
 * object's table as focal element) has one element per field ("object.field", or
 * "object.group.field" under a logical_group element, with the field's database column as focal
 * element and its datatype), per array ("object.array", logical_array, with the array's fields
 * below it) and per reference to another logical object ("object.reference", logical_reference,
 * with the referenced object as focal element).
 * <p>
 * The related and relevant objects of an object are found through the folios: the folios an
 * object is related to (CFFOLIO.FOLIO_RELATED_OBJECT) and the other objects related to them.
 */
public class LogicalObjectDAO {

	private static final String CLS = LogicalObjectDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(LogicalObjectDAO.class.getPackage().getName());

	/**
	 * Definition rows are read and written only with this version, so rows of any other version
	 * are never seen by this class.
	 */
	static final Integer VERSION = Integer.valueOf(1);

	/**
	 * The type name of a folio in the results of networkSearch.
	 */
	static final String FOLIO = "Folio";

	/**
	 * The SQLException caught here can only come from DBManager.getConnection, since get(conn, id)
	 * declares none.
	 */
	public static LogicalObject get(Long id) throws DAOException, DAOInputException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return get(conn, id);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "get", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * The definition of the logical object, as a new object on each call.
	 */
	public static LogicalObject get(Connection conn, Long id) throws DAOException, DAOInputException {
		// A null id skips the query and takes the same path as a missing row: LOGOBJ_INVALID_ID
		// with "null" as its text.
		String json = (id == null) ? null : ObjectDefinitionsDAO.getJsonObject(conn, id, VERSION);
		if (json == null) {
			throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID, String.valueOf(id));
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Unknown JSON properties are ignored, so a stored definition with fields that
			// LogicalObject lacks still loads. Malformed JSON or mismatched types still end as
			// LOGOBJ_DEF_FAILURE.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return mapper.readValue(json, LogicalObject.class);
		} catch (IOException e) {
			_logger.logp(Level.SEVERE, CLS, "get", "Logical object definition " + id + " cannot be read: " + e.getLocalizedMessage());
			throw new DAOException(CFReason.LOGOBJ_DEF_FAILURE, String.valueOf(id), e.getLocalizedMessage());
		}
	}

	/**
	 * The level (CFFACT.OBJECT_TYPE.LEVEL) of the CF object type, or null for an unknown type.
	 */
	public static Integer getObjectTypeLevelByStereotype(String stereotype) throws DAOException {
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return getObjectTypeLevelByStereotype(conn, stereotype);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, "getObjectTypeLevelByStereotype", null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	public static Integer getObjectTypeLevelByStereotype(Connection conn, String stereotype) throws DAOException {
		GenericTypePOJO type = (stereotype == null) ? null : GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.OBJECT_TYPE, stereotype);
		// The level is kept as text in the type's additional data and parsed after trimming: " 4 "
		// gives 4, while non-numeric text throws NumberFormatException out of this method.
		return (type == null || type.getAdditionalData() == null) ? null : Integer.valueOf(type.getAdditionalData().trim());
	}

	/**
	 * Saves a definition under the element type objType (logical_ui or logical_analytic): a new
	 * logical object, or (with doReplace) the logical object of the same name, which keeps its id.
	 * Answers the id.
	 */
	public static Long update(LogicalObject lo, String objType, boolean doReplace) throws DAOException, DAOInputException,
			MetadataCacheException, SQLException, IOException, CFException {
		final String methodName = "update";
		_logger.entering(CLS, methodName, new Object[] { lo, objType, doReplace });

		// This is checked before a connection is taken, so a blank name costs no database work.
		if (StringUtils.isBlank(lo.getLogicalObjectName())) {
			throw new DAOInputException(CFReason.LOGOBJ_CREATE_INV_FIELD, "logicalObjectName");
		}
		Long id = null;
		Connection conn = null;
		MetadataCache metadataCache = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			// With auto-commit off, the element deletes, the element saves and the JSON write
			// below form one unit, which the finally block commits only once success has been set.
			conn.setAutoCommit(false);
			metadataCache = MetadataCache.getReadInstance();

			GenericTypePOJO loType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.METADATA_ELEMENT_TYPE, objType);
			// The stereotype must exist as a metadata element type and must also be one of the two
			// logical object kinds. An existing type of any other kind is rejected the same way as
			// an unknown one.
			if (loType == null || !(CFConstants.LOGOBJ_MDT_STR_LO_UI.equals(objType) || CFConstants.LOGOBJ_MDT_STR_LO_ANALYTIC.equals(objType))) {
				throw new DAOInputException(CFReason.LOGOBJ_DEF_INVALID_STEREOTYPE, objType);
			}
			// A definition may leave out its CF object type, but if it names one, that type must
			// be known. This check throws CFException rather than DAOInputException.
			if (lo.getCfObjectStereoType() != null
					&& GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.OBJECT_TYPE, lo.getCfObjectStereoType()) == null) {
				throw new CFException(CFReason.LOGOBJ_DEF_FAIL_UNKNOWN_CFSTEREOTYPE, lo.getCfObjectStereoType());
			}
			MetadataElementPOJO existing = metadataCache.containsQI(lo.getLogicalObjectName()) ? metadataCache.getByQI(lo.getLogicalObjectName())
					: null;
			// An element of that qualified name from another system, such as a physical table, is
			// not treated as the object to replace.
			if (existing != null && !CFConstants.LOGICAL_TYPE_SYS_ID.equals(existing.getSystem_id())) {
				existing = null;
			}
			// Without doReplace, an existing logical object of this name is a duplicate error.
			// With doReplace, the object is rebuilt under its old id.
			if (existing != null && !doReplace) {
				throw new DAOInputException(CFReason.LOGOBJ_NEW_DUPLICATE_OBJECT_NAME, lo.getLogicalObjectName());
			}

			// The root's focal element is the object's table as found in the cache, and an unknown
			// table ends as LOGOBJ_DEF_FAIL_UNKNOWN_TABLE_NAME before anything is written. The
			// root has sequence 0, and so does its first child, since ElementBuilder counts from 0
			// on its own.
			MetadataElementPOJO root = element(lo.getLogicalObjectName(), lo.getLogicalObjectName(), loType,
					table(metadataCache, lo.getTableName()), 0);
			// The whole tree is built and validated in memory first, so a bad column, a duplicate
			// field or an unknown reference throws here, before any old children are deleted.
			new ElementBuilder(conn, metadataCache).addFields(lo.getRootAsDefTable(), lo.getLogicalObjectName(), root);

			if (existing != null) {
				for (MetadataElementPOJO child : existing.getChildren()) {
					MetadataElementDAO.deleteMetadataElement(conn, child);
				}
				// On replace, the old children are deleted and the new root takes the old id, so
				// the id returned and stored with the JSON is unchanged.
				root.setMetadata_element_id(existing.getMetadata_element_id());
			}
			ArrayList<MetadataElementPOJO> elements = new ArrayList<MetadataElementPOJO>();
			elements.add(root);
			MetadataElementDAO.saveMetadataElements(conn, elements);
			// For a new object the id is read back from the root after saving, so this depends on
			// saveMetadataElements setting it on the POJO.
			id = root.getMetadata_element_id();

			String json = new ObjectMapper().writeValueAsString(lo);
			// Insert or update is chosen by whether a version 1 row exists for the id, so a
			// replaced object that has no JSON row gets one.
			if (ObjectDefinitionsDAO.getJsonObject(conn, id, VERSION) == null) {
				ObjectDefinitionsDAO.insert(conn, id, VERSION, json);
			} else {
				ObjectDefinitionsDAO.update(conn, id, VERSION, json);
			}
			success = true;
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}
			// While success is still false, any exception above rolls back the element changes and
			// the JSON change together.
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		// This is reached only when the work and the commit finished without an exception; the
		// logical type system's write instance is obtained and released at once.
		MetadataCache.getWriteInstance(CFConstants.LOGICAL_TYPE_SYS_ID).releaseWrite();
		_logger.exiting(CLS, methodName, id);
		return id;
	}

	/**
	 * Removes a logical object: its definition, its context references and its metadata elements.
	 */
	public static void delete(long id) throws DAOException, SQLException, MetadataCacheException {
		final String methodName = "delete";
		_logger.entering(CLS, methodName, id);

		Connection conn = null;
		MetadataCache metadataCache = null;
		boolean success = false;
		PreparedStatement ps = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// Unlike update, which uses the default read instance, this takes the read instance
			// for the logical type system.
			metadataCache = MetadataCache.getReadInstance(CFConstants.LOGICAL_TYPE_SYS_ID);
			MetadataElementPOJO root = null;
			try {
				root = metadataCache.getByID(id);
			} catch (MetadataCacheException e) {
				// An id that the cache does not know is reported as LOGOBJ_INVALID_ID rather than
				// as a cache error.
				throw new DAOException(CFReason.LOGOBJ_INVALID_ID, String.valueOf(id));
			}
			// Only a root element of the logical type system may be deleted. A field element or a
			// physical element id gives the same invalid-id error.
			if (!CFConstants.LOGICAL_TYPE_SYS_ID.equals(root.getSystem_id()) || root.getParent_element() != null) {
				throw new DAOException(CFReason.LOGOBJ_INVALID_ID, String.valueOf(id));
			}
			// The context references and the JSON row keyed by the root's id are removed before
			// the elements. Zero matching rows is not an error.
			for (String query : new String[] { "DELETE FROM CFCONFIG.LOGICAL_TYPE_CONTEXT_REFERENCE WHERE METADATA_ELEMENT_ID = ?",
					"DELETE FROM CFCONFIG.OBJECT_DEFINITIONS WHERE METADATA_ELEMENT_ID = ?" }) {
				ps = conn.prepareStatement(query);
				ps.setLong(1, id);
				ps.executeUpdate();
				DBManager.close(ps);
				// Each statement is closed inside the loop and ps is reset to null, so the finally
				// block closes at most the one statement that failed.
				ps = null;
			}
			MetadataElementDAO.deleteMetadataElement(conn, root);
			success = true;
		} finally {
			DBManager.close(ps);
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		// As in update, this is reached only after a commit or rollback that ended without an
		// exception.
		MetadataCache.getWriteInstance(CFConstants.LOGICAL_TYPE_SYS_ID).releaseWrite();
		_logger.exiting(CLS, methodName);
	}

	/**
	 * The folios the base object is related to (target type "Folio") and, from each, the other
	 * objects related to that folio. Without a logical type (-1) an object's type is named as in
	 * the network search (for example "Party", "PhysicalObject"); with one, it is the id of the
	 * logical type that the context gives its CF object type, and objects whose type has none are
	 * left out. The base object's CF type is baseObjectTypeId, or else the one the context gives
	 * the logical type.
	 */
	public static NetworkSearchResultsPOJO networkSearch(Long logicalObjectTypeId, Long baseObjectTypeId, Long baseObjectId, Long contextId)
			throws DAOException, DAOInputException, SQLException {
		NetworkSearchResultsPOJO results = new NetworkSearchResultsPOJO();
		results.setResults(new ArrayList<NetworkSearchResultPOJO>());
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// Type names come from LogicalObjectUtils' network search map, inverted to id → name.
			// A CF type missing from that map is never named in the results.
			Map<Long, String> typeNames = typeNamesById();
			Map<Long, Long> loTypes = new HashMap<Long, Long>();
			// Both -1 and null mean that no base type was given.
			Long baseType = (baseObjectTypeId == null || baseObjectTypeId.longValue() == -1L) ? null : baseObjectTypeId;
			boolean byLoType = logicalObjectTypeId != null && logicalObjectTypeId.longValue() != -1L;
			if (byLoType) {
				// The context's references map each CF type to the first logical type listed for
				// it. A missing base type becomes the CF type of the first reference whose logical
				// type is logicalObjectTypeId. For example, references (5→100), (5→200), (7→200)
				// give loTypes {5:100, 7:200}, and for logical type 200 they give base type 5.
				for (LogicalTypeContextReferencePOJO ltcr : LogicalTypeContextReferenceDAO.getByContextId(conn, contextId)) {
					if (!loTypes.containsKey(ltcr.getObject_type_id())) {
						loTypes.put(ltcr.getObject_type_id(), ltcr.getMetadata_element_id());
					}
					if (baseType == null && ltcr.getMetadata_element_id().equals(logicalObjectTypeId)) {
						baseType = ltcr.getObject_type_id();
					}
				}
			}
			// The base type must have a network search name even when the results name types by
			// logical type id.
			if (baseType == null || !typeNames.containsKey(baseType)) {
				throw new DAOInputException(CFReason.LOGOBJ_INVALID_PARAM, "objectTypeId");
			}
			// With a logical type, the base object is named by that logical type's id as text,
			// such as "200", rather than by its CF type name.
			String baseName = byLoType ? String.valueOf(logicalObjectTypeId) : typeNames.get(baseType);

			Set<String> seen = new HashSet<String>();
			// For each folio of the base object, in folio id order, one base→Folio link comes
			// first, followed by Folio→object links for the folio's other objects.
			for (Long folioId : folios(conn, baseObjectId, baseType)) {
				results.getResults().add(result(baseName, String.valueOf(baseObjectId), FOLIO, String.valueOf(folioId)));
				for (Long[] object : relatedObjects(conn, folioId)) {
					// The base object is skipped only on a match of both id and type, so another
					// object with the same id but a different type still appears.
					if (object[0].equals(baseObjectId) && object[1].equals(baseType)) {
						continue;
					}
					// Without a logical type, the target is named by its CF type name. With one,
					// it is named by the logical type id mapped to its CF type; a CF type the
					// context does not map gives null, and that object is dropped.
					String targetType = !byLoType ? typeNames.get(object[1])
							: (loTypes.get(object[1]) == null ? null : String.valueOf(loTypes.get(object[1])));
					// seen keeps type/id pairs across all folios, so an object shared by two
					// folios is linked only from the first folio in id order. Each folio still
					// gets its own base→Folio link.
					if (targetType != null && seen.add(targetType + "/" + object[0])) {
						results.getResults().add(result(FOLIO, String.valueOf(folioId), targetType, String.valueOf(object[0])));
					}
				}
			}
			// No paging is applied: the total is the list size and moreDataAvailable is false.
			results.setTotalResults(Long.valueOf(results.getResults().size()));
			results.setMoreDataAvailable(Boolean.FALSE);
		} finally {
			// Only the connection is released here. SQLExceptions reach the caller unchanged,
			// whereas relevantObjectSearch wraps them in DAOException.
			DBManager.returnConnection(conn);
		}
		return results;
	}

	/**
	 * The objects of other types and the other objects of the same type that share a folio with
	 * the object relatedId of CF type cfBaseType, each once, named by their type as in the network
	 * search.
	 */
	public static SearchResponse<RelevantObjectSearchResult> relevantObjectSearch(Long contextId, Long objType, Long cfBaseType, Long relatedId)
			throws DAOException {
		final String methodName = "relevantObjectSearch";
		SearchResponse<RelevantObjectSearchResult> response = new SearchResponse<RelevantObjectSearchResult>();
		List<RelevantObjectSearchResult> data = new ArrayList<RelevantObjectSearchResult>();
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			Map<Long, String> typeNames = typeNamesById();
			// Only the result of add is used, to de-duplicate by type name and object id across
			// folios.
			Set<String> seen = new LinkedHashSet<String>();
			for (Long folioId : folios(conn, relatedId, cfBaseType)) {
				for (Long[] object : relatedObjects(conn, folioId)) {
					String typeName = typeNames.get(object[1]);
					// An object is skipped when its CF type has no network search name, when it is
					// the base object itself (same id and same type), or when the same type/id
					// pair was already added from an earlier folio.
					if (typeName == null || (object[0].equals(relatedId) && object[1].equals(cfBaseType)) || !seen.add(typeName + "/" + object[0])) {
						continue;
					}
					RelevantObjectSearchResult result = new RelevantObjectSearchResult();
					result.setObjectId(String.valueOf(object[0]));
					result.setObjectType(typeName);
					data.add(result);
				}
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
		response.setData(data);
		// totalResults counts the de-duplicated list.
		response.setTotalResults(data.size());
		return response;
	}

	/**
	 * The names of the network search (LogicalObjectUtils) by CF object type id.
	 */
	private static Map<Long, String> typeNamesById() throws DAOException {
		Map<Long, String> typeNames = new HashMap<Long, String>();
		for (Map.Entry<String, GenericTypePOJO> entry : LogicalObjectUtils.getNetworkSearchObjectTypeNameMap().entrySet()) {
			// If two names share a type id, the entry met later in the map's iteration wins.
			typeNames.put(entry.getValue().getId(), entry.getKey());
		}
		return typeNames;
	}

	private static List<Long> folios(Connection conn, Long objectId, Long objectTypeId) throws SQLException {
		List<Long> folios = new ArrayList<Long>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Ordering by folio id fixes the order of the results, and it also decides which folio
			// first claims a shared object in both searches.
			ps = conn.prepareStatement("SELECT A.FOLIO_ID FROM CFFOLIO.FOLIO_RELATED_OBJECT A WHERE A.OBJECT_ID = ? AND A.OBJECT_TYPE_ID = ? ORDER BY A.FOLIO_ID");
			DBManager.setLong(ps, 1, objectId);
			DBManager.setLong(ps, 2, objectTypeId);
			rs = ps.executeQuery();
			while (rs.next()) {
				folios.add(rs.getLong(1));
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return folios;
	}

	/**
	 * The objects related to a folio as {object id, object type id}.
	 */
	private static List<Long[]> relatedObjects(Connection conn, Long folioId) throws SQLException {
		List<Long[]> objects = new ArrayList<Long[]>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Sorting by type and then by id groups a folio's objects by CF type, in id order
			// within each type.
			ps = conn.prepareStatement("SELECT A.OBJECT_ID, A.OBJECT_TYPE_ID FROM CFFOLIO.FOLIO_RELATED_OBJECT A WHERE A.FOLIO_ID = ?"
					+ " ORDER BY A.OBJECT_TYPE_ID, A.OBJECT_ID");
			// The folio id is unboxed directly here; the ids from folios() are read with getLong
			// and are never null.
			ps.setLong(1, folioId);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Each pair is {object id, object type id}. Callers compare the entries with
				// Long.equals, which compares values.
				objects.add(new Long[] { rs.getLong(1), rs.getLong(2) });
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return objects;
	}

	private static NetworkSearchResultPOJO result(String sourceType, String sourceId, String targetType, String targetId) {
		NetworkSearchResultPOJO result = new NetworkSearchResultPOJO();
		result.setSourceType(sourceType);
		result.setSourceId(sourceId);
		result.setTargetType(targetType);
		result.setTargetId(targetId);
		// Every link from networkSearch has a folio at one end or the other, so all of its results
		// carry "folio".
		result.setLinkType(FOLIO.equals(targetType) || FOLIO.equals(sourceType) ? "folio" : null);
		return result;
	}

	/**
	 * Any cache miss becomes LOGOBJ_DEF_FAIL_UNKNOWN_TABLE_NAME, with the name as text.
	 */
	private static MetadataElementPOJO table(MetadataCache metadataCache, String tableName) throws CFException {
		try {
			return metadataCache.getByQI(tableName);
		} catch (MetadataCacheException e) {
			throw new CFException(CFReason.LOGOBJ_DEF_FAIL_UNKNOWN_TABLE_NAME, String.valueOf(tableName));
		}
	}

	/**
	 * Every element built here belongs to the logical type system and to sequence band 0, and only
	 * the sequence reflects position.
	 */
	private static MetadataElementPOJO element(String name, String qualifiedIdentifier, GenericTypePOJO type, MetadataElementPOJO focal,
			int sequence) {
		MetadataElementPOJO element = new MetadataElementPOJO();
		element.setName(name);
		element.setQualified_identifier(qualifiedIdentifier);
		element.setSystem_id(CFConstants.LOGICAL_TYPE_SYS_ID);
		element.setMetadata_element_type(type);
		element.setFocal_element(focal);
		element.setSequence_band(0);
		element.setSequence(sequence);
		return element;
	}

	/**
	 * Builds the elements of the fields, groups, arrays and references of a definition, checking
	 * that its tables and columns and the logical objects it refers to exist.
	 */
	private static class ElementBuilder {
		private final MetadataCache metadataCache;
		/**
		 * Element types are keyed by stereotype and loaded once per builder, so each element kind
		 * is looked up without further queries.
		 */
		private final Map<String, GenericTypePOJO> types = new HashMap<String, GenericTypePOJO>();
		/**
		 * Holds the qualified names of all fields and arrays made so far, across nested tables, so
		 * duplicates are caught over the whole definition.
		 */
		private final Set<String> names = new HashSet<String>();
		/**
		 * One counter serves the whole tree, so elements are numbered in build order. For example,
		 * root fields a and b followed by an array holding field c get 0, 1, 2 and 3.
		 */
		private int sequence = 0;

		ElementBuilder(Connection conn, MetadataCache metadataCache) throws DAOException {
			this.metadataCache = metadataCache;
			for (GenericTypePOJO type : GenericTypeDAO.getAll(conn, StereotypeLookupType.METADATA_ELEMENT_TYPE)) {
				types.put(type.getStereotype(), type);
			}
		}

		/**
		 * Columns are handled before linked tables, and linked tables recurse with the same
		 * counter and the same name set.
		 */
		void addFields(LogicalObjectDefTable table, String prefix, MetadataElementPOJO parent) throws CFException, MetadataCacheException {
			MetadataElementPOJO metaTable = table(metadataCache, table.getTableName());
			Map<String, MetadataElementPOJO> groups = new HashMap<String, MetadataElementPOJO>();
			for (LogicalObjectDefColumn column : table.getColumns()) {
				if (StringUtils.isBlank(column.getLogicalField())) {
					throw new CFException(CFReason.LOGOBJ_DEF_FAIL_EMPTY_LOGICAL_COLUMN_NAME, table.getTableName());
				}
				// A column is found among the table's direct children by the name table.column, so
				// the table name must match the qualified form the cache uses.
				MetadataElementPOJO dbColumn = metaTable.findDirectChild(table.getTableName() + "." + column.getPhysicalField());
				if (dbColumn == null) {
					throw new CFException(CFReason.LOGOBJ_DEF_FAIL_UNKNOWN_COLUMN_NAME, column.getPhysicalField(), table.getTableName());
				}
				String field = LogicalObject.fieldName(prefix, column);
				// A second column that maps to the same qualified field name is a duplicate error,
				// even when it comes from another linked table.
				if (!names.add(field)) {
					throw new CFException(CFReason.LOGOBJ_DEF_FAIL_DUP_COLUMNNAME, field);
				}
				MetadataElementPOJO holder = parent;
				// A group element is created on the first column of that group and reused for
				// later ones. The groups map is local to this call, and group elements have no
				// focal element.
				if (column.getGroupName() != null) {
					holder = groups.get(column.getGroupName());
					if (holder == null) {
						holder = child(parent, element(column.getGroupName(), prefix + "." + column.getGroupName(),
								types.get(CFConstants.LOGOBJ_MDT_STR_LO_GROUP), null, sequence++));
						groups.put(column.getGroupName(), holder);
					}
				}
				MetadataElementPOJO element = child(holder, element(column.getLogicalField(), field, types.get(CFConstants.LOGOBJ_MDT_STR_LO_COLUMN),
						dbColumn, sequence++));
				// Each field copies its datatype, cardinalities and scale from its database
				// column, which is also its focal element.
				element.setMetadata_element_datatype(dbColumn.getMetadata_element_datatype());
				element.setMin_cardinality(dbColumn.getMin_cardinality());
				element.setMax_cardinality(dbColumn.getMax_cardinality());
				element.setScale(dbColumn.getScale());
				// A field is read-only when its column is one of the table's generated keys.
				element.setRead_only(metaTable.getGeneratedKeys() != null && metaTable.getGeneratedKeys().contains(dbColumn));
				element.setProminence(column.getProminence());
				element.setGroupName(column.getGroupName());
				element.setRedactRegex(column.getRedactRegex());
				element.setRedactReplacement(column.getRedactReplacement());
			}
			for (LogicalObjectDefTable linked : table.getLinkedTable()) {
				// A linked table becomes an array when it has an array name, and otherwise a
				// reference when it names another object. With neither, its columns are added flat
				// under the same parent and prefix.
				if (linked.getArrayName() != null) {
					String arrayName = prefix + "." + linked.getArrayName();
					if (!names.add(arrayName)) {
						throw new CFException(CFReason.LOGOBJ_DEF_FAIL_DUP_COLUMNNAME, arrayName);
					}
					MetadataElementPOJO array = child(parent, element(linked.getArrayName(), arrayName, types.get(CFConstants.LOGOBJ_MDT_STR_LO_ARRAY),
							table(metadataCache, linked.getTableName()), sequence++));
					// An array's minimum cardinality is 0, so an object may have no entries in it.
					array.setMin_cardinality((short) 0);
					array.setProminence(prominence(linked));
					addFields(linked, arrayName, array);
				} else if (linked.getObjectReference() != null) {
					MetadataElementPOJO referenced = metadataCache.containsQI(linked.getObjectReference()) ? metadataCache.getByQI(
							linked.getObjectReference()) : null;
					// The referenced object must already exist as an element of the logical type
					// system.
					if (referenced == null || !CFConstants.LOGICAL_TYPE_SYS_ID.equals(referenced.getSystem_id())) {
						throw new CFException(CFReason.LOGOBJ_DEF_FAIL_INVALID_OBJ_REF, linked.getObjectReference());
					}
					MetadataElementPOJO reference = child(parent, element(linked.getObjectReference(), prefix + "." + linked.getObjectReference(),
							types.get(CFConstants.LOGOBJ_MDT_STR_LO_REFERENCE), referenced, sequence++));
					reference.setProminence(prominence(linked));
				} else {
					addFields(linked, prefix, parent);
				}
			}
		}

		/**
		 * Sets both directions of the link. update passes only the root to saveMetadataElements,
		 * so the rest of the tree is reachable only through these children lists.
		 */
		private static MetadataElementPOJO child(MetadataElementPOJO parent, MetadataElementPOJO element) {
			element.setParent_element(parent);
			parent.getChildren().add(element);
			return element;
		}

		/**
		 * A blank or missing prominence means none. Otherwise the trimmed text must parse as a
		 * long, so " 5 " gives 5 and "high" is a definition error.
		 */
		private static Long prominence(LogicalObjectDefTable table) throws CFException {
			if (StringUtils.isBlank(table.getProminence())) {
				return null;
			}
			try {
				return Long.valueOf(table.getProminence().trim());
			} catch (NumberFormatException e) {
				throw new CFException(CFReason.LOGOBJ_DEF_FAIL_INVALID_PROMINENCE, table.getProminence());
			}
		}
	}
}
