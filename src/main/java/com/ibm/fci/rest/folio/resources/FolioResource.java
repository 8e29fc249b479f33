/*
 * Exposes folio operations as HTTP endpoints under /folio: reading a folio, listing related
 * folios, searching, creating alerts and cases, running workflow actions, assigning, locking and
 * unlocking, and managing notes, documents, properties, relationships and related objects. The
 * write endpoints first call isUserInRole, then either work directly through the inherited DAO
 * helpers (get, search, update) inside a transaction from TransactionManager, or hand off to a
 * controller or a sibling resource built from the same security context, headers, request and
 * role. Inside a transaction the usual order is: validate the action and the lock, write, invoke
 * action handlers, record action history, register publish events, and finally call
 * completeTransaction. DAO failures are turned into HTTP statuses, either by calling
 * throwException or by returning an exceptionResponse.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.ActionRequest;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Note;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.ValueAssessment;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.generic.IStereotypeTranslator;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.controller.BasketController;
import com.ibm.fci.folio.controller.DocumentReferenceController;
import com.ibm.fci.folio.controller.FolioController;
import com.ibm.fci.folio.controller.NoteController;
import com.ibm.fci.folio.controller.RelatedObjectController;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.RestException;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import io.swagger.annotations.ApiOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

@Path("/folio")
public class FolioResource extends GenericResource<FolioDAO, Folio> {
  public static final String COPYRIGHT =
    "\n\n" +
    "Licensed Materials - Property of IBM\n\n" +
    "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
    "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
    "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with\n" +
    "IBM Corp.\n\n";

  /**
   * Fully qualified class name. It is the source name for every entering/exiting log call and
   * every throwException call in this class, and lockFolio compares the runtime class name against
   * it.
   */
  private static final String CLS = FolioResource.class.getName();

   /**
    * Static, so this one instance serves every request on every FolioResource instance. Any state
    * it keeps is shared across concurrent requests. addNote and removeNote reach it.
    */
   protected static NoteController noteController = new NoteController();
   /**
    * Static and shared in the same way as noteController. createAlert and createCase reach it, and
    * the only difference between their calls is the final boolean argument.
    */
   protected static FolioController folioController = new FolioController();

  // ---------- Constructors ----------

  public FolioResource() {
    // Builds the resource on a new FolioDAO bound to the Folio POJO class. The inherited get,
    // search and update helpers, and the dao field used by assignToUser, lockFolio and
    // unlockFolio, all work through this DAO.
    super(new FolioDAO(), Folio.class);
  }

  /**
   * Lets a caller supply the DAO instance and POJO class directly instead of having new ones
   * created.
   */
  public FolioResource(FolioDAO dao, Class<Folio> pojoClass) {
    super(dao, pojoClass);
  }

  /**
   * GET /folio/{id}. Reads one folio inside a transaction and returns it as XML or JSON. The
   * optional relatedObjects and relatedNotes query values are passed through unchanged as query
   * parameters to the inherited get, along with the caller's role. Unlike most endpoints here, it
   * makes no isUserInRole check.
   */
  @GET
  @Path("/{id}")
  @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response getFull(@PathParam("id") Long folioId,
                          @QueryParam("relatedObjects") String includeRelatedObjects,
                          @QueryParam("relatedNotes") String includeRelatedNotes) throws DAOException {
    final String METHOD_NAME = "getFull";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, includeRelatedObjects });

    UUID transactionId = null;
    Folio pojo = null;

    try {
      if (folioId == null)
        throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                                    new Object[] { "folioId", "undefined" });

      // The transaction starts only after the null check. A missing id therefore leaves
      // transactionId null, and that null is what the finally block hands to completeTransaction.
      transactionId = TransactionManager.getInstance().startTransaction();

      // A parameter is added only when its value is non-null. With no role and no include flags
      // the map stays empty. With role "r1" and relatedObjects "true" it holds role=[r1] and
      // relatedObjects=[true].
      MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();

      if (role != null) {
        queryParms.add("role", role);
      }

      if (includeRelatedObjects != null) {
        queryParms.add("relatedObjects", includeRelatedObjects);
      }

      if (includeRelatedNotes != null) {
        queryParms.add("relatedNotes", includeRelatedNotes);
      }

      // The false argument differs from the true that action and assignToBasket pass when loading
      // folios for a write.
      pojo = super.get(folioId, queryParms, false, transactionId);

      // If the DAO finds nothing it does not return a 404 here; a null result is reported as 500.
      // A missing id shows up as 404 only when the DAO throws DAOInputException with
      // BASE_INVALID_OBJECT, as the first catch handles.
      if (pojo == null) {
        throwException(CLS, "getFull", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
      }
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      // Status mapping used by most endpoints: BASE_INVALID_OBJECT becomes 404 and any other input
      // reason becomes 400, each carrying the DAO's reason and arguments. A plain DAOException
      // becomes a generic 500 that does not expose the underlying reason.
      if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
        throwException(CLS, "getFull", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      }
      else {
      throwException(CLS, "getFull", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "getFull", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      // RestException is caught and rethrown before the general Exception handler. Without this, a
      // RestException raised in the try block, including one produced by the error branches above,
      // would be logged as unknown and replaced by a generic 500.
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "getFull");

      throwException(CLS, "getFull", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } finally {
      // Runs on success and on every failure path. When the id check fails before the transaction
      // starts, it receives null.
      completeTransaction(transactionId);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return Response.ok(pojo).build();
  }

  /**
   * GET /folio/{id}/related. Turns relationship links into a page of folios. The relationship type
   * name is resolved to an id, the related folio ids are collected up to maxLevel, and then one
   * inherited search restricted to those ids is run inside a single transaction.
   */
  @ApiOperation(value="hidden", hidden=true)
  @GET
  @Path("/{id}/related")
  @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response getRelated(@PathParam("id") Long folioId,
                             @QueryParam("type") String relationshipType,
                             @QueryParam("maxLevel") Long maxLevel) throws DAOException {
    final String METHOD_NAME = "getRelated";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, relationshipType, maxLevel });

    UUID transactionId = null;
    SearchResponse<Folio> response = null;

    try {
      if (folioId == null)
        throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                                    new Object[] { "folioId", "undefined" });

      transactionId = TransactionManager.getInstance().startTransaction();

      // The sibling resource is built from this request's security context, headers, request and
      // role. Its type lookup and graph walk run in this method's transaction.
      RelationshipResource resource = new RelationshipResource(sec, httpHeaders, httpRequest, role);
      Long relationshipTypeId = null;

      // A null or empty type name leaves relationshipTypeId null, which is passed on unchanged to
      // getRelatedFolios.
      if (relationshipType != null && !relationshipType.isEmpty() ) {
        relationshipTypeId = resource.getTypeId(relationshipType, transactionId);
      }

      // -1 is the value passed when the caller gives no level limit. Any explicit value, including
      // 0, is passed through as given.
      if (maxLevel == null) maxLevel = -1L;

      MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();

      if (role != null) {
        queryParms.add("role", role);
      }

      // Each related id becomes a repeated "id" parameter. Related ids 7 and 9 produce id=[7, 9]
      // alongside the role.
      List<Long> relatedFolios = resource.getRelatedFolios(folioId, relationshipTypeId, maxLevel, transactionId);

      for (Long id : relatedFolios) {
        queryParms.add("id", id.toString());
      }

      // With no related ids the search is skipped. The caller receives an empty page with
      // totalResults 0 and moreDataAvailable false, built locally.
      if (queryParms.containsKey("id")) {
        response = super.search(queryParms, new SearchRequest(), transactionId);
      } else {
        response = new SearchResponse<Folio>();
        response.setData(new ArrayList<Folio>());
        response.setMoreDataAvailable(false);
        response.setTotalResults(0L);
      }
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
        throwException(CLS, "getRelated", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      }
      else {
      throwException(CLS, "getRelated", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "getRelated", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "getRelated");

      throwException(CLS, "getRelated", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } finally {
      completeTransaction(transactionId);
    }

    _logger.exiting(CLS, METHOD_NAME, response);

    return Response.ok(response).build();
  }

  /**
   * POST /folio/search. Converts optional query filters into a parameter map and runs the
   * inherited two-argument search, which takes no transaction id from this method. The body
   * SearchRequest is passed through unchanged. When objectId is given, the result is further
   * processed by the refresh extension before it is returned.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/search")
  @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response search(SearchRequest request,
                         @QueryParam("contextId") Long contextId,
                         @QueryParam("stateId") Long stateId,
                         @QueryParam("priorityId") Long priorityId,
                         @QueryParam("name") String name,
                         @QueryParam("key") String key,
                         @QueryParam("assignee") List<String> assignees,
                         @QueryParam("lockedBy") String lockedBy,
                         @QueryParam("basketId") List<Long> basketIds,
                         @QueryParam("objectId") String objectId,
                         @QueryParam("id") List<Long> folioIds) throws RestException {
    final String METHOD_NAME = "search";
    _logger.entering(CLS, METHOD_NAME, new Object[] { request, contextId, stateId, priorityId, name, key, assignees, lockedBy, basketIds, objectId });

    MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();

    if (role != null) {
      queryParms.add("role", role);
    }

    if (contextId != null) {
      queryParms.add("contextId", contextId.toString());
    }

    if (stateId != null) {
      queryParms.add("stateId", stateId.toString());
    }

    if (priorityId != null) {
      queryParms.add("priorityId", priorityId.toString());
    }

    if (name != null) {
      queryParms.add("name", name);
    }

    if (key != null) {
      queryParms.add("key", key);
    }

    // List-valued filters become repeated keys. assignee=a&assignee=b yields assignee=[a, b];
    // basketId and id work the same way, with Long values turned into their decimal strings.
    if (assignees != null) {
      for (String assignee : assignees) {
        queryParms.add("assignee", assignee);
      }
    }

    if (lockedBy != null) {
      queryParms.add("lockedBy", lockedBy);
    }

    if (basketIds != null) {
      for (Long basketId : basketIds) {
        queryParms.add("basketId", basketId.toString());
      }
    }

    if (folioIds != null) {
      for (Long folioId : folioIds) {
        queryParms.add("id", folioId.toString());
      }
    }

    Response response = null;

    try {
      // When objectId is present the folios are fetched with augment NONE, and the refresh
      // extension then builds on that search response.
      if (objectId != null) {
        queryParms.add("augment",    "NONE");
      }

      response = super.search(queryParms, request);

      // The entity is assumed to be the SearchResponse produced by the inherited search. The
      // refresh step below receives this same object.
      SearchResponse<Folio> searchResponse = (SearchResponse<Folio>) response.getEntity();

      // The refresh step gets a new map holding only the role, not the search filters. objectId
      // must parse as a long. Non-numeric input throws NumberFormatException, which the general
      // handler reports as a 500 rather than a 400.
      if (objectId != null) {
        queryParms = new CFMultivaluedMap<String, String>();

        if (role != null) {
          queryParms.add("role", role);
        }

        ExtensionFactory.getRefreshExtension().createRefreshResultSet(Long.parseLong(objectId), searchResponse, request.isSummary(), queryParms);
      }
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
        throwException(CLS, "search", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      }
      else {
      throwException(CLS, "search", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "search", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "search");

      throwException(CLS, "search", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    }

    _logger.exiting(CLS, METHOD_NAME, response);

    return response;
  }

  /**
   * POST /folio/action/createAlert. Validates the action for the role and creates the folio
   * through the shared FolioController. In the same transaction it then runs automatic
   * assignments, action handlers, the action history entry and the "create" publish event. The
   * response body is a Folio carrying only the new id.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/createAlert")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response createAlert(Folio pojo) throws DAOException, RestException {
    final String METHOD_NAME = "createAlert";
    _logger.entering(CLS, METHOD_NAME, new Object[] { pojo });

    // On failure throwException is called with 401 and the WORKFLOW_MANAGEMENT_UNAUTHORIZED
    // reason. The role is given as the message argument.
    if (!isUserInRole()) {
      throwException(CLS, "createAlert", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    Response response = null;
    UUID transactionId = null;
    // The acting user is the security principal's name. It is null when there is no security
    // context or no principal, and that null is passed to every later step.
    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    try {
      // Validation runs before any transaction is opened. A rejection here means
      // completeTransaction receives null.
      ExtensionFactory.getActionExtension().validateAction("createAlert", role, null, false);

      transactionId = TransactionManager.getInstance().startTransaction();

      // The final true is the only difference from createCase, which passes false for the same
      // create call.
      Long folioId = folioController.create(pojo, role, transactionId, userId, true);

      // The id-only response is built before the follow-up extension calls. If one of those calls
      // fails, the catch blocks replace it with an error, so the built response is never returned.
      response = Response.ok(getIdAsPojo(folioId)).build();

      // These four calls run in this order inside the creation transaction. invokeHandlers gets an
      // empty argument list, and createActionHistory gets no extra properties.
      ExtensionFactory.getAssignmentsExtension().createAutomaticAssignments(pojo, transactionId);
      ExtensionFactory.getActionExtension().invokeHandlers("createAlert", folioId, null, Arrays.asList(), userId, role, transactionId);
      ExtensionFactory.getActionExtension().createActionHistory(folioId, "createAlert", userId, role, null, transactionId);
      ExtensionFactory.getPublishExtension().registerFolioEvent("create", folioId, transactionId);
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "createAlert", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
        throwException(CLS, "createAlert", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      }
      else {
      throwException(CLS, "createAlert", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "createAlert");

      throwException(CLS, "createAlert", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } finally {
      completeTransaction(transactionId);
    }

    _logger.exiting(CLS, METHOD_NAME, response.getEntity());

    return response;
  }

  /**
   * POST /folio/action/createCase. Follows the same sequence as createAlert, with the action name
   * "createCase" used for validation, handlers and history. The controller's create call receives
   * false as its final argument instead of true. The publish event is still "create".
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/createCase")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response createCase(Folio pojo) throws DAOException, RestException {
    final String METHOD_NAME = "createCase";
    _logger.entering(CLS, METHOD_NAME, new Object[] { pojo });

    if (!isUserInRole()) {
      throwException(CLS, "createCase", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    Response response = null;
    UUID transactionId = null;
    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    try {
      ExtensionFactory.getActionExtension().validateAction("createCase", role, null, false);

      transactionId = TransactionManager.getInstance().startTransaction();

      Long folioId = folioController.create(pojo, role, transactionId, userId, false);

      response = Response.ok(getIdAsPojo(folioId)).build();

      ExtensionFactory.getAssignmentsExtension().createAutomaticAssignments(pojo, transactionId);
      ExtensionFactory.getActionExtension().invokeHandlers("createCase", folioId, null, Arrays.asList(), userId, role, transactionId);
      ExtensionFactory.getActionExtension().createActionHistory(folioId, "createCase", userId, role, null, transactionId);
      ExtensionFactory.getPublishExtension().registerFolioEvent("create", folioId, transactionId);
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "createCase", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
        throwException(CLS, "createCase", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      }
      else {
      throwException(CLS, "createCase", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "createCase");

      throwException(CLS, "createCase", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } finally {
      completeTransaction(transactionId);
    }

    _logger.exiting(CLS, METHOD_NAME, response.getEntity());

    return response;
  }

  /**
   * POST /folio/action/{id}. Runs a numbered workflow action over the given folios. Each folio is
   * loaded with the Basket.Core augment in a short transaction. That transaction is completed, and
   * then the list goes to ActionResource with the request's history and action properties. A
   * locked folio is reported as 403.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/{id}")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response action(ActionRequest request,
                         @PathParam("id") Long actionId,
                         @QueryParam("folioId") List<Long> folioIds) throws DAOException, RestException {
    final String METHOD_NAME = "action";
    _logger.entering(CLS, METHOD_NAME, new Object[] { request, actionId, role, folioIds });

    if (!isUserInRole()) {
      throwException(CLS, "action", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    Response response = null;

    try {
      List<Folio> folios = new ArrayList<Folio>();
      // This transaction covers only the reads below. The action itself runs after
      // completeTransaction, so it is not in this transaction.
      UUID transactionId = TransactionManager.getInstance().startTransaction();

      try {
        // With no folioId parameters the list stays empty and the action is still invoked with
        // zero folios.
        if (folioIds != null) {
          for (Long folioId : folioIds) {
            MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
            queryParms.add("augment", "Basket.Core");

            Folio folio = get(folioId, queryParms, true, transactionId);

            folios.add(folio);
          }
        }
      } catch (RestException re) {
        throw re;
      } finally {
        // Completing the read transaction here, before the delegate runs, means the finally runs
        // even when a get fails. The outer handlers then map that failure.
        completeTransaction(transactionId);
      }

      List<Property> actionHistoryProperties = null;
      List<Property> actionProperties = null;

      // Without a request body both property lists stay null and are passed as null.
      if (request != null) {
        actionHistoryProperties = request.getActionHistoryProperties();
        actionProperties = request.getActionProperties();
      }

      ActionResource resource = new ActionResource(sec, httpHeaders, httpRequest, role);
      // The delegate receives the role both through its constructor and as an argument. Its
      // Response is returned as-is.
      response = resource.action(actionId, role, folios, actionHistoryProperties, actionProperties);
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      // Adds a 403 case to the usual mapping when the DAO reports that a folio is locked.
      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        throwException(CLS, "action", Response.Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        throwException(CLS, "action", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      } else {
        throwException(CLS, "action", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "action", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "action");

      throwException(CLS, "action", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/assignToBasket. Loads each folio with the Basket.Core augment, completes
   * that read transaction, and then asks a new BasketController to move the list into the basket.
   * Unlike the endpoints above, failures come back as an error Response built by exceptionResponse
   * instead of being thrown.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/assignToBasket")
  public Response assignToBasket(@QueryParam("folioId") List<Long> folioIds,
                                 @QueryParam("basketId") Long basketId) throws DAOException, RestException {
    final String METHOD_NAME = "assignToBasket";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioIds, basketId });

    if (!isUserInRole()) {
      throwException(CLS, "assignToBasket", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;
    Response response = null;

    try {
      // Folios are loaded one at a time in request order, and a failed get stops the loop. The
      // read transaction is completed before the basket assignment runs.
      UUID transactionId = TransactionManager.getInstance().startTransaction();
      List<Folio> folios = new ArrayList<Folio>();

      try {
        for (Long folioId : folioIds) {
          MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
          queryParms.add("augment", "Basket.Core");

          Folio folio = get(folioId, queryParms, true, transactionId);

          folios.add(folio);
        }
      } catch (RestException re) {
        throw re;
      } finally {
        completeTransaction(transactionId);
      }

      BasketController controller = new BasketController();

      // The null and true arguments are passed as given. The controller reports problems by
      // throwing the DAO exceptions that the handlers below turn into responses.
      controller.assignToBasket(role, folios, basketId, null, true, userId);

      response = Response.ok().build();
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        // exceptionResponse returns the error as a Response, which this method returns normally.
        // The status mapping is the same as in action: 403 for a locked folio, 404 for an invalid
        // object, 400 otherwise and 500 for DAO or unknown failures.
        response = exceptionResponse(CLS, "assignToBasket", Response.Status.FORBIDDEN.getStatusCode(),  e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        response = exceptionResponse(CLS, "assignToBasket", Response.Status.NOT_FOUND.getStatusCode(),  e.getReason(), e.getArgs());
      } else {
        response = exceptionResponse(CLS, "assignToBasket", Response.Status.BAD_REQUEST.getStatusCode(),  e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "assignToBasket", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "assignToBasket", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * PUT /folio/{folioId}. Replaces folio fields from the request body through the inherited
   * update. It then invokes "edit" handlers, writes an "edit" history entry and registers an
   * "update" event, all in one transaction. Success returns an empty 200.
   */
  @ApiOperation(value="hidden", hidden=true)
  @PUT
  @Path("{folioId}")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response edit(Folio newFolio, @PathParam("folioId") Long folioId) throws DAOException, RestException {
    final String METHOD_NAME = "edit";
    _logger.entering(CLS, METHOD_NAME, new Object[] { newFolio, folioId });

    if (!isUserInRole()) {
      throwException(CLS, "edit", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    Response response = null;
    UUID transactionId = null;
    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    try {
      if (folioId == null)
        throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                                    new Object[] { "folioId", "undefined" });

      // Action permission and the lock check both run before the transaction starts. validateLock
      // takes the folio id and the user, so a folio locked by another user fails here, before any
      // write.
      ExtensionFactory.getActionExtension().validateAction("edit", role, folioId, false);
      ExtensionFactory.getLockingExtension().validateLock(folioId, userId);

      transactionId = TransactionManager.getInstance().startTransaction();

      CFMultivaluedMap<String, String> queryParms = new  CFMultivaluedMap<String, String>();

      // The update gets an empty parameter map, unlike assignToUser and autoAssign, which pass
      // ignoreProps=true.
      super.update(queryParms, folioId, newFolio, transactionId);

      ExtensionFactory.getActionExtension().invokeHandlers("edit", folioId, null, Arrays.asList(), userId, role, transactionId);
      ExtensionFactory.getActionExtension().createActionHistory(folioId, "edit", userId, role, null, transactionId);
      ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "edit", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        throwException(CLS, "edit", Response.Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        throwException(CLS, "edit", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      } else {
        throwException(CLS, "edit", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "edit");

      throwException(CLS, "edit", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } finally {
      completeTransaction(transactionId);
    }

    _logger.exiting(CLS, METHOD_NAME, response);

    return Response.ok().build();
  }

  /**
   * POST /folio/action/assignToUser. After the role check, delegates to the overload below using
   * this request's role.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/assignToUser")
  public Response assignToUser(@QueryParam("folioId") List<Long> folioIds,
                               @QueryParam("assignee") String assignee) throws DAOException, RestException {
    final String METHOD_NAME = "assignToUser";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioIds, assignee });

    if (!isUserInRole()) {
      throwException(CLS, "assignToUser", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    Response response = assignToUser(role, folioIds, assignee);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * Assigns the given folios to one assignee. All folios are read and lock-checked first, outside
   * any transaction. The writes, handlers, history and unassignment events then happen in one
   * transaction. This overload makes no isUserInRole check itself; the HTTP endpoint above does
   * that before calling it. Returns an empty 200 on success.
   */
  public Response assignToUser(String role, List<Long> folioIds, String assignee) throws DAOException, RestException {
    final String METHOD_NAME = "assignToUser";
    _logger.entering(CLS, METHOD_NAME, new Object[] { role, folioIds, assignee });

    UUID transactionId = null;
    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    try {
      // An empty or missing id list and an empty or missing assignee are both rejected as 400
      // input errors before anything is read.
      if (folioIds == null || folioIds.size() == 0)
        throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                                    new Object[] { "folioId", "undefined" });

      if (assignee == null || assignee.isEmpty())
        throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                                    new Object[] { "assignee", "undefined" });

      Map<Long, Folio> folios = new HashMap<Long, Folio>();

      // Each folio is validated and read before any write, so one refused action or foreign lock
      // stops the request with nothing updated. The map is keyed by id, so a repeated id is stored
      // once.
      for (Long folioId : folioIds) {
        ExtensionFactory.getActionExtension().validateAction("assignToUser", role, folioId, false);

        Folio folio = dao.getNoAugment(folioId, true, null);

        ExtensionFactory.getLockingExtension().validateLock(folio, userId);

        folios.put(folioId, folio);
      }

      // The transaction opens only after every validation has passed. When validation fails,
      // completeTransaction receives null.
      transactionId = TransactionManager.getInstance().startTransaction();
      Map<Long, String> previousAssignees = new HashMap<Long, String>();

      // Update the folios in ascending id order
      Collections.sort(folioIds);

      // The id list has just been sorted in place, so the caller's list object is reordered; an
      // unmodifiable list fails the sort and ends as a 500 through the general handler. The loop
      // and the later publish loop both follow the sorted order.
      for (Long folioId : folioIds) {
        Folio folio = folios.get(folioId);
        if (folio != null) {
          String previousAssignee = folio.getAssignee();

          // The comparison ignores case. For example, a folio already assigned to "JSmith" is
          // skipped when the assignee is "jsmith": no update, no handlers, no history and no
          // unassignment event. A folio with no previous assignee is still updated, and its null
          // previous value is recorded.
          if (previousAssignee != null && previousAssignee.equalsIgnoreCase(assignee)) {
            // No need to update the current assignee with the same assignee value
            continue;
          }

          previousAssignees.put(folioId, previousAssignee);
        }

        Folio pojo = new Folio();
        pojo.setAssignee(assignee);
        MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
        // The write carries a new Folio whose only set field is the assignee, and the ignoreProps
        // flag goes to the inherited update.
        queryParms.add("ignoreProps", "true");

        super.update(queryParms, folioId, pojo, transactionId);

        // Unlike other actions, the handlers receive the new assignee as their only argument.
        ExtensionFactory.getActionExtension().invokeHandlers("assignToUser", folioId, null, Arrays.asList(assignee), userId, role, transactionId);

        List<Property> actionHistoryProperties = null;

        // This check reads the role field, not the role parameter. For the role "testRole" no
        // assignee property is built, and the history entry below gets null properties.
        if (!this.role.equals("testRole")) {
          PropertyType assigneePropertyType = new PropertyType();
          assigneePropertyType.setStereotype("assignee");

          Property assigneeProperty = new Property();
          assigneeProperty.setType(assigneePropertyType);
          assigneeProperty.setValue(assignee);

          IStereotypeTranslator translator = new CreateStereotypeTranslator();

          // The property type is identified by its "assignee" stereotype. When it carries no
          // positive id, the id is looked up from that stereotype through
          // CreateStereotypeTranslator, using this transaction's connection, and the updated type
          // is set on the property again.
          if (  assigneePropertyType.getId() == null
             || assigneePropertyType.getId() < 1L )
          {
            assigneePropertyType.setId( translator.getIdFromStereotype(StereotypeLookupType.FOLIO_ACTION_HISTORY_PROPERTY_TYPE, assigneePropertyType.getStereotype(), TransactionManager.getInstance().getConnection(transactionId)));
            assigneeProperty.setType(assigneePropertyType);
          }

          actionHistoryProperties = Arrays.asList(assigneeProperty);
        }

        // A history entry is written for each updated folio, with the assignee property when one
        // was built and null otherwise.
        ExtensionFactory.getActionExtension().createActionHistory(folioId, "assignToUser", userId, role, actionHistoryProperties, transactionId);
      }

      // Unassignment events are sent only after every folio has been written, and only for folios
      // that were actually updated and had been found by the read pass. The event carries the
      // previous assignee, which may be null.
      for (Long folioId : folioIds) {
        if (previousAssignees.containsKey(folioId)) {
          // Publish the unassignment
          ExtensionFactory.getPublishExtension().registerUserAssignment(folioId, previousAssignees.get(folioId), transactionId);
        }
      }
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      // Maps a locked folio to 403, an invalid object to 404, and other input errors to 400.
      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        throwException(CLS, "assignToUser", Response.Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        throwException(CLS, "assignToUser", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      } else {
        throwException(CLS, "assignToUser", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "assignToUser", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "assignToUser");

      throwException(CLS, "assignToUser", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } finally {
      completeTransaction(transactionId);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return Response.ok().build();
  }

  /**
   * POST /folio/action/addNote. Hands the note, the target folio ids and the optional document ids
   * to the shared NoteController, along with the role and user. The stored Note is returned as the
   * body. Failures come back as exceptionResponse results, not thrown exceptions.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/addNote")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response addNote(Note pojo,
                          @QueryParam("folioId") List<Long> folioIds,
                          @QueryParam("documentId") List<Long> documentIds) throws DAOException, RestException {
    final String METHOD_NAME = "addNote";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioIds });

    if (!isUserInRole()) {
      throwException(CLS, "addNote", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    Response response = null;

    try {
     // The true and null arguments are passed as given. No transaction is opened here.
     Note note =  noteController.addNote(pojo, role, folioIds, documentIds, true, null, userId);

      response = Response.ok(note).build();
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        response = exceptionResponse(CLS, "addNote", Response.Status.FORBIDDEN.getStatusCode(),  e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        response = exceptionResponse(CLS, "addNote", Response.Status.NOT_FOUND.getStatusCode(),  e.getReason(), e.getArgs());
      } else {
        response = exceptionResponse(CLS, "addNote", Response.Status.BAD_REQUEST.getStatusCode(),  e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "addNote", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    } catch (Exception e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "addNote", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/removeNote. Removes a note from a folio through the shared NoteController.
   * removeRefs defaults to false when the parameter is absent and is passed through as the
   * controller's removeReferences flag.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/removeNote")
  public Response removeNote(@QueryParam("folioId") Long folioId,
                             @QueryParam("noteId") Long noteId,
                             @DefaultValue("false")
                             @QueryParam("removeRefs") boolean removeReferences)
                                     throws DAOException, RestException {
    final String METHOD_NAME = "removeNote";
    _logger.entering(CLS, METHOD_NAME, new Object[] { noteId });

    if (!isUserInRole()) {
      throwException(CLS, "removeNote", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    Response response = null;

    try {
       // The controller gets the role, the folio, the note, the flag and the acting user. Any DAO
       // failure is returned as an error Response by the handlers below.
       noteController.removeNote(role, folioId, noteId, removeReferences, userId);

      response = Response.ok().build();
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        response = exceptionResponse(CLS, "removeNote", Response.Status.FORBIDDEN.getStatusCode(),  e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        response = exceptionResponse(CLS, "removeNote", Response.Status.NOT_FOUND.getStatusCode(),  e.getReason(), e.getArgs());
      } else {
        response = exceptionResponse(CLS, "removeNote", Response.Status.BAD_REQUEST.getStatusCode(),  e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "removeNote", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    } catch (Exception e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "removeNote", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/addRelatedObject. Attaches the posted related objects to one folio through
   * a new RelatedObjectController. The handlers below turn failures into returned error Responses.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/addRelatedObject")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response addRelatedObject(List<RelatedObject> pojos, @QueryParam("folioId") Long folioId) throws DAOException, RestException {
    final String METHOD_NAME = "addRelatedObject";
    _logger.entering(CLS, METHOD_NAME, new Object[] { pojos, folioId });

    Response response = null;

    if (!isUserInRole()) {
      throwException(CLS, "addRelatedObject", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    // The client's values for detected, permanent and suppressed are overwritten with false on
    // every posted object before it is stored. A null body skips this loop and is passed to the
    // controller as null.
    if (pojos != null) {
      for (RelatedObject pojo : pojos) {
        pojo.setDetected(false);
        pojo.setPermanent(false);
        pojo.setSuppressed(false);
      }

    }

    try {
      RelatedObjectController resource = new RelatedObjectController();

      // The flag and null arguments are passed to the controller exactly as shown, with the acting
      // user last.
      resource.addRelatedObject(pojos, role, folioId, true, null, true, userId);

      response = Response.ok().build();
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        response = exceptionResponse(CLS, "addRelatedObject", Response.Status.FORBIDDEN.getStatusCode(),  e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        response = exceptionResponse(CLS, "addRelatedObject", Response.Status.NOT_FOUND.getStatusCode(),  e.getReason(), e.getArgs());
      } else {
        response = exceptionResponse(CLS, "addRelatedObject", Response.Status.BAD_REQUEST.getStatusCode(),  e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "addRelatedObject", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    } catch (Exception e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "addRelatedObject", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/removeRelatedObject. Asks a new RelatedObjectController to remove the
   * posted objects from the folio. Unlike the add endpoint, the posted flags are not reset first.
   * Errors map the same way as in addRelatedObject.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/removeRelatedObject")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response removeRelatedObject(List<RelatedObject> pojos, @QueryParam("folioId") Long folioId)
          throws DAOException, RestException {
    final String METHOD_NAME = "removeRelatedObject";
    _logger.entering(CLS, METHOD_NAME, new Object[] { pojos, folioId });

    if (!isUserInRole()) {
      throwException(CLS, "removeRelatedObject", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    Response response = null;

    try {
      RelatedObjectController resource = new RelatedObjectController();

      resource.removeRelatedObject(role, folioId, pojos, null, userId);

      response = Response.ok().build();
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        response = exceptionResponse(CLS, "removeRelatedObject", Response.Status.FORBIDDEN.getStatusCode(),  e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        response = exceptionResponse(CLS, "removeRelatedObject", Response.Status.NOT_FOUND.getStatusCode(),  e.getReason(), e.getArgs());
      } else {
        response = exceptionResponse(CLS, "removeRelatedObject", Response.Status.BAD_REQUEST.getStatusCode(),  e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "removeRelatedObject", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    } catch (Exception e) {
      logException(e, METHOD_NAME);

      response = exceptionResponse(CLS, "removeRelatedObject", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/addValueAssessment. After the role check, the work goes to a
   * ValueAssessmentResource built from this request. No exception is caught here, so that
   * resource's Response or exception reaches the caller unchanged.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/addValueAssessment")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response addValueAssessment(ValueAssessment pojo, @QueryParam("folioId") Long folioId)
          throws DAOException, RestException {
    final String METHOD_NAME = "addValueAssessment";
    _logger.entering(CLS, METHOD_NAME, new Object[] { pojo, folioId });

    if (!isUserInRole()) {
      throwException(CLS, "addValueAssessment", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    ValueAssessmentResource resource = new ValueAssessmentResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.addValueAssessment(pojo, role, folioId);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/removeValueAssessment. A thin delegation like addValueAssessment. The id
   * query parameter names the assessment to remove from the folio.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/removeValueAssessment")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response removeValueAssessment(@QueryParam("folioId") Long folioId, @QueryParam("id") Long valueAssessmentId)
          throws DAOException, RestException {
    final String METHOD_NAME = "removeValueAssessment";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId });

    if (!isUserInRole()) {
      throwException(CLS, "removeValueAssessment", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    ValueAssessmentResource resource = new ValueAssessmentResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.removeValueAssessment(role, folioId, valueAssessmentId);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/addRelationship. Passes the posted relationships and the role to a
   * RelationshipResource, the same resource getRelated uses for graph lookups. Its Response is
   * returned unchanged.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/addRelationship")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response addFolioRelationship(List<Relationship> relationships) throws DAOException, RestException {
    final String METHOD_NAME = "addFolioRelationship";
    _logger.entering(CLS, METHOD_NAME, new Object[] { relationships });

    if (!isUserInRole()) {
      throwException(CLS, "addFolioRelationship", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    RelationshipResource resource = new RelationshipResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.addRelationship(relationships, role);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/removeRelationship. Passes the repeated relationshipId values to
   * RelationshipResource for removal, with no handling in this method.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/removeRelationship")
  public Response removeFolioRelationship(@QueryParam("relationshipId") List<Long> relationshipIds) throws DAOException, RestException {
    final String METHOD_NAME = "removeFolioRelationship";
    _logger.entering(CLS, METHOD_NAME, new Object[] { relationshipIds });

    if (!isUserInRole()) {
      throwException(CLS, "removeFolioRelationship", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    RelationshipResource resource = new RelationshipResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.removeRelationship(role, relationshipIds);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/addProperty. Delegates to PropertyResource with the role and folio id. Only
   * DAOException is declared, so anything else that comes out of this path is unchecked.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/addProperty")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response addProperty(Property pojo, @QueryParam("folioId") Long folioId)
    throws DAOException {
    final String METHOD_NAME = "addProperty";
    _logger.entering(CLS, METHOD_NAME, new Object[] { pojo, folioId });

    if (!isUserInRole()) {
      throwException(CLS, "addProperty", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    PropertyResource resource = new PropertyResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.addProperty(pojo, role, folioId);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/removeProperty. The typeId parameter picks the property type to remove from
   * the folio, and PropertyResource does the work.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/removeProperty")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response removeProperty(@QueryParam("folioId") Long folioId, @QueryParam("typeId") Long propertyTypeId)
    throws DAOException, RestException {
    final String METHOD_NAME = "removeProperty";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, propertyTypeId });

    if (!isUserInRole()) {
      throwException(CLS, "removeProperty", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    PropertyResource resource = new PropertyResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.removeProperty(role, folioId, propertyTypeId);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/modifyProperty. The typeId query parameter is received as propertyId and
   * passed on, with the posted property, to PropertyResource.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/modifyProperty")
  @Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response modifyProperty(Property pojo, @QueryParam("folioId") Long folioId, @QueryParam("typeId") Long propertyId)
    throws DAOException, RestException {
    final String METHOD_NAME = "modifyProperty";
    _logger.entering(CLS, METHOD_NAME, new Object[] { pojo, folioId, propertyId });

    if (!isUserInRole()) {
      throwException(CLS, "modifyProperty", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    PropertyResource resource = new PropertyResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.modifyProperty(pojo, role, folioId, propertyId);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/addDocumentReference. Links an existing document to a folio, optionally
   * through a note, by delegating to DocumentResource. The null and true arguments are passed as
   * given.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/addDocumentReference")
  public Response addDocumentReference(@QueryParam("folioId") Long folioId,
                                       @QueryParam("documentId") Long documentId,
                                       @QueryParam("noteId") Long noteId) throws DAOException, RestException {
    final String METHOD_NAME = "addDocumentReference";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, documentId });

    if (!isUserInRole()) {
      throwException(CLS, "addDocumentReference", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    DocumentResource resource = new DocumentResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.addDocumentReference(role, folioId, documentId, noteId, null, true);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/removeDocumentReference. Delegates the removal of a folio-document link to
   * DocumentResource, with no note argument.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/removeDocumentReference")
  public Response removeDocumentReference(@QueryParam("folioId") Long folioId,
                                          @QueryParam("documentId") Long documentId) throws DAOException, RestException {
    final String METHOD_NAME = "removeDocumentReference";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, documentId });

    if (!isUserInRole()) {
      throwException(CLS, "removeDocumentReference", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    DocumentResource resource = new DocumentResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.removeDocumentReference(role, folioId, documentId, null, true);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }


  /**
   * POST /folio/action/modifyDocumentReference. Unlike its add and remove siblings, it calls a new
   * DocumentReferenceController directly, passing the acting user. It maps failures into returned
   * error Responses: 403 for a locked folio, 404 for an invalid object, 400 for other input errors
   * and 500 otherwise.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/modifyDocumentReference")
  public Response modifyDocumentReference(@QueryParam("folioId") Long folioId,
                                        @QueryParam("documentId") Long documentId,
                                        @QueryParam("noteId") Long noteId) throws DAOException, RestException {
  final String METHOD_NAME = "modifyDocumentReference";
  _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, documentId, noteId });

  if (!isUserInRole()) {
    throwException(CLS, "modifyDocumentReference", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
  }

  String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;
  Response response = null;

  try {
    DocumentReferenceController docRefController = new DocumentReferenceController();
    docRefController.modifyDocumentReference(role, folioId, documentId, noteId, null, true, userId);

    response = Response.ok().build();
  } catch (DAOInputException e) {
    logException(e, METHOD_NAME);

    if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
      response = exceptionResponse(CLS, "modifyDocumentReference", Response.Status.FORBIDDEN.getStatusCode(),  e.getReason(), e.getArgs());
    } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
      response = exceptionResponse(CLS, "modifyDocumentReference", Response.Status.NOT_FOUND.getStatusCode(),  e.getReason(), e.getArgs());
    } else {
      response = exceptionResponse(CLS, "modifyDocumentReference", Response.Status.BAD_REQUEST.getStatusCode(),  e.getReason(), e.getArgs());
    }
  } catch (DAOException e) {
    logException(e, METHOD_NAME);

    response = exceptionResponse(CLS, "modifyDocumentReference", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
  } catch (Exception e) {
    logException(e, METHOD_NAME);

    response = exceptionResponse(CLS, "modifyDocumentReference", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),  CFReason.INTERNAL_SERVER_ERROR);
  }

  _logger.exiting(CLS, METHOD_NAME);

  return response;
  }

  /**
   * POST /folio/action/addDocument with multipart form data. Walks the attachments, collects every
   * part that names a file, and then calls DocumentResource.addDocument once for each collected
   * file, in the order the parts arrived. Parts without a file name are read as plain form fields.
   */
  @ApiOperation(value = "Hidden", hidden = true)
  @POST
  @Path("/action/addDocument")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public Response addDocument(@Context ServletContext context,
                              @QueryParam("folioId") List<Long> folioIds,
                              @QueryParam("noteId") Long noteId,
                              List<IAttachment> attachments)
                               throws DAOException, RestException {
    final String METHOD_NAME = "addDocument";
    _logger.entering(CLS, METHOD_NAME, new Object[] { context });

    if (!isUserInRole()) {
      throwException(CLS, "addDocument", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    // Holds only the parts recognised as files. The loop at the end numbers entries by their
    // position in this list, not by their position among all attachments.
    ArrayList<DocumentData> docData = new ArrayList<DocumentData>();

    InputStream stream = null;
    String formElementValue = null;

    // Each attachment is classified by its Content-Disposition header. Null entries in the list
    // are skipped.
    Iterator<IAttachment> it = attachments.iterator();
    while (it.hasNext()) {
      IAttachment attachment = it.next();
      if (attachment == null) {
          continue;
      }

      DocumentData document = new DocumentData();
      DataHandler dataHandler = attachment.getDataHandler();

      MultivaluedMap<String, String> headers = attachment.getHeaders();
      String contentDisposition = headers.getFirst("Content-Disposition");

      boolean isFileName = false;

      // Extraction example: for form-data; name="f"; filename="C:\dir\a~b.pdf", the value between
      // the quotes is C:\dir\a~b.pdf. The text after the last '/' is kept (there is none), then
      // the text after the last '\', giving a~b.pdf. Removing quotes and tildes leaves ab.pdf.
      if( contentDisposition != null && contentDisposition.trim().length() > 0 ) {

          // The marker starts with a space, so a filename parameter written directly after the
          // semicolon with no space is not matched, and that part is treated as a form field.
          String fileNameMarker = " filename=\"";

          int fileNameStart = contentDisposition.indexOf( fileNameMarker );
          if( fileNameStart > -1 ) {
            int fileNameEnd = contentDisposition.indexOf("\"", fileNameStart + fileNameMarker.length() );
            if( fileNameEnd > -1) {

              // Retrieve the filename
              String fileName = contentDisposition.substring(fileNameStart + fileNameMarker.length(), fileNameEnd);

              // any number of / and/or \ used to construct the filename must be ignored
              int pos1 = fileName.lastIndexOf('/');
              if (pos1 >= 0) {
                fileName = fileName.substring(pos1 + 1);
              }
              int pos2 = fileName.lastIndexOf('\\');
              if (pos2 >= 0) {
                fileName = fileName.substring(pos2 + 1);
              }

              // Only double quotes and tildes are removed after the path is stripped; every other
              // character of the name is kept.
              fileName = fileName.replaceAll("\"", "");
              fileName = fileName.replaceAll("~", "");
              document.setFileName(fileName);
              isFileName = true;

            }

          }

      }

      // if there is a filename value, it must be a file. Populate the file data for the document.
      if( document.getFileName() != null
       && isFileName ) {

        // The stream is stored without being read here; it is consumed later by DocumentResource.
        // If opening it fails, the stack trace is printed and the part is dropped from docData.
        try {
          document.setFiledata( dataHandler.getInputStream());
          // The size recorded is what available() reports on the newly opened stream, which is the
          // byte count readable without blocking, and it is stored as an Integer.
          document.setFileSize(document.getFiledata().available());
          docData.add(document);

        }
        catch(IOException e) {
          e.printStackTrace();
        }
      } else {
        // otherwise it should be one of the fields, index, or filetype
        try {
          String formElementName = null;
          // The offset 6 is the length of name=". For name="index" the value index is taken from
          // the text between that opening quote and the next quote.
          int nameStart = contentDisposition.indexOf( "name=\"" );
          if( nameStart > -1 ) {
            int nameEnd = contentDisposition.indexOf("\"", nameStart+6 );
            if( nameEnd > -1) {
              formElementName = contentDisposition.substring(nameStart+6, nameEnd);
            }
          }

          if( formElementName != null ) {
            stream = dataHandler.getInputStream();
            StringBuffer sb = new StringBuffer();
            // The part body is read line by line and joined without line separators. A value sent
            // as "a\nb" becomes "ab". The reader is closed in the finally block even when reading
            // fails.
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String line = null;

            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Recognised names are compared ignoring case. A "size" value is read but not stored,
            // and names other than index, size and type are read and discarded.
            formElementValue = sb.toString();

            // set the form elements into the document data object
            if( formElementName.equalsIgnoreCase("index")) {
              document.setFileIndex(formElementValue);
            } else if( formElementName.equalsIgnoreCase("size")) {
              // the size sent by the client is ignored
            } else if( formElementName.equalsIgnoreCase("type")) {
              document.setFileType(formElementValue);
            }

          }
        }
        catch(Exception ex) {
            System.out.println("Exception: " + ex.toString());
        }
      }

    }

    Response response = null;

    // One DocumentResource call per file. For parts [field index, file a, field type, file b], a
    // is added with i = 0 and b with i = 1. Each call replaces response, so the method returns the
    // Response from the last file.
    for (int i=0; i<docData.size(); i++) {
      DocumentResource resource = new DocumentResource(sec, httpHeaders, httpRequest, role);
      response = resource.addDocument(context, role, folioIds, noteId, i,
              docData.get(i).getFileName(), docData.get(i).getFileSize(),
              docData.get(i).getFileType(), docData.get(i).getFiledata(), null, true);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/removeDocument. Delegates to DocumentResource with the folio, the document,
   * an optional note, and the fixed null and true arguments.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/removeDocument")
  public Response removeDocument(@QueryParam("folioId") Long folioId,
                                 @QueryParam("documentId") Long documentId,
                                 @QueryParam("noteId") Long noteId) throws DAOException, RestException {
    final String METHOD_NAME = "removeDocument";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, documentId, noteId });

    if (!isUserInRole()) {
      throwException(CLS, "removeDocument", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    DocumentResource resource = new DocumentResource(sec, httpHeaders, httpRequest, role);
    Response response = resource.removeDocument(role, folioId, documentId, noteId, null, true);

    _logger.exiting(CLS, METHOD_NAME);

    return response;
  }

  /**
   * POST /folio/action/lockFolio. Moves the caller's lock to this folio. It drops every other lock
   * the user holds, stamps the folio, takes or refreshes the lock and, when allowed, assigns the
   * folio to the user. It then returns the folio as read with the caller's role and publishes the
   * resulting events.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/lockFolio")
  @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response lockFolio(@QueryParam("folioId") Long folioId) throws DAOException {
    final String METHOD_NAME = "lockFolio";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId });

    if (!isUserInRole()) {
      throwException(CLS, "lockFolio", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    UUID transactionId = null;
    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;
    Folio pojo = null;

    try {
      if (folioId == null)
        throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                                    new Object[] { "folioId", "undefined" });

      // Validate Action
      ExtensionFactory.getActionExtension().validateAction("lock", role, folioId, false);

      // Finds the folios this user currently locks, without augmentation. The inherited
      // two-argument search runs before this method's transaction is opened, so it is not part of
      // it.
      MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
      queryParms.add("lockedBy", userId);
      queryParms.add("augment",    "NONE");

      Response response = super.search(queryParms, new SearchRequest());
      List<Folio> lockedFolios = ((SearchResponse<Folio>) response.getEntity()).getData();

      // Everything from lock removal to event registration runs in this single transaction, which
      // the finally block completes.
      transactionId = TransactionManager.getInstance().startTransaction();

      // Unlock folios
      List<Long> unlockedIds = ExtensionFactory.getLockingExtension().removeAllLocksForUser(userId, role, folioId, lockedFolios,
                                                                                            transactionId);

      // Update folio timestamp
      ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId, transactionId);

      // Lock Folio
      Folio folio = dao.getNoAugment(folioId, true, transactionId);

      // The last argument is true only when the runtime class is exactly this class. It is false
      // for any subclass, because getClass() names the subclass while CLS names this class.
      boolean requiresNotification = ExtensionFactory.getLockingExtension().addOrUpdateLockForUser(userId, role, folioId, folio,
                                                                                                   transactionId,
                                                                                                   this.getClass().getName().contentEquals(CLS));
      // Auto assign folio
      String previousAssignee = null;
      if (folio != null) {
        previousAssignee = folio.getAssignee();
      }

      // previousAssignee is read before auto-assignment, so it holds the assignee from before this
      // call. It stays null when the DAO returned no folio.
      boolean isAutoAssigned = autoAssign(role, folioId, userId, previousAssignee, transactionId);

      MultivaluedMap<String, String> roleQueryParms = new CFMultivaluedMap<String, String>();
      roleQueryParms.add("role", role);

      // The folio is read again after locking and auto-assignment, with the caller's role, and
      // that copy becomes the response body.
      pojo = super.get(folioId, roleQueryParms, false, transactionId);

      if (pojo == null) {
        throwException(CLS, "lockFolio", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
      }

      // Publish Unlocks if any
      for (Long unlockedId : unlockedIds) {
        // Each folio whose lock was removed gets an "update" event. For a user who held locks on
        // folios 4 and 8, two events are registered, one per id.
        ExtensionFactory.getPublishExtension().registerFolioEvent("update", unlockedId, transactionId);
      }

      // A get-folio event is registered only when the locking step asked for notification or the
      // folio was just auto-assigned. It carries the pre-lock assignee and the auto-assign flag.
      if (requiresNotification || isAutoAssigned) {
        ExtensionFactory.getPublishExtension().registerGetFolio(folioId, previousAssignee, isAutoAssigned, transactionId);
      }
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO) {
        throwException(CLS, "lockFolio", Response.Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
      } else if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        throwException(CLS, "lockFolio", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      } else {
        throwException(CLS, "lockFolio", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "lockFolio", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "lockFolio");

      throwException(CLS, "lockFolio", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } finally {
      completeTransaction(transactionId);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return Response.ok(pojo).build();
  }

  /**
   * POST /folio/action/unlockFolio. Removes the lock on a folio. The lock holder can always do
   * this; any other user needs the "unlock" action permission. A folio that is not locked leaves
   * nothing to do, and the call returns an empty 200 without opening a transaction.
   */
  @ApiOperation(value="hidden", hidden=true)
  @POST
  @Path("/action/unlockFolio")
  public Response unlockFolio(@QueryParam("folioId") Long folioId) throws DAOException, RestException {
    final String METHOD_NAME = "unlockFolio";
    _logger.entering(CLS, METHOD_NAME, new Object[] { folioId });

    if (!isUserInRole()) {
      throwException(CLS, "unlockFolio", Response.Status.UNAUTHORIZED.getStatusCode(), CFReason.WORKFLOW_MANAGEMENT_UNAUTHORIZED, new Object[] { role });
    }

    UUID transactionId = null;
    String userId = (sec != null && sec.getUserPrincipal() != null) ? sec.getUserPrincipal().getName() : null;

    try {
      // Role and folio id are required here and missing values are reported as 400. Both checks
      // run before any read.
      if (role == null)
        throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                                    new Object[] { "role", "undefined" });

      if (folioId == null)
        throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
                                    new Object[] { "folioId", "undefined" });

      // The folio is read outside any transaction, so lock state is inspected before anything is
      // written.
      Folio folio = dao.getNoAugment(folioId, true, null);

      if (ExtensionFactory.getLockingExtension().isLocked(folio)) {
        // check if folio is locked by the current user. if it is, the user can unlock
        if (!ExtensionFactory.getLockingExtension().isLockedBy(folio, userId)) {
          // if folio is not locked by current user, check for unlock permission
          ExtensionFactory.getActionExtension().validateAction("unlock", role, folioId, false);
        }

        // The transaction opens only when there is a lock to remove. When the folio is unlocked,
        // completeTransaction receives null.
        transactionId = TransactionManager.getInstance().startTransaction();

        // After removal both an "update" and an "unlock" event are registered for the folio, in
        // that order.
        ExtensionFactory.getLockingExtension().removeLockOnResource(userId, role, folioId, transactionId, true, true);
        ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, transactionId);
        ExtensionFactory.getPublishExtension().registerFolioEvent("unlock", folioId, transactionId);
      }
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        throwException(CLS, "unlockFolio", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      } else {
        throwException(CLS, "unlockFolio", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "unlockFolio", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "unlockFolio");

      throwException(CLS, "unlockFolio", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } finally {
      completeTransaction(transactionId);
    }

    _logger.exiting(CLS, METHOD_NAME);

    return Response.ok().build();
  }

  /**
   * Assigns the folio to userId inside the caller's transaction and returns whether it did. It
   * returns false when the role does not allow auto-assignment, when the user already is the
   * assignee (ignoring case), or when someone else is assigned. For previousAssignee null and
   * userId "u1" it writes assignee u1, records an "autoAssign" history entry and returns true.
   */
  protected boolean autoAssign(String role, Long folioId, String userId, String previousAssignee,
                               UUID transactionId) throws RestException {
    final String METHOD_NAME = "autoAssign";
    _logger.entering(CLS, METHOD_NAME, new Object[] { role, folioId, userId, previousAssignee, transactionId });

    try {
      if (!ExtensionFactory.getActionExtension().validateAutoAssign(role)) {
        _logger.exiting(CLS, METHOD_NAME, false);

        return false;
      }

      // Case-insensitive comparison: a previous assignee of "U1" counts as the same user as "u1",
      // and nothing is written.
      if (userId.equalsIgnoreCase(previousAssignee)) {
        _logger.exiting(CLS, METHOD_NAME, false);

        return false;
      }

      Folio pojo = new Folio();
      // Only an unassigned folio is taken. A folio already assigned to someone else keeps its
      // assignee.
      if (previousAssignee != null) {
        // do not assign the folio. the folio is assigned to someone else
        return false;
      } else {
        pojo.setAssignee(userId);
      }

      MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
      queryParms.add("ignoreProps", "true");

      // The write sends a Folio whose only set field is the assignee, with ignoreProps=true, in
      // the transaction passed in by lockFolio.
      super.update(queryParms, folioId, pojo, transactionId);

      ExtensionFactory.getActionExtension().createActionHistory(folioId, "autoAssign", userId, role, null, transactionId);
    } catch (DAOInputException e) {
      logException(e, METHOD_NAME);

      if (e.getReason() == CFReason.BASE_INVALID_OBJECT) {
        throwException(CLS, "autoAssign", Response.Status.NOT_FOUND.getStatusCode(), e.getReason(), e.getArgs());
      } else {
        throwException(CLS, "autoAssign", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
      }
    } catch (DAOException e) {
      logException(e, METHOD_NAME);

      throwException(CLS, "autoAssign", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      logException(e, METHOD_NAME);
      CFReason.UNKNOWN_ERROR.log(new Object[]{ e.getLocalizedMessage() }, e, _logger, CLS, "autoAssign");

      throwException(CLS, "autoAssign", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), CFReason.INTERNAL_SERVER_ERROR);
    }

    _logger.exiting(CLS, METHOD_NAME, true);

    return true;
  }

  /**
   * Builds the response body for create endpoints: a new Folio whose only set field is the id.
   */
  @Override
  protected Folio getIdAsPojo(Long id) {
    final String METHOD_NAME = "getIdAsPojo";
    _logger.entering(CLS, METHOD_NAME, id);

    Folio pojo = new Folio();
    pojo.setId(id);

    _logger.exiting(CLS, METHOD_NAME, pojo);

    return pojo;
  }

  /**
   * Per-part holder for one uploaded file: the client file name, an open stream and its size.
   * addDocument hands these values to DocumentResource in list order.
   */
  private class DocumentData {

    String fileName = null;  // client's filename
    String fileIndex;  // index passed in by the client
    String fileType = ""; // the file type
    InputStream filedata = null;  // the file
    /**
     * Defaults to 0 and is replaced by the stream's available() value when the part is recognised
     * as a file.
     */
    Integer fileSize = 0;

    public String getFileName() {
      return fileName;
    }
    public void setFileName(String fileName) {
      this.fileName = fileName;
    }
    public InputStream getFiledata() {
      return filedata;
    }
    public void setFiledata(InputStream filedata) {
      this.filedata = filedata;
    }
    public Integer getFileSize() {
      return fileSize;
    }
    public void setFileSize(Integer fileSize) {
      this.fileSize = fileSize;
    }
    public String getFileIndex() {
      return fileIndex;
    }
    public void setFileIndex(String fileIndex) {
      this.fileIndex = fileIndex;
    }
    public String getFileType() {
      return fileType;
    }
    public void setFileType(String fileType) {
      this.fileType = fileType;
    }

  }
}
