/*
 * Holds the three ids that link a logical type to a context, a metadata element and an object
 * type, serialized under snake_case JSON names. Equality and hashing both use exactly these three
 * ids, so instances work as set members or map keys as long as the ids are not changed afterwards.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.common.util.EqualAbstractHelper;

public class LogicalTypeContextReferencePOJO {
	private Long context_id;
	private Long metadata_element_id;
	private Long object_type_id;

    @Override
    @JsonIgnore
	public String toString() {
		StringBuilder sb = new StringBuilder("LogicalTypeContextReferencePOJO [context_id=").append(context_id).append(", metadata_element_id=")
				.append(metadata_element_id).append(", object_type_id=").append(object_type_id).append("]");
		return sb.toString();
	}

	@JsonIgnore
	private boolean equals(LogicalTypeContextReferencePOJO s) {
		if (s != null && EqualAbstractHelper.eq(s.context_id, this.context_id)
				&& EqualAbstractHelper.eq(s.metadata_element_id, this.metadata_element_id)
				&& EqualAbstractHelper.eq(s.object_type_id, this.object_type_id)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mixes the ids with the usual multiplier of 31, a null id counting as 0; with all three null
	 * the result is ((1*31)*31)*31 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((context_id == null) ? 0 : context_id.hashCode());
		result = prime * result + ((metadata_element_id == null) ? 0 : metadata_element_id.hashCode());
		result = prime * result + ((object_type_id == null) ? 0 : object_type_id.hashCode());
		return result;
	}

	@Override
    @JsonIgnore
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without reaching the typed
		// overload.
		if (o instanceof LogicalTypeContextReferencePOJO && equals((LogicalTypeContextReferencePOJO) o)) {
			return true;
		} else {
			return false;
		}
	}

	@JsonProperty("context_id")
	public Long getContext_id() {
		return context_id;
	}

	@JsonProperty("context_id")
	public void setContext_id(Long context_id) {
		this.context_id = context_id;
	}

	@JsonProperty("metadata_element_id")
	public Long getMetadata_element_id() {
		return metadata_element_id;
	}

	@JsonProperty("metadata_element_id")
	public void setMetadata_element_id(Long metadata_element_id) {
		this.metadata_element_id = metadata_element_id;
	}

	@JsonProperty("object_type_id")
	public Long getObject_type_id() {
		return object_type_id;
	}

	@JsonProperty("object_type_id")
	public void setObject_type_id(Long object_type_id) {
		this.object_type_id = object_type_id;
	}

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
}
