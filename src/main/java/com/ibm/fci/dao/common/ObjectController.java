/*
 * Builds a FraudSummary for one object named by a remote system stereotype and a remote key. It
 * maps the object type to a fraud assessment type, resolves the optional context stereotype to an
 * id, requires the remote system to resolve to exactly one system reference, and translates the
 * remote key to a local object id. With that id it reads the latest fraud assessments and the
 * object's name and description. All reads share one pooled connection with auto-commit off, which
 * the finally block hands to commitOrRollback and then returns. Bad input surfaces as
 * DAOInputException and database failures as DAOException.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.common.pojo.FraudAssessments;
import com.ibm.fci.dao.common.pojo.FraudSummary;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.PartySummary;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

/**
 * Reads summary information about objects of different types, looked up by their remote keys.
 */
public class ObjectController {

	/**
	 * Get the latest fraud assessments together with name and description for an entity
	 * @param objectType party, event, transaction, physical object, account
	 * @param remoteSystem
	 * @param remoteKey
	 * @param context fraud assessment context
	 * @return  FraudSummary
	 * @throws DAOInputException exception occurred
	 * @throws DAOException exception occurred
	 */
	static public FraudSummary getSummaryFraudAssessments(ObjectType objectType, String remoteSystem, String remoteKey, String context)
			throws DAOInputException, DAOException
	{
		final String method = "getSummaryFraudAssessments";
		
		if (_logger.isLoggable(Level.FINER))
		{
			_logger.entering(CLS, method, new Object[] {objectType, remoteSystem, remoteKey, context});
		}
		
		FraudSummary result = new FraudSummary();
		FraudAssessments fas = null;
		
		Connection conn = null;
		
		try
		{
			conn = DBManager.getConnection();
			// Auto-commit is turned off before any DAO call uses this connection, so the
			// transaction outcome is decided once, in the finally block.
			conn.setAutoCommit(false);
			
			
			FraudAssessmentDAO.FraudAssessmentType fatype = null;
			
			// Any type outside these five is rejected here, before any query runs, so the second
			// switch below needs no default branch.
			switch (objectType)
			{
				case PARTY:
					fatype = FraudAssessmentDAO.FraudAssessmentType.PARTY;
					break;
				case ACCOUNT:
					fatype = FraudAssessmentDAO.FraudAssessmentType.ACCOUNT;
					break;
				case EVENT:
					fatype = FraudAssessmentDAO.FraudAssessmentType.EVENT;
					break;
				case PHYSICAL_OBJECT:
					fatype = FraudAssessmentDAO.FraudAssessmentType.PHYS_OBJ;
					break;
				case TRANSACTION:
					fatype = FraudAssessmentDAO.FraudAssessmentType.TRANSACTION;
					break;
				default:
					throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE,
							new Object[] {objectType.value()});
			}
			
			Long contextId = null;
			
			// A null or blank context leaves contextId null for getLatestByContext; a non-blank
			// context must name a known fraud assessment context stereotype or the call fails.
			if (!StringUtils.isBlank(context))
			{
				GenericTypePOJO contextType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context);
				if (contextType == null)
				{
					throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT,
							new Object[] {context});
				}
				contextId = contextType.getId();
			}

			List<SystemRefPOJO> systemRefs = SystemRefDAO.getSystemRefByStereotype(conn,remoteSystem);
			
			// Zero matches and more than one match are both reported as an unknown remote system;
			// only a single system reference is accepted.
			if (systemRefs == null || systemRefs.size() != 1)
			{
				throw new DAOInputException(CFReason.DATAIMPORT_SYSREF_STEREOTYPE_UNKNOWN,
						new Object[] {remoteSystem});
			}
			
			RemoteKeyReference rkr = RemoteKeyReferenceDAO.getLocalObjectid(objectType.value(), systemRefs.get(0).getId(), remoteKey);
			
			if (rkr == null)
			{
				throw new DAOInputException(CFReason.REMOTE_KEY_OBJECT_NOT_FOUND,
						new Object[] {remoteSystem, remoteKey});
			}
			
			fas = FraudAssessmentDAO.getLatestByContext(conn, fatype, rkr.getObjectId(), contextId);
			
			// With no assessment found, the assessments stay unset but the name and description
			// are still filled in below.
			if (fas != null)
			{
				result.setFraudAssessments(fas.getFraudAssessment());
			}
			
			
			switch (objectType)
			{
				case PARTY:
				{
					PartySummary party = PartyDAO.getSummary(conn, null, rkr.getObjectId());
					// Fallback when the full name is null: given "Ann" and family "Lee" gives "Ann
					// Lee"; a null given name and family "Lee" gives "Lee" with no leading space;
					// both null give "".
					String name = party.getFullName();
					if (name == null)
					{
						name = party.getGivenName() == null ? "" : party.getGivenName();
						if (name.length() > 0)
						{
							name += ' ';
						}
						name += party.getFamilyName() == null ? "" : party.getFamilyName();
					}
					result.setName(name);
					break;
				}
				case ACCOUNT:
				{
					Account account = AccountDAO.getSummary(conn, null, rkr.getObjectId());
					result.setName(account.getName());
					result.setDescription(account.getDescription());
					break;
				}
				case EVENT:
				{
					Event event = EventDAO.getSummary(conn, null, rkr.getObjectId());
					result.setName(event.getName());
					result.setDescription(event.getDescription());
					break;
				}
				case PHYSICAL_OBJECT:
				{
					PhysicalObject object = PhysicalObjectDAO.getSummary(conn, null, rkr.getObjectId());
					result.setName(object.getName());
					result.setDescription(object.getDescription());
					break;
				}
				case TRANSACTION:
				{
					Transaction transaction = TransactionDAO.getSummary(conn, null, rkr.getObjectId());
					// Transactions get no description here; their transaction reference serves as
					// the name.
					result.setName(transaction.getTransactionReference());
					break;
				}
			}
		}
		catch (DAOException daoE)
		{
			// DAOException and DAOInputException are rethrown unchanged so that callers see the
			// original reason rather than a generic database error.
			throw daoE;
		}
		catch (DAOInputException inputE)
		{
			throw inputE;
		}
		catch (SQLException sqlE)
		{
			Utils.logException(_logger, CLS, method, null, sqlE);
			// The SQLException goes to checkAccessFailure before it is replaced by a generic
			// DATABASE_ERROR that carries no SQL detail.
			DBManager.checkAccessFailure(sqlE);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally
		{
			// Runs on success and on every exception, including input errors thrown before any
			// read; if getConnection itself failed, conn is still null here.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
		
		// The exit is logged only on the success path.
		_logger.exiting(CLS, method, result);
		return result;
	}

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nAll Rights Reserved\n\n";

	private static final String CLS = ObjectController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ObjectController.class
			.getPackage().getName());
}
