/*
 * Runs RiskByAssociation for one round on the risk graph, extended by a corporate party linked to
 * party 2. It checks the association_score and PATH2SAR values written back. A second test checks
 * that VertexMapCreator still maps the parties when the graph also holds a vertex without node_id.
 */
package com.ibm.fci.graph.algorithm.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Risk spreads from the SAR party over the shared account to party 2. */
public class RiskByAssociationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scoresPartiesLinkedToSar() throws Exception {
		File folder = tmp.getRoot();
		RiskTestGraph data = new RiskTestGraph(folder);
		// a corporate party two hops from the SAR party (over party 2), so its raw score 0.8 is the corporate maximum
		JanusGraph graph = JanusGraphFactory.open(data.config);
		Vertex p4 = graph.addVertex("party");
		p4.property("node_id", "4");
		p4.property("partyType", "corporate");
		p4.property("sar", false);
		// The related edge from party 2 to the corporate party has weight 1.0, matching the holder
		// edges.
		graph.vertices(data.p2).next().addEdge("related", p4, "weight", 1.0f);
		graph.tx().commit();
		graph.close();
		data.createVertexMap(folder);
		// The map is written before the run, and its line for the SAR party carries sar true and
		// partyType individual.
		assertTrue(new String(Files.readAllBytes(new File(folder, "vertexmap_1.csv").toPath())).contains("party_1," + data.p1 + ",true,individual"));

		RiskByAssociation.main(new String[] { data.config, GraphTestSupport.toolConfig(folder, "rba.properties", "DATA_FOLDER", folder.getPath(),
				"VERTEXMAP_FILE_PREFIX", "vertexmap_", "NUM_FILES", "1", "NUM_ROUNDS", "1", "NUM_THREADS", "1", "BATCH_SIZE", "10", "POOL_SIZE", "1000") });

		graph = JanusGraphFactory.open(data.config);
		try {
			assertEquals(1.0f, graph.vertices(data.p1).next().value("association_score"), 0.0001f);
			assertEquals(0.99f, graph.vertices(data.p2).next().value("association_score"), 0.0001f);
			// The corporate party ends at the same 0.99 as party 2.
			assertEquals(0.99f, graph.vertices(p4.id()).next().value("association_score"), 0.0001f);
			// Party 2's path to the SAR party is stored as two comma-separated entries.
			assertEquals(2, graph.vertices(data.p2).next().<String>value("PATH2SAR").split(",").length);
			// Party 3 has no edges, so no risk reaches it.
			assertEquals(0.0f, graph.vertices(data.p3).next().value("association_score"), 0.0001f);
		} finally {
			graph.close();
		}
	}

	@Test
	public void mapsPartiesBesideVertexWithoutNodeId() throws Exception {
		File folder = tmp.getRoot();
		RiskTestGraph data = new RiskTestGraph(folder);
		JanusGraph graph = JanusGraphFactory.open(data.config);
		// A vertex with only a label, with no node_id, nodeLabel or other properties.
		graph.addVertex("address");
		graph.tx().commit();
		graph.close();
		data.createVertexMap(folder);
		assertTrue(new String(Files.readAllBytes(new File(folder, "vertexmap_1.csv").toPath())).contains("party_1," + data.p1 + ",true,individual"));
	}
}
