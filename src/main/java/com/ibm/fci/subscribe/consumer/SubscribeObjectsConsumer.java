/*
 * Singleton EJB created when the application starts. On construction it reads every subscription
 * through SubscribeDAO, keeps the ones with autoStart set, and starts each one. Starting loads the
 * subscriber through SubscribeUtil and attaches a SubscriberParams and a SubscribeListener built
 * from the same SubscribePOJO. It then submits the subscriber to a managed executor that is
 * fetched once and shared by all subscribers, and records it in subscriberMap under its subscribe
 * id. Stop, status and shutdown all work from that map, so a subscriber whose start failed is
 * never in it and cannot be stopped or queried.
 */
package com.ibm.fci.subscribe.consumer;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.SubscribeBeanInterface;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.config.pojo.SubscribePOJO;
import com.ibm.fci.dao.subscribe.SubscribeDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.subscribe.SubscriberParams;
import com.ibm.fci.subscribe.consumer.SubscribeUtil.DBSubscriber;
import com.ibm.fci.subscribe.consumer.SubscribeUtil.InternalSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.enterprise.concurrent.ManagedExecutorService;

@Singleton
@Startup
@TransactionManagement(value = TransactionManagementType.BEAN)
@Remote(SubscribeBeanInterface.class)
public class SubscribeObjectsConsumer implements SubscribeBeanInterface {

	public static final String COPYRIGHT =
			"\n\n" +
					"Licensed Materials - Property of IBM\n\n" +
					"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
					"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
					"(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
					"US Government Users Restricted Rights - Use, duplication or\n" +
					"disclosure restricted by GSA ADP Schedule Contract with\n" +
					"IBM Corp.\n\n";

