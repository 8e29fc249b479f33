/*
 * Stores the output of an analytic run and runs the follow-up actions inside one database
 * transaction. Each result object is stored according to its style, and the object reference it
 * gets is recorded against its analytic id. Those references then settle deferred links between
 * objects and rewrite the assessment results' references. After that, an import row and a run row
 * are written, the results are stored, distributed and acted on, and the resulting folios are read
 * back as a tree. The one-argument persist owns the transaction and publishes events and stored
 * objects only when it ends successfully.
 */
package com.ibm.fci.dao.audit.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.action.ActionHandler;
import com.ibm.fci.action.ActionHandlerWithinTransaction;
import com.ibm.fci.analysis.message.AnalysisAssessedResults;
import com.ibm.fci.analysis.message.AnalyticObject;
import com.ibm.fci.analysis.message.AssessmentResult;
import com.ibm.fci.analysis.message.ResultDetails;
import com.ibm.fci.analysis.message.ResultFolio;
import com.ibm.fci.analysis.message.ResultFolioList;
import com.ibm.fci.analysis.message.XmlReference;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.FCIXmlObject;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.audit.AnalysisRunDAO;
import com.ibm.fci.dao.audit.DataImportDAO;
import com.ibm.fci.dao.audit.pojo.AnalysisRunPOJO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.common.GenericRelationshipDAO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.ObjectReferences;
import com.ibm.fci.dao.common.pojo.ObjectRoleReference;
import com.ibm.fci.dao.common.pojo.RemoteObjectRef;
import com.ibm.fci.dao.common.pojo.TypedObjectReference;
import com.ibm.fci.dao.config.AnalysisElementDAO;
import com.ibm.fci.dao.config.AssessmentActionHandlerDAO;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentActionHandler;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.transform.OrganizationToPartyTransformer;
import com.ibm.fci.dao.transform.PersonToPartyTransformer;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.datahandler.DataHandler;
import com.ibm.fci.datahandler.DataHandlerException;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.pojo.Organization;
import com.ibm.fci.pojo.Person;
import com.ibm.fci.publish.pojo.PublishInputObjects;
import com.ibm.fci.publish.pojo.PublishObjectInputData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBException;

