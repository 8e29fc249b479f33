package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element name is derived from the class name: resultFolioList.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultFolioList", propOrder = { "folio" })
public class ResultFolioList {
	/**
	 * List of folios for the group
	 */
	protected List<ResultFolio> folio;

	/**
	 * Gets the value of the folio property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the folio property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getFolio().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ResultFolio }
	 */
	public List<ResultFolio> getFolio() {
		// Returns null, not an empty list, until add is called or a folio is unmarshalled. Callers
		// must check for null before iterating, or use add.
		return this.folio;
	}

	/**
	 * Adds a folio, creating the list on first use.
	 * 
	 * @param resultFolio
	 *            the folio to add
	 */
	public void add(ResultFolio resultFolio) {
		if ( folio == null ) {
			folio = new ArrayList<ResultFolio>();
		}
		folio.add( resultFolio );
	}

}
