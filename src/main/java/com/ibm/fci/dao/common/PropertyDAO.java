/*
 * Reads and writes typed name/value properties attached to an object. PropertyType supplies the
 * property table, its type lookup table, the key columns and the type column, so the same SQL
 * builders serve several property tables. upsert reads the current rows through getAll and matches
 * incoming properties to existing ones by type stereotype. It deletes the unmatched existing rows,
 * updates the matched ones and inserts the rest. Each property passed to the insert/update path is
 * first checked by validate against its declared form, and all statements run on a caller-supplied
 * connection that is never committed or closed here.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.EnumLookupType;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.Properties;
import com.ibm.fci.dao.common.pojo.Property;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * This class provides generic interface for property CRUD
 */
public class PropertyDAO {

	/**
	 * Get all properties
	 * @param conn Database connection object
	 * @param lookupType
	 * @param id object id
	 * @return Properties, or null if none were found
	 * @throws DAOException
	 */
	public static Properties getAll(Connection conn, PropertyType lookupType, Long... id) throws DAOException
	{
		final String method = "getAll";
		
		if (_logger.isLoggable(Level.FINER))
		{
			_logger.entering(CLS, method, new Object[] {lookupType, id});
		}
		
		// The caller must have auto-commit disabled on conn before this read runs.
		DBManager.checkAutoCommitDisabled(conn);
		
		Properties properties = new Properties();
		String query = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		try
		{
			StringBuilder sb = new StringBuilder(250);
			// With two ids the filter becomes WHERE (key columns) =(?,?), so getTypePrimaryKey
			// must name as many columns as ids are passed, in the same order.
			sb.append("SELECT VALUE, T.STEREOTYPE, F.STEREOTYPE FROM ")
				.append(lookupType.getTableName())
				.append(" P INNER JOIN ")
				.append(lookupType.getLookupType().getTable())
				.append(" T ON P.")
				.append(lookupType.getTypeColumn())
				.append(" = T. ")
				.append(lookupType.getTypeColumn())
				.append(" INNER JOIN CFFACT.PROPERTY_FORM F ON T.PROPERTY_FORM_ID = F.PROPERTY_FORM_ID ")
				.append(" WHERE (")
				.append(lookupType.getTypePrimaryKey())
				.append(") =(?");
			
			// The loop starts at 1 because the first placeholder is already part of the clause
			// above.
			for (int i = 1; i < id.length; i++)
				sb.append(",?");

			sb.append(")");

			query = sb.toString();
			

			prepStmt = conn.prepareStatement(query);
			int pos = 1;
			for (Long idx : id)
			{
				// Each id must be non-null, since unboxing a null Long for setLong throws
				// NullPointerException.
				prepStmt.setLong(pos++, idx);
			}
			rs = prepStmt.executeQuery();
			while (rs.next())
			{
				// Columns are read by position in SELECT order: value, type stereotype, then form
				// stereotype.
				pos = 1;
				Property prop =  new Property();
				prop.setValue(DBManager.getString(rs, pos++));
				Stereotype st = new Stereotype(lookupType.getLookupType());
				st.setValue(DBManager.getString(rs, pos++));
				prop.setType(st);
				
				prop.setForm(DBManager.getString(rs, pos++));
				properties.addProperty(prop);
			}
		}
		catch (SQLException sqlE)
		{
			Utils.logException(_logger, CLS, method, query, sqlE);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.close(rs);
			DBManager.close(prepStmt);
		}

		List<Property> palist = properties.getProperty();
		// No rows give null rather than an empty Properties, so callers must check for null, as
		// upsert does.
		Properties result = palist != null && palist.size() > 0 ? properties : null;
		
		_logger.exiting(CLS, method, result);
		return result;
	}
	
