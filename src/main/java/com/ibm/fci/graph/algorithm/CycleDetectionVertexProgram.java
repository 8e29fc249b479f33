/*
 * Searches for directed cycles of at most maxLength vertices along EDGE_LABEL edges by passing
 * growing id paths between vertices. Iteration 0 only loads edges, and iteration 1 marks dead ends
 * and seeds one-element paths at selected SAR vertices. In each later iteration a vertex reports a
 * path that has returned to its start, or extends it with its own id. Reported cycles, rotated to
 * start at their smallest id, are collected in Memory under MEMORY_CYCLES. The run ends after
 * iteration maxLength + 1.
 */
package com.ibm.fci.graph.algorithm;

import static com.ibm.fci.graph.algorithm.CycleDetectionUtil.*;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.Memory;
import org.apache.tinkerpop.gremlin.process.computer.MemoryComputeKey;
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

/**
 * Messages are collections of paths, each path holding vertex ids in visit order.
 */
public class CycleDetectionVertexProgram extends StaticVertexProgram<Collection<LongArrayList>> {

    private long numOfVertices;
    private int maxLength;

    /* Preprocessing */
    private Long2BooleanMap sarMap = new Long2BooleanOpenHashMap();

    /**
     * numOfRounds and round split the start vertices across runs: only SAR vertices whose id %
     * numOfRounds equals round seed paths in this run.
     */
    private int numOfRounds;
    private int round;

    /**
     * Messages go only along outgoing EDGE_LABEL edges, so paths follow edge direction.
     */
    private static final MessageScope.Local<Collection<LongArrayList>> outE = MessageScope.Local.of(GraphUtil.__outE(EDGE_LABEL));
    private static final Set<MessageScope> MESSAGE_SCOPES = Collections.singleton(outE);
    // Iteration 0 sends nothing: its scope only has JanusGraph's graph computer load all edges of each
    // vertex for iteration 1, which counts the degrees (that computer loads only the edges of the
    // scopes of the iteration before).
    private static final Set<MessageScope> LOAD_SCOPES = Collections.singleton(MessageScope.Local.of(GraphUtil.__bothE()));

    private static final Set<VertexComputeKey> VERTEX_COMPUTE_KEYS = vertexComputeKeys();
    /**
     * Path sets from all vertices are merged with addAll; the key is neither broadcast nor
     * transient, so the collected cycles remain in Memory after the run.
     */
    private static final Set<MemoryComputeKey> MEMORY_COMPUTE_KEYS = memoryComputeKeys(MemoryComputeKey.of(MEMORY_CYCLES, Operator.addAll, false, false));


    @Override
    public void loadState(final Graph graph, final Configuration configuration) {
        // numOfVertices is stored and passed on, but it does not affect when the run stops.
        this.numOfVertices = configuration.getLong(NUM_OF_VERTICES, 1L);
        this.maxLength = configuration.getInt(MAX_LENGTH, DEFAULT_MAX_LENGTH);

        // Each program instance scans the whole graph here to fill the SAR map.
        createVertexMap (graph, sarMap);

        this.numOfRounds = configuration.getInt(NUM_OF_ROUNDS, DEFAULT_NUM_OF_ROUNDS);
        this.round = configuration.getInt(ROUND, 0);
    }

