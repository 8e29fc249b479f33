/*
 * Stores assessment results of an analysis run in CFAUDIT.ASSESSMENT_RESULTS, copies them into the
 * per-object-type fraud assessment tables, and reads them back as trees of results that carry
 * configured actions. Each public overload without a Connection opens one with autocommit off,
 * delegates to the Connection overload, then commits only if the delegate returned normally and
 * rolls back otherwise. The PROCESSED column links the steps in non-atomic mode: distribution
 * picks rows where it is null and sets 'D', getActions reads only 'D' rows and marks action-less
 * ones processed, while atomic getActions sets 'P' on the whole run. ScoreBanding turns a numeric
 * score into a fraud assessment value id and is cached per context within a single call.
 */
package com.ibm.fci.dao.audit.controller;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AssessmentResult;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.audit.AssessmentResultsDAO;
import com.ibm.fci.dao.common.ContextAssessmentValueDAO;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.FraudAssessmentDAO.FraudAssessmentType;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.ContextAssessmentBand;
import com.ibm.fci.dao.common.pojo.ContextAssessmentValue;
import com.ibm.fci.dao.common.pojo.FraudAssessment;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.AssessmentActionDAO;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.logging.Level;

public class AssessmentResultsController {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Number of processed-state updates queued before executeBatch in non-atomic distribution; for
	 * example 2500 distributed rows run as batches of 1000 and 1000 inside the loop, and the last
	 * 500 are flushed after it.
	 */
	private static final int DISTRIBUTION_CHUNK = 1000;

