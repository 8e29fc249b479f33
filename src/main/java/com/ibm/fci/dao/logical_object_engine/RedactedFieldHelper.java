package com.ibm.fci.dao.logical_object_engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fields (metadata element ids) a caller asked for; only these are returned by a read that is
 * given this helper.
 */
public class RedactedFieldHelper {

	private final Set<Long> metadataIds = new HashSet<Long>();

	public void addMetadataId(List<Long> ids) {
		if (ids != null) {
			metadataIds.addAll(ids);
		}
	}

	public boolean isRedacted(Long metadataId) {
		return metadataIds.contains(metadataId);
	}
}