    @Override
    public void storeState(final Configuration configuration) {
        // Writes back every loaded setting so the graph computer can rebuild the program with the
        // same parameters.
        configuration.setProperty(VertexProgram.VERTEX_PROGRAM, CycleDetectionVertexProgram.class.getName());
        configuration.setProperty(NUM_OF_VERTICES, numOfVertices);
        configuration.setProperty(MAX_LENGTH, maxLength);
        configuration.setProperty(NUM_OF_ROUNDS, numOfRounds);
        configuration.setProperty(ROUND, round);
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
    public void setup(final Memory memory) {
        setupProgram(memory);
        // Starts MEMORY_CYCLES as an empty list that the addAll reducer merges reported cycle sets
        // into.
        memory.set(MEMORY_CYCLES, new ArrayList<Collection<LongArrayList>>());
    }

    @Override
    public void execute(final Vertex vertex, final Messenger<Collection<LongArrayList>> messenger, final Memory memory) {

        // Iteration 0 does no work on the vertex; it only lets the edges needed in iteration 1 be
        // loaded.
        if (!memory.isInitialIteration()) {

            if (1 == memory.getIteration()) {
                initializeVertex(vertex);

                int outDegree = GraphUtil.getDegree(vertex, Direction.OUT, EDGE_LABEL);
                // A vertex without outgoing edges can't lead back to any start, so it is flagged
                // and never extends paths later.
                boolean noPropagate = (outDegree <= 0);
                if (noPropagate) {
                    vertex.property(NO_PROPAGATE, Boolean.valueOf(noPropagate));
                    deactivateVertex(vertex, memory);
                    return;
                }

                int inDegree = GraphUtil.getDegree(vertex, Direction.IN, EDGE_LABEL);
                boolean hasIn = (inDegree > 0);
                // Without incoming edges no path can reach the vertex, so it neither seeds paths
                // nor has any to wait for.
                if (!hasIn) {
                    deactivateVertex(vertex, memory);
                    return;
                }

                boolean sar = isSAR(vertex);
                if (sar) {
                  final long id = GraphUtil.getNativeId(vertex);

                  // Example: with numOfRounds 3 and round 1, SAR vertices 4 and 7 seed paths while
                  // 6 does not.
                  if ((id % this.numOfRounds) == this.round) {
                    messenger.sendMessage(outE, Collections.singleton(LongArrayList.wrap(initialPath(id))));
                  }
                }
            } else {
                // True in the last iteration, where returning paths are still reported but none
                // are extended.
                final boolean terminate = terminate(memory);
                final boolean noPropagate = ((Boolean)vertex.property(NO_PROPAGATE).orElse(DEFAULT_NO_PROPAGATE)).booleanValue();

                final long id = GraphUtil.getNativeId(vertex);

                // Hash sets drop duplicate paths and, after canonicalize, duplicate cycles
                // received by this vertex.
                HashSet<LongArrayList> msgNext = new HashSet<LongArrayList>();
                HashSet<LongArrayList> cyclesReport = new HashSet<LongArrayList>();
                messenger.receiveMessages().forEachRemaining(
                  msg -> msg.forEach(
                    path -> {

                      // Index 0 means the path has come back to its start. Any positive index
                      // means the vertex already lies inside the path, which is then dropped so
                      // paths stay simple.
                      int index = path.indexOf(id);
                      if (index == 0)
                      {
                        boolean report = toReport(id, path, sarMap);
                        if (report) {
                          path = canonicalize(path);
                          cyclesReport.add(path);
                        }
                      } else if (index <= 0)
                      {
                        // Reached only with index -1, a vertex not yet on the path; extending also
                        // needs a non-final iteration, a vertex with outgoing edges and the SAR
                        // ordering rule.
                        boolean propagate = (!terminate && !noPropagate && toPropagate(id, path, sarMap));
                        if (propagate) {
                          // A new list with room for one more id is built, leaving the received
                          // path unchanged, since one message goes to every out-neighbour.
                          LongArrayList pathNext = new LongArrayList(path.size() + 1);
                          pathNext.addAll(path);
                          pathNext.add(id);
                          msgNext.add(pathNext);
                        }
                      }
                    }
                  )
                );

                if (!cyclesReport.isEmpty()) {
                  // Only non-empty report sets are merged into memory.
                  memory.add(MEMORY_CYCLES, cyclesReport);
                }

                boolean propagated = false;
                if (!msgNext.isEmpty()) {
                  // The whole set of extended paths goes as one message along every outgoing edge.
                  messenger.sendMessage(outE, msgNext);
                  propagated = true;
                }

                boolean inactive = getInactive(vertex);
                if (inactive) {
                  if (propagated) {
                    reactivateVertex(vertex, memory);
                  }
                } else {
                  if (!propagated) {
                    deactivateVertex(vertex, memory);
                  }
                }

            }
        }
    }

    @Override
    public boolean terminate(final Memory memory) {
        return terminateProgram(memory, this.numOfVertices, this.maxLength);
    }

    @Override
    public Set<MessageScope> getMessageScopes(final Memory memory) {
        // Iteration 0 uses the both-direction load scope described at its field; every later
        // iteration messages along outgoing edges.
        return memory.isInitialIteration() ? LOAD_SCOPES : MESSAGE_SCOPES;
    }

    @Override
    public GraphComputer.ResultGraph getPreferredResultGraph() {
        // Results stay in the original graph and nothing is persisted, so found cycles are read
        // from Memory.
        return GraphComputer.ResultGraph.ORIGINAL;
    }

    @Override
    public GraphComputer.Persist getPreferredPersist() {
        return GraphComputer.Persist.NOTHING;
    }

    @Override
    public Features getFeatures() {
        // Local message scopes are required, and vertex property addition is declared because
        // NO_PROPAGATE is written during the run.
        return new Features() {
            @Override
            public boolean requiresLocalMessageScopes() {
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

    public static Builder build() {
        return new Builder();
    }

    /**
     * Each setter stores its value under the key that loadState reads back; unset keys fall back
     * to loadState's defaults.
     */
    public static class Builder extends AbstractVertexProgramBuilder<Builder> {

        private Builder() {
            super(CycleDetectionVertexProgram.class);
        }

        public Builder numOfVertices(final long numOfVertices) {
            configuration.setProperty(NUM_OF_VERTICES, numOfVertices);
            return this;
        }

        public Builder maxLength(final int maxLength) {
            configuration.setProperty(MAX_LENGTH, maxLength);
            return this;
        }

        public Builder numOfRounds(final int numOfRounds) {
            configuration.setProperty(NUM_OF_ROUNDS, numOfRounds);
            return this;
        }

        public Builder round(final int round) {
            configuration.setProperty(ROUND, round);
            return this;
        }

    }
}
