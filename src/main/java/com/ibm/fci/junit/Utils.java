/*
 * Each call to the platform's i18n, journal and sysprop REST services follows the same path: build
 * a URL from a Server's string form plus one of the URI constants below, send it through a fresh
 * HttpsUtils, and compare the response code with the one expected (200 for reads and posts, 204
 * for deletes). Any other code raises HttpsUtilsException. The journal methods share one name
 * mapping, so a name saved with slashes can be read or deleted under the same name. The copyFile
 * overloads are local file helpers that make no network calls.
 */
package com.ibm.fci.junit;

import com.ibm.fci.http.Credentials;
import com.ibm.fci.http.HttpsUtils;
import com.ibm.fci.http.HttpsUtilsException;
import com.ibm.fci.i18n.I18nCollection;
import com.ibm.fci.i18n.Resource;
import com.ibm.fci.journal.JournalEntry;
import com.ibm.fci.sysprop.Sysprop;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * This class provides methods which can be used in writing new tests.
 * 
 */
public class Utils {
    public static final String I18N_URI = "/ibm/fci/platform/i18n_service/resources";
    public static final String I18N_COLLECTIONS_URI = "/ibm/fci/platform/i18n_service/collections";
    public static final String JOURNAL_REST_URI = "/ibm/fci/platform/journal_service/entries";
    public static final String SYSPROP_REST_URI = "/ibm/fci/platform/sysprop_service/sysprops";

    public class Server {
	public String server;
	public Integer port;

	@Override
	public String toString() {
	    String result = "https://" + server;
	    if (port != null) {
		result += ":" + String.valueOf(port);
	    }
	    result += "/";
	    return result;
	}
    }

    /**
     * Each resource is posted in its own request. The loop stops at the first non-200 response, so
     * resources posted before it stay saved. An empty resource list sends nothing.
     */
    public static void saveI18nCollection(Server server, Credentials credentials, I18nCollection i18nCollection)
	    throws HttpsUtilsException, IOException, KeyManagementException, NoSuchAlgorithmException {
	HttpsUtils.Result result = null;
	for (Resource resource : i18nCollection.getResources()) {
	    HttpsUtils utils = new HttpsUtils(HttpsUtils.Method.POST, credentials, server + I18N_COLLECTIONS_URI);
	    utils.payload = resource.toJsonString();
	    result = utils.call();
	    if (result.responseCode != 200) {
		throw new HttpsUtilsException("i18n-service: expected 200; received " + result.responseCode);
	    }
	}
    }

    public static void deleteI18nCollection(Server server, Credentials credentials, String group, String key)
	    throws HttpsUtilsException, IOException, KeyManagementException, NoSuchAlgorithmException {
	// Group and key are URL-encoded as UTF-8 so characters such as spaces or '&' survive inside
	// the query string.
	String i18nGroup = URLEncoder.encode(group, "UTF-8");
	String i18nKey = URLEncoder.encode(key, "UTF-8");
	HttpsUtils utils = new HttpsUtils(HttpsUtils.Method.DELETE, credentials,
		server + I18N_COLLECTIONS_URI + "?group=" + i18nGroup + "&key=" + i18nKey);
	HttpsUtils.Result result = utils.call();
	if (result.responseCode != 204) {
	    throw new HttpsUtilsException("i18n-service: expected 204; received " + result.responseCode);
	}
    }

    /**
     * The directory and file are joined with "/" and doubled slashes are collapsed, e.g. "/tmp/"
     * and "a.txt" become "/tmp//a.txt" and then "/tmp/a.txt".
     */
    public static void copyFile(String sourceDir, String sourceFile, String targetDir, String targetFile)
	    throws HttpsUtilsException, IOException {
	if (sourceDir == null || sourceFile == null || targetDir == null || targetFile == null) {
	    throw new HttpsUtilsException("null parameters not accepted");
	}

	String source = sourceDir + "/" + sourceFile;
	source = source.replaceAll("//", "/");

	String target = targetDir + "/" + targetFile;
	target = target.replaceAll("//", "/");
	copyFile(source, target);
    }

