/*
 * Drives WatchlistController.uploadWatchlist with small CSV files and a column map written to
 * temporary folders. It then reads the stored items through WatchlistItemDAO and the parties
 * through PartyDAO. Class setup creates the data import metadata elements once, with a comma
 * delimiter, before any upload runs.
 */
package com.ibm.fci.dao.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.watchlist.pojo.WatchlistItem;
import com.ibm.fci.dataimport.resources.DataIntrospectResource;
import com.ibm.fci.rest.fact.resources.WatchlistUploadTest;
import com.ibm.fci.test.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WatchlistController.uploadWatchlist imports a list file through data import on the managed
 * executor and tags the imported parties; with clearData the parties and items of the earlier
 * upload are removed first. A failed import is reported as DATAIMPORT_INTERNAL_ERROR.
 */
public class WatchlistControllerTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		new DataIntrospectResource().createMetaDataElements(-1L, ",");
	}

	/**
	 * Each call creates a fresh temporary directory, so files with the same name never collide,
	 * and returns the path as a string for the controller.
	 */
	static String file(String name, String content) throws Exception {
		File f = new File(Files.createTempDirectory("wl").toFile(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void reuploadReplacesTheListParties() throws Exception {
		String map = file("j85.map", WatchlistUploadTest.LIST_MAP);
		// Two individual rows on one list should give two items.
		WatchlistController.uploadWatchlist("j85_list", "suspected", file("j85a.csv", "REG_NO,IS_IND,NAME\nJ85-1,1,Old One\nJ85-2,1,Old Two\n"), map, true);
		List<WatchlistItem> first = WatchlistItemDAO.getByWatchlist(null, "j85_list", true);
		assertEquals(2, first.size());

		// The same list is uploaded again with one organisation row and a different disposition.
		// With clearing on, only the new row's item remains.
		WatchlistController.uploadWatchlist("j85_list", "confirmed", file("j85b.csv", "REG_NO,IS_IND,NAME\nJ85-3,0,New Co\n"), map, true);
		List<WatchlistItem> second = WatchlistItemDAO.getByWatchlist(null, "j85_list", true);
		assertEquals(1, second.size());
		assertEquals("confirmed", second.get(0).getDisposition().getValue());
		// The party behind the first upload's first item is gone, so clearing removes parties and
		// not only items.
		assertNull(PartyDAO.get(first.get(0).getFocalObject().getObjectID(), false));
	}

	@Test
	public void failedImportIsReported() throws Exception {
		try {
			// The only row has an empty IS_IND value, which makes the import fail.
			WatchlistController.uploadWatchlist("j85_bad", "confirmed", file("j85c.csv", "REG_NO,IS_IND,NAME\nJ85-4,,Bad Row\n"),
					file("j85c.map", WatchlistUploadTest.LIST_MAP), true);
			fail("no error");
		} catch (DAOException e) {
			assertEquals(CFReason.DATAIMPORT_INTERNAL_ERROR, e.getReason());
		}
	}
}