	private static final String CLS = AssessmentResultsController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AssessmentResultsController.class.getPackage().getName());

	/**
	 * Runs in non-atomic mode, so a bad result is logged and skipped and the good ones are
	 * committed; only a run where every result fails throws, and then the transaction is rolled
	 * back.
	 */
	public static void persistAssessmentResults(long analysisRunId, List<AssessmentResult> assessmentResults) throws DAOInputException, DAOException {
		final String methodName = "persistAssessmentResults";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { analysisRunId, assessmentResults });
		}

		boolean success = false;
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			persistAssessmentResults(conn, analysisRunId, assessmentResults, false);
			success = true;
		}
		catch(DAOException e) {
			throw e;
		}
		catch(DAOInputException e) {
			throw e;
		}
		catch(SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		catch(Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		}
		finally {
			// success stays false whenever any exception escapes, so a partial write is rolled
			// back; the connection is returned even after commitOrRollback.
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * The caller owns the transaction, and autocommit must already be off. With atomic true, the
	 * first result without a focal object or the first failed insert aborts the whole call; with
	 * atomic false, such results are counted, logged and skipped.
	 */
	public static void persistAssessmentResults(Connection conn, long analysisRunId, List<AssessmentResult> assessmentResults, boolean atomic) throws DAOInputException, DAOException {
		final String methodName = "persistAssessmentResults";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, analysisRunId, assessmentResults, atomic });
		}

		DBManager.checkAutoCommitDisabled(conn);

		// Shared by every bandObjects call in this invocation, so each context's bands are loaded
		// from the database only once.
		Map<String, ScoreBanding> bandings = new HashMap<String, ScoreBanding>();
		if(assessmentResults != null && assessmentResults.size() > 0) {
			try {
				long failureCount = 0;
				for(AssessmentResult result : assessmentResults) {
					if(result.getFocalObjectRef() == null) {
						if(atomic) {
							throw new DAOInputException(CFReason.ASSESSMENT_RESULT_FAILURE_NO_FOCAL_OBJECT, new Object[] { String.valueOf(analysisRunId) });
						}
						else {
							failureCount++;
							CFReason.ASSESSMENT_RESULT_FAILURE_NO_FOCAL_OBJECT.log(new Object[] { String.valueOf(analysisRunId) }, _logger, CLS, methodName);
							continue;	// Next AssessmentResult
						}
					}
					else {
						try {
							// Banding happens here only in atomic mode and only when the result
							// has a score. It fills in the value of the result and of all its
							// children before the insert; in non-atomic mode banding is left to
							// distributeAssessmentResults.
							if(atomic && result.getScore() != null) {
								bandObjects(conn, Arrays.asList(new AssessmentResult[] { result }), bandings);
							}
							AssessmentResultsDAO.insert(conn, analysisRunId, result, null);
						}
						catch(DAOInputException | DAOException e) {
							if(atomic) {
								throw e;
							}
							else {
								failureCount++;
								CFReason.ASSESSMENT_RESULT_PERSISTENCE_FAILURE.log(new Object[] { String.valueOf(analysisRunId), result.getFocalObjectRef().getObjectType(), String.valueOf(result.getFocalObjectRef().getObjectID()) }, e, _logger, CLS, methodName);
								continue;
							}
						}
					}
				}

				// A call throws only when every result failed. For example, if 3 results all lack
				// a focal object, failureCount is 3, which equals the size, so it throws; with 2
				// of 3 failing it returns normally.
				if(!atomic && failureCount == assessmentResults.size() && failureCount != 0) {
					throw new DAOInputException(CFReason.ASSESSMENT_RESULTS_FAILURE, new Object[] { String.valueOf(analysisRunId) });
				}
			}
			catch(DAOException e) {
				throw e;
			}
			catch(DAOInputException e) {
				throw e;
			}
			catch(Exception e) {
				CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
				throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
			}
		}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Commit matters even though this is a read, because the non-atomic path updates the state of
	 * results that have no actions.
	 */
	public static List<AssessmentResultEntity> getActions(long analysisRunId) throws DAOException {
		final String methodName = "getActions";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { analysisRunId });
		}

		Connection conn = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			List<AssessmentResultEntity> result = getActions(conn, analysisRunId, false);
			success = true;

			_logger.exiting(CLS, methodName, result);

			return result;
		}
		catch(DAOException e) {
			throw e;
		}
		catch(SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		catch(Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		}
		finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Rows are read in ascending ASSESSMENT_RESULT_ID order. The tree pass below finds a parent in
	 * one step only if the parent's id is lower than the child's; a child read before its parent
	 * is parked as an orphan and joined to it in the second pass.
	 */
	public static List<AssessmentResultEntity> getActions(Connection conn, long analysisRunId, boolean atomic) throws DAOException, DAOInputException {
		final String methodName = "getActions";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, analysisRunId, atomic });
		}

		DBManager.checkAutoCommitDisabled(conn);

		List<AssessmentResultEntity> resultList = new ArrayList<AssessmentResultEntity>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = null;
		// Atomic mode reads every row of the run; non-atomic mode reads only rows that
		// distribution has marked 'D'.
		if(atomic) {
			query = "select A.ASSESSMENT_RESULT_ID, A.OBJECT_ID, A.OBJECT_TYPE_ID, A.CONTEXT_ID, A.FRAUD_ASSESSMENT_VALUE_ID, A.ASSESSMENT_SCORE, A.PARENT_RESULT_ID " +
					"FROM CFAUDIT.ASSESSMENT_RESULTS A WHERE A.ANALYSIS_RUN_ID = ? ORDER BY A.ASSESSMENT_RESULT_ID";
		}
		else {
			query = "select A.ASSESSMENT_RESULT_ID, A.OBJECT_ID, A.OBJECT_TYPE_ID, A.CONTEXT_ID, A.FRAUD_ASSESSMENT_VALUE_ID, A.ASSESSMENT_SCORE, A.PARENT_RESULT_ID " +
					"FROM CFAUDIT.ASSESSMENT_RESULTS A WHERE A.ANALYSIS_RUN_ID = ? AND A.PROCESSED = 'D' ORDER BY A.ASSESSMENT_RESULT_ID";
		}
		_logger.fine(query);
		try {
			ps = conn.prepareStatement(query);
			ps.setLong(1, analysisRunId);
			rs = ps.executeQuery();
			while(rs.next()) {
				// pos walks the columns in the order of the SELECT list, so the two must change
				// together.
				int pos = 1;
				AssessmentResultEntity entity = new AssessmentResultEntity();
				entity.setAssessmentResultId(DBManager.getLong(rs, pos++));

				Long objId = DBManager.getLong(rs, pos++);
				Long objectTypeId = DBManager.getLong(rs, pos++);
				Long contextId = DBManager.getLong(rs, pos++);
				Long favId = DBManager.getLong(rs, pos++);

				entity.setAssessmentScore(DBManager.getBigDecimal(rs, pos++, CFConstants.SCORE_SCALE));
				entity.setParentId(DBManager.getLong(rs, pos++));

				// Type, context and value ids are resolved to stereotypes; an id with no matching
				// lookup entry leaves that field of the entity null.
				if(objectTypeId != null) {
					GenericTypePOJO p = GenericTypeDAO.getByID(conn, StereotypeLookupType.OBJECT_TYPE, objectTypeId);
					if(p != null) {
						ObjectRef focalObjectRef = new ObjectRef(objId, ObjectType.fromValue(p.getStereotype()));
						entity.setFocalObjectRef(focalObjectRef);
					}
				}
				if(contextId != null) {
					GenericTypePOJO p = GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, contextId);
					if(p != null) {
						entity.setContext(p.getStereotype());
					}
				}
				if(favId != null) {
					GenericTypePOJO p = GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_VALUE, favId);
					if(p != null) {
						entity.setValue(p.getStereotype());
					}
				}

				resultList.add(entity);
			}

			// Marks every row of the run 'P' in the same transaction as the read, before the tree
			// is built.
			if(atomic) {
				updateAssessmentResultState(conn, analysisRunId);
			}

		}
		catch(SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}

		// Action outcomes are associated with context/value pairs but these analytic result entries may only represent branches
		// on a tree. The following code generates the tree for the analysis run.

		Map<Long, AssessmentResultEntity> rootList = new TreeMap<Long, AssessmentResultEntity>();
		// All three maps are TreeMaps keyed by result id, so roots and orphans are visited in
		// ascending id order and the output order is stable.
		Map<Long, AssessmentResultEntity> nodeList = new TreeMap<Long, AssessmentResultEntity>();
		Map<Long, AssessmentResultEntity> orphanList = new TreeMap<Long, AssessmentResultEntity>();

		for(AssessmentResultEntity are : resultList) {
			// Actions are configured per context/value pair, so results with the same pair get the
			// same action list.
			List<AssessmentActionPOJO> actionsList = AssessmentActionDAO.lookup(conn, are.getContext(), are.getValue());
			if(actionsList.size() > 0) {
				are.setActions(actionsList);
			}
			else if(!atomic) {
				// Mark as processed if no actions are associated with the result
				AssessmentResult ar = new AssessmentResult();
				ar.setId(are.getAssessmentResultId());
				ar.setProcessedStatus(AssessmentResult.ProcessStatus.PROCESSED);
				AssessmentResultsDAO.updateState(conn, ar);
			}

			// A root without actions is dropped here and never enters nodeList. For example, root
			// 10 has no actions and child 11 has actions: 10 is skipped, 11 finds no parent and
			// becomes an orphan, then in the second pass it is promoted to a root because it has
			// actions.
			if(are.getParentId() == null && actionsList.size() == 0) {
				continue;
			}
			nodeList.put(are.getAssessmentResultId(), are);
			if(are.getParentId() == null) {
				rootList.put(are.getAssessmentResultId(), are);
			}
			else {
				// Only nodes already seen are in nodeList, so the parent is found here only if it
				// was read earlier in the id order.
				AssessmentResultEntity parent = nodeList.get(are.getParentId());
				if(parent == null) {
					orphanList.put(are.getAssessmentResultId(), are);
				}
				else {
					List<AssessmentResultEntity> children = parent.getChildren();
					if(children == null) {
						children = new ArrayList<AssessmentResultEntity>();
						parent.setChildren(children);
					}
					children.add(are);
				}
			}
		}

		// Second pass. An orphan whose parent was added later is attached to that parent. An
		// orphan whose parent never entered nodeList becomes a root only if it has children or
		// actions; otherwise it is dropped.
		if(!orphanList.isEmpty()) {
			Iterator<Entry<Long, AssessmentResultEntity>> iter = orphanList.entrySet().iterator();
			while(iter.hasNext()) {
				Entry<Long, AssessmentResultEntity> entry = iter.next();
				AssessmentResultEntity are= entry.getValue();

				AssessmentResultEntity parent = nodeList.get(are.getParentId());
				if(parent == null) {
					// Add to root
					if( (are.getChildren() != null && are.getChildren().size() > 0) || (are.getActions() != null && are.getActions().size() > 0) ) {
						rootList.put(entry.getKey(), entry.getValue());
					}
				}
				else {
					List<AssessmentResultEntity> children = parent.getChildren();
					if(children == null) {
						children = new ArrayList<AssessmentResultEntity>();
						parent.setChildren(children);
					}
					children.add(entry.getValue());
				}
			}
		}

		// Prune the tree to leave only branches with actions.
		List<AssessmentResultEntity> results = new ArrayList<AssessmentResultEntity>(rootList.size());
		// A root with actions is returned with its whole subtree. A root without actions but with
		// children is replaced by its topmost descendants that have actions. A root with neither
		// adds nothing.
		Iterator<Entry<Long, AssessmentResultEntity>> iter = rootList.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<Long, AssessmentResultEntity> entry = iter.next();
			AssessmentResultEntity are = entry.getValue();
			if(are.getActions() != null && are.getActions().size() > 0) {
				populateDetails(conn, are);
				results.add(are);
			}
			else if(are.getChildren() != null && are.getChildren().size() > 0) {
				pruneToResults(conn, are, results);
			}
		}

		_logger.exiting(CLS, methodName, results);

		return results;
	}

	/**
	 * Loads analytic details for this node and, recursively, for every descendant, including
	 * descendants that have no actions of their own.
	 */
	private static void populateDetails(Connection conn, AssessmentResultEntity are) throws DAOException {

		are.setAnalyticDetails(AssessmentResultsDAO.getAssessmentResultsDetail(conn, are.getAssessmentResultId()));

		List<AssessmentResultEntity> children = are.getChildren();
		if(children != null) {
			for(AssessmentResultEntity child : children) {
				populateDetails(conn, child);
			}
		}
	}

	/**
	 * Callers invoke this only when children is non-null. Each child with actions is added to
	 * results with its subtree and is not searched further; a child without actions is searched
	 * for the first descendants that have them.
	 */
	private static void pruneToResults(Connection conn, AssessmentResultEntity are, List<AssessmentResultEntity> results) throws DAOException {

		List<AssessmentResultEntity> children = are.getChildren();
		for(AssessmentResultEntity child : children) {
			if(child.getActions() != null && child.getActions().size() > 0) {
				populateDetails(conn, child);
				results.add(child);
			}
			else if(child.getChildren() != null && child.getChildren().size() > 0) {
				pruneToResults(conn, child, results);
			}
		}
	}

	/*
	 * Writes assessment_results to the fraud_assessment table matching the object type of each result.
	 */
	public static void distributeAssessmentResults(long analysisRunId) throws DAOException {
		final String methodName = "distributeAssessmentResults";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { analysisRunId });
		}

		Connection conn = null;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// Non-atomic: only rows not yet distributed are read, and each distributed row is
			// marked so that a later call skips it.
			distributeAssessmentResults(conn, analysisRunId, false);
			success = true;
		}
		catch(DAOException e) {
			throw e;
		}
		catch(SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		catch(Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		}
		finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * In non-atomic mode, undistributed rows are locked with FOR UPDATE, their scores are banded
	 * into value ids, they are inserted into the matching fraud assessment table, and they are
	 * marked 'D' together with the value id. In atomic mode every row of the run is inserted
	 * without banding or state update, and any insert input error is thrown.
	 */
	public static void distributeAssessmentResults(Connection conn, long analysisRunId, boolean atomic) throws DAOException {

		final String methodName = "distributeAssessmentResults";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, analysisRunId, atomic });
		}

		DBManager.checkAutoCommitDisabled(conn);

		// Keyed by context id here, unlike the string-keyed cache in persistAssessmentResults,
		// because the rows carry CONTEXT_ID.
		Map<Long, ScoreBanding> bandings = new HashMap<Long, ScoreBanding>();

		PreparedStatement ps = null;
		PreparedStatement processedPs = null;
		ResultSet rs = null;
		String query = null;
		if(atomic) {
			query = "select A.ASSESSMENT_RESULT_ID, A.OBJECT_ID, A.OBJECT_TYPE_ID, A.NAME, A.DESCRIPTION, A.CONTEXT_ID, A.TIMESTAMP, A.ASSESSMENT_SCORE " +
		            "FROM CFAUDIT.ASSESSMENT_RESULTS A WHERE A.ANALYSIS_RUN_ID = ?";
		}
		else {
			query = "select A.ASSESSMENT_RESULT_ID, A.OBJECT_ID, A.OBJECT_TYPE_ID, A.NAME, A.DESCRIPTION, A.CONTEXT_ID, A.TIMESTAMP, A.ASSESSMENT_SCORE " +
		            "FROM CFAUDIT.ASSESSMENT_RESULTS A WHERE A.ANALYSIS_RUN_ID = ? AND A.PROCESSED IS NULL FOR UPDATE";
		}
		try {
			int count = 0;
			if(!atomic) {
				processedPs = conn.prepareStatement("UPDATE CFAUDIT.ASSESSMENT_RESULTS SET FRAUD_ASSESSMENT_VALUE_ID = ?, PROCESSED = 'D' WHERE ASSESSMENT_RESULT_ID = ?");
			}
			ps = conn.prepareStatement(query);
			ps.setLong(1, analysisRunId);
			rs = ps.executeQuery();
			while(rs.next()) {
				int pos = 1;
				Long assessmentResultId = DBManager.getLong(rs, pos++);

				Long objId = DBManager.getLong(rs, pos++);
				Long objectTypeId = DBManager.getLong(rs, pos++);

				FraudAssessment fa = new FraudAssessment();
				fa.setName(DBManager.getString(rs, pos++));
				fa.setDescription(DBManager.getString(rs, pos++));
				fa.setContextId(DBManager.getLong(rs, pos++));
				// The row's timestamp is converted to an ISO string; the code reads it without a
				// null check.
				fa.setAssessmentTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++).getTime()));
				fa.setAssessmentScore(DBManager.getBigDecimal(rs, pos++, CFConstants.SCORE_SCALE));

				if(!atomic && fa.getAssessmentScore() != null) {
					// In non-atomic mode a row with a score gets the value id of the first band
					// its score reaches; without a score, or with no band reached, the value id
					// stays unset.
					ScoreBanding b = bandings.get(fa.getContextId());
					if(b == null) {
						b = new ScoreBanding(conn, fa.getContextId());
						bandings.put(fa.getContextId(), b);
					}

					// Band score into FA value
					fa.setFraudAssessmentValueId(b.scoreToValue(fa.getAssessmentScore().floatValue()));
				}

				String objStereotype = null;
				if(objectTypeId != null) {
					GenericTypePOJO p = GenericTypeDAO.getByID(conn, StereotypeLookupType.OBJECT_TYPE, objectTypeId);
					if(p != null) {
						objStereotype = p.getStereotype();
					}
				}

				try {
					// Object types other than these six fall to default: nothing is inserted, yet
					// in non-atomic mode the row is still counted and marked 'D'.
					switch(ObjectType.fromValue(objStereotype)) {
						case ACCOUNT :
							FraudAssessmentDAO.insert(conn, null, FraudAssessmentType.ACCOUNT, objId, fa);
							break;
						case PARTY :
							FraudAssessmentDAO.insert(conn, null, FraudAssessmentType.PARTY, objId, fa);
							break;
						case GROUP :
							FraudAssessmentDAO.insert(conn, null, FraudAssessmentType.GROUP, objId, fa);
							break;
						case EVENT :
							FraudAssessmentDAO.insert(conn, null, FraudAssessmentType.EVENT, objId, fa);
							break;
						case TRANSACTION :
							FraudAssessmentDAO.insert(conn, null, FraudAssessmentType.TRANSACTION, objId, fa);
							break;
						case PHYSICAL_OBJECT :
							FraudAssessmentDAO.insert(conn, null, FraudAssessmentType.PHYS_OBJ, objId, fa);
							break;
						default:
							break;
					}
				}
				catch(DAOInputException e) {
					// In non-atomic mode the rejected row is skipped before it is queued for
					// update, so it keeps PROCESSED null and will be picked up again by the next
					// distribution call.
					if(atomic) {
						throw e;
					}
					else {
						CFReason.AD_FAV_PERSIST_FAILED.log(new Object[]{ objStereotype, String.valueOf(objId) }, _logger, CLS, methodName);
						continue;
					}
				}

				if(!atomic) {
					count++;
					DBManager.setLong(processedPs, 1, fa.getFraudAssessmentValueId());
					DBManager.setLong(processedPs, 2, assessmentResultId);
					processedPs.addBatch();
					// Executes and resets the batch every DISTRIBUTION_CHUNK rows to bound the
					// number of pending updates.
					if(count >= DISTRIBUTION_CHUNK) {
						processedPs.executeBatch();
						count = 0;
					}
				}
			}

			// Flushes the remaining partial batch; skipping this would leave the last rows
			// unmarked.
			if(!atomic && count > 0) {
				processedPs.executeBatch();
				count = 0;
			}
		}
		catch(SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		catch(Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
		}
		finally {
			DBManager.close(processedPs);
			DBManager.close(rs);
			DBManager.close(ps);
		}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Unlike the other connection-owning methods, this does not turn autocommit off or call
	 * commitOrRollback; it only returns the connection. A null or empty list obtains no connection
	 * at all.
	 */
	public static void updateAssessmentResultState(List<AssessmentResult> assessmentResults) throws DAOException {
		final String methodName = "updateAssessmentResultState";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { assessmentResults });
		}

		if(assessmentResults != null && assessmentResults.size() > 0) {
			Connection conn = null;
			try {
				conn = DBManager.getConnection();

				for(AssessmentResult result : assessmentResults) {
					AssessmentResultsDAO.updateState(conn, result);
				}
			}
			catch(DAOException e) {
				throw e;
			}
			catch(SQLException e) {
				Utils.logException(_logger, CLS, methodName, null, e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			}
			catch(Exception e) {
				CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
				throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
			}
			finally {
				DBManager.returnConnection(conn);
			}
		}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Sets 'P' on every row of the run whatever its current state. It is called only from atomic
	 * getActions.
	 */
	private static void updateAssessmentResultState(Connection conn, long analysisRunId) throws DAOException {
		final String methodName = "updateAssessmentResultState";
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, analysisRunId });
		}

		PreparedStatement ps = null;

			try {
				ps = conn.prepareStatement("UPDATE CFAUDIT.ASSESSMENT_RESULTS SET PROCESSED = 'P' WHERE ANALYSIS_RUN_ID = ?");
				ps.setLong(1, analysisRunId);
				ps.executeUpdate();

			}
			catch(SQLException e) {
				Utils.logException(_logger, CLS, methodName, null, e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			}
			catch(Exception e) {
				CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
				throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
			}
			finally {
				DBManager.close(ps);
			}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Recurses through each result's children using the same cache. A banded value id is resolved
	 * back to its stereotype and stored as the result's value; results without a score, or whose
	 * score reaches no band, keep their existing value. A context that cannot be resolved fails
	 * the ScoreBanding constructor.
	 */
	private static void bandObjects(Connection conn, List<AssessmentResult> objects, Map<String, ScoreBanding> bandings) throws Exception {
		if(objects != null) {
			for(AssessmentResult result : objects) {
				ScoreBanding b = bandings.get(result.getContext());
				if(b == null) {
					b = new ScoreBanding(conn, result.getContext());
					bandings.put(result.getContext(), b);
				}

				// Band score into FA value
				Long faValue = result.getScore() == null ? null : b.scoreToValue(result.getScore().floatValue());
				if(faValue != null) {
					GenericTypePOJO faType = GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_VALUE, faValue);
					result.setValue(faType.getStereotype());
				}

				bandObjects(conn, result.getChildren(), bandings);
			}
		}
	}

	/**
	 * mapping holds one row per band, {minimum score as Float, value id as Long}, sorted by
	 * minimum score from highest to lowest. For example, with bands 0.8 to id 7, 0.5 to id 8 and
	 * 0.0 to id 9, a score of 0.65 fails 0.8, passes 0.5 and yields 8; a score below every minimum
	 * yields null.
	 */
	public static class ScoreBanding {

		public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

		private Object[][] mapping;

	    /**
	     * Checks that the context stereotype exists and throws INVALID_FRAUD_ASSESSMENT_CONTEXT if
	     * it does not, before loading the bands.
	     */
	    public ScoreBanding(Connection conn, String context) throws Exception {
	    	GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context);
			if(type == null) {
				throw new DAOInputException(CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT, new Object[] { context });
			}

			initialize(conn, context);
		}

	    /**
	     * Resolves the context id to its stereotype and loads that context's bands; unlike the
	     * string constructor, it does not check the lookup result for null.
	     */
	    public ScoreBanding(Connection conn, long contextId) throws Exception {
	    	GenericTypePOJO type = GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, contextId);
	    	String context = type.getStereotype();

			initialize(conn, context);
		}

		/**
		 * If the context has no ranges, mapping stays null and scoreToValue returns null for every
		 * score.
		 */
		private void initialize(Connection conn, String context) throws Exception {
			ContextAssessmentValue value = ContextAssessmentValueDAO.get(conn, null, context);

			List<ContextAssessmentBand> bands = value.getRanges();
			if(bands != null && bands.size() > 0) {
				// Sorts in descending order of minimum score, so that the first band reached in
				// scoreToValue is the highest one the score qualifies for.
				Collections.sort(bands, new Comparator<ContextAssessmentBand>() {
					public int compare(ContextAssessmentBand o1, ContextAssessmentBand o2) {
						float m1 = o1.getMinScore();
						float m2 = o2.getMinScore();
						if(m2 > m1)
							return 1;
						else if(m2 == m1)
							return 0;
						else
							return -1;
					}
				});

				mapping = new Object[bands.size()][2];
				for(int i=0;i<bands.size();i++) {
					ContextAssessmentBand b = bands.get(i);
					// Stored boxed as a Float and unboxed by the float cast in scoreToValue; each
					// band's value stereotype is resolved to its id once here rather than on every
					// lookup.
					mapping[i][0] = b.getMinScore().floatValue();
					// Fraud Assessment Value stereotype to id
					GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_VALUE, b.getFraudAssessmentValue());
					mapping[i][1] = type.getId();
				}
			}
		}

		/**
		 * Returns the value id of the first band, in descending order, whose minimum is no greater
		 * than score; a score equal to a minimum belongs to that band.
		 */
		public Long scoreToValue(float score) throws Exception {
		    if(mapping != null) {
		    	for(int i=0;i<mapping.length;i++) {
		    		if(score >= (float) mapping[i][0]) {
		    			return (Long) mapping[i][1];
		    		}
		    	}
		    }

		    return null;
		}
	}
}
