/*
 * Adapts the generic workflow validator to Basket records. The constructors fill the inherited
 * dao, pojoType and pojoClassName fields and set up a stereotype translator. The overrides read
 * and set a basket's id and read its stereotype, resolve a stereotype to an id through the
 * INBASKET lookup, check the required fields of a new basket and reject a basket whose stereotype
 * equals another's. Every overridden method logs entry and exit through the package logger. The
 * pojoType value "Basket" is put into each error message's arguments, so the message names the
 * kind of object that failed.
 */
package com.ibm.fci.folio.validators;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folios.BasketDAO;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.UUID;

public class WorkflowBasketValidator extends WorkflowBaseValidator<Basket,BasketDAO> {
	
	    // Class Name
	    private static final String CLS = WorkflowBasketValidator.class.getName();
	    // Package Name
	    private static final String PKG = WorkflowBasketValidator.class.getPackage().getName();
	    // Logger
	    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	    // CreateStereotypeTranslator
	    CreateStereotypeTranslator stereotypeTranslator;

	    /**
	     * Default constructor
	     */
	    public WorkflowBasketValidator() {
	        // The default constructor builds its own BasketDAO and translator. The other two
	        // constructors take the DAO, and in the last case also the translator, from the
	        // caller, so the caller's instances are used instead.
	        dao = new BasketDAO();
	        pojoType = "Basket";
	        pojoClassName = Basket.class.getName();
	        stereotypeTranslator = new CreateStereotypeTranslator();
	    }	
	    
	    

	    /**
	     * @param basketDAO
	     */
	    public WorkflowBasketValidator(BasketDAO basketDAO) {
	        this.dao = basketDAO;
	        pojoType = "Basket";
	        pojoClassName = Basket.class.getName();
	        stereotypeTranslator = new CreateStereotypeTranslator();
	    }	

	    /**
	     * @param basketDAO
	     * @param translator
	     */
	    public WorkflowBasketValidator(BasketDAO basketDAO, CreateStereotypeTranslator translator) {
	    	this.dao = basketDAO;
	        pojoType = "Basket";
	        pojoClassName = Basket.class.getName();
	        // Only this constructor takes the translator from the caller; the other two each
	        // create a fresh CreateStereotypeTranslator.
	        stereotypeTranslator = translator;
	    }
	    
	    @Override
	    protected Long getItemId(Basket pojo) {
	        final String METHOD_NAME = "getItemId";
	        _logger.entering(CLS, METHOD_NAME, new Object[] { pojo });
	        Long id = pojo.getId();
	        _logger.exiting(CLS, METHOD_NAME, id);
	        return id;
	    }

	    @Override
	    protected void setItemId(Basket pojo, Long id) {
	        final String METHOD_NAME = "setItemId";
	        _logger.entering(CLS, METHOD_NAME, new Object[] { pojo, id });
	        pojo.setId(id);
	        _logger.exiting(CLS, METHOD_NAME);
	    }

	    @Override
	    protected String getItemStereotype(Basket pojo) {
	        final String METHOD_NAME = "getItemStereotype";
	        _logger.entering(CLS, METHOD_NAME, new Object[] { pojo });
	        String stereotype = pojo.getStereotype();
	        _logger.exiting(CLS, METHOD_NAME, stereotype);
	        return stereotype;
	    }

	    @Override
	    public Long getIdFromStereotype(String stereotype, UUID transactionID) throws DAOException, DAOInputException {
	        final String METHOD_NAME = "getIdFromStereotype";
	        _logger.entering(CLS, METHOD_NAME, new Object[] { stereotype, transactionID });
	        // The INBASKET lookup type tells the shared translator which kind of stereotype to
	        // resolve, and the id it returns is handed back unchanged.
	        Long id = stereotypeTranslator.getIdFromStereotype(StereotypeLookupType.INBASKET, stereotype, transactionID);
	        _logger.exiting(CLS, METHOD_NAME, id);
	        return id;
	    }

	    @Override
	    protected boolean requiredNewItemAttributesSpecified(Basket pojo, boolean throwException, boolean all,
	            UUID transactionID) throws DAOInputException, DAOException {
	        final String METHOD_NAME = "requiredNewItemAttributesSpecified";
	        _logger.entering(CLS, METHOD_NAME, new Object[] { pojo, throwException, all, transactionID });
	        // With throwException set, a missing stereotype is reported before a missing name. A
	        // basket lacking both raises the stereotype error with the arguments
	        // {"stereotype","undefined","Basket"}, and one with both set returns true.
	        if (throwException) {
	            if (pojo.getStereotype() == null) {
	                Object strs[] = {"stereotype","undefined",pojoType};
	                throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, strs);
	            }	            
	            if (pojo.getName() == null) {
	                Object strs[] = {"name","undefined",pojoType};
	                throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, strs);
	            }
	            
	            _logger.exiting(CLS, METHOD_NAME, true);
	            return true;
	        } else {
	            // Without throwException, only the name is tested, whatever all is, and the
	            // stereotype is not looked at: a basket with a name but no stereotype yields true,
	            // and one without a name yields false.
	            boolean retval = false;
	            // name not null?
	            retval = (pojo.getName() != null) ? true : false;
	            // return if attributes are valid
	            _logger.exiting(CLS, METHOD_NAME, retval);
	            return retval;
	        }
	    }

	    @Override
	    public void compareDeep(Basket pojo, Basket compObject) throws DAOInputException {
	        final String METHOD_NAME = "compareDeep";
	        _logger.entering(CLS, METHOD_NAME, new Object[] { pojo, compObject });

	        // check if stereotypes match; if they do
	        if(pojo.getStereotype() != null) {
	            // The comparison runs only when this basket has a stereotype, so a basket without
	            // one never raises the duplicate error. For example, "A" against another basket
	            // holding "A" throws WORKFLOW_MANAGEMENT_DUPLICATE_STEREOTYPE with {"Basket","A"},
	            // while "A" against "B" returns normally.
	            if (pojo.getStereotype().equals(compObject.getStereotype())) {
	                // throw exception
	                Object strs[] = { pojoType, pojo.getStereotype() };
	                throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_DUPLICATE_STEREOTYPE, strs);
	            }	        	
	        }

	        _logger.exiting(CLS, METHOD_NAME);
	        return;
	    }
	    
	    /*********************************************************
	     *
	     * Determine if any attributes other than the
	     * identifier or stereotype are specified.
	     *
	     * @param basket
	     */
	    public boolean nonIdentifyingAttributeSpecified(Basket basket) {
	        final String METHOD_NAME = "nonIdentifyingAttributeSpecified";
	        _logger.entering(CLS, METHOD_NAME, new Object[] { basket });

	        boolean nonIdentifyingAttributeSpecified = false;
	        // Any one of description, members or name being non-null is enough for true. The id
	        // and stereotype are left out, so a basket carrying only those two yields false.
	        if (basket.getDescription() != null || basket.getMembers() != null || 
	        		basket.getName() != null) {
	            nonIdentifyingAttributeSpecified = true;
	        }
	        _logger.exiting(CLS, METHOD_NAME, nonIdentifyingAttributeSpecified);
	        return nonIdentifyingAttributeSpecified;
	    }
	    
}
