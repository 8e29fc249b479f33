/*
 * Holds the property keys, configuration keys and defaults that PageRankVertexProgram reads, plus
 * helpers around the pr vertex property. defineSchema creates the rank and out-degree keys when
 * absent, and its caller commits the management transaction. initializeVertex resets a vertex
 * before iteration 1 assigns real values. The JSON and graph helpers turn finished ranks or
 * key-value results into output, and each catches and prints its own exceptions, so one bad entry
 * never stops a loop.
 */
package com.ibm.fci.graph.algorithm;

import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageRankUtil {
	public final static boolean USE_MAP_REDUCE = true;
	
	public final static String VERTEX_LABEL = "pagerank_vertexlabel_vertex";
	public final static String PAGE_RANK = "pr";
	public final static String OUT_DEGREE = "pagerank_vertex_outDegree";
	/**
	 * Placeholders written over existing values by initializeVertex(v); iteration 1 of the vertex
	 * program then overwrites both.
	 */
	public final static double DUMMY_PAGE_RANK = Double.NaN;
	public final static int DUMMY_OUT_DEGREE = -1;

	public final static String EDGE_LABEL = "pagerank_edgelabel_edge";
	
	public final static String NUM_OF_WORKERS = "pagerank_configuration_numOfWorkers";
	public final static String DAMPING_FACTOR = "pagerank_configuration_dampingFactor";
	public final static String NUM_OF_ITERATIONS = "pagerank_configuration_numOfIterations";
	public final static String NUM_OF_VERTICES = "pagerank_configuration_numOfVertices";
	
	public final static int DEFAULT_NUM_OF_WORKERS = 1;
	/**
	 * Used as d in pr = d * (sum of incoming shares) + (1 - d) / N; with N = 4 and incoming 0.25
	 * this gives 0.2125 + 0.0375 = 0.25.
	 */
	public final static double DEFAULT_DAMPING_FACTOR = 0.85;
	public final static int DEFAULT_NUM_OF_ITERATIONS = 10;
	public final static int DEFAULT_NUM_OF_VERTICES = 0;
	public final static int DEFAULT_NUM_OF_ROUNDS = 1;
	
	// define page rank properties
	public static void defineSchema(JanusGraphManagement mgmt) {
		// define labels
		GraphUtil.defineLabels(mgmt, VERTEX_LABEL, EDGE_LABEL);

		// define vertex id
		GraphUtil.defineVertexId(mgmt);
		
		// define page rank property
		if (!mgmt.containsPropertyKey(PAGE_RANK)) {
			// Keys are made only when missing, so a repeated defineSchema defines no key twice;
			// SINGLE makes each write replace the old value.
			mgmt.makePropertyKey(PAGE_RANK).dataType(Double.class).cardinality(Cardinality.SINGLE).make();
		}

		// define out-degree property
		if (!mgmt.containsPropertyKey(OUT_DEGREE)) {
			mgmt.makePropertyKey(OUT_DEGREE).dataType(Integer.class).cardinality(Cardinality.SINGLE).make();
		}
	}
	
	public static void addVertexToJSONArray(Vertex v, JSONArray jsonArray) {
		try {
			VertexProperty<Double> pageRank = v.property(PAGE_RANK);
			// Vertices without a rank are skipped; each ranked one becomes an object with node_id
			// and pr.
			if (pageRank.isPresent()) {
				JSONObject vv = new JSONObject();
				vv.put("node_id", GraphUtil.getId(v));
				vv.put(PAGE_RANK, pageRank.value().doubleValue());
				jsonArray.put(vv);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addKeyValueToJSONArray(KeyValue<Object, Double> kv, JSONArray jsonArray) {
		try {
			JSONObject vv = new JSONObject();
			// The key must be a Long; any other type throws ClassCastException, which the catch
			// prints, leaving the entry out.
			vv.put("node_id", ((Long) kv.getKey()).longValue());
			vv.put(PAGE_RANK, kv.getValue().doubleValue());
			jsonArray.put(vv);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addKeyValueToGraph(KeyValue<Object, Double> kv, JanusGraph graph) {
		try {
			long vertexId = (Long) kv.getKey();
			// Only an account vertex with matching node_id is updated; if none matches, next()
			// throws and the rank is printed away, not written. Nothing is committed here.
			Vertex targetVertex = graph.traversal().V().hasLabel("account").has("node_id", vertexId).next();
			if (targetVertex != null) {
				targetVertex.property(PageRankUtil.PAGE_RANK, kv.getValue().doubleValue());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String vertexToString(Vertex v, boolean adjacents) {
		
		return GraphUtil.vertexToStringWithKey(v, adjacents, PageRankUtil.PAGE_RANK);
	}

	public static void showVertex(Vertex v, boolean adjacents) {
		System.out.println(">>> " + vertexToString(v, adjacents));
	}
	
	// initialize or cleanup page rank properties
	public static void initializeVertex(Vertex v, boolean byRemove) {
		// initialize page rank
		if (v.property(PAGE_RANK).isPresent()) {
			// Only properties already present change: byRemove false writes the placeholders, true
			// removes them, and a vertex lacking them is left alone.
			if (!byRemove) {
				v.property(PAGE_RANK, DUMMY_PAGE_RANK);
			}
			else {
				v.property(PAGE_RANK).remove();
			}
		}

		// initialize out-degree
		if (v.property(OUT_DEGREE).isPresent()) {
			if (!byRemove) {
				v.property(OUT_DEGREE, DUMMY_OUT_DEGREE);
			}
			else {
				v.property(OUT_DEGREE).remove();
			}
		}
	}

	public static void initializeVertex(Vertex v) {
		initializeVertex(v, false);
	}
	
	public static void initializeVertices(Graph graph) {
		// Strips rank and out-degree from every vertex, then commits all removals together.
		graph.vertices().forEachRemaining(v -> { initializeVertex(v, true); });
		graph.tx().commit();
	}
}
