/*
 * Finds the objects each search node selects and then narrows linked nodes against each other.
 * getData checks the node types and finds each node's hits, with one SQL query per object type
 * built from the NodeType field map (find) or by filtering logical object instance data in memory
 * (findLogical). It then calls links repeatedly until no node's set shrinks, and sorts and pages
 * the first node's hits before writing results. TYPES and LINKS are filled once by the static
 * initializer and only read afterwards. All queries of one request share a single connection with
 * auto-commit off, which is closed through commitOrRollback in getData's finally block.
 */
package com.ibm.fci.dao.networksearch;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.Direction;
import com.ibm.fci.dao.logical_object.LogicalObjectController;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.networksearch.pojo.CountPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchRequestPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultsPOJO;
import com.ibm.fci.dao.networksearch.pojo.PropertySearchPOJO;
import com.ibm.fci.dao.networksearch.pojo.SearchNodePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Searches the fact store as a network. Each search node selects objects of one type (Party,
 * Account, Event, Transaction, PhysicalObject, Group, or Any of them, or a logical object named by
 * its metadata element id) by a global search text and property searches (fields of the object or
 * its properties). A node whose sourceid names another
 * node must be linked to it: the objects of both are narrowed to those linked through any of the
 * fact link tables, and the count of a node bounds how many of its objects each object of the
 * source node links to. The objects of the first node are the hits; with one node each hit is a
 * result of its own, with more each link between kept objects of linked nodes is a result.
 */
public class NetworkSearchResultsDAO {

	private static final String CLS = NetworkSearchResultsDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(NetworkSearchResultsDAO.class.getPackage().getName());

	/**
	 * A searchable object type: its table and id column, the fields a search may name (name to
	 * column, or to a condition on a child table where the column holds a subselect), the text
	 * fields of the global search, its type lookup and its property tables.
	 */
	static class NodeType {
		final String name;
		final String table;
		final String idColumn;
		/**
		 * Each value has one of two forms: a plain expression on alias X, or a subselect that
		 * starts with "(SELECT ", contains " FROM ", ends with ")" and has a WHERE clause.
		 * condition and sort recognise the subselect form by that prefix and split it at " FROM ",
		 * so a new field must keep one of these forms.
		 */
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		/**
		 * Each name here must also be a key of fields. find looks the column up with fields.get,
		 * and condition calls startsWith on the result, so a name missing from fields would fail
		 * there.
		 */
		final List<String> globalFields;
		/**
		 * The property subselect in find joins this table to propertyTypeTable on
		 * propertyTypeColumn and to the object on idColumn, so all three tables must have those
		 * columns.
		 */
		final String propertyTable;
		final String propertyTypeTable;
		final String propertyTypeColumn;

		NodeType(String name, String table, String idColumn, String propertyTable, String propertyTypeTable, String propertyTypeColumn,
				String[] fieldPairs, String... globalFields) {
			this.name = name;
			this.table = table;
			this.idColumn = idColumn;
			this.propertyTable = propertyTable;
			this.propertyTypeTable = propertyTypeTable;
			this.propertyTypeColumn = propertyTypeColumn;
			// fieldPairs alternates field name and column, so it must have an even length; an odd
			// length fails at i + 1.
			for (int i = 0; i < fieldPairs.length; i += 2) {
				fields.put(fieldPairs[i], fieldPairs[i + 1]);
			}
			this.globalFields = Arrays.asList(globalFields);
		}
	}

	/**
	 * A link table between two object types, with its link type lookup.
	 */
	static class Link {
		/**
		 * typeA and typeB are TYPES keys, and columnA and columnB hold the ids of those types in
		 * this table. links uses the table in both directions.
		 */
		final String table;
		final String typeA;
		final String columnA;
		final String typeB;
		final String columnB;
		/**
		 * typeColumn, lookupTable and lookupId are either all set or all null; null means the
		 * table has no link type and links selects a NULL link type.
		 */
		final String typeColumn;
		final String lookupTable;
		final String lookupId;

		Link(String table, String typeA, String columnA, String typeB, String columnB, String typeColumn, String lookupTable, String lookupId) {
			this.table = table;
			this.typeA = typeA;
			this.columnA = columnA;
			this.typeB = typeB;
			this.columnB = columnB;
			this.typeColumn = typeColumn;
			this.lookupTable = lookupTable;
			this.lookupId = lookupId;
		}
	}

	/**
	 * Every name except ANY is a TYPES key. ANY is not registered; find treats it as every
	 * registered type.
	 */
	private static final String PARTY = "Party", ACCOUNT = "Account", EVENT = "Event", TRANSACTION = "Transaction",
			PHYSICAL_OBJECT = "PhysicalObject", GROUP = "Group", ANY = "Any";

	/**
	 * Insertion order is kept, so find for Any and the hits it returns follow the declaration
	 * order below (Party first, Group last).
	 */
	static final Map<String, NodeType> TYPES = new LinkedHashMap<String, NodeType>();

