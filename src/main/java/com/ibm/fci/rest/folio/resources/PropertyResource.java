/*
 * Adds, removes and modifies folio properties, wrapping the parent's create, delete and update
 * calls in one shared sequence. The sequence checks the required ids, validates the action for the
 * role, checks the folio lock for the current user and then starts a transaction. Inside that
 * transaction it makes the change, invokes the action handlers, updates the folio timestamp,
 * records action history and registers an "update" publish event, all under the same transaction
 * id. A finally block completes the transaction on every path. Errors map as follows: a locked
 * folio gives 403, an invalid object gives 404, other input errors give 400, and DAO or unexpected
 * failures give 500.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folios.PropertyDAO;
import com.ibm.fci.dao.folios.PropertyDAOFactory;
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
 * The class has no JAX-RS path annotations, so the role and folio id arrive as plain method
 * arguments rather than from request parameters.
 */
public class PropertyResource extends GenericResource<PropertyDAO, Property> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Risk Analytics Suite PID 5900-A0H\n\nExample Risk Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Vendor Ltd. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Ltd.\n\n";
	private static final String CLS = com.ibm.fci.rest.folio.resources.PropertyResource.class.getName();
	
	public PropertyResource(){
		// The DAO is obtained from PropertyDAOFactory rather than constructed directly.
		super(PropertyDAOFactory.getFolioPropertyDAO(), Property.class);
	}
	
	public PropertyResource(PropertyDAO dao, Class<Property> pojoClass){
		super(dao, pojoClass);
	}
	
	public PropertyResource(SecurityContext sec, HttpHeaders httpHeaders, HttpServletRequest httpRequest, String role){
		super(sec, httpHeaders, httpRequest, role, PropertyDAOFactory.getFolioPropertyDAO(), Property.class);
	}
	
	/**
	 * Creates one property on a folio, after which the folio's handlers, timestamp, history and
	 * publish event follow under the same transaction.
	 */
	public Response addProperty(Property property, String role, Long folioId) throws RestException, DAOException {
		final String METHOD_NAME = "addProperty";
		_logger.entering(CLS, METHOD_NAME, new Object[]{property, role, folioId});
		Response response = null;
		UUID transactionId = null;
		// userId is null when there is no security context or no principal, and that null is then
		// passed on to the lock check, the handlers and the history entry.
		String userId = (sec != null && sec.getUserPrincipal() != null)?sec.getUserPrincipal().getName():null;

		try{
			// The folio id is checked before anything else; the resulting input error has reason
			// FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE and so is reported below as 400.
			if(folioId == null){
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[]{"folioId", "undefined"});
			}
			// Action and lock checks run before the transaction starts, so if they fail,
			// transactionId is still null when the finally block runs.
			ExtensionFactory.getActionExtension().validateAction("addProperty", role, folioId, false);
			ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
			
			transactionId = TransactionManager.getInstance().startTransaction();
			
			// The folio id is stored in the property's propertyId field, so for folioId 42 the
			// created property has propertyId 42; getIdAsPojo fills in the same field.
			property.setPropertyId(folioId);
			response = super.create(property, transactionId);
			
			// The handlers receive the new property as a one-element list.
			ExtensionFactory.getActionExtension().invokeHandlers("addProperty", folioId, null, Arrays.asList(property), userId, role, transactionId);
			ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);
			ExtensionFactory.getActionExtension().createActionHistory(folioId, "addProperty", userId, role, null, transactionId);
			ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);

		}
		catch(DAOInputException e){
			logException(e, METHOD_NAME);
			// The locked-folio case is tested first, so a lock failure raised by validateLock
			// gives 403 rather than the generic 400.
			if(e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO){
				throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
			}
			else if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			}
			else{
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		}
		catch(DAOException e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch(RestException e){
			throw e;
		}
		catch(Exception e){
			logException(e, METHOD_NAME);
			// Besides logException, the message is also logged under the UNKNOWN_ERROR reason
			// before the generic 500 is raised.
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		finally{
			// This runs after both success and failure, including when the transaction never
			// started and transactionId is still null.
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}
	
	/**
	 * Removes the property of the given type from a folio, following the same check, transaction
	 * and follow-up sequence as addProperty.
	 */
	public Response removeProperty(String role, Long folioId, Long propertyTypeId) throws RestException, DAOException {
		final String METHOD_NAME = "removeProperty";
		_logger.entering(CLS, METHOD_NAME, new Object[]{role, folioId, propertyTypeId});
		Response response = null;
		UUID transactionId = null;
		String userId = (sec != null && sec.getUserPrincipal() != null)?sec.getUserPrincipal().getName():null;

		try{
			if(folioId == null){
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[]{"folioId", "undefined"});
			}
			// Both ids are required; a null type id is rejected with the argument name "typeId".
			if(propertyTypeId == null){
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[]{"typeId", "undefined"});
			}
			ExtensionFactory.getActionExtension().validateAction("removeProperty", role, folioId, false);
			ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
			
			transactionId = TransactionManager.getInstance().startTransaction();
			
			MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
			// The parent's delete is keyed by the folio id plus this filter, so propertyTypeId 7
			// is sent as typeId="7".
			queryParms.add("typeId", propertyTypeId.toString());
			response = super.delete(queryParms, folioId, transactionId);
			
			// Here the handlers receive the removed type id, not a property object, as a
			// one-element list.
			ExtensionFactory.getActionExtension().invokeHandlers("removeProperty", folioId, null, Arrays.asList(propertyTypeId), userId, role, transactionId);
			ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);
			ExtensionFactory.getActionExtension().createActionHistory(folioId, "removeProperty", userId, role, null, transactionId);
			ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);

		}
		catch(DAOInputException e){
			logException(e, METHOD_NAME);
			if(e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO){
				throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
			}
			else if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			}
			else{
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		}
		catch(DAOException e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch(RestException e){
			throw e;
		}
		catch(Exception e){
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		finally{
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}
	
	/**
	 * Replaces the property of the given type on a folio, using the same sequence as addProperty
	 * and removeProperty.
	 */
	public Response modifyProperty(Property property, String role, Long folioId, Long propertyTypeId) throws RestException, DAOException {
		final String METHOD_NAME = "modifyProperty";
		_logger.entering(CLS, METHOD_NAME, new Object[]{property, role, folioId, propertyTypeId});
		Response response = null;
		UUID transactionId = null;
		String userId = (sec != null && sec.getUserPrincipal() != null)?sec.getUserPrincipal().getName():null;

		try{
			if(folioId == null){
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[]{"folioId", "undefined"});
			}
			if(propertyTypeId == null){
				throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, new Object[]{"typeId", "undefined"});
			}
			ExtensionFactory.getActionExtension().validateAction("modifyProperty", role, folioId, false);
			ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
			
			transactionId = TransactionManager.getInstance().startTransaction();
			
			MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
			queryParms.add("typeId", propertyTypeId.toString());
			// Unlike the super.create and super.delete calls above, this is a plain virtual call,
			// so any override of update in a subclass would be used instead of the parent's
			// version.
			response = update(queryParms, folioId, property, transactionId);
			
		    ExtensionFactory.getActionExtension().invokeHandlers("modifyProperty", folioId, null, Arrays.asList(property), userId, role, transactionId);
			ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);
			ExtensionFactory.getActionExtension().createActionHistory(folioId, "modifyProperty", userId, role, null, transactionId);
			ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);

		}
		catch(DAOInputException e){
			logException(e, METHOD_NAME);
			if(e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO){
				throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
			}
			else if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			}
			else{
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		}
		catch(DAOException e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch(RestException e){
			throw e;
		}
		catch(Exception e){
			logException(e, METHOD_NAME);
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		finally{
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}
	
	@Override
	protected Property getIdAsPojo(Long id){
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);
		Property pojo = new Property();
		pojo.setPropertyId(id);
		_logger.exiting(CLS, METHOD_NAME);
		return pojo;
	}
}
