/*
 * Reads, creates, changes, deletes and searches folios in CFFOLIO.FOLIO, running each operation's
 * SQL inside execute with a Work that receives the connection. Reads go through row, which maps
 * one result row to a Folio. Depending on augment and isSummary, row also calls the state, basket,
 * lookup and related-object readers and augment on that same connection. create and update turn
 * the context, state, priority and basket objects into ids before writing. create writes the
 * dependent rows only after the folio insert has produced the id, and delete removes the dependent
 * rows before the folio row.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.assignments.AssignmentDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Note;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.RelatedDocumentReference;
import com.ibm.fci.dao.folio.pojo.RelatedNote;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.dao.folio.pojo.Value;
import com.ibm.fci.dao.folio.pojo.ValueAssessment;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The folios (CFFOLIO.FOLIO) with their context, state, priority, basket and lock, and what belongs
 * to them.
 * <p>
 * What a read returns depends on the query parameters: augment "NONE" and "Basket.Core" give the
 * folio's own columns (context, state, priority and basket included), "State.Full" adds the state's
 * properties; without augment, a full (not summary) read adds the state properties, the properties,
 * the notes (only those of the types visible to the query parameter role), related objects,
 * relationships, value assessments, document references, assignments and, for a role, the manual
 * actions open to it. relatedObjects=true adds the related objects to any read, relatedNotes=true
 * adds to a full read the notes and document references of the related folios.
 */
public class FolioDAO extends FolioBaseDAO<Folio> {

	/**
	 * Orders folios by id, folios without an id first.
	 */
	public static final Comparator<Folio> comparatorById = new Comparator<Folio>() {
		public int compare(Folio a, Folio b) {
			if (a.getId() == null || b.getId() == null) {
				// Reached when at least one id is null. Two null ids compare equal (0), a null
				// first id gives -1 and a null second id gives 1, so ids null and 7 give -1.
				return a.getId() == null ? (b.getId() == null ? 0 : -1) : 1;
			}
			// Both ids are present, so Long ordering decides; for example 3 against 10 gives a
			// negative result.
			return a.getId().compareTo(b.getId());
		}
	};

	/**
	 * row reads these columns by position, 1 for FOLIO_ID through 17 for IS_CONFIDENTIAL, so a
	 * column added or moved here needs the matching rs index in row changed too. Callers append
	 * the FROM and WHERE parts.
	 */
	private static final String SELECT = "SELECT F.FOLIO_ID, F.NAME, F.DESCRIPTION, F.FOLIO_KEY, F.SCORE, F.VALUE_STEREOTYPE, F.CONTEXT_ID,"
			+ " F.FOLIO_STATE_ID, F.FOLIO_PRIORITY_TYPE_ID, F.INBASKET_ID, F.ASSIGNEE, F.LOCKED_BY, F.LOCKED_TIMESTAMP, F.DUE_TIMESTAMP, F.TIMESTAMP,"
			+ " F.IS_MANUALLY_CREATED, F.IS_CONFIDENTIAL";

	/**
	 * Maps the sort names a search request may use to the column each stands for. search passes
	 * this map to orderBy together with F.FOLIO_ID.
	 */
	private static final Map<String, String> sortColumns = new HashMap<String, String>();
	static {
		sortColumns.put("id", "F.FOLIO_ID");
		sortColumns.put("name", "F.NAME");
		sortColumns.put("key", "F.FOLIO_KEY");
		sortColumns.put("score", "F.SCORE");
		sortColumns.put("assignee", "F.ASSIGNEE");
		sortColumns.put("timestamp", "F.TIMESTAMP");
		sortColumns.put("dueTimestamp", "F.DUE_TIMESTAMP");
	}

