package com.ibm.fci.rest.fact.resources;

import static org.junit.Assert.assertTrue;

import com.ibm.fci.test.TestEnv;

import org.junit.Test;

/**
 * The fact type lookups answer the type code tables as JSON arrays of type entries.
 */
public class FactTypesResourcesTest {

	@Test
	public void typeLookups() throws Exception {
		TestEnv.init();
		String accounts = new AccountTypesResource().getAccountTypes();
		assertTrue(accounts, accounts.startsWith("[") && accounts.contains("\"stereotype\":\"checking\""));
		assertTrue(new EventTypesResource().getEventTypes().contains("\"stereotype\":\"claim\""));
		assertTrue(new PhysObjTypesResource().getPhysObjTypes().contains("\"stereotype\":\"vehicle\""));
		assertTrue(new TransactionTypesResource().getTransactionTypes().contains("\"stereotype\":\"wire\""));
	}
}
