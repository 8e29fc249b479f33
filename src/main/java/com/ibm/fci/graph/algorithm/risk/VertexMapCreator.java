/*
 * Reads every vertex in a JanusGraph graph and writes CSV lines that link a label_node_id key to
 * the vertex id, with the vertex's sar flag and partyType. runCreateVertexMap loads settings,
 * empties the output files, opens the graph, and calls createVertexMap. That method gathers all
 * vertex ids in one read-only transaction and then hands them to executeBatch in batches. Each
 * worker reads its vertices in its own read-only transaction and appends to the file named by
 * PREFIX plus its thread number. Workers report failures through the shared volatile batchFailed
 * flag, which createVertexMap checks after waiting for the pool.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.TransactionBuilder;
import org.slf4j.LoggerFactory;

public class VertexMapCreator {
	private static String DATA_FOLDER = "/home/appuser/graph/data/";
	private static String GRAPH_CONFIG_FILE = "";
	private static String CONFIG_FILE = "";
	private static int POOL_SIZE = 50000000;
	private static int BATCH_SIZE = 500;
	private static int NUM_THREADS = 8;
	private static String PREFIX = "vertexmap_";

	/**
	 * Ids for the next batch; executeBatch swaps in a fresh set before the worker iterates the old
	 * one.
	 */
	private static Set<Long> vertices = new HashSet<Long>();
	private static ExecutorService pool = Executors.newFixedThreadPool(NUM_THREADS);
	private static JanusGraph inMemoryGraph;
	/**
	 * volatile so that a failure set by a worker thread is visible to the main thread once the
	 * pool has been waited on.
	 */
	private static volatile boolean batchFailed = false;

	private static Logger root_logger = (ch.qos.logback.classic.Logger) LoggerFactory
			.getLogger(Logger.ROOT_LOGGER_NAME);
	private static Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory
			.getLogger(VertexMapCreator.class.getName());

	private static void openGraph(String confPath) {
		logger.info("opening graph...");
		inMemoryGraph = JanusGraphFactory.open(confPath);
		logger.info("opening graph...done");
	}

	/*
	 * ------------------------------------------------------------------------
	 * -- close graph connection
	 * ------------------------------------------------------------------------
	 * --
	 */
	private static void closeGraph() {
		logger.info("closing graph...");
		inMemoryGraph.close();
		logger.info("closing graph...done");
	}

	/**
	 * On any failure the error is only logged; settings assigned before the failing one keep their
	 * new values and the rest keep their initializers.
	 */
	private static void initializeConfig() {
		try {
			Properties properties = new Properties();
			Config configParams = new Config();
			try (FileReader reader = new FileReader(CONFIG_FILE)) {
				properties.load(reader);
			}
			for (final String key : properties.stringPropertyNames()) {
				configParams.getConfigParams().put(key, properties.getProperty(key));
			}

			POOL_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("POOL_SIZE", "16"));
			BATCH_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("BATCH_SIZE", "16"));
			NUM_THREADS = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_THREADS", "16"));
			DATA_FOLDER = configParams.getConfigParams().getOrDefault("DATA_FOLDER", "./");
			PREFIX = configParams.getConfigParams().getOrDefault("PREFIX", "party");

			root_logger.setLevel(Level.ERROR);
			logger.setLevel(Level.INFO);
			logger.info("configuration...");
			logger.info("POOL_SIZE = " + POOL_SIZE);
			logger.info("BATCH_SIZE = " + BATCH_SIZE);
			logger.info("NUM_THREADS = " + NUM_THREADS);
			logger.info("DATA_FOLDER = " + DATA_FOLDER);
			logger.info("PREFIX = " + PREFIX);
			logger.info("configuration...done");

		} catch (Exception e) {
			logger.error("Error initializing the module...running with default values: " + e);
		}
	}

	private static void executeBatch(int batchId) {
		// hand the current ids to the worker and start a new set
		// for the ids collected next
		Set<Long> newVertices = vertices;
		vertices = new HashSet<Long>();
		pool.execute(() -> {
			// A read-only transaction with consistency and vertex-existence checks off and a
			// 10000-vertex cache, used only to read properties.
			TransactionBuilder builder = inMemoryGraph.buildTransaction().readOnly();
			builder.vertexCacheSize(10000);
			builder.consistencyChecks(false);
			builder.checkInternalVertexExistence(false);
			JanusGraphTransaction tx = builder.start();
			try {
			List<String> records = new ArrayList<String>();
			// Thread names have the form pool-N-thread-M, so the file suffix is the thread number
			// M.
			String threadId = Thread.currentThread().getName().split("-")[3];
			String fileName = PREFIX + threadId + ".csv";
			for (long id : newVertices) {
				Vertex v = tx.getVertex(id);
				String label = v.label();
				// Every vertex must hold a String node_id. A vertex without one is logged and
				// skipped, so the rest of its batch is still written.
				String node_id;
				try{
					node_id = (String) v.property("node_id").value();
				}catch (Exception e){
					logger.error("vertex " + id + " has no String node_id, skipped: " + e);
					continue;
				}
				String type="";
				// partyType is read only for vertices labelled party; every other label gets an
				// empty type.
				if("party".contentEquals(label)){
					try{
						type = (String) v.property("partyType").value();
					}catch (Exception e){
						// property missing: keep empty type
					}
				}
				boolean sar = false;
				try{
					// A missing property or a non-boolean value both leave sar as false.
					sar = (boolean) v.property("sar").value();
				}catch (Exception e){
					// property missing: keep false
				}
				// A party vertex with node_id 42, id 4096, no sar and no partyType gives
				// party_42,4096,false,
				records.add(label + "_" + node_id + "," + id + "," + sar + "," + type);
			}
			try {
				FileUtils.writeLines(new File(DATA_FOLDER + "/" + fileName), records, true);
			} catch (IOException e) {
				e.printStackTrace();
				batchFailed = true;
			}
			logger.info("progress..." + batchId);
			} catch (RuntimeException e) {
				logger.error("batch " + batchId + " failed: " + e);
				batchFailed = true;
			} finally {
				// Ends the read-only transaction whether the batch succeeded or not.
				tx.rollback();
			}
		});
	}

	private static void createVertexMap() {
		// Cleared per run so a flag from an earlier run cannot fail this one.
		batchFailed = false;
		try {
			pool = Executors.newFixedThreadPool(NUM_THREADS);
			List<Long> ids = new ArrayList<Long>();
			logger.info("initialize the run...");
			TransactionBuilder builder = inMemoryGraph.buildTransaction().readOnly();
			builder.vertexCacheSize(10000);
			builder.consistencyChecks(false);
			builder.checkInternalVertexExistence(false);
			JanusGraphTransaction tx = builder.start();
			tx.vertices().forEachRemaining(v -> {
				ids.add((long)v.id());
				// Logs once every 10 batches' worth of ids, e.g. every 5000 ids when BATCH_SIZE is
				// 500.
				if (ids.size() % (10 * BATCH_SIZE) == 0) {
					logger.info("Progress..." + ids.size());
				}
			});
			logger.info("initialize the run...done");
			// The scan transaction is closed before batching; from here the ids exist only in this
			// in-memory list.
			tx.rollback();

			logger.info("creating vertex map...");
			int batchId = 0;
			int counter = 0;
			for (long id : ids) {
				vertices.add(id);
				counter++;
				if (counter % BATCH_SIZE != 0)
					continue;
				batchId++;
				executeBatch(batchId);

				// Checked only at batch boundaries, so the pool is drained and replaced when the
				// count is a multiple of both sizes.
				if (counter % POOL_SIZE == 0) {
					pool.shutdown();
					try {
						pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pool = Executors.newFixedThreadPool(NUM_THREADS);
				}
			}
			if (vertices.size() > 0) {
				batchId++;
				executeBatch(batchId);
			}
			logger.info("waiting for all threads to close...");
			pool.shutdown();
			try {
				pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.info("waiting for all threads to close...done");
			// Turns worker failures into one logged error; the finally block still closes the
			// graph.
			if (batchFailed) {
				throw new IOException("one or more batches were not written");
			}
			logger.info("creating vertex map...done");
		} catch (Exception e) {
			logger.error("" + e);
		} finally {
			closeGraph();
		}
	}

	/**
	 * Empties PREFIX1.csv through PREFIX plus NUM_THREADS .csv, the names workers of a fixed pool
	 * of that size write to. Each new pool numbers its threads from 1 again, so replaced pools
	 * append to these same files.
	 */
	private static void initializeOutputFiles() {
		List<String> emptyContent = new ArrayList<String>();
		for (int i = 1; i <= NUM_THREADS; i++) {
			String fileName = PREFIX + i + ".csv";
			try {
				FileUtils.writeLines(new File(DATA_FOLDER + "/" + fileName), emptyContent, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Settings must load first because the output file names, the folder and the pool size come
	 * from them, and the files are emptied before any worker appends.
	 */
	private static void runCreateVertexMap() {
		try {
			// Read Parameters from config file
			initializeConfig();

			// clear output files if existing
			initializeOutputFiles();

			// open graph handler
			openGraph(GRAPH_CONFIG_FILE);

			// create vertex map
			createVertexMap();
		} catch (Exception e) {
			logger.error("Error Creating vertex map: " + e);
		}
	}

	public static void main(String[] args) {
		try {
			GRAPH_CONFIG_FILE = args[0];
			CONFIG_FILE = args[1];
			long startTime = System.currentTimeMillis();
			runCreateVertexMap();
			long endTime = System.currentTimeMillis();
			// Milliseconds become seconds and then minutes, e.g. 90000 ms gives 90.0 s and 1.5
			// min.
			double totalTime = endTime - startTime;
			totalTime = totalTime / (1000);
			logger.info("Total time to load data = " + totalTime + " in seconds");
			totalTime = totalTime / (60);
			DecimalFormat df = new DecimalFormat("#.##");
			logger.info("Total time to load data = " + df.format(totalTime) + " in minutes");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error running VertexMapCreator:"+e);
		}

	}
}
