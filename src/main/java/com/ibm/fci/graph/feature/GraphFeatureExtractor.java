/*
 * Builds one CSV row of graph features per account vertex in a JanusGraph transaction graph.
 * extractFeatures first copies stored per-account properties and the SAR flag into featureMap.
 * extractCycleFeatures then reads cycles from a second insights graph, groups them by sending
 * account, stores cycle statistics on account vertices through computeTemporalCycleFeatures, and
 * reads those values into the same map. The header and rows are then written to the output file,
 * and the SAR column is added only when the persist flag is "true". main fills a Config from four
 * arguments under the keys in GraphFeatureUtils.
 */
package com.ibm.fci.graph.feature;

import static com.ibm.fci.graph.feature.GraphFeatureUtils.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;
import com.ibm.fci.graph.algorithm.GraphUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.slf4j.LoggerFactory;

public class GraphFeatureExtractor {

	/**
	 * Per-account features as text, keyed by the id from GraphUtil.getNativeId. addFeature2Map and
	 * addCycleFeature2Map both merge into the same entry, and extractFeatures writes one CSV row
	 * per key in HashMap iteration order.
	 */
	private Map<Long, Map<String, String>> featureMap = new HashMap<Long, Map<String, String>>();
	/**
	 * The root logger, cast to the logback type so main can set its level.
	 */
	private static Logger logger = (Logger)LoggerFactory.getLogger("ROOT");
	
