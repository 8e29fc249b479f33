/*
 * Map-only MapReduce for the single-round path that turns each vertex's neighbourhood properties
 * into counts. For each vertex having any of neighbourhood1 to neighbourhood5, it converts every
 * present value with CountNeighbourhoodUtil.neighbourhoodToJavaArray. It then emits the vertex's
 * native id with a five-element double array of counts. generateFinalResult passes the pairs
 * through, and CountNeighbourhoodAlgorithm copies them into a list for its JSON output and for the
 * AnalyticsResults map.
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

public class CountNeighbourhoodSimpleSummaryMapReduce extends StaticMapReduce<Object, double[], Object, double[], Iterator<KeyValue<Object, double[]>>> {

    /**
     * The default memory key differs from that of CountNeighbourhoodSimpleMapReduce, so the two
     * results are kept under separate keys.
     */
    public static final String COUNTNEIGHBOURHOOD_MEMORY_KEY = "countneighbourhoods_memoryKey";
    public static final String DEFAULT_MEMORY_KEY = "countneighbourhoods_memory_countneighbourhoods";

    private String memoryKey = DEFAULT_MEMORY_KEY;

    private CountNeighbourhoodSimpleSummaryMapReduce() {}

    private CountNeighbourhoodSimpleSummaryMapReduce(final String memoryKey) {
        this.memoryKey = memoryKey;
    }

    /**
     * storeState and loadState carry memoryKey through the configuration, so worker copies use the
     * same key; a missing entry falls back to DEFAULT_MEMORY_KEY.
     */
    public void storeState(Configuration configuration) {
        super.storeState(configuration);
        configuration.setProperty(COUNTNEIGHBOURHOOD_MEMORY_KEY, this.memoryKey);
    }

    public void loadState(Graph graph, Configuration configuration) {
        this.memoryKey = configuration.getString(COUNTNEIGHBOURHOOD_MEMORY_KEY, DEFAULT_MEMORY_KEY);
    }

    @Override
    public boolean doStage(MapReduce.Stage stage) {
        // Only the map stage runs, so every emitted pair reaches the result as is.
        return stage.equals(MapReduce.Stage.MAP);
    }

    @Override
    public void map(Vertex vertex, MapEmitter<Object, double[]> emitter) {
        Property<Object> countneighbourhood1 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"1");
        Property<Object> countneighbourhood2 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"2");
        Property<Object> countneighbourhood3 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"3");
        Property<Object> countneighbourhood4 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"4");
        Property<Object> countneighbourhood5 = vertex.property(CountNeighbourhoodAlgorithm.NEIGHBOURHOOD+"5");

        // -1 marks an absent property and stays in that slot of the emitted array; the caller
        // truncates it to int and stores -1.
        int countneighbourhood1_num = -1;
        int countneighbourhood2_num = -1;
        int countneighbourhood3_num = -1;
        int countneighbourhood4_num = -1;
        int countneighbourhood5_num = -1;

        if (countneighbourhood1.isPresent()) {
            long[] countneighbourhood1_ = CountNeighbourhoodUtil.neighbourhoodToJavaArray(countneighbourhood1.value());
            // The count is the array length minus one: an array of 4 ids gives 3, an array of
            // length 1 gives 0, and an empty array would give -1, the same as an absent property.
            countneighbourhood1_num = countneighbourhood1_.length - 1;
        }

        if (countneighbourhood2.isPresent()) {
            long[] countneighbourhood2_ = CountNeighbourhoodUtil.neighbourhoodToJavaArray(countneighbourhood2.value());
            countneighbourhood2_num = countneighbourhood2_.length - 1;
        }

        if (countneighbourhood3.isPresent()) {
            long[] countneighbourhood3_ = CountNeighbourhoodUtil.neighbourhoodToJavaArray(countneighbourhood3.value());
            countneighbourhood3_num = countneighbourhood3_.length - 1;
        }

        if (countneighbourhood4.isPresent()) {
            long[] countneighbourhood4_ = CountNeighbourhoodUtil.neighbourhoodToJavaArray(countneighbourhood4.value());
            countneighbourhood4_num = countneighbourhood4_.length - 1;
        }

        // After the fifth count, the array is emitted only if at least one property exists. A
        // vertex with none is therefore missing from the result rather than emitted as five -1
        // values.
        if (countneighbourhood5.isPresent()) {
            long[] countneighbourhood5_ = CountNeighbourhoodUtil.neighbourhoodToJavaArray(countneighbourhood5.value());
            countneighbourhood5_num = countneighbourhood5_.length - 1;
        }

        // only emit if we have some data
        if (countneighbourhood1.isPresent() || countneighbourhood2.isPresent() || countneighbourhood3.isPresent()
        		|| countneighbourhood4.isPresent() || countneighbourhood5.isPresent())
            emitter.emit(GraphUtil.getNativeId(vertex), 
                new double[]{countneighbourhood1_num, countneighbourhood2_num, countneighbourhood3_num, countneighbourhood4_num, countneighbourhood5_num});
    }

    @Override
    public Iterator<KeyValue<Object, double[]>> generateFinalResult(final Iterator<KeyValue<Object, double[]>> keyValues) {
        // Passes the iterator through unchanged; it can be read only once, which is why the caller
        // copies it into a list.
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
     * The constructors are private, so instances come only from the Builder, whose memoryKey
     * defaults to DEFAULT_MEMORY_KEY.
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

        public CountNeighbourhoodSimpleSummaryMapReduce create() {
            return new CountNeighbourhoodSimpleSummaryMapReduce(this.memoryKey);
        }
    }
}
