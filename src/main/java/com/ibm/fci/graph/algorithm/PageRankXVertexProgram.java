package com.ibm.fci.graph.algorithm;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.Memory;
import org.apache.tinkerpop.gremlin.process.computer.MemoryComputeKey;
import org.apache.tinkerpop.gremlin.process.computer.MessageCombiner;
import org.apache.tinkerpop.gremlin.process.computer.MessageScope;
import org.apache.tinkerpop.gremlin.process.computer.Messenger;
import org.apache.tinkerpop.gremlin.process.computer.VertexComputeKey;
import org.apache.tinkerpop.gremlin.process.computer.VertexProgram;
import org.apache.tinkerpop.gremlin.process.computer.util.AbstractVertexProgramBuilder;
import org.apache.tinkerpop.gremlin.process.computer.util.StaticVertexProgram;
import org.apache.tinkerpop.gremlin.process.traversal.Operator;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

/**
 * PageRank over EDGE_LABEL out-edges. Iteration 0 is idle; in iteration 1 each vertex starts at 1/N, passes dampingFactor of its rank along its
 * out-edges and teleports the rest (all of it when it has no out-edge); the teleportation energy of an
 * iteration is shared equally by all vertices in the next one, so the ranks always sum to 1. Stops after
 * numOfIterations or when the ranks changed by less than errorTolerance in total.
 */
public class PageRankXVertexProgram extends StaticVertexProgram<Double> {

	private long numOfVertices;
	private int numOfIterations;
	private double dampingFactor;
	private double errorTolerance;

	private static final MessageScope.Local<Double> outE = MessageScope.Local.of(GraphUtil.__outE(PageRankXUtil.EDGE_LABEL));
	private static final Set<MessageScope> MESSAGE_SCOPES = Collections.singleton(outE);
	// iteration 0 sends nothing: its scope only has JanusGraph's graph computer load all edges of each
	// vertex for iteration 1, which counts the out-degree
	private static final Set<MessageScope> LOAD_SCOPES = Collections.singleton(MessageScope.Local.of(GraphUtil.__bothE()));
	private static final Set<VertexComputeKey> VERTEX_COMPUTE_KEYS = ImmutableSet.of(VertexComputeKey.of(PageRankXUtil.PAGE_RANK, false),
			VertexComputeKey.of(PageRankXUtil.OUT_DEGREE, true));
	private static final Set<MemoryComputeKey> MEMORY_COMPUTE_KEYS = ImmutableSet.of(
			MemoryComputeKey.of(PageRankXUtil.TELEPORTATION_ENERGY, Operator.sum, true, true),
			MemoryComputeKey.of(PageRankXUtil.CONVERGENCE_ERROR, Operator.sum, true, true));

	@Override
	public void loadState(final Graph graph, final Configuration configuration) {
		this.numOfVertices = configuration.getLong(PageRankXUtil.NUM_OF_VERTICES, 1L);
		this.numOfIterations = configuration.getInt(PageRankXUtil.NUM_OF_ITERATIONS, PageRankXUtil.DEFAULT_NUM_OF_ITERATIONS);
		this.dampingFactor = configuration.getDouble(PageRankXUtil.DAMPING_FACTOR, PageRankXUtil.DEFAULT_DAMPING_FACTOR);
		this.errorTolerance = configuration.getDouble(PageRankXUtil.ERROR_TOLERANCE, PageRankXUtil.DEFAULT_ERROR_TOLERANCE);
	}

	@Override
	public void storeState(final Configuration configuration) {
		super.storeState(configuration);
		configuration.setProperty(PageRankXUtil.NUM_OF_VERTICES, numOfVertices);
		configuration.setProperty(PageRankXUtil.NUM_OF_ITERATIONS, numOfIterations);
		configuration.setProperty(PageRankXUtil.DAMPING_FACTOR, dampingFactor);
		configuration.setProperty(PageRankXUtil.ERROR_TOLERANCE, errorTolerance);
	}

	@Override
	public void setup(final Memory memory) {
		memory.set(PageRankXUtil.TELEPORTATION_ENERGY, 0.0d);
		memory.set(PageRankXUtil.CONVERGENCE_ERROR, 0.0d);
	}