	/**
	 * Fills featureMap with cycle features in three passes, each on its own graph instance. It
	 * collects cycles per transaction id from the insights graph, merges them per sending account
	 * and stores statistics on that account, then reads the stored values for every account. On
	 * failure it logs, closes the graphs and rethrows to extractFeatures.
	 */
	private Map<Long, Map<String, Double>> extractCycleFeatures(Config config) {

		// Key: node id (account)
		// Value: map of features and their values
		
		Map<Long, Map<String, Double>> cycleFeatures = new HashMap<Long, Map<String,Double>>();
		

		JanusGraph fciInsightsGraph = null;
		JanusGraph fciGraph = null;
		
		try {
			String insightsGraphConfigPath = config.getConfigParams().get(FCI_GRAPH_INSIGHTS_CONFIG);
			fciInsightsGraph = JanusGraphFactory.open(insightsGraphConfigPath);
			GraphTraversalSource g = fciInsightsGraph.traversal();
			
			Map<String, List<List<String>>> cyclesMap = new HashMap<String, List<List<String>>>();
			// Each insights vertex holds one cycle as its members (transaction ids). A vertex with
			// members [a, b, c] adds the list [a, b, c] under each of a, b and c.
			g.V().forEachRemaining(v -> extractTemporalCycles(v, cyclesMap));
			
			// Cycles are grouped per sending account, so each account is computed once from all
			// of its transactions.
			String fciGraphPath = config.getConfigParams().get("fci_graph_config");
			fciGraph = JanusGraphFactory.open(fciGraphPath);
			GraphTraversalSource senders = fciGraph.traversal();
			Map<Object, String> senderKeys = new HashMap<Object, String>();
			Map<String, List<List<String>>> senderCycles = new HashMap<String, List<List<String>>>();
			for(String node_id: cyclesMap.keySet()) {
				// next() throws if no edge carries this transaction_id, and the catch below then
				// ends the whole cycle extraction.
				Object sender = senders.E().has("transaction_id", node_id).next().outVertex().id();
				// The first transaction id seen for a sender becomes its key. If t1 and t2 are
				// both sent by account A, t1 maps A to t1 and t2 reuses t1's list.
				// computeTemporalCycleFeatures later resolves that key back to A's vertex.
				List<List<String>> merged = senderCycles.computeIfAbsent(senderKeys.computeIfAbsent(sender, s -> node_id), k -> new ArrayList<List<String>>());
				for(List<String> cycle: cyclesMap.get(node_id)) {
					// List equality drops a cycle that is already merged, so the cycle [t1, t2,
					// t3] reached through both t1 and t2 counts once.
					if(!merged.contains(cycle)) merged.add(cycle);
				}
			}
			fciGraph.close();

			// Every list here holds at least one cycle, because each cyclesMap key received at
			// least one. The averages in computeTemporalCycleFeatures therefore never divide by
			// zero.
			for(String node_id: senderCycles.keySet()) {
				List<List<String>> cyclesInvolved = senderCycles.get(node_id);
				computeTemporalCycleFeatures(config, node_id, cyclesInvolved);
			}
			
			// Reopened because it was closed above. The reads below see the properties that each
			// computeTemporalCycleFeatures call committed.
			fciGraph = JanusGraphFactory.open(fciGraphPath);
			GraphTraversalSource graph = fciGraph.traversal();
			graph.V().hasLabel(ACCOUNT).forEachRemaining(v -> addCycleFeature2Map(v));
			
			//close all graphs
			fciInsightsGraph.close();
			fciGraph.close();

			return cycleFeatures;
		}catch (Exception e) {
			logger.error("Error extracting cycle information " + e);
			//close all graphs
			if(fciInsightsGraph != null) fciInsightsGraph.close();
			if(fciGraph != null) fciGraph.close();
			throw e;
		}

	}
	
	
	/**
	 * Computes the same seven statistics as computeTemporalCycleFeatures for cycles given as
	 * node_id lists and writes them on the node_id vertex. Amounts come from transaction edges
	 * between node_id and each other member, in either direction.
	 */
	private void computeCycleFeatures(Config config, long node_id, List<List<Long>> cyclesInvolved) {
		
		String fciGraphPath = config.getConfigParams().get("fci_graph_config");
		JanusGraph fciGraph = JanusGraphFactory.open(fciGraphPath);
		GraphTraversalSource g = fciGraph.traversal();
		
		Vertex vertex = g.V().has("node_id", node_id).next();
		
		double maxSARProp = (double) 0;
		int minLength = 0 ; 
		int totalLength = 0 ; 
		int avgLength =0 ; 
		int maxLength = 0 ; 
		double minAmount = (double) 0; 
		double maxAmount = (double) 0; 
		double avgAmount = 0.0; 
		double sumAmount = 0.0; 

		
		for(List<Long> cycleMembers: cyclesInvolved) {
			double sarCount = 0.0;
			double totalMembers = cycleMembers.size();
			
			totalLength += (int)totalMembers ; 

			if(minLength ==0) {
				minLength = (int)totalMembers;
			}else {
				if(totalMembers < minLength)
					minLength = (int)totalMembers;
			}
			
			

			if(maxLength ==0) {
				maxLength = (int)totalMembers;
			}else {
				if(totalMembers > maxLength)
					maxLength = (int)totalMembers;
			}

			
			double txnAmount = 0.0; 

			
			for(Long member: cycleMembers) {
				Vertex memberVertex = g.V().has("node_id", member).next();
				boolean sar = (boolean) memberVertex.value("sar");
				if(sar) {
					sarCount++;
				}
				
				// A member paired with itself is skipped. Each direction is looked up separately
				// and adds the amount of the first matching edge.
				if(node_id != member) {
				
				if(g.V().has("node_id", node_id).outE(TRANSACTION).as(GRAPH_EDGE_ALIAS).inV().has("node_id", member).select(GRAPH_EDGE_ALIAS).hasNext()) { 
					Edge e= (Edge) g.V().has("node_id", node_id).outE(TRANSACTION).as(GRAPH_EDGE_ALIAS).inV().has("node_id", member).select(GRAPH_EDGE_ALIAS).next();
					double amt = (Float) e.property(TXN_AMT).value();
					txnAmount += amt;
				}
				if ( g.V().has("node_id", member).outE(TRANSACTION).as(GRAPH_EDGE_ALIAS).inV().has("node_id", node_id).select(GRAPH_EDGE_ALIAS).hasNext()) { 
					Edge e= (Edge) g.V().has("node_id", member).outE(TRANSACTION).as(GRAPH_EDGE_ALIAS).inV().has("node_id", node_id).select(GRAPH_EDGE_ALIAS).next();
					double amt = (Float) e.property(TXN_AMT).value();
					txnAmount +=amt;
				}
				}
				sumAmount = sumAmount + txnAmount ;
			}
						

			if(sarCount / totalMembers > maxSARProp) {
				maxSARProp = sarCount / totalMembers;
			}
			if(minAmount ==0.0) {
				minAmount = txnAmount; 
			}else {
				if(txnAmount < minAmount){
					minAmount = txnAmount;
				}
			}
			if(maxAmount ==0.0) {
				maxAmount = txnAmount;
			}else {
				if(txnAmount > maxAmount){
					maxAmount = txnAmount;
				}
			}
			
		}
		
		avgLength = (totalLength / cyclesInvolved.size());
		
		avgAmount = (sumAmount  / cyclesInvolved.size());

		vertex.property(FCI_CYCLE_FEATURE_MAXSARPROP, maxSARProp);
		vertex.property(FCI_CYCLE_FEATURE_MIN_LENGTH, minLength);
		vertex.property(FCI_CYCLE_FEATURE_AVG_LENGTH, avgLength);
		vertex.property(FCI_CYCLE_FEATURE_MAX_LENGTH, maxLength);
		vertex.property(FCI_CYCLE_FEATURE_MAX_AMT, maxAmount);
		vertex.property(FCI_CYCLE_FEATURE_MIN_AMT, minAmount);
		vertex.property(FCI_CYCLE_FEATURE_AVG_AMT, avgAmount);

		
		fciGraph.tx().commit();
		fciGraph.close();
		
	}

	
	/**
	 * Stores statistics over the given cycles on the account that sent transaction_id: the
	 * minimum, maximum and integer average cycle length, the highest share of SAR senders in one
	 * cycle, and the minimum, maximum and average cycle total. Example: cycles [t1,t2,t3] with
	 * amounts 10, 20, 30 and [t4,t5] with 5, 5 give lengths min 2, max 3 and average 5/2 = 2.
	 * Their totals are 60 and 10, so min is 10, max is 60 and the average is 70/2 = 35.
	 */
	private void computeTemporalCycleFeatures(Config config, String transaction_id, List<List<String>> cyclesInvolved) {
		
		String fciGraphPath = config.getConfigParams().get("fci_graph_config");
		JanusGraph fciGraph = JanusGraphFactory.open(fciGraphPath);
		try {
		GraphTraversalSource g = fciGraph.traversal();
		

		Edge edge = g.E().has("transaction_id", transaction_id).next();
		Vertex vertex = edge.outVertex();
		
		double maxSARProp = (double) 0;
		int minLength = 0 ; 
		int totalLength = 0 ; 
		int avgLength =0 ; 
		int maxLength = 0 ; 
		double minAmount = (double) 0; 
		double maxAmount = (double) 0; 
		double avgAmount = 0.0; 
		double sumAmount = 0.0; 

		
		for(List<String> cycleMembers: cyclesInvolved) {
			double sarCount = 0.0;
			double totalMembers = cycleMembers.size();
			
			totalLength += (int)totalMembers ; 

			// Zero stands for "unset", so the first cycle's length becomes both the minimum and
			// the maximum.
			if(minLength ==0) {
				minLength = (int)totalMembers;
			}else {
				if(totalMembers < minLength)
					minLength = (int)totalMembers;
			}
			
			

			if(maxLength ==0) {
				maxLength = (int)totalMembers;
			}else {
				if(totalMembers > maxLength)
					maxLength = (int)totalMembers;
			}

			
			double txnAmount = 0.0; 

			
			for(String member: cycleMembers) {
				Edge memberEdge = g.E().has("transaction_id", member).next();
				Vertex memberVertex = memberEdge.outVertex();
				// A member counts toward the SAR share when the sender of that transaction is
				// flagged. value() throws if a sender has no sar property.
				boolean sar = (boolean) memberVertex.value("sar");
				if(sar) {
					sarCount++;
				}
				
					// The stored amount is a Float. It is added both to this cycle's total and to
					// the sum over all cycles that feeds avgAmount.
					double amt = (Float) memberEdge.property(TXN_AMT).value();
					txnAmount += amt;
					 
					sumAmount = sumAmount + amt ;

				}
						

			// Share of flagged members: for example, 1 flagged sender out of 3 gives 0.333.
			if(sarCount / totalMembers > maxSARProp) {
				maxSARProp = sarCount / totalMembers;
			}
			// 0.0 stands for "unset", so the first cycle's total fills both the minimum and the
			// maximum.
			if(minAmount ==0.0) {
				minAmount = txnAmount; 
			}else {
				if(txnAmount < minAmount){
					minAmount = txnAmount;
				}
			}
			if(maxAmount ==0.0) {
				maxAmount = txnAmount;
			}else {
				if(txnAmount > maxAmount){
					maxAmount = txnAmount;
				}
			}
			
		}
		
		// Integer division truncates, so lengths 3 and 2 give 2.
		avgLength = (totalLength / cyclesInvolved.size());
		
		avgAmount = (sumAmount  / cyclesInvolved.size());

		// Written on the sender vertex and made visible by the commit below. addCycleFeature2Map
		// reads these keys back.
		vertex.property(FCI_CYCLE_FEATURE_MAXSARPROP, maxSARProp);
		vertex.property(FCI_CYCLE_FEATURE_MIN_LENGTH, minLength);
		vertex.property(FCI_CYCLE_FEATURE_AVG_LENGTH, avgLength);
		vertex.property(FCI_CYCLE_FEATURE_MAX_LENGTH, maxLength);
		vertex.property(FCI_CYCLE_FEATURE_MAX_AMT, maxAmount);
		vertex.property(FCI_CYCLE_FEATURE_MIN_AMT, minAmount);
		vertex.property(FCI_CYCLE_FEATURE_AVG_AMT, avgAmount);

		
		fciGraph.tx().commit();
		} finally {
		// The finally closes this instance even when a lookup throws.
		fciGraph.close();
		}
		
	}

