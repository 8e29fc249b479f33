/*
 * Gives two parties the same resolved entity reference, E-39 with score 90, and checks that
 * EntityDAO finds the entity for one party and the other member for it. It then writes ISII rows:
 * one data-source account per party and a relation between the two entities with confidences 70
 * and 85. Against these rows it checks the source, entity and local-party lookups of
 * ImplicitRelatedEntityDAO and the minimum score applied to related entities.
 */
package com.ibm.fci.dao.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.entity.pojo.ImplicitRelatedEntities;
import com.ibm.fci.dao.entity.pojo.ResolvedEntity;

import java.util.List;

import org.junit.Test;

/**
 * Data side: resolved entities (CFFACT.RESOLVED_ENTITY_REF) of a party and the other member
 * of its entity; the party's Identity Insight entity (ISII tables, jdbc/isii) and the parties
 * implicitly related to it above a minimum score.
 */
public class EntityDAOTest {

	@Test
	public void resolvedAndRelatedEntities() throws Exception {
		long p = FactTestData.party(true, "legal:Eve Entity");
		long q = FactTestData.party(true, "legal:Eve Entitie");
		// Both parties get the same reference, so entity E-39 has two members and
		// getByEntityRefAndNotObj has another object to return.
		for (long id : new long[] { p, q }) {
			FactTestData.insert("INSERT INTO CFFACT.RESOLVED_ENTITY_REF (ENTITY_REFERENCE, OBJECT_TYPE_ID, OBJECT_ID, SYSTEM_TYPE_ID, SCORE) "
					+ "SELECT 'E-39', O.OBJECT_TYPE_ID, ?, S.SYSTEM_TYPE_ID, 90 FROM CFFACT.OBJECT_TYPE O, CFFACT.SYSTEM_TYPE S "
					+ "WHERE O.STEREOTYPE = 'party' AND S.STEREOTYPE = 'default'", id);
		}
		List<ResolvedEntity> entities = EntityDAO.getByObjectRef(p, ObjectType.PARTY);
		assertEquals(1, entities.size());
		assertEquals("E-39", entities.get(0).getEntityReference());
		assertEquals(90, entities.get(0).getScore());
		assertEquals(Long.valueOf(q), EntityDAO.getByEntityRefAndNotObj("E-39", p, ObjectType.PARTY).getEntityObject().getObjectID());

		// Entity ids are derived from the distinct party ids, so the two entities differ from each
		// other and from run to run. For example, party 12 gives entity 390012.
		long e1 = 390000 + p;
		long e2 = 390000 + q;
		// Each account text is the party id plus "-1" under data source 1. The DSRC_REF values are
		// CUST-39 and CUST-40.
		FactTestData.insert("INSERT INTO ISII.DSRC_ACCT (ENTITY_ID, DSRC_ID, DSRC_ACCT, DSRC_REF) VALUES (?, 1, ?, 'CUST-39')", e1, p + "-1");
		FactTestData.insert("INSERT INTO ISII.DSRC_ACCT (ENTITY_ID, DSRC_ID, DSRC_ACCT, DSRC_REF) VALUES (?, 1, ?, 'CUST-40')", e2, q + "-1");
		FactTestData.insert("INSERT INTO ISII.SEP_RELATIONS (RELATION_ID, ENTITY_ID, RELTO_ID, LIKE_CONF, REL_CONF) VALUES (?, ?, ?, 70, 85)", e1, e1, e2);

		Long source = ImplicitRelatedEntityDAO.getISIISourceId("FCI");
		// The FCI source resolves to 1, the DSRC_ID used in the rows above.
		assertEquals(Long.valueOf(1), source);
		assertEquals(Long.valueOf(e1), ImplicitRelatedEntityDAO.getISIIEntityId(p + "-1", "CUST-39", source));
		// The account text is right but the reference is CUST-00, so no entity matches. Both
		// values must agree.
		assertNull(ImplicitRelatedEntityDAO.getISIIEntityId(p + "-1", "CUST-00", source));
		// The test expects party q back from entity e2, whose only account text is q + "-1".
		assertEquals(Long.valueOf(q), ImplicitRelatedEntityDAO.getLocalPartyId(e2));

		// The relation carries 70 and 85. A minimum of 80 keeps it and a minimum of 90 drops it,
		// so the value compared with the minimum is the REL_CONF of 85, not the LIKE_CONF of 70.
		ImplicitRelatedEntities related = ImplicitRelatedEntityDAO.getRelatedEntities(e1, 80L, source);
		assertEquals(1, related.getRelatedEntities().size());
		assertEquals(Long.valueOf(q), related.getRelatedEntities().get(0).getRelatedPartyId());
		assertTrue(ImplicitRelatedEntityDAO.getRelatedEntities(e1, 90L, source).getRelatedEntities().isEmpty());
	}
}
