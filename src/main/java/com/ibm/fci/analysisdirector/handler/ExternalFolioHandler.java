/*
 * Turns an assessment result into folios bound for an external system and publishes them over JMS.
 * Both run methods build folios through the inherited createFolio, which gets forExternal() as
 * true. The overridden basket and state hooks tag each folio "external". The transaction-less run
 * converts the result tree to XML, attaches it to the first folio and sends the folios to
 * "/FCI.FOLIO". The transactional run persists the folios, looks up the stored folio id for every
 * node of the result tree and sends the marshalled result to "/FCI.FOLIO.EXTERNAL". Converting the
 * tree resolves object references to remote keys through a transaction connection.
 */
package com.ibm.fci.analysisdirector.handler;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.action.ActionHandlerWithinTransaction;
import com.ibm.fci.analysis.message.AssessmentResult;
import com.ibm.fci.analysis.message.ResultDetails;
import com.ibm.fci.analysis.message.ResultProperty;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.RemoteObjectRef;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentActionValue;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.folio.controller.FolioProcessController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.ws.rs.core.MultivaluedMap;

public class ExternalFolioHandler extends FolioHandler implements ActionHandlerWithinTransaction {
    
    public static final String COPYRIGHT =
        "\n\nLicensed Materials - Property of IBM\n\n" + //$NON-NLS-1$
        "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + //$NON-NLS-1$
        "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + //$NON-NLS-1$
        "(C) Copyright IBM Corp. 2017, 2018 " + //$NON-NLS-1$
        " All Rights Reserved\n\n" + //$NON-NLS-1$
        "US Government Users Restricted Rights - Use, duplication or\n" + //$NON-NLS-1$
        "disclosure restricted by GSA ADP Schedule Contract with\n" + //$NON-NLS-1$
        "IBM Corp.\n\n"; //$NON-NLS-1$
    
    private static final String CLS = ExternalFolioHandler.class.getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(ExternalFolioHandler.class.getPackage().getName());
    
    @Override
    protected boolean forExternal() {
        // Passed as the first argument to createFolio by both run methods, marking the folios it
        // builds as external.
        return true;
    }
    
    /**
     * Builds folios without a caller transaction, so createFolio gets a null transaction id and a
     * transaction is opened later only for the object-reference lookups.
     */
    @Override
    public void run(long analysisRunId, AssessmentResultEntity entity, AssessmentActionPOJO action) throws Exception {
        final String METHOD_NAME = "run";
        _logger.entering(CLS, METHOD_NAME, new Object[] { analysisRunId, entity, action });
        
        List<Folio> folios = new ArrayList<Folio>();
        
        ArrayList<String> knownPropertyTypes = getPropertyTypeStereotypes();
        List<AssessmentActionValue> defaultMappedActionValues = setDefaultActionValues(action,
            entity.getAnalyticDetails().getResultProperties());
        createFolio(forExternal(), entity, action, folios, knownPropertyTypes, defaultMappedActionValues, null, null);
        
        // The transaction exists only so toAssessmentResult can get a connection for remote key
        // lookups; the finally block ends it even when conversion or marshalling throws.
        UUID tid = TransactionManager.getInstance().startTransaction();
        
        try {
            
            AssessmentResult ar = toAssessmentResult(tid, entity, action);
            String text = CFXmlObject.marshal(ar);
            
            //
            // Attach the marshalled assessment result to the first folio as an external property
            //
            if (folios.size() > 0) {
                
                // Only the first folio receives the XML; if createFolio produced no folios the XML
                // is discarded and an empty list is still sent.
                Folio folio = folios.get(0);
                
                Property p = new Property();
                PropertyType pt = new PropertyType();
                pt.setStereotype("_ibm_fci_external_");
                p.setType(pt);
                p.setValue(text);
                
                folio.addProperty(p);
            }
        }
        finally {
            TransactionManager.getInstance().endTransaction(tid);
        }
        
        // Sent after the transaction has ended, through the inherited list-based sendMessage.
        sendMessage(folios, "/FCI.FOLIO", analysisRunId); //$NON-NLS-1$
        _logger.exiting(CLS, METHOD_NAME);
    }
    
