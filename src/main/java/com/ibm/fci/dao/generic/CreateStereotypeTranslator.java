/*
 * Extends the lookup-only translator so that a stereotype with no row in its type table gets one
 * inserted on the caller's connection, and its generated id is returned. Lookups still go through
 * the parent's getId, which calls notFound only on a miss. notFound checks that the table may be
 * changed and that the stereotype is valid, resolves the form for property type tables, builds the
 * INSERT and reads back the generated key. The UUID overload takes its connection from
 * TransactionManager, so the insert is committed or rolled back with the rest of that transaction.
 */
package com.ibm.fci.dao.generic;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Translates stereotypes and adds the types that do not exist yet: a new row takes the stereotype,
 * the name (the stereotype when none is given) and the description; a new property type also takes
 * its form (string when none is given).
 */
public class CreateStereotypeTranslator extends UpdateStereotypeTranslator {

	private static final String CLS = CreateStereotypeTranslator.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(CreateStereotypeTranslator.class.getPackage().getName());

	private static final String DEFAULT_FORM = "string";

	/**
	 * As getIdFromStereotype(type, stereotype, Connection), on the connection of the transaction.
	 */
	public Long getIdFromStereotype(StereotypeLookupType type, String stereotype, UUID transactionId) throws DAOException, DAOInputException {
		// TransactionManager.getConnection throws DAOException for a null or already ended
		// transaction id, so that case fails before any lookup runs.
		return getIdFromStereotype(type, stereotype, TransactionManager.getInstance().getConnection(transactionId));
	}

	/**
	 * Replaces the parent's unknown-stereotype error with an insert. The parent calls this only
	 * after GenericTypeDAO.getByStereotype found no row.
	 */
	@Override
	protected Long notFound(StereotypeLookupType type, String stereotype, String name, String description, String form, Connection conn)
			throws DAOException, DAOInputException {
		final String methodName = "notFound";
		_logger.entering(CLS, methodName, new Object[] { type, stereotype, name, description, form });

		// These checks run before any statement that changes data, so a refused table or
		// stereotype leaves the tables untouched.
		if (!type.isModifiable()) {
			throw new DAOInputException(CFReason.TABLE_NOT_MODIFIABLE, type.getTable());
		}
		// The length is measured after trimming, and the trimmed value is what gets stored, so a
		// three-character stereotype padded with spaces counts as three characters.
		if (StringUtils.isBlank(stereotype) || stereotype.trim().length() > CFConstants.STEREOTYPE_MAX_LENGTH) {
			throw new DAOInputException(CFReason.STEREOTYPE_NOT_VALID, stereotype);
		}

		// The property type tables hold the form of their values as well.
		Long formId = null;
		if (StereotypeLookupType.Constants.PROPERTY_TYPE_DAO_CLASS.equals(type.getDelegator())) {
			// A null form means string. An unknown form is an input error rather than a new form
			// row, because forms are read with GenericTypeDAO directly and not through notFound.
			String formStereotype = form == null ? DEFAULT_FORM : form;
			GenericTypePOJO formType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.PROPERTY_FORM, formStereotype);
			if (formType == null) {
				throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, formStereotype, StereotypeLookupType.PROPERTY_FORM.getTable());
			}
			formId = formType.getId();
		}

		StringBuilder sb = new StringBuilder(200);
		sb.append("INSERT INTO ").append(type.getTable()).append(" (NAME, DESCRIPTION, STEREOTYPE");
		// Only the property type case adds PROPERTY_FORM_ID and a fourth placeholder, and the
		// binding below must follow this column order.
		sb.append(formId == null ? ") VALUES (?, ?, ?)" : ", PROPERTY_FORM_ID) VALUES (?, ?, ?, ?)");
		String query = sb.toString();

		Long id = null;
		PreparedStatement st = null;
		ResultSet rsKeys = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			int pos = 1;
			// A missing name falls back to the untrimmed stereotype. Name and description are cut
			// to their limits, so overlong text is shortened rather than rejected.
			DBManager.setString(st, pos++, StringUtils.truncate(name == null ? stereotype : name, CFConstants.NAME_MAX_LENGTH));
			DBManager.setString(st, pos++, StringUtils.truncate(description, CFConstants.DESCRIPTION_MAX_LENGTH));
			DBManager.setString(st, pos++, stereotype.trim());
			if (formId != null) {
				DBManager.setLong(st, pos++, formId);
			}
			st.executeUpdate();
			rsKeys = st.getGeneratedKeys();
			rsKeys.next();
			// The first column of the generated keys is taken as the new row's id.
			id = rsKeys.getLong(1);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			// The original SQLException goes to DBManager.checkAccessFailure before it is replaced
			// by a plain DATABASE_ERROR.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// Only the key set and the statement are closed here; the connection belongs to the
			// caller and stays open.
			DBManager.close(rsKeys);
			DBManager.close(st);
		}

		_logger.exiting(CLS, methodName, id);
		return id;
	}
}
