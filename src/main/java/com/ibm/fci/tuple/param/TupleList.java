package com.ibm.fci.tuple.param;

import com.ibm.fci.tuple.tupleschema.TupleListType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "tupleList"
})
@XmlRootElement(name = "tuple_list")
public class TupleList {


    // The child element has the same name as the root, so documents nest a tuple_list element
    // inside tuple_list.
    @XmlElement(name = "tuple_list", required = true)
    protected TupleListType tupleList;


    /**
     * Gets the value of the tupleList property.
     * 
     * @return
     *     possible object is
     *     {@link TupleListType }
     *     
     */
    public TupleListType getTupleList() {
        // Creates an empty list so callers never get null. Reading therefore changes state:
        // toString and marshalling afterwards see an empty list instead of none.
        if (tupleList == null) {
            tupleList = new TupleListType();
        }

        return tupleList;
    }

    /**
     * Sets the value of the tupleList property.
     * 
     * @param value
     *     allowed object is
     *     {@link TupleListType }
     *     
     */
    public void setTupleList(TupleListType value) {
        this.tupleList = value;
    }

    /*
     * toString method
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("TupleList:");
        // Uses the field rather than the getter, so printing never creates the list.
        if (tupleList != null) {
        	sb.append(tupleList + "\n");
        }
        return sb.toString();

    }



}
