package com.ibm.fci.spss.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}params" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "params"
})
@XmlRootElement(name = "job-params")
public class JobParams {

    // Left null until getParams is first called or a list is set, so read it through getParams
    // rather than the field.
    @XmlElement(required = true)
    protected List<Params> params;

    /**
     * Gets the value of the params property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParams().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Params }
     *
     *
     */
    public List<Params> getParams() {
        // Created on first read, so a new or empty instance still yields a usable list. The list
        // returned is the stored one, so additions change what gets marshalled.
        if (params == null) {
            params = new ArrayList<Params>();
        }
        return this.params;
    }

    // Stores the caller's list as is, including null. A later getParams call replaces null with a
    // new empty list.
    public void setParams(List<Params> _params) {
        this.params = _params;
    }


}
