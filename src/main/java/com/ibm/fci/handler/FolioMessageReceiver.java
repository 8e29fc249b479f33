/*
 * Consumes folio messages from a queue, stores the folios inside a transaction it starts and ends
 * itself, and reports failures to an error queue. onMessage turns the message body into a folio
 * list with readMessage, reads the analysisRunId property and starts a transaction. It then calls
 * FolioProcessController.create. If the first folio carries an external property, the embedded
 * assessment result gets folio ids from addFolioToResult and goes back out through sendMessage.
 * Any failure goes to error, which marks the transaction failed and forwards the original message.
 * The finally block then ends the transaction and publishes or drops its registered events.
 */
package com.ibm.fci.handler;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AssessmentResult;
import com.ibm.fci.analysis.message.ResultProperty;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.folio.controller.FolioProcessController;
import com.ibm.fci.folio.extensions.ExtensionFactory;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.xml.bind.JAXBException;

/**
 * The Message Driven Bean implementation class for: FolioMessageReceiver. The Message (TextMessage/BytesMessage) is read, Folio object list is
 * created. A transaction is started and create() is invoked to store the Folio list.
 */
@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") }, mappedName = ("/FCI.FOLIO"))

@TransactionManagement(TransactionManagementType.BEAN)
public class FolioMessageReceiver implements MessageListener {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Insight PID 5900-A0H\n\nExample Insight, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    private static final String CLS = FolioMessageReceiver.class.getName();
    private final static CFMLogger _logger = CFMLogger
            .getLogger(FolioMessageReceiver.class.getPackage().getName());

    @Override
    public void onMessage(Message message) {
        final String METHOD_NAME = "onMessage";

        _logger.entering(CLS, METHOD_NAME, new Object[] { message });

        // Set by either catch block, so the finally block does not forward the same message to the
        // error queue a second time if ending the transaction also fails.
        boolean isInError = false;
        // Stays null until startTransaction succeeds; null tells error and the finally block that
        // there is no transaction to mark or end.
        UUID transactionId = null;
        // Boxed so that a failure before the property is read leaves it null, and error then adds
        // no analysisRunId to the forwarded message.
        Long analysisRunId = null;

        try {

            // Parsing comes first, so a malformed body fails with both analysisRunId and
            // transactionId still null.
            List<Folio> folios = readMessage(message);

            // get the analysisRunId
            try {
                // A missing or non-numeric property makes getLongProperty throw, which is reported
                // as MESSAGE_PROPERTY_NOT_SPECIFIED naming the property.
                analysisRunId = message.getLongProperty("analysisRunId");
            }
            catch (Exception e) {
                _logger.logp(Level.WARNING, CLS, METHOD_NAME, e.getLocalizedMessage(), e);
                throw new CFException(CFReason.MESSAGE_PROPERTY_NOT_SPECIFIED, new Object[] { "analysisRunId" });
            }

            // Start Transaction

            transactionId = TransactionManager.getInstance().startTransaction();

            boolean externalFolioCreateRequest = false;
            String externalFolioResultInfo = null;
            // Only the first folio is scanned, and the break stops at the first property whose
            // type stereotype matches, so at most one embedded result is taken.
            if (folios.size() > 0) {
                Folio folio = folios.get(0);
                List<Property> properties = folio.getProperties();
                if (properties != null) {
                    for (Iterator<Property> iter = properties.iterator(); iter.hasNext();) {
                        Property p = iter.next();
                        if (p.getType().getStereotype().equals("_ibm_fci_external_")) {

                            externalFolioCreateRequest = true;

                            // we have an external create request that has the assessment result serialized with
                            // the folio data in the same request. We get it and remove it from the folio data.
                            externalFolioResultInfo = p.getValue();
                            // Removed through the iterator, avoiding a concurrent modification
                            // error, and before create, so the serialized result is not stored as
                            // folio data.
                            iter.remove();
                            break;
                        }
                    }
                }
            }

            FolioProcessController folioProcessController = new FolioProcessController();

            folioProcessController.create(transactionId, analysisRunId, folios);

            if (externalFolioCreateRequest) {
                // received external create request, so we send back the assessment result showing linkage to the folio
                AssessmentResult ar = CFXmlObject.unmarshal(externalFolioResultInfo, AssessmentResult.class);
                addFolioToResult(transactionId, analysisRunId, ar);
                sendMessage(ar, "/FCI.FOLIO.EXTERNAL");
            }

        }
        catch (DAOInputException | DAOException | CFException e) {

            _logger.logp(Level.WARNING, CLS, METHOD_NAME, e.getLocalizedMessage(), e);

            // Known DAO and CF exceptions are forwarded unchanged.
            isInError = error("/FCI.FOLIO.ERROR", message, e, analysisRunId, transactionId);

        }
        catch (Exception e) {

            // Unexpected exception

            _logger.logp(Level.WARNING, CLS, METHOD_NAME, e.getLocalizedMessage(), e);

            // Unexpected exceptions are wrapped as UNKNOWN_ERROR with the original as cause, so
            // the cause chain built in error still includes it.
            isInError = error("/FCI.FOLIO.ERROR", message, new CFException(CFReason.UNKNOWN_ERROR,
                    new Object[] { e.getLocalizedMessage() }, e), analysisRunId, transactionId);

        }
        finally {

            // End Transaction

            try {

                boolean success = false;

                // When no transaction was started, success stays false and the else branch runs.
                if (transactionId != null) {
                    success = TransactionManager.getInstance().endTransaction(transactionId);
                }

                // Events registered during the transaction are published only when endTransaction
                // reports success; otherwise they are discarded.
                if (success) {
                    ExtensionFactory.getPublishExtension().publishRegisteredEvents(transactionId);
                }
                else {
                    ExtensionFactory.getPublishExtension().deregisterEvents(transactionId);
                }

            }
            catch (Exception e) {

                _logger.logp(Level.WARNING, CLS, METHOD_NAME, e.getLocalizedMessage(), e);

                // Only when the try block ended without an error, because that path has not yet
                // forwarded anything.
                if (!isInError) {

                    // attempt to send message to error queue
                    error("/FCI.FOLIO.ERROR", message, new CFException(CFReason.UNKNOWN_ERROR,
                            new Object[] { e.getLocalizedMessage() }, e), analysisRunId, transactionId);

                }
            }

        }

    }

