/*
 * Handles documents attached to folios: it stores file content through a pluggable file-services
 * backend, keeps Document rows through a DocumentDAO, and keeps folio-to-document links, with an
 * optional note id, through the inherited reference DAO. The add and remove methods mostly share
 * one pattern. They reject missing ids, check the action and the folio lock for local actions, and
 * start a transaction when the caller gave none. They then do the work, touch the folio timestamp,
 * record history and a publish event, and map exceptions to HTTP statuses. A transaction is
 * completed in finally only when that call started it. Uploads get a per-folio unique file name.
 * Files are written before any database rows, and already-written files are deleted if a later
 * step fails. The backend instance is created once, statically, from system properties.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.PropertyDAO;
import com.ibm.fci.dao.common.pojo.Property;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.folio.pojo.Document;
import com.ibm.fci.dao.folio.pojo.DocumentReference;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folios.DocumentDAO;
import com.ibm.fci.dao.folios.DocumentReferenceDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.generic.IStereotypeTranslator;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.fileservices.FileServices;
import com.ibm.fci.fileservices.FileServicesException;
import com.ibm.fci.fileservices.filesystem.FileServicesFileSystem;
import com.ibm.fci.folio.controller.DocumentReferenceController;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Inherited create, update, delete and search act on DocumentReference rows through
 * DocumentReferenceDAO, while docDao handles the Document rows those references point to. Only
 * getDocument and getAllDocuments carry HTTP annotations; the add and remove methods are plain
 * public methods that take a role and an optional transaction id.
 */