public class AnalysisAssessedResultsController 
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n" +
			"Example Corp Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			"Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			"(C) Copyright Example Corp 2017, 2018  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Example Corp\n\n";
	
	/**
	 * Class name passed to every logging call in this class.
	 */
	private static final String CLS = AnalysisAssessedResultsController.class.getName();
	
	private static final CFMLogger logger = CFMLogger.getLogger(AnalysisAssessedResultsController.class.getPackage().getName());
	
	/**
	 * Maps an action stereotype to its handler wrappers. It is filled once by getHandlers and
	 * reused afterwards; while it is null, the next call tries to load it again.
	 */
	private static Map<String,List<HandlerWrapper>> actionHandlers = null;
	
	/**
	 * This container class allows us to defer loading action handler classes until they are used.
	 *
	 */
	public static class HandlerWrapper
	{
		private String stereotype;
		private String className;
		/**
		 * Loaded class, cached after the first successful lookup; it stays null while loading
		 * fails.
		 */
		private Class<?> clazz;
		
		public HandlerWrapper(String stereotype, String className)
		{
			this.stereotype = stereotype;
			this.className = className;
		}
		
		/**
		 * Synchronized so two first callers do not both load the class. A failed load is logged
		 * and returns null, which runAction turns into ANALYTIC_BAD_HANDLER; a later call tries
		 * Class.forName again.
		 */
		public synchronized Class<?> getHandler()
		{
			if (clazz == null)
			{
				try
				{
					clazz = Class.forName(this.className);
				}
				catch (Throwable t)
				{
					CFException cfe = new CFException(CFReason.AD_ACTION_HANDLER_CREATION_FAILED,new Object[]{stereotype,className},t);
					cfe.log(logger,HandlerWrapper.class.getName(),"getHandler");
				}
			}
			return clazz;
		}
	}
	
	/**
	 * persist() -- creates a transaction and closes it. Callers who persist folios internally should call
	 * persist(tid) instead.
	 * 
	 * @param results
	 * @return
	 * @throws CFException
	 * @throws DAOInputException
	 * @throws DAOException
	 */
	public static ResultFolioList persist(AnalysisAssessedResults results)  throws CFException, DAOInputException, DAOException
	{
		String methodName = "persist";
		
		// Every DAO call below reaches the same connection through this id, so all writes commit
		// or roll back together.
		UUID tid = TransactionManager.getInstance().startTransaction();
		
		// Filled by the inner persist only after all its steps succeed, so after a failure it is
		// empty and nothing is published.
		List<ObjectRef> persistedObjects = new ArrayList<ObjectRef>();
		
		
		try 
		{
			// Each failure marks the transaction failed before the finally block ends it. The
			// three checked types are rethrown unchanged; any other Throwable becomes a
			// DAOException carrying only its message.
			return persist(tid,results,persistedObjects);
		} 
		catch (DAOException e)
		{
			TransactionManager.getInstance().updateTransactionState(tid, false);
			throw e;
		}
		catch (DAOInputException e)
		{
			TransactionManager.getInstance().updateTransactionState(tid, false);
			throw e;
		}
		catch (CFException e)
		{
			TransactionManager.getInstance().updateTransactionState(tid, false);
			throw e;
		}
		catch (Throwable t)
		{
			TransactionManager.getInstance().updateTransactionState(tid, false);
			throw new DAOException(CFReason.UNKNOWN_ERROR,new Object[]{t.getLocalizedMessage()});
		}
		finally
		{
			// Runs after the return value or exception has been produced. Events registered under
			// this transaction are published only if ending it reports success; otherwise they are
			// deregistered.
			boolean success = TransactionManager.getInstance().endTransaction(tid);
			
			if (success) 
			{
				ExtensionFactory.getPublishExtension().publishRegisteredEvents(tid);
				
				try
				{
					// A publish failure is only logged, so the caller still gets the folio list of
					// a committed run.
					publishObjects(persistedObjects);
				}
				catch (Throwable t)
				{
					CFReason.UNKNOWN_ERROR.log(logger, CLS, "persist");
				}
			}
			else
			{	
				ExtensionFactory.getPublishExtension().deregisterEvents(tid);
			}
		}
	}
	
	/**
	 * Persist analytic results.
	 * 
	 * @param tid UUID for transaction that must be created by the caller 
	 * @param results Inputs
	 * @param persistedObjects Receives the references of all persisted objects
	 * 
	 * @return Folios that were created as a result of running the post-assessment actions
	 * @throws CFException                CF evaluation issues, mainly XML parsing related
	 * @throws DAOInputException          Validation problems with the input object
	 * @throws DAOException               Database issues
	 */
	public static ResultFolioList persist(UUID tid, AnalysisAssessedResults results, List<ObjectRef> persistedObjects) throws CFException, DAOInputException, DAOException
	{
		// Stays null when the results carry no result data, and that null is returned.
		ResultFolioList folioList = null;
		// Number of result objects stored; it becomes the import row's record count.
		int count = 0;
		Connection conn = TransactionManager.getInstance().getConnection(tid);
		// Analytic id from the input mapped to the reference the store assigned. A later object
		// with the same id replaces the earlier entry.
		Map<String,ObjectRef> idToObjectRef = new HashMap<String,ObjectRef>();
		// Links from person or organization objects to other analytic objects, keyed by the source
		// reference. They are held until every object is stored, because a target may appear later
		// in the input.
		Map<ObjectRef,Map<ObjectReferenceType,List<ObjectRoleReference>>> deferredReferences = new HashMap<ObjectRef,Map<ObjectReferenceType,List<ObjectRoleReference>>>();
		
		// 1. Get analysis element and ensure there is only one by that name
		List<AnalysisElementPOJO> analysisElements = AnalysisElementDAO.get(conn, results.getRemoteSystemRef());
		
		// A null or empty lookup means no analysis element matches the remote system reference.
		if ( (analysisElements == null) || (analysisElements.isEmpty()) )
		{
			throw new DAOInputException(CFReason.ANALYSIS_ELEMENT_NAME_NOT_VALID,new Object[]{results.getRemoteSystemRef()});
		}
		if (analysisElements.size() > 1)
		{
			throw new DAOInputException(CFReason.ANALYSIS_ELEMENT_NAME_NOT_UNIQUE,new Object[]{results.getRemoteSystemRef()});
		}
		
		DataHandler customHandler = null;
		// The data handler class name is taken from the first deployment metadata entry of the
		// single analysis element.
		String customHandlerClassName = analysisElements.get(0) 	// Get first (and only) analysis element POJO 
				.getDepMetadata().get(0) 	// Get first deployment metadata POJO
				.getDataHandler();			// Finally get what we are looking for
		
		if (!StringUtils.isBlank(customHandlerClassName))
		{
			try
			{
				// The class is loaded through this class's loader and created with its no-argument
				// constructor. Any failure, including a class that is not a DataHandler, becomes
				// ANALYTIC_CUSTOM_HANDLER_INSTANTIATION_FAILURE. With a blank name the handler
				// stays null, and CUSTOM-style objects are rejected later in persistObject.
				Class<?> clazz = Class.forName(customHandlerClassName,true,AnalysisAssessedResultsController.class.getClassLoader());
				customHandler = (DataHandler)clazz.newInstance();
			}
			catch (Throwable t)
			{	
				throw new CFException(CFReason.ANALYTIC_CUSTOM_HANDLER_INSTANTIATION_FAILURE,new Object[]{results.getRemoteSystemRef(),customHandlerClassName});
			}
			
		}
		
		// Now persist the objects into CF, CF assigns the objects unique identifiers so we will need to keep track of each object returned
		// so we can assign its object identifier to all References. Some of these may be deferred
		if (results.getResultObjects() != null)
		{
			for (AnalyticObject ao : results.getResultObjects())
			{
				// Objects are stored in input order, and each returned reference is recorded under
				// the object's analytic id.
				ObjectRef ref = persistObject(tid,ao,results.getRemoteSystemRef(),customHandler,deferredReferences);
				idToObjectRef.put(ao.getId(), ref);
				count++;
			}
		}
		
		// Now persist any deferred references
		persist(tid,deferredReferences,idToObjectRef);
		
		DataImportPOJO dip = new DataImportPOJO();
		dip.setImportStart(TimeUtils.getISO8601Now());
		dip.setDataImportPattern("batch");
		// For example, three result objects give a record count of 3, whatever the style of each.
		dip.setRecordCount((long)count);
		// Inserted before the run row, since the run takes dip.getId() read after this insert.
		DataImportDAO.insert(conn, dip);
		
		AnalysisRunPOJO run = new AnalysisRunPOJO();
		run.setAnalysisElementId(analysisElements.get(0).getId());
		run.setVersion(analysisElements.get(0).getDepMetadata().get(0).getVersion());
		run.setRunSucceeded(results.isSuccess() ? 1 : 0);
		run.setDataImportId(dip.getId());
		run.setRunStart(results.getStartTimeStamp());
		run.setRunEnd(results.getEndTimeStamp());
		
		// Fills in missing timestamps. Start only sets end to start, end only sets start to end,
		// and neither sets both to the current ISO 8601 time.
		if (results.getStartTimeStamp() != null)
		{
			if (results.getEndTimeStamp() == null)		// Ensure that end is not null
			{
				run.setRunEnd(results.getStartTimeStamp());
			}
		}
		else
		{
			if (results.getEndTimeStamp() != null)		// Start is null, but end is not
			{
				run.setRunStart(results.getEndTimeStamp());
			}
			else		// Both are null
			{
				run.setRunStart(TimeUtils.getISO8601Now());
				run.setRunEnd(run.getRunStart());
			}
		}
		
		// The run id read after this insert ties together all assessment results, actions and
		// folios below.
		AnalysisRunDAO.insert(conn, run);
		
		Long analysisRunId = run.getId();
		
		if (results.getResultData() != null)
		{
			// Now fix all of the object references as these were not known when the analysis run took place
			for (AssessmentResult ar : results.getResultData())
			{
				// Must run before the results are stored so their focal and detail references
				// carry store ids. An unknown analytic id aborts with ANALYTIC_MISSING_REF.
				fixObjectReferences(ar, idToObjectRef);
			}
			
			// Order matters: results are stored, then distributed, then their actions are read and
			// run, and only then are the folios those actions created read back.
			AssessmentResultsController.persistAssessmentResults(conn,analysisRunId,results.getResultData(),true);
			AssessmentResultsController.distributeAssessmentResults(conn,analysisRunId,true);
			
			List<AssessmentResultEntity> resultEntities = AssessmentResultsController.getActions(conn, analysisRunId, true);
			
			runActions(tid,analysisRunId,resultEntities);
			
			folioList = getResultingFolios(tid,analysisRunId);
		}
		
		// Persisted objects are published once the transaction has ended
		persistedObjects.addAll(idToObjectRef.values());
		
		return folioList;
	}
	
	/**
	 * Reads the folios of an analysis run and arranges them into their parent/child hierarchy.
	 * 
	 * @param tid
	 * @param analysisRunId
	 * @return
	 * @throws DAOException
	 */
	private static ResultFolioList getResultingFolios(UUID tid, Long analysisRunId) throws DAOException,CFException
	{
		String methodName = "getResultingFolios";
		
		ResultFolioList folioList = new ResultFolioList();
		
		// Every folio read, keyed by its assessment result id, so later rows can find their
		// parent.
		Map<Long,ResultFolio> hierarchy = new HashMap<Long,ResultFolio>();
		// Folios whose parent row has not been read yet, keyed by parent id. The query has no
		// ordering, so a child can arrive before its parent.
		Map<Long,List<ResultFolio>> orphans = new HashMap<Long,List<ResultFolio>>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The outer joins keep rows with no reference key, which leaves the remote key and remote
		// system null.
		String query = "select " +
				"A.ASSESSMENT_RESULT_ID, B.PARENT_RESULT_ID, A.FOLIO_ID, B.OBJECT_ID, E.STEREOTYPE, C.REMOTE_KEY, D.STEREOTYPE " +
				"from cfaudit.analysis_run_folio_reference A " +
				"LEFT JOIN CFAUDIT.ASSESSMENT_RESULTS B ON A.ASSESSMENT_RESULT_ID = B.ASSESSMENT_RESULT_ID " +
				"LEFT JOIN CFFACT.OBJECT_TYPE E ON B.OBJECT_TYPE_ID = E.OBJECT_TYPE_ID  " +
				"LEFT OUTER JOIN CFFACT.REFERENCE_KEY C ON B.OBJECT_TYPE_ID = C.OBJECT_TYPE_ID AND B.OBJECT_ID = C.OBJECT_ID " +
				"LEFT OUTER JOIN CFFACT.SYSTEM_REF D on C.SYSTEM_ID = D.SYSTEM_ID " +
				"WHERE A.ANALYSIS_RUN_ID = ?";

		try 
		{
			Connection conn = TransactionManager.getInstance().getConnection(tid);
			
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, analysisRunId);
			
			rs = ps.executeQuery();
			
			while (rs.next())
			{
				// Column counter; the reads below must follow the select list order exactly.
				int pos = 1;
				
				Long arId = DBManager.getLong(rs, pos++);
				Long parentId = DBManager.getLong(rs, pos++);
				
				ResultFolio f = new ResultFolio();
				f.setId(DBManager.getLong(rs, pos++));
				
				RemoteObjectRef ror = new RemoteObjectRef();
				ror.setObjectID(DBManager.getLong(rs, pos++));			// focalObjectId
				// The object type comes from the stereotype column and is mapped through
				// ObjectType.fromValue.
				ror.setObjectType(ObjectType.fromValue(DBManager.getString(rs, pos++)));	// focalObjectType
				ror.setRemoteKey(DBManager.getString(rs, pos++));
				ror.setRemoteSystem(DBManager.getString(rs, pos++));
				f.setFocalObject(ror);
				
				hierarchy.put(arId, f);
				
				// A row with no parent result is a top-level folio.
				if (parentId == null)
				{
					folioList.add(f);
				}
				else
				{
					// A parent that has already been read takes the child directly; otherwise the
					// child waits in orphans.
					if (hierarchy.containsKey(parentId))
					{
						hierarchy.get(parentId).addChild(f);
					}
					else
					{
						if (orphans.containsKey(parentId))
						{
							orphans.get(parentId).add(f);
						}
						else
						{
							List<ResultFolio> list = new ArrayList<ResultFolio>();
							list.add(f);
							
							orphans.put(parentId, list);
						}
					}
				}
			}
			
			// Reconcile the orphans with the hierarchy
			Iterator<Long> iter = orphans.keySet().iterator();
			
			// After all rows are read, hierarchy holds every result of the run. For example, a
			// child row 7 read before its parent 5 sits in orphans under 5 and is attached to 5
			// here. A parent id outside the run promotes its children to top level.
			while (iter.hasNext())
			{
				Long arId = iter.next();
				
				List<ResultFolio> list = orphans.get(arId);
				
				if (hierarchy.containsKey(arId))
				{
					for (ResultFolio f : list)
					{
						hierarchy.get(arId).addChild(f);
					}
				}
				else
				{
					for (ResultFolio f : list)
					{
						folioList.add(f);
					}
				}
			}
		} 
		catch (SQLException e)
		{
			// The query and error are logged; the DAOException carries only DATABASE_ERROR,
			// without the SQL cause.
			Utils.logException(logger,CLS,methodName,query,e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally 
		{
			// Only the result set and statement are closed here; the connection belongs to the
			// transaction.
			DBManager.close(rs);
			DBManager.close(ps);
		}		
		
		return folioList;
	}
	
	/**
	 * Fixes all of the object references that were unknown when the analytical run took place. Such references are used
	 * to connect result rows to result detail rows. Child assessment results are handled recursively.
	 * 
	 * @param ar
	 * @param idToObject
	 * @throws DAOInputException
	 */
	private static void fixObjectReferences(AssessmentResult ar,Map<String,ObjectRef> idToObject) throws DAOInputException
	{
		XmlReference xmlRef = ar.getFocalObject();
		
		// A focal object is optional, but when present its id must be a stored analytic object.
		if (xmlRef != null)
		{
			ObjectRef objRef = idToObject.get(xmlRef.getId());
			
			if (objRef == null)
			{
				throw new DAOInputException(CFReason.ANALYTIC_MISSING_REF,new Object[]{xmlRef.getId()});
			}
			
			ar.setFocalObjectRef(objRef);
		}
		
		ResultDetails rd;
		
		if ((rd = ar.getResultDetails()) != null)
		{
			List<XmlReference> xmlRefs = rd.getResultObjects();
			
			if (xmlRefs != null)
			{
				for (XmlReference resultObject : xmlRefs)
				{
					ObjectRef objRef = idToObject.get(resultObject.getId());
					
					if (objRef == null)
					{
						throw new DAOInputException(CFReason.ANALYTIC_MISSING_REF,new Object[]{resultObject.getId()});
					}
					
					// Store references are appended in the same order as the detail's XML
					// references.
					rd.getObjectRefs().add(objRef);
				}
			}
		}
		
		List<AssessmentResult> children;
		
		if ((children = ar.getChildren()) != null)
		{
			for (AssessmentResult child : children)
			{
				// The recursion goes as deep as the assessment results are nested, and the first
				// missing id anywhere aborts the whole run.
				fixObjectReferences(child, idToObject);
			}
		}
		
	}

	
	/**
	 * Persists a single analytic object according to its style and returns a reference to it.
	 * 
	 * @param transactionId
	 * @param analyticObject
	 * @param remoteSystemRef
	 * @param customDataHandler
	 * @param deferredReferences
	 * @return
	 * @throws CFException
	 */
	private static ObjectRef persistObject(UUID transactionId, AnalyticObject analyticObject, String remoteSystemRef, DataHandler customDataHandler, Map<ObjectRef,Map<ObjectReferenceType,List<ObjectRoleReference>>> deferredReferences) throws DAOException,DAOInputException, CFException
	{
		String methodName = "persistObject";
		
		ObjectRef result = null;
		Connection conn = TransactionManager.getInstance().getConnection(transactionId);
		
		try
		{
			// The style decides how the value string is turned into a stored object and its
			// reference.
			switch (analyticObject.getStyle())
			{
				case XML:
					
							result = new ObjectRef();
							String data = analyticObject.getValue();
							
							 // Person and organization values are turned into parties. The
							 // transformer fills tempDeferredReferences with links to other
							 // analytic ids, which are resolved later by the deferred persist.
							 if ("person".equals(analyticObject.getType()))
							 {
								 Person person = FCIXmlObject.unmarshal(analyticObject.getValue(), Person.class);
								 Map<ObjectReferenceType, List<ObjectRoleReference>> tempDeferredReferences = new HashMap<ObjectReferenceType, List<ObjectRoleReference>>();
								 Party party = new PersonToPartyTransformer().transform(conn,person, tempDeferredReferences);
								 // The party id is read only after this call, which relies on it
								 // being filled in.
								 PartyDAO.insertOrUpdate(conn, null, party);
								 
								 result.setObjectType(ObjectType.PARTY);
								 result.setObjectID(party.getId());
								 
								 deferredReferences.put(result, tempDeferredReferences);
							 }
							 else if ("organization".equals(analyticObject.getType()))
							 {
								 Organization organization = FCIXmlObject.unmarshal(analyticObject.getValue(), Organization.class);
								 Map<ObjectReferenceType, List<ObjectRoleReference>> tempDeferredReferences = new HashMap<ObjectReferenceType, List<ObjectRoleReference>>();
								 Party party = new OrganizationToPartyTransformer().transform(conn,organization, tempDeferredReferences);
								 PartyDAO.insertOrUpdate(conn, null, party);
								 
								 result.setObjectType(ObjectType.PARTY);
								 result.setObjectID(party.getId());
								 
								 deferredReferences.put(result, tempDeferredReferences);
							 }
							else
							{
								// Any other type string must be a known ObjectType value;
								// fromValue's IllegalArgumentException becomes INVALID_OBJECT_TYPE
								// with the offending type.
								ObjectType type = null;
								
								try
								{
									type = ObjectType.fromValue(analyticObject.getType());
								}
								catch (IllegalArgumentException e)
								{
									throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE,new Object[]{analyticObject.getType()});
								}
								
								result.setObjectType(type);
								
								switch (type)
								{
									case ACCOUNT:
									{
										Account object = CFXmlObject.unmarshal(data, Account.class);
										AccountDAO.insertOrUpdate(conn, null, object);
										result.setObjectID(object.getId());
										break;
									}
									case EVENT:
									{
										Event object = CFXmlObject.unmarshal(data, Event.class);
										EventDAO.insertOrUpdate(conn, null, object);
										result.setObjectID(object.getId());
										break;
									}
									case GROUP:
									{
										Group object = CFXmlObject.unmarshal(data, Group.class);
										GroupDAO.insertOrUpdate(conn, null, object);
										result.setObjectID(object.getId());
										break;
									}
									case PARTY:
									{
										Party object = CFXmlObject.unmarshal(data, Party.class);
										PartyDAO.insertOrUpdate(conn, null, object);
										result.setObjectID(object.getId());
										break;
									}
									case PHYSICAL_OBJECT:
									{
										PhysicalObject object = CFXmlObject.unmarshal(data, PhysicalObject.class);
										PhysicalObjectDAO.insertOrUpdate(conn, null, object);
										result.setObjectID(object.getId());
										break;
									}
									case TRANSACTION:
									{
										Transaction object = CFXmlObject.unmarshal(data, Transaction.class);
										TransactionDAO.insertOrUpdate(conn, null, object);
										result.setObjectID(object.getId());
										break;
									}
									// Known object types without a case here are rejected as well.
									default:
									{
										throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE);
									}
								}
							}
							
							break;
				case CUSTOM:
					
					data = analyticObject.getValue();
					String type = analyticObject.getType();
					
					// CUSTOM objects need the handler named by the analysis element's deployment
					// metadata.
					if (customDataHandler == null)
					{
						throw new DAOInputException(CFReason.ANALYTIC_CUSTOM_NO_HANDLER,new Object[]{remoteSystemRef});
					}
					
					try
					{
						// The custom handler stores the object itself and returns its reference,
						// and handler failures become ANALYTIC_OBJ_PERSISTENCE_FAILURE.
						result = customDataHandler.persist(transactionId, type, data);
					}
					catch (DataHandlerException e)
					{		
						throw new CFException(CFReason.ANALYTIC_OBJ_PERSISTENCE_FAILURE,new Object[]{remoteSystemRef,analyticObject.getId(),e.getLocalizedMessage()},e);
					}
					
					break;
				case LOGICAL_OBJECT:
					data = analyticObject.getValue();
					type = analyticObject.getType();
					
					try
					{
						// A new logical object handler is created for each object; it runs in the
						// same transaction through the id.
						result = new LogicalObjectDataHandler().persist(transactionId, type, data);
					}
					catch (DataHandlerException e)
					{		
						throw new CFException(CFReason.ANALYTIC_OBJ_PERSISTENCE_FAILURE,new Object[]{remoteSystemRef,analyticObject.getId(),e.getLocalizedMessage()},e);
					}
					
					break;
				default:
					throw new DAOInputException(CFReason.ANALYTIC_INVALID_STYLE,new Object[]{analyticObject.getStyle().toString()});
			}
		}
		catch (JAXBException e)
		{
			// The logged message is the JAXB one, but the thrown message prefers the linked
			// exception's, which usually holds the parser detail.
			CFReason.XML_PARSING_ERROR.log(new Object[]{e.getLocalizedMessage()},e,logger,CLS,methodName);
			
			Throwable cause = e;
			
			if (e.getLinkedException() != null)
			{
				cause = e.getLinkedException();
			}
			
			throw new DAOInputException(CFReason.XML_PARSING_ERROR,new Object[]{cause.getLocalizedMessage()});
		}		
		
		return result;
	}
	
	
	/**
	 * Writes the deferred links once every object has a store reference. For each source and
	 * reference type, it resolves each role reference's analytic id through idToObjectRef and
	 * throws ANALYTIC_NON_EXISTENT_REFERENCE for an unknown id. Replace is called after each
	 * addition with the list built so far, so the last call for a type carries every reference of
	 * that type.
	 */
	private static void persist(UUID transactionId, Map<ObjectRef,Map<ObjectReferenceType,List<ObjectRoleReference>>> deferredReferences, Map<String,ObjectRef> idToObjectRef) throws DAOException,DAOInputException,CFException
	{
		Connection conn = TransactionManager.getInstance().getConnection(transactionId);
		
		Iterator<ObjectRef> objectIterator = deferredReferences.keySet().iterator();
		
		while (objectIterator.hasNext())
		{
			ObjectRef source = objectIterator.next();
			
			Map<ObjectReferenceType,List<ObjectRoleReference>> references = deferredReferences.get(source);
			
			Iterator<ObjectReferenceType> typeIterator = references.keySet().iterator();
			
			while (typeIterator.hasNext())
			{
				ObjectReferenceType type = typeIterator.next();
				
				List<ObjectRoleReference> list = references.get(type);
				
				ObjectReferences objectReferences = new ObjectReferences();
				objectReferences.setObjectReferences(new ArrayList<TypedObjectReference>());
				
				for (ObjectRoleReference ref : list)
				{
					TypedObjectReference tor = new TypedObjectReference();
					
					ObjectRef referencedObject = idToObjectRef.get(ref.getReference());
					
					if (referencedObject == null)
					{
						throw new DAOInputException(CFReason.ANALYTIC_NON_EXISTENT_REFERENCE,new Object[]{ref.getReference()});
					}
					
					tor.setObjectReference(referencedObject);
					tor.setReferenceType(ref.getReferenceType());
					tor.setSource(ref.isSource());
					
					objectReferences.add(tor);
					
					GenericRelationshipDAO.replace(conn, null, type, source.getObjectID(), objectReferences);
				}
			}
			
		}
		
	}

	/**
	 * Runs actions and handles all child assessment results.
	 * 
	 * @param tid         Must be passed in from the caller
	 * @param analysisRunId
	 * @param entities
	 * @throws CFException
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	private static void runActions(UUID tid, Long analysisRunId, List<AssessmentResultEntity> entities) throws CFException, DAOException, DAOInputException
	{	
		if (entities != null)
		{
			for (AssessmentResultEntity entity : entities)
			{
				List<AssessmentActionPOJO> actions = entity.getActions();
				
				if (actions != null)
				{
					// For de-duplicating actions across parent/child rows
					Set<String> actionSet = new TreeSet<String>();
					
					for (AssessmentActionPOJO action : actions)
					{
						// Add parent action stereotypes to set for checking against child actions
						actionSet.add(action.getType());
					}
					
					for (AssessmentActionPOJO action : actions)
					{
					
						// Each call runs one action's handlers and also walks the entity's
						// children.
						runAction(tid,analysisRunId,entity,action,actionSet);
					
					}
				}
			}
		}
	}
	
	/**
	 * Runs every handler registered for the action's type, then recurses into the entity's
	 * children. A null action skips the handlers and only recurses. For example, if the parent set
	 * is {A} and a child has actions A and B, A is passed as null, B runs, and grandchildren
	 * receive {A, B}.
	 */
	private static void runAction(UUID tid, Long analysisRunId, AssessmentResultEntity entity, AssessmentActionPOJO action, Set<String> parentActions) throws CFException
	{
		String methodName = "runAction";
		
		if (action != null)
		{
			Map<String,List<HandlerWrapper>> handlerMap = getHandlers();
			
			// A type with no registered handlers is an error, not a no-op.
			List<HandlerWrapper> handlers = handlerMap.get(action.getType());
			
			if (handlers == null)
			{
				CFReason.UNKNOWN_ACTION_STEREOTYPE.log(new Object[]{action.getType()},logger,CLS,"runAction");
				throw new CFException(CFReason.UNKNOWN_ACTION_STEREOTYPE,new Object[]{action.getType()});
			}
					
			for (HandlerWrapper hw : handlers)
			{	
				try
				{
					Class<?> ahClass = hw.getHandler();
					
					if (ahClass != null)
					{
						// Checked first, so a class that fits both interfaces gets the transaction
						// id. A new instance is created for each run.
						if (ActionHandlerWithinTransaction.class.isAssignableFrom(ahClass))
						{
							ActionHandlerWithinTransaction ah = (ActionHandlerWithinTransaction)ahClass.newInstance();
							
							ah.run(tid, analysisRunId, entity, action);
						}
						else if (ActionHandler.class.isAssignableFrom(ahClass))
						{
							ActionHandler ah = (ActionHandler)ahClass.newInstance();
							ah.run(analysisRunId, entity, action);
						}
						else
						{
							throw new CFException(CFReason.ANALYTIC_BAD_HANDLER,new Object[]{hw.className});
						}
					}
					else
					{
						throw new CFException(CFReason.ANALYTIC_BAD_HANDLER,new Object[]{hw.className});
					}
				}
				catch (CFException e)
				{
					throw e;
				}
				catch (DAOInputException e)
				{
					// Input errors keep their reason and arguments but become CFExceptions;
					// anything else is logged and wrapped as UNKNOWN_ERROR.
					throw new CFException(e.getReason(),e.getArgs());
				}
				catch (Throwable t)
				{
					CFReason.UNKNOWN_ERROR.log(new Object[]{t.getLocalizedMessage()},t,logger,CLS,"runAction");
					throw new CFException(CFReason.UNKNOWN_ERROR,t);
				}
			}
		}
		
		List<AssessmentResultEntity> children = entity.getChildren();
		
		if (children != null)
		{
			// Call this method recursively because child entities can have children
			for (AssessmentResultEntity child : children)
			{
				List<AssessmentActionPOJO> actions = child.getActions();
				// De-duplicate the actions, i.e. skip a child action the parent already runs
				Set<String> accumulatedActions = new TreeSet<String>(parentActions);
				
				if (actions != null)
				{
					for (AssessmentActionPOJO cact : actions)
					{
						accumulatedActions.add(cact.getType());
					}
				}
				
				if (actions != null)
				{
					for (AssessmentActionPOJO cact : actions)
					{
						// Note the check uses the parent's set, not accumulatedActions, so two
						// actions of the same type on one child both run.
						runAction(tid,analysisRunId,child,parentActions.contains(cact.getType()) ? null : cact,accumulatedActions);
					}
				}
				else
				{
					// A child with no actions is still visited so its own children are reached.
					runAction(tid,analysisRunId,child,null,accumulatedActions);
				}
			}
		}
	}
	
	/**
	 * The method lock and the inner block both use the class monitor. The map is built once from
	 * every configured action handler, grouped by stereotype in the order the DAO returns them.
	 */
	private static synchronized Map<String,List<HandlerWrapper>> getHandlers() throws CFException
	{
		String methodName = "getHandlers";
		
		synchronized (AnalysisAssessedResultsController.class)
		{
			if (actionHandlers == null)
			{
				HashMap<String,List<HandlerWrapper>> handlers = new HashMap<String,List<HandlerWrapper>>();
				
				try
				{
					List<AssessmentActionHandler> resultList = AssessmentActionHandlerDAO.getAll();
					
					for (AssessmentActionHandler assessmentHandler: resultList)
					{
						List<HandlerWrapper> list = handlers.get(assessmentHandler.getStereotype());
						
						if (list == null)
						{
							list = new ArrayList<HandlerWrapper>();
							handlers.put(assessmentHandler.getStereotype(), list);
						}
						
						// Each wrapper holds only the class name; the class is loaded when the
						// handler first runs.
						list.add(new HandlerWrapper(assessmentHandler.getStereotype(),assessmentHandler.getHandler()));
					}
					
					// Assigned only after the whole map is built, so a failure part way leaves the
					// field null and the next call retries.
					actionHandlers = handlers;
				}
				catch (Exception e)
				{
					CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()},e,logger,CLS,"getHandlers");
					throw new CFException(CFReason.UNKNOWN_ERROR,new Object[]{e.getLocalizedMessage()});
				}
			}
		}
		
		return actionHandlers;
	}
	
	/**
	 * Takes a list of persisted objects and sends them as a publish request to the publish queue.
	 * 
	 * @param persistedObjects
	 * @throws CFException 
	 */
	private static void publishObjects(List<ObjectRef> persistedObjects) throws CFException 
	{
		final String methodName = "publishObjects";
		/****************************
		 * Entry logging
		 ****************************/
		logger.entering(CLS, methodName);
		
		try
		{
			/*****************
			 * Pack objects
			 *****************/
			PublishInputObjects input = new PublishInputObjects();
			List<PublishObjectInputData> list = new ArrayList<PublishObjectInputData>();
			input.setObjects(list);
			
			for (ObjectRef or : persistedObjects)
			{
				// Null references are skipped, so they are neither counted nor sent.
				if (or != null)
				{
					PublishObjectInputData poid = new PublishObjectInputData();
					
					poid.setId(or.getObjectID());
					poid.setType(or.getObjectType());
					
					list.add(poid);
				}	
			}
			
			// No queue connection is opened when there is nothing to publish.
			if (list.size() > 0)
			{
				/*****************
				 * Send Message
				 *****************/
				javax.jms.Connection connection = null;
				Session session = null;
				MessageProducer producer = null;
				
				try
				{
					connection = QueueConnectionManager.createConnection();
					session = QueueConnectionManager.createSession(connection);
					
					producer = session.createProducer(QueueConnectionManager.getQueue("/FCI.PUBLISH.REQUEST"));
					
					// The message body is the JSON form of the whole list of ids and types, sent
					// as one message.
					TextMessage message = session.createTextMessage(toString(input));
					
					producer.send(message);
					
					// The session is committed after the send; on any failure it is rolled back
					// and the exception rethrown. The finally block then closes the producer,
					// session and connection in reverse order of creation.
					QueueConnectionManager.commitSession(session);
				}
				catch (Exception e)
				{
					QueueConnectionManager.rollbackSession(session);
					throw e;
				}
				finally
				{
					JmsUtils.close(producer);
					JmsUtils.close(session);
					JmsUtils.close(connection);
				}
			}
		}
		catch (CFException e)
		{
			// CFExceptions pass through unchanged, while any other exception is logged and wrapped
			// as UNKNOWN_ERROR with its cause.
			logger.throwing(CLS,methodName,e);
			throw e;
		}
		catch (Exception e)
		{
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR,new Object[]{e.getLocalizedMessage()},e);
			cfe.log(logger,CLS,methodName);
			
			logger.throwing(CLS,methodName,e);
			
			throw cfe;
		}
		
		/****************************
		 * Exit logging
		 ****************************/
		logger.exiting(CLS,methodName);
		
	}
	
	/**
	 * Builds a new Jackson mapper on each call. With NON_NULL, null fields are left out of the
	 * JSON, so a reference with no id is sent with only its type.
	 */
	private static String toString(Object o) throws Exception
	{
		ObjectMapper om = new ObjectMapper();
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return om.writeValueAsString(o);
	}

}
