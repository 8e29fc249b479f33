/*
 * Builds a small network with FactTestData: two parties with the family name Zyxwell and a savings
 * account that one of them holds through an owner account role. Each search is a JSON request read
 * by Jackson into NetworkSearchRequestPOJO and handed to NetworkSearchResultsDAO.getData. A
 * request lists search nodes by id. A node that names another node in sourceid is narrowed to
 * objects linked to that node, by property search, global search or a minimum link count. The
 * tests check totals, paging, sort order and the link fields of a result. The refusals test checks
 * an empty node list, an unknown object type and an unknown match style.
 */
package com.ibm.fci.dao.networksearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchRequestPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultsPOJO;
import com.ibm.fci.dao.utils.DAOInputException;

import org.junit.Test;

/**
 * Network search over the fact store: objects found by global and property search, narrowed
 * through links to other search nodes, sorted and paged; and the link metadata.
 */
public class NetworkSearchResultsDAOTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * getData returns nothing: it fills the results object passed in, which this helper then
	 * returns.
	 */
	private static NetworkSearchResultsPOJO search(String json) throws Exception {
		NetworkSearchResultsPOJO results = new NetworkSearchResultsPOJO();
		NetworkSearchResultsDAO.getData(mapper.readValue(json, NetworkSearchRequestPOJO.class), results);
		return results;
	}

	@Test
	public void searchNetwork() throws Exception {
		long nina = FactTestData.party(true, "legal:Nina Zyxwell");
		long otto = FactTestData.party(true, "legal:Otto Zyxwell");
		long account = FactTestData.insert("INSERT INTO CFFACT.ACCOUNT (NAME, ACCOUNT_TYPE_ID) "
				+ "SELECT 'Zyx joint', ACCOUNT_TYPE_ID FROM CFFACT.ACCOUNT_TYPE WHERE STEREOTYPE = 'savings'");
		FactTestData.insert("INSERT INTO CFFACT.ACCOUNT_ROLE (PARTY_ID, ACCOUNT_ID, AC_ROLE_TYPE_ID) "
				+ "SELECT ?, ?, AC_ROLE_TYPE_ID FROM CFFACT.ACCOUNT_ROLE_TYPE WHERE STEREOTYPE = 'owner'", nina, account);

		// one node: every party whose name holds the words, sorted and paged
		NetworkSearchResultsPOJO byName = search("{\"networksearch\":[{\"id\":\"n1\",\"type\":\"Party\",\"globalsearch\":\"zyxwell\"}],"
				+ "\"order\":{\"field\":\"name\",\"direction\":\"DESC\"},\"pagination\":{\"number\":1,\"offset\":0}}");
		// Two parties match but a page holds one (number 1), so moreDataAvailable is set.
		// Descending name order puts Otto before Nina.
		assertEquals(Long.valueOf(2), byName.getTotalResults());
		assertTrue(byName.getMoreDataAvailable());
		assertEquals(String.valueOf(otto), byName.getResults().get(0).getSourceId());

		// two nodes: the Zyxwell parties that own a savings account
		NetworkSearchResultsPOJO owners = search("{\"networksearch\":[{\"id\":\"p\",\"type\":\"Party\",\"propertysearch\":[{\"name\":\"name\","
				+ "\"style\":\"CONTAINS\",\"values\":[\"zyxwell\"]}]},{\"id\":\"a\",\"type\":\"Account\",\"sourceid\":\"p\","
				+ "\"propertysearch\":[{\"name\":\"type\",\"style\":\"EQUAL_TO\",\"values\":[\"savings\"]}]}]}");
		// Only Nina holds a savings account. The single result describes the link from party p to
		// account a, with the role type as the link type.
		assertEquals(Long.valueOf(1), owners.getTotalResults());
		NetworkSearchResultPOJO link = owners.getResults().get(0);
		assertEquals(String.valueOf(nina), link.getSourceId());
		assertEquals("Account", link.getTargetType());
		assertEquals(String.valueOf(account), link.getTargetId());
		assertEquals("owner", link.getLinkType());

		// at least two accounts: none
		assertEquals(Long.valueOf(0), search("{\"networksearch\":[{\"id\":\"p\",\"type\":\"Party\",\"globalsearch\":\"zyxwell\"},"
				+ "{\"id\":\"a\",\"type\":\"Account\",\"sourceid\":\"p\",\"count\":{\"min\":2}}]}").getTotalResults());
		// Type Any searches across object types. The words "zyx joint" find the account by its
		// name.
		assertFalse(search("{\"networksearch\":[{\"id\":\"x\",\"type\":\"Any\",\"globalsearch\":\"zyx joint\"}]}").getResults().isEmpty());

		// The serialized link metadata must list the owner role type.
		String meta = PopulatePropertiesDAO.getLinkMetaData().serialize();
		assertTrue(meta, meta.contains("\"owner\""));
	}

	/**
	 * Returns the reason of the DAOInputException. The AssertionError from fail() is not caught,
	 * so an accepted request fails the test.
	 */
	private static CFReason refused(String json) throws Exception {
		try {
			search(json);
			fail("not refused");
			return null;
		} catch (DAOInputException e) {
			return e.getReason();
		}
	}

	@Test
	public void refusals() throws Exception {
		// An empty node list is INVALID_REQUEST, an unknown type such as Planet is
		// INVALID_OBJECT_TYPE, and a match style such as FUZZY is INVALID_PARAMETER.
		assertEquals(CFReason.INVALID_REQUEST, refused("{\"networksearch\":[]}"));
		assertEquals(CFReason.INVALID_OBJECT_TYPE, refused("{\"networksearch\":[{\"id\":\"n\",\"type\":\"Planet\"}]}"));
		assertEquals(CFReason.INVALID_PARAMETER, refused("{\"networksearch\":[{\"id\":\"n\",\"type\":\"Party\",\"propertysearch\":"
				+ "[{\"name\":\"name\",\"style\":\"FUZZY\",\"values\":[\"a\"]}]}]}"));
	}
}
