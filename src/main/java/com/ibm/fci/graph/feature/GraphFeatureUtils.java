/*
 * Shared names: Config parameter keys, graph labels and property names, and cycle feature keys
 * that serve both as account vertex properties and as CSV column names.
 */
package com.ibm.fci.graph.feature;

public class GraphFeatureUtils {
	public static String FCI_GRAPH_CONFIG = "fci_graph_config";
	public static String FCI_GRAPH_INSIGHTS_CONFIG = "fci_graph_insights_config";
	
	public static String ACCOUNT = "account";
	public static String TRANSACTION = "transaction";
	public static String FCI_FEATURES_PATH = "fci_features_path";
	public static String FCI_FEATURES_PERSIST_GT = "persistGT";

	/**
	 * Stored as account vertex properties by the cycle computation and reused unchanged as header
	 * columns.
	 */
	public static String FCI_CYCLE_FEATURE_MAXSARPROP = "feature.cycle.maxSARProp";
	public static String FCI_CYCLE_FEATURE_MIN_LENGTH = "feature.cycle.minLength";
	public static String FCI_CYCLE_FEATURE_AVG_LENGTH = "feature.cycle.avgLength";
	public static String FCI_CYCLE_FEATURE_MAX_LENGTH = "feature.cycle.maxLength";
	public static String FCI_CYCLE_FEATURE_MAX_AMT = "feature.cycle.maxAmount";
	public static String FCI_CYCLE_FEATURE_MIN_AMT= "feature.cycle.minAmount";
	public static String FCI_CYCLE_FEATURE_AVG_AMT= "feature.cycle.avgAmount";

	
	public static String ACCOUNT_ID = "account_id";

	public static String TXN_AMT = "transaction_amount";

	/**
	 * Step label by which the edge-amount traversals select the matched edge.
	 */
	public static String GRAPH_EDGE_ALIAS = "e";

}