    public static void copyFile(String source, String target) throws HttpsUtilsException, IOException {
	if (source == null || target == null) {
	    throw new HttpsUtilsException("null parameters not accepted");
	}

	Path sourcePath = FileSystems.getDefault().getPath(source);
	Path targetPath = FileSystems.getDefault().getPath(target);
	// REPLACE_EXISTING overwrites an existing target. A missing source makes Files.copy throw an
	// IOException.
	Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The name is appended to the path without encoding. Any response other than 200 raises an
     * exception carrying that code.
     */
    public static Sysprop getSysprop(Server server, Credentials credentials, String name)
	    throws HttpsUtilsException, IOException, KeyManagementException, NoSuchAlgorithmException {
	HttpsUtils utils = new HttpsUtils(HttpsUtils.Method.GET, credentials,
		server + SYSPROP_REST_URI + "/" + name);
	HttpsUtils.Result result = utils.call();

	if (result.responseCode == 200) {
	    return Sysprop.toObject(result.data);
	} else {
	    throw new HttpsUtilsException(result.responseCode);
	}
    }

    public static void saveToJournal(Server server, Credentials credentials, String name, Integer id)
	    throws HttpsUtilsException, IOException, KeyManagementException, NoSuchAlgorithmException {
	// Slashes become dots, e.g. "suite/test" is stored as "suite.test". This keeps the name a
	// single path segment and matches the mapping used by readFromJournal and deleteFromJournal. A
	// null id is sent as the text "null" by String.valueOf.
	name = name.replaceAll("/", ".");
	JournalEntry entry = new JournalEntry(name, String.valueOf(id), credentials.userId);
	HttpsUtils utils = new HttpsUtils(HttpsUtils.Method.POST, credentials, server + JOURNAL_REST_URI);
	utils.payload = entry.toJsonString();
	HttpsUtils.Result result = utils.call();
	if (result.responseCode != 200) {
	    throw new HttpsUtilsException(result.responseCode);
	}
    }

    /**
     * Same as the Integer overload, except the id string is passed through unchanged.
     */
    public static void saveToJournal(Server server, Credentials credentials, String name, String id)
	    throws HttpsUtilsException, IOException, KeyManagementException, NoSuchAlgorithmException {
	name = name.replaceAll("/", ".");
	JournalEntry entry = new JournalEntry(name, id, credentials.userId);
	HttpsUtils utils = new HttpsUtils(HttpsUtils.Method.POST, credentials, server + JOURNAL_REST_URI);
	utils.payload = entry.toJsonString();
	HttpsUtils.Result result = utils.call();
	if (result.responseCode != 200) {
	    throw new HttpsUtilsException(result.responseCode);
	}
    }

    public static JournalEntry readFromJournal(Server server, Credentials credentials, String name)
	    throws HttpsUtilsException, IOException, KeyManagementException, NoSuchAlgorithmException {
	// This applies the same slash-to-dot mapping as saveToJournal, so the lookup hits the entry
	// that was stored.
	name = name.replaceAll("/", ".");
	HttpsUtils utils = new HttpsUtils(HttpsUtils.Method.GET, credentials,
		server + JOURNAL_REST_URI + "/" + name);
	HttpsUtils.Result result = utils.call();
	if (result.responseCode == 200) {
	    return JournalEntry.toObject(result.data);
	} else {
	    throw new HttpsUtilsException(result.responseCode);
	}
    }

    public static void deleteFromJournal(Server server, Credentials credentials, String name)
	    throws HttpsUtilsException, IOException, KeyManagementException, NoSuchAlgorithmException {
	// This is the same name mapping as saveToJournal. Success is signalled by 204, not 200.
	name = name.replaceAll("/", ".");
	HttpsUtils utils = new HttpsUtils(HttpsUtils.Method.DELETE, credentials,
		server + JOURNAL_REST_URI + "/" + name);
	HttpsUtils.Result result = utils.call();
	if (result.responseCode != 204) {
	    throw new HttpsUtilsException(result.responseCode);
	}
    }
}
