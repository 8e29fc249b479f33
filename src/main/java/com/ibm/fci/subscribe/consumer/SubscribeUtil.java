package com.ibm.fci.subscribe.consumer;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.pojo.SubscribePOJO;
import com.ibm.fci.dao.subscribe.SubscribeDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.subscribe.AbstractSubscriber;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class supports the SubscribeConsumer.
 * <p>
 * This utility provides access to various methods used to: 
 *  <ol>
 *  <li>Vet subscriber requests
 *      <br><code>getSubscriber()</code> - 
 *          read the Subscribe table to determine if the subscriber agent is known</li>
 *  <li>Start and stop subscribers
 *      <br><code>getExecutorService()</code> - 
 *          obtain a handle to the managed ExecutorService
 *          <br><code>loadSubscriber()</code> - 
 *          instantiate a new instance of a subscriber object
 *          <br><code>executeSubscriber()</code> - 
 *          submit the task to the managed ExecutorService
 *          <br><code>unloadSubscriber()</code> - 
 *          tell the subscriber to stop return whether successful
 *  </ol>
 *
 */
public class SubscribeUtil {

    public static final String COPYRIGHT =
            "\n\nLicensed Materials - Property of Example Corp\n\n" +
                    "Example Corp Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
                    "Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                    "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
                    "US Government Users Restricted Rights - Use, duplication or\n" +
                    "disclosure restricted by GSA ADP Schedule Contract with\n" +
                    "Example Corp.\n\n";

    /**
     * Result of looking up a subscriber in the Subscribe table, with its reason code.
     */
    public static class DBSubscriber {
        /**
         * This may be non-null even when the reason is not SUB_OK.
         */
        private SubscribePOJO subscribePOJO;
        private CFReason reason;

        public DBSubscriber(SubscribePOJO subscribePOJO, CFReason reason) {
            super();

            this.subscribePOJO = subscribePOJO;
            this.reason = reason;
        }

        public SubscribePOJO getSubscribePOJO() {
            return this.subscribePOJO;
        }

        public CFReason getReason() {
            return this.reason;
        }

        /**
         * This is true only when the row was found and AUTOSTART is true. A row with AUTOSTART
         * false is found but still gives false here.
         */
        public boolean exists() {
            return this.reason == CFReason.SUB_OK;
        }
    }

    /**
     * This holds the loaded subscriber instance, its load reason and its future.
     */
    public static class InternalSubscriber {
        private AbstractSubscriber subscriber;
        private CFReason reason;
        /**
         * This stays null until executeSubscriber submits the task. isSubmitted and both status
         * methods rely on that.
         */
        private Future<Boolean> future = null;

        public InternalSubscriber(AbstractSubscriber subscriber, CFReason reason) {
            super();

            this.subscriber = subscriber;
            this.reason = reason;
        }

        public AbstractSubscriber getSubscriber() {
            return this.subscriber;
        }

        public CFReason getReason() {
            return this.reason;
        }

        public Future<Boolean> getFuture() {
            return this.future;
        }

        public void setFuture(Future<Boolean> future) {
            this.future = future;
        }

        /**
         * The reason is SUB_OK only when loadSubscriber built an instance, so getSubscriber is
         * non-null whenever this is true.
         */
        public boolean isLoaded() {
            return this.reason == CFReason.SUB_OK;
        }

        public boolean isSubmitted() {
            return (this.future != null);
        }

        public String futureTxtStatus() {
            if (this.future != null) {
                // A cancelled future is also done, so check cancellation first
                if (this.future.isCancelled())
                    return "rejected";
                if (this.future.isDone())
                    return "completed";
                return "started";

            } else {
                return "unknown";
            }
        }

        /**
         * The codes match futureTxtStatus: 0 started, 1 completed, 2 rejected, 3 never submitted.
         */
        public int futureIntStatus() {
            if (this.future != null) {
                // A cancelled future is also done, so check cancellation first
                if (this.future.isCancelled())
                    return 2;
                if (this.future.isDone())
                    return 1;
                return 0;

            } else {
                return 3;
            }
        }
    }

    private static final String PKG = SubscribeUtil.class.getPackage().getName();
    private static final String CLS = SubscribeUtil.class.getName();
    /**
     * One logger is shared by the whole package, keyed by package name.
     */
    private static final CFMLogger logger = CFMLogger.getLogger(PKG);

    /**
     * Return the default managed ExecutorService, or null if the lookup fails.
     * 
     * @return ManagedExecutorService
     */
    public static ManagedExecutorService getExecutorService() {
        final String method = "getExecutorService";
        try {
            InitialContext ctx = new InitialContext();
            // On NamingException the error is logged and null is returned. Callers must expect
            // null.
            return (ManagedExecutorService) ctx.lookup("java:comp/DefaultManagedExecutorService");

        } catch (NamingException ex) {
            CFException cfe = new CFException(CFReason.SUB_ERROR_NAMING_EX, new Object[] { "java:comp/DefaultManagedExecutorService" }, ex);
            cfe.log(logger, CLS, method);
            return null;
        }
    }

