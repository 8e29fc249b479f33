/*
 * Map-only job that, for each vertex with at least one of alerts1 to alerts5, emits its native id
 * with a six-element array: the five raw property values, null where absent, followed by
 * GraphUtil.getSar. There is no reduce stage, and generateFinalResult passes the emitted
 * key-values through unchanged under memoryKey. The Builder sets memoryKey, and storeState and
 * loadState carry it through the job configuration so the recreated instance uses the same key.
 */
package com.ibm.fci.graph.algorithm;

import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.process.computer.util.StaticMapReduce;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * Generates a list of key-values where each entry is a vertex ID and the vertex's alert properties together with its SAR value.
 *
 */
public class CountAlertsSimpleMapReduce extends StaticMapReduce<Object, Object[], Object, Object[], Iterator<KeyValue<Object, Object[]>>> {

	/**
	 * Same property name as in CountAlertsSimpleSummaryMapReduce, so both classes store their
	 * memory key under one configuration entry.
	 */
	public static final String COUNTALERT_MEMORY_KEY = "countalerts_memoryKey";
	public static final String DEFAULT_MEMORY_KEY = "countalerts_memory_alerts";

	private String memoryKey = DEFAULT_MEMORY_KEY;

	/**
	 * Leaves memoryKey at its default; loadState then sets it from the configuration.
	 */
	private CountAlertsSimpleMapReduce() {

	}

	private CountAlertsSimpleMapReduce(String memoryKey) {
		this.memoryKey = memoryKey;
	}

	@Override
	public void storeState(final Configuration configuration) {
		super.storeState(configuration);
		configuration.setProperty(COUNTALERT_MEMORY_KEY, this.memoryKey);
	}

	@Override
	public void loadState(final Graph graph, final Configuration configuration) {
		// Falls back to the default key when the configuration lacks the property.
		this.memoryKey = configuration.getString(COUNTALERT_MEMORY_KEY, DEFAULT_MEMORY_KEY);
	}

	@Override
	public boolean doStage(final Stage stage) {
		// Only the MAP stage runs, so each vertex's emission reaches the final result without
		// combining or reducing.
		return stage.equals(Stage.MAP);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.tinkerpop.gremlin.process.computer.util.StaticMapReduce#map(org.apache.tinkerpop.gremlin.structure.Vertex, org.apache.tinkerpop.gremlin.process.computer.MapReduce.MapEmitter)
	 */
	@Override
	public void map(final Vertex vertex, final MapEmitter<Object, Object[]> emitter) {
		Property<Object> alert1 = vertex.property("alerts1");
		Property<Object> alert2 = vertex.property("alerts2");
		Property<Object> alert3 = vertex.property("alerts3");
		Property<Object> alert4 = vertex.property("alerts4");
		Property<Object> alert5 = vertex.property("alerts5");

		// Vertices with none of the five properties emit nothing.
		if ( alert1.isPresent() || alert2.isPresent() || alert3.isPresent() || alert4.isPresent() || 
				alert5.isPresent() ) {
			// orElse(null) keeps positions fixed: indexes 0 to 4 are alerts1 to alerts5 and index
			// 5 is the SAR value.
			emitter.emit(GraphUtil.getNativeId(vertex), new Object[] { alert1.orElse(null),
					alert2.orElse(null), alert3.orElse(null), alert4.orElse(null), alert5.orElse(null),
					GraphUtil.getSar(vertex)} );
		}
	}


	/*
	 * (non-Javadoc)
	 * @see org.apache.tinkerpop.gremlin.process.computer.util.StaticMapReduce#generateFinalResult(java.util.Iterator)
	 */
	@Override
	public Iterator<KeyValue<Object, Object[]>> generateFinalResult(final Iterator<KeyValue<Object, Object[]>> keyValues) {
		// Returned as is; the iterator can be read only once.
		return keyValues;
	}

	public String getMemoryKey() {
		return this.memoryKey;
	}

	@Override
	public String toString() {
		return StringFactory.mapReduceString(this, this.memoryKey);
	}

	public static Builder build() {
		return new Builder();
	}

	public final static class Builder {

		private String memoryKey = DEFAULT_MEMORY_KEY;

		private Builder() {
		}

		public Builder memoryKey( String memoryKey ) {
			this.memoryKey = memoryKey;
			return this;
		}

		public CountAlertsSimpleMapReduce create() {
			return new CountAlertsSimpleMapReduce( this.memoryKey );
		}
	}
}
