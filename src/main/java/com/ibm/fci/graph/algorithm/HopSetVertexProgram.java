/*
 * Runs a bulk-synchronous spread of id sets over the edges of one label. Each vertex keeps the ids
 * it has heard of, adds the sets its neighbours send, and stores the union after every iteration
 * under the next hop key. Subclasses choose only the edge label, the configuration keys for
 * rounds, the message combiner and the hop keys. Builder writes the round settings into the
 * configuration, loadState reads them back on each worker, and storeState writes them out again.
 */
package com.ibm.fci.graph.algorithm;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.Memory;
import org.apache.tinkerpop.gremlin.process.computer.MessageCombiner;
import org.apache.tinkerpop.gremlin.process.computer.MessageScope;
import org.apache.tinkerpop.gremlin.process.computer.Messenger;
import org.apache.tinkerpop.gremlin.process.computer.VertexComputeKey;
import org.apache.tinkerpop.gremlin.process.computer.VertexProgram;
import org.apache.tinkerpop.gremlin.process.computer.util.AbstractVertexProgramBuilder;
import org.apache.tinkerpop.gremlin.process.computer.util.StaticVertexProgram;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Collects for each vertex the ids of the vertices it reaches within 1, 2, ... hops over the edges of one
 * label (in both directions), itself included, and keeps them in one vertex property per hop (hop 1 in
 * the first key). Runs for terminatingRound hops, at most one per key. With several rounds, a round
 * spreads only the ids with id % numOfRounds == round, so the callers merge the sets of all rounds.
 */
abstract class HopSetVertexProgram extends StaticVertexProgram<LongSet> {

	/**
	 * One vertex property name per hop; the array's length caps how many hops a run can take.
	 */
	private final String[] hopKeys;
	private final String numOfRoundsKey;
	private final String roundKey;
	private final Optional<MessageCombiner<LongSet>> messageCombiner;
	private final Set<MessageScope> messageScopes;
	private final MessageScope.Local<LongSet> bothE;
	private final Set<VertexComputeKey> vertexComputeKeys;

	private int numOfRounds;
	private int round;
	private int terminatingRound;

	protected HopSetVertexProgram(String edgeLabel, String numOfRoundsKey, String roundKey,
			Optional<? extends MessageCombiner<LongSet>> messageCombiner, String... hopKeys) {
		this.hopKeys = hopKeys;
		this.numOfRoundsKey = numOfRoundsKey;
		this.roundKey = roundKey;
		this.messageCombiner = messageCombiner.map(combiner -> (MessageCombiner<LongSet>) combiner);
		// Messages travel along this label's edges in both directions, so reachability ignores
		// edge direction.
		this.bothE = MessageScope.Local.of(GraphUtil.__bothE(edgeLabel));
		this.messageScopes = Collections.singleton(bothE);
		ImmutableSet.Builder<VertexComputeKey> keys = ImmutableSet.builder();
		for (String hopKey : hopKeys) {
			// Declared non-transient, so the map-reduce jobs that run after the program can still
			// read the sets.
			keys.add(VertexComputeKey.of(hopKey, false));
		}
		this.vertexComputeKeys = keys.build();
	}

	@Override
	public void loadState(final Graph graph, final Configuration configuration) {
		// The defaults give a single round, in which every id is spread, and a run as long as
		// there are hop keys. A larger terminating round is clamped to hopKeys.length, so execute
		// never indexes past the array.
		this.numOfRounds = configuration.getInt(numOfRoundsKey, 1);
		this.round = configuration.getInt(roundKey, 0);
		this.terminatingRound = Math.min(configuration.getInt(CountSarUtil.TERMINATING_ROUND, hopKeys.length), hopKeys.length);
	}

	@Override
	public void storeState(final Configuration configuration) {
		super.storeState(configuration);
		configuration.setProperty(numOfRoundsKey, numOfRounds);
		configuration.setProperty(roundKey, round);
		configuration.setProperty(CountSarUtil.TERMINATING_ROUND, terminatingRound);
	}

	@Override
	public void setup(final Memory memory) {
	}

	@Override
	public void execute(final Vertex vertex, final Messenger<LongSet> messenger, final Memory memory) {
		// Iteration 0 only seeds the vertex's own id and sends it. Iteration k starts from the set
		// stored for hop k-1 (or from the seed when k is 1), adds the incoming sets and stores
		// them under hopKeys[k-1]. On a path a-b-c with terminatingRound 2, c's hop-1 set is {b,
		// c} and its hop-2 set is {a, b, c}.
		final int iteration = memory.getIteration();
		final long id = GraphUtil.getNativeId(vertex);
		LongSet reached = new LongOpenHashSet();
		// the vertex itself is at hop 0
		if (iteration <= 1) {
			// Only this round's residue class is seeded; with numOfRounds 1, every id passes.
			if (id % numOfRounds == round)
				reached.add(id);
		} else {
			reached.addAll(vertex.<Collection<Long>>value(hopKeys[iteration - 2]));
		}
		if (iteration >= 1) {
			messenger.receiveMessages().forEachRemaining(reached::addAll);
			vertex.property(hopKeys[iteration - 1], reached);
		}
		// the keys past the last hop get the empty set (the DUMMY_* values), as the map-reduces of several rounds read all of them
		if (iteration == terminatingRound && numOfRounds > 1)
			for (int hop = iteration; hop < hopKeys.length; hop++)
				vertex.property(hopKeys[hop], LongSets.EMPTY_SET);
		// Empty sets are not sent, and nothing is sent in the final iteration because no later
		// iteration would receive it.
		if (iteration < terminatingRound && !reached.isEmpty())
			messenger.sendMessage(bothE, reached);
	}

	@Override
	public boolean terminate(final Memory memory) {
		return memory.getIteration() >= terminatingRound;
	}

	@Override
	public Set<MessageScope> getMessageScopes(final Memory memory) {
		return messageScopes;
	}

	@Override
	public Optional<MessageCombiner<LongSet>> getMessageCombiner() {
		return messageCombiner;
	}

	@Override
	public Set<VertexComputeKey> getVertexComputeKeys() {
		return vertexComputeKeys;
	}

	@Override
	public GraphComputer.ResultGraph getPreferredResultGraph() {
		return GraphComputer.ResultGraph.ORIGINAL;
	}

	@Override
	public GraphComputer.Persist getPreferredPersist() {
		// the sets are read by the map-reduce jobs of the same computation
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

	/**
	 * Writes the round settings under the subclass's keys. The terminating round always goes under
	 * CountSarUtil.TERMINATING_ROUND, the key loadState reads.
	 */
	public static class Builder extends AbstractVertexProgramBuilder<Builder> {
		private final String numOfRoundsKey;
		private final String roundKey;

		protected Builder(Class<? extends HopSetVertexProgram> vertexProgramClass, String numOfRoundsKey, String roundKey) {
			super(vertexProgramClass);
			this.numOfRoundsKey = numOfRoundsKey;
			this.roundKey = roundKey;
		}

		public Builder numOfRounds(final int numOfRounds) {
			configuration.setProperty(numOfRoundsKey, numOfRounds);
			return this;
		}

		public Builder round(final int round) {
			configuration.setProperty(roundKey, round);
			return this;
		}

		public Builder terminatingRound(final int terminatingRound) {
			configuration.setProperty(CountSarUtil.TERMINATING_ROUND, terminatingRound);
			return this;
		}
	}
}
