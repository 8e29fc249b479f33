/*
 * Reads and writes one organization row of CFFACT.ORGANIZATION, keyed by party id, and translates
 * between its columns and an Organization object. The organization type is stored as a numeric id
 * but exposed as a stereotype string, so both directions resolve it through GenericTypeDAO's
 * organization-type lookup on the same connection. Dates are ISO-format strings on the object and
 * timestamps in the table. Both methods use the caller's connection and neither commits nor closes
 * it.
 */
package com.ibm.fci.dao.party;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.party.pojo.Organization;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.logging.Level;

public class OrganizationDAO extends BaseDAO
{
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Corp Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
  private static final String CLS = OrganizationDAO.class.getName();
  private static final String PKG = OrganizationDAO.class.getPackage().getName();
  /**
   * The logger is obtained by package name, while CLS names this class in the entering and exiting
   * records.
   */
  private static final CFMLogger _logger = CFMLogger.getLogger(PKG);


  /**
   * Returns an empty Organization, not null, when no row matches the id; if several rows matched,
   * each would overwrite the fields and the last row would win.
   */
  public static Organization get(final Connection conn, final long id) throws DAOException
  {
    final String methodName = "get";
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(CLS, methodName, new Object[] { conn, id });
    }
    Organization organization = new Organization();
    PreparedStatement st = null;
    ResultSet rs = null;
    String query = null;
    try
    {
      query = "SELECT tax_id, established_date, organization_type_id, dissolved_date, description, is_org_unit FROM cffact.organization WHERE party_id=?";

      _logger.fine(query);
      st = conn.prepareStatement(query);
      st.setLong(1, id);
      rs = st.executeQuery();

      while (rs.next())
      {
        // Column positions follow the SELECT list, so pos must advance once per column even when a
        // value is null, and reordering the SELECT requires reordering these reads.
        int pos = 1;
        organization.setTaxId(DBManager.getString(rs, pos++));
        organization.setEstablishedTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
        Long orgTypeId = DBManager.getLong(rs, pos++);
        // A null type id leaves the organization type unset; otherwise the id is resolved to its
        // stereotype string by a second query on the same connection while this result set is
        // still open.
        if (orgTypeId != null)
        {
          GenericTypePOJO orgTypePojo = GenericTypeDAO.getByID(conn, StereotypeLookupType.ORGANIZATION_TYPE, orgTypeId);
          organization.setOrganizationType(orgTypePojo.getStereotype());
        }
        organization.setDissolvedTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
        organization.setDescription(DBManager.getString(rs, pos++));
        organization.setIsOrgUnit(DBManager.getBoolean(rs, pos++));
      }
    } catch (SQLException e)
    {
      // SQL failures are logged with the query text and surfaced as a generic DATABASE_ERROR, and
      // the finally block closes the result set and statement on both paths.
      Utils.logException(_logger, CLS, methodName, query, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } finally
    {
      DBManager.close(rs);
      DBManager.close(st);
    }
    _logger.exiting(CLS, methodName, organization);
    return organization;
  }


  /**
   * Writes the organization under the given party id, using INSERT when no row with that id exists
   * and UPDATE otherwise; a null organization makes the call do nothing beyond logging.
   */
  public static void insertOrUpdate(final Connection conn, final Organization organization, final Long id) throws DAOException, DAOInputException
  {
    final String methodName = "insertOrUpdate";
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(CLS, methodName, new Object[] { conn, organization, id });
    }
    if (organization != null)
    {
      String sql = null;
      PreparedStatement stmnt = null;

      boolean insert = false;
      // The existence check runs before the try block, so a DAOException from it is not converted
      // by the catches below.
      insert = !isExist(conn, id);

      try
      {
        // Date parsing and the type lookup happen before the statement is prepared, so an error
        // from either leaves the table untouched.
        Calendar establishedDate = StringUtils.convertFromISOFormat("establishedTimestamp",
                                                                    organization.getEstablishedTimestamp());
        Calendar dissolvedDate = StringUtils.convertFromISOFormat("dissolvedTimestamp", organization.getDissolvedTimestamp());

        Long typeId = null;
        // An unknown stereotype name is rejected as UNKNOWN_STEREOTYPE naming the lookup table,
        // while a null type is written as a null ORGANIZATION_TYPE_ID.
        if (organization.getOrganizationType() != null)
        {
          GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.ORGANIZATION_TYPE, organization.getOrganizationType());
          if (pojo == null)
            throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { organization.getOrganizationType(), StereotypeLookupType.ORGANIZATION_TYPE.getTable() });

          typeId = pojo.getId();
        }

        if (insert)
          sql = "INSERT INTO CFFACT.ORGANIZATION (PARTY_ID, TAX_ID, " + " ESTABLISHED_DATE, DISSOLVED_DATE, DESCRIPTION, IS_ORG_UNIT, ORGANIZATION_TYPE_ID " +
                " ) values (?, ? ,?, ?, ?, ?, ?)";
        else
          sql = "UPDATE CFFACT.ORGANIZATION " + " SET (TAX_ID, " + " ESTABLISHED_DATE, DISSOLVED_DATE, DESCRIPTION, IS_ORG_UNIT, ORGANIZATION_TYPE_ID " +
                " ) = (? ,?, ?, ?, ?, ?) WHERE PARTY_ID = ?";

        _logger.fine(sql);
        stmnt = conn.prepareStatement(sql);

        // Both statements bind the same six values in the same order but place PARTY_ID
        // differently: first in the INSERT (id at 1, values at 2 to 7) and last in the UPDATE
        // (values at 1 to 6, id at 7).
        int pos = 1;
        if (insert)
          stmnt.setLong(pos++, id);

        stmnt.setString(pos++, organization.getTaxId());
        DBManager.setTimestamp(stmnt, pos++, establishedDate);
        DBManager.setTimestamp(stmnt, pos++, dissolvedDate);
        DBManager.setString(stmnt, pos++, organization.getDescription());
        DBManager.setBoolean(stmnt, pos++, organization.getIsOrgUnit());
        DBManager.setLong(stmnt, pos++, typeId);

        if (!insert)
          DBManager.setLong(stmnt, pos++, id);

        if (insert)
        {
          stmnt.executeUpdate();
        } else
        {
          final int count = stmnt.executeUpdate();
          // An update touching no rows means no row with this party id existed at update time,
          // reported as OBJECT_NOT_FOUND with the id.
          if (count == 0)
          {
            CFReason.OBJECT_NOT_FOUND.log(new String[] { String.valueOf(id) }, _logger, CLS, methodName);
            throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(id) });
          }
        }
      } catch (CFException e)
      {
        // A CFException raised inside the try is rethrown as a DAOInputException that keeps its
        // reason code and arguments.
        throw new DAOInputException(e.getReasonCode(), e.getArgs());
      } catch (SQLException e)
      {
        Utils.logException(_logger, CLS, methodName, sql, e);
        throw new DAOException(CFReason.DATABASE_ERROR);
      } finally
      {
        DBManager.close(stmnt);
      }
    }
    _logger.exiting(CLS, methodName);
  }


  /**
   * Delegates to BaseDAO's generic existence check on the PARTY_ID column of CFFACT.ORGANIZATION.
   */
  private static boolean isExist(final Connection conn, final long id) throws DAOException
  {
    return isExist(conn, "CFFACT.ORGANIZATION","PARTY_ID", id, true);
  }

}
