/*
 * Publishes a list of requested objects to the publish handler classes enabled for each object's
 * type, and records the entries that could not be published in a caller-supplied error set. run
 * groups the input by object type and looks up the enabled handler class names, which
 * getPublishHandlers loads from PublishDAO once per type and keeps in a static map shared by every
 * instance. For basic object types, publishObjects loads the objects in batches, marshals each one
 * to XML and passes each batch to every handler through PublishInterface. Type definitions go one
 * at a time to PublishController instead.
 */
package com.ibm.fci.publish.rest.resources;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.publish.PublishController;
import com.ibm.fci.dao.publish.PublishDAO;
import com.ibm.fci.dao.publish.pojo.PublishPOJO;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.publish.PublishInterface;
import com.ibm.fci.publish.pojo.PublishObjectInputData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.xml.bind.JAXBException;

/**
 * Publishes objects and object type definitions to the publish handlers enabled for their type.
 *
 */
public class PublishWorker {
    /**
     * CopyRight information.
     */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";

    /**
     * Name of this class, used for logging.
     */
    private static final String CLS = PublishWorker.class.getName();

    /**
     * Configure the logger for this class.
     */
    private static final CFMLogger _logger = CFMLogger.getLogger(PublishWorker.class.getPackage().getName());

    /**
     * Cache from target object type to the class names of enabled handlers, shared by all
     * instances and filled lazily by getPublishHandlers. Nothing in this class removes entries, so
     * after a type's first lookup, changes to which handlers are enabled are not picked up by
     * later runs.
     */
    private static Map<ObjectType, Set<String>> publishHandlers = new ConcurrentHashMap<ObjectType, Set<String>>();

    /**
     * Upper bound on objects per DAO lookup and per handler call; an input of 2500 objects of one
     * type runs as batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Per-handler counters. getPublishHandlers builds a fresh instance on each call, so the counts
     * cover one run of one type only.
     */
    public static class HandlerState {
        public String className;
        public long successes, failures;
    }

    /**
     * Pairs an object id with its marshalled XML, so content strings that a handler reports as
     * failed can be mapped back to the id to record in errors.
     */
    static class ContentTracker {
        long id;
        String content;
    }

    /**
     * Runs the publish job
     *
     *
     * @param inputList
     *        It's the incoming array of objects to be used.
     * @param errors
     *        It's where the failures will be noted.
     */
    public void run(List<PublishObjectInputData> inputList, Set<PublishObjectInputData> errors) throws CFException {
        final String methodName = "run";
        _logger.entering(CLS, methodName, inputList);
        // Groups entries by type so each type is published with one handler lookup. Null entries
        // are skipped without being reported. Types are then processed in HashMap order, not input
        // order.
        Map<ObjectType, List<PublishObjectInputData>> sortedInput = new HashMap<ObjectType, List<PublishObjectInputData>>();
        for (PublishObjectInputData inputObj : inputList) {
            if (inputObj != null) {
                List<PublishObjectInputData> list = sortedInput.get(inputObj.getType());
                if (list == null) {
                    list = new ArrayList<PublishObjectInputData>();
                    sortedInput.put(inputObj.getType(), list);
                }
                list.add(inputObj);
            }
        }
        Iterator<Map.Entry<ObjectType, List<PublishObjectInputData>>> iter = sortedInput.entrySet().iterator();
        Object objType = null;
        ObjectType type = null;
        while (iter.hasNext()) {
            Map.Entry<ObjectType, List<PublishObjectInputData>> entry = iter.next();
            List<PublishObjectInputData> list = entry.getValue();
            objType = entry.getKey();
            if (objType instanceof ObjectType) {
                type = (ObjectType) objType;
                // Called with the requested type; type-definition types are mapped to their base
                // type inside. A CFException from a database error here leaves run and abandons
                // any types not yet processed.
                List<HandlerState> publishHandlers = this.getPublishHandlers(type);
                // With no enabled handler the whole group is skipped, and none of its entries is
                // added to errors.
                if (publishHandlers.size() > 0) {
                    // dispatch to the publish method matching the object type
                    switch (type) {
                        case PARTY:
                        case GROUP:
                        case ACCOUNT:
                        case TRANSACTION:
                        case EVENT:
                        case PHYSICAL_OBJECT:
                            // basic object types are loaded, marshalled and passed to the handlers here
                            publishObjects(type, list, errors, publishHandlers);
                            break;
                        default:
                            // object type definitions like PARTY_TYPE - use the object type definition publication interface
                            publishObjectTypeData(type, list, errors, publishHandlers);
                            break;
                    }
                }
            }
        }
        _logger.exiting(CLS, methodName);

    }