	/**
	 * Builds the mapper for folio rows. conn, queryParms and isSummary are captured, so every row
	 * of a query is read with the same augment choice and its extra reads run on the caller's
	 * connection.
	 */
	private static Row<Folio> row(final Connection conn, final MultivaluedMap<String, String> queryParms, final boolean isSummary) {
		return new Row<Folio>() {
			public Folio read(ResultSet rs) throws SQLException, DAOException, DAOInputException {
				String augment = first(queryParms, "augment");
				Folio folio = new Folio();
				folio.setId(rs.getLong(1));
				folio.setName(rs.getString(2));
				folio.setDescription(rs.getString(3));
				folio.setKey(rs.getString(4));
				folio.setScore(rs.getBigDecimal(5));
				// When VALUE_STEREOTYPE is null the folio gets no Value at all, not one with a
				// null stereotype.
				if (rs.getString(6) != null) {
					Value value = new Value();
					value.setStereotype(rs.getString(6), StereotypeLookupType.FRAUD_ASSESSMENT_VALUE);
					folio.setValue(value);
				}
				folio.setContext(lookup(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, rs.getLong(7)));
				// full holds only when no augment is given and the read is not a summary. For
				// example, augment State.Full on a summary read gives full false but still reads
				// the state with its properties, while augment NONE reads neither.
				boolean full = augment == null && !isSummary;
				folio.setState(StateDAO.read(conn, getLong(rs, "FOLIO_STATE_ID"), "State.Full".equals(augment) || full));
				folio.setPriority(lookup(conn, StereotypeLookupType.FOLIO_PRIORITY_TYPE, getLong(rs, "FOLIO_PRIORITY_TYPE_ID")));
				// The basket is read with false whatever augment says.
				folio.setBasket(BasketDAO.read(conn, getLong(rs, "INBASKET_ID"), false));
				folio.setAssignee(rs.getString(11));
				folio.setLockedBy(rs.getString(12));
				folio.setLockedTimestamp(rs.getTimestamp(13));
				folio.setDueTimestamp(rs.getTimestamp(14));
				Timestamp timestamp = rs.getTimestamp(15);
				// The timestamp is returned as Instant text (ISO-8601 in UTC, ending in Z) and
				// stays null when the column is null.
				folio.setTimestamp(timestamp == null ? null : timestamp.toInstant().toString());
				// getObject with Boolean.class keeps SQL NULL as null, where getBoolean would give
				// false.
				folio.setManuallyCreated(rs.getObject(16, Boolean.class));
				folio.setConfidential(rs.getObject(17, Boolean.class));

				// Related objects are read on a full read or whenever relatedObjects=true (case
				// ignored), so a summary or augmented read can still ask for them. They come
				// ordered by object type id, then object id.
				if (full || "true".equalsIgnoreCase(first(queryParms, "relatedObjects"))) {
					folio.setRelateddObjects(query(conn, RelatedObjectDAO.SELECT + " FROM CFFOLIO.FOLIO_RELATED_OBJECT R WHERE R.FOLIO_ID = ?"
							+ " ORDER BY R.OBJECT_TYPE_ID, R.OBJECT_ID", params(folio.getId()), RelatedObjectDAO.row(conn)));
				}
				if (full) {
					// Only full reads run the further queries in augment.
					augment(conn, folio, queryParms);
				}
				return folio;
			}
		};
	}

