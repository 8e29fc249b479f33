/*
 * Runs the CSV loaders end to end. The test declares the typed schema keys, writes small CSV files
 * and loads parties and accounts with VertexLoader. It then loads holder and transaction edges
 * with EdgeLoader, which resolves endpoints through a vertex map, and finally writes a map with
 * VertexMapCreator. Vertices are loaded before edges because the edge rows refer to them by
 * node_id. Two further tests cover a column index that is not a number and EdgeLoader building its
 * own map when none exists.
 */
package com.ibm.fci.graph.algorithm.risk;

import static com.ibm.fci.graph.algorithm.GraphTestSupport.concat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Parties and accounts, then holder and transaction edges, from CSV files in GenerateData's layout. */
public class GraphLoadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes each argument as one line of the named file in the folder.
	 */
	private static void write(File folder, String name, String... lines) throws Exception {
		Files.write(new File(folder, name).toPath(), List.of(lines));
	}

	@Test
	public void loadsVerticesAndEdges() throws Exception {
		File folder = tmp.getRoot();
		String graphConfig = GraphTestSupport.graphConfig(folder, "fci-graph.properties");
		// the loaders need the FCI graph's schema, which gives the CSV values their types
		JanusGraph graph = JanusGraphFactory.open(graphConfig);
		JanusGraphManagement mgmt = graph.openManagement();
		mgmt.makePropertyKey("partyType").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		mgmt.makePropertyKey("sar").dataType(Boolean.class).cardinality(Cardinality.SINGLE).make();
		mgmt.makePropertyKey("deg_out").dataType(Integer.class).cardinality(Cardinality.SINGLE).make();
		mgmt.makePropertyKey("transaction_id").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		mgmt.makePropertyKey("amount").dataType(Double.class).cardinality(Cardinality.SINGLE).make();
		mgmt.makePropertyKey("timestamp").dataType(Date.class).cardinality(Cardinality.SINGLE).make();
		mgmt.commit();
		graph.close();
		// The columns are node_id 0, nodeLabel 1, partyType 2 and sar 3, which is why the party
		// load uses PROPERTIES_INDEX 2,3.
		write(folder, "party.csv", "node_id,nodeLabel,partyType,sar", "0,party,individual,true", "1,party,individual,false", "2,party,individual,false");
		write(folder, "accounts.csv", "node_id,nodeLabel,deg_out", "0,account,3", "1,account,4");
		// Each row runs from an account to a party. Account 0 is held by party 0, and account 1 by
		// party 2.
		write(folder, "accounts_holders.csv", "edgeLabel,source,target,weight", "accountHolder,0,0,1.0", "accountHolder,1,2,1.0");
		// the last transaction names an account that was not loaded and is left out
		write(folder, "transactions.csv", "transaction_id,source,target,amount,year,month,date", "1,0,1,500.0,2019-03-04", "2,1,9,1500.0,2019-03-05");
		// These settings are shared by every loader run in this test.
		String[] common = { "DATA_FOLDER", folder.getPath(), "NUM_THREADS", "1", "BATCH_SIZE", "2", "POOL_SIZE", "1000" };

		// PROPERTIES and PROPERTIES_INDEX pair up by position: partyType is read from column 2 and
		// sar from column 3.
		VertexLoader.main(new String[] { graphConfig, GraphTestSupport.toolConfig(folder, "parties.properties", concat(common, "INPUT_DATA_FILE", "party.csv",
				"LABEL", "party", "PROPERTIES", "partyType,sar", "PROPERTIES_INDEX", "2,3")) });
		VertexLoader.main(new String[] { graphConfig, GraphTestSupport.toolConfig(folder, "accounts.properties", concat(common, "INPUT_DATA_FILE", "accounts.csv",
				"LABEL", "account", "PROPERTIES", "deg_out", "PROPERTIES_INDEX", "2")) });
		// Both edge files give the source in column 1 and the target in column 2, with source
		// vertices labelled account.
		String[] edges = concat(common, "VERTEXMAP_FILE_PREFIX", "vertexmap_", "NUM_FILES", "1", "SOURCE_INDEX", "1", "TARGET_INDEX", "2", "SOURCE_LABEL", "account");
		EdgeLoader.main(new String[] { graphConfig, GraphTestSupport.toolConfig(folder, "holders.properties", concat(edges, "INPUT_DATA_FILE", "accounts_holders.csv",
				"LABEL", "accountHolder", "TARGET_LABEL", "party", "PROPERTIES", "weight", "PROPERTIES_INDEX", "3")) });
		// transaction_id comes from column 0, amount from column 3 and timestamp from column 4,
		// the single date value of each row.
		EdgeLoader.main(new String[] { graphConfig, GraphTestSupport.toolConfig(folder, "transactions.properties", concat(edges, "INPUT_DATA_FILE", "transactions.csv",
				"LABEL", "transaction", "TARGET_LABEL", "account", "PROPERTIES", "transaction_id,amount,timestamp", "PROPERTIES_INDEX", "0,3,4")) });
		// Writes map_1.csv, one line per vertex: label_node_id, vertex id, sar, partyType.
		VertexMapCreator.main(new String[] { graphConfig, GraphTestSupport.toolConfig(folder, "map.properties", concat(common, "PREFIX", "map_")) });

		graph = JanusGraphFactory.open(graphConfig);
		try {
			assertEquals(3L, (long) graph.traversal().V().hasLabel("party").count().next());
			// node_id is stored as the string from the CSV, so the lookup uses "0".
			Vertex party0 = graph.traversal().V().hasLabel("party").has("node_id", "0").next();
			assertEquals(Boolean.TRUE, party0.value("sar"));
			// deg_out "4" from the CSV comes back as an Integer because the schema key declares
			// that type.
			assertEquals(4, (int) graph.traversal().V().hasLabel("account").has("node_id", "1").next().value("deg_out"));
			assertEquals(2L, (long) graph.traversal().E().hasLabel("accountHolder").count().next());
			// Party 0 holds account 0, and that holder edge carries weight 1.0 from column 3.
			assertEquals(1.0f, graph.traversal().V(party0.id()).inE("accountHolder").next().value("weight"), 0f);
			List<Edge> transactions = graph.traversal().E().hasLabel("transaction").toList();
			// Only transaction 1 is loaded, because transaction 2 targets account 9, which has no
			// vertex.
			assertEquals(1, transactions.size());
			assertEquals(500.0, transactions.get(0).value("amount"), 0.0);
			assertEquals("1", transactions.get(0).value("transaction_id"));
			// The date text was turned into a Date, the type of the timestamp key.
			assertTrue(transactions.get(0).value("timestamp") instanceof Date);
			// Party 0's map line carries its vertex id, sar true and partyType individual.
			assertTrue(Files.readAllLines(new File(folder, "map_1.csv").toPath()).contains("party_0," + party0.id() + ",true,individual"));
		} finally {
			graph.close();
		}
	}

	@Test
	public void unreadableSettingsLoadNoParty() throws Exception {
		File folder = tmp.getRoot();
		String graphConfig = GraphTestSupport.graphConfig(folder, "fci-graph.properties");
		JanusGraph graph = JanusGraphFactory.open(graphConfig);
		JanusGraphManagement mgmt = graph.openManagement();
		mgmt.makePropertyKey("partyType").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		mgmt.commit();
		graph.close();
		// The row has the individual value in column 2 and other values in the remaining columns.
		write(folder, "party.csv", "node_id,nodeLabel,partyType,sar", "0,party,individual,true");
		// a column index that is not a number: before, partyType was read from column 0
		VertexLoader.main(new String[] { graphConfig, GraphTestSupport.toolConfig(folder, "parties.properties", "DATA_FOLDER", folder.getPath(),
				"INPUT_DATA_FILE", "party.csv", "LABEL", "party", "PROPERTIES", "partyType", "PROPERTIES_INDEX", "x", "NUM_THREADS", "1",
				"BATCH_SIZE", "2", "POOL_SIZE", "1000") });

		graph = JanusGraphFactory.open(graphConfig);
		try {
			// The check passes both when no party was loaded and when each party has individual,
			// so a partyType taken from another column fails it.
			assertFalse(graph.traversal().V().hasLabel("party").has("partyType", P.neq("individual")).hasNext());
		} finally {
			graph.close();
		}
	}

	@Test
	public void joinsThroughGeneratedVertexMap() throws Exception {
		File folder = tmp.getRoot();
		String graphConfig = GraphTestSupport.graphConfig(folder, "fci-graph.properties");
		JanusGraph graph = JanusGraphFactory.open(graphConfig);
		// The two parties are created directly in the graph, and no map file is written for them.
		for (String nodeId : new String[] { "71", "72" }) {
			Vertex party = graph.addVertex("party");
			party.property("node_id", nodeId);
			party.property("nodeLabel", "party");
		}
		graph.tx().commit();
		graph.close();
		write(folder, "party_relations.csv", "edgeLabel,source,target,weight", "related,71,72,1.0");
		// no relationmap_1.csv: EdgeLoader writes the map of all vertices (p_<node_id>,<id>) and joins through it
		EdgeLoader.main(new String[] { graphConfig, GraphTestSupport.toolConfig(folder, "relations.properties", "DATA_FOLDER", folder.getPath(),
				"INPUT_DATA_FILE", "party_relations.csv", "LABEL", "related", "SOURCE_INDEX", "1", "TARGET_INDEX", "2", "SOURCE_LABEL", "party",
				"TARGET_LABEL", "party", "VERTEXMAP_FILE_PREFIX", "relationmap_", "NUM_FILES", "1", "NUM_THREADS", "1", "BATCH_SIZE", "2", "POOL_SIZE", "1000") });

		graph = JanusGraphFactory.open(graphConfig);
		try {
			// The single row 71 -> 72 became one related edge, so both endpoints were found
			// through the generated map.
			assertEquals(1L, (long) graph.traversal().E().hasLabel("related").count().next());
		} finally {
			graph.close();
		}
	}
}