	static final List<Link> LINKS = new ArrayList<Link>();

	static {
		// A party can have several names, so name is a subselect: condition wraps it in EXISTS so
		// that any one name may match, and sort uses the smallest name.
		type(new NodeType(PARTY, "CFFACT.PARTY", "PARTY_ID", "CFFACT.PARTY_PROPERTY", "CFFACT.PARTY_PROPERTY_TYPE", "PARTY_PROPERTY_TYPE_ID",
				new String[] { "name", "(SELECT N.TEXT FROM CFFACT.PARTY_NAME N WHERE N.PARTY_ID = X.PARTY_ID)", "registeredNumber",
						"X.REGISTERED_NUMBER", "type", "(SELECT T.STEREOTYPE FROM CFFACT.PARTY_TYPE T WHERE T.PARTY_TYPE_ID = X.PARTY_TYPE_ID)" },
				"name", "registeredNumber"));
		type(new NodeType(ACCOUNT, "CFFACT.ACCOUNT", "ACCOUNT_ID", "CFFACT.ACCOUNT_PROPERTY", "CFFACT.ACCOUNT_PROPERTY_TYPE", "ACCOUNT_PROPERTY_TYPE_ID",
				new String[] { "name", "X.NAME", "description", "X.DESCRIPTION", "type",
						"(SELECT T.STEREOTYPE FROM CFFACT.ACCOUNT_TYPE T WHERE T.ACCOUNT_TYPE_ID = X.ACCOUNT_TYPE_ID)" },
				"name", "description"));
		type(new NodeType(EVENT, "CFFACT.EVENT", "EVENT_ID", "CFFACT.EVENT_PROPERTY", "CFFACT.EVENT_PROPERTY_TYPE", "EVENT_PROPERTY_TYPE_ID",
				new String[] { "name", "X.NAME", "description", "X.DESCRIPTION", "eventReference", "X.EVENT_REFERENCE", "type",
						"(SELECT T.STEREOTYPE FROM CFFACT.EVENT_TYPE T WHERE T.EVENT_TYPE_ID = X.EVENT_TYPE_ID)" },
				"name", "description", "eventReference"));
		// The transaction table and its property type column use names that differ from the other
		// types (TRANSACTION_RECORDS, TXN_PROPERTY_TYPE_ID).
		type(new NodeType(TRANSACTION, "CFFACT.TRANSACTION_RECORDS", "TRANSACTION_ID", "CFFACT.TRANSACTION_PROPERTY", "CFFACT.TRANSACTION_PROPERTY_TYPE",
				"TXN_PROPERTY_TYPE_ID",
				new String[] { "transactionReference", "X.TRANSACTION_REFERENCE", "description", "X.DESCRIPTION", "transactionType",
						"(SELECT T.STEREOTYPE FROM CFFACT.TRANSACTION_TYPE T WHERE T.TRANSACTION_TYPE_ID = X.TRANSACTION_TYPE_ID)" },
				"transactionReference", "description"));
		type(new NodeType(PHYSICAL_OBJECT, "CFFACT.PHYSICAL_OBJECT", "OBJECT_ID", "CFFACT.PHYSICAL_OBJECT_PROPERTY", "CFFACT.PHYSICAL_OBJECT_PROPERTY_TYPE",
				"PHYSICAL_OBJECT_PROPERTY_TYPE_ID",
				new String[] { "name", "X.NAME", "description", "X.DESCRIPTION", "type",
						"(SELECT T.STEREOTYPE FROM CFFACT.PHYSICAL_OBJECT_TYPE T WHERE T.PHYSICAL_OBJECT_TYPE_ID = X.PHYSICAL_OBJECT_TYPE_ID)" },
				"name", "description"));
		// Group is the only type whose stereotype is a plain column rather than a subselect on a
		// type table.
		type(new NodeType(GROUP, "CFFACT.GEN_GROUP", "GROUP_ID", "CFFACT.GROUP_PROPERTY", "CFFACT.GROUP_PROPERTY_TYPE", "GROUP_PROPERTY_TYPE_ID",
				new String[] { "name", "X.NAME", "description", "X.DESCRIPTION", "stereotype", "X.STEREOTYPE" }, "name", "description", "stereotype"));

		// Each table is registered once. links tries both directions, so a same-type table such as
		// this one can link the source node's objects to the target node's objects either way
		// round.
		link("CFFACT.PARTY_RELATIONSHIP", PARTY, "SRC_PARTY_ID", PARTY, "TRG_PARTY_ID", "PARTY_RELATIONSHIP_TYPE_ID", "CFFACT.PARTY_RELATIONSHIP_TYPE", "PARTY_RELATIONSHIP_TYPE_ID");
		link("CFFACT.ACCOUNT_ROLE", PARTY, "PARTY_ID", ACCOUNT, "ACCOUNT_ID", "AC_ROLE_TYPE_ID", "CFFACT.ACCOUNT_ROLE_TYPE", "AC_ROLE_TYPE_ID");
		link("CFFACT.EVENT_ROLE", EVENT, "EVENT_ID", PARTY, "PARTY_ID", "EVENT_ROLE_TYPE_ID", "CFFACT.EVENT_ROLE_TYPE", "EVENT_ROLE_TYPE_ID");
		link("CFFACT.TRANSACTION_ROLE", TRANSACTION, "TRANSACTION_ID", PARTY, "PARTY_ID", "TXN_ROLE_TYPE_ID", "CFFACT.TRANSACTION_ROLE_TYPE", "TXN_ROLE_TYPE_ID");
		link("CFFACT.PARTY_PHYSICAL_OBJ_REF", PARTY, "PARTY_ID", PHYSICAL_OBJECT, "OBJECT_ID", "PARTY_OBJ_REF_TYPE_ID", "CFFACT.PARTY_OBJ_REF_TYPE", "PARTY_OBJ_REF_TYPE_ID");
		link("CFFACT.ACCOUNT_PHYSICAL_OBJ_REF", ACCOUNT, "ACCOUNT_ID", PHYSICAL_OBJECT, "OBJECT_ID", "ACCOUNT_OBJ_REF_TYPE_ID", "CFFACT.ACCOUNT_OBJ_REF_TYPE", "ACCOUNT_OBJ_REF_TYPE_ID");
		link("CFFACT.EVENT_ACCOUNT_REFERENCE", EVENT, "EVENT_ID", ACCOUNT, "ACCOUNT_ID", "EVENT_ACCOUNT_REF_TYPE_ID", "CFFACT.EVENT_ACCOUNT_REF_TYPE", "EVENT_ACCOUNT_REF_TYPE_ID");
		link("CFFACT.TRANSACTION_ACCOUNT_REFERENCE", TRANSACTION, "TRANSACTION_ID", ACCOUNT, "ACCOUNT_ID", "ACCOUNT_REF_TYPE_ID", "CFFACT.TRANSACTION_ACCOUNT_REFERENCE_TYPE", "ACCOUNT_REF_TYPE_ID");
		link("CFFACT.TRANSACTION_EVENT_RELATIONSHIP", TRANSACTION, "TRANSACTION_ID", EVENT, "EVENT_ID", "TRANSACTION_EVENT_RELATIONSHIP_TYPE_ID", "CFFACT.TRANSACTION_EVENT_RELATIONSHIP_TYPE", "TRANSACTION_EVENT_RELATIONSHIP_TYPE_ID");
		link("CFFACT.TRANSACTION_TRANSACTION_RELATIONSHIP", TRANSACTION, "SRC_TRANSACTION_ID", TRANSACTION, "TRG_TRANSACTION_ID", "TRANSACTION_RELATIONSHIP_TYPE_ID", "CFFACT.TRANSACTION_RELATIONSHIP_TYPE", "TRANSACTION_RELATIONSHIP_TYPE_ID");
		link("CFFACT.EVENT_RELATIONSHIP", EVENT, "SRC_EVENT_ID", EVENT, "TRG_EVENT_ID", "EV_RELATIONSHIP_TYPE_ID", "CFFACT.EVENT_RELATIONSHIP_TYPE", "EV_RELATIONSHIP_TYPE_ID");
		link("CFFACT.PHYSICAL_OBJECT_PHYSICAL_OBJECT_RELATIONSHIP", PHYSICAL_OBJECT, "SRC_OBJECT_ID", PHYSICAL_OBJECT, "TRG_OBJECT_ID", "PHYSICAL_OBJECT_RELATIONSHIP_TYPE_ID", "CFFACT.PHYSICAL_OBJECT_RELATIONSHIP_TYPE", "PHYSICAL_OBJECT_RELATIONSHIP_TYPE_ID");
		link("CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP", EVENT, "EVENT_ID", PHYSICAL_OBJECT, "OBJECT_ID", "PO_EV_RELATIONSHIP_TYPE_ID", "CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE", "PO_EV_RELATIONSHIP_TYPE_ID");
		link("CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE", TRANSACTION, "TRANSACTION_ID", PHYSICAL_OBJECT, "OBJECT_ID", "PHYSICAL_OBJECT_TXN_ROLE_TYPE_ID", "CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE", "PHYSICAL_OBJECT_TXN_ROLE_TYPE_ID");
		// The group reference tables have no link type lookup, so their three lookup arguments are
		// null.
		link("CFFACT.PARTY_GROUP_REFERENCE", GROUP, "GROUP_ID", PARTY, "PARTY_ID", null, null, null);
		link("CFFACT.ACCOUNT_GROUP_REFERENCE", GROUP, "GROUP_ID", ACCOUNT, "ACCOUNT_ID", null, null, null);
		link("CFFACT.TRANSACTION_GROUP_REFERENCE", GROUP, "GROUP_ID", TRANSACTION, "TRANSACTION_ID", null, null, null);
	}

