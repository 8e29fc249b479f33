/*
 * Map-only job that turns each vertex's alerts1 to alerts5 properties into counts. Each present
 * property is converted to a long array by CountAlertsUtil.alertToJavaArray and counted by
 * GraphUtil.trueAlertsCount against alertsCountMap. Vertices with at least one property emit five
 * doubles keyed by native id. The builder supplies alertsCountMap, but loadState replaces it with
 * a map rebuilt from the graph, and generateFinalResult returns the emissions unchanged under
 * memoryKey.
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.process.computer.util.StaticMapReduce;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * Counts the true alerts in each of a vertex's propagated alert properties and emits the counts keyed by vertex ID.
 *
 */
public class CountAlertsSimpleSummaryMapReduce extends StaticMapReduce<Object, double[], Object, double[], Iterator<KeyValue<Object, double[]>>> {

	/**
	 * Same configuration property name as CountAlertsSimpleMapReduce uses for its memory key.
	 */
	public static final String COUNTALERT_MEMORY_KEY = "countalerts_memoryKey";
	public static final String DEFAULT_MEMORY_KEY = "countalerts_memory_countalerts";

	private String memoryKey = DEFAULT_MEMORY_KEY;

	/*
	 * Alert map handed to GraphUtil.trueAlertsCount; rebuilt from the graph in loadState.
	 */
	private Long2IntMap alertsCountMap;

	/**
	 * Leaves alertsCountMap null until loadState sets it.
	 */
	private CountAlertsSimpleSummaryMapReduce() {

	}

	private CountAlertsSimpleSummaryMapReduce(String memoryKey, Long2IntMap alertsCountMap) {
		this.memoryKey = memoryKey;
		this.alertsCountMap = alertsCountMap;
	}

	@Override
	public void storeState(final Configuration configuration) {
		super.storeState(configuration);
		configuration.setProperty(COUNTALERT_MEMORY_KEY, this.memoryKey);
	}

	@Override
	public void loadState(final Graph graph, final Configuration configuration) {
		this.memoryKey = configuration.getString(COUNTALERT_MEMORY_KEY, DEFAULT_MEMORY_KEY);
		// Rebuilt from the graph given to loadState, overriding any map set through the builder.
		this.alertsCountMap = GraphUtil.createAlertsMap(graph);
	}

	@Override
	public boolean doStage(final Stage stage) {
		// Only the MAP stage runs, so emitted arrays are neither combined nor reduced.
		return stage.equals(Stage.MAP);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.tinkerpop.gremlin.process.computer.util.StaticMapReduce#map(org.apache.tinkerpop.gremlin.structure.Vertex, org.apache.tinkerpop.gremlin.process.computer.MapReduce.MapEmitter)
	 */
	@Override
	public void map(final Vertex vertex, final MapEmitter<Object, double[]> emitter) {

		Property<Object> countalert1 = vertex.property("alerts1");
		Property<Object> countalert2 = vertex.property("alerts2");
		Property<Object> countalert3 = vertex.property("alerts3");
		Property<Object> countalert4 = vertex.property("alerts4");
		Property<Object> countalert5 = vertex.property("alerts5");

		//counted stats for each alert, -1 when the property is absent
		int countalert1_num = -1;
		// The array stores these as doubles, so -1 reaches writeResults as -1.0 and becomes -1
		// again after its int cast.
		int countalert2_num = -1;
		int countalert3_num = -1;
		int countalert4_num = -1;
		int countalert5_num = -1;
		// Each property follows the same steps; e.g. with only alerts2 present and a count of 4,
		// the vertex emits [-1, 4, -1, -1, -1].
		if( countalert1.isPresent() ) {
			long[] countalert1_ = CountAlertsUtil.alertToJavaArray(countalert1.value());
			//count
			countalert1_num = GraphUtil.trueAlertsCount(countalert1_, alertsCountMap);
		}
		if( countalert2.isPresent() ) {
			long[] countalert2_ = CountAlertsUtil.alertToJavaArray(countalert2.value());
			countalert2_num = GraphUtil.trueAlertsCount(countalert2_, alertsCountMap);
		}
		if( countalert3.isPresent() ) {
			long[] countalert3_ = CountAlertsUtil.alertToJavaArray(countalert3.value());
			countalert3_num = GraphUtil.trueAlertsCount(countalert3_, alertsCountMap);
		}
		if( countalert4.isPresent() ) {
			long[] countalert4_ = CountAlertsUtil.alertToJavaArray(countalert4.value());
			countalert4_num = GraphUtil.trueAlertsCount(countalert4_, alertsCountMap);
		}
		if( countalert5.isPresent() ) {
			long[] countalert5_ = CountAlertsUtil.alertToJavaArray(countalert5.value());
			countalert5_num = GraphUtil.trueAlertsCount(countalert5_, alertsCountMap);
		}

		
		// The same presence test as above, so a vertex with no alert properties emits nothing.
		if ( countalert1.isPresent() || countalert2.isPresent() ||
				countalert3.isPresent() || countalert4.isPresent() || countalert5.isPresent() ) {
			// Stored as doubles to match the value type; int counts fit in a double exactly.
			emitter.emit(GraphUtil.getNativeId(vertex), new double[] { countalert1_num,
					countalert2_num, countalert3_num, countalert4_num, countalert5_num });
		}
	}


	/*
	 * (non-Javadoc)
	 * @see org.apache.tinkerpop.gremlin.process.computer.util.StaticMapReduce#generateFinalResult(java.util.Iterator)
	 */
	@Override
	public Iterator<KeyValue<Object, double[]>> generateFinalResult(final Iterator<KeyValue<Object, double[]>> keyValues) {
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
		private Long2IntMap alertsCountMap;

		private Builder() {
		}

		public Builder memoryKey( String memoryKey ) {
			this.memoryKey = memoryKey;
			return this;
		}

		/**
		 * Only used when loadState is not run, since loadState replaces it.
		 */
		public Builder alertsCountMap(Long2IntMap alertsCountMap) {
			this.alertsCountMap = alertsCountMap;
			return this;
		}

		public CountAlertsSimpleSummaryMapReduce create() {
			return new CountAlertsSimpleSummaryMapReduce( this.memoryKey, this.alertsCountMap );
		}
	}
}