@Api(hidden = true) // hide this from Swagger documentation.
@Path("/folio/documents")
public class DocumentResource extends
   GenericResource<DocumentReferenceDAO, DocumentReference>
{
   public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
      + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
      + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
      + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\n"
      + "IBM Corp.\n\n";

   /**
    * Class name passed as the source to every logger entering/exiting call and to throwException.
    */
   private static final String CLS = DocumentResource.class.getName();
   /**
    * Static, so one controller is shared by every instance; removeDocument uses it only to clear a
    * note id on a reference.
    */
   protected static DocumentReferenceController docRefController = new DocumentReferenceController();
   /**
    * Default DAO for Document rows; the four-argument constructor replaces it, so a caller can
    * inject its own DocumentDAO.
    */
   private DocumentDAO docDao = new DocumentDAO();

   /**
    * Gives the superclass a fresh DocumentReferenceDAO and leaves the request context to whatever
    * the superclass sets by default.
    */
   public DocumentResource()
   {
      super(new DocumentReferenceDAO(), DocumentReference.class);
   }

   /**
    * Carries the security context used later for the user id and for the file-services calls, plus
    * the role, into the superclass.
    */
   public DocumentResource(SecurityContext sec, HttpHeaders httpHeaders,
      HttpServletRequest httpRequest, String role)
   {
      super(sec, httpHeaders, httpRequest, role, new DocumentReferenceDAO(),
         DocumentReference.class);
   }

   /**
    * Lets the caller supply the reference DAO; docDao keeps its default new DocumentDAO.
    */
   public DocumentResource(DocumentReferenceDAO dao,
      Class<DocumentReference> pojoClass)
   {
      super(dao, pojoClass);
   }

   /**
    * Same as the two-argument form, but also replaces docDao, so both DAOs can be supplied.
    */
   public DocumentResource(DocumentReferenceDAO dao,
      Class<DocumentReference> pojoClass, DocumentDAO docDao)
   {
      super(dao, pojoClass);
      this.docDao = docDao;
   }

   // add document references
   private Response addDocumentReference(Long folioId, Long documentId,
      Long noteId, UUID transactionId) throws DAOInputException, DAOException
   {
      // Finds the existing reference for this folio/document pair and picks one of four outcomes.
      // With no reference it creates one. A reference with no note gains the requested note. A
      // reference already on the same note is returned as is. Any other case is a 409 conflict.
      // Example, with reference note 12: request note 12 returns 200 with the existing reference,
      // request note 15 gives 409, and request note null also gives 409, because the null branch
      // only matches a reference whose note is null.
      final String METHOD_NAME = "addDocumentReference";
      _logger.entering(CLS, METHOD_NAME,
         new Object[] { folioId, documentId, noteId, transactionId });

      Response response = null;
      // Searches by folio id and document id; only the first match is used below, so at most one
      // reference per pair is considered.
      MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
      queryParms.add("folioId", folioId.toString());
      queryParms.add("documentId", documentId.toString());
      SearchResponse<DocumentReference> docRefResponse = dao.search(queryParms,
         new SearchRequest(), false, transactionId);

      DocumentReference foundDocRef = null;
      if (docRefResponse != null && docRefResponse.getData() != null
         && !docRefResponse.getData().isEmpty())
      {
         foundDocRef = docRefResponse.getData().get(0);
      }

      if (foundDocRef == null)
      {
         // The new reference's Document carries only its id, which is all this method sets before
         // handing it to the inherited create.
         DocumentReference pojo = new DocumentReference();
         pojo.setFolioId(folioId);

         Document document = new Document();
         document.setId(documentId);
         pojo.setDocument(document);

         pojo.setNoteId(noteId);
         response = super.create(pojo, transactionId);
      }
      else if (foundDocRef.getNoteId() == null && noteId != null)
      {
         /*
          * The document is already attached to the folio, but it is not attached
          * to any note. We need to just update the note id to indicate it is an
          * attachment to this note.
          */

         foundDocRef.setNoteId(noteId);
         // The map is rebuilt so the update is keyed by folio, document and the new note id; the
         // old search parameters are dropped first.
         queryParms.clear();
         queryParms.add("folioId", folioId.toString());
         queryParms.add("documentId", documentId.toString());
         queryParms.add("noteId", noteId.toString());

         response = super.update(queryParms, folioId, foundDocRef, transactionId);
      }
      else if (noteId == null ? foundDocRef.getNoteId() == null : noteId
         .equals(foundDocRef.getNoteId()))
      {
         // already attached to this note. This will be idempotent.
         response = Response.ok(foundDocRef).build();
      }
      else
      {
         // already linked to another note, can not add it again.
         throwException(CLS, METHOD_NAME, 409,
            CFReason.FOLIO_MANAGEMENT_DOCUMENT_CONFLICT,
            new Object[] { noteId, foundDocRef.getNoteId() });
      }

      _logger.exiting(CLS, METHOD_NAME);

      return response;
   }

   /**
    * Validates input, then, for local actions, checks the "addDocument" action and the folio lock.
    * It links the document to the folio, optionally under a note, within the given or a new
    * transaction. A null transactionId makes this call own the transaction; otherwise the caller
    * completes it. Failures surface as RestException with 400, 403, 404, 409 or 500.
    */
   public Response addDocumentReference(final String role,
      final Long folioId, final Long documentId, final Long noteId,
      UUID transactionId, final boolean isLocalAction) throws DAOException,
      RestException
   {
      final String METHOD_NAME = "addDocumentReference";
      _logger.entering(CLS, METHOD_NAME, new Object[] { role, folioId,
         documentId, noteId, transactionId, isLocalAction });

      Response response = null;

      // The user id is null when there is no security context or principal; it is passed to the
      // lock check and the history entry.
      String userId = (sec != null && sec.getUserPrincipal() != null) ? sec
         .getUserPrincipal().getName() : null;
      // Captured before transactionId is replaced below, so the finally block completes only a
      // transaction this call started.
      boolean isLocalTransaction = transactionId == null;

      try
      {
         // Missing ids become DAOInputException with an invalid-value reason, which the first
         // catch maps to 400.
         if (folioId == null)
         {
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "folioId", "undefined" });
         }
         if (documentId == null)
         {
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "documentId", "undefined" });
         }
         // Only local actions check permission and lock; non-local calls skip these checks and
         // also skip history and the publish event below.
         if (isLocalAction)
         {
            ExtensionFactory.getActionExtension().validateAction(
               "addDocument", role, folioId, false);
            ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
         }
         // The transaction starts after validation, so a rejected request never opens one.
         if (transactionId == null)
         {
            transactionId = TransactionManager.getInstance().startTransaction();
         }

         response = addDocumentReference(folioId, documentId, noteId,
            transactionId);

         // The folio timestamp is updated for local and non-local calls alike, inside the same
         // transaction as the reference change.
         ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId,
            transactionId);
         if (isLocalAction)
         {
            // History for this call carries no property list, unlike addDocument and
            // removeDocument, which attach a document_id property.
            ExtensionFactory
               .getActionExtension()
               .createActionHistory(folioId, "addDocument",
                  userId, role, null, transactionId);
            ExtensionFactory.getPublishExtension().registerFolioEvent(
               "update", folioId, transactionId);
         }

      }
      catch (DAOInputException e)
      {
         // DAOInputException reasons map to statuses: locked folio gives 403, invalid object gives
         // 404, and every other reason gives 400, keeping the reason and its arguments.
         logException(e, METHOD_NAME);
         if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO)
            throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
         else if (e.getReason() == CFReason.BASE_INVALID_OBJECT)
            throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
         else
            throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
      }
      catch (DAOException e)
      {
         // DAO failures are logged with detail but reported to the client only as a generic
         // internal error with status 500.
         logException(e, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      catch (RestException e)
      {
         // A RestException already carries its status, such as the 409 from the helper, so it is
         // rethrown rather than being turned into a 500 by the generic catch below.
         throw e;
      }
      catch (Exception e)
      {
         logException(e, METHOD_NAME);
         CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() },
            e, _logger, CLS, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      finally
      {
         // Runs on success and on failure, but only for a transaction opened by this call.
         if (isLocalTransaction)
            completeTransaction(transactionId);
      }

      _logger.exiting(CLS, METHOD_NAME);
      return response;
   }

   // create documents
   public Response addDocument(final ServletContext context,
      final String role, final List<Long> folioIds, final Long noteId,
      final Integer fileIndex, String fileName, final Integer fileSize,
      final String fileType, final InputStream fileData, UUID transactionId,
      final boolean isLocalAction) throws DAOException, RestException
   {
      // Uploads one file to one or more folios in three passes. The first pass chooses a unique
      // name and builds a Document per folio. The second writes each copy through file services.
      // The third creates Document rows, references and properties, then runs handlers and history
      // for local actions. The response is 200 with the list of Document objects, one per folio in
      // folioIds order. The file-writing pass finishes before any Document row is created, so a
      // write failure leaves no new rows from this call.
      final String METHOD_NAME = "addDocument";
      _logger
         .entering(CLS, METHOD_NAME, new Object[] { context, role, folioIds,
            noteId, fileIndex, fileName, fileSize, fileType, transactionId,
            isLocalAction });

      // The user id becomes the owner recorded on every Document created by this call, and is used
      // for lock checks and history.
      String userId = (sec != null && sec.getUserPrincipal() != null) ? sec
         .getUserPrincipal().getName() : null;

      boolean isLocalTransaction = transactionId == null;

      // Fixed status for the success response built after all passes.
      int httpStatus = 200;
      // Placeholder response until the final list response replaces it.
      Response response = Response.status(500).build();

      Document docPojo = null;
      // Holds one entry per file actually written. It is set to null only after every database
      // step succeeds, so the finally block deletes every file still listed.
      List<Map<String, Object>> savedDataForRemovetDocument = new ArrayList<Map<String, Object>>();

      try
      {
         // A null or empty folio list is rejected with 400 before anything is validated or
         // started.
         if (folioIds == null || folioIds.isEmpty())
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "folioId", "undefined" });
         // Every folio is checked before anything is written, so one forbidden or locked folio
         // rejects the whole upload.
         if (isLocalAction)
            for (Long folioId : folioIds)
            {
               ExtensionFactory.getActionExtension().validateAction(
                  "addDocument", role, folioId, false);
               ExtensionFactory.getLockingExtension()
                  .validateLock(folioId, userId);
            }
         if (transactionId == null)
            transactionId = TransactionManager.getInstance().startTransaction();

         List<Document> list = new ArrayList<Document>();
         String originalFileName = fileName;
         List<Properties> dbUpdates = new ArrayList<Properties>();
         List<Map<String, Object>> savedDataForPutDocument = new ArrayList<Map<String, Object>>();
         // With more than one folio, the stream is read fully into memory so each folio can get
         // its own ByteArrayInputStream. With exactly one folio, the caller's stream is handed to
         // the backend unread.
         byte[] fileBytes = (folioIds.size() > 1 && fileData != null) ? IOUtils.toByteArray(fileData)
            : null;

         // First pass: per folio, resolve a free file name and collect what the later passes need;
         // only searches run here.
         for (Long folioId : folioIds)
         {
            Properties dbUpdate = new Properties();
            dbUpdates.add(dbUpdate);
            dbUpdate.put("folioId", folioId);

            // Reset per folio so each folio's suffix numbering starts again from the original
            // name.
            fileName = originalFileName;

            boolean fileNameIsUnique = false;
            // Counts suffixes tried for this folio; each collision increments it before building
            // the next candidate.
            int lastVersionChecked = 0;

            // Repeats until no document with the candidate name is referenced from this folio.
            // Example: if report.pdf is used in folio 7, it tries report(1).pdf, then
            // report(2).pdf, and so on. The suffix is always built from originalFileName, so names
            // never stack like report(1)(2).pdf.
            while (!fileNameIsUnique)
            {
               MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
               // The name search has no folio filter, so matches from other folios are found and
               // then filtered by the reference check below.
               queryParms.add("fileName", fileName);

               SearchResponse<Document> documentsWithSameFilenameSR = docDao
                  .search(queryParms, new SearchRequest(), false, transactionId);

               // Set optimistically; any referenced match in the loop below clears it and forces
               // another round.
               fileNameIsUnique = true; // must be reset below on collision

               if (documentsWithSameFilenameSR == null
                  || documentsWithSameFilenameSR.getData() == null
                  || documentsWithSameFilenameSR.getData().size() <= 0)
               // unique if there are no other docs in the db with the same
               // name
               {
                  // fileNameIsUnique stays true -> finished and no need for an
                  // extra suffix
               }
               else
               // check if same file name is attached to the folio
               {
                  for (Document documentWithSameFilename : documentsWithSameFilenameSR
                     .getData())
                  {
                     // The same map is reused for the reference search, keyed by this folio and
                     // the matching document's id.
                     queryParms.clear();
                     queryParms.add("folioId", folioId.toString());
                     queryParms.add("documentId", documentWithSameFilename
                        .getId().toString());
                     SearchResponse<DocumentReference> documentReferencesSR = dao
                        .search(queryParms, new SearchRequest(), true,
                           transactionId);
                     if (documentReferencesSR == null
                        || documentReferencesSR.getData() == null
                        || documentReferencesSR.getData().size() <= 0)
                     {
                        // no DocumentReference for this Document, not in
                        // collision
                     }
                     else
                     {
                        // At least one Document has this fileName and has a
                        // DocumentReference to this folder, fileName is already
                        // used and not unique.

                        fileNameIsUnique = false;
                        break; // loop through documentsWithSameFilenameSR
                     }
                  }

                  if (!fileNameIsUnique)
                  {
                     // The suffix goes before the last dot only when that dot is past position 0.
                     // Examples: archive.tar.gz becomes archive.tar(1).gz; .env has its dot at 0,
                     // so it becomes .env(1); notes becomes notes(1).
                     int extDotPos = originalFileName.lastIndexOf('.');
                     String uniqueString = "(" + (++lastVersionChecked) + ")";

                     if (extDotPos > 0)
                        fileName = originalFileName.substring(0, extDotPos)
                           + uniqueString + originalFileName.substring(extDotPos);
                     else
                     {
                        // fileName has no extension, put uniqueString at the
                        // end of the file base

                        fileName = originalFileName + uniqueString;
                     }
                  }
               }
            }

            // Each folio gets its own Document with the resolved name, owner and URI; no id exists
            // until the third pass creates it.
            docPojo = new Document();
            docPojo.setFileName(fileName);
            docPojo.setUserId(userId);

            // The URI combines context path, folio id and final file name. getDocument rebuilds
            // the same form to look documents up, so the two must stay in step.
            String uri = getUri(context, folioId, fileName);
            uri = getUri(context, folioId, fileName);
            docPojo.setUri(uri);

            // dbUpdate ties the folio, the Document and, after the write, the backend properties
            // together for the third pass.
            dbUpdate.put("docPojo", docPojo);
            Map<String, Object> dataForPutDocument = new HashMap<String, Object>();
            dataForPutDocument.put("fileName", fileName);
            // Each entry gets a fresh stream over the shared bytes, or the caller's original
            // stream when only one folio is involved.
            dataForPutDocument.put("inputStream",
               fileBytes != null ? new ByteArrayInputStream(fileBytes) : fileData);
            dataForPutDocument.put("folioId", folioId);
            dataForPutDocument.put("dbUpdate", dbUpdate);

            savedDataForPutDocument.add(dataForPutDocument);
            list.add(docPojo);
         }

         // Second pass: each file is written into a folder named by the folio id, and each success
         // is recorded for cleanup before the next write.
         for (Map<String, Object> dataForPutDocument : savedDataForPutDocument)
         {
            try
            {
               List<String> folders = new ArrayList<String>(1);
               folders.add(((Long) dataForPutDocument.get("folioId"))
                  .toString());
               Properties documentProperties = getFileServices(sec)
                  .putDocument(
                     sec,
                     (String) dataForPutDocument.get("fileName"),
                     (InputStream) dataForPutDocument.get("inputStream"),
                     folders, false);
               // Properties returned by the backend are kept for saving against the document id;
               // empty or null results are not copied into dbUpdate.
               if (documentProperties != null && documentProperties.size() > 0)
               {
                  // pick up new content written
                  Properties dbUpdate = (Properties) dataForPutDocument
                     .get("dbUpdate");
                  dbUpdate.put("documentProperties", documentProperties);
               }
               dataForPutDocument.put("documentProperties", documentProperties);
               // Recorded only after putDocument returns, so a failed write is never in the
               // cleanup list.
               savedDataForRemovetDocument.add(dataForPutDocument);
            }
            catch (Exception e)
            {
               // Sets the transaction state to false before the exception propagates; the finally
               // block then deletes every file written so far.
               TransactionManager.getInstance().updateTransactionState(
                  transactionId, false);
               throw e;
            }
         }
         // Third pass: database work per folio, in the same order as the first pass.
         for (Properties dbUpdate : dbUpdates)
         {
            Long folioId = (Long) dbUpdate.get("folioId");
            docPojo = (Document) dbUpdate.get("docPojo");
            // The id returned by create is used for the reference, the saved properties and the
            // history entry of this folio.
            Long documentId = docDao.create(docPojo, transactionId);

            /*
             * fetch the newly created document pojo to get back the uri created
             * by CREATE script
             */

            docPojo = docDao.get(documentId, null, true, transactionId);

            // Links the new document to the folio under noteId; the response it returns is
            // replaced by the list response after the loop.
            response = addDocumentReference(folioId, documentId, noteId,
               transactionId);

            Properties documentProperties = (Properties) dbUpdate
               .get("documentProperties");
            // Backend properties are persisted only when the write returned some, so
            // getDocumentProperties can pass them back on read and delete.
            if (documentProperties != null && documentProperties.size() > 0)
               saveDocumentProperties(documentId, documentProperties,
                  transactionId);

            ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId,
               transactionId);

            if (isLocalAction)
            {
               // Handlers receive the Document as re-fetched after create, one folio at a time.
               ExtensionFactory.getActionExtension().invokeHandlers(
                  "addDocument", folioId, null,
                  Arrays.asList(docPojo), userId, role, transactionId);

               ExtensionFactory.getActionExtension().createActionHistory(
                  folioId, "addDocument", userId, role,
                  getPropertyList(transactionId, documentId), transactionId);
            }
         }

         // all documents stored, nothing to clean up
         savedDataForRemovetDocument = null;

         // The entity is the list built in the first pass, one Document per folio, in folioIds
         // order.
         response = Response.status(httpStatus).entity(list).build();

         // Publish events are registered only after every folio's database work succeeded.
         for (Long folioId : folioIds)
            if (isLocalAction)
               ExtensionFactory.getPublishExtension().registerFolioEvent(
                  "update", folioId, transactionId);
      }
      catch (DAOInputException e)
      {
         logException(e, METHOD_NAME);
         // Same status mapping as the other methods: 403 for a locked folio, 404 for an invalid
         // object, otherwise 400.
         if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO)
            throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
         else if (e.getReason() == CFReason.BASE_INVALID_OBJECT)
            throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
         else
         {
            e.printStackTrace();
            throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
         }
      }
      catch (DAOException e)
      {
         logException(e, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      catch (RestException e)
      {
         throw e;
      }
      catch (FileServicesException e)
      {
         logException(e, METHOD_NAME);
         // A backend error with a reason is forwarded as 500 with that reason. Without a reason,
         // it is logged as unknown and reported as a generic internal error.
         if (e.getReason() != null)
         {
            logException(e, METHOD_NAME);
            throwException(CLS, METHOD_NAME, 500, e.getReason(), e.getArgs());
         }
         else
         {
            CFReason.UNKNOWN_ERROR.log(
               new Object[] { e.getLocalizedMessage() }, e, _logger, CLS,
               METHOD_NAME);
            throwException(CLS, METHOD_NAME, 500,
               CFReason.INTERNAL_SERVER_ERROR, e);
         }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         // ArrayIndexOutOfBoundsException is reported to the client as
         // FOLIO_MANAGEMENT_FILE_TOO_LARGE with status 500.
         logException(e, METHOD_NAME);
         CFReason.UNKNOWN_ERROR.log(
            new Object[] { e.getLocalizedMessage() }, e, _logger, CLS,
            METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.FOLIO_MANAGEMENT_FILE_TOO_LARGE);

      }
      catch (Exception e)
      {
         logException(e, METHOD_NAME);
         CFReason.UNKNOWN_ERROR.log(
            new Object[] { e.getLocalizedMessage() }, e, _logger, CLS,
            METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      finally
      {
         // A non-null list means a failure happened after some writes. Each written file is
         // deleted with the properties its backend returned. Throwable is swallowed so that
         // cleanup errors never replace the exception already propagating.
         if (savedDataForRemovetDocument != null)
            try
            {
               for (Map<String, Object> dataForRemoveDocument : savedDataForRemovetDocument)
               {
                  getFileServices(sec).deleteDocument(
                     sec,
                     (String) dataForRemoveDocument.get("fileName"),
                     ((Long) dataForRemoveDocument.get("folioId")).toString(),
                     (Properties) dataForRemoveDocument
                        .get("documentProperties"));
               }
            }
            catch (Throwable t)
            {
            }
         // Completes the transaction only when this call started it; a caller-supplied transaction
         // is left to the caller.
         if (isLocalTransaction)
            completeTransaction(transactionId);
      }

      _logger.exiting(CLS, METHOD_NAME);
      return response;
   }

   // remove document reference
   private Response removeDocumentReference(Long folioId, Long documentId,
      UUID transactionId) throws DAOInputException, DAOException
   {
      // Deletes the reference keyed by folio and document through the inherited delete; the
      // Document row and stored file are untouched here.
      final String METHOD_NAME = "removeDocumentReference";
      _logger.entering(CLS, METHOD_NAME,
         new Object[] { folioId, documentId, transactionId });

      Response response = null;

      MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
      queryParms.add("folioId", folioId.toString());
      queryParms.add("documentId", documentId.toString());

      response = super.delete(queryParms, folioId, transactionId);

      _logger.exiting(CLS, METHOD_NAME);
      return response;
   }

   /**
    * Only unlinks a document from a folio, with the same validation, lock, transaction and status
    * rules as addDocumentReference; the stored file and Document row remain.
    */
   public Response removeDocumentReference(final String role,
      final Long folioId, final Long documentId, UUID transactionId,
      final boolean isLocalAction) throws DAOException, RestException
   {
      final String METHOD_NAME = "removeDocumentReference";
      _logger.entering(CLS, METHOD_NAME, new Object[] { role, folioId,
         documentId, transactionId, isLocalAction });

      Response response = null;

      String userId = (sec != null && sec.getUserPrincipal() != null) ? sec
         .getUserPrincipal().getName() : null;

      // Captured before transactionId may be replaced, so only a transaction started here is
      // completed in finally.
      boolean isLocalTransaction = transactionId == null;

      try
      {
         if (folioId == null)
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "folioId", "undefined" });
         if (documentId == null)
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "documentId", "undefined" });
         // Permission and lock are checked for "removeDocument" only on local actions.
         if (isLocalAction)
         {
            ExtensionFactory.getActionExtension().validateAction(
               "removeDocument", role, folioId, false);
            ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
         }
         if (transactionId == null)
            transactionId = TransactionManager.getInstance().startTransaction();

         // Runs after validation and, for local actions, after the permission and lock checks,
         // inside the transaction.
         response = removeDocumentReference(folioId, documentId, transactionId);

         ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId,
            transactionId);
         if (isLocalAction)
         {
            // History for an unlink carries no property list.
            ExtensionFactory.getActionExtension().createActionHistory(folioId,
               "removeDocument", userId, role, null,
               transactionId);
            ExtensionFactory.getPublishExtension().registerFolioEvent(
               "update", folioId, transactionId);
         }

      }
      catch (DAOInputException e)
      {
         logException(e, METHOD_NAME);
         if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO)
            throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
         else if (e.getReason() == CFReason.BASE_INVALID_OBJECT)
            throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
         else
            throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
      }
      catch (DAOException e)
      {
         logException(e, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      catch (RestException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         logException(e, METHOD_NAME);
         CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() },
            e, _logger, CLS, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      finally
      {
         if (isLocalTransaction)
            completeTransaction(transactionId);
      }

      _logger.exiting(CLS, METHOD_NAME);
      return response;
   }

   // delete a document
   public Response removeDocument(final String role, final Long folioId,
      final Long documentId, final Long noteId, UUID transactionId,
      final boolean isLocalAction) throws DAOException, RestException
   {
      // Works in one of two modes. With any non-null noteId, it detaches the document from its
      // note but keeps it in the folio. With a null noteId, it deletes the folio reference,
      // renames the Document's URI to a deleted marker, and deletes the stored file. Local actions
      // also run handlers, record history with a document_id property and publish an update event.
      final String METHOD_NAME = "removeDocument";
      _logger.entering(CLS, METHOD_NAME, new Object[] { role, folioId,
         documentId, noteId, transactionId, isLocalAction });

      String userId = (sec != null && sec.getUserPrincipal() != null) ? sec
         .getUserPrincipal().getName() : null;

      boolean isLocalTransaction = transactionId == null;

      // Replaced in both branches below; it stays 500 only if neither assigns.
      Response response = Response.status(500).build();

      try
      {
         if (folioId == null)
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "folioId", "undefined" });
         if (documentId == null)
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "documentId", "undefined" });
         if (isLocalAction)
         {
            ExtensionFactory.getActionExtension().validateAction(
               "removeDocument", role, folioId, false);
            ExtensionFactory.getLockingExtension().validateLock(folioId, userId);
         }
         if (transactionId == null)
            transactionId = TransactionManager.getInstance().startTransaction();

         // The given noteId value is not compared with the reference's note; any non-null value
         // clears the note by passing null to the controller.
         if (noteId != null)
         {
            // remove only the note Id from this document
            docRefController.modifyDocumentReference(folioId, documentId, null,
               transactionId);

            // since there is no exception thrown, set to 200 OK.
            response = Response.ok().build();
         }
         else
            response = removeDocumentReference(folioId, documentId,
               transactionId);
         // The document and its file are removed only after a successful reference delete, and
         // never in note-only mode.
         if (noteId == null && response.getStatus() >= 200
            && response.getStatus() < 300)
         {
            Document existingDocument = docDao.get(documentId, null, true,
               transactionId);
            // Properties are read before the URI changes, because the backend delete below needs
            // them to locate the stored content.
            Properties documentProperties = getDocumentProperties(documentId,
               transactionId);

            MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
            queryParms.add("documentId", existingDocument.getId().toString());

            // mark the document as deleted before removing the stored file
            existingDocument.setUri("deleted/" + existingDocument.getId());
            // The new URI has the form deleted/ plus the id, so document 42 becomes deleted/42. A
            // later getDocument lookup by the upload-style URI then no longer finds it.
            docDao.update(existingDocument.getId(), existingDocument, null,
               transactionId);

            try
            {
               boolean deleteDocumentSuccess = getFileServices(sec)
                  .deleteDocument(sec, existingDocument.getFileName(),
                     folioId.toString(), documentProperties);
               // A false result from the backend becomes a 500. The inner catch still sets the
               // transaction state to false before the error propagates.
               if (!deleteDocumentSuccess)
                  throwException(CLS, METHOD_NAME, 500,
                     CFReason.INTERNAL_SERVER_ERROR);
            }
            catch (Exception e)
            {
               TransactionManager.getInstance().updateTransactionState(
                  transactionId, false);
               throw e;
            }
         }

         ExtensionFactory.getActionExtension().updateFolioTimestamp(folioId,
            transactionId);

         if (isLocalAction)
         {
            // Handlers receive the document id here, while addDocument passes the Document object.
            ExtensionFactory.getActionExtension().invokeHandlers(
               "removeDocument", folioId, null,
               Arrays.asList(documentId), userId, role, transactionId);
            // History gets the document_id property built by getPropertyList, which is null in
            // unit-test mode.
            ExtensionFactory.getActionExtension().createActionHistory(folioId,
               "removeDocument", userId, role,
               getPropertyList(transactionId, documentId), transactionId);
            ExtensionFactory.getPublishExtension().registerFolioEvent(
               "update", folioId, transactionId);
         }

      }
      catch (DAOInputException e)
      {
         logException(e, METHOD_NAME);
         // Locked folio gives 403, invalid object gives 404, and other input errors give 400.
         if (e.getReason() == CFReason.FOLIO_MANAGEMENT_LOCKED_FOLIO)
            throwException(CLS, METHOD_NAME, 403, e.getReason(), e.getArgs());
         else if (e.getReason() == CFReason.BASE_INVALID_OBJECT)
            throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
         else
            throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
      }
      catch (DAOException e)
      {
         logException(e, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      catch (RestException e)
      {
         throw e;
      }
      catch (FileServicesException e)
      {
         logException(e, METHOD_NAME);
         // The backend's reason is forwarded when present; otherwise the error is logged as
         // unknown and reported generically.
         if (e.getReason() != null)
         {
            logException(e, METHOD_NAME);
            throwException(CLS, METHOD_NAME, 500, e.getReason(), e.getArgs());
         }
         else
         {
            CFReason.UNKNOWN_ERROR.log(
               new Object[] { e.getLocalizedMessage() }, e, _logger, CLS,
               METHOD_NAME);
            throwException(CLS, METHOD_NAME, 500,
               CFReason.INTERNAL_SERVER_ERROR, e);
         }
      }
      catch (Exception e)
      {
         logException(e, METHOD_NAME);
         CFReason.UNKNOWN_ERROR.log(
            new Object[] { e.getLocalizedMessage() }, e, _logger, CLS,
            METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      finally
      {
         // Completes the transaction only when it was opened here.
         if (isLocalTransaction)
            completeTransaction(transactionId);
      }

      _logger.exiting(CLS, METHOD_NAME);
      return response;
   }

   // get a specific document
   @GET
   @Path("/{folioId}/document/{fileName}")
   @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON,
      MediaType.APPLICATION_OCTET_STREAM })
   public Response getDocument(@Context final ServletContext context,
      @PathParam("folioId") final Long folioId,
      @Encoded @PathParam("fileName") String fileName) throws DAOException,
      RestException
   {
      // Streams one document's content. It decodes the file name, rebuilds the URI used at upload,
      // finds the Document by that URI, and asks file services for the content using the stored
      // file name and properties. It answers 404 when no Document or no stream is found. A
      // transaction is always started here and completed in finally.
      final String METHOD_NAME = "getDocument";
      _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, fileName });

      UUID transactionId = null;

      Response response = Response.status(500).build();

      try
      {
         // Validation runs before a transaction exists, so failures here never open one.
         if (folioId == null)
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "folioId", "undefined" });
         if (fileName == null)
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "fileName", "undefined" });

         transactionId = TransactionManager.getInstance().startTransaction();
         // With @Encoded the raw path segment arrives. Each plus is escaped first so URLDecoder
         // keeps it as a literal plus rather than turning it into a space. Example: a+b%20c.pdf
         // decodes to a+b c.pdf.
         fileName = URLDecoder.decode(fileName.replace("+", "%2B"), "UTF-8");
         // The URI must match the form stored by addDocument for the search below to find the row.
         String uri = getUri(context, folioId, fileName);

         Document existingDocument = null;
         MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
         queryParms.add("uri", uri);
         SearchResponse<Document> searchResponse = docDao.search(queryParms,
            new SearchRequest(), false, transactionId);
         // Only the first match is used, and only if it has an id; an empty result leads to 404.
         if (searchResponse.getData() != null
            && !searchResponse.getData().isEmpty()
            && searchResponse.getData().get(0).getId() != null)
            existingDocument = searchResponse.getData().get(0);

         if (existingDocument == null)
            response = Response.status(404).build();
         else
         {
            // Stored backend properties are passed back so the backend can locate the content it
            // wrote.
            Properties documentProperties = getDocumentProperties(
               existingDocument.getId(), transactionId);
            FileServices.ReturnedDocument returnedDocument = getFileServices(
               sec).getDocument(sec, existingDocument.getFileName(),
               folioId.toString(), documentProperties);

            if (returnedDocument == null || returnedDocument.inputStream == null)
               response = Response.status(404).build();
            else
            {
               // Defaults are octet-stream and a filename from the stored name. Backend headers
               // override them only under the exact keys Content-type and Content-disposition,
               // since Properties lookups are case-sensitive.
               String contentType = MediaType.APPLICATION_OCTET_STREAM;
               String contentDisposition = "filename=\""
                  + existingDocument.getFileName() + "\"";

               if (returnedDocument.responseHeaders != null
                  && returnedDocument.responseHeaders.size() > 0)
               {
                  String headerValue = returnedDocument.responseHeaders
                     .getProperty("Content-type");
                  if (headerValue != null)
                     contentType = headerValue;
                  headerValue = returnedDocument.responseHeaders
                     .getProperty("Content-disposition");
                  if (headerValue != null)
                     contentDisposition = headerValue;
               }
               // The backend's stream becomes the entity directly.
               response = Response
                  .ok(returnedDocument.inputStream, contentType)
                  .header("Content-Disposition", contentDisposition).build();
            }
         }
      }
      catch (DAOInputException e)
      {
         logException(e, METHOD_NAME);
         // Reads check no lock, so only the invalid-object reason maps to 404 and all others to
         // 400.
         if (e.getReason() == CFReason.BASE_INVALID_OBJECT)
            throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
         else
            throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
      }
      catch (DAOException e)
      {
         logException(e, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      catch (RestException e)
      {
         throw e;
      }
      catch (FileServicesException e)
      {
         logException(e, METHOD_NAME);
         if (e.getReason() != null)
         {
            logException(e, METHOD_NAME);
            throwException(CLS, METHOD_NAME, 500, e.getReason(), e.getArgs());
         }
         else
         {
            CFReason.UNKNOWN_ERROR.log(
               new Object[] { e.getLocalizedMessage() }, e, _logger, CLS,
               METHOD_NAME);
            throwException(CLS, METHOD_NAME, 500,
               CFReason.INTERNAL_SERVER_ERROR, e);
         }
      }
      catch (Exception e)
      {
         logException(e, METHOD_NAME);
         CFReason.UNKNOWN_ERROR.log(
            new Object[] { e.getLocalizedMessage() }, e, _logger, CLS,
            METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      finally
      {
         completeTransaction(transactionId);
      }

      _logger.exiting(CLS, METHOD_NAME);
      return response;
   }

   // get documents added to folio
   @GET
   @Path("/{folioId}/document")
   @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
   public Response getAllDocuments(@PathParam("folioId") Long folioId,
      @QueryParam("noteId") Long noteId) throws DAOException, RestException
   {
      // Lists the Documents a folio references, optionally only those under one note. It searches
      // references through the inherited search, then loads each referenced Document by id.
      final String METHOD_NAME = "getDocumentList";
      _logger.entering(CLS, METHOD_NAME, new Object[] { folioId, noteId });

      UUID transactionId = null;

      Response response = Response.status(500).build();

      try
      {
         if (folioId == null)
            throw new DAOInputException(
               CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE,
               new Object[] { "folioId", "undefined" });

         transactionId = TransactionManager.getInstance().startTransaction();

         List<Document> documentList = new ArrayList<Document>();

         MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
         queryParms.add("folioId", folioId.toString());
         // The note filter is added to the search and checked again per reference in the loop
         // below.
         if (noteId != null)
         {
            queryParms.add("noteId", noteId.toString());
         }

         SearchResponse<DocumentReference> docRefResponse = super.search(
            queryParms, new SearchRequest(), transactionId);

         if (docRefResponse.getData() != null
            && !docRefResponse.getData().isEmpty())
         {
            List<DocumentReference> referenceList = docRefResponse.getData();

            for (DocumentReference refPojo : referenceList)
            {
               // verify the reference matches the noteId query parm
               if (noteId == null || (noteId.equals(refPojo.getNoteId())))
               {
                  // References whose Document cannot be loaded are skipped rather than failing the
                  // request.
                  Document document = docDao.get(refPojo.getDocument().getId(),
                     null, false, transactionId);
                  if (document != null)
                     documentList.add(document);
               }
            }
         }

         SearchResponse<Document> sResponse = new SearchResponse<Document>();
         sResponse.setData(documentList);
         // The more-data flag comes from the reference search, so paging reflects references and
         // not the possibly shorter Document list.
         sResponse.setMoreDataAvailable(docRefResponse.getMoreDataAvailable());
         response = Response.ok(sResponse).build();
      }
      catch (DAOInputException e)
      {
         logException(e, METHOD_NAME);
         // Invalid object gives 404; other input errors, including a missing folio id, give 400.
         if (e.getReason() == CFReason.BASE_INVALID_OBJECT)
            throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
         else
            throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
      }
      catch (DAOException e)
      {
         logException(e, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      catch (RestException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         logException(e, METHOD_NAME);
         CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() },
            e, _logger, CLS, METHOD_NAME);
         throwException(CLS, METHOD_NAME, 500,
            CFReason.INTERNAL_SERVER_ERROR);
      }
      finally
      {
         // Always runs, since this method always owns its transaction.
         completeTransaction(transactionId);
      }

      _logger.exiting(CLS, METHOD_NAME);

      return response;
   }

   // to aid unit testing
   protected boolean isUnitTest()
   {
      // A subclass returning true switches to the filesystem backend and skips system-property
      // lookups and property DAO reads and writes. getPropertyList then returns null.
      return false;
   }

   /**
    * Static, so one backend instance serves all resource instances and requests once initialised.
    */
   private static FileServices _fileServices = null;

   private FileServices getFileServices(SecurityContext sc)
      throws FileServicesException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, DAOException
   {
      final String METHOD_NAME = "getFileServices";
      _logger.entering(CLS, METHOD_NAME);

      // Creation happens under the class lock, so concurrent first calls cannot create or
      // initialise two backends; every call still takes the lock.
      synchronized (DocumentResource.class)
      {
      if (_fileServices == null)
      {
         // These defaults are used when the matching system properties are absent.
         String fileServicesSyspropClassName = "com.ibm.fci.fileservices.filesystem.FileServicesFileSystem";
         String fileServicesSyspropInitProperties = "/fci-shared/foliodoc/FileServices.properties";
         Properties properties = new Properties();
         ClassLoader cloader;

         if (isUnitTest())
            _fileServices = new FileServicesFileSystem();
         else
         {
            // The backend class name may be overridden by a system property. The class is loaded
            // with this class's loader and created through its no-argument constructor.
            SystemPropertyPOJO sp = SystemPropertyDAO
               .getSystemPropertyByStereoType("CF.FILESERVICES.ClassName");
            if (sp != null)
               fileServicesSyspropClassName = sp.getValue();

            cloader = this.getClass().getClassLoader();
            Class<FileServices> fileServicesClass = (Class<FileServices>) cloader
               .loadClass(fileServicesSyspropClassName);
            _fileServices = fileServicesClass.newInstance();

            sp = SystemPropertyDAO
               .getSystemPropertyByStereoType("CF.FILESERVICES.InitProperties");
            if (sp != null)
               fileServicesSyspropInitProperties = sp.getValue();

            // The init properties file is optional: if it is missing, not a regular file or
            // unreadable, init proceeds with whatever properties were loaded, possibly none.
            File initPropertiesFile = new File(
               fileServicesSyspropInitProperties);
            if (initPropertiesFile.exists() && initPropertiesFile.isFile())
               try
               {
                  InputStream initPropertiesStream = new FileInputStream(
                     initPropertiesFile);
                  try
                  {
                     properties.load(initPropertiesStream);
                  }
                  finally
                  {
                     initPropertiesStream.close();
                  }
               }
               catch (Exception e)
               {
                  // absorb exception and carry on with no properties
               }
         }
         // rootDirectory is filled from the storage location only when the properties file did not
         // set it; this also applies in unit-test mode.
         if (!properties.containsKey("rootDirectory"))
            properties.setProperty("rootDirectory", getFolioDocumentsLocation());
         // init runs once, right after creation; later calls return the same initialised instance.
         _fileServices.init(properties);
      }
      }

      _logger.exiting(CLS, METHOD_NAME);
      return _fileServices;
   }

   /**
    * Cached per instance, unlike the static backend, so each new resource instance looks the
    * location up again.
    */
   private String folioDocumentsLocation = null;

   private String getFolioDocumentsLocation() throws DAOException
   {
      final String METHOD_NAME = "getFolioDocumentsLocation";
      _logger.entering(CLS, METHOD_NAME);

      // Falls back to a built-in default path; outside unit-test mode a system property may
      // replace it.
      if (folioDocumentsLocation == null)
      {
         folioDocumentsLocation = "/fci-shared/foliodoc";

         if (!isUnitTest())
         {
            SystemPropertyPOJO sp = SystemPropertyDAO
               .getSystemPropertyByStereoType("CF.FILESERVICES.StorageLocation");
            if (sp != null)
               folioDocumentsLocation = sp.getValue();
         }
      }

      _logger.exiting(CLS, METHOD_NAME);
      return folioDocumentsLocation;
   }

   /**
    * Builds the path-style URI stored on each Document and used as the lookup key in getDocument.
    * Example: context path /app, folio 7 and report(1).pdf give
    * /app/folio/documents/7/document/report(1).pdf. The file name is appended without encoding.
    */
   private String getUri(ServletContext context, Long folioId, String fileName)
   {
      final String METHOD_NAME = "getUploadType";
      _logger.entering(CLS, METHOD_NAME);

      String uri = context.getContextPath() + "/folio/documents/" + folioId
         + "/document/" + fileName;

      _logger.exiting(CLS, METHOD_NAME);

      return uri;
   }

   /**
    * Expresses an id as a DocumentReference whose Document carries that id; no folio or note is
    * set on it.
    */
   @Override
   protected DocumentReference getIdAsPojo(Long id)
   {
      final String METHOD_NAME = "getIdAsPojo";
      _logger.entering(CLS, METHOD_NAME);

      DocumentReference pojo = new DocumentReference();

      Document document = new Document();
      document.setId(id);
      pojo.setDocument(document);

      _logger.exiting(CLS, METHOD_NAME);

      return pojo;
   }

   /**
    * Reads the document's DOCUMENT_REF_PROPERTY rows into a Properties map, keyed by each
    * property's type value. A later row with the same key overwrites an earlier one. In unit-test
    * mode the result is always empty. The id is a primitive long, so a null Long from a caller
    * would throw on unboxing.
    */
   private Properties getDocumentProperties(long documentId,
      UUID transactionId) throws DAOException
   {
      Properties resultProperties = new Properties();
      Connection conn = TransactionManager.getInstance().getConnection(
         transactionId);

      com.ibm.fci.dao.common.pojo.Properties properties = null;
      if (!isUnitTest())
         properties = PropertyDAO.getAll(conn, PropertyType.DOCUMENT_REF_PROPERTY,
            new Long[] { documentId });
      if (properties != null)
         for (Property property : properties.getProperty())
            resultProperties.setProperty(property.getType().getValue(),
               property.getValue());

      return resultProperties;
   }

   /**
    * Turns every key/value pair into a string-form property typed with DOCUMENT_REF_PROPERTY_TYPE
    * and upserts them all for the document in one call. Keys and values are cast to String, so
    * non-String entries would fail. In unit-test mode the list is built but not saved.
    */
   private void saveDocumentProperties(long documentId,
      Properties documentProperties, UUID transactionId)
      throws DAOInputException, DAOException
   {
      Connection conn = TransactionManager.getInstance().getConnection(
         transactionId);

      com.ibm.fci.dao.common.pojo.Properties properties = new com.ibm.fci.dao.common.pojo.Properties();
      Property property;
      Stereotype stereotype;
      for (Object stereotypeObj : documentProperties.keySet())
      {
         property = new Property();
         stereotype = new Stereotype(
            StereotypeLookupType.DOCUMENT_REF_PROPERTY_TYPE);
         stereotype.setValue((String) stereotypeObj);
         property.setType(stereotype);
         property.setForm("string");
         property.setValue(documentProperties
            .getProperty((String) stereotypeObj));
         properties.addProperty(property);
      }
      if (!isUnitTest())
         PropertyDAO.upsert(conn, null, PropertyType.DOCUMENT_REF_PROPERTY,
            properties, new Long[] { documentId });
   }

   /**
    * Fills in a property type's id from its stereotype only when the id is missing or below 1,
    * using the translator with the transaction's connection. A property with a null type is left
    * unchanged.
    */
   private void translateProperty(UUID transactionId,
      IStereotypeTranslator translator,
      com.ibm.fci.dao.folio.pojo.Property property,
      StereotypeLookupType propertyType) throws DAOException, DAOInputException
   {
      final String METHOD_NAME = "translateProperty";
      _logger.entering(CLS, METHOD_NAME, new Object[] { transactionId,
         translator, property });

      com.ibm.fci.dao.folio.pojo.PropertyType type = property.getType();
      if (type != null && (type.getId() == null || type.getId() < 1))
      {
         type.setId(translator.getIdFromStereotype(propertyType,
            type.getStereotype(), TransactionManager.getInstance()
               .getConnection(transactionId)));
         property.setType(type);
      }
      _logger.exiting(CLS, METHOD_NAME);
   }

   /**
    * Builds the single document_id property attached to history entries, with its value as the
    * document id text. Its type id is resolved against FOLIO_ACTION_HISTORY_PROPERTY_TYPE.
    * Arrays.asList returns a fixed-size list, so callers cannot add to it. In unit-test mode null
    * is returned instead.
    */
   private List<com.ibm.fci.dao.folio.pojo.Property> getPropertyList(
      UUID transactionId, Long documentId) throws DAOException,
      DAOInputException
   {
      if (isUnitTest())
         return null;

      // build the document_id property for the action history
      com.ibm.fci.dao.folio.pojo.PropertyType documentPropertyType = new com.ibm.fci.dao.folio.pojo.PropertyType();
      documentPropertyType
         .setStereotype("document_id");
      com.ibm.fci.dao.folio.pojo.Property documentProperty = new com.ibm.fci.dao.folio.pojo.Property();
      documentProperty.setType(documentPropertyType);
      documentProperty.setValue(documentId.toString());
      IStereotypeTranslator translator = new CreateStereotypeTranslator();
      translateProperty(transactionId, translator, documentProperty,
         StereotypeLookupType.FOLIO_ACTION_HISTORY_PROPERTY_TYPE);
      return Arrays.asList(documentProperty);
   }
}