	/**
	 * Indexes a cycle under each of its members, appending the member list to every member's
	 * entry. All the appended lists view the same boxed array.
	 */
	private void extractCycles(Vertex vertex, Map<Long, List<List<Long>>> cyclesMap) {
		
		List<List<Long>> cycles = new ArrayList<List<Long>>();
		long[] members = (long[])vertex.property("members").value();
		Long[] inputBoxed = ArrayUtils.toObject(members);
		for(long member: members) {
			
			if(cyclesMap.get(member) != null) {
				cycles = cyclesMap.get(member);
			}else {
				cycles = new ArrayList<List<Long>>();
			}
			
			cycles.add(Arrays.asList(inputBoxed));
			cyclesMap.put(member, cycles);
			
		}
		
	}
	
	/**
	 * Same indexing as extractCycles, with members turned into strings. Each member gets its own
	 * new string list, so lists under different keys are equal but distinct objects.
	 */
	private void extractTemporalCycles(Vertex vertex, Map<String, List<List<String>>> cyclesMap) {
		
		List<List<String>> cycles = new ArrayList<List<String>>();
		Object[] members = (Object[])vertex.property("members").value();
		for(Object member: members) {
			
			if(cyclesMap.get(member.toString()) != null) {
				cycles = cyclesMap.get(member.toString());
			}else {
				cycles = new ArrayList<List<String>>();
			}
			
			cycles.add(Arrays.asList(Arrays.stream(members).map(Object::toString).toArray(String[]::new)));
			cyclesMap.put(member.toString(), cycles);
			
		}
		
	}

