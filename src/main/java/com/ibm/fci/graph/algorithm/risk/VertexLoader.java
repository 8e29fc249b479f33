/*
 * Bulk-loads rows from a comma-separated text file into a JanusGraph graph as vertices. For each
 * batch it also records which graph vertex id each row received. main takes the graph config path
 * and a properties file path. loadData then fills the static fields from the properties, opens the
 * graph, and runs vertexLoader, which streams lines into the shared records set and hands each
 * full set to batchInsertObject to commit in its own transaction on the thread pool. Every step
 * reads the same static fields, so initializeConfig must run before the graph is opened and lines
 * are read.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;

import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphTransaction;
import org.slf4j.LoggerFactory;

public class VertexLoader {
	private static String DATA_FOLDER = "/home/appuser/graph/data/";
	private static String INPUT_DATA_FILE = "party.csv";
	private static String GRAPH_CONFIG_FILE = "";
	private static String CONFIG_FILE = "";

	/**
	 * Count of read lines after which the worker pool is shut down, waited on and replaced; the
	 * check only runs when a batch has just been submitted.
	 */
	private static int POOL_SIZE = 50000000;
	private static int BATCH_SIZE = 500;
	private static int NUM_THREADS = 8;
	private static boolean DEFINE_SCHEMA = false;

	private static String LABEL = "party";
	private static String[] PROPERTIES;
	private static int[] PROPERTIES_INDEX;
	private static int IDENTIFIER_COLUMN_INDEX;
	private static boolean SKIP_HEADER;

	/**
	 * Lines gathered for the next batch, filled only by the reading thread; because it is a set,
	 * identical lines within one batch produce a single vertex.
	 */
	private static Set<String> records = new HashSet<String>();
	/**
	 * vertexLoader replaces this pool with one sized from the configured NUM_THREADS before any
	 * batch is submitted.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(NUM_THREADS);
	private static JanusGraph inMemoryGraph;
	private static Logger root_logger = (ch.qos.logback.classic.Logger) LoggerFactory
			.getLogger(Logger.ROOT_LOGGER_NAME);
	private static Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(VertexLoader.class.getName());

	private static void openGraph(String confPath) {
		logger.info("opening graph...");
		if (DEFINE_SCHEMA)
			logger.info("Note: it might take few mins to initialize graph...");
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
	 * Picks the Java type the graph schema declares for the property key; Date and any unlisted
	 * type keep the raw string. A value that does not parse throws, and batchInsertObject catches
	 * that per record.
	 */
	private static Object convertPropertyValue(String propValue, Class<?> dataType) {
		Object value = null;
		if (dataType == Integer.class )
			value = Integer.parseInt(propValue);
		else if (dataType == Double.class )
			value = Double.parseDouble(propValue);
		else if (dataType == Float.class )
			value = Float.parseFloat(propValue);
		else if (dataType == Boolean.class )
			value = Boolean.parseBoolean(propValue);
		else if(dataType == Date.class)
			value = propValue;
		else 
			value = propValue;
		return value;
	}

	private static void batchInsertObject(int batchId) {
		// hand the current records to the worker and start a new set
		// for the lines read next
		Set<String> newRecords = records;
		// The old set now belongs only to the submitted task, so the reader can keep adding
		// without touching a set a worker iterates.
		records = new HashSet<String>();
		pool.submit(() -> {
			JanusGraphTransaction tx = inMemoryGraph.newTransaction();
			// Default pool thread names have the form pool-N-thread-M, so index 3 is M and each
			// worker appends to its own vertexmap_M.csv.
			String threadId = Thread.currentThread().getName().split("-")[3];
			String fileName = "vertexmap_" + threadId + ".csv";
			List<String> vertexMap = new ArrayList<String>();
			for (String record : newRecords) {
				Vertex v = null;
				try {
					// Columns are counted from 0 in this array for both IDENTIFIER_COLUMN_INDEX
					// and PROPERTIES_INDEX.
					String[] tokens = record.split(",");
					String id = tokens[IDENTIFIER_COLUMN_INDEX];
					v = tx.addVertex(LABEL);
					v.property("node_id", id);
					v.property("nodeLabel", LABEL);
					for (int i = 0; i < PROPERTIES.length; i++) {
						String name = PROPERTIES[i];
						int index = PROPERTIES_INDEX[i];
						Object value = convertPropertyValue(tokens[index], tx.getPropertyKey(name).dataType());
						v.property(name, value);
					}
					// Pairs the row key with the id the graph assigned, e.g. party_42,4096 for
					// node id 42 given vertex id 4096.
					vertexMap.add(LABEL + "_" + id + "," + v.id());
				} catch (Exception e) {
					e.printStackTrace();
					// A failing record drops its partly built vertex while the rest of the batch
					// continues.
					if (v != null)
						v.remove();
				}
			}
			try {
				tx.commit();
			} catch (Exception e) {
				// On a failed commit the whole batch is rolled back and its map lines are not
				// written, so the map file lists only committed vertices.
				if (tx.isOpen())
					tx.rollback();
				logger.error("Error committing batch " + batchId + ": " + e);
				return;
			}
			try {
				// Appends, so successive batches run by the same thread accumulate in one file.
				FileUtils.writeLines(new File(DATA_FOLDER + "/" + fileName), vertexMap, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.info("progress..." + (batchId) + " completed");
		});
	}

	private static void vertexLoader() {
		LineIterator iterator = null;
		try {
			logger.info("Loading vertex...");
			pool = Executors.newFixedThreadPool(NUM_THREADS);
			iterator = FileUtils.lineIterator(new File(DATA_FOLDER + "/" + INPUT_DATA_FILE), "UTF-8");
			int counter = 0;
			int batchId = 0;
			while (iterator.hasNext()) {
				// The first line is discarded once and the flag is cleared, so no later line is
				// skipped.
				if (SKIP_HEADER) {
					iterator.next();
					SKIP_HEADER = false;
					continue;
				}
				String record = iterator.next();
				records.add(record);
				counter++;
				if (counter == 0 || counter % BATCH_SIZE != 0)
					continue;
				batchId++;
				batchInsertObject(batchId);

				// Because this check is only reached on batch boundaries, BATCH_SIZE 500 with
				// POOL_SIZE 1000 drains and replaces the pool after every second batch, which
				// limits how many batches sit queued.
				if (counter != 0 && counter % POOL_SIZE == 0) {
					logger.info("reinitialize workers");
					pool.shutdown();
					try {
						pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pool = Executors.newFixedThreadPool(NUM_THREADS);
					logger.info("reinitialize workers...done");
				}
			}
			if (records.size() > 0) {
				batchId++;
				batchInsertObject(batchId);
			}
			// Waits up to 24 hours for queued batches so the caller closes the graph only after
			// this wait.
			pool.shutdown();
			try {
				pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.info("Loading vertex...done");
			logger.info("no of records=" + counter);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error loading vertex:" + e);
		} finally {
			// Releases the file handle on every path, including when reading throws.
			LineIterator.closeQuietly(iterator);
		}

	}

	/**
	 * Missing keys fall back to these defaults, which differ from the initializers (POOL_SIZE
	 * 50000000 vs 16). A missing file or a value that does not parse ends the run.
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
			DEFINE_SCHEMA = Boolean
					.parseBoolean(configParams.getConfigParams().getOrDefault("DEFINE_SCHEMA", "true"));
			SKIP_HEADER = Boolean.parseBoolean(configParams.getConfigParams().getOrDefault("SKIP_HEADER", "true"));
			DATA_FOLDER = configParams.getConfigParams().getOrDefault("DATA_FOLDER", "./");
			INPUT_DATA_FILE = configParams.getConfigParams().getOrDefault("INPUT_DATA_FILE", "party.csv");
			LABEL = configParams.getConfigParams().getOrDefault("LABEL", "party");
			IDENTIFIER_COLUMN_INDEX = Integer
					.parseInt(configParams.getConfigParams().getOrDefault("IDENTIFIER_COLUMN_INDEX", "0"));
			String columns = configParams.getConfigParams().getOrDefault("PROPERTIES", "partyType,sar");
			String columns_index = configParams.getConfigParams().getOrDefault("PROPERTIES_INDEX", "2,3");
			// Names and column indexes pair by position: with the defaults, partyType is read from
			// column 2 and sar from column 3.
			PROPERTIES = new String[columns.split(",").length];
			PROPERTIES_INDEX = new int[columns_index.split(",").length];
			int index = 0;
			for (String columnName : columns.split(",")) {
				PROPERTIES[index] = columnName;
				index++;
			}
			index = 0;
			for (String columnIndex : columns_index.split(",")) {
				PROPERTIES_INDEX[index] = Integer.parseInt(columnIndex);
				index++;
			}
			// Lowers library logging to warnings while keeping this class's progress messages.
			root_logger.setLevel(Level.WARN);
			logger.setLevel(Level.INFO);
			logger.info("configuration...");
			logger.info("POOL_SIZE = " + POOL_SIZE);
			logger.info("BATCH_SIZE = " + BATCH_SIZE);
			logger.info("NUM_THREADS = " + NUM_THREADS);
			logger.info("DEFINE_SCHEMA = " + DEFINE_SCHEMA);
			logger.info("DATA_FOLDER = " + DATA_FOLDER);
			logger.info("INPUT_DATA_FILE = " + INPUT_DATA_FILE);
			logger.info("LABEL = " + LABEL);
			logger.info("PROPERTIES = " + Arrays.toString(PROPERTIES));
			logger.info("PROPERTIES_INDEX = " + Arrays.toString(PROPERTIES_INDEX));
			logger.info("IDENTIFIER_COLUMN_INDEX = " + IDENTIFIER_COLUMN_INDEX);
			logger.info("SKIP_HEADER = " + SKIP_HEADER);
			logger.info("configuration...done");

		} catch (Exception e) {
			logger.error("Error initializing the module: "+e);
			throw new RuntimeException(e);
		}
	}

	private static void loadData(){
		try{
			// Read Parameters from config file
			initializeConfig();
			// open graph handler

			openGraph(GRAPH_CONFIG_FILE);

			// parse data & load into the graph
			vertexLoader();
		} catch (Exception e) {
			// A RuntimeException from initializeConfig also ends here, and the finally block still
			// closes the graph.
			logger.error("Error loading data: " +e);
		} finally {
			// we need to close JanusGraph graph object once our application/loader is done with executing all the commands
			closeGraph();
		}
	}

	public static void main(String[] args) {
		try {
			// args[0] is the JanusGraph properties path and args[1] the loader settings file; a
			// missing argument throws and is logged by the catch below.
			GRAPH_CONFIG_FILE = args[0];
			CONFIG_FILE = args[1];
			long startTime = System.currentTimeMillis();
			loadData();
			long endTime = System.currentTimeMillis();
			// Milliseconds become seconds and then minutes, e.g. 90000 ms gives 90.0 s and 1.5
			// min.
			double totalTime = endTime - startTime;
			totalTime = totalTime / (1000);
			logger.info("Total time to load data = " + totalTime + " in seconds");
			totalTime = totalTime / (60);

			DecimalFormat df = new DecimalFormat("#.##");
			logger.info("Total time to load data = " + df.format(totalTime) + " in minutes");

		} catch(Exception e) {
			logger.error("Error while loading data: "+e);
		}
	}
}