	/**
	 * Upsert Properties
	 * @param conn  Database connection object
	 * @param locale
	 * @param type
	 * @param properties
	 * @param id object id
	 * @throws DAOInputException User inputs are not valid
	 * @throws DAOException
	 */
	public static void upsert(Connection conn, ULocale locale, PropertyType type, Properties properties, Long... id)
			throws DAOInputException, DAOException
	{
		final String method = "upsert";
		
		if (_logger.isLoggable(Level.FINER))
		{
			_logger.entering(CLS, method, new Object[] {conn, locale, type, properties, id});
		}

		// Retrieve all the existing properties for the current table and object id(s)
		Properties existing = getAll(conn, type, id);
		
		// With no existing rows a fresh list is used, so the iterator removals below always work
		// on a modifiable list.
		List<Property> existingProperties = existing != null ?
				existing.getProperty() : new ArrayList<Property>();

		List<Property> newProperties = new ArrayList<Property>();
		List<Property> updatedProperties = new ArrayList<Property>();
		
		// Cross off the existing properties that match, collect what to insert and update,
		// and delete what remains from the DB.
		if (properties != null && properties.getProperty() != null)
		{
			// Example: existing types A and B, incoming A and C: A goes to the update list, C to
			// the insert list, and B is left over and deleted. Each existing entry is crossed off
			// once, so a second incoming A finds no match and is inserted.
			for (Property property : properties.getProperty())
			{
				Iterator<Property> propIter = existingProperties.iterator();
				boolean found = false;
				
				while (propIter.hasNext())
				{
					Property ep = propIter.next();
					// Match on the property type, not on the property id
					if (property.getType() != null && ep.getType().getValue().equals(property.getType().getValue()))
					{
						updatedProperties.add(property);
						propIter.remove();
						found = true;
						break;  // break prop loop
					}
				}
				if (!found)
				{
					newProperties.add(property);
				}
			}
		}
		
		// When properties or its list is null, nothing is crossed off, so every existing property
		// of the object is deleted.
		for (Property property : existingProperties)
		{
			delete(conn, locale, type, property, id);
		}
		
		// Updates run before inserts, and each call prepares its own statement; an empty list
		// makes either call a no-op.
		upsert(conn, locale, type, updatedProperties, true, id);
		upsert(conn, locale, type, newProperties, false, id);
		
		_logger.exiting(CLS, method);
	}

	
	/**
	 * Upsert Property List
	 * @param conn  Database connection object
	 * @param locale G11N locale object
	 * @param type
	 * @param properties Property List
	 * @param update true: update, false: insert
	 * @param id object id(s)
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	private static void upsert(Connection conn, ULocale locale, PropertyType type,
			List<Property> properties, boolean update, Long... id) throws DAOInputException, DAOException
	{
		final String method = "upsert";
		
		if (_logger.isLoggable(Level.FINER))
		{
			_logger.entering(CLS, method, new Object[] {conn, locale, type, properties, Boolean.valueOf(update), id});
		}
		
		// An empty or null list prepares no statement at all.
		if (properties != null && properties.size() > 0)
		{
			int idCount = id.length;

			String query = null;
			StringBuilder sb = new StringBuilder(400);
			PreparedStatement stmnt = null;

			try
			{
				// Query string
				sb = new StringBuilder(400);

				// For one id the update reads UPDATE table SET (VALUE) = (?) WHERE (key, type
				// column) = (?, ?), and the insert reads VALUES(?, ?, ?). Either form has idCount
				// + 2 placeholders: value, ids, then type id.
				if (update)
				{
					sb.append("UPDATE ");
					sb.append(type.getTableName());
					sb.append(" SET (VALUE) = (?) WHERE (");
					sb.append(type.getTypePrimaryKey());
					sb.append(", ");
					sb.append(type.getTypeColumn());
					sb.append(") = (?");
					for (int i=1; i<idCount; i++)
					{
						sb.append(",?");
					}

					sb.append(", ?)");
				}
				else
				{
					sb.append("INSERT INTO ");
					sb.append(type.getTableName());
					sb.append(" (VALUE, ");
					sb.append(type.getTypePrimaryKey());
					sb.append(", ");
					sb.append(type.getTypeColumn());
					sb.append(") VALUES(? ");
					for (int i=1; i<idCount; i++)
					{
						sb.append(",?");
					}

					sb.append(", ?, ?)");
				}
	
				query = sb.toString();
				_logger.fine(query);
				stmnt = conn.prepareStatement(query);
				
				for (Property property : properties)
				{
					// Null entries in the list are skipped without error.
					if (property != null)
					{
						// A property that fails validation throws before its own row is written,
						// but rows for earlier properties in the list have already been executed
						// on this connection.
						validate(conn, locale, type, property);

						Long typeId = null;
						// validate has already rejected a missing type, so this branch resolves
						// typeId from the type lookup table or throws UNKNOWN_STEREOTYPE.
						if (property.getType() != null)
						{
							GenericTypePOJO propertyTypePOJO = GenericTypeDAO.getByStereotype(conn, type.getLookupType(), property.getType().getValue());
		
							if (propertyTypePOJO == null)
							{
								throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] {property.getType(), type.getLookupType().getTable()});
							}
							typeId = propertyTypePOJO.getId();
						}
						// Binding order (value, each id, type id) matches the placeholder order of
						// both the UPDATE and the INSERT text.
						int pos = 1;
						DBManager.setString(stmnt, pos++, property.getValue());
						for (Long idx : id)
						{
							DBManager.setLong(stmnt, pos++, idx);
						}
						DBManager.setLong(stmnt, pos++, typeId);
						stmnt.executeUpdate();
					}
				}
			}
			catch (SQLDataException sqlE)
			{
				Utils.logException(_logger, CLS, method, query, sqlE);
				throw new DAOInputException(
						CFReason.DATABASE_INPUT_TOO_LARGE_ERROR,
						new Object[] { OBJECT_TYPE_STRING });
			}
			catch (SQLIntegrityConstraintViolationException sqlE)
			{
				Utils.logException(_logger, CLS, method, query, sqlE);
				throw new DAOInputException(
						CFReason.DATABASE_CONSTRAINT_VIOLATION,
						new Object[] { OBJECT_TYPE_STRING });
			}
			catch (SQLException sqlE)
			{
				Utils.logException(_logger, CLS, method, query, sqlE);
				throw new DAOException(CFReason.DATABASE_ERROR);
			}
			finally
			{
				DBManager.close(stmnt);
			}
		}
		_logger.exiting(CLS, method);
	}
	

	/**
	 * Delete Property
	 * @param conn Database connection object
	 * @param locale
	 * @param type
	 * @param property
	 * @param id object id(s)
	 * @throws DAOInputException
	 * @throws DAOException
	 */
	private static void delete(Connection conn, ULocale locale, PropertyType type,
			Property property, Long... id) throws DAOInputException, DAOException
	{
		final String method = "delete";
		if (_logger.isLoggable(Level.FINER))
		{
			_logger.entering(CLS, method, new Object[] {conn, locale, type, property, id});
		}
		
		int idCount = id.length;

		String query = null;
		StringBuilder sb = new StringBuilder(400);
		PreparedStatement stmnt = null;

		try
		{
			// Query string
			sb = new StringBuilder(400);

			// For one id this reads DELETE FROM table WHERE (key, type column) = (?,?), removing
			// every row of that type for the object.
			sb.append("DELETE FROM  ");
			sb.append(type.getTableName());
			sb.append(" WHERE (");
			sb.append(type.getTypePrimaryKey());
			sb.append(", ");
			sb.append(type.getTypeColumn());
			sb.append(") = (?");
			for (int i=1; i<idCount; i++)
			{
				sb.append(",?");
			}
				sb.append(",?)");
			query = sb.toString();
			_logger.fine(query);
			stmnt = conn.prepareStatement(query);
			Long typeId = null;
			
			// Delete does not call validate; its properties come from getAll, so their type
			// stereotypes were read from the database.
			if (property.getType() != null)
			{
				GenericTypePOJO propertyTypePOJO = GenericTypeDAO.getByStereotype(conn, type.getLookupType(), property.getType().getValue());

				if (propertyTypePOJO == null)
				{
					throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] {property.getType(), type.getLookupType().getTable()});
				}
				typeId = propertyTypePOJO.getId();
			}

