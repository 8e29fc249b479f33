/*
 * Tests the multipart upload of a watchlist file through WatchlistResource.uploadWatchlist. The
 * part and files helpers build in-memory attachments: a CSV data part and a properties part that
 * holds LIST_MAP, the mapping that data import applies to make each CSV row a party with a legal
 * name. uploadImportsListParties checks the items that result and then replaces the list with a
 * new file. badUploadsAreRefused checks the 400 answers and that a refused upload leaves the
 * earlier items in place. init creates the metadata elements before any upload runs.
 */
package com.ibm.fci.rest.fact.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.dao.common.pojo.GroupReference;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.watchlist.WatchlistDAO;
import com.ibm.fci.dao.watchlist.WatchlistItemDAO;
import com.ibm.fci.dao.watchlist.pojo.WatchlistItem;
import com.ibm.fci.dataimport.resources.DataIntrospectResource;
import com.ibm.fci.test.TestEnv;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Upload (POST /watchlist, multipart): the list file and its mapping are saved under
 * CF.WATCHLIST.StorageLocation and imported through data import; the imported parties become items
 * of the list with the given disposition. Missing arguments or parts answer 400.
 */
public class WatchlistUploadTest {

	/**
	 * Two rows, one with IS_IND 1 and one with 0, which the mapping writes to PARTY.IS_INDIVIDUAL.
	 */
	static final String LIST_CSV = "REG_NO,IS_IND,NAME\nWL-1,1,Ivan Sanction\nWL-2,0,Shell Trading Ltd\n";

