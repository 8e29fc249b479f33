/*
 * Map-only job that, for each vertex holding at least one of ego1 to ego5, emits those five values
 * plus the vertex's SAR value from GraphUtil.getSar, keyed by native id. No reduce runs, so the
 * final result stored under memoryKey is the raw iterator of emitted pairs. The multi-round path
 * in CountSarAlgorithm drains it into egonetsMap.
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

public class CountSarSimpleMapReduce extends StaticMapReduce<Object, Object[], Object, Object[], Iterator<KeyValue<Object, Object[]>>>{

    /**
     * Configuration key under which storeState saves memoryKey so that loadState can restore it
     * where the job is rebuilt.
     */
    public static final String EGONET_MEMORY_KEY = "CountSar_memoryKey";
    public static final String DEFAULT_MEMORY_KEY = "CountSar_memory_egonets";

    private String memoryKey = DEFAULT_MEMORY_KEY;
    
    
    private CountSarSimpleMapReduce(){
    }

    private CountSarSimpleMapReduce(String memoryKey){
        this.memoryKey = memoryKey;
    }
    @Override
    public void storeState(Configuration configuration){
        super.storeState(configuration);
        configuration.setProperty(EGONET_MEMORY_KEY, memoryKey);
    }
    
    @Override
    public void loadState(Graph graph, Configuration configuration){
        // When the key is absent, the default memory key is used.
        this.memoryKey = configuration.getString(EGONET_MEMORY_KEY, DEFAULT_MEMORY_KEY);
    }

    @Override
    public boolean doStage(MapReduce.Stage stage){
        // Only the MAP stage runs; combine and reduce are skipped.
        return stage.equals(Stage.MAP);
    }

    @Override
    public void map(Vertex vertex, MapEmitter<Object, Object[]> emitter){
    	Property<Object> egonet1 = vertex.property("ego1");
    	Property<Object> egonet2 = vertex.property("ego2");
    	Property<Object> egonet3 = vertex.property("ego3");
    	Property<Object> egonet4 = vertex.property("ego4");
    	Property<Object> egonet5 = vertex.property("ego5");

        // A vertex with none of the five properties emits nothing. An absent property becomes null
        // at its index, and the SAR value always sits at index 5.
        if (egonet1.isPresent() || egonet2.isPresent() || egonet3.isPresent() || egonet4.isPresent() || egonet5.isPresent())
        emitter.emit(GraphUtil.getNativeId(vertex), new Object[] {egonet1.orElse(null),egonet2.orElse(null), egonet3.orElse(null),
        		egonet4.orElse(null), egonet5.orElse(null), GraphUtil.getSar(vertex)});
    }

    @Override
    public Iterator<KeyValue<Object, Object[]>> generateFinalResult( final Iterator<KeyValue<Object,  Object[]>> keyValues) {
    	// Returned unchanged; it can be read only once.
    	return keyValues;
    }

    @Override
    public String getMemoryKey(){
        return this.memoryKey;
    }

    @Override
    public String toString() {
        return StringFactory.mapReduceString(this, this.memoryKey);
    }

    public static Builder build() {
        return new Builder();
    }
    
    /**
     * Builder whose only setting is the memory key, defaulting to DEFAULT_MEMORY_KEY.
     */
    public final static class Builder {

        private String memoryKey = DEFAULT_MEMORY_KEY;

        private Builder(){}

        public Builder memoryKey(String memoryKey){
            this.memoryKey = memoryKey;
            return this;
        }

        public CountSarSimpleMapReduce create() {
            return new CountSarSimpleMapReduce(this.memoryKey);
        }
        
    }

}
