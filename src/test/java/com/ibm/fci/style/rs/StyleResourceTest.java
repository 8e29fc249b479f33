package com.ibm.fci.style.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.style.StyleEntry;
import com.ibm.fci.user.UserTestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J9: style entries that cannot be stored. (Reading and storing entries does not run on H2: the SQL of
 * StyleJdbcUtils names the columns GROUP and KEY unquoted, see README.)
 */
public class StyleResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
	}

	@Test
	public void refusesIncompleteEntries() throws Exception {
		StyleResource resource = new StyleResource();
		StyleEntry noConfiguration = new StyleEntry("casePage", "cfm.cssStyles", "header");
		noConfiguration.stereoType = "cfm_default";
		assertEquals(400, resource.insert(sc("fciadmin", true), "en", noConfiguration).getStatus());
		StyleEntry noContext = new StyleEntry("casePage", "cfm.cssStyles", "header");
		noContext.configuration = "{\"style\": {\"color\": \"red\"}}";
		assertEquals(400, resource.update(sc("fciadmin", true), "en", noContext).getStatus());
		assertEquals(400, resource.insert(sc("fciadmin", true), "en", null).getStatus());
	}
}
