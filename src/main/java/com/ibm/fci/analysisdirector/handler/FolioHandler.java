/*
 * Turns an assessment result tree into Folio objects, then either sends them as one XML text
 * message on a JMS queue or passes them to a folio process controller inside a transaction. For
 * each result, three sources are merged into one multivalued map keyed by property type: the
 * trigger action's default values, the result's own properties, and the matching action's values.
 * Field setters for name, basket, priority, state, assignee, due timestamp and key remove their
 * entries from that map, and whatever is left becomes generic folio properties. Related objects
 * come from the focal object and the result's object refs, with permanence controlled by
 * createRelatedObject entries. Child results are handled recursively, each child folio carrying a
 * relationship to its parent, and the instance list substitutionPropertyTypes is shared state
 * filled by handleFormatResultProperty and cleared by processAllProperties.
 */
package com.ibm.fci.analysisdirector.handler;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.action.ActionHandler;
import com.ibm.fci.action.ActionHandlerWithinTransaction;
import com.ibm.fci.analysis.message.ResultProperty;
import com.ibm.fci.common.util.CFTimestampFormatterAdapter;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentActionValue;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.ObjectType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.dao.folio.pojo.Value;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.folio.controller.FolioProcessController;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.ws.rs.core.MultivaluedMap;

/**
 * This class houses the business logic for create a folio for a given analysis result.
 *
 */
public class FolioHandler extends ActionHandler implements ActionHandlerWithinTransaction {

    public static final String COPYRIGHT = "\n" +
                    "\n" +
                    "Licensed Materials - Property of Examplesoft\n" +
                    "\n" +
                    "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n" +
                    "\n" +
                    "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
                    "\n" +
                    "(C) Copyright Examplesoft Inc. 2017, 2018  All Rights Reserved\n" +
                    "\n" +
                    "US Government Users Restricted Rights - Use, duplication or\n" +
                    "disclosure restricted by GSA ADP Schedule Contract with\n" +
                    "Examplesoft Inc.\n" +
                    "\n";
	/**
	 * Fully qualified class name, passed as the source class to every entering, exiting and fine
	 * log call.
	 */
	private static final String CLS = FolioHandler.class.getName();
	
	/**
	 * Logger obtained under the package name rather than the class name.
	 */
	private final static CFMLogger _logger = CFMLogger.getLogger(FolioHandler.class.getPackage().getName());
	/**
	 * Prefixes recognized inside a createRelatedObject value, a comma-separated list such as
	 * flag=permanent,id=17,type=account; each token is matched by startsWith against one of these
	 * three.
	 */
	protected static final String RELATED_OBJECT_FLAG = "flag=";

	protected static final String RELATED_OBJECT_ID = "id=";

	protected static final String RELATED_OBJECT_TYPE = "type=";

	/**
	 * Localized fallbacks read once at class load from G11NUtils messages, used when the
	 * createName, createDescription or createBasket entry is absent or blank.
	 */
	private static String DEFAULT_FOLIO_NAME = G11NUtils.getMessage("DEFAULT_FOLIO_NAME");
	private static String DEFAULT_FOLIO_DESC = G11NUtils.getMessage("DEFAULT_FOLIO_DESC");
	private static String DEFAULT_FOLIO_BASKET = G11NUtils.getMessage("DEFAULT_FOLIO_BASKET");
	/**
	 * Property types recorded through handleFormatResultProperty; processAllProperties reads them
	 * to drop result properties and then clears the list, so entries carry over from the recording
	 * calls to the next merge on this same instance.
	 */
	private List<String> substitutionPropertyTypes = new ArrayList<String>();


	/**
	 * Value handed to createFolio by both run methods; in this class createFolio only forwards it
	 * unchanged to the recursive child calls.
	 */
	protected boolean forExternal() {
            return false;
    }