	/**
	 * Runs the whole export. Errors are logged and not rethrown, so callers such as main return
	 * normally.
	 */
	public void extractFeatures(Config config) {

		String graphConfigPath =  config.getConfigParams().get(FCI_GRAPH_CONFIG);
		String dumpGT =  config.getConfigParams().get(FCI_FEATURES_PERSIST_GT);
		String outputPath =  config.getConfigParams().get(FCI_FEATURES_PATH);
		JanusGraph fciGraph = null;
		final int BATCH_SIZE = 1000;

		try {
			// If opening fails, fciGraph stays null and the traversal below throws, which the
			// outer catch logs.
			try {
				fciGraph = JanusGraphFactory.open(graphConfigPath);
			}catch (Exception e1) {
				logger.error("Error while opening janus graph config [" + graphConfigPath + "] " + e1) ;
			}
			
			// 1. extract all features except cycle features
			GraphTraversalSource graph = fciGraph.traversal();
			graph.V().hasLabel(ACCOUNT).forEachRemaining(v -> addFeature2Map(v));

			// 2. extract cycle features
			extractCycleFeatures(config);// add to features map

			
			// 4. write features to csv
			List<String> header = new ArrayList<>();
			// writeLines without append replaces any existing file, so the header is always the
			// first line and the rows are appended after it.
			header.add(getHeader(dumpGT));
			FileUtils.writeLines(new File(outputPath), header);
			List<String> features2write = new ArrayList<>();
			int writeIndex = 0;
		
			for(Long node_id: featureMap.keySet()) {
				Map<String, String> features = featureMap.get(node_id);
				features2write.add(getFeatureString(node_id, features, dumpGT));
				//write every BATCH_SIZE samples
				if(writeIndex % BATCH_SIZE == 0) {
					FileUtils.writeLines(new File(outputPath), features2write, true);
					features2write = new ArrayList<>();
				}
				writeIndex++;
			}
			if(features2write.size() > 0) {
				FileUtils.writeLines(new File(outputPath), features2write, true);
			}
			
			//close graph
			fciGraph.close();
		
		}catch (Exception e) {
			logger.error("Error while extracting graph features " + e);
			//close graph
			if(fciGraph != null) fciGraph.close();

		}

	}


