/*
 * Reads and writes in-baskets and their member lists. Each public method wraps its SQL in a Work
 * run by execute, so all statements of one call share the transaction's connection. Members live
 * in their own table keyed by basket id: create and update rewrite them whole through
 * writeMembers, delete removes them before the basket row, and get and search load them after the
 * basket rows through readMembers. read is static and package-visible so it can be called with a
 * connection already in hand.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The in-baskets folios are assigned to (CFFOLIO.INBASKET) with their members
 * (CFFOLIO.INBASKET_MEMBER).
 */
public class BasketDAO extends FolioBaseDAO<Basket> {

	/**
	 * ROW reads these columns by position, so their order must not change; ORDER is quoted because
	 * it is an SQL keyword.
	 */
	private static final String SELECT = "SELECT B.INBASKET_ID, B.NAME, B.DESCRIPTION, B.STEREOTYPE, B.\"ORDER\"";

	private static final Row<Basket> ROW = new Row<Basket>() {
		public Basket read(ResultSet rs) throws SQLException {
			Basket basket = new Basket();
			basket.setId(rs.getLong(1));
			basket.setName(rs.getString(2));
			basket.setDescription(rs.getString(3));
			basket.setStereotype(rs.getString(4));
			// The ORDER column is read as a string, while create parses the pojo's order to an
			// Integer before binding it.
			basket.setOrder(rs.getString(5));
			return basket;
		}
	};

	/**
	 * The basket with the given id and, when asked for, its members; null when there is none.
	 */
	static Basket read(Connection conn, Long id, boolean withMembers) throws SQLException, DAOException, DAOInputException {
		// A null id returns null without querying the database.
		if (id == null) {
			return null;
		}
		List<Basket> found = query(conn, SELECT + " FROM CFFOLIO.INBASKET B WHERE B.INBASKET_ID = ?", params(id), ROW);
		if (found.isEmpty()) {
			return null;
		}
		if (withMembers) {
			// Only the first match is kept, and only it gets its members.
			readMembers(conn, found.get(0));
		}
		return found.get(0);
	}

	private static void readMembers(Connection conn, Basket basket) throws SQLException, DAOException, DAOInputException {
		// Members come back sorted, so the list has the same order on every read.
		basket.setMembers(query(conn, "SELECT MEMBER FROM CFFOLIO.INBASKET_MEMBER WHERE INBASKET_ID = ? ORDER BY MEMBER", params(basket.getId()),
				new Row<String>() {
					public String read(ResultSet rs) throws SQLException {
						return rs.getString(1);
					}
				}));
	}

	/**
	 * Replaces the member list: every existing row for the basket is deleted, then one row is
	 * inserted per member. An empty list leaves the basket with no members.
	 */
	private static void writeMembers(Connection conn, Long id, List<String> members) throws SQLException {
		update(conn, "DELETE FROM CFFOLIO.INBASKET_MEMBER WHERE INBASKET_ID = ?", params(id));
		for (String member : members) {
			update(conn, "INSERT INTO CFFOLIO.INBASKET_MEMBER (INBASKET_ID, MEMBER) VALUES (?, ?)", params(id, member));
		}
	}

	@Override
	public Long create(final Basket pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException {
				// A null order is stored as null; otherwise the string is parsed to an Integer.
				Long id = insert(conn, "INSERT INTO CFFOLIO.INBASKET (NAME, DESCRIPTION, STEREOTYPE, \"ORDER\") VALUES (?, ?, ?, ?)",
						params(pojo.getName(), pojo.getDescription(), pojo.getStereotype(), pojo.getOrder() == null ? null : Integer.valueOf(pojo.getOrder())));
				// The generated key is written back into the pojo as well as returned.
				pojo.setId(id);
				// With null members no member rows are written; the basket insert and the member
				// rows use the same connection and transaction.
				if (pojo.getMembers() != null) {
					writeMembers(conn, id, pojo.getMembers());
				}
				return id;
			}
		});
	}

	@Override
	public Basket get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<Basket>() {
			public Basket run(Connection conn) throws SQLException, DAOException, DAOInputException {
				Basket basket = read(conn, id, true);
				if (basket == null) {
					// A missing basket is reported as a DAOInputException carrying the id, not as
					// a null result.
					throw notFound(id);
				}
				return basket;
			}
		});
	}

	/**
	 * Changes the name and description that are given; given members replace the basket's members.
	 */
	@Override
	public void update(final Long id, final Basket pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// COALESCE keeps the stored name or description when the pojo's value is null, so
				// only given fields change; stereotype and order are not updated here. A zero row
				// count means no basket has this id.
				if (update(conn, "UPDATE CFFOLIO.INBASKET SET NAME = COALESCE(?, NAME), DESCRIPTION = COALESCE(?, DESCRIPTION) WHERE INBASKET_ID = ?",
						params(pojo.getName(), pojo.getDescription(), id)) == 0) {
					throw notFound(id);
				}
				// Null members leaves the member list as it is; an empty list clears it.
				if (pojo.getMembers() != null) {
					writeMembers(conn, id, pojo.getMembers());
				}
				return null;
			}
		});
	}

	@Override
	public void delete(final Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Members are deleted first, so no member rows remain for a deleted basket. If the
				// basket does not exist, notFound follows and the failed transaction is rolled
				// back.
				update(conn, "DELETE FROM CFFOLIO.INBASKET_MEMBER WHERE INBASKET_ID = ?", params(id));
				if (update(conn, "DELETE FROM CFFOLIO.INBASKET WHERE INBASKET_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Baskets by name, stereotype and member (query parameters name, stereotype, member; a basket
	 * matches when any of the given members belongs to it), with their members.
	 */
	@Override
	public SearchResponse<Basket> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<Basket>>() {
			public SearchResponse<Basket> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// Name and stereotype match exactly: one value uses =, several use IN.
				addCondition(where, params, queryParms, "name", "B.NAME", false);
				addCondition(where, params, queryParms, "stereotype", "B.STEREOTYPE", false);
				StringBuilder memberWhere = new StringBuilder();
				// Member conditions are built separately so they can be wrapped in EXISTS. For
				// example, member=a&member=b gives EXISTS (... AND M.MEMBER IN (?, ?)), which
				// matches baskets holding a or b. The member values join the same params list
				// after name and stereotype, and the clause is appended last, so the parameter
				// order matches the SQL.
				addCondition(memberWhere, params, queryParms, "member", "M.MEMBER", false);
				if (memberWhere.length() > 0) {
					where.append(where.length() == 0 ? "" : " AND ").append("EXISTS (SELECT 1 FROM CFFOLIO.INBASKET_MEMBER M WHERE M.INBASKET_ID = B.INBASKET_ID AND ")
							.append(memberWhere).append(")");
				}
				// Results sort by order, then by id, which breaks ties so pages stay stable.
				SearchResponse<Basket> response = search(conn, SELECT, "CFFOLIO.INBASKET B", where, params, request, "B.\"ORDER\", B.INBASKET_ID", ROW);
				// Members are read with one query per basket on the returned page.
				for (Basket basket : response.getData()) {
					readMembers(conn, basket);
				}
				return response;
			}
		});
	}
}
