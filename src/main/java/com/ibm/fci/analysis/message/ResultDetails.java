package com.ibm.fci.analysis.message;

import com.ibm.fci.dao.common.pojo.ObjectRef;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order: result objects, then object refs, then result properties.
 * None of the lists has a setter, so callers add items through the getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultDetails", propOrder = { "resultObjects", "objectRefs", "resultProperties" })
public class ResultDetails {
    protected List<XmlReference> resultObjects;
    protected List<ObjectRef> objectRefs;
    protected List<ResultProperty> resultProperties;

	/**
     * Gets the value of the resultObjects property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the resultObjects property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getResultObjects().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link XmlReference }
     */
    public List<XmlReference> getResultObjects() {
        // Created on first access, so this getter never returns null. An empty list marshals the
        // same as an absent one.
        if (resultObjects == null) {
            resultObjects = new ArrayList<XmlReference>();
        }
        return this.resultObjects;
    }

    public List<ResultProperty> getResultProperties() {
        // Same lazy creation as getResultObjects.
        if (resultProperties == null) {
            resultProperties = new ArrayList<ResultProperty>();
        }
        return resultProperties;
    }

    public List<ObjectRef> getObjectRefs() {
        // Same lazy creation as getResultObjects.
        if (this.objectRefs == null) {
            this.objectRefs = new ArrayList<>();
        }

        return this.objectRefs;
    }
}