	private static void type(NodeType type) {
		// A second type with the same name would replace the first.
		TYPES.put(type.name, type);
	}

	private static void link(String table, String typeA, String columnA, String typeB, String columnB, String typeColumn, String lookupTable,
			String lookupId) {
		LINKS.add(new Link(table, typeA, columnA, typeB, columnB, typeColumn, lookupTable, lookupId));
	}

	/**
	 * A found object: its type and id.
	 */
	private static class Hit {
		final String type;
		final Long id;

		/**
		 * The type is a TYPES name, or the digit string of a logical node. Both parts take part in
		 * equality, so the same id under two types gives two distinct hits.
		 */
		Hit(String type, Long id) {
			this.type = type;
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			// Both fields must be non-null; equals and hashCode dereference them.
			return o instanceof Hit && ((Hit) o).type.equals(type) && ((Hit) o).id.equals(id);
		}

		@Override
		public int hashCode() {
			return type.hashCode() * 31 + id.hashCode();
		}
	}

	/**
	 * Runs the search and fills results with the hits of the page asked for, the total number of
	 * hits and whether more follow.
	 */
	public static void getData(NetworkSearchRequestPOJO request, NetworkSearchResultsPOJO results) throws DAOException, DAOInputException {
		String methodName = "getData";
		_logger.entering(CLS, methodName, request);

		// The first node is the root whose objects become the hits.
		List<SearchNodePOJO> nodes = request.getNetworkSearch();
		if (nodes.isEmpty()) {
			throw new DAOInputException(CFReason.INVALID_REQUEST, "networksearch");
		}
		// If two nodes share an id, the later one wins here, so a sourceid naming that id resolves
		// to the last such node.
		Map<String, SearchNodePOJO> byId = new HashMap<String, SearchNodePOJO>();
		for (SearchNodePOJO node : nodes) {
			byId.put(node.getId(), node);
			// Types are checked before any database work and the check is case-sensitive: a type
			// must be Any, a TYPES key, or a string of digits.
			if (!ANY.equals(node.getType()) && !TYPES.containsKey(node.getType()) && !isLogicalType(node.getType())) {
				throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, node.getType());
			}
		}

		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// Auto-commit is turned off for the whole search; the finally block commits or rolls
			// back and returns the connection, on success and on failure alike.
			conn.setAutoCommit(false);

