package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type holding a list of properties.
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "property" })
public class Properties {
	
    // One Property element is written per item. Marking it required does not make an empty or null
    // list fail to marshal.
    @XmlElement(name = "Property", required = true)
    private List<Property> property;

    /**
     * Gets the value of the property property.
     * 
     * <p>
     * Returns null until a list has been set or a property has been added.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Property }
     * 
     * 
     */
    public List<Property> getProperty() {
    	return this.property;
    }
    
    public void setProperty(List<Property> value) {
		this.property = value;
	}
    
    // Creates the list on first add. After setProperty, adds go into the list the caller supplied.
    public void addProperty(Property pp){
    	if(property== null){
    		this.property = new ArrayList<Property>();
    	}
    	this.property.add(pp);
    }

}