	/**
	 * The first BEGIN..END block maps each row to a party keyed by its registered number. The
	 * second block maps the row's name, finding the party by REG_NO and the name type by the legal
	 * stereotype. The SELECT after USING takes the column's value in place of %1.
	 */
	public static final String LIST_MAP = "BEGIN\n"
			+ "PARTY.PARTY_ID = REG_NO USING ACTION_MATCH \"SELECT PARTY_ID FROM CFFACT.PARTY WHERE REGISTERED_NUMBER = %1\"\n"
			+ "PARTY.REGISTERED_NUMBER = REG_NO\n"
			+ "PARTY.IS_INDIVIDUAL = IS_IND\n"
			+ "END\n"
			+ "BEGIN\n"
			+ "PARTY_NAME.PARTY_NAME_ID = NAME USING ACTION_MATCH \"SELECT PARTY_NAME_ID FROM CFFACT.PARTY_NAME WHERE TEXT = %1\"\n"
			+ "PARTY_NAME.PARTY_ID = REG_NO USING ACTION \"SELECT PARTY_ID FROM CFFACT.PARTY WHERE REGISTERED_NUMBER = %1\"\n"
			+ "PARTY_NAME.TEXT = NAME\n"
			+ "PARTY_NAME.PARTY_NAME_TYPE_ID = NAME USING ACTION \"SELECT PARTY_NAME_TYPE_ID FROM CFFACT.PARTY_NAME_TYPE WHERE STEREOTYPE = 'legal'\"\n"
			+ "END\n";

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		// Creates the metadata elements once for the class, before any upload runs.
		new DataIntrospectResource().createMetaDataElements(-1L, ",");
	}

	/**
	 * Builds one form-data part whose header carries the field name and file name; the data source
	 * returns a fresh UTF-8 stream on each call, so the content can be read more than once.
	 */
	static IAttachment part(String name, String fileName, String content) {
		MultivaluedMap<String, String> headers = new MultivaluedHashMap<String, String>();
		headers.add("Content-Disposition", "form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"");
		DataHandler data = new DataHandler(new DataSource() {
			public InputStream getInputStream() {
				return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
			}

			public OutputStream getOutputStream() {
				// The part can only be read; asking to write to it throws.
				throw new UnsupportedOperationException();
			}

			public String getContentType() {
				return "text/plain";
			}

			public String getName() {
				return fileName;
			}
		});
		return new IAttachment() {
			public DataHandler getDataHandler() {
				return data;
			}

			public MultivaluedMap<String, String> getHeaders() {
				return headers;
			}
		};
	}

	static List<IAttachment> files(String csvName, String csv) {
		// The data part's file name carries a Windows-style folder path, and the mapping part is
		// named after the CSV with .map added; the list is returned as a mutable ArrayList.
		return new ArrayList<IAttachment>(Arrays.asList(part("data", "C:\\lists\\" + csvName, csv), part("properties", csvName + ".map", LIST_MAP)));
	}

	@Test
	public void uploadImportsListParties() throws Exception {
		WatchlistResource r = new WatchlistResource();
		// The third argument is true here; with false, an upload onto an existing list is refused,
		// as badUploadsAreRefused shows.
		assertEquals(200, r.uploadWatchlist(null, "j41_sanctions", true, "confirmed", files("j41.csv", LIST_CSV)).getStatus());
		// Each imported row becomes an item with the given disposition, on a list named wl_
		// followed by its stereotype.
		List<WatchlistItem> items = WatchlistItemDAO.getByWatchlist(null, "j41_sanctions", true);
		assertEquals(2, items.size());
		for (WatchlistItem item : items) {
			assertEquals("confirmed", item.getDisposition().getValue());
			assertEquals("wl_j41_sanctions", item.getWatchlist().getName());
		}
		assertTrue(WatchlistDAO.getByStereotype("j41_sanctions").getId() > 0);

		// overwrite: the earlier items (and their parties) give way to the new file's, also once a
		// listed party was matched into the list's group
		Long old = items.get(1).getFocalObject().getObjectID();
		// A group reference that starts now ties the second item's party to the group of the
		// list's stereotype.
		GroupReference ref = new GroupReference();
		ref.setId(old);
		ref.setType(ObjectType.PARTY);
		ref.setFromTimestamp(TimeUtils.getISO8601Now());
		GroupDAO.putGroupReference(null, GroupDAO.get(null, "j41_sanctions", false).getId(), Group.ObjectGroupReference.PARTY_GROUP_REFERENCE, ref);
		// The replacing file has one row, so one item remains with the new disposition, and the
		// earlier party no longer exists.
		assertEquals(200, r.uploadWatchlist(null, "j41_sanctions", true, "suspected", files("j41.csv", "REG_NO,IS_IND,NAME\nWL-3,0,New Co\n")).getStatus());
		items = WatchlistItemDAO.getByWatchlist(null, "j41_sanctions", true);
		assertEquals(1, items.size());
		assertEquals("suspected", items.get(0).getDisposition().getValue());
		assertNull(PartyDAO.get(old, false));
	}

	@Test
	public void badUploadsAreRefused() throws Throwable {
		WatchlistResource r = new WatchlistResource();
		// A missing stereotype, a missing disposition and an upload without its properties part
		// are each refused.
		assertEquals(400, TestEnv.status(() -> r.uploadWatchlist(null, null, true, "confirmed", files("j41b.csv", LIST_CSV))));
		assertEquals(400, TestEnv.status(() -> r.uploadWatchlist(null, "j41_bad", true, null, files("j41b.csv", LIST_CSV))));
		assertEquals(400, TestEnv.status(() -> r.uploadWatchlist(null, "j41_bad", true, "confirmed",
				new ArrayList<IAttachment>(Arrays.asList(part("data", "j41b.csv", LIST_CSV))))));
		// With false, an upload onto the existing j41_keep list is refused, and the list keeps its
		// one item.
		r.uploadWatchlist(null, "j41_keep", true, "suspected", files("j41k.csv", "REG_NO,IS_IND,NAME\nWL-9,1,Kept Person\n"));
		assertEquals(400, TestEnv.status(() -> r.uploadWatchlist(null, "j41_keep", false, "suspected", files("j41k.csv", LIST_CSV))));
		assertEquals(1, WatchlistItemDAO.getByWatchlist(null, "j41_keep", true).size());
	}
}
