/*
 * Emits each vertex's rank as a key-value pair keyed by its native id, and does nothing more. Map
 * is the only stage, and the final result is the pairs' iterator itself, stored in graph-computer
 * memory under the memory key. storeState and loadState carry that key through the configuration,
 * so a copy rebuilt from it uses the same key as the instance built here.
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
 * Map-only job that emits the page rank of each ranked vertex, keyed by its native id.
 */
public class PageRankXMapReduce extends StaticMapReduce<Object, Double, Object, Double, Iterator<KeyValue<Object, Double>>> {

	public static final String PAGERANK_MEMORY_KEY = "pagerank_memoryKey";
	public static final String DEFAULT_MEMORY_KEY = "pagerank_memory_pageRank";

	private String memoryKey = DEFAULT_MEMORY_KEY;

	/**
	 * Leaves the default key in place; loadState then sets the key from the configuration.
	 */
	private PageRankXMapReduce() {
	}

	private PageRankXMapReduce(String memoryKey) {
		this.memoryKey = memoryKey;
	}

	@Override
	public void storeState(final Configuration configuration) {
		super.storeState(configuration);
		configuration.setProperty(PAGERANK_MEMORY_KEY, this.memoryKey);
	}

	@Override
	public void loadState(final Graph graph, final Configuration configuration) {
		this.memoryKey = configuration.getString(PAGERANK_MEMORY_KEY, DEFAULT_MEMORY_KEY);
	}

	@Override
	public boolean doStage(final Stage stage) {
		// Only MAP runs, so there is no combine or reduce step and no grouping by key.
		return stage.equals(Stage.MAP);
	}

	@Override
	public void map(final Vertex vertex, final MapEmitter<Object, Double> emitter) {
		Property<Double> pageRank = vertex.property(PageRankXUtil.PAGE_RANK);
		// Vertices without a rank are skipped, so the result may hold fewer pairs than the graph
		// has vertices.
		if (pageRank.isPresent()) {
			emitter.emit(GraphUtil.getNativeId(vertex), pageRank.value());
		}
	}

	@Override
	public Iterator<KeyValue<Object, Double>> generateFinalResult(final Iterator<KeyValue<Object, Double>> keyValues) {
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

	public final static class Builder {

		private String memoryKey = DEFAULT_MEMORY_KEY;

		private Builder() {
		}

		/**
		 * Readers must then look the result up through getMemoryKey(), since the key may no longer
		 * be the default.
		 */
		public Builder memoryKey(String memoryKey) {
			this.memoryKey = memoryKey;
			return this;
		}

		public PageRankXMapReduce create() {
			return new PageRankXMapReduce(this.memoryKey);
		}
	}
}
