package com.ibm.fci.action;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.analysis.message.ResultProperty;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentActionValue;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;

import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class for action handlers
 *
 */
public abstract class ActionHandler
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\n"
            + "Example Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    /**
     * Source class name passed to every entering/exiting trace call in this class.
     */
    private static final String CLS = ActionHandler.class.getName();
    /**
     * Named after the package and protected, so every subclass logs through this one shared
     * logger.
     */
    protected static CFMLogger _logger = CFMLogger.getLogger(ActionHandler.class.getPackage().getName());
    
    /**
     * Runs the action handler
     * 
     * @param runId run id
     * @param result AssessmentResultEntity
     * @param action AssessmentActionPOJO
     * @throws Exception
     */
    public abstract void run(long runId, AssessmentResultEntity result, AssessmentActionPOJO action) throws Exception;
    
    /*
     * This formats the field level of format string
     * ${name} is the token; the text between ${ and } names the property whose value replaces it
     * 
     * @param original string properties are to be placed in.
     * @param properties List of result properties.
     * @return String - the replaced format with values
     */
    protected String format(String original, List<ResultProperty> properties) {
        // A null format is returned as null. The properties list must not be null, because size()
        // is called on it next.
        if (original == null) {
            return original;
        }
        if (properties.size() == 0) { // no props
            return original;
        }
        if (original.indexOf("${", 0) == -1) { // not substitution
            return original;
        }
        // sp is the index of the first character not yet copied into sb.
        int sp = 0;
        StringBuilder sb = new StringBuilder(original.length() + 50);
        while (true) {
            int ix = original.indexOf("${", sp);
            if (ix == -1) {
                sb.append(original.substring(sp));
                break;
            }
            // The search for '}' starts at the "${", so "${}" gives an empty property name. An
            // unclosed "${" stops substitution, and the rest of the text is copied verbatim.
            int ix2 = original.indexOf('}', ix);
            if (ix2 == -1) {
                sb.append(original.substring(sp));
                break;
            }
            sb.append(original.substring(sp, ix));
            // sp moves past the '}' before the lookup, so whether or not the token matches, it is
            // copied once and never scanned again. Example: "Hi ${name}!" with a property of type
            // "name" and value "Bob" gives "Hi Bob!".
            sp = ix2+1;
            String pType = original.substring(ix+2,ix2);
            boolean found = false;
            // The first property whose type matches wins. Later duplicates of that type are
            // ignored.
            for(ResultProperty rp: properties) {
                if(pType.equals(rp.getPropertyType())){
                    found = true;
                    // A null property value is appended as the text "null".
                    sb.append(rp.getPropertyValue());
                    // Called just before the break, so the for-each makes no further next() call.
                    // A subclass may therefore change the list here without ending the loop early.
                    handleFormatResultProperty(properties, rp); // lets subclasses react to the substituted property
                    break;
                }
            }
            if(!found) {
                // Example: "${missing}" with no property of type "missing" stays "${missing}".
                sb.append(original.substring(ix,ix2+1)); //it wasn't found so leave unchanged
            }
        }
        return sb.toString();
    }  

    /**
     * Gets the specific action value from the current action by type and removes it from the list.
     * @param values - the list of action values
     * @param stereotype - The type of value we are searching for
     * @param defaultValue - returned if no value of that type is found
     * @return the appropriate value for the stereotype
     */
    protected String getValue(final List<AssessmentActionValue> values, final String stereotype, String defaultValue) {
        // Removes the first matching entry, so each value is used once. Repeated calls with the
        // same stereotype return later duplicates, then defaultValue. The list must allow removal,
        // and stereotype must not be null.
        final String m = "getValue";
        _logger.entering(CLS, m, stereotype);
        String result = defaultValue;
        for(Iterator<AssessmentActionValue> iter = values.iterator(); iter.hasNext();) {
            AssessmentActionValue value = iter.next();
            if(stereotype.equals(value.getType())) {
                iter.remove();
                result = value.getValue();
                break;
            }
        }
        _logger.exiting(CLS, m, result);
        return result;
    }

    /**
     * Gets the specific result property value by type and removes it from the list.
     * @param properties - the list of result properties
     * @param stereotype - The type of value we are searching for
     * @return the appropriate value for the stereotype, or null if none is found
     */
    protected String getValue(final List<ResultProperty> properties, final String stereotype) {
        // Same removal rule as the other overload, but it returns null when no property has that
        // type.
        final String m = "getValue";
        _logger.entering(CLS, m, stereotype);
        String result = null;
        for(Iterator<ResultProperty> iter = properties.iterator(); iter.hasNext();) {
            ResultProperty value = iter.next();
            if(stereotype.equals(value.getPropertyType())) {
                iter.remove();
                result = value.getPropertyValue();
                break;
            }
        }
        _logger.exiting(CLS, m, result);
        return result;
    }
    
    /**
     * 
     * This allows subclasses to handle special cases that are added to format
     * Invoked after a property value has been substituted
     */
    protected abstract void handleFormatResultProperty(List<ResultProperty> properties, ResultProperty rp);
}