    /**
     * Utility method to read the message received from the MDB.
     * 
     * @param message the received text or bytes message
     * @return the list of folios contained in the message
     * @throws JMSException
     * @throws CFException
     */
    private List<Folio> readMessage(Message message) throws JMSException, CFException {

        final String METHOD_NAME = "readMessage";

        _logger.entering(CLS, METHOD_NAME, new Object[] { message });

        String messageText = null;
        List<Folio> inMessage = null;

        // visit messages
        try {

            if (message instanceof TextMessage) {
                messageText = ((TextMessage) message).getText();
            }
            else if (message instanceof BytesMessage) {

                BytesMessage bytesMessage = (BytesMessage) message;

                long length = bytesMessage.getBodyLength();
                // The body length is cast to int and the whole body is read in one call into an
                // array of that size, then decoded as UTF-8.
                byte[] value = new byte[(int) length];
                bytesMessage.readBytes(value);

                try {
                    messageText = new String(value, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    CFReason.FAIL_READ_MSG_TEXT_ENCODING.log(new Object[] {}, e, _logger, Level.WARNING, CLS,
                            "readMessage");
                    throw new CFException(CFReason.FAIL_READ_MSG_TEXT_ENCODING, null, e);
                }
            }
            else {
                // Any other message type, such as a map or object message, is rejected.
                _logger.logp(Level.WARNING, CLS, METHOD_NAME, CFReason.FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_AD.getLocalizedMessage(Locale
                        .getDefault(), null));
                throw new CFException(CFReason.FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_AD);
            }

            _logger.logp(Level.FINEST, CLS, METHOD_NAME, "Incoming Message: {0}", messageText);

            // convert the message text to list of folios
            inMessage = CFXmlObject.unmarshalToList(messageText, Folio.class);
        }
        catch (ClassCastException e) {
            // Reported as an incorrect message type, giving the queue name and whatever text was
            // read.
            _logger.logp(Level.WARNING, CLS, METHOD_NAME, CFReason.AD_INCORRECT_MESSAGE_TYPE
                    .getLocalizedMessage(Locale.getDefault(), new String[] { "/FCI.FOLIO", messageText }));
            throw new CFException(CFReason.AD_INCORRECT_MESSAGE_TYPE, new String[] { "/FCI.FOLIO", messageText },
                    e);
        }
        catch (JAXBException e) {
            // An unparsable body becomes UNABLE_TO_PARSE_MESSAGE with the text attached; a
            // JMSException from reading the body is not caught here and reaches onMessage's
            // general catch.
            _logger.logp(Level.WARNING, CLS, METHOD_NAME, CFReason.UNABLE_TO_PARSE_MESSAGE.getLocalizedMessage(Locale.getDefault(),
                    new String[] { messageText }), e);
            throw new CFException(CFReason.UNABLE_TO_PARSE_MESSAGE, new String[] { messageText }, e);
        }

        _logger.exiting(CLS, METHOD_NAME, inMessage);

        return inMessage;
    }

    /**
     * Sends the message to the given error queue with the exception text as a property.
     * 
     * @param targetQueue JNDI name of the error queue
     * @param message the original message
     * @param cfe the exception that occurred
     * @return always true
     */
    private boolean error(String targetQueue, Message message, Exception cfe, Long analysisRunId, UUID transactionId) {

        final String METHOD_NAME = "error";

        _logger.entering(CLS, METHOD_NAME, new Object[] { targetQueue, message, cfe, analysisRunId, transactionId });

        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;

        try {

            // Marks the transaction failed before forwarding, so the later endTransaction call in
            // onMessage sees the failure.
            if (transactionId != null) {

                TransactionManager.getInstance().updateTransactionState(transactionId, false);

            }

            // Create new connection to the target error queue
            InitialContext ic = new InitialContext();
            // set up the queue connection factory and destination
            QueueConnectionFactory queueCF = (QueueConnectionFactory) ic.lookup("java:comp/env/jms/CounterFraudCF");
            // Uses its own connection from the JNDI factory with a non-transacted,
            // auto-acknowledge session, so the send does not wait for any commit.
            connection = queueCF.createConnection();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            Queue queue = (Queue) ic.lookup(targetQueue);
            producer = session.createProducer(queue);

            // Properties of a received message are read-only; clearing them makes them writable
            // and drops the originals, so the forwarded copy carries only analysisRunId and
            // CFException.
            message.clearProperties();

            // add the analysisRunId as a message property
            if (analysisRunId != null) {
                message.setLongProperty("analysisRunId", analysisRunId);
            }

            // construct the error exception message
            StringBuffer localizedMessage = new StringBuffer(cfe.getLocalizedMessage());

            // For an UNKNOWN_ERROR wrapping an SQL error, the property reads as the outer text,
            // then "\nCaused By: " and the SQL error's text, one line per further cause.
            Throwable causedBy = cfe.getCause();
            while (causedBy != null) {
                localizedMessage.append("\nCaused By: ");
                localizedMessage.append(causedBy.getLocalizedMessage());
                causedBy = causedBy.getCause();
            }

            message.setStringProperty("CFException", localizedMessage.toString());

            // The original body is sent unchanged, so the message can be inspected or resent as
            // is.
            producer.send(message);

        }
        catch (Exception e) {
            // logging error
            new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e).log(_logger, Level.WARNING, CLS,
                    "error");

        }
        finally {
            // Closed in the reverse of the order they were created.
            JmsUtils.close(producer);
            JmsUtils.close(session);
            JmsUtils.close(connection);
        }

        _logger.exiting(CLS, METHOD_NAME);

        return true;
    }

