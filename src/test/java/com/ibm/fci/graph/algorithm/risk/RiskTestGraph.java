/*
 * Builds the shared fixture graph once, in the constructor, and keeps the vertex ids and the
 * config path, so tests can reopen the same store and look vertices up by id. The constructor
 * commits and closes the graph before returning, so tools opened afterwards find the store free.
 */
package com.ibm.fci.graph.algorithm.risk;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.schema.JanusGraphManagement;

/**
 * The FCI graph of the risk tests (BerkeleyDB JE in the test's folder): SAR party 1 holds account 1 with
 * party 2; party 3 stands alone. Account 1 -> party edges are "accountHolder".
 */
class RiskTestGraph {
	/**
	 * Vertex ids that the graph assigned on addVertex.
	 */
	long p1, p2, p3, a1;
	final String config;

	RiskTestGraph(File folder) throws Exception {
		config = GraphTestSupport.graphConfig(folder, "fci-graph.properties");
		JanusGraph graph = JanusGraphFactory.open(config);
		JanusGraphManagement mgmt = graph.openManagement();
		// The keys get these types and single cardinality before any vertex uses them.
		mgmt.makePropertyKey("node_id").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		mgmt.makePropertyKey("sar").dataType(Boolean.class).cardinality(Cardinality.SINGLE).make();
		mgmt.makePropertyKey("weight").dataType(Float.class).cardinality(Cardinality.SINGLE).make();
		mgmt.commit();
		p1 = party(graph, "1", true);
		p2 = party(graph, "2", false);
		p3 = party(graph, "3", false);
		Vertex account = graph.addVertex("account");
		account.property("node_id", "1");
		account.property("nodeLabel", "account");
		// Both parties hold the same account with weight 1.0, which puts parties 1 and 2 two hops
		// apart.
		account.addEdge("accountHolder", graph.vertices(p1).next(), "weight", 1.0f);
		account.addEdge("accountHolder", graph.vertices(p2).next(), "weight", 1.0f);
		a1 = (Long) account.id();
		graph.tx().commit();
		graph.close();
	}

	/**
	 * Besides node_id and sar, sets nodeLabel party and partyType individual, which
	 * VertexMapCreator writes into each map line.
	 */
	private static long party(JanusGraph graph, String nodeId, boolean sar) {
		Vertex party = graph.addVertex("party");
		party.property("node_id", nodeId);
		party.property("nodeLabel", "party");
		party.property("partyType", "individual");
		party.property("sar", sar);
		return (Long) party.id();
	}

	/** Writes the vertex map (vertexmap_1.csv: label_node_id,id,sar,partyType) with VertexMapCreator. */
	void createVertexMap(File folder) throws Exception {
		VertexMapCreator.main(new String[] { config, GraphTestSupport.toolConfig(folder, "vertexmap.properties",
				"DATA_FOLDER", folder.getPath(), "PREFIX", "vertexmap_", "NUM_THREADS", "1", "BATCH_SIZE", "10", "POOL_SIZE", "1000") });
	}
}
