/*
 * Finds temporal cycles with a TinkerPop vertex program: lists of edge ids travel out along edges,
 * growing by one edge per hop, and a list that comes back to the vertex it started from is
 * reported. loadState reads the settings and fills two edge maps from the graph; the outE scope
 * and execute both read these maps. Iteration 1 drops vertices that lack incoming or outgoing
 * edges, and lets vertices passing isSAR in the current round send an empty path. Later iterations
 * extend, report or drop the paths they receive. Cycles gather in one memory key, and
 * terminateProgram decides the stop from the vertex count and maxLength.
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Each message is a batch of paths, and each path is a list of edge ids in the order they were
 * walked.
 */
public class TemporalCycleDetectionVertexProgram extends StaticVertexProgram<Collection<ArrayList<String>>> {

    private long numOfVertices;
    private int maxLength;
    private long maxDuration;

    /**
     * Filled once in loadState and read by the outE combiner and by execute; nothing here changes
     * them after that.
     */
    private Object2LongMap<String> edgeOutVertexMap = new Object2LongOpenHashMap<>();
    private Object2LongMap<String> edgeTimestampMap = new Object2LongOpenHashMap<>();

    /**
     * Only vertices whose native id modulo numOfRounds equals round start paths, so the run can be
     * split. For example, with numOfRounds 4 and round 1, ids 1, 5 and 9 start paths; with
     * numOfRounds 1, every id gives 0 and matches the default round 0.
     */
    private int numOfRounds;
    private int round;

    /**
     * Runs once per outgoing edge. Each incoming path gets this edge's id appended only if
     * isFutureEdge accepts it, so paths that fail are dropped for that edge alone and may still go
     * out along others.
     */
    private MessageScope.Local<Collection<ArrayList<String>>> outE =
        MessageScope.Local.of(
            GraphUtil.__outE("tcycledetection_edgelabel_edge"),
            (messages, edge) -> {
                ArrayList<ArrayList<String>> newMessage = new ArrayList<>();
                for (ArrayList<String> origPath : messages) {
                    boolean isFutureEdge = TemporalCycleDetectionUtil.isFutureEdge(edge, origPath, edgeTimestampMap, maxDuration);
                    if (isFutureEdge) {
                        // A fresh copy is made because the same origPath is reused for every edge;
                        // the capacity of size plus 1 holds the appended id without growing.
                        ArrayList<String> newPath = new ArrayList<>(origPath.size() + 1);
                        newPath.addAll(origPath);
                        newPath.add(TemporalCycleDetectionUtil.getEdgeId(edge));
                        newMessage.add(newPath);
                    }
                }
                return newMessage;
            });

    /**
     * An instance field, not static, because outE reads this instance's maps and maxDuration.
     */
    private Set<MessageScope> MESSAGE_SCOPES = Collections.singleton(this.outE);
    // Iteration 0 sends nothing: its scope only has JanusGraph's graph computer load all edges of each
    // vertex for iteration 1, which counts the degrees (that computer loads only the edges of the
    // scopes of the iteration before).
    private static final Set<MessageScope> LOAD_SCOPES = Collections.singleton(MessageScope.Local.of(GraphUtil.__bothE()));

    private static final Set<VertexComputeKey> VERTEX_COMPUTE_KEYS = TemporalCycleDetectionUtil.vertexComputeKeys();
    /**
     * addAll merges the batches that all vertices report into one list; the two false flags make
     * the key neither broadcast nor transient, so it stays in the final memory.
     */
    private static final Set<MemoryComputeKey> MEMORY_COMPUTE_KEYS = TemporalCycleDetectionUtil
        .memoryComputeKeys(MemoryComputeKey.of("tcycledetection_memory_cycles", Operator.addAll, false, false));

