package com.ibm.fci.graph.algorithm;

/**
 * Keeps in CountAlertsUtil.ALERTS1..ALERTS5 the ids of the vertices each vertex reaches within 1..5 hops over
 * CountAlertsUtil.EDGE_LABEL edges, from which the algorithm counts the alerts around each vertex (CountAlertsSimpleSummaryMapReduce).
 */
public class CountAlertsSimpleVertexProgram extends HopSetVertexProgram {

	public CountAlertsSimpleVertexProgram() {
		super(CountAlertsUtil.EDGE_LABEL, CountAlertsUtil.NUM_OF_ROUNDS, CountAlertsUtil.ROUND, CountAlertsSimpleMessageCombiner.instance(),
				CountAlertsUtil.ALERTS1, CountAlertsUtil.ALERTS2, CountAlertsUtil.ALERTS3, CountAlertsUtil.ALERTS4, CountAlertsUtil.ALERTS5);
	}

	public static Builder build() {
		return new Builder(CountAlertsSimpleVertexProgram.class, CountAlertsUtil.NUM_OF_ROUNDS, CountAlertsUtil.ROUND);
	}
}