    /**
     * Runs inside the caller's transaction: folios are persisted first, then the result tree is
     * built and enriched with folio ids read on the same transaction id, so this order must be
     * kept.
     */
    @Override
    public void run(UUID tid, long analysisRunId, AssessmentResultEntity entity, AssessmentActionPOJO action)
        throws Exception {
        final String METHOD_NAME = "run";
        _logger.entering(CLS, METHOD_NAME, new Object[] { analysisRunId, entity, action });
        
        List<Folio> folios = new ArrayList<Folio>();
        
        ArrayList<String> knownPropertyTypes = getPropertyTypeStereotypes();
        List<AssessmentActionValue> defaultMappedActionValues = setDefaultActionValues(action,
            entity.getAnalyticDetails().getResultProperties());
        createFolio(forExternal(), entity, action, folios, knownPropertyTypes, defaultMappedActionValues, null, tid);
        
        new FolioProcessController().create(tid, analysisRunId, folios);
        
        //
        // Build an assessment result that carries the reference
        // back to the created folio ID
        //
        AssessmentResult ar = toAssessmentResult(tid, entity, action);
        // A result node with no matching reference row is sent without a folio.id property.
        addFolioToResult(tid, analysisRunId, ar);
        
        sendMessage(ar, "/FCI.FOLIO.EXTERNAL"); //$NON-NLS-1$
        _logger.exiting(CLS, METHOD_NAME);
    }
    
    /**
     * Recursively copies an entity tree into AssessmentResult objects, leaving description, name
     * and timestamp null and replacing object references with resolved ones.
     */
    private AssessmentResult toAssessmentResult(UUID tid, AssessmentResultEntity entity, AssessmentActionPOJO action)
        throws DAOException {
        
        AssessmentResult ar = new AssessmentResult();
        ar.setContext(entity.getContext());
        ar.setDescription(null);
        ar.setId(entity.getAssessmentResultId());
        ar.setName(null);
        ar.setScore(entity.getAssessmentScore());
        
        List<AssessmentResult> children = new ArrayList<AssessmentResult>();
        ar.setChildren(children);
        
        List<AssessmentResultEntity> childEnts = entity.getChildren();
        if (childEnts != null) {
            for (AssessmentResultEntity e : childEnts) {
                // Each child is converted with the same action, so action values are added at
                // every level of the tree, not only the root.
                children.add(toAssessmentResult(tid, e, action));
            }
        }
        
        ar.setFocalObjectRef(resolveObjectRef(tid, entity.getFocalObjectRef()));
        
        ResultDetails rd = new ResultDetails();
        
        List<ObjectRef> objectRefs = entity.getAnalyticDetails().getObjectRefs();
        if (objectRefs != null) {
            for (ObjectRef o : objectRefs) {
                rd.getObjectRefs().add(resolveObjectRef(tid, o));
            }
        }
        
        List<ResultProperty> properties = entity.getAnalyticDetails().getResultProperties();
        
        //
        // Keyed by property type so that action values override result properties of the same type
        //
        Map<String, ResultProperty> propertyMap = new HashMap<String, ResultProperty>();
        
        if (properties != null) {
            for (ResultProperty rp : properties) {
                
                // This writes the default "string" form into the entity's own ResultProperty
                // objects, so the caller's entity changes too.
                if (rp.getPropertyForm() == null) {
                    rp.setPropertyForm("string");
                }
                // A later property with the same type replaces an earlier one; action values are
                // put after all result properties and therefore win. For example, a result
                // property "risk"="80" and an action value of type "risk" leave only the action's
                // formatted value.
                propertyMap.put(rp.getPropertyType(), rp);
            }
        }
        
        List<AssessmentActionValue> values = action.getValues();
        if (values != null) {
            for (AssessmentActionValue aav : values) {
                ResultProperty rp = new ResultProperty();
                rp.setPropertyType(aav.getType());
                // The action value is formatted against the entity's original result property
                // list, not against the merged map.
                rp.setPropertyValue(format(aav.getValue(), properties));
                rp.setPropertyForm("string");
                propertyMap.put(rp.getPropertyType(), rp);
            }
        }
        
        // HashMap iteration order decides the order of result properties, so it does not follow
        // the input order.
        rd.getResultProperties().addAll(propertyMap.values());
        
        ar.setResultDetails(rd);
        
        ar.setValue(entity.getValue());
        ar.setTimestamp(null);
        
        return ar;
    }
    