			// Keeps each node's hit set in request order. The sets are then only made smaller, by
			// retainAll.
			Map<SearchNodePOJO, Set<Hit>> found = new LinkedHashMap<SearchNodePOJO, Set<Hit>>();
			for (SearchNodePOJO node : nodes) {
				found.put(node, find(conn, node));
			}

			// Narrow linked nodes to the objects linked to each other until nothing changes.
			List<NetworkSearchResultPOJO> links = new ArrayList<NetworkSearchResultPOJO>();
			// The loop repeats until a full pass changes no set. It must end, because the sets are
			// finite and only shrink. links is cleared at the start of each pass, so after the
			// loop it holds the links of the final, unchanged pass, and all of those join
			// surviving objects.
			boolean changed = true;
			while (changed) {
				changed = false;
				links.clear();
				for (SearchNodePOJO node : nodes) {
					SearchNodePOJO source = byId.get(node.getSourceId());
					// Nodes with no sourceid, with an unknown sourceid, or whose sourceid names
					// themselves are not narrowed and keep every hit find gave them.
					if (StringUtils.isBlank(node.getSourceId()) || source == null || source == node) {
						continue;
					}
					// keepSource holds the source objects that have at least one link to this
					// node's current objects; keepTarget holds the linked target objects. counts
					// maps each source object to its distinct linked targets.
					Set<Hit> keepSource = new LinkedHashSet<Hit>();
					Set<Hit> keepTarget = new LinkedHashSet<Hit>();
					Map<Hit, Set<Hit>> counts = new HashMap<Hit, Set<Hit>>();
					for (NetworkSearchResultPOJO link : links(conn, found.get(source), found.get(node))) {
						Hit s = new Hit(link.getSourceType(), Long.valueOf(link.getSourceId()));
						Hit t = new Hit(link.getTargetType(), Long.valueOf(link.getTargetId()));
						keepSource.add(s);
						keepTarget.add(t);
						if (!counts.containsKey(s)) {
							counts.put(s, new LinkedHashSet<Hit>());
						}
						counts.get(s).add(t);
						links.add(link);
					}
					CountPOJO count = node.getCount();
					// The bounds apply to the number of distinct targets. Example: with min 2 and
					// max 3, a party linked to accounts 5 and 7 (n = 2) stays and one linked to
					// four accounts is dropped. A source with no links is never in keepSource, so
					// min 0 cannot keep it. Targets linked only to dropped sources remain in this
					// pass, but the shrunken source set forces another pass that removes them.
					if (count != null) {
						for (Hit s : new ArrayList<Hit>(keepSource)) {
							// Never null: every source in keepSource was given a counts entry in
							// the loop above.
							int n = counts.get(s).size();
							if ((count.getMin() != null && n < count.getMin()) || (count.getMax() != null && n > count.getMax())) {
								keepSource.remove(s);
							}
						}
					}
					// retainAll returns true when it removed anything, which triggers another
					// pass. A source with several linked nodes is narrowed by each of them in
					// turn.
					changed |= found.get(source).retainAll(keepSource);
					changed |= found.get(node).retainAll(keepTarget);
				}
			}

