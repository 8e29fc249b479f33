package com.ibm.fci.graph.algorithm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the graphs of the property files that ship in graph/ (JanusGraph in memory, or on BerkeleyDB JE
 * in a folder of the test).
 */
public class GraphTestSupport {

	/** Copies graph/name into folder, so that the graph's data lands there; returns the copy's path. */
	public static String graphConfig(File folder, String name) throws Exception {
		File copy = new File(folder, name);
		try (InputStream in = GraphTestSupport.class.getResourceAsStream("/graph/" + name)) {
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return copy.getAbsolutePath();
	}

	/** Writes a tool's config file (key=value lines) into folder; returns its path. */
	public static String toolConfig(File folder, String name, String... keyValues) throws Exception {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
			lines.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
		File file = new File(folder, name);
		Files.write(file.toPath(), lines.toString().getBytes("UTF-8"));
		return file.getAbsolutePath();
	}

	/** The keys and values of first, then those of more. */
	public static String[] concat(String[] first, String... more) {
		String[] all = new String[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	public static JanusGraph inMemoryGraph(File folder) throws Exception {
		return JanusGraphFactory.open(graphConfig(folder, "fci-graph-inmemory.properties"));
	}

	/** The entry of vertex id in the JSON array an algorithm returned under key. */
	public static JSONObject jsonEntry(Map<String, Object> result, String key, long id) {
		JSONArray json = new JSONArray((String) result.get(key));
		for (int i = 0; i < json.length(); i++)
			if (json.getJSONObject(i).getLong("node_id") == id)
				return json.getJSONObject(i);
		throw new AssertionError(id + " missing in " + json);
	}
}
