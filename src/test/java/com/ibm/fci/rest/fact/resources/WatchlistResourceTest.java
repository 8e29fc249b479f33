/*
 * Drives WatchlistResource through the life of a watchlist and its items, and through the inputs
 * it refuses. maintainWatchlistsAndItems creates a list, reads it three ways and renames it. It
 * then adds, reads, changes and deletes an item on a new party, and at the end deletes the list
 * while it still holds an item. badInputIsRefused checks the 400 and 404 answers. The item helper
 * builds the item JSON that WatchlistMatchTest also uses.
 */
package com.ibm.fci.rest.fact.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.watchlist.pojo.Watchlist;
import com.ibm.fci.dao.watchlist.pojo.WatchlistItem;
import com.ibm.fci.test.TestEnv;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Watchlists and their items are created, read, changed and deleted through WatchlistResource;
 * bad or duplicate input answers 400, unknown ids 404.
 */
public class WatchlistResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Builds an item body where the focal object is the party, the watchlist is given by id alone
	 * and the disposition by its value; a null watchlist id is written as the text null inside
	 * quotes.
	 */
	static String item(long partyId, Long watchlistId, String disposition) {
		return "{\"focalObject\":{\"objectID\":\"" + partyId + "\",\"objectType\":\"party\"},\"watchlist\":{\"id\":\"" + watchlistId
				+ "\"},\"disposition\":{\"value\":\"" + disposition + "\"}}";
	}

	@Test
	public void maintainWatchlistsAndItems() throws Throwable {
		WatchlistResource r = new WatchlistResource();
		// Creating the list also creates a group named after its stereotype with the prefix
		// group_, which GroupDAO reads below.
		Watchlist list = (Watchlist) r.putWatchlist("{\"stereotype\":\"j40_pep\",\"name\":\"PEP\",\"description\":\"politically exposed\","
				+ "\"publicationTimestamp\":\"2018-03-01T10:00:00Z\"}").getEntity();
		assertNotNull(list.getId());
		// The timestamp reads back as text, and only its date part is compared.
		assertEquals("2018-03-01", list.getPublicationTimestamp().substring(0, 10));
		// These checks rely on Watchlist equality: the list read by id, by stereotype and within
		// all lists equals the one created.
		assertEquals(list, r.getWatchlistById(list.getId()).getEntity());
		assertEquals(list, r.getWatchlistByStereotype("j40_pep").getEntity());
		assertTrue(((List<?>) r.getWatchlists().getEntity()).contains(list));
		assertEquals("group_j40_pep", GroupDAO.get(null, "j40_pep", false).getName());
		// A put that carries the id changes the existing list instead of creating another, so the
		// id stays the same.
		Watchlist changed = (Watchlist) r.putWatchlist("{\"id\":\"" + list.getId() + "\",\"stereotype\":\"j40_pep\",\"name\":\"PEP 2\"}").getEntity();
		assertEquals(list.getId(), changed.getId());
		assertEquals("PEP 2", ((Watchlist) r.getWatchlistById(list.getId()).getEntity()).getName());

		long party = FactTestData.party(true, "legal:Pat Watch");
		WatchlistItem added = (WatchlistItem) r.putWatchlistItem(item(party, list.getId(), "confirmed")).getEntity();
		assertEquals(list.getId(), added.getWatchlist().getId());
		WatchlistItem read = (WatchlistItem) r.getWatchlistItemById(added.getId(), "false").getEntity();
		assertEquals(Long.valueOf(party), read.getFocalObject().getObjectID());
		assertEquals("confirmed", read.getDisposition().getValue());
		assertEquals(1, ((List<?>) r.getWatchlistItemsByWatchlist("j40_pep", "true").getEntity()).size());
		assertEquals(1, ((List<?>) r.getWatchlistItemsByObjectRef(party, "party", "true").getEntity()).size());
		// substring(1) drops the opening brace of the item JSON so that the id can be put in front
		// of it, and the disposition changes from confirmed to suspected.
		String update = "{\"id\":\"" + added.getId() + "\"," + item(party, list.getId(), "suspected").substring(1);
		assertEquals("suspected", ((WatchlistItem) r.putWatchlistItem(update).getEntity()).getDisposition().getValue());

		// Items and lists are deleted by a JSON body that holds their id.
		assertEquals(200, r.deleteWatchlistItem("{\"id\":\"" + added.getId() + "\"}").getStatus());
		assertEquals(0, ((List<?>) r.getWatchlistItemsByWatchlist("j40_pep", "true").getEntity()).size());
		// An item is added again so that the list is deleted while it holds one; afterwards the
		// list answers 404 and the party has no items left.
		r.putWatchlistItem(item(party, list.getId(), "confirmed"));
		assertEquals(200, r.deleteWatchlist("{\"id\":\"" + list.getId() + "\"}").getStatus());
		assertEquals(404, status(() -> r.getWatchlistById(list.getId())));
		assertEquals(0, ((List<?>) r.getWatchlistItemsByObjectRef(party, "party", "true").getEntity()).size());
	}

	@Test
	public void badInputIsRefused() throws Throwable {
		WatchlistResource r = new WatchlistResource();
		Watchlist list = (Watchlist) r.putWatchlist("{\"stereotype\":\"j40_bad\",\"name\":\"Bad\"}").getEntity();
		long party = FactTestData.party(false, "legal:Bad Co");
		// A second list with an existing stereotype is refused.
		assertEquals(400, status(() -> r.putWatchlist("{\"stereotype\":\"j40_bad\",\"name\":\"again\"}")));
		// An unknown stereotype answers a 404 response, which is read directly with getStatus.
		assertEquals(404, r.getWatchlistByStereotype("j40_none").getStatus());
		assertEquals(400, status(() -> r.deleteWatchlist("{\"name\":\"no id\"}")));
		// An item without a focal object is refused, and so is one whose disposition does not
		// exist.
		assertEquals(400, status(() -> r.putWatchlistItem("{\"watchlist\":{\"id\":\"" + list.getId() + "\"}}")));
		assertEquals(400, status(() -> r.putWatchlistItem(item(party, list.getId(), "unknown_disposition"))));
		// Once the party is on the list, a second item for the same party and list is refused,
		// even with another disposition.
		r.putWatchlistItem(item(party, list.getId(), "confirmed"));
		assertEquals(400, status(() -> r.putWatchlistItem(item(party, list.getId(), "suspected"))));
		// Reading items by object needs a party id, and an unknown item id answers 404.
		assertEquals(400, status(() -> r.getWatchlistItemsByObjectRef(null, "party", "true")));
		assertEquals(404, status(() -> r.getWatchlistItemById(999999L, "true")));
	}
}
