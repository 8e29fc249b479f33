package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.ValueAssessment;
import com.ibm.fci.dao.folios.ValueAssessmentDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.RestException;

import java.util.Arrays;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * <p>Folio Value Assessment resource
 * 
 */

public class ValueAssessmentResource extends GenericResource<ValueAssessmentDAO, ValueAssessment> {
	
	public static final String COPYRIGHT = "\n\n" + 
			"Licensed Materials - Property of Acme\n\n" +
			"Acme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			"(C) Copyright Acme Corp. 2017  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Acme Corp.\n\n";
	
	/**
	 * Class name passed to every entering/exiting/throwException call as the logging source.
	 */
	private static final String CLS = ValueAssessmentResource.class.getName();

	public ValueAssessmentResource() {
		super(new ValueAssessmentDAO(),ValueAssessment.class);
	}
	
	public ValueAssessmentResource(SecurityContext sec, HttpHeaders httpHeaders, HttpServletRequest httpRequest, String role) {
		super(sec, httpHeaders, httpRequest, role, new ValueAssessmentDAO(), ValueAssessment.class);
	}	
	
	public ValueAssessmentResource(ValueAssessmentDAO dao, Class<ValueAssessment> pojoClass) {
		super(dao, pojoClass);
	}

	//@formatter:off
	/**
	 * Adds a new value assessment to the existing folio.
	 * 
	 * @param valueAssessment value assessment information
	 * @param role role of the current user
	 * @param folioId ID of the folio to add the value assessment to
	 * 
	 * @return The response object which contains the object created
	 * Status code 200 - the request value assessment was created
	 * Status code 400 - the request value assessment was not created due to an invalid request
	 * Status code 403 - forbidden for current user
	 * Status code 500 - internal server error occurred
	 * 
	 * @throws RestException
	 * @throws DAOException
	 */
	//@formatter:on
	public Response addValueAssessment(ValueAssessment valueAssessment, String role, Long folioId) throws RestException, DAOException {
		final String METHOD_NAME = "addValueAssessment";
		_logger.entering(CLS, METHOD_NAME, new Object[] { valueAssessment, role, folioId });
		Response response = null;
		UUID transactionId = null;
		// Null when there is no security context or no principal. The null is still passed to the
		// lock check, the handlers and the action history.
		String userId = sec != null && sec.getUserPrincipal() != null ? sec.getUserPrincipal().getName() : null;
		try {
			if (folioId == null) {
				// Checked before any validation or transaction is started. The reason is not one
				// of the specially mapped ones, so the catch below turns it into a 400.
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "folioId",  "undefined"});
			}
			
			//Validate that user action is valid
			ExtensionFactory.getActionExtension().validateAction("edit", role, folioId, false);
			
			//Validate folio locked
			ExtensionFactory.getLockingExtension().validateLock(folioId,  userId);
			
			// The transaction starts only after the action and lock checks pass. If either check
			// fails, transactionId stays null when the finally block runs.
			transactionId = TransactionManager.getInstance().startTransaction();
			
			// The folioId argument always replaces any folio ID sent in the body.
			valueAssessment.setFolioId(folioId);			
			// The create, handler calls, folio timestamp, action history and publish event all use
			// this one transactionId.
			response = super.create(valueAssessment, transactionId);

			//Invoke handlers
			ExtensionFactory.getActionExtension().invokeHandlers("edit", folioId, null, Arrays.asList(valueAssessment), userId, role, transactionId);
			
