/*
 * Checks the read side of the reference fact resource against a live test environment. The test
 * first builds a logical object over the reference fact table and stores a one-fact set bound to
 * it. It then reads that fact back by id, set, type, logical object and dimension, and checks that
 * unknown keys give 404. Every later lookup depends on the set stored at the start, so the steps
 * must stay in this order.
 */
package com.ibm.fci.rest.referenceFact.resources;

import static com.ibm.fci.rest.referenceFact.resources.ReferenceFactSetResourceTest.read;
import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementLitePOJO;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceDimension;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFact;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSet;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSetRequest;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSetResponse;
import com.ibm.fci.rest.logicalobject.resources.LogicalObjectService;
import com.ibm.fci.test.TestEnv;

import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * Reference facts and dimensions, through ReferenceFactResource.
 */
public class ReferenceFactResourceTest {

	@Test
	@SuppressWarnings("unchecked")
	public void factsAndDimensions() throws Exception {
		TestEnv.init();
		// a logical object over the reference facts table (the CF database's metadata includes CFREFFACT)
		new LogicalObjectService().createMetaDataElements(-1L);
		String lo = new LogicalObjectService().createUpdateLogicalObjectDefinition("logical_ui", "", "{\"logicalObjectName\":\"ExchangeRate\","
				+ "\"tableName\":\"CFREFFACT.REFERENCE_FACT\",\"tableKeyId\":\"REFERENCE_FACT_ID\",\"definition\":{\"columns\":["
				+ "{\"logicalField\":\"OBJECT_ID\",\"physicalField\":\"REFERENCE_FACT_ID\",\"prominence\":1},{\"logicalField\":\"RATE\",\"physicalField\":\"VALUE\",\"prominence\":1}]}}");
		// Cuts the id out of the returned JSON text: from just past the six characters of "id":"
		// up to the next quote, so {"id":"42",...} yields 42.
		Long loId = Long.valueOf(lo.substring(lo.indexOf("\"id\":\"") + 6, lo.indexOf('"', lo.indexOf("\"id\":\"") + 6)));

		ReferenceFactSetRequest request = read("{\"name\":\"Rates\",\"stereotype\":\"rates_2018\",\"metadataElementId\":" + loId + ",\"facts\":["
				+ "{\"stereotype\":\"usd_eur\",\"type\":\"exchange_rate\",\"value\":\"0.87\",\"dimensions\":[{\"stereotype\":\"currency_usd\"},{\"stereotype\":\"currency_eur\"}]}]}",
				ReferenceFactSetRequest.class);
		// The response wraps the stored set, whose facts now carry database ids.
		ReferenceFactSet set = ((ReferenceFactSetResponse) new ReferenceFactSetResource().postReferenceFactSet(request).getEntity()).getReferenceFactSet();
		Long factId = set.getFacts().get(0).getId();

		ReferenceFactResource facts = new ReferenceFactResource();
		ReferenceFact fact = (ReferenceFact) facts.getReferenceFact(factId).getEntity();
		assertEquals("0.87", fact.getValue());
		// Lookup by id is expected to return the fact without its dimensions, while lookup by set
		// below returns both of them.
		assertTrue(fact.getDimensions().isEmpty());
		List<ReferenceFact> bySet = (List<ReferenceFact>) facts.getReferenceFactsBySet("rates_2018").getEntity();
		assertEquals(2, bySet.get(0).getDimensions().size());
		// The type lookup must return the stored fact first, so no other exchange_rate fact may
		// come before it in the test data.
		assertEquals(factId, ((List<ReferenceFact>) facts.getReferenceFactsByType("exchange_rate").getEntity()).get(0).getId());

		List<GenericTypePOJO> sets = (List<GenericTypePOJO>) facts.getReferenceFactSets(loId).getEntity();
		assertEquals("rates_2018", sets.get(0).getStereotype());
		// Only a lower bound is checked, because the type list also holds types that exist outside
		// this test.
		assertTrue(((List<GenericTypePOJO>) facts.getReferenceFactTypes(null).getEntity()).size() >= 3);
		Collection<MetadataElementLitePOJO> los = (Collection<MetadataElementLitePOJO>) facts.getReferenceLogicalObjects().getEntity();
		// The first logical object returned must be the ExchangeRate object created above.
		assertEquals("ExchangeRate", los.iterator().next().getName());

		ReferenceDimension usd = (ReferenceDimension) facts.getReferenceDimensionStereotype("currency_usd").getEntity();
		assertEquals("currency", usd.getType());
		// The dimension name is not part of the request, so it must come from dimension data that
		// already exists for currency_usd.
		assertEquals("US dollar", ((ReferenceDimension) facts.getReferenceDimension(usd.getId()).getEntity()).getName());
		// Looking dimensions up by type stereotype and by type id must both find the same two
		// currency dimensions.
		assertEquals(2, ((List<ReferenceDimension>) facts.getReferenceDimensionsByTypeStereotype("currency").getEntity()).size());
		assertEquals(2, ((List<ReferenceDimension>) facts.getReferenceDimensionsByType(usd.getTypeId()).getEntity()).size());

		// Each unknown id or stereotype must end in 404 rather than an empty result.
		assertEquals(404, status(() -> facts.getReferenceFact(-1L)));
		assertEquals(404, status(() -> facts.getReferenceFactsBySet("no_such_set")));
		assertEquals(404, status(() -> facts.getReferenceDimensionStereotype("no_such_value")));
		assertEquals(404, status(() -> facts.getReferenceDimensionsByType(-1L)));
	}
}
