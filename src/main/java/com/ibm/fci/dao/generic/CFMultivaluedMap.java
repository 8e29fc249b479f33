package com.ibm.fci.dao.generic;

import javax.ws.rs.core.MultivaluedHashMap;

/**
 * The query parameters the folio DAOs take: a map from a key to a list of values.
 */
public class CFMultivaluedMap<K, V> extends MultivaluedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public CFMultivaluedMap() {
		super();
	}
}
