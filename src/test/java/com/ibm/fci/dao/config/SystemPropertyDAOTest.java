/*
 * Tests SystemPropertyDAO on properties keyed by stereotype. One test runs insert, typed read,
 * duplicate refusal, partial update and delete. The other test checks the null, default and zero
 * results for a stereotype that has no row, and the refusal to update it. The CF.TEST. stereotypes
 * keep these rows apart from real settings, and a passing run deletes its row, so the next run's
 * first insert does not meet the duplicate refusal.
 */
package com.ibm.fci.dao.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

public class SystemPropertyDAOTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	public void createReadUpdateDelete() throws Exception {
		SystemPropertyPOJO sp = new SystemPropertyPOJO();
		sp.setName("Poll interval");
		sp.setValue("250");
		sp.setStereotype("CF.TEST.DaoCorePoll");
		SystemPropertyDAO.insert(null, sp);
		// getAsLong parses the stored text "250" into 250.
		assertEquals(250L, SystemPropertyDAO.getAsLong("CF.TEST.DaoCorePoll"));

		try {
			// The second insert of the same stereotype is refused with DUPLICATE_STEREOTYPE.
			SystemPropertyDAO.insert(null, sp);
			fail();
		} catch (DAOInputException e) {
			assertEquals(CFReason.DUPLICATE_STEREOTYPE, e.getReason());
		}

		// Fields the update leaves null keep their stored values.
		SystemPropertyPOJO update = new SystemPropertyPOJO();
		update.setStereotype("CF.TEST.DaoCorePoll");
		update.setValue("500");
		// Only the stereotype and the value are set. The name is left null and must not overwrite
		// the stored one.
		SystemPropertyDAO.update(update);
		SystemPropertyPOJO stored = SystemPropertyDAO.getSystemPropertyByStereoType("CF.TEST.DaoCorePoll");
		assertEquals("500", stored.getValue());
		assertEquals("Poll interval", stored.getName());

		SystemPropertyDAO.delete(null, "CF.TEST.DaoCorePoll");
		assertNull(SystemPropertyDAO.getSystemPropertyByStereoType("CF.TEST.DaoCorePoll"));
	}

	@Test
	public void missingPropertyGivesTheDefault() throws Exception {
		assertNull(SystemPropertyDAO.getValue("CF.TEST.Missing"));
		assertEquals("dflt", SystemPropertyDAO.getAsString("CF.TEST.Missing", "dflt"));
		// For a missing row, getValue gives null, getAsString falls back to the given default, and
		// getAsLong gives 0.
		assertEquals(0L, SystemPropertyDAO.getAsLong("CF.TEST.Missing"));
		try {
			SystemPropertyPOJO sp = new SystemPropertyPOJO();
			sp.setStereotype("CF.TEST.Missing");
			// Update needs an existing row: an unknown stereotype is refused with OBJECT_NOT_FOUND
			// rather than being inserted.
			SystemPropertyDAO.update(sp);
			fail();
		} catch (DAOInputException e) {
			assertEquals(CFReason.OBJECT_NOT_FOUND, e.getReason());
		}
	}
}
