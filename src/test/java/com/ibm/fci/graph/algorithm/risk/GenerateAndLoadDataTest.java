/*
 * Covers GenerateData, which writes synthetic CSV files for a given party count into a folder, and
 * LoadData, which fills a graph with synthetic data. Each CSV has a header line, so 100 parties
 * give 101 lines.
 */
package com.ibm.fci.graph.algorithm.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Synthetic CSV files, and synthetic data loaded into the FCI graph. */
public class GenerateAndLoadDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatesFiles() throws Exception {
		File folder = tmp.getRoot();

		GenerateData.main(new String[] { "100", folder.getPath() });

		List<String> parties = Files.readAllLines(new File(folder, "party.csv").toPath());
		// 100 party rows plus the header.
		assertEquals(101, parties.size());
		// The first data row is party 0, an individual flagged SAR.
		assertEquals("0,party,individual,true", parties.get(1));
		assertEquals(101, Files.readAllLines(new File(folder, "accounts.csv").toPath()).size());
		// 100 parties give 20 relation rows plus the header.
		assertEquals(21, Files.readAllLines(new File(folder, "party_relations.csv").toPath()).size());
		// Each account has at least one holder row, and more are allowed, so only a lower bound is
		// checked.
		assertTrue(Files.readAllLines(new File(folder, "accounts_holders.csv").toPath()).size() >= 101);
		// The first transaction row has id 1, numeric source and target, a whole amount written
		// with .0, and a date.
		assertTrue(Files.readAllLines(new File(folder, "transactions.csv").toPath()).get(1).matches("1,\\d+,\\d+,\\d+\\.0,2019-\\d\\d-\\d\\d"));
	}

	@Test
	public void generatesAccountsForFewerThan100Parties() throws Exception {
		File folder = tmp.getRoot();

		GenerateData.main(new String[] { "50", folder.getPath() });

		// The account count follows the party count even below 100: 50 parties give 50 accounts
		// plus the header.
		assertEquals(51, Files.readAllLines(new File(folder, "accounts.csv").toPath()).size());
		assertTrue(Files.readAllLines(new File(folder, "accounts_holders.csv").toPath()).size() >= 51);
	}

	@Test
	public void loadsSyntheticGraph() throws Exception {
		String graphConfig = GraphTestSupport.graphConfig(tmp.getRoot(), "fci-graph.properties");
		// LoadData's indexes exist, as on a second run: on a new graph LoadData waits 60 s for each new index to
		// reach a status it has already passed
		JanusGraph graph = JanusGraphFactory.open(graphConfig);
		JanusGraphManagement mgmt = graph.openManagement();
		// Composite indexes on the nodeLabel and edgeLabel keys, built before LoadData opens the
		// graph.
		mgmt.buildIndex("byNodeLabel", Vertex.class).addKey(mgmt.makePropertyKey("nodeLabel").dataType(String.class).make()).buildCompositeIndex();
		mgmt.buildIndex("byEdgeLabel", Edge.class).addKey(mgmt.makePropertyKey("edgeLabel").dataType(String.class).make()).buildCompositeIndex();
		mgmt.commit();
		graph.close();

		LoadData.main(new String[] { graphConfig, "false", "100" });

		graph = JanusGraphFactory.open(graphConfig);
		try {
			assertEquals(100L, (long) graph.traversal().V().hasLabel("party").count().next());
			assertEquals(100L, (long) graph.traversal().V().hasLabel("account").count().next());
			// Exactly one of the 100 generated parties is flagged SAR.
			assertEquals(1L, (long) graph.traversal().V().hasLabel("party").has("sar", true).count().next());
			assertTrue(graph.traversal().E().hasLabel("transaction").count().next() >= 100);
			assertTrue(graph.traversal().E().hasLabel("accountHolder").count().next() >= 100);
		} finally {
			graph.close();
		}
	}
}