	/**
	 * Copies six stored vertex properties as text, plus sar as 1 or 0. value() throws if any of
	 * them is missing, which aborts the extraction.
	 */
	private void addFeature2Map(Vertex vertex) {
		long id = GraphUtil.getNativeId(vertex);
		Map<String, String> features = featureMap.get(id);
		if(features == null) {
			features = new HashMap<String, String>();
		}

		features.put("ego1_num", ""+ vertex.value("ego1_num"));
		features.put("ego1_prop", ""+ vertex.value("ego1_prop"));
		features.put("ego2_num", ""+ vertex.value("ego2_num"));
		features.put("ego2_prop", ""+ vertex.value("ego2_prop"));
		features.put("lp", ""+ vertex.value("lp"));
		features.put("pr", ""+ vertex.value("pr"));

		boolean sar = (boolean)vertex.value("sar");
		if(sar)	features.put("sar", "1");
		else features.put("sar", "0");

		featureMap.put(id, features);

	}
	
	/**
	 * Accounts never reached by computeTemporalCycleFeatures lack these properties. orElse then
	 * fills 0 for lengths and 0.0 for amounts and shares.
	 */
	private void addCycleFeature2Map(Vertex vertex) {
		long id = GraphUtil.getNativeId(vertex);
		Map<String, String> features = featureMap.get(id);
		if(features == null) {
			features = new HashMap<String, String>();
		}

		features.put(FCI_CYCLE_FEATURE_MAXSARPROP, ""+ vertex.property(FCI_CYCLE_FEATURE_MAXSARPROP).orElse(0.0));
		features.put(FCI_CYCLE_FEATURE_MIN_LENGTH, ""+ vertex.property(FCI_CYCLE_FEATURE_MIN_LENGTH).orElse(0));
		features.put(FCI_CYCLE_FEATURE_AVG_LENGTH, ""+ vertex.property(FCI_CYCLE_FEATURE_AVG_LENGTH).orElse(0));
		features.put(FCI_CYCLE_FEATURE_MAX_LENGTH, ""+ vertex.property(FCI_CYCLE_FEATURE_MAX_LENGTH).orElse(0));
		features.put(FCI_CYCLE_FEATURE_MAX_AMT, ""+ vertex.property(FCI_CYCLE_FEATURE_MAX_AMT).orElse(0.0));
		features.put(FCI_CYCLE_FEATURE_MIN_AMT, ""+ vertex.property(FCI_CYCLE_FEATURE_MIN_AMT).orElse(0.0));
		features.put(FCI_CYCLE_FEATURE_AVG_AMT, ""+ vertex.property(FCI_CYCLE_FEATURE_AVG_AMT).orElse(0.0));
	
		featureMap.put(id, features);

	}