	/**
	 * Adds what belongs to the folio for a full read.
	 */
	private static void augment(Connection conn, Folio folio, MultivaluedMap<String, String> queryParms)
			throws SQLException, DAOException, DAOInputException {
		Long id = folio.getId();
		// role drives note visibility and the actions; a null role means all notes and no actions.
		String role = first(queryParms, "role");
		folio.setProperties(PropertyDAOFactory.getFolioPropertyDAO().getAll(conn, id));
		// With role null, NoteDAO.getAll applies no type filter, so every note of the folio is
		// returned.
		folio.setNotes(NoteDAO.getAll(conn, id, role, Note.class));
		folio.setRelationships(RelationshipDAO.getAll(conn, id));
		// Value assessments come in id order.
		folio.setValueAssessments(query(conn, ValueAssessmentDAO.SELECT + " FROM CFFOLIO.FOLIO_VALUE_ASSESSMENT V WHERE V.FOLIO_ID = ?"
				+ " ORDER BY V.FOLIO_VALUE_ASSESSMENT_ID", params(id), ValueAssessmentDAO.ROW));
		folio.setDocumentReferences(DocumentReferenceDAO.getAll(conn, id, com.ibm.fci.dao.folio.pojo.DocumentReference.class));
		folio.setAssignments(AssignmentDAO.getByFolio(conn, id));
		// The two calls differ only in their fifth flag. The actions from the call with false come
		// first in the list, followed by those from the call with true.
		if (role != null) {
			List<Action> actions = new ArrayList<Action>(ActionDAO.getAuthorizedActions(conn, java.util.Arrays.asList(id), role, true, true, false, true));
			actions.addAll(ActionDAO.getAuthorizedActions(conn, java.util.Arrays.asList(id), role, true, true, true, true));
			folio.setActions(actions);
		}
		// This runs after setRelationships because it walks the relationships just read. Each
		// related folio adds one notes query and one document reference query.
		if ("true".equalsIgnoreCase(first(queryParms, "relatedNotes"))) {
			for (Relationship relationship : folio.getRelationships()) {
				// Picks the other end of the relationship: for folio 5, a relationship with source
				// 5 and target 9 and one with source 9 and target 5 both yield 9.
				Long relatedId = id.equals(relationship.getSourceFolioId()) ? relationship.getTargetFolioId() : relationship.getSourceFolioId();
				// Related notes use the same role filter as the folio's own notes.
				for (RelatedNote note : NoteDAO.getAll(conn, relatedId, role, RelatedNote.class)) {
					folio.addRelatedNote(note);
				}
				for (RelatedDocumentReference reference : DocumentReferenceDAO.getAll(conn, relatedId, RelatedDocumentReference.class)) {
					folio.addRelatedDocumentReference(reference);
				}
			}
		}
	}