    /**
     * Read the Subscribe table through the SubscribeDAO.
     * Determine if the specified subscribeId exists and may be started.
     * 
     * @param subscriberId Long of the Subscribe Table, SubscribeId
     * @return DBSubscriber holding the SubscribePOJO and the resulting reason
     */
    public static DBSubscriber getSubscriber(Long subscriberId) {
        final String method = "getSubscriber";
        SubscribePOJO subscribePOJO = null;
        CFReason reason = CFReason.SUB_OK;

        // Obtain the subscriber POJO for further processing...
        //
        try {
            subscribePOJO = SubscribeDAO.getBySubscribeId(subscriberId);

        } catch (DAOException ex) {
            logger.fine("DAOException: subscriber=" + subscriberId + " is not a known subscriber");
            CFReason.SUB_ERROR_DAO_EX.log(new Object[] { subscriberId }, logger, CLS, method);
            reason = CFReason.SUB_ERROR_DAO_EX;

        } catch (DAOInputException daoInputEx) {
            logger.fine("DAOInputException: subscriber=" + subscriberId + " is not a known subscriber");
            CFReason.SUB_ERROR_DAO_INPUT_EX.log(new Object[] { subscriberId }, logger, CLS, method);
            reason = CFReason.SUB_ERROR_DAO_INPUT_EX;
        }

        // Vet the response from the database...
        //
        if (subscribePOJO == null) {
            if (reason == CFReason.SUB_OK) {
                // Subscriber id is not known!
                logger.fine("NullSub: subscriber=" + subscriberId + " is not a known subscriber");
                CFReason.SUB_ERROR_404_SUB_ID_NOT_FOUND.log(new Object[] { subscriberId }, logger, CLS, method);
                reason = CFReason.SUB_ERROR_404_SUB_ID_NOT_FOUND;
            }

        } else {
            // The null check must come first. The comparison with false unboxes the Boolean, which
            // would throw on null.
            if (subscribePOJO.getAutoStart() == null || subscribePOJO.getAutoStart() == false) {
                // This subscriber isn't eligible to start!
                logger.fine("Subscriber(" + subscriberId + ") will not start " +
                        "becuase its AUTOSTART value is either not specified or is false.");
                // This reuses the reason for constructor failures, so callers can't tell an
                // AUTOSTART refusal from a failed instantiation by reason alone.
                CFReason.SUB_ERROR_INSTANTIATE_RESOURCE_EX.log(new Object[] { subscriberId }, logger, CLS, method);
                reason = CFReason.SUB_ERROR_INSTANTIATE_RESOURCE_EX;
            }
        }

        // The POJO is returned even when the reason is not SUB_OK, so a non-null POJO does not
        // mean the subscriber may start.
        return new DBSubscriber(subscribePOJO, reason);
    }

    /**
     * Instantiate a new AbstractSubscriber for the specified classname.
     * 
     * @param className String fully qualified name of the subscriber class
     * @param subscriberId Long subscriber identifier
     * @return InternalSubscriber holding the instance and the resulting reason
     */
    public static InternalSubscriber loadSubscriber(String className, Long subscriberId) {
        final String method = "loadSubscriber";
        AbstractSubscriber subscriber = null;
        CFReason reason = CFReason.SUB_OK;

        // Vet the class name...
        //
        if (className == null || className.length() < 1 || className.contains(" ")) {
            logger.fine("Subscriber id=" + subscriberId + " has an invalid classname=(" + className + ").");
            CFReason.SUB_ERROR_INVALID_CLASSNAME.log(new Object[] { subscriberId }, logger, CLS, method);
            reason = CFReason.SUB_ERROR_INVALID_CLASSNAME;
        }

        // Load the specified subscriber as dynamically as we can...
        //
        if (reason == CFReason.SUB_OK) {
            // Trace for unexpected failures...
            //
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLS, method, "Loading class=(" + className + ")");

            try {
                // Class.forName initializes the class, so its static initializers run here. Errors
                // they raise fall to the Throwable catch below.
                Class<?> loadedClass = Class.forName(className);
                // The class must have a public no-argument constructor. Otherwise
                // NoSuchMethodException maps to SUB_ERROR_INSTANTIATE_RESOURCE_EX.
                Constructor<?> constructor = loadedClass.getConstructor();
                // The cast happens after the constructor has run. A class that is not an
                // AbstractSubscriber is still instantiated before SUB_ERROR_CLASS_CAST_EX is
                // reported.
                subscriber = (AbstractSubscriber) constructor.newInstance();

            } catch (ClassCastException ex) {
                CFReason.SUB_ERROR_CLASS_CAST_EX.log(new Object[] { subscriberId }, logger, CLS, method);
                reason = CFReason.SUB_ERROR_CLASS_CAST_EX;

            } catch (ClassNotFoundException ex) {
                CFReason.SUB_ERROR_CLASS_NOT_FOUND_EX.log(new Object[] { subscriberId }, logger, CLS, method);
                reason = CFReason.SUB_ERROR_CLASS_NOT_FOUND_EX;

            } catch (InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
                CFReason.SUB_ERROR_INSTANTIATE_RESOURCE_EX.log(new Object[] { subscriberId }, logger, CLS, method);
                reason = CFReason.SUB_ERROR_INSTANTIATE_RESOURCE_EX;

            } catch (IllegalAccessException | SecurityException ex) {
                CFReason.SUB_ERROR_ILLEGAL_ACCESS_EX.log(new Object[] { subscriberId }, logger, CLS, method);
                reason = CFReason.SUB_ERROR_ILLEGAL_ACCESS_EX;

            } catch (IllegalArgumentException ex) {
                CFReason.SUB_ERROR_ILLEGAL_ARG_EX.log(new Object[] { subscriberId }, logger, CLS, method);
                reason = CFReason.SUB_ERROR_ILLEGAL_ARG_EX;

            } catch (Throwable ex) {
                CFReason.SUB_ERROR_THROWABLE_EX.log(new Object[] { subscriberId }, logger, CLS, method);
                reason = CFReason.SUB_ERROR_THROWABLE_EX;
            }
        }

