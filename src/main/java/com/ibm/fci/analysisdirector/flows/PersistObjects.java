/*
 * Validates and persists the objects of an analysis request, turning each accepted one into a
 * MessageObject appended to the context's message data for later flow actions. Each submitted
 * object is checked against key and data rules that depend on whether its type is an entity or a
 * type entry and on the batch or interactive import pattern. It is then stored through its entity
 * DAO, resolved to a type id, passed through by id, or set aside for remote-key resolution.
 * Rejected and failed objects are logged and counted while the loop carries on, except a
 * DAOException, which aborts the whole run. At the end the counts, the import pattern and the
 * start and end times are written to the context's data import record.
 */
package com.ibm.fci.analysisdirector.flows;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ImportPattern;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.MessageObject;
import com.ibm.fci.analysisdirector.AnalysisRequestContext;
import com.ibm.fci.common.message.SubmittedObject;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.CFObject;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PersistObjects extends FlowAction<AnalysisRequestContext> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
	private static final String CLS = PersistObjects.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PersistObjects.class.getPackage().getName());

	@Override
	public void run(AnalysisRequestContext ctx) throws CFException {
		final String methodName = "run";
		logger.entering(CLS, methodName, ctx);

		// recordCount counts only objects added to the message data, and errorCount counts every
		// rejected or failed one. Objects deferred by remote key go into neither, so three objects
		// of which one is deferred and one rejected give counts of 1 and 1.
		long recordCount = 0;
		long errorCount = 0;

		DataImportPOJO importPojo = ctx.getDataImport();
		// The start stamp is taken before the loop and the end stamp after it, so the recorded
		// span covers all persistence work.
		importPojo.setImportStart(TimeUtils.getISO8601Now());

		// When the pattern is neither interactive nor batch, both flags are false and entity-typed
		// objects skip every key check below.
		boolean interactive = ImportPattern.INTERACTIVE.equals(ctx.getAnalysisRequest().getImportPattern());
		boolean batch = ImportPattern.BATCH.equals(ctx.getAnalysisRequest().getImportPattern());

		List<SubmittedObject> objects = ctx.getAnalysisRequest().getMessageData();
		// Objects that reference an existing entity by system id and remote key, with no inline
		// data, are gathered here instead of being emitted.
		List<SubmittedObject> remoteKeys = new ArrayList<SubmittedObject>();
		if (objects != null) {
			for (SubmittedObject object : objects) {

				// filter out objects with no type
				if (object.getObjectType() == null) {
					errorCount++;
					logBadRequest(CFReason.AD_SUBMITTED_OBJECT_MISSING_TYPE, object, null);
					continue;
				}

				// Entity types such as PARTY carry or reference objects, while other types such as
				// PARTY_TYPE name a type entry; the two follow different validation and processing
				// paths.
				boolean isObject = object.getObjectType().isObject();

				// sanity check that on non-object types there is no data and
				// there is either an id or a stereotype present
				if (!isObject) {
					if (object.getObjectData() != null) {
						// a bad request
						errorCount++;
						logBadRequest(CFReason.AD_NON_OBJECT_TYPE_WITH_DATA, object, null);
						continue;
					} else if (object.getObjectId() == null && object.getStereotype() == null) {
						// a bad request
						errorCount++;
						logBadRequest(CFReason.AD_OBJECT_NO_KEYS, object, null);
						continue;
					}
				} else if (batch) {
					// In batch mode an entity may not carry data and must use exactly one key
					// form: system id plus remote key with no object id, or object id alone with
					// neither of the others. For example, object id 5 with a system id set is
					// rejected, as is a system id without a remote key.
					if (object.getObjectData() != null) {
						// a bad request
						errorCount++;
						logBadRequest(CFReason.AD_BATCH_HAS_DATA, object, null);
						continue;
					} else if (!(((object.getObjectId() == null) && (object.getSystemId() != null) && (object.getRemoteKey() != null))
							|| ((object.getRemoteKey() == null) && (object.getSystemId() == null) && (object.getObjectId() != null)))) {
						// a bad request
						errorCount++;
						logBadRequest(CFReason.AD_OBJECT_NO_KEYS, object, null);
						continue;
					}
				} else if (interactive) {
					// Interactive objects with inline data must carry no key at all; those without
					// data follow the same single-key-form rule as batch.
					if (object.getObjectData() != null) {
						if (object.getObjectId() != null || object.getSystemId() != null || object.getRemoteKey() != null) {
							// a bad request
							errorCount++;
							logBadRequest(CFReason.AD_INTERACTIVE_OBJECT_HAS_KEYS, object, null);
							continue;
						}

					} else if (!(((object.getObjectId() == null) && (object.getSystemId() != null) && (object.getRemoteKey() != null))
							|| ((object.getRemoteKey() == null) && (object.getSystemId() == null) && (object.getObjectId() != null)))) {
						// a bad request
						errorCount++;
						logBadRequest(CFReason.AD_OBJECT_NO_KEYS, object, null);
						continue;
					}
				}

				// Each object is processed in its own try block, so a failure in one only raises
				// errorCount, except a DAOException, which ends the run.
				try {
					if (isObject) {
						CFObject cfobject = object.getObjectData();
						if (cfobject != null) {
							// Each case accepts data only when its class matches the declared type
							// and stores it with insertOrUpdate under the default locale. The
							// message then carries the entity the DAO returns and that entity's
							// id.
							switch (object.getObjectType()) {
							case PARTY:
								if (cfobject instanceof Party) {
									Party party = (Party) cfobject;
									party = PartyDAO.insertOrUpdate(ULocale.getDefault(), party);

									MessageObject messageObject = new MessageObject();
									messageObject.setObjectID(party.getId());
									messageObject.setObjectType(ObjectType.PARTY);
									messageObject.setObjectData(party);
									ctx.getMessageData().add(messageObject);
									recordCount++;
								} else {
									errorCount++;
									logBadRequest(CFReason.AD_AR_MISMATCHING_OBJECT_TYPE, object, null);
									continue;

								}
								break;

							case ACCOUNT:
								if (cfobject instanceof Account) {
									Account account = (Account) cfobject;
									account = AccountDAO.insertOrUpdate(ULocale.getDefault(), account);
									MessageObject messageObject = new MessageObject();
									messageObject.setObjectID(account.getId());
									messageObject.setObjectType(ObjectType.ACCOUNT);
									messageObject.setObjectData(account);
									ctx.getMessageData().add(messageObject);
									recordCount++;
								} else {
									errorCount++;
									logBadRequest(CFReason.AD_AR_MISMATCHING_OBJECT_TYPE, object, null);
									continue;

								}
								break;
							case GROUP:
								if (cfobject instanceof Group) {
									Group group = (Group) cfobject;
									group = GroupDAO.insertOrUpdate(ULocale.getDefault(), group);
									MessageObject messageObject = new MessageObject();
									messageObject.setObjectID(group.getId());
									messageObject.setObjectType(ObjectType.GROUP);
									messageObject.setObjectData(group);
									ctx.getMessageData().add(messageObject);
									recordCount++;
								} else {
									errorCount++;
									logBadRequest(CFReason.AD_AR_MISMATCHING_OBJECT_TYPE, object, null);
									continue;

								}
								break;
							case PHYSICAL_OBJECT:
								if (cfobject instanceof PhysicalObject) {
									PhysicalObject physObj = (PhysicalObject) cfobject;
									physObj = PhysicalObjectDAO.insertOrUpdate(ULocale.getDefault(), physObj);
									MessageObject messageObject = new MessageObject();
									messageObject.setObjectID(physObj.getId());
									messageObject.setObjectType(ObjectType.PHYSICAL_OBJECT);
									messageObject.setObjectData(physObj);
									ctx.getMessageData().add(messageObject);
									recordCount++;
								} else {
									errorCount++;
									logBadRequest(CFReason.AD_AR_MISMATCHING_OBJECT_TYPE, object, null);
									continue;

								}
								break;
							case EVENT:
								if (cfobject instanceof Event) {
									Event event = (Event) cfobject;
									event = EventDAO.insertOrUpdate(ULocale.getDefault(), event);
									MessageObject messageObject = new MessageObject();
									messageObject.setObjectID(event.getId());
									messageObject.setObjectType(ObjectType.EVENT);
									messageObject.setObjectData(event);
									ctx.getMessageData().add(messageObject);
									recordCount++;

								} else {
									errorCount++;
									logBadRequest(CFReason.AD_AR_MISMATCHING_OBJECT_TYPE, object, null);
									continue;

								}
								break;
							case TRANSACTION:
								if (cfobject instanceof Transaction) {
									Transaction transaction = (Transaction) cfobject;
									transaction = TransactionDAO.insertOrUpdate(ULocale.getDefault(), transaction);
									MessageObject messageObject = new MessageObject();
									messageObject.setObjectID(transaction.getId());
									messageObject.setObjectType(ObjectType.TRANSACTION);
									messageObject.setObjectData(transaction);
									ctx.getMessageData().add(messageObject);
									recordCount++;
								} else {
									errorCount++;
									logBadRequest(CFReason.AD_AR_MISMATCHING_OBJECT_TYPE, object, null);
									continue;

								}
								break;
							// An entity type not handled above is counted as an error but not
							// logged.
							default:
								errorCount++;
							}
						} else {
							// Without inline data, a remote key defers the object to the context's
							// remote-key list; otherwise its object id is emitted unchanged with
							// no database lookup.
							if (object.getRemoteKey() != null) {
								remoteKeys.add(object);
							} else {
								MessageObject messageObject = new MessageObject();
								messageObject.setObjectID(object.getObjectId());
								messageObject.setObjectType(object.getObjectType());
								ctx.getMessageData().add(messageObject);
								recordCount++;
							}
						}
					} else {
						// Type entries are emitted only when resolveToId finds a matching row; an
						// unknown id or stereotype is rejected as having no keys.
						switch (object.getObjectType()) {
						case ACCOUNT_TYPE:
						case PARTY_TYPE:
						case EVENT_TYPE:
						case PHYS_OBJECT_TYPE:
						case TRANSACTION_TYPE:
							Long id = resolveToId(object);
							if (id != null) {
								MessageObject messageObject = new MessageObject();
								messageObject.setObjectID(id);
								messageObject.setObjectType(object.getObjectType());
								ctx.getMessageData().add(messageObject);
								recordCount++;
							} else {
								// a bad request
								errorCount++;
								logBadRequest(CFReason.AD_OBJECT_NO_KEYS, object, null);
								continue;
							}
							break;
						default:
							errorCount++;

						}
					}
				} catch (DAOInputException e) {
					if (e.getReason() != null)
						logBadRequest(CFReason.AD_OBJ_PERSISTENCE_FAILED, object.getObjectData(),
								e.getReason().getLocalizedMessage(Locale.getDefault(), e.getArgs()));
					else
						logBadRequest(CFReason.AD_OBJ_PERSISTENCE_FAILED, object.getObjectData(), e.getLocalizedMessage());
					errorCount++;
				} catch (DAOException e) {
					CFException cfe = new CFException(CFReason.GENERAL_DATABASE_ERROR, e);
					logger.throwing(CLS, methodName, cfe);
					throw cfe;
				} catch (Exception e) {
					logBadRequest(CFReason.AD_OBJ_PERSISTENCE_FAILED, object.getObjectData(), e.getLocalizedMessage());
					errorCount++;
				}
			}
		}
		// objects referenced by remote key are handed to the context separately
		if(remoteKeys.size()>0){
			ctx.setRemoteKeys(remoteKeys);
		}
		// update the import record
		importPojo.setDataImportPattern(ctx.getAnalysisRequest().getImportPattern().value());
		importPojo.setErrorCount(errorCount);
		importPojo.setRecordCount(recordCount);
		importPojo.setImportEnd(TimeUtils.getISO8601Now());
		logger.exiting(CLS, methodName);
	}

	/**
	 * Logs a rejected object under the given reason with two message arguments. The first is the
	 * object marshalled to XML with submittedObject replaced by messageData, and the second is the
	 * failure text or an empty string. A marshalling failure is swallowed and leaves the first
	 * argument null, and the method name is always reported as run.
	 */
	private void logBadRequest(CFReason reason, Object object, String failureReason) {
		String objectString = null;
		try {
			objectString = CFXmlObject.marshal(object);
			if (objectString != null)
				objectString = objectString.replace("submittedObject", "messageData");
		} catch (Throwable e) {
		}
		reason.log(new String[] { objectString, failureReason == null ? "" : failureReason }, logger, CLS, "run");
	}

	/**
	 * Maps a type-entry object type to its stereotype lookup type and finds the entry, preferring
	 * the object id over the stereotype when both are set. It returns the found entry's id, or
	 * null when no row matches, neither key is set, or the type is not one of the five type kinds.
	 * For example, PARTY_TYPE with id 7 calls getByID(PARTY_TYPE, 7).
	 */
	private Long resolveToId(SubmittedObject object) throws DAOException {
		Long result = null;
		StereotypeLookupType type = null;

		switch (object.getObjectType()) {
		case ACCOUNT_TYPE:
			type = StereotypeLookupType.ACCOUNT_TYPE;
			break;
		case PARTY_TYPE:
			type = StereotypeLookupType.PARTY_TYPE;
			break;
		case EVENT_TYPE:
			type = StereotypeLookupType.EVENT_TYPE;
			break;
		case PHYS_OBJECT_TYPE:
			type = StereotypeLookupType.PHYSICAL_OBJECT_TYPE;
			break;
		case TRANSACTION_TYPE:
			type = StereotypeLookupType.TRANSACTION_TYPE;
			break;
		}

		if (type != null) {
			if (object.getObjectId() != null) {
				GenericTypePOJO p = GenericTypeDAO.getByID(type, object.getObjectId());
				if (p != null) {
					result = p.getId();
				}
			} else if (object.getStereotype() != null) {
				GenericTypePOJO p = GenericTypeDAO.getByStereotype(type, object.getStereotype());
				if (p != null) {
					result = p.getId();
				}
			}
		}

		return result;
	}

}