			//Update last modification time of folio
			ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);
			
			//Write to action history table
			ExtensionFactory.getActionExtension().createActionHistory(folioId, "edit", userId, role, null, transactionId);
			
			//Register folio update event
			ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);	
			
		} catch (DAOInputException e) {
			logException(e, "addValueAssessment");
			// A locked folio maps to 403 and BASE_INVALID_OBJECT to 404. Any other input reason,
			// including the null folioId above, maps to 400.
			if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
				throwException(CLS, "addValueAssessment", 403, e.getReason(), e.getArgs());
			} else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, "addValueAssessment", 404, e.getReason(), e.getArgs());
			} else {
				throwException(CLS, "addValueAssessment", 400, e.getReason(), e.getArgs());
			}
		} catch (DAOException e) {
			logException(e, "addValueAssessment");
			throwException(CLS, "addValueAssessment", 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			// Rethrown as is, so a status chosen by a callee is not replaced by the generic 500
			// below.
			throw e;
		} catch (Exception e) {
			logException(e, "addValueAssessment" );
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "addValueAssessment");
			throwException(CLS, "addValueAssessment", 500, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			// Runs on success and on every error path, including when the transaction was never
			// started.
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}
	
	//@formatter:off
	/**
	 * Deletes the requested value assessment assigned to the folio.
	 * 
	 * @param role role of the current user
	 * @param folioId ID of the folio the value assessment belongs to
	 * @param valueAssessmentId The requested value assessment ID to remove.
	 * 
	 * @return The response object which contains the object deleted
	 * Status code 200 - the request value assessment was deleted
	 * Status code 400 - the request value assessment was not deleted due to an invalid request
	 * Status code 500 - internal server error occurred
	 * 
	 * @throws RestException
	 * @throws DAOException
	 */
	//@formatter:on
	public Response removeValueAssessment(String role, Long folioId, Long valueAssessmentId) throws RestException, DAOException {
		// Same check, transaction and error mapping sequence as addValueAssessment.
		final String METHOD_NAME = "removeValueAssessment";
		_logger.entering(CLS, METHOD_NAME, new Object[] { role, folioId, valueAssessmentId });
		Response response = null;
		UUID transactionId = null;
		String userId = sec != null && sec.getUserPrincipal() != null ? sec.getUserPrincipal().getName() : null;
		try {
			if (folioId == null) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "folioId",  "undefined"});
			}
			// Checked after folioId, so when both are null only the folioId error is reported.
			if (valueAssessmentId == null) {
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[] { "id",  "undefined"});
			}
			
			//Validate that user action is valid
			ExtensionFactory.getActionExtension().validateAction("edit", role, folioId, false);
			
			//Validate folio locked
			ExtensionFactory.getLockingExtension().validateLock(folioId,  userId);
			
			transactionId = TransactionManager.getInstance().startTransaction();
			
			MultivaluedMap<String, String> queryParms = new CFMultivaluedMap();
			// The folio ID goes to the delete as a query parameter. Only the bare ID is available
			// here, so the handlers below get the ID list rather than an object.
			queryParms.add("folioId", folioId.toString());			
			response = super.delete(queryParms, valueAssessmentId, transactionId);

			//Invoke handlers
			ExtensionFactory.getActionExtension().invokeHandlers("edit", folioId, null, Arrays.asList(valueAssessmentId), userId, role, transactionId);
			
			//Update last modification time of folio
			ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);
			
			//Write to action history table
			ExtensionFactory.getActionExtension().createActionHistory(folioId, "edit", userId, role, null, transactionId);
			
			//Register folio update event
			ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);	
			
		} catch (DAOInputException e) {
			logException(e, "removeValueAssessment");
			if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
				throwException(CLS, "removeValueAssessment", 403, e.getReason(), e.getArgs());
			} else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, "removeValueAssessment", 404, e.getReason(), e.getArgs());
			} else {
				throwException(CLS, "removeValueAssessment", 400, e.getReason(), e.getArgs());
			}
		} catch (DAOException e) {
			logException(e, "removeValueAssessment");
			throwException(CLS, "removeValueAssessment", 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			logException(e, "removeValueAssessment" );
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "removeValueAssessment");
			throwException(CLS, "removeValueAssessment", 500, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}

	/**
	 * Creates a POJO from a requested object ID and returns it.
	 * 
	 * @param id Requested object ID
	 * @return A POJO containing the object ID
	 */
	@Override
	protected ValueAssessment getIdAsPojo(final Long id) {
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);
		
		//Create a new POJO and set the ID
		ValueAssessment pojo = new ValueAssessment();
		// Only the ID is set; every other field keeps its default.
		pojo.setId(id);
		
		_logger.exiting(CLS, METHOD_NAME);
		return pojo;
	}

}