    /**
     * Appends a "folio.id" property to a result and each descendant, looking up the folio stored
     * for the pair of analysis run id and result id.
     */
    private void addFolioToResult(UUID tid, long analysisRunId, AssessmentResult result) throws Exception {
        
        final String methodName = "addFolioToResult"; //$NON-NLS-1$
        
        final String query =
            "select A.FOLIO_ID from cfaudit.analysis_run_folio_reference A WHERE (A.ANALYSIS_RUN_ID, A.ASSESSMENT_RESULT_ID) = (?, ?)"; //$NON-NLS-1$
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            Connection conn = TransactionManager.getInstance().getConnection(tid);
            ps = conn.prepareStatement(query);
            DBManager.setLong(ps, 1, analysisRunId);
            DBManager.setLong(ps, 2, result.getId());
            
            rs = ps.executeQuery();
            // Only the first matching row is used; further rows for the same pair are ignored.
            if (rs.next()) {
                Long folioId = DBManager.getLong(rs, 1);
                
                ResultProperty p = new ResultProperty();
                p.setPropertyForm("long");
                p.setPropertyValue(String.valueOf(folioId));
                p.setPropertyType("folio.id");
                
                result.getResultDetails().getResultProperties().add(p);
            }
        }
        catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            // The SQL error is logged with the query and rethrown as a generic DAOException, so
            // the children of a failed node are never processed.
            throw new DAOException(CFReason.DATABASE_ERROR);
        }
        finally {
            DBManager.close(rs);
            DBManager.close(ps);
        }
        
        List<AssessmentResult> children = result.getChildren();
        if (children != null) {
            for (AssessmentResult child : children) {
                addFolioToResult(tid, analysisRunId, child);
            }
        }
    }
    
    /**
     * Publishes one marshalled result as a text message and commits the JMS session, rolling back
     * and rethrowing on any failure.
     */
    protected void sendMessage(AssessmentResult result, String queueJNDI) throws Exception {
        
        final String METHOD_NAME = "sendMessage"; //$NON-NLS-1$
        _logger.entering(CLS, METHOD_NAME, new Object[] { result, queueJNDI });
        
        // Marshalling happens before any JMS resource is opened, so an XML error needs no cleanup.
        String text = CFXmlObject.marshal(result);
        
        javax.jms.Connection connection = null;
        Session session = null;
        MessageProducer producer = null;
        
        try {
            connection = QueueConnectionManager.createConnection();
            session = QueueConnectionManager.createSession(connection);
            
            producer = session.createProducer(QueueConnectionManager.getQueue(queueJNDI));
            
            TextMessage message = session.createTextMessage(text);
            producer.send(message);
            
            QueueConnectionManager.commitSession(session);
        }
        catch (Exception e) {
            // The session may still be null here if creating the connection or session failed.
            QueueConnectionManager.rollbackSession(session);
            
            throw e;
        }
        finally {
            // Resources are closed in reverse order of creation whether or not the send succeeded.
            JmsUtils.close(producer);
            JmsUtils.close(session);
            JmsUtils.close(connection);
        }
        _logger.exiting(CLS, METHOD_NAME);
    }
    
    /**
     * Returns null for null input; otherwise looks up a remote key for the object id and type and,
     * when one exists, returns a RemoteObjectRef with that key and the remote system's stereotype,
     * else the original reference unchanged.
     */
    protected ObjectRef resolveObjectRef(UUID tid, ObjectRef localObjectRef) throws DAOException {
        
        if (localObjectRef == null) {
            return null;
        }
        
        Connection conn = TransactionManager.getInstance().getConnection(tid);
        RemoteKeyReference remoteKeyRef = RemoteKeyReferenceDAO.getRemoteKey(conn, localObjectRef.getObjectID(),
            localObjectRef.getObjectType().value());
        
        if (remoteKeyRef != null) {
            RemoteObjectRef resolvedRef = new RemoteObjectRef(localObjectRef.getObjectID(),
                localObjectRef.getObjectType());
            resolvedRef.setRemoteKey(remoteKeyRef.getRemoteKey());
            
            // The system reference is found through the system id stored on the remote key record.
            SystemRefPOJO ref = SystemRefDAO.getSystemRefByID(conn, remoteKeyRef.getSystemId());
            resolvedRef.setRemoteSystem(ref.getStereotype());
            return resolvedRef;
        }
        else {
            return localObjectRef;
        }
    }
    
    /**
     * Ignores the properties map; every folio goes to the "external" basket.
     */
    @Override
    protected void assignToBasket(Folio folio, MultivaluedMap<String, Property> propertiesMap) {
        Basket basket = new Basket();
        basket.setStereotype("external");
        folio.setBasket(basket);
    }
    
    /**
     * Ignores the properties map; every folio gets the "external" state.
     */
    @Override
    protected void setState(Folio folio, MultivaluedMap<String, Property> propertiesMap) {
        State state = new State();
        state.setStereotype("external");
        folio.setState(state);
    }
}
