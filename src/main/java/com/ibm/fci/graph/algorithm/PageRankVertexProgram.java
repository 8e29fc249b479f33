package com.ibm.fci.graph.algorithm;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.Memory;
import org.apache.tinkerpop.gremlin.process.computer.MessageScope;
import org.apache.tinkerpop.gremlin.process.computer.Messenger;
import org.apache.tinkerpop.gremlin.process.computer.VertexComputeKey;
import org.apache.tinkerpop.gremlin.process.computer.VertexProgram;
import org.apache.tinkerpop.gremlin.process.computer.util.AbstractVertexProgramBuilder;
import org.apache.tinkerpop.gremlin.process.computer.util.StaticVertexProgram;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

/**
 * Runs PageRank for a fixed number of iterations, carrying each vertex's rank and out-degree
 * between iterations as vertex properties.
 */
public class PageRankVertexProgram extends StaticVertexProgram<Double> {

	//
	// private parameters
	//
	
	private double dampingFactor;
	private int numOfIterations;
	private long numOfVertices;
	
	//
	// Map-Reduce
	//
	
	// message scope
	private final static MessageScope.Local<Double> outE = MessageScope.Local.of(GraphUtil.__outE(PageRankUtil.EDGE_LABEL));
	private final static Set<MessageScope> MESSAGE_SCOPES = Collections.singleton(outE);
	// Iteration 0 sends nothing: its scope only has JanusGraph's graph computer load all edges of each
	// vertex for iteration 1, which counts the out-degree (that computer loads only the edges of the
	// scopes of the iteration before).
	private static final Set<MessageScope> LOAD_SCOPES = Collections.singleton(MessageScope.Local.of(GraphUtil.__bothE()));
	// result
	private final static Set<VertexComputeKey> COMPUTE_KEYS = ImmutableSet.of(VertexComputeKey.of(PageRankUtil.PAGE_RANK, false),
			                                                                  VertexComputeKey.of(PageRankUtil.OUT_DEGREE, true));
	
	// constructor
	public PageRankVertexProgram() {
		super();
	}

	@Override
	public void loadState(Graph graph, Configuration configuration) {
		this.dampingFactor = configuration.getDouble(PageRankUtil.DAMPING_FACTOR, PageRankUtil.DEFAULT_DAMPING_FACTOR);
		this.numOfIterations = configuration.getInt(PageRankUtil.NUM_OF_ITERATIONS, PageRankUtil.DEFAULT_NUM_OF_ITERATIONS);
		// Defaults to 1 so an unset count cannot divide by zero; each vertex then starts at rank
		// 1.0.
		this.numOfVertices = configuration.getLong(PageRankUtil.NUM_OF_VERTICES, 1L);
	}

	@Override
	public void storeState(Configuration configuration) {
		configuration.setProperty("gremlin.vertexProgram", PageRankVertexProgram.class.getName());
		configuration.setProperty(PageRankUtil.DAMPING_FACTOR, this.dampingFactor);
		configuration.setProperty(PageRankUtil.NUM_OF_ITERATIONS, this.numOfIterations);
		configuration.setProperty(PageRankUtil.NUM_OF_VERTICES, this.numOfVertices);
	}

	@Override
	public void setup(final Memory memory) {
		
	}
	
	/**
	 * From iteration 2 on: rank = d * incoming sum + (1 - d) / N. With d 0.85, N 4 and incoming
	 * 0.5 that gives 0.4625. A vertex with no incoming edges keeps only (1 - d) / N.
	 */
	@Override
	public void execute(Vertex vertex, Messenger<Double> messenger, Memory memory) {
		// Iteration 0 is left idle, so the first rank is set in iteration 1 and damping starts at
		// iteration 2.
		if (memory.isInitialIteration()) {
			// nothing to do at the 0'th iteration;
			// the vertex is initialized at the first iteration
		}
		else {
			// Start at 1/N, e.g. 0.25 for 4 vertices. With out-degree 0 the share is Infinity, not
			// an exception, and no out-edge carries it.
			if (1 == memory.getIteration()) {
				// initialize
				PageRankUtil.initializeVertex(vertex);
				
				// set page rank
				double pageRank = 1.0 / numOfVertices;
				vertex.property(PageRankUtil.PAGE_RANK, pageRank);
	
				// get out-degree
				int outDegree = GraphUtil._getDegree(vertex, Direction.OUT, PageRankUtil.EDGE_LABEL);
				
				// set out-degree
				vertex.property(PageRankUtil.OUT_DEGREE, outDegree);
	
				// send page rank
				messenger.sendMessage(outE, pageRank / outDegree);
			}
			else {
				// get page ranks received from in-neighbors
				double pageRank = IteratorUtils.reduce(messenger.receiveMessages(), 0.0d, Double::sum);
				
				// apply retained energy and teleportation energy
				pageRank = (dampingFactor * pageRank) + ((1.0 - dampingFactor) / numOfVertices);
				
				// set page rank
				vertex.property(PageRankUtil.PAGE_RANK, pageRank);
	
				// get out-degree
				int outDegree = vertex.value(PageRankUtil.OUT_DEGREE);
	
				// send page rank to out-neighbors
				messenger.sendMessage(outE, pageRank / outDegree);
			}
		}
	}

	@Override
	public boolean terminate(final Memory memory) {
		return memory.getIteration() >= this.numOfIterations;
	}

	@Override
	public Set<MessageScope> getMessageScopes(final Memory memory) {
		return memory.isInitialIteration() ? LOAD_SCOPES : MESSAGE_SCOPES;
	}

	@Override
	public Set<VertexComputeKey> getVertexComputeKeys() {
		// The boolean marks transience: PAGE_RANK outlives the computation, OUT_DEGREE is dropped
		// once it ends.
		return COMPUTE_KEYS;
	}

	@Override
	public GraphComputer.ResultGraph getPreferredResultGraph() {
		return GraphComputer.ResultGraph.ORIGINAL;
	}

	@Override
	public GraphComputer.Persist getPreferredPersist() {
		// Results are not persisted into the graph, so callers must read them from a MapReduce or
		// the computer result.
		return GraphComputer.Persist.NOTHING;
	}
	
	@Override
	public VertexProgram.Features getFeatures() {
		return new VertexProgram.Features() {
			@Override
			public boolean requiresLocalMessageScopes() {
				// Required because the only message scope is the Local outE scope.
				return true;
			}

			@Override
			public boolean requiresVertexPropertyAddition() {
				return true;
			}
			
			@Override
			public boolean requiresVertexPropertyRemoval() {
				return false;
			}
		};
	}

	/**
	 * Construct PageRankVertexProgramBuilder object to 
	 * set values of pageRank vertex program parameters.
	 */
	public static Builder build() {
		return new Builder();
	}
	
	public static class Builder extends AbstractVertexProgramBuilder<Builder> {
		private Builder() {
			super(PageRankVertexProgram.class);
		}
		
		/**
		 * Set the number of vertices in the graph.
		 */
		public Builder numOfVertices(final long numOfVertices) {
			configuration.setProperty(PageRankUtil.NUM_OF_VERTICES, numOfVertices);
			return this;
		}

		/**
		 * Set the damping factor of page rank algorithm.
		 */
		public Builder dampingFactor(final double dampingFactor) {
			configuration.setProperty(PageRankUtil.DAMPING_FACTOR, dampingFactor);
			return this;
		}

		/**
		 * Set the number of iterations that will be used in page rank computation.
		 */
		public Builder numOfIterations(final int numOfIterations) {
			configuration.setProperty(PageRankUtil.NUM_OF_ITERATIONS, numOfIterations);
			return this;
		}
	}
}
