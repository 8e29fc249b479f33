package com.ibm.fci.graph.algorithm;

/**
 * Keeps in CountSarUtil.EGONET1..EGONET5 the ids of the vertices each vertex reaches within 1..5 hops over
 * CountSarUtil.EDGE_LABEL edges, from which the algorithm counts the SAR alerts around each vertex (CountSarSimpleSummaryMapReduce).
 */
public class CountSarSimpleVertexProgram extends HopSetVertexProgram {

	public CountSarSimpleVertexProgram() {
		super(CountSarUtil.EDGE_LABEL, CountSarUtil.NUM_OF_ROUNDS, CountSarUtil.ROUND, CountSarSimpleMessageCombiner.instance(),
				CountSarUtil.EGONET1, CountSarUtil.EGONET2, CountSarUtil.EGONET3, CountSarUtil.EGONET4, CountSarUtil.EGONET5);
	}

	public static Builder build() {
		return new Builder(CountSarSimpleVertexProgram.class, CountSarUtil.NUM_OF_ROUNDS, CountSarUtil.ROUND);
	}
}
