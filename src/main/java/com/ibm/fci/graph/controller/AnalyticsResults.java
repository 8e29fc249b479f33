package com.ibm.fci.graph.controller;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * Holds the results of the algorithms run in this process, one ResultObject per vertex id, so that
 * several algorithms add their properties to the same vertex entry.
 */
public class AnalyticsResults {
	private static final AnalyticsResults INSTANCE = new AnalyticsResults();

	private final Long2ObjectMap<ResultObject> resultMap = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

	private AnalyticsResults() {
	}

	public static AnalyticsResults getInstance() {
		return INSTANCE;
	}

	public Long2ObjectMap<ResultObject> getResultMap() {
		return resultMap;
	}
}
