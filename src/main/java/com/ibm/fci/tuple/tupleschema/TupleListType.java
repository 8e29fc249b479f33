package com.ibm.fci.tuple.tupleschema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TupleListType", propOrder = {
    "tList"
})
public class TupleListType {


    // There is no wrapper element: each tuple is written as a repeated t_list element. With field
    // access JAXB sets the field directly, so a document with no t_list elements leaves it null.
    @XmlElement(name = "t_list")
    protected List<TupleType> tList;

    /**
     * Gets the value of the tlist property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TupleType }
     * 
     * 
     * @return
     *     The live list of tuples.
     */
    public List<TupleType> getTList() {
        // Returns the live list, so additions made by callers are marshalled. Never returns null.
        if (tList == null) {
            tList = new ArrayList<TupleType>();
        }
        return this.tList;
    }

    /*
     * toString method
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("TupleListType [tList=");
        // Uses the field, not the getter, so printing never creates the list. Null and empty lists
        // both print as "TupleListType [tList=\n]".
        if ( tList != null){
            for (TupleType tt: tList ){
                 // Each tuple goes on its own tab-indented line. A null element in the list throws
                 // NullPointerException here.
                 sb.append("\n\t").append(tt.toString());
            }
        }
        sb.append("\n]");
        return sb.toString();
    }

}