	@Override
	public void execute(final Vertex vertex, final Messenger<Double> messenger, final Memory memory) {
		// the graph computer loads a vertex's edges only from the first iteration on
		if (memory.isInitialIteration())
			return;
		double pageRank;
		int outDegree;
		if (1 == memory.getIteration()) {
			pageRank = 1.0d / numOfVertices;
			outDegree = GraphUtil._getDegree(vertex, Direction.OUT, PageRankXUtil.EDGE_LABEL);
			vertex.property(PageRankXUtil.OUT_DEGREE, outDegree);
		} else {
			// this vertex's share of the energy teleported in the last iteration; taking it out again
			// leaves the memory with only the energy teleported in this iteration
			double teleported = memory.<Double>get(PageRankXUtil.TELEPORTATION_ENERGY) / numOfVertices;
			memory.add(PageRankXUtil.TELEPORTATION_ENERGY, -teleported);
			pageRank = IteratorUtils.reduce(messenger.receiveMessages(), 0.0d, Double::sum) + teleported;
			memory.add(PageRankXUtil.CONVERGENCE_ERROR, Math.abs(pageRank - vertex.<Double>value(PageRankXUtil.PAGE_RANK)));
			outDegree = vertex.value(PageRankXUtil.OUT_DEGREE);
		}
		vertex.property(PageRankXUtil.PAGE_RANK, pageRank);
		if (outDegree > 0) {
			memory.add(PageRankXUtil.TELEPORTATION_ENERGY, (1.0d - dampingFactor) * pageRank);
			messenger.sendMessage(outE, dampingFactor * pageRank / outDegree);
		} else {
			memory.add(PageRankXUtil.TELEPORTATION_ENERGY, pageRank);
		}
	}

	@Override
	public boolean terminate(final Memory memory) {
		boolean terminate = (memory.getIteration() > 1 && memory.<Double>get(PageRankXUtil.CONVERGENCE_ERROR) < errorTolerance)
				|| memory.getIteration() >= numOfIterations;
		memory.set(PageRankXUtil.CONVERGENCE_ERROR, 0.0d);
		return terminate;
	}

	@Override
	public Set<MessageScope> getMessageScopes(final Memory memory) {
		return memory.isInitialIteration() ? LOAD_SCOPES : MESSAGE_SCOPES;
	}

	@Override
	public Optional<MessageCombiner<Double>> getMessageCombiner() {
		return PageRankXMessageCombiner.instance().map(combiner -> (MessageCombiner<Double>) combiner);
	}

	@Override
	public Set<VertexComputeKey> getVertexComputeKeys() {
		return VERTEX_COMPUTE_KEYS;
	}

	@Override
	public Set<MemoryComputeKey> getMemoryComputeKeys() {
		return MEMORY_COMPUTE_KEYS;
	}

	@Override
	public GraphComputer.ResultGraph getPreferredResultGraph() {
		return GraphComputer.ResultGraph.ORIGINAL;
	}

	@Override
	public GraphComputer.Persist getPreferredPersist() {
		// the ranks are read by PageRankXMapReduce
		return GraphComputer.Persist.NOTHING;
	}

	@Override
	public VertexProgram.Features getFeatures() {
		return new VertexProgram.Features() {
			@Override
			public boolean requiresLocalMessageScopes() {
				return true;
			}

			@Override
			public boolean requiresVertexPropertyAddition() {
				return true;
			}
		};
	}

	public static Builder build() {
		return new Builder();
	}

	public static class Builder extends AbstractVertexProgramBuilder<Builder> {
		private Builder() {
			super(PageRankXVertexProgram.class);
		}

		public Builder numOfVertices(final long numOfVertices) {
			configuration.setProperty(PageRankXUtil.NUM_OF_VERTICES, numOfVertices);
			return this;
		}

		public Builder numOfIterations(final int numOfIterations) {
			configuration.setProperty(PageRankXUtil.NUM_OF_ITERATIONS, numOfIterations);
			return this;
		}

		public Builder dampingFactor(final double dampingFactor) {
			configuration.setProperty(PageRankXUtil.DAMPING_FACTOR, dampingFactor);
			return this;
		}

		public Builder errorTolerance(final double errorTolerance) {
			configuration.setProperty(PageRankXUtil.ERROR_TOLERANCE, errorTolerance);
			return this;
		}
	}
}
