/*
 * Adds annotations to a party and reads them back through AnnotationDAO, then checks refusals.
 * validateBusinessObject returns false for a missing object, but throws INVALID_OBJECT_TYPE for a
 * type that is not a business object. An unknown annotation type throws UNKNOWN_STEREOTYPE, and
 * nothing is stored. getAll returns null rather than an empty container when an object has no
 * annotations, and annotations are kept apart by object type as well as id.
 */
package com.ibm.fci.dao.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.pojo.Annotation;
import com.ibm.fci.dao.common.pojo.Annotations;
import com.ibm.fci.dao.utils.DAOInputException;

import org.junit.Test;

/**
 * Annotations are added to and read from an existing business object; unknown objects,
 * non-object types and unknown annotation types are refused.
 */
public class AnnotationDAOTest {

	/**
	 * Wraps one annotation of the given type and text in the container that insert takes.
	 */
	private static Annotations annotations(String type, String text) {
		Annotation a = new Annotation();
		a.setType(type);
		a.setText(text);
		Annotations result = new Annotations();
		result.addAnnotation(a);
		return result;
	}

	@Test
	public void addAndReadAnnotations() throws Exception {
		long party = FactTestData.party(true, "legal:Anna Note");
		assertTrue(AnnotationDAO.validateBusinessObject(ObjectType.PARTY, party));
		assertNull(AnnotationDAO.getAll(ObjectType.PARTY, party));

		Annotations added = annotations("note", "called the customer");
		// insert writes the new id and timestamp back onto the passed annotation.
		AnnotationDAO.insert(added, ObjectType.PARTY, party);
		assertNotNull(added.getAnnotation().get(0).getId());
		assertNotNull(added.getAnnotation().get(0).getTimestamp());

		Annotations read = AnnotationDAO.getAll(ObjectType.PARTY, party);
		assertEquals(1, read.getAnnotation().size());
		assertEquals("note", read.getAnnotation().get(0).getType());
		assertEquals("called the customer", read.getAnnotation().get(0).getText());
		// the annotations of another object type with the same id are apart
		assertNull(AnnotationDAO.getAll(ObjectType.EVENT, party));
	}

	@Test
	public void refusals() throws Exception {
		assertFalse(AnnotationDAO.validateBusinessObject(ObjectType.ACCOUNT, 987654321L));
		try {
			AnnotationDAO.validateBusinessObject(ObjectType.PARTY_TYPE, 1L);
			fail();
		} catch (DAOInputException e) {
			assertEquals(CFReason.INVALID_OBJECT_TYPE, e.getReason());
		}
		long party = FactTestData.party(false, "legal:Annot Ltd");
		try {
			AnnotationDAO.insert(annotations("no_such_type", "x"), ObjectType.PARTY, party);
			fail();
		} catch (DAOInputException e) {
			assertEquals(CFReason.UNKNOWN_STEREOTYPE, e.getReason());
		}
		// The refused insert left no annotation behind for the party.
		assertNull(AnnotationDAO.getAll(ObjectType.PARTY, party));
	}
}