    /**
     * Uses the linkage between the analysis run and folio in the DB to add the folio ID as a property in the assessment
     * result and, recursively, in its children.
     * 
     * @throws Exception
     */
    private void addFolioToResult(UUID tid, long analysisRunId, AssessmentResult result) throws Exception {

        final String methodName = "addFolioToEntity";

        PreparedStatement ps = null;
        ResultSet rs = null;

        // Matches on both columns at once; only the first matching row is used.
        String query = "select A.FOLIO_ID from cfaudit.analysis_run_folio_reference A WHERE (A.ANALYSIS_RUN_ID, A.ASSESSMENT_RESULT_ID) = (?, ?)";

        try {
            // Reads through the transaction's own connection, so rows written by create before the
            // commit are visible; only the statement and result set are closed here.
            java.sql.Connection conn = TransactionManager.getInstance().getConnection(tid);
            ps = conn.prepareStatement(query);
            DBManager.setLong(ps, 1, analysisRunId);
            DBManager.setLong(ps, 2, result.getId());
            rs = ps.executeQuery();
            // With no matching row, no property is added, but the children are still visited.
            if (rs.next()) {
                Long folioId = DBManager.getLong(rs, 1);
                ResultProperty p = new ResultProperty();
                p.setPropertyForm("long");
                p.setPropertyValue(String.valueOf(folioId));
                p.setPropertyType("folio.id");
                // For folio id 42 this adds a property with form "long", value "42" and type
                // "folio.id" to the result's details.
                result.getResultDetails().getResultProperties().add(p);
            }

        }
        catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            // The SQL and error are logged, then raised as a DAOException that onMessage forwards
            // to the error queue.
            throw new DAOException(CFReason.DATABASE_ERROR);
        }
        finally {
            DBManager.close(rs);
            DBManager.close(ps);
        }

        // Children are handled depth-first after the statement is closed, so only one statement is
        // open at a time.
        List<AssessmentResult> children = result.getChildren();
        if (children != null) {
            for (AssessmentResult child : children) {
                addFolioToResult(tid, analysisRunId, child);
            }
        }

    }

    // Sends the assessment result as XML text to the queue named by JNDI, committing the session
    // on success and rolling it back on failure before rethrowing.
    protected void sendMessage(AssessmentResult result, String queueJNDI) throws Exception {

        final String METHOD_NAME = "sendMessage";

        _logger.entering(CLS, METHOD_NAME, new Object[] { result, queueJNDI });

        // Marshalled before any connection is opened, so a marshalling failure leaves nothing to
        // close.
        String text = CFXmlObject.marshal(result);

        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;

        try {

            connection = QueueConnectionManager.createConnection();
            session = QueueConnectionManager.createSession(connection);

            // Get the MessageProducer

            producer = session.createProducer(QueueConnectionManager.getQueue(queueJNDI));

            TextMessage message = session.createTextMessage(text);

            producer.send(message);

            // The send takes effect only on this commit; on failure the catch rolls back and
            // rethrows, and onMessage then forwards the original message to the error queue.
            QueueConnectionManager.commitSession(session);

        }
        catch (Exception e) {

            QueueConnectionManager.rollbackSession(session);
            throw e;

        }
        finally {

            JmsUtils.close(producer);
            JmsUtils.close(session);
            JmsUtils.close(connection);

        }

        _logger.exiting(CLS, METHOD_NAME);
    }

}