			int pos = 1;
			
			for (Long idx : id)
			{
				DBManager.setLong(stmnt, pos++, idx);
			}
			DBManager.setLong(stmnt, pos++, typeId);
			stmnt.executeUpdate();
		}
		catch (SQLIntegrityConstraintViolationException sqlE)
		{
			Utils.logException(_logger, CLS, method, query, sqlE);
			// Unlike the insert/update path, the object type message argument is localized through
			// G11NUtils with the caller's locale.
			throw new DAOInputException(
					CFReason.DATABASE_CONSTRAINT_VIOLATION,
					new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		}
		catch (SQLException sqlE)
		{
			Utils.logException(_logger, CLS, method, query, sqlE);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			DBManager.close(stmnt);
		}
		_logger.exiting(CLS, method);
	}

	/**
	 * Checks whether the property is valid or not.
	 * @param conn Database connection object
	 * @param locale
	 * @param propertyType
	 * @param property
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	public static void validate(Connection conn, ULocale locale, PropertyType propertyType,
			Property property) throws DAOException, DAOInputException
	{
		final String _method = "validate";
		
		if (_logger.isLoggable(Level.FINER))
		{
			_logger.entering(CLS, _method, new Object[] {conn, locale, propertyType, property});
		}
		
		// A null type, or a type whose value is null or blank, is rejected before any lookup.
		if (property.getType() == null || StringUtils.isBlank(property.getType().getValue()))
		{
			throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE,
					new Object[] {(property.getType() == null ? null : property.getType().getValue()),
							propertyType.getLookupType().getTable()});
		}

		// The property type must be defined in the lookup table; its form decides which value
		// check runs below.
		GenericTypePOJO defType = PropertyTypeDAO.get(conn, null, propertyType.getLookupType(), property.getType().getValue());

		if (defType == null)
			throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE,
					new Object[] {property.getType().getValue(), propertyType.getLookupType().getTable()});

		// A null value skips every form check, and a form not listed below is accepted without
		// checking.
		if (property.getValue() != null)
		{
			String form = defType.getForm();
			
			if ("datetime".equals(form))
			{
				try
				{
					// datetime values must parse as ISO format; the parse failure becomes the
					// cause of the validation error.
					StringUtils.convertFromISOFormat("value", property.getValue());
				}
				catch (CFException cfE)
				{
					DAOInputException daoE = new DAOInputException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
							new Object[] {property.getValue(), property.getType().getValue(), defType.getForm()});
					daoE.initCause(cfE);
					throw daoE;
				}
			}
			else if ("float".equals(form))
			{
				try
				{
					// Float.parseFloat also accepts values such as "1e3", "NaN" and "Infinity".
					Float.parseFloat(property.getValue());
				}
				catch (NumberFormatException nfe)
				{
					DAOInputException daoE = new DAOInputException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
							new Object[] {property.getValue(), property.getType().getValue(), defType.getForm()});
					daoE.initCause(nfe);
					throw daoE;
				}
			}
			else if ("integer".equals(form))
			{
				try
				{
					// Integer.parseInt rejects "3.0" and anything outside int range, such as
					// "2147483648".
					Integer.parseInt(property.getValue());
				}
				catch (NumberFormatException nfe)
				{
					DAOInputException daoE = new DAOInputException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
							new Object[] {property.getValue(), property.getType().getValue(), defType.getForm()});
					daoE.initCause(nfe);
					throw daoE;
				}
			}
			else if ("boolean".equals(form))
			{
				// Booleans are stored as "1" or "0" only; "true" and "false" are rejected.
				if (!"1".equals(property.getValue()) && !"0".equals(property.getValue()))
				{
					throw new DAOInputException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
							new Object[] {property.getValue(), property.getType().getValue(), defType.getForm()});
				}
			} else if ("enum".equals(form))
			{
				// An enum form needs an enum table; the value must then match a stereotype in that
				// table, whose key column is ENUM_ID.
				if (defType.getEnumTableName() == null)
				{
					throw new DAOInputException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
							new Object[] {property.getValue(), property.getType().getValue(), defType.getForm()});
				}
				
		        GenericTypePOJO value = GenericTypeDAO.getByStereotype(conn, new EnumLookupType(defType.getEnumTableName(), "ENUM_ID"),
		        		property.getValue());

		        if (value == null)
		        {
		        	throw new DAOInputException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
							new Object[] {property.getValue(), property.getType().getValue(), defType.getForm()});
		        }
			}
			else if ("url".equals(form))
			{
				try
				{
					JSONArtifact art = JSON.parse(property.getValue());
					URL validUrl = null;
					if (art instanceof JSONObject)
					{
						JSONObject obj = (JSONObject)art;
						if (obj.containsKey("url"))
						{
							URL url = new URL((String)obj.get("url"));
							if (!StringUtils.isBlank(url.getProtocol()) &&
								!StringUtils.isBlank(url.getHost()))
							{
								validUrl = url;
							}
						}
					}
					
					if (validUrl == null)
					{
						throw new DAOInputException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
								new Object[] {property.getValue(), property.getType().getValue(), defType.getForm()});
					}
				}
				catch (DAOInputException e)
				{
					throw e;
				}
				catch (Throwable t)
				{
					DAOInputException daoE = new DAOInputException(CFReason.PROPERTY_FORM_VALIDATION_ERROR,
							new Object[] {property.getValue(), property.getType().getValue(), defType.getForm()});
					daoE.initCause(t);
					throw daoE;
				}
			}
		}
		
		_logger.exiting(CLS, _method);
	}

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nAll Rights Reserved\n\n";

	private static final String CLS = PropertyDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PropertyDAO.class
			.getPackage().getName());

	/**
	 * Message key for the object type argument of the constraint and size errors; upsert passes it
	 * as is, while delete localizes it.
	 */
	private static final String OBJECT_TYPE_STRING="OBJECT_TYPE_PROPERTY";
}
