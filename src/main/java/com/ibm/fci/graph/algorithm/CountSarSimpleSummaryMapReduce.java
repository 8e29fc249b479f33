/*
 * Map-only job that turns each vertex's ego1 to ego5 values into counts with
 * GraphUtil.trueAlertsCount against a SAR map. For each vertex it emits five doubles keyed by
 * native id. The final result under memoryKey is the raw iterator of those pairs. The single-round
 * path in CountSarAlgorithm lists that iterator and feeds it to writeResults and to the JSON
 * conversion.
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.KeyValue;
import org.apache.tinkerpop.gremlin.process.computer.MapReduce;
import org.apache.tinkerpop.gremlin.process.computer.util.StaticMapReduce;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public class CountSarSimpleSummaryMapReduce
		extends
		StaticMapReduce<Object, double[], Object, double[], Iterator<KeyValue<Object, double[]>>> {

	public static final String EGONET_MEMORY_KEY = "CountSar_memoryKey";
	/**
	 * Same default memory key as CountSarSimpleMapReduce; the two jobs are used in separate
	 * submissions.
	 */
	public static final String DEFAULT_MEMORY_KEY = "CountSar_memory_egonets";

	private String memoryKey = DEFAULT_MEMORY_KEY;

	/**
	 * Set from the builder, but storeState does not save it and loadState replaces it with a map
	 * rebuilt from the graph.
	 */
	private Long2IntMap sarMap;

	private CountSarSimpleSummaryMapReduce() {
	}

	private CountSarSimpleSummaryMapReduce(String memoryKey,
			Long2IntMap sarMap) {
		this.memoryKey = memoryKey;
		this.sarMap = sarMap;
	}

	@Override
	public void storeState(Configuration configuration) {
		super.storeState(configuration);
		configuration.setProperty(EGONET_MEMORY_KEY, memoryKey);
	}

	@Override
	public void loadState(Graph graph, Configuration configuration) {
		this.memoryKey = configuration.getString(EGONET_MEMORY_KEY,
				DEFAULT_MEMORY_KEY);
		// The SAR map is rebuilt from the alerts in the graph each time the job is loaded.
		this.sarMap = GraphUtil.createSarMapFromAlerts(graph);

	}

	@Override
	public boolean doStage(MapReduce.Stage stage) {
		return stage.equals(Stage.MAP);
	}

	@Override
	public void map(Vertex vertex, MapEmitter<Object, double[]> emitter) {
		Property<Object> egonet1 = vertex
				.property("ego1");
		Property<Object> egonet2 = vertex
				.property("ego2");
		Property<Object> egonet3 = vertex
				.property("ego3");
		Property<Object> egonet4 = vertex
				.property("ego4");
		Property<Object> egonet5 = vertex
				.property("ego5");

		long[] egonet1_;
		long[] egonet2_;
		long[] egonet3_;
		long[] egonet4_;
		long[] egonet5_;

		// -1 marks an absent property, keeping it apart from a real count of 0.
		int egonet1_num = -1;
		int egonet2_num = -1;
		int egonet3_num = -1;
		int egonet4_num = -1;
		int egonet5_num = -1;

		if (egonet1.isPresent()) {
			// The stored value is first converted to a long array of ids, and only then counted
			// against the SAR map.
			egonet1_ = CountSarUtil.egonetToJavaArray(egonet1.value());
			egonet1_num = GraphUtil.trueAlertsCount(egonet1_, sarMap);
		}
		if (egonet2.isPresent()) {
			egonet2_ = CountSarUtil.egonetToJavaArray(egonet2.value());
			egonet2_num = GraphUtil.trueAlertsCount(egonet2_, sarMap);
		}
		if (egonet3.isPresent()) {
			egonet3_ = CountSarUtil.egonetToJavaArray(egonet3.value());
			egonet3_num = GraphUtil.trueAlertsCount(egonet3_, sarMap);
		}
		if (egonet4.isPresent()) {
			egonet4_ = CountSarUtil.egonetToJavaArray(egonet4.value());
			egonet4_num = GraphUtil.trueAlertsCount(egonet4_, sarMap);
		}
		if (egonet5.isPresent()) {
			egonet5_ = CountSarUtil.egonetToJavaArray(egonet5.value());
			egonet5_num = GraphUtil.trueAlertsCount(egonet5_, sarMap);
		}

		// Nothing is emitted for a vertex without any ego property. E.g. when only ego1 and ego2
		// are present with counts 2 and 0, the emitted array is {2, 0, -1, -1, -1}.
		if (egonet1.isPresent() || egonet2.isPresent() || egonet3.isPresent()
				|| egonet4.isPresent() || egonet5.isPresent())
			emitter.emit(GraphUtil.getNativeId(vertex), new double[] {
					egonet1_num, egonet2_num, egonet3_num, egonet4_num,
					egonet5_num});
	}

	@Override
	public Iterator<KeyValue<Object, double[]>> generateFinalResult(
			final Iterator<KeyValue<Object, double[]>> keyValues) {
		// Returned unchanged, which is why the caller copies it into a list before reading it
		// twice.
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

	public static Builder build() {
		return new Builder();
	}

	/**
	 * Builder for the memory key and the SAR map; the map stays null unless sarMap is called.
	 */
	public final static class Builder {

		private String memoryKey = DEFAULT_MEMORY_KEY;
		private Long2IntMap sarMap;

		private Builder() {
		}

		public Builder memoryKey(String memoryKey) {
			this.memoryKey = memoryKey;
			return this;
		}

		public Builder sarMap(Long2IntMap sarMap) {
			this.sarMap = sarMap;
			return this;
		}

		public CountSarSimpleSummaryMapReduce create() {
			return new CountSarSimpleSummaryMapReduce(this.memoryKey,
					this.sarMap);
		}

	}

}
