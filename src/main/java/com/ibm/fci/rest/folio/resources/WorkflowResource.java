package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.Workflow;
import com.ibm.fci.dao.folios.WorkflowDAO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

//@formatter:off
  /**
   * <p>Folio Workflow REST API
   *
   * Workflows are looked up by the stereotype of their Fraud Assessment Context, which is resolved to
   * the context ID before the action is performed on it.
   *
   * Available Actions:
   * 	POST /validate: Validates the uploaded Workflow
   * 
   * 	POST /create: Creates a workflow for the specified Fraud Assessment Context
   * 
   *   GET /(context): Retrieves a Workflow for the specified Fraud Assessment Context
   * 
   * 	POST /delete/(context): Deletes a Workflow for the specified Fraud Assessment Context
   * 
   */
  //@formatter:on
@Api(hidden = true)
@Path("/workflow")
public class WorkflowResource extends GenericResource<WorkflowDAO, Workflow> {

	public static final String COPYRIGHT = "\n\n" + 
			"Licensed Materials - Property of Acme\n\n" +
			"Acme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			"(C) Copyright Acme Corp. 2017  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Acme Corp.\n\n";
	
	private static final String CLS = WorkflowResource.class.getName();

	public WorkflowResource() {
		super(new WorkflowDAO(),Workflow.class);
	}
	
	public WorkflowResource(SecurityContext sec, HttpHeaders httpHeaders, HttpServletRequest httpRequest, String role) {
		super(sec, httpHeaders, httpRequest, role, new WorkflowDAO(), Workflow.class);
	}	
	
	public WorkflowResource(WorkflowDAO dao, Class<Workflow> pojoClass) {
		super(dao, pojoClass);
	}
	
