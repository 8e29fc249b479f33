/*
 * Map-only MapReduce for the multi-round path. For each vertex that has any of neighbourhood1 to
 * neighbourhood5, it emits the vertex's native id with a six-element Object array: the five raw
 * values, null where absent, followed by GraphUtil.getSar(vertex). generateFinalResult passes the
 * pairs through unchanged, so the job memory under memoryKey holds a one-pass iterator.
 * CountNeighbourhoodAlgorithm drains that iterator before closing the result.
 */
package com.ibm.fci.graph.algorithm;

import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.process.computer.MapReduce;
import org.apache.tinkerpop.gremlin.process.computer.util.StaticMapReduce;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public class CountNeighbourhoodSimpleMapReduce extends StaticMapReduce<Object, Object[], Object, Object[], Iterator<KeyValue<Object, Object[]>>> {

    /**
     * Configuration property under which storeState saves memoryKey and loadState reads it back,
     * so every copy of this job uses the same key; a missing entry falls back to
     * DEFAULT_MEMORY_KEY.
     */
    public static final String COUNTNEIGHBOURHOOD_MEMORY_KEY = "countneighbourhood_memoryKey";
    public static final String DEFAULT_MEMORY_KEY = "countneighbourhood_memory_" + CountNeighbourhoodAlgorithm.NEIGHBOURHOOD;

    private String memoryKey = DEFAULT_MEMORY_KEY;

    private CountNeighbourhoodSimpleMapReduce() {}

    private CountNeighbourhoodSimpleMapReduce(final String memoryKey) {
        this.memoryKey = memoryKey;
    }

    public void storeState(Configuration configuration) {
        super.storeState(configuration);
        configuration.setProperty(COUNTNEIGHBOURHOOD_MEMORY_KEY, this.memoryKey);
    }

    public void loadState(Graph graph, Configuration configuration) {
        this.memoryKey = configuration.getString(COUNTNEIGHBOURHOOD_MEMORY_KEY, DEFAULT_MEMORY_KEY);
    }

    @Override
    public boolean doStage(MapReduce.Stage stage) {
        // Only the map stage runs; with no reduce, the emitted pairs go straight to the final
        // result.
        return stage.equals(MapReduce.Stage.MAP);
    }

    @Override
    public void map(Vertex vertex, MapEmitter<Object, Object[]> emitter) {
        // An absent key yields an empty property, which orElse(null) turns into a null slot, so
        // each value keeps its fixed position in the array.
        Property<Object> neighbourhood1 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"1");
        Property<Object> neighbourhood2 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"2");
        Property<Object> neighbourhood3 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"3");
        Property<Object> neighbourhood4 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"4");
        Property<Object> neighbourhood5 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"5");

        // only emit if we have some data
        if (neighbourhood1.isPresent() || neighbourhood2.isPresent() || neighbourhood3.isPresent()
        		|| neighbourhood4.isPresent() || neighbourhood5.isPresent())
            emitter.emit(GraphUtil.getNativeId(vertex), 
            		new Object[]{neighbourhood1.orElse(null), neighbourhood2.orElse(null), neighbourhood3.orElse(null), neighbourhood4.orElse(null), neighbourhood5.orElse(null),
            				GraphUtil.getSar(vertex)});
    }

    @Override
    public Iterator<KeyValue<Object, Object[]>> generateFinalResult(final Iterator<KeyValue<Object, Object[]>> keyValues) {
        return keyValues;
    }

    @Override
    public String getMemoryKey() {
        return this.memoryKey;
    }

    @Override
    public String toString() {
        return StringFactory.mapReduceString(this, this.memoryKey);
    }

    /**
     * The constructors are private, so instances come only from the Builder, which defaults to
     * DEFAULT_MEMORY_KEY unless memoryKey(...) is called.
     */
    public static Builder build() {
        return new Builder();
    }

    public final static class Builder {

        private String memoryKey = DEFAULT_MEMORY_KEY;

        private Builder() {
        }


        public Builder memoryKey(final String memoryKey) {
            this.memoryKey = memoryKey;


            return this;
        }

        public CountNeighbourhoodSimpleMapReduce create() {
            return new CountNeighbourhoodSimpleMapReduce(this.memoryKey);
        }
    }
}
