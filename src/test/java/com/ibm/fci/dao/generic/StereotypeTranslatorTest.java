/*
 * Contrasts the two stereotype translators inside transactions from TransactionManager. The update
 * translator refuses a stereotype with no row. The create translator adds the row and returns its
 * id, and returns the same id when asked again in the same transaction. After endTransaction the
 * new rows are visible through GenericTypeDAO. A property type created through translateProperty
 * keeps its id and its form.
 */
package com.ibm.fci.dao.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.test.TestEnv;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class StereotypeTranslatorTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	public void updateRefusesAnUnknownStereotypeWhichCreateAdds() throws Exception {
		UUID tid = TransactionManager.getInstance().startTransaction();
		try {
			try {
				// The update translator is given the transaction's connection. On the create
				// translator below, getIdFromStereotype is given the transaction id itself.
				new UpdateStereotypeTranslator().getIdFromStereotype(StereotypeLookupType.PARTY_RELATIONSHIP_TYPE, "tr_partner",
						TransactionManager.getInstance().getConnection(tid));
				fail();
			} catch (DAOInputException e) {
				assertEquals(CFReason.UNKNOWN_STEREOTYPE, e.getReason());
			}
			CreateStereotypeTranslator create = new CreateStereotypeTranslator();
			Long id = create.getIdFromStereotype(StereotypeLookupType.PARTY_RELATIONSHIP_TYPE, "tr_partner", tid);
			// A second call in the same transaction must find the row the first call added, not
			// insert another.
			assertEquals(id, create.getIdFromStereotype(StereotypeLookupType.PARTY_RELATIONSHIP_TYPE, "tr_partner", tid));
		} finally {
			// The transaction ends in finally even when an assertion fails. No step is marked
			// failed, so the new row is expected to be committed.
			TransactionManager.getInstance().endTransaction(tid);
		}
		// The created type takes the stereotype text as its name.
		assertEquals("tr_partner", GenericTypeDAO.getByStereotype(StereotypeLookupType.PARTY_RELATIONSHIP_TYPE, "tr_partner").getName());
	}

	@Test
	public void createdPropertyTypeKeepsItsForm() throws Exception {
		PropertyType type = new PropertyType();
		// The stereotype is set together with the lookup type it belongs to.
		type.setStereotype("tr_count", StereotypeLookupType.PARTY_PROPERTY_TYPE);
		type.setName("Count");
		type.setForm("integer");
		Property property = new Property();
		property.setType(type);
		UUID tid = TransactionManager.getInstance().startTransaction();
		try {
			new CreateStereotypeTranslator().translateProperty(property, StereotypeLookupType.PARTY_PROPERTY_TYPE,
					TransactionManager.getInstance().getConnection(tid));
		} finally {
			TransactionManager.getInstance().endTransaction(tid);
		}
		// translateProperty writes the new id back into the PropertyType it was given. That id
		// must match the stored row, and the stored row must keep the form "integer".
		assertEquals(type.getId(), GenericTypeDAO.getByStereotype(StereotypeLookupType.PARTY_PROPERTY_TYPE, "tr_count").getId());
		assertEquals("integer", GenericTypeDAO.getByID(StereotypeLookupType.PARTY_PROPERTY_TYPE, type.getId()).getForm());
	}
}