			SearchNodePOJO root = nodes.get(0);
			// The hits keep find's order: id order within each type and TYPES order for Any, or
			// instance order for a logical node.
			List<Hit> hits = new ArrayList<Hit>(found.get(root));
			if (request.getOrder() != null && request.getOrder().getField() != null) {
				sort(conn, hits, request.getOrder().getField(), request.getOrder().getDirection());
			}
			int total = hits.size();
			// Paging clamps offset to 0..total, and a number of 0 or less means all the rest.
			// Example: total 25, offset 20, number 10 gives hits 20 to 24, and moreDataAvailable
			// is 20 + 5 < 25, which is false.
			int offset = 0;
			int number = total;
			if (request.getPagination() != null) {
				offset = Math.min(Math.max(request.getPagination().getOffset(), 0), total);
				if (request.getPagination().getNumber() > 0) {
					number = request.getPagination().getNumber();
				}
			}
			List<Hit> page = hits.subList(offset, Math.min(total, offset + number));

			List<NetworkSearchResultPOJO> out = results.getResults();
			// With a single node there are no links, so each hit is returned as a result whose
			// source and target are both the hit itself.
			if (nodes.size() == 1) {
				for (Hit hit : page) {
					NetworkSearchResultPOJO result = new NetworkSearchResultPOJO();
					result.setSourceType(hit.type);
					result.setSourceId(String.valueOf(hit.id));
					result.setTargetType(hit.type);
					result.setTargetId(String.valueOf(hit.id));
					out.add(result);
				}
			} else {
				// The links of the hits on the page, and the links between the other nodes.
				Set<Hit> onPage = new LinkedHashSet<Hit>(page);
				// A link is kept when it touches neither end of a root hit, which makes it a link
				// between the other nodes, or when it touches a hit on the page. Links to root
				// hits on other pages are left out. The test is by object, so an object that
				// another node also found counts as a root hit.
				Set<Hit> rootHits = found.get(root);
				for (NetworkSearchResultPOJO link : links) {
					Hit s = new Hit(link.getSourceType(), Long.valueOf(link.getSourceId()));
					Hit t = new Hit(link.getTargetType(), Long.valueOf(link.getTargetId()));
					if ((!rootHits.contains(s) && !rootHits.contains(t)) || onPage.contains(s) || onPage.contains(t)) {
						out.add(link);
					}
				}
			}
			results.setTotalResults(Long.valueOf(total));
			results.setMoreDataAvailable(Boolean.valueOf(offset + page.size() < total));
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			// Any SQL failure is logged and turned into a generic DATABASE_ERROR;
			// checkAccessFailure is given the exception first.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, results);
	}

	/**
	 * The objects of the node's type (every type for Any) that match its global search and all its
	 * property searches.
	 */
	private static Set<Hit> find(Connection conn, SearchNodePOJO node) throws DAOException, DAOInputException {
		String methodName = "find";
		// A logical node is searched in instance data and never through SQL.
		if (isLogicalType(node.getType())) {
			return findLogical(node);
		}
		Set<Hit> hits = new LinkedHashSet<Hit>();
		// Runs one query for a named type and one per registered type for Any, collecting all hits
		// in one set.
		for (NodeType type : TYPES.values()) {
			if (!ANY.equals(node.getType()) && !type.name.equals(node.getType())) {
				continue;
			}
			// "1 = 1" lets every condition that follows be appended with a leading " AND".
			StringBuilder sql = new StringBuilder("SELECT X.").append(type.idColumn).append(" FROM ").append(type.table).append(" X WHERE 1 = 1");
			List<String> params = new ArrayList<String>();
			String global = node.getGlobalSearch().trim();
			// A blank global search adds no condition. Otherwise the global fields are ORed with
			// SMART_MATCH: for a party, "acme bank" matches when one name, or the registered
			// number, contains both words.
			if (!global.isEmpty()) {
				sql.append(" AND (");
				for (int i = 0; i < type.globalFields.size(); i++) {
					sql.append(i > 0 ? " OR " : "").append(condition(type.fields.get(type.globalFields.get(i)), SearchStyle.SMART_MATCH, global, params));
				}
				sql.append(")");
			}
			for (PropertySearchPOJO ps : node.getPropertySearch()) {
				SearchStyle style = style(ps.getStyle());
				// A name that is not a field is taken as a property type stereotype. The subselect
				// below binds it through the placeholder in T.STEREOTYPE = ?.
				String column = type.fields.get(ps.getName());
				if (column == null) {
					// any other name is a property type of the object
					column = "(SELECT P.\"VALUE\" FROM " + type.propertyTable + " P INNER JOIN " + type.propertyTypeTable + " T ON P."
							+ type.propertyTypeColumn + " = T." + type.propertyTypeColumn + " WHERE P." + type.idColumn + " = X."
							+ type.idColumn + " AND T.STEREOTYPE = ?)";
				}
				sql.append(" AND (");
				// With no values, one empty value is used. With the default style this gives LIKE
				// '%%', which requires the field to be non-null, or, for a property, that the
				// object has it. With EQUAL_TO it requires an empty value.
				List<String> values = ps.getValues().isEmpty() ? Collections.singletonList("") : ps.getValues();
				// Values are ORed within one property search, and searches are ANDed. Each value
				// repeats the property subselect, so the property name is bound again for every
				// value, ahead of that value's own parameters, in the same order as the
				// placeholders of the EXISTS text that condition builds.
				for (int i = 0; i < values.size(); i++) {
					if (!type.fields.containsKey(ps.getName())) {
						params.add(ps.getName());
					}
					sql.append(i > 0 ? " OR " : "").append(condition(column, style, values.get(i), params));
				}
				sql.append(")");
			}
			// Ordering by id gives each type's hits in ascending id order.
			sql.append(" ORDER BY X.").append(type.idColumn);

			String query = sql.toString();
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				// Only the query text is logged; the search values are bound parameters and are
				// not part of it.
				_logger.fine(query);
				st = conn.prepareStatement(query);
				for (int i = 0; i < params.size(); i++) {
					DBManager.setString(st, i + 1, params.get(i));
				}
				rs = st.executeQuery();
				while (rs.next()) {
					hits.add(new Hit(type.name, DBManager.getLong(rs, 1)));
				}
			} catch (SQLException e) {
				Utils.logException(_logger, CLS, methodName, query, e);
				DBManager.checkAccessFailure(e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			} finally {
				DBManager.close(rs);
				DBManager.close(st);
			}
		}
		return hits;
	}

	/**
	 * A node type that is a number is the metadata element id of a logical object.
	 */
	private static boolean isLogicalType(String type) {
		// Only unsigned digit strings count, so "-1" or "+5" is not a logical type.
		return type != null && type.matches("\\d+");
	}

	/**
	 * The instances of the logical object (the node's type) that match its global search and all its
	 * property searches. A property search names a field by its path in the instance data, with dots
	 * between the levels (e.g. "names.TEXT" for the TEXT of each entry of the array names); a hit is
	 * the instance's OBJECT_ID.
	 */
	private static Set<Hit> findLogical(SearchNodePOJO node) throws DAOException, DAOInputException {
		Set<Hit> hits = new LinkedHashSet<Hit>();
		JSONObject data;
		try {
			data = LogicalObjectController.getInstanceData(null, Long.valueOf(node.getType()), null, Long.MAX_VALUE, 0L,
					Long.valueOf(Integer.MAX_VALUE), new ArrayList<Long>(), false);
		} catch (MetadataCacheException | CFException e) {
			// Any failure to read the instance data is reported as an invalid object type for this
			// node.
			throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, node.getType());
		}
		// Missing data or a missing instancedata array gives no hits.
		JSONArray instances = (data == null || data.get("instancedata") == null) ? new JSONArray() : (JSONArray) data.get("instancedata");
		String global = node.getGlobalSearch().trim();
		for (Object instance : instances) {
			// The global search looks at every leaf value of the instance. With SMART_MATCH all
			// the words must appear in one value.
			boolean match = global.isEmpty() || matches(leaves(instance, null, 0, new ArrayList<String>()), SearchStyle.SMART_MATCH, global);
			for (PropertySearchPOJO ps : node.getPropertySearch()) {
				// A path that reaches no leaf gives an empty list. matches then returns false for
				// every value, even an empty one, so the instance is dropped.
				List<String> fieldValues = leaves(instance, ps.getName().split("\\."), 0, new ArrayList<String>());
				boolean any = false;
				for (String value : ps.getValues().isEmpty() ? Collections.singletonList("") : ps.getValues()) {
					any |= matches(fieldValues, style(ps.getStyle()), value);
				}
				match &= any;
			}
			// Instances without OBJECT_ID are skipped. The hit's type is the node's digit string,
			// and its id is parsed from the text of OBJECT_ID.
			Object id = ((JSONObject) instance).get("OBJECT_ID");
			if (match && id != null) {
				hits.add(new Hit(node.getType(), Long.valueOf(id.toString())));
			}
		}
		return hits;
	}

	/**
	 * The values at the path in the instance data (every value when path is null), through objects
	 * and arrays.
	 */
	private static List<String> leaves(Object value, String[] path, int level, List<String> out) {
		// Objects use up one path level for each key they descend into, while arrays use up none.
		// Example: "names.TEXT" on {names: [{TEXT: "A"}, {TEXT: "B"}]} gives ["A", "B"].
		if (value instanceof JSONObject) {
			for (Object key : ((JSONObject) value).keySet()) {
				if (path == null || (level < path.length && path[level].equals(key))) {
					leaves(((JSONObject) value).get(key), path, level + 1, out);
				}
			}
		} else if (value instanceof JSONArray) {
			for (Object element : (JSONArray) value) {
				leaves(element, path, level, out);
			}
		} else if (value != null && (path == null || level == path.length)) {
			out.add(String.valueOf(value));
		}
		return out;
	}

	/**
	 * Whether any of the values matches the search value in the style, as condition does in SQL.
	 */
	private static boolean matches(List<String> values, SearchStyle style, String search) {
		// The comparison ignores case, as condition does through LOWER.
		String v = search.toLowerCase(Locale.ROOT);
		for (String value : values) {
			String x = value.toLowerCase(Locale.ROOT);
			boolean match = true;
			switch (style) {
			case EQUAL_TO:
				match = x.equals(v);
				break;
			case STARTS_WITH:
				match = x.startsWith(v);
				break;
			case CONTAINS:
				match = x.contains(v);
				break;
			default:
				// SMART_MATCH requires every whitespace-separated word of the search to appear in
				// the same value. A blank search gives the single word "", which every value
				// contains.
				for (String word : v.trim().split("\\s+")) {
					match &= x.contains(word);
				}
			}
			if (match) {
				return true;
			}
		}
		return false;
	}

	private static SearchStyle style(String style) throws DAOInputException {
		// A blank style means SMART_MATCH. Other names ignore case and surrounding spaces, and an
		// unknown name becomes INVALID_PARAMETER.
		if (StringUtils.isBlank(style)) {
			return SearchStyle.SMART_MATCH;
		}
		try {
			return SearchStyle.valueOf(style.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new DAOInputException(CFReason.INVALID_PARAMETER, "style", style);
		}
	}

	/**
	 * The condition that the column (or subselect, any of whose rows may match) matches the value
	 * in the style; the values to bind are added to params.
	 */
	private static String condition(String column, SearchStyle style, String value, List<String> params) {
		// Case is ignored: the value is lowercased here and the column is wrapped in LOWER.
		String v = value.toLowerCase(Locale.ROOT);
		boolean subselect = column.startsWith("(SELECT ");
		// For a subselect, the condition tests the selected expression (the text between "(SELECT
		// " and " FROM "), not the whole subselect. Example: party name gives LOWER(N.TEXT).
		String target = subselect ? "LOWER(" + column.substring(8, column.indexOf(" FROM ")) + ")" : "LOWER(" + column + ")";
		StringBuilder cond = new StringBuilder();
		switch (style) {
		case EQUAL_TO:
			cond.append(target).append(" = ?");
			params.add(v);
			break;
		case STARTS_WITH:
			cond.append(target).append(" LIKE ? ESCAPE '\\'");
			// STARTS_WITH escapes the LIKE wildcards in the value. Example: "50%_off" is bound as
			// "50\%\_off%".
			params.add(escape(v) + "%");
			break;
		case CONTAINS:
			cond.append(target).append(" LIKE ? ESCAPE '\\'");
			params.add("%" + escape(v) + "%");
			break;
		default:
			// SMART_MATCH ANDs one LIKE for each word, binding each word as %word%.
			String[] words = v.trim().split("\\s+");
			for (int i = 0; i < words.length; i++) {
				cond.append(i > 0 ? " AND " : "").append(target).append(" LIKE ? ESCAPE '\\'");
				params.add("%" + escape(words[i]) + "%");
			}
		}
		if (subselect) {
			// EXISTS (SELECT 1 FROM ... WHERE ... AND <condition>)
			return "EXISTS (SELECT 1" + column.substring(column.indexOf(" FROM "), column.length() - 1) + " AND (" + cond + "))";
		}
		return "(" + cond + ")";
	}

	private static String escape(String s) {
		// The backslash is replaced first; otherwise the backslashes added before % and _ would be
		// doubled. Example: "a_b%" becomes "a\_b\%".
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/**
	 * The links between objects of the source set and objects of the target set, source first.
	 */
	private static List<NetworkSearchResultPOJO> links(Connection conn, Set<Hit> sources, Set<Hit> targets) throws DAOException {
		String methodName = "links";
		List<NetworkSearchResultPOJO> result = new ArrayList<NetworkSearchResultPOJO>();
		for (Link link : LINKS) {
			for (int direction = 0; direction < 2; direction++) {
				String sourceType = direction == 0 ? link.typeA : link.typeB;
				String sourceColumn = direction == 0 ? link.columnA : link.columnB;
				String targetType = direction == 0 ? link.typeB : link.typeA;
				String targetColumn = direction == 0 ? link.columnB : link.columnA;
				// A direction is queried only if the source set has a hit of its source type and
				// the target set has a hit of its target type. A Party-to-Party table therefore
				// yields a link in each direction when the row's two parties are each in both
				// sets.
				if (!contains(sources, sourceType) || !contains(targets, targetType)) {
					continue;
				}
				// The whole link table is read with no WHERE clause, and rows are filtered in Java
				// by set membership. The LEFT OUTER JOIN keeps rows whose type has no lookup row,
				// with a null link type. The CAST keeps three columns for tables that have no
				// lookup.
				String query = "SELECT R." + sourceColumn + ", R." + targetColumn + ", "
						+ (link.lookupTable == null ? "CAST(NULL AS VARCHAR(50))" : "L.STEREOTYPE") + " FROM " + link.table + " R"
						+ (link.lookupTable == null ? "" : " LEFT OUTER JOIN " + link.lookupTable + " L ON R." + link.typeColumn + " = L." + link.lookupId);
				PreparedStatement st = null;
				ResultSet rs = null;
				try {
					_logger.fine(query);
					st = conn.prepareStatement(query);
					rs = st.executeQuery();
					while (rs.next()) {
						Hit s = new Hit(sourceType, DBManager.getLong(rs, 1));
						Hit t = new Hit(targetType, DBManager.getLong(rs, 2));
						// Only rows whose two ends are both current hits of the two nodes become
						// results.
						if (sources.contains(s) && targets.contains(t)) {
							NetworkSearchResultPOJO r = new NetworkSearchResultPOJO();
							r.setSourceType(s.type);
							r.setSourceId(String.valueOf(s.id));
							r.setTargetType(t.type);
							r.setTargetId(String.valueOf(t.id));
							r.setLinkType(DBManager.getString(rs, 3));
							result.add(r);
						}
					}
				} catch (SQLException e) {
					Utils.logException(_logger, CLS, methodName, query, e);
					DBManager.checkAccessFailure(e);
					throw new DAOException(CFReason.DATABASE_ERROR);
				} finally {
					DBManager.close(rs);
					DBManager.close(st);
				}
			}
		}
		return result;
	}

	private static boolean contains(Collection<Hit> hits, String type) {
		// A linear scan; it answers whether any hit has the given type.
		for (Hit hit : hits) {
			if (hit.type.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts the hits by the value of the field (the hits without it last), then by type and id.
	 */
	private static void sort(Connection conn, List<Hit> hits, String field, Direction direction) throws DAOException {
		String methodName = "sort";
		final Map<Hit, String> values = new HashMap<Hit, String>();
		for (NodeType type : TYPES.values()) {
			// Only fields of the registered types can sort. Types without that field, and logical
			// hits, get no value and sort last.
			String column = type.fields.get(field);
			if (column == null || !contains(hits, type.name)) {
				continue;
			}
			// A subselect becomes a MIN of its expression, so one value is left per object.
			// Example: a party sorts by its smallest name. Every row of the type's table is read,
			// not only the hits.
			String value = column.startsWith("(SELECT ") ? "(SELECT MIN(" + column.substring(8, column.indexOf(" FROM ")) + ")"
					+ column.substring(column.indexOf(" FROM ")) : column;
			String query = "SELECT X." + type.idColumn + ", " + value + " FROM " + type.table + " X";
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				_logger.fine(query);
				st = conn.prepareStatement(query);
				rs = st.executeQuery();
				while (rs.next()) {
					values.put(new Hit(type.name, DBManager.getLong(rs, 1)), DBManager.getString(rs, 2));
				}
			} catch (SQLException e) {
				Utils.logException(_logger, CLS, methodName, query, e);
				DBManager.checkAccessFailure(e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			} finally {
				DBManager.close(rs);
				DBManager.close(st);
			}
		}
		// DESCENDING reverses the order; any other direction, including null, sorts ascending.
		final int sign = Direction.DESCENDING.equals(direction) ? -1 : 1;
		Collections.sort(hits, (a, b) -> {
			String va = values.get(a);
			String vb = values.get(b);
			// Hits without a value go last in both directions, and two of them compare equal.
			// Collections.sort is stable, so they keep their earlier order.
			if (va == null || vb == null) {
				return va == null ? (vb == null ? 0 : 1) : -1;
			}
			return sign * va.compareToIgnoreCase(vb);
		});
	}
}
