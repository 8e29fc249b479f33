/*
 * Gathers, for one object identified by a remote key and an object id, its explicit and implicit
 * relationships. Each relationship that is added is copied into a private wrapper that also
 * carries a RemoteKeyReference, so the pair stays together in one list entry. Both lists are
 * created lazily by their getter or add method. toString hands the whole object to
 * RestUtil.toJson.
 */
package com.ibm.fci.dao.entity.pojo;

import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.TypedObjectReference;
import com.ibm.fci.rest.RestUtil;

import java.util.ArrayList;
import java.util.List;

public class RelatedEntities {

	/**
	 * Copies the object reference, reference type and source from the given reference, so later
	 * reassignment of those fields on the original does not reach this wrapper.
	 */
	private class ExplicitRelatedRef extends TypedObjectReference {
		protected RemoteKeyReference remoteReference;

		public ExplicitRelatedRef(TypedObjectReference ref) {

			setObjectReference(ref.getObjectReference());
			setReferenceType(ref.getReferenceType());
			setSource(ref.getSource());
		}

		public RemoteKeyReference getRemoteReference() {
			return remoteReference;
		}

		public void setRemoteReference(RemoteKeyReference ref) {
			this.remoteReference = ref;
		}
	}

	/**
	 * Copies all seven values of the given entity into this wrapper, so the original entity is not
	 * held after construction.
	 */
	private class ImplicitRelatedRef extends ImplicitRelatedEntity {
		protected RemoteKeyReference remoteReference;

		public ImplicitRelatedRef(ImplicitRelatedEntity entity) {
			setId(entity.getId());
			setEntityId(entity.getEntityId());
			setRelatedToId(entity.getRelatedToId());
			setRelatedPartyId(entity.getRelatedPartyId());
			setRelatedScore(entity.getRelatedScore());
			setLikeScore(entity.getLikeScore());
			setMatchRule(entity.getMatchRule());
		}

		public RemoteKeyReference getRemoteReference() {
			return remoteReference;
		}

		public void setRemoteReference(RemoteKeyReference ref) {
			this.remoteReference = ref;
		}
	}

	protected String remote_key;
	protected Long object_id;
	protected List<ExplicitRelatedRef> explicitRelationships;
	protected List<ImplicitRelatedRef> implicitRelatedEntities;

	public RelatedEntities() {

	}

	public String getRemoteKey() {

		return remote_key;
	}

	public void setRemoteKey(String value) {
		this.remote_key = value;
	}

	public Long getObjectId() {

		return object_id;
	}

	public void setObjectId(Long value) {
		this.object_id = value;
	}

	/**
	 * Returns the live list, creating it empty on first use, so callers can add to it directly.
	 */
	public List<ExplicitRelatedRef> getExplicitRelatedEntities() {

		if (explicitRelationships == null) {
			explicitRelationships = new ArrayList<ExplicitRelatedRef>();
		}
		return explicitRelationships;
	}

	/**
	 * Each call appends a new wrapper, and no check is made for an entity that was already added.
	 */
	public void addExplicitRelationship(TypedObjectReference entity, RemoteKeyReference ref) {
		if (explicitRelationships == null) {
			explicitRelationships = new ArrayList<ExplicitRelatedRef>();
		}
		ExplicitRelatedRef combinedRef = new ExplicitRelatedRef(entity);
		combinedRef.setRemoteReference(ref);
		explicitRelationships.add(combinedRef);
	}

	public List<ImplicitRelatedRef> getImplicitRelatedEntities() {

		if (implicitRelatedEntities == null) {
			implicitRelatedEntities = new ArrayList<ImplicitRelatedRef>();
		}
		return implicitRelatedEntities;
	}

	/**
	 * As with explicit relationships, every call appends one new combined entry, duplicates
	 * included.
	 */
	public void addImplicitRelationship(ImplicitRelatedEntity entity, RemoteKeyReference ref) {
		if (implicitRelatedEntities == null) {
			implicitRelatedEntities = new ArrayList<ImplicitRelatedRef>();
		}
		ImplicitRelatedRef combinedEntity = new ImplicitRelatedRef(entity);
		combinedEntity.setRemoteReference(ref);
		implicitRelatedEntities.add(combinedEntity);
	}

	@Override
	public String toString() {
		// Both leading arguments are passed as null and only this object is given for conversion.
		return RestUtil.toJson(null, null, this);
	}
}
