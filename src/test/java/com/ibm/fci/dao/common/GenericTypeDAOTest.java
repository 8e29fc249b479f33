/*
 * Checks GenericTypeDAO against the type rows already in the test database: lookup by stereotype
 * and by id, the full list of one lookup type, the additional-data column and the form of a
 * delegated property type, null for unknown keys, and the refusal to delete from a table that
 * cannot be modified. No test writes a row, so the order the tests run in does not matter.
 */
package com.ibm.fci.dao.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

public class GenericTypeDAOTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	public void looksUpByStereotypeAndById() throws Exception {
		GenericTypePOJO female = GenericTypeDAO.getByStereotype(StereotypeLookupType.GENDER, "female");
		assertEquals("Female", female.getName());
		// Round trip: the id found by stereotype must lead back to the same stereotype through
		// getByID.
		assertEquals("female", GenericTypeDAO.getByID(StereotypeLookupType.GENDER, female.getId()).getStereotype());
		// The test data holds exactly three GENDER rows, so adding a gender there breaks this
		// count.
		assertEquals(3, GenericTypeDAO.getAll(StereotypeLookupType.GENDER).size());
		// The additional column of the type is read as additional data.
		assertEquals("1", GenericTypeDAO.getByStereotype(StereotypeLookupType.OBJECT_TYPE, "party").getAdditionalData());
		// A type with a delegator is read by it: property types come with their form.
		assertEquals("boolean", GenericTypeDAO.getByStereotype(StereotypeLookupType.PARTY_PROPERTY_TYPE, "past_suspected_fraud").getForm());
	}

	@Test
	public void unknownStereotypeOrIdIsNull() throws Exception {
		assertNull(GenericTypeDAO.getByStereotype(StereotypeLookupType.GENDER, "no_such_gender"));
		// No row has the id -5, so getByID must return null rather than throw.
		assertNull(GenericTypeDAO.getByID(StereotypeLookupType.GENDER, -5L));
	}

	@Test
	public void deleteRefusesTablesThatAreNotModifiable() throws Exception {
		GenericTypePOJO party = GenericTypeDAO.getByStereotype(StereotypeLookupType.OBJECT_TYPE, "party");
		try {
			// The connection argument is null. If the code reaches fail(), the delete was
			// accepted.
			GenericTypeDAO.delete(null, StereotypeLookupType.OBJECT_TYPE, party.getId());
			fail();
		} catch (DAOInputException e) {
			assertEquals(CFReason.TABLE_NOT_MODIFIABLE, e.getReason());
		}
	}
}