	/**
	 * Non-transactional entry: the known folio property stereotypes and the default action values
	 * are computed once for the whole result tree, the tree is turned into folios, and the
	 * complete list is sent as one message.
	 */
	@Override
	public void run(long analysisRunId, AssessmentResultEntity entity, AssessmentActionPOJO action) throws Exception {
		String METHOD_NAME = "run";
		_logger.entering(CLS, METHOD_NAME, new Object[] {analysisRunId, entity, action});
		
        List<Folio> folios = new ArrayList<Folio>();
        ArrayList<String> knownPropertyTypes = getPropertyTypeStereotypes();
        // set the known default actions for the create properties
        List<AssessmentActionValue> defaultMappedActionValues = setDefaultActionValues(action, entity.getAnalyticDetails().getResultProperties());
        
        // The top-level call passes null as the parent id, so the root folio gets no relationship;
        // a null tid makes the priority lookup use a connection the DAO obtains itself.
        createFolio(forExternal(), entity, action, folios, knownPropertyTypes, defaultMappedActionValues, null, null);
        // "/FCI.FOLIO" is the JNDI name resolved by QueueConnectionManager.getQueue; the run id
        // travels as a long message property.
        sendMessage(folios, "/FCI.FOLIO", analysisRunId);
        
        _logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * Transactional entry: builds folios the same way, but tid is threaded into createFolio so the
	 * priority lookup runs on the transaction's connection, and the folios go to
	 * FolioProcessController.create instead of a queue.
	 */
	@Override
	public void run(UUID tid, long analysisRunId, AssessmentResultEntity entity, AssessmentActionPOJO action) throws Exception {
		String METHOD_NAME = "run";
		_logger.entering(CLS, METHOD_NAME, new Object[] {analysisRunId, entity, action});
		
        List<Folio> folios = new ArrayList<Folio>();
        ArrayList<String> knownPropertyTypes = getPropertyTypeStereotypes();
        List<AssessmentActionValue> defaultMappedActionValues = setDefaultActionValues(action, entity.getAnalyticDetails().getResultProperties());
        createFolio(forExternal(), entity, action, folios, knownPropertyTypes, defaultMappedActionValues, null, tid);
        new FolioProcessController().create(tid, analysisRunId, folios);
        
        _logger.exiting(CLS, METHOD_NAME);
	}
	
	
	/**
	 * Creates a folio for the specified assessment result.
	 * Since the assessment result is a parent-child relationship, we process the child instances of this assessment result too.
	 * For each child folio a relationship to its parent folio is added to the folio.
	 * @param forExternal 
	 * @param entity
	 * @param triggerAction
	 * @param parentAssessmentResultId
	 * @throws DAOException
	 */
	protected void createFolio(boolean forExternal, AssessmentResultEntity entity, AssessmentActionPOJO triggerAction, List<Folio> folioList,
		ArrayList<String> knownPropertyTypes, List<AssessmentActionValue> defaultMappedActionValues, Long parentAssessmentResultId, UUID tid) throws DAOException {
		// Steps run in a fixed order: merge properties, pull out the relationship entry, fill the
		// base fields, the basket, the related objects, then the leftover properties. The order
		// matters because each step removes the map keys it consumes; calling addProperties
		// earlier would turn createName, createBasket and similar entries into plain folio
		// properties.
		String METHOD_NAME = "createFolio";
		_logger.entering(CLS, METHOD_NAME, new Object[] {entity, folioList, parentAssessmentResultId});
        Folio folio = null;
        
        // process all action values to check if they have to Be used
        List<ResultProperty> resultProperties = entity.getAnalyticDetails().getResultProperties();
        // The relevant action values come from the entity's own action list; the trigger action
        // only supplies the type to match.
        MultivaluedMap<String, Property> propertiesMap = processAllProperties(resultProperties, getRelevantActionProperties(entity.getActions(), triggerAction), knownPropertyTypes, defaultMappedActionValues);
        
        // The relationship entry is removed before any other step so it never ends up among the
        // generic folio properties, even for a root result where no relationship is built.
        List<Property> relationshipPropertyList = propertiesMap.remove("relationshipProperty");
       
        // setting the basic folio data
        folio = populateBaseFolioData(entity, propertiesMap, tid);
        
        // assigning the folio to the corresponding basket
        assignToBasket(folio, propertiesMap);
        
        // basic properties are processed, related objects are created
        addRelatedObjects(folio, entity, propertiesMap);

        /*
         * remaining properties are processed below
         */
        addProperties(folio, propertiesMap);
        
        // set the relationship if given, a parentId is present
        if(!(parentAssessmentResultId == null || parentAssessmentResultId == 0)){

        	// Only child results reach this block: the parent id is null at the top level, and a
        	// zero id is treated the same as no parent.
        	List<Property> relationshipProperties = new ArrayList<Property>();
        	
        	// Only the first relationshipProperty value is used; further values for that key are
        	// dropped.
        	if (relationshipPropertyList != null && !relationshipPropertyList.isEmpty()) {
        		Property relationshipProperty = relationshipPropertyList.get(0);
        		_logger.fine(CLS + " " + METHOD_NAME + " Found property " + relationshipProperty.getType().getStereotype() + "["
                        + relationshipProperty.getValue() + "]");

        		PropertyType relationshipPropertyType = new PropertyType();

        		// The value is split at the first '=': "role=owner" gives stereotype "role" and
        		// value "owner", "a=b=c" gives "a" and "b=c", while "owner" alone becomes the
        		// stereotype with a null value.
        		if (relationshipProperty.getValue().indexOf("=") == -1) {
        			relationshipPropertyType.setStereotype(relationshipProperty.getValue());
        			relationshipProperty.setValue(null);

        		} else {
        			relationshipPropertyType.setStereotype(relationshipProperty.getValue().substring(0,
        					relationshipProperty.getValue().indexOf("=")));
        			relationshipProperty.setValue(relationshipProperty.getValue().substring(
        					relationshipProperty.getValue().indexOf("=") + 1));
        		}
        		// A new PropertyType replaces the one built in processAllProperties, so the name,
        		// description and FOLIO_PROPERTY_TYPE lookup set there are not carried into the
        		// relationship.
        		relationshipProperty.setType(relationshipPropertyType);

        		relationshipProperties.add(relationshipProperty);

        		_logger.fine(CLS + " " + METHOD_NAME + " Added relationship property "
        				+ relationshipProperty.getType().getStereotype() + "=" + relationshipProperty.getValue());
        	}
        	
                // An empty relationshipProperties list still produces a relationship, with source
                // set to the parent and target set to this child, stored on the child folio.
                addRelationship(folio, parentAssessmentResultId, entity.getAssessmentResultId(), relationshipProperties);
        }
        
		// process the child
    	List<AssessmentResultEntity> children;
    	// Each child is processed with this entity's assessment result id as its parent and shares
    	// folioList and the precomputed lookups.
    	if((children = entity.getChildren()) != null && !children.isEmpty()){
    		for(AssessmentResultEntity child : children){
                    createFolio(forExternal, child, triggerAction, folioList, knownPropertyTypes, defaultMappedActionValues, entity.getAssessmentResultId(), tid);
    		}
    	}
	
        // The folio is added after its children, so for a parent P with children C1 and C2 the
        // list ends up C1, C2, P.
        folioList.add(folio);
        _logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * Properties, which were not used for specific folio fields are treated as folio properties. They are added to the used defined properties.
	 * @param folio
	 * @param propertiesMap
	 */
	private void addProperties(Folio folio, MultivaluedMap<String, Property> propertiesMap) {
		// Everything still in the map at this point, after the field setters removed their keys,
		// is flattened into one list and set as the folio's properties; null value lists are
		// skipped.
		List<Property> allProperties = new ArrayList<Property>();
		for (List<Property> props : propertiesMap.values()) {
			if(props != null){
				allProperties.addAll(props);
			}
		    
		}
        folio.setProperties(allProperties);
	}

	/**
     * Adds the focal object and the related objects of the analysis result to the folio
     * @param folio
     * @param entity
     * @param propertiesMap
     */
	protected void addRelatedObjects(Folio folio, AssessmentResultEntity entity,
        	MultivaluedMap<String, Property> propertiesMap) {
		// The focal object is always added first, marked detected and permanent; each object ref
		// then becomes a detected related object unless its id and stereotype were already added.
		// The added list keys entries by id text plus stereotype, so id 42 of type account gives
		// "42account", which also drops repeated refs within the list.
		String METHOD_NAME = "addRelatedObjects";
		_logger.entering(CLS, METHOD_NAME, new Object[] {folio, entity, propertiesMap});
        // process the related objects, in addition to entity
        
        List<String> added = new ArrayList<String>();
        
        // always add the focal object to the folio, since it is the base for
        // this folio
        ObjectRef focalObjectRef = entity.getFocalObjectRef();
        
		RelatedObject focalObject = new RelatedObject();
        focalObject.setDetected(true);
        focalObject.setPermanent(true);
        focalObject.setObjectId(focalObjectRef.getObjectID());
        ObjectType focalObjectType = new ObjectType();
        focalObjectType.setStereotype(focalObjectRef.getObjectType().value());
        focalObject.setObjectType(focalObjectType);
        
		folio.addRelatedObject(focalObject);
        added.add(focalObject.getObjectId().toString() + focalObjectType.getStereotype());
        
        // get the related object properties from properties map
        List<String> relatedObjectProperties = getValuesFromMap("createRelatedObject", propertiesMap, null);
        
        // A single entry with a flag but no id, such as flag=permanent, makes every related object
        // permanent, so the per-object entries are not parsed at all.
        boolean setAllPermanent = isSetAllRelatedObjectsPermanent(relatedObjectProperties);
        
        List<RelatedObject> relatedObjectsFromProperties = new ArrayList<RelatedObject>();
        
        if(!setAllPermanent){
        	relatedObjectsFromProperties = getRelatedObjectProperties(relatedObjectProperties);
        }
        
        for (ObjectRef objectRef : entity.getAnalyticDetails().getObjectRefs()) {
        	
        	if(added.contains(objectRef.getObjectID() + objectRef.getObjectType().value())){
        		continue;
        	}

        	RelatedObject relatedObject = new RelatedObject();
        	relatedObject.setDetected(true);
        	relatedObject.setObjectId(objectRef.getObjectID());
        	ObjectType type = new ObjectType();
        	type.setStereotype(objectRef.getObjectType().value());
        	relatedObject.setObjectType(type);

        	if(setAllPermanent){
        		relatedObject.setPermanent(true);
        	} else {

        			// check, if this related object is in the list of "custom" related objects
        			// use 'permanent' flag of related object found otherwise set to false
        			int index = relatedObjectsFromProperties.indexOf(relatedObject);
        			// Matching relies on RelatedObject.equals against the objects parsed from
        			// createRelatedObject; a match copies that entry's permanent flag, and any
        			// other ref is non-permanent.
        			if(index > -1){
        					relatedObject.setPermanent(relatedObjectsFromProperties.get(index).getPermanent());
        			} else {
        					relatedObject.setPermanent(false);
        			}

        	}
        	folio.addRelatedObject(relatedObject);
        	added.add(relatedObject.getObjectId().toString() + type.getStereotype());
        }
        
		_logger.exiting(CLS, METHOD_NAME);
	}

	
	/**
	 * Turns createRelatedObject strings containing "flag=" into RelatedObject instances; strings
	 * without a flag, null entries and a null list contribute nothing. Tokens are split on commas
	 * without trimming, so " id=5" after a comma is not recognized. For
	 * flag=permanent,id=17,type=account the result is permanent true, id 17, type account. A
	 * non-numeric id makes Long.parseLong throw NumberFormatException, which propagates out of
	 * addRelatedObjects.
	 */
	protected List<RelatedObject> getRelatedObjectProperties(List<String> relatedObjectProperties){

            String METHOD_NAME = "getRelatedObjectProperties";
            _logger.entering(CLS, METHOD_NAME, new Object[] {relatedObjectProperties});
            List<RelatedObject> relatedObjectsFromProperties = new ArrayList<RelatedObject>();

            if(relatedObjectProperties != null){
                    for (String relatedObjectProperty : relatedObjectProperties) {
                            if(relatedObjectProperty != null && relatedObjectProperty.contains(RELATED_OBJECT_FLAG)){
                                    String[] values = relatedObjectProperty.split(",");

                                    RelatedObject ro = new RelatedObject();
                                    for (String value : values) {
                                            if(value.startsWith(RELATED_OBJECT_FLAG)){
                                                    // Comparison is exact and case-sensitive: only
                                                    // "permanent" gives true, so flag=Permanent or
                                                    // flag=temporary give false.
                                                    boolean permanent = "permanent".equals(value.substring(RELATED_OBJECT_FLAG.length()));
                                                    ro.setPermanent(permanent);
                                            } else 	if(value.startsWith(RELATED_OBJECT_ID)){
                                                    ro.setObjectId(Long.parseLong(value.substring(RELATED_OBJECT_ID.length())));							
                                            } else 	if(value.startsWith(RELATED_OBJECT_TYPE)){
                                                    ObjectType type = new ObjectType();
                                                    type.setStereotype(value.substring(RELATED_OBJECT_TYPE.length()));
                                                    ro.setObjectType(type);
                                            }
                                    }
                                    relatedObjectsFromProperties.add(ro);
                            }
                    }
            }

            _logger.exiting(CLS, METHOD_NAME, relatedObjectsFromProperties);
            return relatedObjectsFromProperties;
    }
	

    /**
     * Returns true when any entry contains "flag=" and "permanent" but no "id="; flag=permanent
     * and flag=permanent,type=account give true, while flag=permanent,id=5 gives false because it
     * names one object. A null list gives false.
     */
    protected boolean isSetAllRelatedObjectsPermanent(List<String> relatedObjectProperties) {
            String METHOD_NAME = "isSetAllRelatedObjectsPermanent";
            _logger.entering(CLS, METHOD_NAME, new Object[] {relatedObjectProperties});
            boolean isAllPermanent = false;

            if(relatedObjectProperties != null){
                    for (String relatedObjectProperty : relatedObjectProperties) {
                            if(relatedObjectProperty != null && relatedObjectProperty.contains(RELATED_OBJECT_FLAG) && !relatedObjectProperty.contains(RELATED_OBJECT_ID) 
                                    && relatedObjectProperty.contains("permanent")){
                                    isAllPermanent = true;
                                    break;
                            }
                    }
            }

            _logger.exiting(CLS, METHOD_NAME, isAllPermanent);
            return isAllPermanent;
    }
    
	/**
	* Assigns the folio to the corresponding basket
	* @param folio
	* @param propertiesMap
	*/
	protected void assignToBasket(Folio folio, MultivaluedMap<String, Property> propertiesMap) {
		// The basket stereotype comes from the first createBasket entry, falling back to the
		// localized default when absent or blank; the key is removed from the map.
		Basket basket = new Basket();
		basket.setStereotype(getValueFromMap("createBasket", propertiesMap, DEFAULT_FOLIO_BASKET));
        folio.setBasket(basket);
	}

	/**
	 * create a state object and set the stereotype to the given value
	 * @param folio
	 * @param propertiesMap
	 */
	protected void setState(Folio folio, MultivaluedMap<String, Property> propertiesMap) {
        // No state is set on the folio when createState is absent or blank, since the empty-string
        // default is what the check below detects.
        State state = new State();
        String stateStereotype = getValueFromMap("createState", propertiesMap, "");
        
        if(!stateStereotype.isEmpty()){
            state.setStereotype(stateStereotype);
            folio.setState(state);  
        }
        
	}

	/**
     * Sets the required basic folio data
     * @param entity
     * @param propertiesMap
     * @param tid 
     * @throws DAOException 
     */
	private Folio populateBaseFolioData(AssessmentResultEntity entity, MultivaluedMap<String, Property> propertiesMap, UUID tid) throws DAOException {
		// The folio id equals the assessment result id, the same id that children of this result
		// use as their parent in relationships.
		String METHOD_NAME = "populateBaseFolioData";
		_logger.entering(CLS, METHOD_NAME, new Object[] {entity, propertiesMap});
		
        Folio folio = new Folio();

        // setting the id of this folio
        folio.setId(entity.getAssessmentResultId());
        
        folio.setName(getValueFromMap("createName", propertiesMap, DEFAULT_FOLIO_NAME));
        folio.setDescription(getValueFromMap("createDescription", propertiesMap, DEFAULT_FOLIO_DESC));
        
        GenericType c = new GenericType();
        c.setStereotype(entity.getContext(), StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT);
        folio.setContext(c);
        
        Value v = new Value();
        v.setStereotype(entity.getValue());
        folio.setValue(v);
        
        // set the priority
        String priorityStereotype = getValueFromMap("createPriority", propertiesMap, "");
        // if no priority is defined, do not set anything
        if(!priorityStereotype.isEmpty()){
        	// With a transaction id the lookup runs on that transaction's connection from
        	// TransactionManager; otherwise the DAO uses its own connection.
        	GenericTypePOJO type = tid == null ? GenericTypeDAO.getByStereotype(StereotypeLookupType.FOLIO_PRIORITY_TYPE, priorityStereotype) : 
        		GenericTypeDAO.getByStereotype(TransactionManager.getInstance().getConnection(tid), StereotypeLookupType.FOLIO_PRIORITY_TYPE, priorityStereotype);
        	GenericType priority = null;
        	// When no priority type exists for the stereotype, a GenericType carrying only the
        	// stereotype is used instead of failing.
        	if(type == null){
        		priority = new GenericType();
        		priority.setStereotype(priorityStereotype, StereotypeLookupType.FOLIO_PRIORITY_TYPE);
        	} else {
        		priority = new GenericType(type, StereotypeLookupType.FOLIO_PRIORITY_TYPE);
        	}
            folio.setPriority(priority);
        }

        // set state, if defined
        setState(folio, propertiesMap);
        
        // set the assignee if present
		folio.setAssignee(getValueFromMap("createAssignee", propertiesMap, null));

        // A missing assessment score becomes zero, so the folio score is never null.
        BigDecimal score = (entity.getAssessmentScore() == null) ? new BigDecimal(0) : entity
                        .getAssessmentScore();
        folio.setScore(score);

        // The due timestamp string goes to formatDueTimestamp; absent or unparseable text leaves
        // the due timestamp null.
        String timeStamp = getValueFromMap("createDueTimestamp", propertiesMap, null);

        folio.setDueTimestamp(formatDueTimestamp(timeStamp));
        
        // systemKey is read and removed here, which is why processAllProperties keeps it even when
        // it is not a known property type.
        folio.setKey(getValueFromMap("systemKey", propertiesMap, null));
        _logger.exiting(CLS, METHOD_NAME, folio);
        
        return folio;
	}

	/**
     * Collects the properties from the default action values, the result properties and the relevant action values,
     * which should be used for creating the folio, into one map.
     * 
     * @param resultProperties
     * @param relevantActionValues
     * @param knownPropertyTypes 
     * @param defaultActionValues 
     * @return all properties for the folio, keyed by property type
     */
    private MultivaluedMap<String, Property> processAllProperties(List<ResultProperty> resultProperties,
		List<AssessmentActionValue> relevantActionValues, List<String> knownPropertyTypes, List<AssessmentActionValue> defaultActionValues) {
 	    // Builds three maps keyed by property type: defaults from the trigger action, the result's
 	    // own properties, and the values of the first entity action whose type matches the
 	    // trigger. Action-derived values are passed through format with the result properties;
 	    // result properties are copied as they are.
 	    String METHOD_NAME = "processAllProperties";
 	    _logger.entering(CLS, METHOD_NAME, new Object[] {resultProperties, relevantActionValues});
 	    
 	    MultivaluedMap<String, Property> propertiesMap = new CFMultivaluedMap<String, Property>();
 	    
 	    // add default action values if defined
 	    MultivaluedMap<String, Property> defActionValuePropertiesMap = new CFMultivaluedMap<String, Property>();
 	    for (AssessmentActionValue actionValue : defaultActionValues) {
			defActionValuePropertiesMap.add(actionValue.getType(), propertyFromActionValue(actionValue, resultProperties));
	    }
 	    
 	    MultivaluedMap<String, Property> resultPropertyPropertiesMap = new CFMultivaluedMap<String, Property>();
	    // first copy all result properties
 	   for (ResultProperty resultProperty : resultProperties) {
		   resultPropertyPropertiesMap.add(resultProperty.getPropertyType(), propertyFromResultProperty(resultProperty));
        }
 	    
 	    // find the properties types, which are defined for this action and should be added to this particular folio
         MultivaluedMap<String,Property> actionValuePropertiesMap = new CFMultivaluedMap<String, Property>();
         for (AssessmentActionValue actionValue : relevantActionValues) {
             actionValuePropertiesMap.add(actionValue.getType(), propertyFromActionValue(actionValue, resultProperties));
         }


         // Each type recorded by handleFormatResultProperty is removed from the result-property
         // map unless it is a known folio property type; caseSearchFlag and systemKey are always
         // kept. For example, if type "riskCode" was recorded and is not among the stereotypes
         // from getPropertyTypeStereotypes, the result properties of that type are dropped.
         for (String subPropertyType : substitutionPropertyTypes) {
                 boolean found = false;
                 if(subPropertyType.equals("caseSearchFlag") || subPropertyType.equals("systemKey")){
                         continue;
                 }
                 // a substitution property is only kept in the result properties,
                 // if its type is a known folio property type
                 if(knownPropertyTypes.contains(subPropertyType)){
                         found = true;
                 }
                 if(!found){
                		 resultPropertyPropertiesMap.remove(subPropertyType);
                 }
         }
         
         // Clearing here limits the recorded types to this one merge; a child result processed
         // later starts from an empty list unless new types are recorded.
         substitutionPropertyTypes.clear();
         // add all properties to result
         propertiesMap.putAll(defActionValuePropertiesMap);
         propertiesMap.putAll(resultPropertyPropertiesMap);
         propertiesMap.putAll(actionValuePropertiesMap);
        
         _logger.exiting(CLS, METHOD_NAME, propertiesMap);
         
         return propertiesMap;
     }
    	
    /**
     * 
     * take the values of the properties from the result
     * 
     * @param resultProperty
     *            to be converted
     * @return converted property
     */
    private Property propertyFromResultProperty(ResultProperty resultProperty) {
        // Copies type and value unchanged; the stereotype is resolved under FOLIO_PROPERTY_TYPE.
        String METHOD_NAME = "propertyFromResultProperty";
        _logger.entering(CLS, METHOD_NAME, new Object[] {resultProperty});
        
        Property property = new Property();
        PropertyType type = new PropertyType();
        type.setStereotype(resultProperty.getPropertyType(), StereotypeLookupType.FOLIO_PROPERTY_TYPE);
        property.setType(type);
        property.setValue(resultProperty.getPropertyValue());
        
        _logger.exiting(CLS, METHOD_NAME, property);
        return property;
    }

    /**
     * 
     * take the values of the properties from the action
     * 
     * @param assessmentActionValue
     *            to be converted
     * @param resultProperties
     * @return converted property
     */
    private Property propertyFromActionValue(AssessmentActionValue assessmentActionValue, List<ResultProperty> resultProperties) {
        // Unlike propertyFromResultProperty, this also carries the action value's name and
        // description, and the value is passed through the inherited format method with the result
        // properties before being stored.
        String METHOD_NAME = "propertyFromActionValue";
        _logger.entering(CLS, METHOD_NAME, new Object[] {assessmentActionValue});
        
        Property property = new Property();
        PropertyType type = new PropertyType();
        type.setName(assessmentActionValue.getName());
        type.setDescription(assessmentActionValue.getDescription());
        type.setStereotype(assessmentActionValue.getType(), StereotypeLookupType.FOLIO_PROPERTY_TYPE);
        property.setType(type);
        property.setValue(format(assessmentActionValue.getValue(), resultProperties));
        
        _logger.exiting(CLS, METHOD_NAME, property);
        return property;
    }

    /**
     * collects the action properties of the first action with the type of the trigger action, which should be used, when processing the folio
     * 
     * @param actions
     * @param triggerAction 
     * @return
     */
    private List<AssessmentActionValue> getRelevantActionProperties(List<AssessmentActionPOJO> actions, AssessmentActionPOJO triggerAction) {
        // Returns the values of the first action in the entity's list whose type equals the
        // trigger action's type; later actions of that type are ignored, and a null list gives an
        // empty result.
        String METHOD_NAME = "getRelevantActionProperties";
        _logger.entering(CLS, METHOD_NAME, new Object[] {actions, triggerAction});
        
        String triggerType = triggerAction.getType();
        List<AssessmentActionValue> actionValues = new ArrayList<AssessmentActionValue>();
        if (actions != null) {
        	for (AssessmentActionPOJO action : actions) {
        		if (action.getType().equals(triggerType)) {
        			actionValues.addAll(action.getValues());
        			break;
        		}
            }
        }
        
        _logger.exiting(CLS, METHOD_NAME, actionValues);
        return actionValues;
    }

    /**
     * Add the corresponding relationship for the folio
     * 
     * @param folio
     * @param parentId
     * @param childId 
     */
    private void addRelationship(Folio folio, Long parentId, Long childId, List<Property> relationshipProperties) {
        // The relationship points from the parent folio (source) to the child folio (target) and
        // is stored on the child; a null property list adds no properties.
        String METHOD_NAME = "addRelationship";
        _logger.entering(CLS, METHOD_NAME, new Object[] {folio, parentId, childId, relationshipProperties});
        
        Relationship relationship = new Relationship(); 
        relationship.setSourceFolioId(parentId);
        relationship.setTargetFolioId(childId);
        if(relationshipProperties != null) {
        	for(Property relationshipProperty : relationshipProperties) {
        		relationship.addProperty(relationshipProperty);
        	}
        }
        folio.addRelationship(relationship);
        _logger.exiting(CLS, METHOD_NAME);
    }
    
    /**
     * create list of analysis action values with the default mapping, which should be used during create
     * 
     * @return
     */
    protected List<AssessmentActionValue> setDefaultActionValues(AssessmentActionPOJO triggerAction, List<ResultProperty> resultProperties){
    	// Keeps only the createAssignee, createBasket, createPriority and createState values of
    	// the trigger action. Each kept value is formatted against the root result's properties
    	// and written back into the action value object itself, so the same formatted text is
    	// reused for every folio in the tree.
    	String METHOD_NAME = "setDefaultMappedValues";
        _logger.entering(CLS, METHOD_NAME, new Object[] {triggerAction});
        
        List<AssessmentActionValue> defaultActionValues = new ArrayList<AssessmentActionValue>();
        for (AssessmentActionValue value : triggerAction.getValues()) {
            if (value.getType().equals("createAssignee") 
                || value.getType().equals("createBasket")
                || value.getType().equals("createPriority") 
                || value.getType().equals("createState") 
                ) {
                value.setValue(format(value.getValue(), resultProperties));
                defaultActionValues.add(value);
            }
        }
        _logger.exiting(CLS, METHOD_NAME, defaultActionValues);
        return defaultActionValues;
    }
    
    /**
     * get all folio property type stereotypes
     * @return
     */
    protected ArrayList<String> getPropertyTypeStereotypes() throws DAOException {
        // Loads every folio property type stereotype once per run; processAllProperties uses the
        // list to decide which recorded result property types survive.
        String METHOD_NAME = "getPropertyTypeStereotypes";
        _logger.entering(CLS, METHOD_NAME);

        ArrayList<String> propertyTypeStereotypes = new ArrayList<String>();
        List<GenericTypePOJO> types = GenericTypeDAO.getAll(StereotypeLookupType.FOLIO_PROPERTY_TYPE);
        for (GenericTypePOJO type : types) {
            propertyTypeStereotypes.add(type.getStereotype());
        }
        _logger.exiting(CLS, METHOD_NAME, propertyTypeStereotypes);
        return propertyTypeStereotypes;
    }
    
    /**
     * Simplifies the retrieval of multi-valued property fields to a list.
     * 
     * @param type
     * @param propertiesMap
     * @param defaultValue 
     * @return
     */
    private List<String> getValuesFromMap(String type, MultivaluedMap<String, Property> propertiesMap, String defaultValue) {
		// Removes the key and returns one string per stored property, using defaultValue for null
		// or blank entries; with the null default used for createRelatedObject, blank entries
		// become nulls that the parsers skip. An absent key gives an empty list.
		List<Property> props = propertiesMap.remove(type);
		List<String> values = new ArrayList<String>();
		if(props != null){
			for(Property prop : props){
				values.add(prop == null || prop.getValue().trim().isEmpty() ? defaultValue : prop.getValue());
			}
		}
		return values;
	}
    
    /**
     * Simplifies the retrieval of single-valued property field.
     * If the value is missing or empty a default value can be specified.
     * 
     * @param type
     * @param propertiesMap
     * @param defaultValue 
     * @return
     */
	private String getValueFromMap(String type, MultivaluedMap<String, Property> propertiesMap, String defaultValue) {
		// Removes the whole key and uses only its first property; the default covers an absent
		// key, an empty list, a null property and a blank value. Because the key is removed, extra
		// values of these single-valued fields are discarded rather than turned into folio
		// properties.
		List<Property> props = propertiesMap.remove(type);
		if(props != null && !props.isEmpty()){
			Property prop = props.get(0);
			return prop == null || prop.getValue().trim().isEmpty() ? defaultValue : prop.getValue();
		}
		return defaultValue;
	}
	

    /**
     * Tries to create a timestamp for the timestamp string using several
     * alternative formats.
     * 
     * @param timeStamp
     * @return
     */
    private Timestamp formatDueTimestamp(String timeStamp) {
        // Tries three formats in turn and keeps the first that parses: a plain long as
        // milliseconds since the epoch, the XML form via CFTimestampFormatterAdapter, then the
        // JDBC form yyyy-mm-dd hh:mm:ss[.fffffffff] of Timestamp.valueOf. Failures of the first
        // two are ignored silently and only the last is logged at FINER; null input or no match
        // returns null.
        String METHOD_NAME = "formatDueTimestamp";
        _logger.entering(CLS, METHOD_NAME);
        Timestamp due = null;
        if (timeStamp != null) {

            if (due == null) {
                // try representation as milliseconds since 1970
                // (i.e. Timestamp.getTime())
                try {
                    Long time = Long.valueOf(timeStamp);
                    due = new Timestamp(time);
                } catch (Exception e) {
                }
            }

            if (due == null) {
                // check xml style
                try {
                    CFTimestampFormatterAdapter formatter = new CFTimestampFormatterAdapter();
                    due = formatter.unmarshal(timeStamp);
                } catch (Exception e) {
                }
            }

            if (due == null) {
                // check jdbc style (i.e. Timestamp.toString())
                try {
                    due = Timestamp.valueOf(timeStamp);
                } catch (Exception e) {
                    _logger.logp(Level.FINER, CLS, METHOD_NAME, "Unable to parse due timestamp " + timeStamp);
                }
            }
        }
        _logger.exiting(CLS, METHOD_NAME, due);
        return due;
    }


	protected void sendMessage(List<Folio> folioList, String queueJNDI, Long analysisRunId) throws Exception {
		String METHOD_NAME = "sendMessage";
		_logger.entering(CLS, METHOD_NAME, new Object[] {folioList, queueJNDI, analysisRunId});
		// The whole folio list is marshalled into one XML text under the name Folios before any
		// JMS resource is opened.
		String result = CFXmlObject.marshal(folioList, "Folios");
		Connection connection = null;
		Session session = null;
		MessageProducer producer = null;
		try {
			connection = QueueConnectionManager.createConnection();
			session = QueueConnectionManager.createSession(connection);
			producer = session.createProducer(QueueConnectionManager.getQueue(queueJNDI));

			TextMessage message = session.createTextMessage(result);
			message.setLongProperty("analysisRunId", analysisRunId);

			producer.send(message);

			// The session is committed only after the send succeeds; any exception rolls it back
			// and is rethrown, and the finally block closes producer, session and connection in
			// reverse order of creation.
			QueueConnectionManager.commitSession(session);
		} catch (Exception e) {
			QueueConnectionManager.rollbackSession(session);
			throw e;
		} finally {
			JmsUtils.close(producer);
			JmsUtils.close(session);
			JmsUtils.close(connection);
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

	/**
	 * Overrides a hook of ActionHandler and only records the property type of the property passed
	 * in, for processAllProperties to filter on and then clear.
	 */
	@Override
	protected void handleFormatResultProperty(List<ResultProperty> properties, ResultProperty foundProperty) {
	    substitutionPropertyTypes.add(foundProperty.getPropertyType());		
	}

}