    //@formatter:off
	/**
	 * Validates a workflow to ensure general format and Action/Status type integrity (i.e. that these exist).
	 * 
	 * @param workflow A POJO containing the workflow information
	 * @return A Response with an HTTP 200 status code (if successful)
	 * @throws RestException 
	 */
	//@formatter:on	
	@POST
	@Path("/validate")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response validateWorkflow(final Workflow workflow) throws DAOException, RestException {
		final String METHOD_NAME = "validateWorkflow";
		_logger.entering(CLS, METHOD_NAME, new Object[] { workflow });

		//Validate that the user is in an authorized role
		if (!isUserInRole()) {
			// The role check runs before any action validation or transaction.
			throwException(CLS, "validateWorkflow", 401, CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
		}
		
		UUID transactionId = null;
		try {
			//Validate that user action is valid
			ExtensionFactory.getActionExtension().validateAction("validateWorkflow",role, null, false);

			// Validation needs a transaction even though nothing is written here. The finally
			// block completes it.
			transactionId = TransactionManager.getInstance().startTransaction();
						
			//Validate the passed in POJO workflow
			ExtensionFactory.getWorkflowValidationExtension().validateWorkflow(workflow, transactionId);
			
		} catch (DAOException e) {
			logException(e, "validateWorkflow");
			throwException(CLS, "validateWorkflow", 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (DAOInputException e) {
			// For an invalid action, the second message argument is overwritten with the context
			// ID, or the stereotype when there is no ID, before the 403 is raised. This assumes the reason carries at least two arguments.
			if (e.getReason() == CFReason.FOLIO_MANAGEMENT_INVALID_ACTION) {
				Object[] args = e.getArgs();
				args[1] = workflow.getContext().getId() != null ? workflow.getContext().getId().toString() : workflow.getContext().getStereotype();				
				logException(e, "validateWorkflow");
				throwException(CLS, "validateWorkflow", 403, e.getReason(), e.getArgs());
			} else {			
				logException(e, "validateWorkflow");
				throwException(CLS, "validateWorkflow", 400, e.getReason(), e.getArgs());
			}
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			logException(e, "validateWorkflow");
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "validateWorkflow");
			throwException(CLS, "validateWorkflow", 500, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok().build();
	}
	
    //@formatter:off
	/**
	 * Creates a workflow using a POST request to the endpoint. If a previous workflow already exists for this context,
	 * it will be deleted.
	 * 
	 * @param workflow A POJO containing the workflow information
	 * @return The Response of the create operation
	 * @throws RestException 
	 */
	//@formatter:on	
	@POST
	@Path("/create")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createWorkflow(final Workflow workflow) throws DAOException, RestException {
		// Runs validateWorkflow first. That call opens and completes its own transaction, and its
		// errors reach the caller before this method starts its own.
		final String METHOD_NAME = "createWorkflow";
		_logger.entering(CLS, METHOD_NAME, new Object[] { workflow });

		//Validate that the user is in an authorized role
		if (!isUserInRole()) {
			throwException(CLS, "createWorkflow", 401, CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
		}
		
		//Validate the passed in POJO workflow
		validateWorkflow(workflow);
				
		//Delete the workflow if one exists for this context and then add a new one
		Response response = null;
		UUID transactionId = null;
		try {
			//Validate that user action is valid
			ExtensionFactory.getActionExtension().validateAction("createWorkflow", role, null, false);

			// Any delete of the old workflow and the create of the new one share this transaction.
			transactionId = TransactionManager.getInstance().startTransaction();
			
			//Before creation, remove the existing workflow based on either the ID or the stereotype based on what was passed in by the client
			if (workflow.getContext().getId() != null) {
				// A workflow is keyed by its context ID (see getIdAsPojo), so a context ID from
				// the client removes that context's workflow directly.
				super.delete(null, workflow.getContext().getId(), transactionId);
			} else {
				// Without a context ID, the stereotype is resolved first. A null result means
				// there is no context and no delete.
				Long id = ExtensionFactory.getWorkflowValidationExtension().getIdFromStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, workflow.getContext().getStereotype(), transactionId);
				if (id != null) {
					super.delete(null, id, transactionId);
				}
			}
			// The create always follows the delete, so a context keeps a single workflow instead
			// of gaining a duplicate.
			response = super.create(workflow, transactionId);
		} catch (DAOException e) {
			logException(e, "createWorkflow");
			throwException(CLS, "createWorkflow", 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (DAOInputException e) {
			if (e.getReason() == CFReason.FOLIO_MANAGEMENT_INVALID_ACTION) {
				Object[] args = e.getArgs();
				// Here the stereotype, not the context ID, replaces the second message argument.
				args[1] = workflow.getContext().getStereotype();				
				logException(e, "createWorkflow");
				throwException(CLS, "createWorkflow", 403, e.getReason(), e.getArgs());
			} else {			
				logException(e, "createWorkflow");
				throwException(CLS, "createWorkflow", 400, e.getReason(), e.getArgs());
			}
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			logException(e, "createWorkflow");
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "createWorkflow");
			throwException(CLS, "createWorkflow", 500, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME, response.getEntity());
		return response;
	}

    //@formatter:off
	/**
	 * Retrieves a workflow for a specific context.
	 * 
	 * @param contextStereotype Specifies the Fraud Assessment Context stereotype that we are concerned about. 
	 * @return A Response with an HTTP 200 status code (if successful) containing the workflow POJO.
	 * @throws RestException 
	 */
	//@formatter:on
	@GET
	@Path("/{stereotype}")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })	
	public Response getWorkflow(@PathParam("stereotype") final String contextStereotype) throws DAOException {
		// The path value is a stereotype. It must be resolved to a context ID before the lookup.
		final String METHOD_NAME = "getWorkflow";
		_logger.entering(CLS, METHOD_NAME, new Object[] { contextStereotype });

		//Validate that the user is in an authorized role
		if (!isUserInRole()) {
			throwException(CLS, "getWorkflow", 401, CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
		}
		
		UUID transactionId = null;
		Workflow pojo = null;
		try {
			//Validate that user action is valid
			ExtensionFactory.getActionExtension().validateAction("retrieveWorkflow", role, null, false);

			transactionId = TransactionManager.getInstance().startTransaction();
						
			//Look up the ID of the Fraud Assessment Context using the provided stereotype...
			Long contextId = ExtensionFactory.getWorkflowValidationExtension().getIdFromStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, contextStereotype, transactionId);
			// An unknown stereotype is raised as an input error, which the catch below maps to 404
			// along with BASE_INVALID_OBJECT.
			if (contextId == null) {
				//No such stereotype; throw an exception
				throw new DAOInputException(CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE, new String[] {contextStereotype, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.name()});
			}
			
			// The lookup uses the context ID because workflows are stored against their context.
			pojo = super.get(contextId, null, false, transactionId);
		} catch (DAOException e) {
			logException(e, "getWorkflow");
			throwException(CLS, "getWorkflow", 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (DAOInputException e) {
			if (e.getReason() == CFReason.FOLIO_MANAGEMENT_INVALID_ACTION) {
				Object[] args = e.getArgs();
				// The path stereotype replaces the second message argument, so the 403 names what
				// the client asked for.
				args[1] = contextStereotype;				
				logException(e, "getWorkflow");
				throwException(CLS, "getWorkflow", 403, e.getReason(), e.getArgs());
			} else if (e.getReason() == CFReason.BASE_INVALID_OBJECT || e.getReason() == CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE) {
				//Catch if we couldn't find the corresponding entry
				logException(e, "getWorkflow");
				throwException(CLS, "getWorkflow", 404, e.getReason(), e.getArgs());
			} else {			
				logException(e, "getWorkflow");
				throwException(CLS, "getWorkflow", 400, e.getReason(), e.getArgs());
			}
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			logException(e, "getWorkflow");
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "getWorkflow");
			throwException(CLS, "getWorkflow", 500, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			completeTransaction(transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(pojo).build();
	}

    //@formatter:off
	/**
	 * Deletes a workflow for a specific context.
	 * 
	 * @param contextStereotype Specifies the Fraud Assessment Context stereotype that we are concerned about. 
	 * @return The Response of the delete operation
	 * @throws RestException 
	 */
	//@formatter:on
	@POST
	@Path("/delete/{stereotype}")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response deleteWorkflow(@PathParam("stereotype") final String contextStereotype) throws DAOException {
		final String METHOD_NAME = "deleteWorkflow";
		_logger.entering(CLS, METHOD_NAME, new Object[] { contextStereotype });

		//Validate that the user is in an authorized role
		if (!isUserInRole()) {
			throwException(CLS, "deleteWorkflow", 401, CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
		}

		Response response = null;
		UUID transactionId = null;
		try {
			//Validate that user action is valid
			ExtensionFactory.getActionExtension().validateAction("deleteWorkflow", role, null, false);

			// The stereotype lookup and the delete run in the same transaction.
			transactionId = TransactionManager.getInstance().startTransaction();
						
			//Look up the Fraud Assessment Context ID for the provided stereotype...
			Long contextId = ExtensionFactory.getWorkflowValidationExtension().getIdFromStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, contextStereotype, transactionId);
			if (contextId == null) {
				//No such stereotype; throw an exception
				throw new DAOInputException(CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE, new String[] {contextStereotype, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.name()});
			}
			
			// The delete is keyed by the resolved context ID, matching getIdAsPojo.
			response = super.delete(null, contextId, transactionId);
		} catch (DAOException e) {
			logException(e, "deleteWorkflow");
			throwException(CLS, "deleteWorkflow", 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (DAOInputException e) {
			if (e.getReason() == CFReason.FOLIO_MANAGEMENT_INVALID_ACTION) {
				Object[] args = e.getArgs();
				args[1] = contextStereotype;				
				logException(e, "deleteWorkflow");
				throwException(CLS, "deleteWorkflow", 403, e.getReason(), e.getArgs());
			} else if (e.getReason() == CFReason.BASE_INVALID_OBJECT || e.getReason() == CFReason.STEREOTYPE_NO_MATCHING_ID_FOR_TYPE) {
				//Catch if we couldn't find the corresponding entry
				logException(e, "deleteWorkflow");
				throwException(CLS, "deleteWorkflow", 404, e.getReason(), e.getArgs());
			} else {			
				logException(e, "deleteWorkflow");
				throwException(CLS, "deleteWorkflow", 400, e.getReason(), e.getArgs());
			}
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			logException(e, "deleteWorkflow");
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "deleteWorkflow");
			throwException(CLS, "deleteWorkflow", 500, CFReason.INTERNAL_SERVER_ERROR);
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
	protected Workflow getIdAsPojo(final Long id) {
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);
		
		//Create a new POJO and set the ID of its context
		Workflow pojo = new Workflow();
		// The ID goes on the context, not on the workflow. For example, id 42 yields a Workflow
		// whose context has ID 42, which is how get and delete address a workflow by its context.
		GenericType context = new GenericType();
		context.setId(id);
		pojo.setContext(context);
		
		_logger.exiting(CLS, METHOD_NAME);
		return pojo;
	}

}