	/*
	 *  Variable required for Logging
	 */
	private static final String PKG = SubscribeObjectsConsumer.class.getPackage().getName();
	private static final String CLS = SubscribeObjectsConsumer.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);

	/**
	 * Null until a start first gets past loading. Once a lookup succeeds, the executor is reused
	 * for every later subscriber. If the lookup returns null, that start fails with
	 * SUB_ERROR_NAMING_EX and the next start tries the lookup again.
	 */
	private ManagedExecutorService executor = null;


	/**
	 * Keyed by subscribe id. An entry is added only after executeSubscriber succeeds, and
	 * hasSubscriber relies on that to tell whether a subscriber is already running.
	 */
	HashMap<Long,InternalSubscriber> subscriberMap = new HashMap<>();

	@PostConstruct
	public void startAllSubscribers() {

		final String method = "startAllSubscribers";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startAllSubscribers");
		}

		// On a DAO failure getAllSubscribers returns an empty list, so startup then starts nothing
		// instead of throwing.
		ArrayList<SubscribePOJO> subscriberList = getAllSubscribers();

		//Ok, let's get them loaded
		for (SubscribePOJO subscribePOJO : subscriberList) {
			// The returned reason is ignored, so one subscriber failing to start does not stop the
			// others from being started.
			startSubscriber(subscribePOJO);
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(CLS, "startAllSubscribers", subscriberList);
		}

	}

	@PreDestroy
	public void shutdownSubscribers() {

		final String method = "shutdownSubscribers";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "shutdownSubscribers");
		}

		for (InternalSubscriber subscriber : subscriberMap.values()) {
			SubscribeUtil.unloadSubscriber(subscriber.getSubscriber().getSubscriberId(), subscriber);
		}

		logger.exiting(CLS, "shutdownSubscribers");

	}

	public CFReason stopSubscriber(Long subscriberId) {

		final String method = "stopSubscriber";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "stopSubscriber", subscriberId);
		}

		// May be null when the id was never started or was already stopped. unloadSubscriber is
		// still called with it, so in that case the returned reason is whatever SubscribeUtil
		// gives for a null subscriber.
		InternalSubscriber subscriber = subscriberMap.get(subscriberId);

		//remove subscriber...and unloadSubscriber
		CFReason reason = SubscribeUtil.unloadSubscriber(subscriberId, subscriber);
		// The entry is removed whenever one existed, whatever reason the unload returned.
		if (subscriber != null)
			subscriberMap.remove(subscriberId);
		logger.exiting(CLS, "stopSubscriber");
		return reason;

	}

	public List<GenericTypePOJO> getAllStatus() {

		List<GenericTypePOJO> genericTypeList = new ArrayList<>();
		for (SubscribeUtil.InternalSubscriber subscriber : subscriberMap.values()) {
			GenericTypePOJO genericType = new GenericTypePOJO();
			genericType.setId( (new Long(subscriber.getSubscriber().getSubscriberId())) );
			// Holds the text "true" or "false" from Future.isDone, which is true once the
			// subscriber's task has ended normally, by exception or by cancellation.
			genericType.setDescription("" + subscriber.getFuture().isDone());
			genericTypeList.add(genericType);
		}

		return genericTypeList;
	}

	public GenericTypePOJO getStatus(Long subscriberId) {

		// Stays null, and is returned as null, when the id has no entry in subscriberMap.
		GenericTypePOJO genericType = null;

		InternalSubscriber subscriber = subscriberMap.get(subscriberId);
		if (subscriber != null) {
			genericType = new GenericTypePOJO();
			genericType.setId( (new Long(subscriber.getSubscriber().getSubscriberId())) );
			genericType.setDescription(subscriber.futureTxtStatus());
			genericType.setStereotype("" +subscriber.futureIntStatus());
			genericType.setName(subscriber.getSubscriber().getParamWrapper().getSubscribePOJO().getSubscribe_target());

		}
		return genericType;
	}


	/**
	 * startSubscriber any subscribed-to targets
	 * 
	 */
	public CFReason startSubscriber(Long subscriberId) {

		final String method = "startSubscriber";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, method, new Object[]{subscriberId});
		}

		//Have subscriber already been loaded?
		if (hasSubscriber(subscriberId)) {
			// Nothing is loaded again; hasSubscriber has already logged the 409 reason.
			return CFReason.SUB_INFO_409_ALREADY_STARTED;
		}

		//Ok, let's get the DB subscriberDetail
		DBSubscriber dbSubscriber = SubscribeUtil.getSubscriber(subscriberId);
		//Return the reason if the subscriber could not be found - otherwise we have the pojo.
		if (!dbSubscriber.exists()) {
			// The reason from the database lookup is passed back unchanged, for example when no
			// subscription exists for this id.
			return dbSubscriber.getReason();
		}
		// Uses the same private overload that startup calls for each autostart subscription.
		return startSubscriber(dbSubscriber.getSubscribePOJO());
	}

	/**
	 * Used by startSubscriber., startAll
	 * 
	 * @return the reason of the loaded subscriber, or the failure reason
	 */
	private CFReason startSubscriber(SubscribePOJO subscribePOJO) {

		//Let's get the class and create the subscriber
		InternalSubscriber subscriber = SubscribeUtil.loadSubscriber(subscribePOJO.getSubscribe_target(), subscribePOJO.getSubscribe_id());

		// A failed load returns before the executor is fetched, so a target that cannot be loaded
		// never touches the executor.
		if (!subscriber.isLoaded() ) {
			return subscriber.getReason();
		}

		if (executor == null) {
			ManagedExecutorService anExecutor = SubscribeUtil.getExecutorService();
			if (anExecutor == null) {
				return CFReason.SUB_ERROR_NAMING_EX;
			}
			executor = anExecutor;
		}

		// Each subscription gets its own listener, so the alert-to-event stereotype map that the
		// listener caches is built only from this subscription's alert configuration.
		SubscribeListener listener = new SubscribeListener(subscribePOJO);

		subscriber.getSubscriber().setParamWrapper(new SubscriberParams(subscribePOJO));
		subscriber.getSubscriber().setIListener(listener);

		// On failure no map entry is made, so the same id can be started again later.
		if (!SubscribeUtil.executeSubscriber(executor, subscriber)) {
			return CFReason.SUB_ERROR_THROWABLE_EX;
		}
		subscriberMap.put(subscribePOJO.getSubscribe_id(), subscriber);

		return subscriber.getReason();
	}


	/**
	 * Helper to validate subscriber has not been already been started.
	 * 
	 * @param subscriberId
	 * @return true if the subscriber is already running
	 */
	private boolean hasSubscriber(Long subscriberId) {

		final String method = "hasSubscriber";

		boolean bRet = false;

		InternalSubscriber subscriber = subscriberMap.get(subscriberId);
		if (subscriber != null) {
			// Relies on setParamWrapper having run, which startSubscriber does before any entry is
			// put into the map.
			String className = subscriber.getSubscriber().getParamWrapper().getSubscribePOJO().getSubscribe_target();
			logger.fine("Subscriber(" + subscriberId + ", "+ className +") is already running.");
			CFReason.SUB_INFO_409_ALREADY_STARTED.log(new Object[]{ subscriberId}, logger, CLS, "hasSubscriber");

			bRet = true;
		}
		return bRet;
	}

	/**
	 * Helper to return list of all subscribers..
	 * 
	 * It looks to see if autoStart is set to true.. if not.. don't load extension.. 
	 * 
	 * Used at startup
	 */
	private ArrayList<SubscribePOJO> getAllSubscribers() {

		final String method = "getAllSubscribers";
		ArrayList<SubscribePOJO> allSubscribers = new ArrayList<SubscribePOJO>();


		try {

			List<SubscribePOJO> subscriberList = SubscribeDAO.getAllSubscriptions();
			//Only load the system with subscribers that need autostart
			for (SubscribePOJO subscribePOJO : subscriberList) {
				// A null autoStart counts as false. For example, subscriptions with autoStart
				// true, null and false give a list holding only the first.
				if ( (subscribePOJO.getAutoStart() != null) && (subscribePOJO.getAutoStart().booleanValue())) {
					allSubscribers.add(subscribePOJO);
				}
			}
		} catch (DAOException ex) {
			// Both DAO exception types are logged and not rethrown. If getAllSubscriptions itself
			// throws, nothing has been added yet and the returned list is empty.
			CFException cfe = new CFException(CFReason.SUB_ERROR_DAO_EX, ex);
			cfe.log(CLS, method);
			// return an empty list
		} catch (DAOInputException ex) {
			CFException cfe = new CFException(CFReason.SUB_ERROR_DAO_INPUT_EX, ex);
			cfe.log(CLS, method);
			// return an empty list
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(CLS, "getAllSubscribers", allSubscribers);
		}
		return allSubscribers;
	}

}
