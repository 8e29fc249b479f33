/*
 * Tests ExportDegree, which stores in and out degrees on the accounts, followed by ExportFeature,
 * which writes the chosen feature columns to a CSV file. Other cases check a call with too few
 * arguments and settings that cannot be read.
 */
package com.ibm.fci.graph.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ExportDegree stores deg_in/deg_out on the accounts, ExportFeature writes them out as CSV. */
public class ExportFeatureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsDegrees() throws Exception {
		File folder = tmp.getRoot();
		String fci = GraphTestSupport.graphConfig(folder, "fci-graph.properties");
		JanusGraph graph = JanusGraphFactory.open(fci);
		// the FCI graph's schema has the degree keys (LoadData makes them); threads that each made them on the fly
		// would make them twice
		JanusGraphManagement mgmt = graph.openManagement();
		// The degree keys are declared with Integer type before any tool runs.
		mgmt.makePropertyKey("deg_in").dataType(Integer.class).make();
		mgmt.makePropertyKey("deg_out").dataType(Integer.class).make();
		mgmt.commit();
		Vertex[] accounts = new Vertex[3];
		for (int i = 0; i < 3; i++) {
			accounts[i] = graph.addVertex("account");
			accounts[i].property("node_id", "a" + i);
			accounts[i].property("nodeLabel", "account");
		}
		// The edges a0 -> a1, a0 -> a2 and a2 -> a0 give a0 an in-degree of 1 and an out-degree of
		// 2.
		accounts[0].addEdge("transaction", accounts[1]);
		accounts[0].addEdge("transaction", accounts[2]);
		accounts[2].addEdge("transaction", accounts[0]);
		graph.tx().commit();
		long id0 = (Long) accounts[0].id();
		graph.close();
		File export = new File(folder, "graph_feature_export.csv");

		ExportDegree.main(new String[] { fci, "2", "10" });
		// FEATURE_SET names the columns written after id and node_id. No account has sar, so that
		// column holds NULL.
		ExportFeature.main(new String[] { fci, GraphTestSupport.toolConfig(folder, "export.properties", "FEATURE_SET", "deg_in,deg_out,sar",
				"NUM_THREADS", "1", "BATCH_SIZE", "2", "WRITE_BATCH_SIZE", "10"), export.getPath() });

		List<String> lines = Files.readAllLines(export.toPath());
		assertEquals("id,node_id,deg_in,deg_out,sar", lines.get(0));
		// The header plus one line per account.
		assertEquals(4, lines.size());
		assertTrue(lines.toString(), lines.contains(id0 + ",a0,1,2,NULL"));
	}

	@Test
	public void tooFewArgumentsExportNothing() {
		// Only two arguments, with no export path, and nothing is written into the folder.
		ExportFeature.main(new String[] { "graph.properties", "export.properties" });
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void unreadableSettingsFailTheRun() throws Exception {
		File folder = tmp.getRoot();
		// This case uses an in-memory graph config.
		String fci = GraphTestSupport.graphConfig(folder, "fci-graph-inmemory.properties");
		// a missing settings file, and a number that does not parse
		for (String settings : new String[] { new File(folder, "missing.properties").getPath(),
				GraphTestSupport.toolConfig(folder, "export.properties", "FEATURE_SET", "deg_in", "BATCH_SIZE", "many") }) {
			// Each case must throw a RuntimeException. The AssertionError from fail is not one, so
			// it is not caught and the test fails.
			try {
				ExportFeature.main(new String[] { fci, settings, new File(folder, "export.csv").getPath() });
				fail("no failure for " + settings);
			} catch (RuntimeException expected) {
			}
		}
	}
}
