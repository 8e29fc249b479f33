package com.ibm.fci.graph.algorithm;

/**
 * Keeps in CountNeighbourhoodUtil.NEIGHBOURHOOD1..NEIGHBOURHOOD5 the ids of the vertices each vertex reaches within 1..5 hops over
 * CountNeighbourhoodUtil.EDGE_LABEL edges, from which the algorithm sizes each vertex's neighbourhood (CountNeighbourhoodSimpleSummaryMapReduce).
 */
public class CountNeighbourhoodSimpleVertexProgram extends HopSetVertexProgram {

	public CountNeighbourhoodSimpleVertexProgram() {
		super(CountNeighbourhoodUtil.EDGE_LABEL, CountNeighbourhoodUtil.NUM_OF_ROUNDS, CountNeighbourhoodUtil.ROUND, CountNeighbourhoodSimpleMessageCombiner.instance(),
				CountNeighbourhoodUtil.NEIGHBOURHOOD1, CountNeighbourhoodUtil.NEIGHBOURHOOD2, CountNeighbourhoodUtil.NEIGHBOURHOOD3, CountNeighbourhoodUtil.NEIGHBOURHOOD4, CountNeighbourhoodUtil.NEIGHBOURHOOD5);
	}

	public static Builder build() {
		return new Builder(CountNeighbourhoodSimpleVertexProgram.class, CountNeighbourhoodUtil.NUM_OF_ROUNDS, CountNeighbourhoodUtil.ROUND);
	}
}