    @Override
    public void loadState(Graph graph, Configuration configuration) {
        this.numOfVertices = configuration.getLong("tcycledetection_configuration_numOfVertices", 1);
        this.maxLength = configuration.getInt("tcycledetection_configuration_maxLength", TemporalCycleDetectionUtil.DEFAULT_MAX_LENGTH);
        this.maxDuration = configuration.getLong("tcycledetection_configuration_maxDuration", Long.MAX_VALUE);

        // Runs in loadState, so every copy of the program that is loaded builds its own maps from
        // the graph.
        TemporalCycleDetectionUtil.createEdgeMap(graph, this.edgeOutVertexMap, this.edgeTimestampMap);

        this.numOfRounds = configuration.getInt("tcycledetection_configuration_numOfRounds", TemporalCycleDetectionUtil.DEFAULT_NUM_OF_ROUNDS);
        this.round = configuration.getInt("tcycledetection_configuration_round", 0);
    }

    @Override
    public void storeState(Configuration configuration) {
        // storeState writes the same keys that loadState reads, so a copy restored elsewhere has
        // the same settings and round.
        configuration.setProperty("gremlin.vertexProgram", TemporalCycleDetectionVertexProgram.class.getName());

        configuration.setProperty("tcycledetection_configuration_numOfVertices", this.numOfVertices);
        configuration.setProperty("tcycledetection_configuration_maxLength", this.maxLength);
        configuration.setProperty("tcycledetection_configuration_maxDuration", this.maxDuration);

        configuration.setProperty("tcycledetection_configuration_numOfRounds", this.numOfRounds);
        configuration.setProperty("tcycledetection_configuration_round", this.round);
    }

    @Override
    public Set<VertexComputeKey> getVertexComputeKeys() {
        return TemporalCycleDetectionVertexProgram.VERTEX_COMPUTE_KEYS;
    }

    @Override
    public Set<MemoryComputeKey> getMemoryComputeKeys() {
        return TemporalCycleDetectionVertexProgram.MEMORY_COMPUTE_KEYS;
    }

    @Override
    public void setup(Memory memory) {
        TemporalCycleDetectionUtil.setupProgram(memory);
        // Starts the cycle list empty so that the first addAll has a list to merge into.
        memory.set("tcycledetection_memory_cycles", new ArrayList<ArrayList<String>>());
    }

    @Override
    public void execute(Vertex vertex, Messenger<Collection<ArrayList<String>>> messenger, Memory memory) {
        if (memory.isInitialIteration()) {
            // nothing to do in the initial iteration
        } else if (1 == memory.getIteration()) { // only sar vertex send out initiating cycle message {[]}
            TemporalCycleDetectionUtil.initializeVertex(vertex);

            int outDegree = GraphUtil.getDegree(vertex, Direction.OUT, "tcycledetection_edgelabel_edge");
            // A vertex with no outgoing edge is marked and deactivated. In later iterations it can
            // still report cycles that reach it but never forwards paths.
            boolean noPropagate = outDegree <= 0;
            if (noPropagate) {
                vertex.property("tcycledetection_vertex_noPropagate", noPropagate); // boolean
                TemporalCycleDetectionUtil.deactivateVertex(vertex, memory);
                return;
            }
            int inDegree = GraphUtil.getDegree(vertex, Direction.IN, "tcycledetection_edgelabel_edge");
            boolean hasIn = inDegree > 0;
            // A vertex with no incoming edge cannot lie on a cycle, so it stops here without the
            // marker.
            if (!hasIn) {
                TemporalCycleDetectionUtil.deactivateVertex(vertex, memory);
                return;
            }
            boolean sar = TemporalCycleDetectionUtil.isSAR(vertex);
            if (sar) {
                long id = GraphUtil.getNativeId(vertex);
                // Sends a singleton batch holding one empty path; outE turns it into a one-edge
                // path per accepted outgoing edge.
                if (id % this.numOfRounds == this.round)
                    messenger.sendMessage(this.outE, Collections.singleton(new ArrayList<String>()));
            }
        } else { // other than sar vertex react to receiving message
            // Once terminate is true, paths are no longer forwarded, but arriving paths that close
            // a cycle are still reported.
            boolean terminate = terminate(memory);
            boolean noPropagate = (Boolean) vertex.property("tcycledetection_vertex_noPropagate").orElse(false);
            long id = GraphUtil.getNativeId(vertex);

            ArrayList<ArrayList<String>> msgNext = new ArrayList<>();
            ArrayList<ArrayList<String>> cyclesReport = new ArrayList<>();

            messenger.receiveMessages().forEachRemaining(msg -> msg.forEach(path -> {
                // Index 0 means this vertex is the start of the path's first edge, so the path has
                // come back and closes a cycle. A negative index means the vertex is not yet on
                // the path, so the path is forwarded. A positive index means the vertex is already
                // inside the path, and the path is dropped.
                int index = TemporalCycleDetectionUtil.indexOf(path, id, this.edgeOutVertexMap);
                if (index == 0) {
                    // cycle detected and report to memory
                    boolean isTemporalCycle = TemporalCycleDetectionUtil.isTemporalCycle(path, edgeTimestampMap);
                    if (isTemporalCycle) {
                        // The path is replaced by the unsafe_canonicalize result before it is
                        // reported.
                        path = TemporalCycleDetectionUtil.unsafe_canonicalize(path, edgeTimestampMap);
                        cyclesReport.add(path);
                    }
                } else if (index <= 0) {
                    // extended msg saved for propagation
                    boolean propagate = !terminate && !noPropagate;
                    if (propagate)
                        msgNext.add(path);
                }
            }));

            // A vertex's cycles go to memory in one batch rather than one call per cycle.
            if (!cyclesReport.isEmpty()) {
                memory.add("tcycledetection_memory_cycles", cyclesReport);
            }

            boolean propagated = false;
            if (!msgNext.isEmpty()) {
                messenger.sendMessage(this.outE, msgNext);
                propagated = true;
            }

            // An inactive vertex is reactivated only when it forwarded paths, and an active vertex
            // is deactivated when it forwarded nothing; the activity state changes only on these
            // transitions.
            boolean inactive = TemporalCycleDetectionUtil.getInactive(vertex);
            if (inactive) {
                if (propagated) {
                    TemporalCycleDetectionUtil.reactivateVertex(vertex, memory);
                }
            } else if (!propagated) {
                TemporalCycleDetectionUtil.deactivateVertex(vertex, memory);
            }
        }
    }