    /**
     * publish objects to all agent enabled for publishing
     *
     *
     * @param type
     *        It's the cfsobject type
     * @param input
     *        It's the incoming array of objects to be used.
     * @param errors
     *        It's where the failures will be noted.
     */
    private void publishObjects(ObjectType type, List<PublishObjectInputData> input, Set<PublishObjectInputData> errors,
            List<HandlerState> handlers) throws CFException {
        final String methodName = "publishObjects";
        // i walks the whole input across batches. The inner loop advances both count and i, so
        // each batch resumes where the previous one stopped.
        int i = 0, size = input.size();
        List<ObjectRef> objects = new ArrayList<ObjectRef>(BATCH_SIZE);
        List<String> publishContents = new ArrayList<String>(BATCH_SIZE);
        List<ContentTracker> tracker = new ArrayList<ContentTracker>(BATCH_SIZE);
        while (i < size) {
            // The three buffers are reused for every batch and must be cleared, or earlier objects
            // would be published and tracked again.
            objects.clear();
            publishContents.clear();
            tracker.clear();
            for (int count = 0; count < BATCH_SIZE && i < size; count++, i++) {
                PublishObjectInputData inputObj = input.get(i);
                objects.add(new ObjectRef(inputObj.getId(), inputObj.getType()));
            }
            if (objects.size() > 0) {
                List<?> resultList = null;
                try {
                    switch (type) {
                        case PARTY:
                            // Each case loads the referenced objects through the DAO for the
                            // group's type. resultList stays null if the type has no case, so
                            // nothing is marshalled.
                            resultList = PartyDAO.get(null, objects, true);
                            break;
                        case GROUP:
                            resultList = GroupDAO.get(null, objects, true);
                            break;
                        case ACCOUNT:
                            resultList = AccountDAO.get(null, objects, true);
                            break;
                        case TRANSACTION:
                            resultList = TransactionDAO.get(null, objects, true);
                            break;
                        case EVENT:
                            resultList = EventDAO.get(null, objects, true);
                            break;
                        case PHYSICAL_OBJECT:
                            resultList = PhysicalObjectDAO.get(null, objects, true);
                            break;
                    }
                } catch (DAOException e) {
                    // A failed batch load marks every object of the batch as failed, rebuilding
                    // the error entries from the references. resultList remains null, so the batch
                    // skips marshalling.
                    for (ObjectRef objRef : objects) {
                        PublishObjectInputData poid = new PublishObjectInputData();
                        poid.setId(objRef.getObjectID());
                        poid.setType(objRef.getObjectType());
                        errors.add(poid);
                    }
                }
                if (resultList != null) {
                    for (Object o : resultList) {
                        try {
                            Long id = null;
                            // The id is read by casting to the concrete class that matches the
                            // group's type. It is kept with the XML so failures can be reported by
                            // id.
                            switch (type) {
                                case PARTY:
                                    id = ((Party) o).getId();
                                    break;
                                case GROUP:
                                    id = ((Group) o).getId();
                                    break;
                                case ACCOUNT:
                                    id = ((Account) o).getId();
                                    break;
                                case TRANSACTION:
                                    id = ((Transaction) o).getId();
                                    break;
                                case EVENT:
                                    id = ((Event) o).getId();
                                    break;
                                case PHYSICAL_OBJECT:
                                    id = ((PhysicalObject) o).getId();
                                    break;
                            }
                            // Marshalling happens before the tracker and content list are updated,
                            // so an object that fails here appears in neither and is published by
                            // no handler.
                            String result = CFXmlObject.marshal(o);
                            ContentTracker ct = new ContentTracker();
                            ct.id = id;
                            ct.content = result;
                            tracker.add(ct);
                            publishContents.add(result);
                        } catch (JAXBException e) {
                            // an object that cannot be marshalled is recorded as failed
                            Long id = null;
                            switch (type) {
                                case PARTY:
                                    id = ((Party) o).getId();
                                    break;
                                case GROUP:
                                    id = ((Group) o).getId();
                                    break;
                                case ACCOUNT:
                                    id = ((Account) o).getId();
                                    break;
                                case TRANSACTION:
                                    id = ((Transaction) o).getId();
                                    break;
                                case EVENT:
                                    id = ((Event) o).getId();
                                    break;
                                case PHYSICAL_OBJECT:
                                    id = ((PhysicalObject) o).getId();
                                    break;
                            }
                            // Failed objects are recorded with the group's type and the id read
                            // from the loaded object, not the original input entry.
                            errors.add(new PublishObjectInputData(type, id));
                        }
                    }
                }
                if (publishContents != null) {
                    Iterator<HandlerState> iter = handlers.iterator();
                    while (iter.hasNext()) {
                        HandlerState hs = iter.next();
                        String publishClassName = hs.className;
                        try {
                            // The handler class is loaded by name and a new instance is created
                            // for every batch. It must be a PublishInterface with an accessible
                            // no-argument constructor. Reflection failures are caught below and
                            // fail the whole batch for this handler only.
                            Class<?> publishClass = Class.forName(publishClassName);
                            Object publishObj = publishClass.newInstance(); // the handler class needs a no-arg constructor
                            _logger.logp(Level.FINER, CLS, methodName, "Calling publish handler {0}", publishClassName);
                            List<String> publisherErrors = new ArrayList<String>();
                            boolean published;
                            try {
                                // Any Throwable thrown by the handler, errors included, is logged
                                // and treated as a failed call, so the remaining handlers still
                                // run.
                                published = ((PublishInterface) publishObj).publish(type.value(), publishContents, publisherErrors);
                            } catch (Throwable t) {
                                CFReason.UNKNOWN_ERROR.log(new Object[] { t.getLocalizedMessage() }, t, _logger, CLS, methodName);
                                published = false;
                            }
                            // A true result means the call as a whole worked, and publisherErrors
                            // holds the content strings the handler could not publish. Example: a
                            // batch of 1000 with 3 reported strings adds 3 to failures and 997 to
                            // successes.
                            if (published) {
                                // synch call success
                                hs.failures += publisherErrors.size();
                                hs.successes += publishContents.size() - publisherErrors.size();
                                for (String s : publisherErrors) {
                                    // Reported strings are matched by string equality against the
                                    // tracked XML. The break stops at the first match, so if two
                                    // objects marshal to identical XML, only the first id is
                                    // recorded. A string that matches no tracked content is still
                                    // counted in failures but adds no error entry.
                                    for (ContentTracker ct : tracker) {
                                        if (s.equals(ct.content)) {
                                            errors.add(new PublishObjectInputData(type, ct.id));
                                            CFReason.FAILED_TO_PUBLISH_OBJECT
                                                    .log(new Object[] { type, String.valueOf(ct.id) }, _logger, CLS, methodName);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // sync failure
                                hs.failures += publishContents.size();
                                // A false result or a thrown Throwable fails the whole batch for
                                // this handler: every tracked id is added to errors and logged.
                                for (ContentTracker ct : tracker) {
                                    errors.add(new PublishObjectInputData(type, ct.id));
                                    CFReason.FAILED_TO_PUBLISH_OBJECT.log(new Object[] { type, String.valueOf(ct.id) }, _logger, CLS, methodName);
                                }
                            }
                        } catch (IllegalAccessException e) {
                            // Handler class is not accessible. Every tracked object of the batch
                            // is counted as failed and recorded.
                            CFReason.FAILED_TO_LOAD_PUBLISH_RESOURCE.log(new Object[] { publishClassName }, e, _logger, CLS, methodName);
                            hs.failures += publishContents.size();
                            for (ContentTracker ct : tracker) {
                                errors.add(new PublishObjectInputData(type, ct.id));
                            }
                        } catch (InstantiationException e) {
                            // Handler class could not be instantiated, for example because it is
                            // abstract or has no no-argument constructor. The whole batch is
                            // recorded as failed.
                            CFReason.FAILED_TO_INSTANTIATE_PUBLISH_RESOURCE.log(new Object[] { publishClassName }, e, _logger, CLS, methodName);
                            hs.failures += publishContents.size();
                            for (ContentTracker ct : tracker) {
                                errors.add(new PublishObjectInputData(type, ct.id));
                            }
                        } catch (ClassNotFoundException e) {
                            // Handler class name is not on the class path. The whole batch is
                            // recorded as failed, as in the other reflection cases.
                            CFReason.FAILED_TO_LOAD_PUBLISH_RESOURCE.log(new Object[] { publishClassName }, e, _logger, CLS, methodName);
                            hs.failures += publishContents.size();
                            for (ContentTracker ct : tracker) {
                                errors.add(new PublishObjectInputData(type, ct.id));
                            }
                        }
                    }
                }
            }
        }
        _logger.exiting(CLS, methodName);
    }

    /**
     * The method getPublishHandlers retrieves information for publishing handlers for a specific CFS Type
     *
     * @param type
     *        the object type; type definitions map to their object type
     * @return the state of each enabled publish handler for the type
     * @throws CFException
     */
    private List<HandlerState> getPublishHandlers(ObjectType type) throws CFException {
        final String methodName = "getPublishHandlers";
        ObjectType targetType = null;
        // Type-definition types share the handler set of their base type; for example, PARTY_TYPE
        // uses the handlers enabled for PARTY. Any other type, GROUP included, is looked up as
        // itself.
        switch (type) {
            case ACCOUNT_TYPE:
                targetType = ObjectType.ACCOUNT;
                break;
            case PARTY_TYPE:
                targetType = ObjectType.PARTY;
                break;
            case EVENT_TYPE:
                targetType = ObjectType.EVENT;
                break;
            case TRANSACTION_TYPE:
                targetType = ObjectType.TRANSACTION;
                break;
            case PHYS_OBJECT_TYPE:
                targetType = ObjectType.PHYSICAL_OBJECT;
                break;
            default:
                targetType = type;
        }
        try {
            Set<String> publishHandlerSet = publishHandlers.get(targetType);
            // The check and the later put are separate steps, so two concurrent first lookups for
            // a type may both query the database, with the second put replacing the first.
            if (publishHandlerSet == null) {
                List<PublishPOJO> pubObj = PublishDAO.getPublishObjectByStereoType(targetType.value());
                publishHandlerSet = new HashSet<String>();
                for (PublishPOJO pojo : pubObj) {
                    String publishTarget = pojo.getPublish_target();
                    // Disabled rows are dropped. The set is cached even when empty, so later runs
                    // skip the database for that type and publish nothing for it.
                    if (pojo.getEnabled()) {
                        publishHandlerSet.add(publishTarget);
                    }
                }
                publishHandlers.put(targetType, publishHandlerSet);
            }
            // A new HandlerState per class name on each call keeps the counters of separate runs
            // and types apart.
            List<HandlerState> result = new ArrayList<HandlerState>();
            for (String s : publishHandlerSet) {
                HandlerState hs = new HandlerState();
                hs.className = s;
                result.add(hs);
            }
            return result;
        } catch (DAOInputException e1) {
            // Both DAO exception types are logged and wrapped in a CFException with
            // GENERAL_DATABASE_ERROR, which propagates out of run.
            CFReason.GENERAL_DATABASE_ERROR.log(_logger, CLS, methodName);
            throw new CFException(CFReason.GENERAL_DATABASE_ERROR, e1);
        } catch (DAOException e1) {
            CFReason.GENERAL_DATABASE_ERROR.log(_logger, CLS, methodName);
            throw new CFException(CFReason.GENERAL_DATABASE_ERROR, e1);
        }
    }

    /**
     * Publish object type definition data to all agents enabled for publishing
     *
     *
     * @param type
     *        It's the type to process.
     * @param input
     *        It's the incoming list to be used.
     * @param errors
     *        It is where the failures will be noted.
     */
    private void publishObjectTypeData(ObjectType type, List<PublishObjectInputData> input, Set<PublishObjectInputData> errors,
            List<HandlerState> handlers) throws CFException {
        final String methodName = "publishObjectTypeData";
        _logger.entering(CLS, methodName, new Object[] { type, input });
        if (input != null) {
            // Each definition is published on its own through PublishController, using the entry's
            // own type and id, rather than by instantiating handler classes here.
            for (PublishObjectInputData obj : input) {
                try {
                    PublishController.publishByType(obj.getType(), obj.getId());
                } catch (DAOInputException e) {
                    // A database failure marks only this entry as failed, and the loop continues
                    // with the next definition.
                    errors.add(obj);
                    CFReason.GENERAL_DATABASE_ERROR.log(_logger, CLS, methodName);
                } catch (DAOException e) {
                    errors.add(obj);
                    CFReason.GENERAL_DATABASE_ERROR.log(_logger, CLS, methodName);
                }
            }
        }
        _logger.exiting(CLS, methodName);
    }

}
