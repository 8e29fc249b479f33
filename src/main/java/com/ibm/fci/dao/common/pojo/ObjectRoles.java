/*
 * A JAXB-bound wrapper that holds a list of ObjectRoleReference entries, written as repeated
 * objectRoles elements in field order.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectRoles", propOrder = {
    "objectRoles"
})
public class ObjectRoles {
    @XmlElement(name="objectRoles")
    protected List<ObjectRoleReference> objectRoles;

    // Returns null until setObjectRoles or add supplies a list, so callers must check for null.
    public List<ObjectRoleReference> getObjectRoles() {
        return objectRoles;
    }
    public void setObjectRoles(List<ObjectRoleReference> list) {
		this.objectRoles = list;
	}
    
    // The list is created on the first add. After setObjectRoles, entries are appended to the list
    // that was passed in.
    public void add(ObjectRoleReference orr){
    	if(objectRoles==null){
    		objectRoles = new ArrayList<ObjectRoleReference>();
    	}
    	this.objectRoles.add(orr);
    }

}
