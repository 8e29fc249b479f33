/*
 * Flat summary of a metadata element for JSON. copy fills it from a full MetadataElementPOJO,
 * turning the nested datatype, type and focal element into a stereotype string or an id, and the
 * child list into a has_children flag. Equality and hashing cover the identifying and ordering
 * fields but not the cardinalities or scale.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.EqualAbstractHelper;

public class MetadataElementLitePOJO extends EqualAbstractHelper
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Insight Suite PID 5900-A0H\n\nAcme Insight Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	private Long metadata_element_id = null;
	private String name = null;
	private String qualified_identifier = null;
	private String datatype = null;
	private Integer sequence_band = null;
	private Integer sequence = null;
	private Long focal_element_id = null;
	private String stereotype = null;
	/**
	 * Set by copy from whether the full element has any children; the children themselves are not
	 * carried over.
	 */
	private boolean has_children = false;
	/**
	 * min_cardinality, max_cardinality and scale change only through their setters: copy leaves
	 * them alone, and equals and hashCode ignore them.
	 */
	private Integer min_cardinality = null;
	private Long max_cardinality = null;
    private Integer scale = null;
	private boolean read_only = false;
		
	
	@Override
	@JsonIgnore
	public int hashCode()
	{
		// XORs the non-null fields and adds 1 for each true flag, so the additions come before the
		// sequence values are mixed in. With id 7, both flags true and everything else null, the
		// result is 7 + 1 + 1 = 9. name and qualified_identifier are left out here, though equals
		// compares them.
		int h = 0;
		if ( metadata_element_id != null ) {
			h ^= metadata_element_id.intValue();
		}
		if ( datatype != null) {
			h ^= datatype.hashCode();
		}
		if ( focal_element_id != null) {
			h ^= focal_element_id.intValue();
		}
		if ( stereotype != null) {
			h ^= stereotype.hashCode();
		}
		if ( has_children) {
			h += 1;
		}
		if ( read_only ) {
			h += 1;
		}
		if ( sequence_band != null) {
			h ^= sequence_band;
		}
		if ( sequence != null) {
			h ^= sequence;
		}
		return h;
	}
	
	@JsonIgnore
	public boolean equals( MetadataElementLitePOJO mele )
	{
		// The identity check returns early for the same instance; otherwise every field except the
		// cardinalities and scale must match.
		return mele == this ||
				( eq( mele.datatype, this.datatype ) &&
				  eq( mele.metadata_element_id, this.metadata_element_id ) &&
				  eq( mele.name, this.name ) &&
				  eq( mele.qualified_identifier, this.qualified_identifier ) &&
                  eq( mele.sequence_band, this.sequence_band ) &&
                  eq( mele.sequence, this.sequence ) &&
				  eq( mele.focal_element_id, this.focal_element_id ) &&
				  eq( mele.stereotype, this.stereotype ) &&
					mele.has_children == this.has_children &&
					mele.read_only == this.read_only);
	}
	
	@Override
	@JsonIgnore
	public boolean equals( java.lang.Object otherObject )
	{
		if ( otherObject instanceof MetadataElementLitePOJO &&
				equals(( MetadataElementLitePOJO )otherObject))
		{
			return true;
		}
		return false;

	}
	
	/**
	 * meta's element type and its children collection are read without a null check, so both must
	 * be present.
	 */
	@JsonIgnore
	public void copy( MetadataElementPOJO meta )
	{
		// When meta has no datatype or no focal element, the earlier datatype or focal_element_id
		// of this object is kept, not cleared; reusing one object for several copies can therefore
		// carry old values over.
		if ( meta.getMetadata_element_datatype() != null ) {
			setDatatype( meta.getMetadata_element_datatype().getStereotype() );
		}
		setId( meta.getMetadata_element_id() );
		setName( meta.getName() );
		setQualified_identifier( meta.getQualified_identifier() );
        setSequence_band( meta.getSequence_band() );
        setSequence( meta.getSequence() );
		if ( meta.getFocal_element() != null ) {
			setFocal_element_id( meta.getFocal_element().getMetadata_element_id() );
		}
		setStereotype( meta.getMetadata_element_type().getStereotype() );
		setHas_children( (meta.getChildren().size() > 0) );
		setRead_only( meta.isRead_only() );
	}
	
	
	/******************
	 * setter and getters...
	 */
		
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() { return metadata_element_id; }
	/**
	 * Together with getId, maps metadata_element_id to the JSON property id, with the CFId
	 * converters in both directions.
	 */
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setId( Long id ) { metadata_element_id = id; }

	public String getName() { return name; }
	public void setName( String name ) { this.name = name; }
	
	public String getQualified_identifier() { return qualified_identifier; }
	public void setQualified_identifier( String qualified_identifier ) { this.qualified_identifier = qualified_identifier; }
	
	public String getStereotype() { return stereotype; }
	public void setStereotype( String stereotype ) { this.stereotype = stereotype; }
	
	public String getDatatype() { return datatype; }
	public void setDatatype( String datatype ) { this.datatype = datatype; }

	public Integer getSequence_band() { return sequence_band; }
	public void setSequence_band( Integer sequence_band ) { this.sequence_band = sequence_band; }

	public Integer getSequence() { return sequence; }
	public void setSequence( Integer sequence ) { this.sequence = sequence; }

	
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getFocal_element_id() { return focal_element_id; }
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setFocal_element_id( Long focal_element_id ) { this.focal_element_id = focal_element_id; }

	public void setHas_children( boolean hasChildren ) { this.has_children = hasChildren; }
	public boolean getHas_children() { return has_children; }
		
	public Integer getMin_cardinality() { return min_cardinality; }
	public void setMin_cardinality( Integer min_cardinality ) { this.min_cardinality = min_cardinality; }

	@JsonSerialize(using = CFIdSerializer.class)
	public Long getMax_cardinality() { return max_cardinality; }
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setMax_cardinality( Long max_cardinality ) { this.max_cardinality = max_cardinality; }

	public Integer getScale() { return scale; }
	public void setScale( Integer scale ) { this.scale = scale; }

	public boolean isRead_only() { return read_only; }
	public void setRead_only( boolean read_only ) { this.read_only = read_only; }
}