	/**
	 * Columns follow getHeader in the same order. The parameter hides the featureMap field, and a
	 * missing key prints as null.
	 */
	private String getFeatureString(Long node_id, Map<String, String> featureMap, String dumpGT) {
		String featureString = "";
		if("true".equals(dumpGT)) {
			featureString = node_id +  "," +
					featureMap.get("ego1_num") +  "," +
					featureMap.get("ego1_prop") +  "," +
					featureMap.get("ego2_num") +  "," +
					featureMap.get("ego2_prop") +  "," +
					featureMap.get("lp") +  "," +
					featureMap.get("pr") +  "," +
					featureMap.get(FCI_CYCLE_FEATURE_MAXSARPROP) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_MIN_LENGTH) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_AVG_LENGTH) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_MAX_LENGTH) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_MAX_AMT) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_MIN_AMT) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_AVG_AMT) +  "," +
					featureMap.get("sar");

			
		}else {
			featureString = node_id +  "," +
					featureMap.get("ego1_num") +  "," +
					featureMap.get("ego1_prop") +  "," +
					featureMap.get("ego2_num") +  "," +
					featureMap.get("ego2_prop") +  "," +
					featureMap.get("lp") +  "," +
					featureMap.get("pr") +  "," +
					featureMap.get(FCI_CYCLE_FEATURE_MAXSARPROP) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_MIN_LENGTH) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_AVG_LENGTH) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_MAX_LENGTH) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_MAX_AMT) +  "," +
			featureMap.get(FCI_CYCLE_FEATURE_MIN_AMT) +  "," +
					featureMap.get(FCI_CYCLE_FEATURE_AVG_AMT);

		}
		
		return featureString;
	}
	
	/**
	 * Must list the same columns as getFeatureString. sar is added only for the exact value
	 * "true".
	 */
	private String getHeader(String dumpGT) {
		String headerString = "";
		if("true".equals(dumpGT)) {
		headerString = ACCOUNT_ID +  "," +
				  "ego1_num" +  "," +
				  "ego1_prop" +  "," +
				  "ego2_num" +  "," +
				  "ego2_prop" +  "," +
				  "lp"+  "," +
				  "pr" +  "," +
				  FCI_CYCLE_FEATURE_MAXSARPROP +  "," +
					FCI_CYCLE_FEATURE_MIN_LENGTH +  "," +
					FCI_CYCLE_FEATURE_AVG_LENGTH +  "," +
					FCI_CYCLE_FEATURE_MAX_LENGTH +  "," +
					FCI_CYCLE_FEATURE_MAX_AMT +  "," +
					FCI_CYCLE_FEATURE_MIN_AMT +  "," +
					FCI_CYCLE_FEATURE_AVG_AMT +  "," +
				  "sar";
		}else {
		headerString = ACCOUNT_ID +  "," +
				  "ego1_num" +  "," +
				  "ego1_prop" +  "," +
				  "ego2_num" +  "," +
				  "ego2_prop" +  "," +
				  "lp"+  "," +
				  "pr" +  "," +
				  FCI_CYCLE_FEATURE_MAXSARPROP +  "," +
					FCI_CYCLE_FEATURE_MIN_LENGTH +  "," +
					FCI_CYCLE_FEATURE_AVG_LENGTH +  "," +
					FCI_CYCLE_FEATURE_MAX_LENGTH +  "," +
					FCI_CYCLE_FEATURE_MAX_AMT+  "," +
					FCI_CYCLE_FEATURE_MIN_AMT +  "," +
					FCI_CYCLE_FEATURE_AVG_AMT;
				
		}
		return headerString;
	}



	/**
	 * Arguments are the graph config, the insights graph config, the output path and the persist
	 * flag. A wrong count is only logged; with fewer than four arguments, the array access throws
	 * and the catch logs it.
	 */
	public static void main(String args[]) {
		logger.setLevel(Level.INFO);
		if(args.length != 4) {
			logger.error("Invalid arguments <fci graph> <insights graph> <featurespath> <persitGT>");
		}
		try {
			GraphFeatureExtractor featureExtractor = new GraphFeatureExtractor();
			Config configParams = new Config();
			configParams.getConfigParams().put(FCI_GRAPH_CONFIG, args[0]);
			configParams.getConfigParams().put(FCI_GRAPH_INSIGHTS_CONFIG, args[1]);
			configParams.getConfigParams().put(FCI_FEATURES_PATH, args[2]);
			configParams.getConfigParams().put(FCI_FEATURES_PERSIST_GT, args[3]);
			featureExtractor.extractFeatures(configParams);
			
		}catch (Exception e) {
			logger.error("Error while extracting features " + e);

		}
	}



}
