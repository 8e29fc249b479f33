/*
 * Writes one REFERENCE_KEY row mapping a party to CUST-34 of core_banking, then resolves three
 * keys in one call: the mapped key, the same key under the account object type, and an unknown
 * key. The result is checked by position, so resolve must return one entry per input, in input
 * order, and keep the input fields.
 */
package com.ibm.fci.dao.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.fci.dao.common.pojo.RemoteKeyReference;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Remote keys (remote system, remote key, object type) resolve to the local object ids of
 * CFFACT.REFERENCE_KEY; an unmapped key comes back without an object id.
 */
public class RemoteKeyReferenceDAOTest {

	/**
	 * Builds an input key with the object type given as a stereotype string and no object id.
	 */
	private static RemoteKeyReference key(long systemId, String remoteKey, String type) {
		RemoteKeyReference rk = new RemoteKeyReference();
		rk.setSystemId(systemId);
		rk.setRemoteKey(remoteKey);
		rk.setObjectType(type);
		return rk;
	}

	@Test
	public void resolvesRemoteKeys() throws Exception {
		long system = FactTestData.systemId("core_banking");
		long party = FactTestData.party(true, "legal:Rita Remote");
		FactTestData.insert("INSERT INTO CFFACT.REFERENCE_KEY (OBJECT_ID, SYSTEM_ID, OBJECT_TYPE_ID, REMOTE_KEY) "
				+ "SELECT ?, ?, OBJECT_TYPE_ID, 'CUST-34' FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = 'party'", party, system);

		List<RemoteKeyReference> resolved = RemoteKeyReferenceDAO.resolve(Arrays.asList(key(system, "CUST-34", "party"),
				key(system, "CUST-34", "account"), key(system, "UNKNOWN", "party")));

		assertEquals(3, resolved.size());
		assertEquals(Long.valueOf(party), resolved.get(0).getObjectId());
		assertEquals("party", resolved.get(0).getObjectType());
		// Same system and remote key, but object type account: the mapping counts for one object
		// type only, so there is no id.
		assertNull(resolved.get(1).getObjectId());
		assertNull(resolved.get(2).getObjectId());
		assertEquals("UNKNOWN", resolved.get(2).getRemoteKey());
	}
}
