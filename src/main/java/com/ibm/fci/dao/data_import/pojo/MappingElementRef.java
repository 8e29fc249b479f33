/*
 * Holds one end of a mapping element: a stereotype string, the id of a metadata element, and the
 * element itself once MappingElementPOJO.hydrateWithMetaElement sets it. Only the stereotype and
 * the id take part in equality, hashing and the GetView JSON.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.EqualAbstractHelper;

public class MappingElementRef extends EqualAbstractHelper
{
	private String reference_stereotype;
	private Long reference_element_id = null;
	private MetadataElementPOJO reference_element = null;
	
	
	/**********************
	 *  equality methods
	 **********************/
	@JsonIgnore
	public boolean equals( MappingElementRef mele )
	{
		// reference_element is not compared, so a hydrated reference and an unhydrated one with
		// the same id and stereotype are equal.
		if ( eq( this.reference_element_id, mele.reference_element_id )
				&& eq( this.reference_stereotype, mele.reference_stereotype ))
		{
			return true;
		}
		return false;
	}
	
	@JsonIgnore
	public boolean equals( java.lang.Object otherObject )
	{
		if ( otherObject instanceof MappingElementRef &&
				equals(( MappingElementRef )otherObject))
		{
			return true;
		}
		return false;
	}
	
	@JsonIgnore
	public int hashCode()
	{
		// XORs the low 32 bits of the id with the stereotype's hash, the same two fields equals
		// compares.
		int h = 0;
		if ( reference_element_id != null )
		{
			h ^= reference_element_id.intValue();
		}
		if ( reference_stereotype != null )
		{
			h ^= reference_stereotype.hashCode();
		}
		return h;
	}
	
	
	@JsonView({MappingJSONViews.GetView.class})
	public String getReference_stereotype() { return reference_stereotype; }
	public void setReference_stereotype( String reference_stereotype ) { this.reference_stereotype = reference_stereotype; }

	@JsonView({MappingJSONViews.GetView.class})
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getReference_element_id() { return reference_element_id; }
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setReference_element_id( Long reference_element_id ) { this.reference_element_id = reference_element_id; }
	
	/**
	 * Protected, so only same-package or subclass code such as hydrateWithMetaElement can set it;
	 * it is hidden from JSON in both directions.
	 */
	@JsonIgnore
	protected void setReference_element( MetadataElementPOJO mele ) { this.reference_element = mele; }
	@JsonIgnore
	public MetadataElementPOJO getReference_element() { return reference_element; }

}
