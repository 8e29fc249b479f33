package com.ibm.fci.sysprop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.test.TestEnv;

import org.junit.Test;

/**
 * The settings the other parts read from the store, and their fallbacks when a key is missing or
 * its value does not parse.
 */
public class SyspropDataServiceTest {

	@Test
	public void settingsAndFallbacks() throws Exception {
		TestEnv.init();
		SyspropDataService ds = SyspropDataService.singleton();
		Sysprop sysprop = new Sysprop();
		sysprop.stereotype = "CF.TEST.Minutes";
		sysprop.value = " 15 ";
		ds.create(null, null, sysprop, null);
		sysprop.stereotype = "CF.TEST.Text";
		sysprop.value = "abc";
		ds.create(null, null, sysprop, null);

		assertEquals(15, ds.getAsLong("CF.TEST.Minutes"));
		assertEquals("abc", ds.getAsString("CF.TEST.Text", "default"));
		assertEquals("default", ds.getAsString("CF.TEST.Missing", "default"));
		assertEquals(0, ds.getAsInteger("CF.TEST.Text"));
		assertTrue(ds.getAsJsonArray("CF.TEST.Missing").isEmpty());
		assertTrue(ds.getAsJsonObject("CF.TEST.Text").isEmpty());
	}
}