        // The subscriber is non-null only when the reason is SUB_OK.
        return new InternalSubscriber(subscriber, reason);
    }

    /**
     * Stop a subscriber that is running.
     * 
     * @param subscriberId Long subscriber identifier
     * @param subscriber InternalSubscriber
     * @return CFReason
     */
    public static CFReason unloadSubscriber(Long subscriberId, InternalSubscriber subscriber) {
        final String method = "unloadSubscriber";
        CFReason reason = CFReason.SUB_OK;

        // Vet the subscriber exists...
        //
        if (subscriber == null) {
            // A null holder counts as already stopped and gives an informational reason, not an
            // error.
            logger.fine("Subscriber=" + subscriberId + " is not a running subscriber");
            CFReason.SUB_INFO_409_ALREADY_STOPPED.log(new Object[] { subscriberId }, logger, CLS, method);
            reason = CFReason.SUB_INFO_409_ALREADY_STOPPED;

        } else {
            // Find the object in the task handler...
            //
            if (subscriber.isSubmitted() == false) {
                logger.fine("Subscriber=" + subscriberId + " is not running per Subscribe Framework");
                // The suffix tells whether the framework or the executor reported the exit.
                CFReason.SUB_INFO_409_ALREADY_EXITED.log(new Object[] { subscriberId +",(Framework)" }, logger, CLS, method);
                reason = CFReason.SUB_INFO_409_ALREADY_EXITED;

            } else {
                // Is the ExecutorService also showing it's running?
                //
                if (subscriber.getFuture().isCancelled() || subscriber.getFuture().isDone()) {
                    logger.fine("Subscriber=" + subscriberId + " is not running per Executor");
                    CFReason.SUB_INFO_409_ALREADY_EXITED.log(new Object[] { subscriberId +",(Executor)" }, logger, CLS, method);
                    reason = CFReason.SUB_INFO_409_ALREADY_EXITED;
                    
                } else {
                    // Attempt a hard stop of the subscriber...
                    //
                    try {
                        // If reading the target name throws, including on a null link in this
                        // chain, release() is skipped and the result is SUB_ERROR_FATAL. This
                        // method never cancels the Future; stopping depends only on release().
                        String className = subscriber.getSubscriber().getParamWrapper().getSubscribePOJO().getSubscribe_target();
                        CFReason.SUB_INFO_TERMINATING.log(new String[] { className }, logger, CLS, method);
                        subscriber.getSubscriber().release();
                        
                    } catch (Throwable ex) {
                        String message = "Subscriber id=" + subscriberId + " threw an exception when being released.";
                        CFReason.SUB_ERROR_FATAL.log(new Object[] { message }, ex, logger, CLS, method);
                        reason = CFReason.SUB_ERROR_FATAL;
                    }
                }
            }
        }
        // SUB_OK means release() returned normally. The already-stopped cases return informational
        // 409 reasons.
        return reason;
    }

    /**
     * Submit the subscriber to a managed ExecutorService for asynchronous processing.
     * 
     * @param executor ManagedExecutorService
     * @param subscriber InternalSubscriber
     * @return boolean is the subscriber started
     */
    public static boolean executeSubscriber(ManagedExecutorService executor, InternalSubscriber subscriber) {
        final String method = "executeSubscriber";
        // Only the executor is null-checked, so the subscriber argument must be non-null. A null
        // executor, as getExecutorService returns on lookup failure, yields false.
        if (executor != null && subscriber.isLoaded()) {
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLS, method, "Starting class=(" + 
                    subscriber.getSubscriber().getParamWrapper().getSubscribePOJO().getSubscribe_target() + ")");
            // The result is assigned to Future<Boolean>, so this uses the Callable overload of
            // submit.
            Future<Boolean> future = executor.submit(subscriber.getSubscriber());
            // Calling this again replaces the stored Future, and the handle to the earlier task is
            // lost.
            subscriber.setFuture(future);
            return true;
        }
        return false;
    }
}