	/**
	 * Creates the folio with its properties, notes, related objects and value assessments. Context,
	 * state, priority and basket are given by id or stereotype, and the ids found are set on them;
	 * without a state the folio starts in the initial state of its context. Returns the new id.
	 */
	@Override
	public Long create(final Folio pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The context must resolve before anything else, because its id is needed to find
				// the initial state. When resolveId yields null, the create stops with
				// INVALID_OBJECT_REQUEST naming context.
				Long contextId = resolveId(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, pojo.getContext());
				if (contextId == null) {
					throw new DAOInputException(CFReason.INVALID_OBJECT_REQUEST, "context");
				}
				// Without a state, the context's additional data is taken as the stereotype of its
				// initial state and written onto the given pojo, so the caller sees the chosen
				// state. When the context has no additional data, the state stays null.
				if (pojo.getState() == null) {
					GenericTypePOJO context = GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, contextId);
					if (context.getAdditionalData() != null) {
						State state = new State();
						state.setStereotype(context.getAdditionalData());
						pojo.setState(state);
					}
				}
				Long stateId = TransitionDAO.stateId(conn, pojo.getState());
				Long priorityId = resolveId(conn, StereotypeLookupType.FOLIO_PRIORITY_TYPE, pojo.getPriority());
				Long basketId = TransitionDAO.basketId(conn, pojo.getBasket());
				// The folio row goes in first because every dependent row below needs the id that
				// insert returns. LOCKED_BY, LOCKED_TIMESTAMP and TIMESTAMP are not written here.
				Long id = insert(conn, "INSERT INTO CFFOLIO.FOLIO (NAME, DESCRIPTION, FOLIO_KEY, SCORE, VALUE_STEREOTYPE, CONTEXT_ID, FOLIO_STATE_ID,"
						+ " FOLIO_PRIORITY_TYPE_ID, INBASKET_ID, ASSIGNEE, DUE_TIMESTAMP, IS_MANUALLY_CREATED, IS_CONFIDENTIAL)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params(pojo.getName(), pojo.getDescription(), pojo.getKey(), pojo.getScore(),
								pojo.getValue() == null ? null : pojo.getValue().getStereotype(), contextId, stateId, priorityId, basketId,
								pojo.getAssignee(), pojo.getDueTimestamp(), pojo.isManuallyCreated(), pojo.isConfidential()));
				// Properties are inserted, not upserted, so a type listed twice in the pojo
				// reaches the insert twice.
				if (pojo.getProperties() != null) {
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getFolioPropertyDAO().create(conn, id, property);
					}
				}
				if (pojo.getNotes() != null) {
					for (Note note : pojo.getNotes()) {
						// Each note is tied to the new folio and gets its new id written back onto
						// the pojo.
						note.setFolioId(id);
						note.setId(NoteDAO.create(conn, note));
					}
				}
				// Related objects get the folio id, but no id of their own is written back to
				// them.
				if (pojo.getRelatedObjects() != null) {
					for (RelatedObject relatedObject : pojo.getRelatedObjects()) {
						relatedObject.setFolioId(id);
						RelatedObjectDAO.create(conn, relatedObject);
					}
				}
				if (pojo.getValueAssessments() != null) {
					for (ValueAssessment valueAssessment : pojo.getValueAssessments()) {
						valueAssessment.setFolioId(id);
						// Value assessments, like notes, get their new id set back on the pojo.
						valueAssessment.setId(ValueAssessmentDAO.create(conn, valueAssessment));
					}
				}
				return id;
			}
		});
	}

	@Override
	public Folio get(final Long id, final MultivaluedMap<String, String> queryParms, final boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<Folio>() {
			public Folio run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// An empty result becomes the not-found error instead of null; otherwise the first
				// row is returned.
				List<Folio> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO F WHERE F.FOLIO_ID = ?", params(id), row(conn, queryParms, isSummary));
				if (found.isEmpty()) {
					throw notFound(id);
				}
				return found.get(0);
			}
		});
	}

	/**
	 * The folio's own columns only (augment NONE).
	 */
	public Folio getNoAugment(Long id, boolean isSummary, UUID transactionId) throws DAOException, DAOInputException {
		// With augment set, row computes full as false, so isSummary has no effect here. Only the
		// folio's own columns are read, with its context, priority, basket and a state without
		// properties.
		MultivaluedMap<String, String> queryParms = new com.ibm.fci.dao.generic.CFMultivaluedMap<String, String>();
		queryParms.add("augment", "NONE");
		return get(id, queryParms, isSummary, transactionId);
	}

	/**
	 * Sets the fields the folio gives (name, description, key, score, value, context, state,
	 * priority, basket, assignee, due time; confidential when true) and the time of the change.
	 * Unless the query parameter ignoreProps is true, the given properties are set too (added when
	 * the folio does not have them).
	 */
	@Override
	public void update(final Long id, final Folio pojo, final MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Each COALESCE keeps the stored value when its parameter is null, so only the
				// fields the pojo sets change. A context, state, priority or basket that resolves
				// to null also leaves its column as it is. Confidential is passed as TRUE or null,
				// so this statement can set the flag but a false value leaves it unchanged. Zero
				// changed rows means no folio has the id.
				if (update(conn, "UPDATE CFFOLIO.FOLIO SET NAME = COALESCE(?, NAME), DESCRIPTION = COALESCE(?, DESCRIPTION),"
						+ " FOLIO_KEY = COALESCE(?, FOLIO_KEY), SCORE = COALESCE(?, SCORE), VALUE_STEREOTYPE = COALESCE(?, VALUE_STEREOTYPE),"
						+ " CONTEXT_ID = COALESCE(?, CONTEXT_ID), FOLIO_STATE_ID = COALESCE(?, FOLIO_STATE_ID),"
						+ " FOLIO_PRIORITY_TYPE_ID = COALESCE(?, FOLIO_PRIORITY_TYPE_ID), INBASKET_ID = COALESCE(?, INBASKET_ID),"
						+ " ASSIGNEE = COALESCE(?, ASSIGNEE), DUE_TIMESTAMP = COALESCE(?, DUE_TIMESTAMP), IS_CONFIDENTIAL = COALESCE(?, IS_CONFIDENTIAL),"
						+ " TIMESTAMP = CURRENT_TIMESTAMP WHERE FOLIO_ID = ?", params(pojo.getName(), pojo.getDescription(), pojo.getKey(),
								pojo.getScore(), pojo.getValue() == null ? null : pojo.getValue().getStereotype(),
								resolveId(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, pojo.getContext()), TransitionDAO.stateId(conn, pojo.getState()),
								resolveId(conn, StereotypeLookupType.FOLIO_PRIORITY_TYPE, pojo.getPriority()), TransitionDAO.basketId(conn, pojo.getBasket()), pojo.getAssignee(),
								pojo.getDueTimestamp(), pojo.isConfidential() ? Boolean.TRUE : null, id)) == 0) {
					throw notFound(id);
				}
				// Properties are upserted after the folio row is updated, and only when
				// ignoreProps is not true (case ignored) and the pojo carries a list. Properties
				// the folio has but the list lacks are kept.
				if (!"true".equalsIgnoreCase(first(queryParms, "ignoreProps")) && pojo.getProperties() != null) {
					for (Property property : pojo.getProperties()) {
						PropertyDAOFactory.getFolioPropertyDAO().upsert(conn, id, property);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Records that the folio changed now.
	 */
	public void updateTimestamp(final Long id, UUID transactionId) throws DAOException, DAOInputException {
		execute("updateTimestamp", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Zero changed rows means the id names no folio.
				if (update(conn, "UPDATE CFFOLIO.FOLIO SET TIMESTAMP = CURRENT_TIMESTAMP WHERE FOLIO_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Deletes the folio and everything that belongs to it.
	 */
	@Override
	public void delete(final Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Dependent rows are removed before the folio row, so none is left referring to a
				// folio that no longer exists.
				for (String table : new String[] { "CFFOLIO.FOLIO_PROPERTY", "CFFOLIO.FOLIO_NOTE", "CFFOLIO.FOLIO_RELATED_OBJECT",
						"CFFOLIO.FOLIO_VALUE_ASSESSMENT", "CFFOLIO.FOLIO_DOCUMENT_REFERENCE", "CFFOLIO.ASSIGNMENT" }) {
					update(conn, "DELETE FROM " + table + " WHERE FOLIO_ID = ?", params(id));
				}
				// Relationship properties go before the relationships because this subquery finds
				// them through the relationship rows. The folio may be either end of a
				// relationship.
				update(conn, "DELETE FROM CFFOLIO.FOLIO_RELATIONSHIP_PROPERTY WHERE FOLIO_RELATIONSHIP_ID IN (SELECT FOLIO_RELATIONSHIP_ID"
						+ " FROM CFFOLIO.FOLIO_RELATIONSHIP WHERE SOURCE_FOLIO_ID = ? OR TARGET_FOLIO_ID = ?)", params(id, id));
				update(conn, "DELETE FROM CFFOLIO.FOLIO_RELATIONSHIP WHERE SOURCE_FOLIO_ID = ? OR TARGET_FOLIO_ID = ?", params(id, id));
				// Only the folio delete decides not-found; the earlier deletes may remove nothing.
				// All these statements run in one execute call, on one connection.
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO WHERE FOLIO_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Folios by id, context, state, priority, name, key, assignee, lock holder and basket (query
	 * parameters id, contextId, stateId, priorityId, name, key, assignee, lockedBy, basketId; the
	 * list parameters match any of their values).
	 */
	@Override
	public SearchResponse<Folio> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, final boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<Folio>>() {
			public SearchResponse<Folio> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Each addCondition call fills where and params side by side, so the placeholders
				// and their values keep the same order. The boolean is true for the id columns and
				// false for the text ones.
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				addCondition(where, params, queryParms, "id", "F.FOLIO_ID", true);
				addCondition(where, params, queryParms, "contextId", "F.CONTEXT_ID", true);
				addCondition(where, params, queryParms, "stateId", "F.FOLIO_STATE_ID", true);
				addCondition(where, params, queryParms, "priorityId", "F.FOLIO_PRIORITY_TYPE_ID", true);
				addCondition(where, params, queryParms, "name", "F.NAME", false);
				addCondition(where, params, queryParms, "key", "F.FOLIO_KEY", false);
				addCondition(where, params, queryParms, "assignee", "F.ASSIGNEE", false);
				addCondition(where, params, queryParms, "lockedBy", "F.LOCKED_BY", false);
				addCondition(where, params, queryParms, "basketId", "F.INBASKET_ID", true);
				// Rows go through the same mapper as get, so query parameters such as augment,
				// role or relatedNotes also shape every folio in the results.
				return search(conn, SELECT, "CFFOLIO.FOLIO F", where, params, request, orderBy(request, sortColumns, "F.FOLIO_ID"),
						row(conn, queryParms, isSummary));
			}
		});
	}
}
