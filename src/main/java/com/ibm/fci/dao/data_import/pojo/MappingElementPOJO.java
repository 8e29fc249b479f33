/*
 * Holds one mapping between a source and a target metadata element as a list of stereotyped
 * references, along with its ids, the sql_action and meta_action strings, and the kind of pending
 * user edit. JSON sees the GetView getters and the id and change_type accessors, while mapping_id,
 * the enum accessors and the source/target helpers are hidden from JSON. Once the references are
 * loaded, hydrateWithMetaElement resolves each one against the given source or destination
 * schemas, and only after that do getSrc_element, getDest_element and canCastSrcToDest see
 * elements. Each source/target helper scans references for the first entry whose stereotype is
 * 'source' or 'target', ignoring case.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.EqualAbstractHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MappingElementPOJO extends EqualAbstractHelper
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Insight Suite PID 5900-A0H\n\nAcme Insight Suite, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

	/**
	 * Kept in changeType; setChange_type maps strings onto these names ignoring case, and anything
	 * else becomes none.
	 */
	public static enum ChangeType
	{
		   none						// no change made to the element
		,  add
		,  update
		,  delete
	};
	
	/**
	 * Both accessors are hidden from JSON, so this value is never read from or written to JSON.
	 */
	private Long mapping_id = null;
	/**
	 * Reaches JSON under the name id through getId and setId.
	 */
	private Long mapping_element_id = null;
	private String sql_action = null;
	private String meta_action = null;
	
	private ChangeType changeType = ChangeType.none ;	// indicates the nature of the user's edit to the value
	
	// source and target references; their elements are filled in by hydrateWithMetaElement
	private Collection<MappingElementRef> references = new ArrayList<MappingElementRef>();


	/**
	 * Equality compares the ids, sql_action, meta_action and references. changeType is not compared, so the
	 * same element with a different pending edit still counts as equal. A null argument gives
	 * false.
	 */
	@JsonIgnore
	public boolean equals( MappingElementPOJO mele )
	{
		if ( mele != null
				&& eq( mele.mapping_id, this.mapping_id )
				&& eq( mele.mapping_element_id, this.mapping_element_id )
				&& eq( mele.sql_action, this.sql_action )
				&& eq( mele.meta_action, this.meta_action )
				&& eq( this.references, mele.references ))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean equals( java.lang.Object otherObject )
	{
		// instanceof is false for null, so a null argument returns false before the typed overload
		// runs; any subclass instance is passed on to the typed comparison.
		if ( otherObject instanceof MappingElementPOJO &&
				equals(( MappingElementPOJO )otherObject))
		{
			return true;
		}
		return false;
	}
	
	@JsonIgnore
	public int hashCode()
	{
		// XORs the hash of each non-null field equals compares and leaves out changeType as equals
		// does; Long ids add only their low 32 bits, so a mapping_id of 5 and a mapping_element_id
		// of 5 cancel to 0 before the strings are mixed in.
		int h = 0;
		if ( mapping_id != null )
		{
			h ^= mapping_id.intValue();
		}
		if ( mapping_element_id != null )
		{
			h ^= mapping_element_id.intValue();
		}
		if ( sql_action != null )
		{
			h ^= sql_action.hashCode();
		}
		if ( meta_action != null )
		{
			h ^= meta_action.hashCode();
		}
		// No null check is needed here, because the initializer and setReferences both keep
		// references non-null.
		h ^= references.hashCode();
		return h;
	}
	
	@JsonIgnore
	public Long getMapping_id() { return mapping_id; }
	@JsonIgnore
	public void setMapping_id( Long mapping_id ) { this.mapping_id = mapping_id; }

	/**
	 * Serialized as id in GetView, and the CFId serializer and deserializer convert the value in
	 * each direction.
	 */
	@JsonView({MappingJSONViews.GetView.class})
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() { return mapping_element_id; }
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setId( Long mappingElementId ) { mapping_element_id = mappingElementId; }

	@JsonView({MappingJSONViews.GetView.class})
	public String getSql_action() { return sql_action; }
	public void setSql_action( String sql_action ) { this.sql_action = sql_action; }
	
	
	@JsonView({MappingJSONViews.GetView.class})
	public String getMeta_action() { return meta_action; }
	public void setMeta_action( String meta_action ) { this.meta_action = meta_action; }
	
	
	@JsonView({MappingJSONViews.GetView.class})
	public Collection<MappingElementRef> getReferences() { return references; }
	/**
	 * The given collection is stored as is, not copied, so setSrc_element_id and
	 * setDest_element_id later add into the caller's collection. A null argument becomes a fresh
	 * empty list, so the loops below never meet null.
	 */
	public void setReferences( Collection<MappingElementRef> references ) 
	{ 
		this.references = references;
		if ( references == null )
		{
			this.references = new ArrayList<MappingElementRef>();
		}
	}
	
	@JsonIgnore
	public ChangeType getChangeTypeEnum() { return changeType; }
	@JsonIgnore
	public void setChangeTypeEnum( ChangeType changeType ) { this.changeType = changeType; }
	/**
	 * Exposes the edit kind to JSON as change_type, holding the enum name, for example update.
	 */
	public String getChange_type() { return this.changeType.toString(); }
	public void setChange_type( String value )
	{
		// Matches the enum names ignoring case, so ADD gives add; null or an unknown value such as
		// modify resets to none and does not fail.
		if ( value == null ) { changeType = ChangeType.none; }
		else if ( value.equalsIgnoreCase( ChangeType.add.toString() )) { changeType = ChangeType.add; }
		else if ( value.equalsIgnoreCase( ChangeType.update.toString() )) { changeType = ChangeType.update; }
		else if ( value.equalsIgnoreCase( ChangeType.delete.toString() )) { changeType = ChangeType.delete; }
		else { changeType = ChangeType.none; }
	}
	
	/*
	 * convenience accessor for the element id of the 'target' reference
	 */
	@JsonIgnore
	public Long getDest_element_id()
	{
		// Returns the id of the first reference whose stereotype equals target ignoring case, or
		// null if there is none; any later target reference is never reached.
		for ( MappingElementRef r : references )
		{
			if ( r.getReference_stereotype().equalsIgnoreCase( "target".intern() ))
			{
				return r.getReference_element_id();
			}
		}
		return null;
	}
	/*
	 * convenience accessor for the element id of the 'source' reference
	 */
	@JsonIgnore
	public Long getSrc_element_id()
	{
		// Same first-match scan as getDest_element_id, for the source side.
		for ( MappingElementRef r : references )
		{
			if ( r.getReference_stereotype().equalsIgnoreCase( "source".intern() ))
			{
				return r.getReference_element_id();
			}
		}
		return null;
	}
	
	/*
	 * convenience accessor for the element of the 'target' reference
	 */
	@JsonIgnore
	public MetadataElementPOJO getDest_element()
	{
		// Null both when there is no target reference and when that reference has not yet been
		// hydrated by hydrateWithMetaElement.
		for ( MappingElementRef r : references )
		{
			if ( r.getReference_stereotype().equalsIgnoreCase( "target".intern() ))
			{
				return r.getReference_element();
			}
		}
		return null;
	}
	/*
	 * convenience accessor for the element of the 'source' reference
	 */
	@JsonIgnore
	public MetadataElementPOJO getSrc_element()
	{
		// Same as getDest_element, but for the first source reference.
		for ( MappingElementRef r : references )
		{
			if ( r.getReference_stereotype().equalsIgnoreCase( "source".intern() ))
			{
				return r.getReference_element();
			}
		}
		return null;
	}
	
	/*
	 * modifier for source element
	 */
	@JsonIgnore
	public void setSrc_element_id( Long metadata_element_id )
	{
		// Only the first matching source reference is changed, and its hydrated element stays in
		// place, so getSrc_element keeps returning that element until hydrateWithMetaElement runs
		// again.
		for ( MappingElementRef r : references )
		{
			if ( r.getReference_stereotype().equalsIgnoreCase( "source".intern() ))
			{
				r.setReference_element_id( metadata_element_id );
				return;
			}
		}
		// no 'source' reference yet, so add one with only the element id
		MappingElementRef r = new MappingElementRef();
		r.setReference_stereotype( "source".intern() );
		r.setReference_element_id( metadata_element_id );
		references.add( r );
	}
	
	/*
	 * modifier for destination element
	 */
	@JsonIgnore
	public void setDest_element_id( Long metadata_element_id )
	{
		// Mirrors setSrc_element_id for the target side: update the first target reference, or
		// append a new one.
		for ( MappingElementRef r : references )
		{
			if ( r.getReference_stereotype().equalsIgnoreCase( "target".intern() ))
			{
				r.setReference_element_id( metadata_element_id );
				return;
			}
		}
		// no 'target' reference yet, so add one with only the element id
		MappingElementRef r = new MappingElementRef();
		r.setReference_stereotype( "target".intern() );
		r.setReference_element_id( metadata_element_id );
		references.add( r );
	}
	
	/*
	 * fill in each reference's element by looking up its element id in the
	 * destination schemas ('target') or the source schemas ('source');
	 * references that are not found are left unchanged
	 */
	@JsonIgnore
	public void hydrateWithMetaElement( Collection<MetadataElementPOJO> srcSchemas, Collection<MetadataElementPOJO> destSchemas )
	{
		// Each reference is resolved on its own. Stereotypes other than source or target are
		// skipped, and an element already set is replaced only when a lookup succeeds.
		for ( MappingElementRef ref : this.references )
		{
			if ( ref.getReference_stereotype().equalsIgnoreCase( "target".intern() ))
			{
				// check the destination schemas
				for ( MetadataElementPOJO destSchema : destSchemas )
				{
					// The first destination schema whose findElement returns non-null supplies the
					// element; break keeps later schemas from overriding it.
					MetadataElementPOJO me = destSchema.findElement( ref.getReference_element_id() );
					if ( me != null )
					{
						ref.setReference_element( me );
						break;
					}
				}
			}
			else if ( ref.getReference_stereotype().equalsIgnoreCase( "source".intern() ))
			{
				// check the source schemas
				for ( MetadataElementPOJO srcSchema : srcSchemas )
				{
					MetadataElementPOJO me = srcSchema.findElement( ref.getReference_element_id() );
					if ( me != null )
					{
						ref.setReference_element( me );
						break;
					}
				}
			}
		}
		
	}
	
	/*
	 * can source type be cast to destination type?
	 */
	@JsonIgnore
	public boolean canCastSrcToDest()
	{
		 // Both ends must be hydrated and carry a datatype, otherwise the result is false.
		 MetadataElementPOJO src = getSrc_element();
		 MetadataElementPOJO dest = getDest_element();
		 if ( src != null
				 && src.getMetadata_element_datatype() != null
				 && dest != null
				 && dest.getMetadata_element_datatype() != null )
		 {
			 String srcType = src.getMetadata_element_datatype().getStereotype();
			 String destType = dest.getMetadata_element_datatype().getStereotype();
			 // Equal datatype stereotypes always cast. Otherwise set membership decides: a
			 // DECIMAL_TYPES source with a CHAR_TYPES target gives true, while a source only in
			 // CHAR_TYPES with a target only in NUMERIC_TYPES matches no branch and gives false.
			 if ( srcType.equals( destType ))
			 {
				 return true;
			 }
			 else if (( MetadataElementPOJO.NUMERIC_TYPES.contains( srcType )  || MetadataElementPOJO.DECIMAL_TYPES.contains( srcType ))
					 && MetadataElementPOJO.CHAR_TYPES.contains( destType ))
			 {
				 // Numeric and decimal sources may go to character targets; no branch covers the
				 // opposite direction.
				 return true;
			 }
			 else if ( MetadataElementPOJO.NUMERIC_TYPES.contains( srcType )
					 && ( MetadataElementPOJO.NUMERIC_TYPES.contains( destType )
						  || MetadataElementPOJO.DECIMAL_TYPES.contains( destType )))
			 {
				 return true;
			 }
			 else if (MetadataElementPOJO.DECIMAL_TYPES.contains( srcType )
					 && ( MetadataElementPOJO.NUMERIC_TYPES.contains( destType )
							 || MetadataElementPOJO.DECIMAL_TYPES.contains( destType )))
			 {
				 return true;
			 }
			 else if (MetadataElementPOJO.CHAR_TYPES.contains( srcType )
					 && MetadataElementPOJO.CHAR_TYPES.contains( destType ))
			 {
				 return true;
			 }
			 else if ( MetadataElementPOJO.DATETIME_TYPES.contains( srcType )
					 && MetadataElementPOJO.DATETIME_TYPES.contains( destType ))
			 {
				 // Date-time types cast only among themselves.
				 return true;
			}
		 }
		 return false;
	}
	
}
