/*
 * Writes four tag files of different kinds into a temporary folder and points the
 * CF.DM.SWIDTAG.DIRECTORY system property at it. It then checks that the four tag resources each
 * list only files of their own kind, and how tag XML is turned into JSON.
 */
package com.ibm.fci.about.rs;

import static com.ibm.fci.user.UserTestEnv.sc;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.sysprop.Sysprop;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.fci.user.UserTestEnv;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The software tags of a tag folder (CF.DM.SWIDTAG.DIRECTORY) made by the test.
 */
public class SwidtagResourceTest {

	private static void write(File folder, String name, String xml) throws Exception {
		Files.write(new File(folder, name).toPath(), xml.getBytes("UTF-8"));
	}

	@BeforeClass
	public static void init() throws Exception {
		UserTestEnv.init();
		File folder = Files.createTempDirectory("swidtag").toFile();
		// The suffix decides which resource lists a file (.swidtag, .fxtag, .cmptag or .swtag),
		// and a tag's id is the file name without that suffix.
		write(folder, "example.org-case-manager-1.0.swidtag", "<SoftwareIdentity xmlns=\"http://standards.iso.org/iso/19770/-2/2015/schema.xsd\""
				+ " name=\"Case manager\" version=\"1.0\"><Entity name=\"Example\" role=\"tagCreator\"/><Entity name=\"Example\" role=\"softwareCreator\"/></SoftwareIdentity>");
		write(folder, "example.org-case-manager-1.0.1.fxtag", "<SoftwareIdentity name=\"Fix 1\" version=\"1.0.1\" patch=\"true\"/>");
		write(folder, "example.org-graph.cmptag", "<SoftwareIdentity name=\"Graph\" supplemental=\"true\"/>");
		write(folder, "example.org-case-manager.swtag", "<SoftwareTag><Name>Case manager</Name></SoftwareTag>");
		// The property is read, changed and written back in BeforeClass, so every resource built
		// by the test reads the new folder.
		Sysprop folderSetting = (Sysprop) SyspropDataService.singleton().get(null, null, "CF.DM.SWIDTAG.DIRECTORY", null);
		folderSetting.value = folder.getPath();
		SyspropDataService.singleton().update(null, null, folderSetting, null);
	}

	@Test
	public void listsTagsOfEachKind() throws Exception {
		JSONArray swidtags = JSONArray.parse((String) new SwidtagResource().get(sc("analyst", false), "en", null).getEntity());
		// Only the .swidtag file is listed here, although all four files are SoftwareIdentity or
		// SoftwareTag documents.
		assertEquals(1, swidtags.size());
		JSONObject tag = (JSONObject) swidtags.get(0);
		assertEquals("SoftwareIdentity", tag.get("type"));
		JSONObject content = (JSONObject) tag.get("content");
		assertEquals("Case manager", content.get("name"));
		// The two Entity children collapse into one JSON array under their element name, while
		// attributes such as name become plain string keys.
		assertEquals(2, ((JSONArray) content.get("Entity")).size());

		JSONObject fix = JSONObject.parse((String) new FxtagResource().get(sc("analyst", false), "en", null,
				"example.org-case-manager-1.0.1").getEntity());
		// Attribute values stay strings, so patch is "true" and not a boolean.
		assertEquals("true", ((JSONObject) fix.get("content")).get("patch"));
		assertEquals(404, new FxtagResource().get(sc("analyst", false), "en", null, "none").getStatus());
		// An id that exists only as a .cmptag file gives 404 from SwidtagResource.
		assertEquals(404, new SwidtagResource().get(sc("analyst", false), "en", null, "example.org-graph").getStatus());

		assertEquals("example.org-graph", ((JSONObject) JSONArray.parse((String) new CmptagResource().get(sc("analyst", false), "en", null)
				.getEntity()).get(0)).get("id"));
		JSONObject swtag = (JSONObject) JSONArray.parse((String) new SwtagResource().get(sc("analyst", false), "en", null).getEntity()).get(0);
		// An element's text content ends up under the key "text" of that element's JSON object.
		assertEquals("Case manager", ((JSONObject) ((JSONObject) swtag.get("content")).get("Name")).get("text"));
	}
}