    @Override
    public boolean terminate(Memory memory) {
        return TemporalCycleDetectionUtil.terminateProgram(memory, this.numOfVertices, this.maxLength);
    }

    @Override
    public Set<MessageScope> getMessageScopes(Memory memory) {
        // LOAD_SCOPES only in iteration 0; from then on all messages use outE.
        return memory.isInitialIteration() ? LOAD_SCOPES : MESSAGE_SCOPES;
    }

    @Override
    public GraphComputer.ResultGraph getPreferredResultGraph() {
        return GraphComputer.ResultGraph.ORIGINAL;
    }

    @Override
    public GraphComputer.Persist getPreferredPersist() {
        // Vertex properties are not persisted, so the cycles are read from the memory key.
        return GraphComputer.Persist.NOTHING;
    }

    @Override
    public VertexProgram.Features getFeatures() {
        // Local scopes are needed because both scopes are Local, and property addition because
        // execute writes the noPropagate marker.
        return new VertexProgram.Features() {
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
     * Writes the same keys that loadState reads; any setting left unset gets loadState's default.
     */
    public static class Builder extends AbstractVertexProgramBuilder<Builder> {
        private Builder() {
            super(TemporalCycleDetectionVertexProgram.class);
        }

        public Builder numOfVertices(long numOfVertices) {
            this.configuration.setProperty("tcycledetection_configuration_numOfVertices", numOfVertices);
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.configuration.setProperty("tcycledetection_configuration_maxLength", maxLength);
            return this;
        }

        public Builder maxDuration(long maxDuration) {
            this.configuration.setProperty("tcycledetection_configuration_maxDuration", maxDuration);
            return this;
        }

        public Builder numOfRounds(int numOfRounds) {
            this.configuration.setProperty("tcycledetection_configuration_numOfRounds", numOfRounds);
            return this;
        }

        /**
         * For non-negative ids the modulo gives 0 to numOfRounds minus 1, so a round outside that
         * range starts no paths.
         */
        public Builder round(int round) {
            this.configuration.setProperty("tcycledetection_configuration_round", round);
            return this;
        }
    }

}
