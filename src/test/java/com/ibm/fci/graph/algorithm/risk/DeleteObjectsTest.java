/*
 * Checks DeleteObjects on the small risk graph. EdgeLoader first writes the vertex map from an
 * edge file that has only a header. DeleteObjects then runs three times with the same shared
 * settings: it strips the accountHolder edges, does a dry run on the account vertices, and finally
 * deletes them. After each run the graph is reopened and its counts are compared.
 */
package com.ibm.fci.graph.algorithm.risk;

import static com.ibm.fci.graph.algorithm.GraphTestSupport.concat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The accounts of the vertex map lose their holder edges, then are deleted (after a dry run). */
public class DeleteObjectsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens a fresh graph on every call and returns {account vertices, all edges, party vertices}.
	 * Closing in finally releases the store before the next tool opens it.
	 */
	private long[] counts(String graphConfig) {
		JanusGraph graph = JanusGraphFactory.open(graphConfig);
		try {
			return new long[] { graph.traversal().V().hasLabel("account").count().next(), graph.traversal().E().count().next(),
					graph.traversal().V().hasLabel("party").count().next() };
		} finally {
			graph.close();
		}
	}

	@Test
	public void deletesRelationshipsThenObjects() throws Exception {
		File folder = tmp.getRoot();
		RiskTestGraph data = new RiskTestGraph(folder);
		// EdgeLoader writes the vertex map (a_<node_id>,id and p_<node_id>,id) when it finds none
		Files.write(new File(folder, "none.csv").toPath(), List.of("edgeLabel,source,target,weight"));
		EdgeLoader.main(new String[] { data.config, GraphTestSupport.toolConfig(folder, "map.properties", "DATA_FOLDER", folder.getPath(),
				"INPUT_DATA_FILE", "none.csv", "VERTEXMAP_FILE_PREFIX", "none_", "NUM_THREADS", "1", "BATCH_SIZE", "10") });
		assertTrue(Files.readAllLines(new File(folder, "vertexmap_1.csv").toPath()).contains("a_1," + data.a1));
		// These settings are shared by all three DeleteObjects runs. The vertexmap_ prefix with
		// NUM_FILES 1 reads the vertexmap_1.csv checked just above.
		String[] common = { "DATA_FOLDER", folder.getPath(), "VERTEXMAP_FILE_PREFIX", "vertexmap_", "NUM_FILES", "1", "NUM_THREADS", "1",
				"BATCH_SIZE", "10", "OBJECT_LABEL", "account", "RELATIONSHIP_LABEL", "accountHolder" };

		DeleteObjects.main(new String[] { data.config, GraphTestSupport.toolConfig(folder, "edges.properties", concat(common, "DELETE_OBJECT_TYPE", "relationship")) });
		// The graph held only the two holder edges, so all edges are gone. The one account and the
		// three parties are still there.
		assertEquals(List.of(1L, 0L, 3L), List.of(counts(data.config)[0], counts(data.config)[1], counts(data.config)[2]));

		DeleteObjects.main(new String[] { data.config, GraphTestSupport.toolConfig(folder, "dry.properties", concat(common, "DELETE_OBJECT_TYPE", "object", "DELETE_FLAG", "false")) });
		// With DELETE_FLAG false the run leaves the account in place.
		assertEquals(1L, counts(data.config)[0]);

		DeleteObjects.main(new String[] { data.config, GraphTestSupport.toolConfig(folder, "objects.properties", concat(common, "DELETE_OBJECT_TYPE", "object")) });
		assertEquals(0L, counts(data.config)[0]);
		// Only vertices with OBJECT_LABEL account are removed, so the three parties remain.
		assertEquals(3L, counts(data.config)[2]);
	}
}
