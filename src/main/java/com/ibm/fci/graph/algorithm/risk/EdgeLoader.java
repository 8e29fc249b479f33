/*
 * Loads edges from a CSV file into a JanusGraph graph, resolving each row's source and target keys
 * to vertex ids through an in-memory map. main takes a graph config path and a properties file.
 * loadData then runs initializeConfig, openGraph (which also adds property keys) and edgeLoader in
 * that order, and closes the graph at the end. The vertex map is read from prefixed CSV files when
 * the first one exists; otherwise worker threads scan every vertex and each writes its own CSV
 * file. Edge rows are grouped into batches that a fixed thread pool commits, one transaction per
 * batch, and all settings live in static fields.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;
import com.ibm.fci.graph.algorithm.GraphUtil;

import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.slf4j.LoggerFactory;

public class EdgeLoader {

	/**
	 * These initial values hold only until initializeConfig runs, which replaces each one with a
	 * value from the properties file or with its own default; those defaults can differ, for
	 * example SOURCE_LABEL becomes account and TARGET_LABEL becomes party unless set.
	 */
	private static String DATA_FOLDER = "/home/loaderuser/graph/data/";
	private static String INPUT_DATA_FILE = "party.csv";
	private static String GRAPH_CONFIG_FILE = "";
	private static String CONFIG_FILE = "";
	private static String LABEL = "";
	/**
	 * Number of lines or vertex ids after which the pool is shut down, drained and recreated. It
	 * is checked only on batch boundaries, so the reset falls on common multiples of both sizes;
	 * for example, BATCH_SIZE 500 and POOL_SIZE 16 reset every 4000 lines.
	 */
	private static int POOL_SIZE = 500000000;
	private static int BATCH_SIZE = 500;
	private static int NUM_THREADS = 8;
	private static boolean DEFINE_SCHEMA = false;
	private static int NUM_FILES = 16;
	private static String VERTEXMAP_FILE_PREFIX = "";

	private static boolean SKIP_HEADER = true;
	private static int SOURCE_INDEX = 0;
	private static int TARGET_INDEX = 1;
	private static String SOURCE_LABEL = "party";
	private static String TARGET_LABEL = "account";

	/**
	 * Names and token positions are paired by position: PROPERTIES[i] is read from token
	 * PROPERTIES_INDEX[i] and converted to the data type of the schema key with that name.
	 */
	private static String[] PROPERTIES;
	private static int[] PROPERTIES_INDEX;
	private static String DATE_COLUMN_FORMAT;

	/**
	 * Rows of the batch the reading thread is filling; batchInsert hands this set to a worker and
	 * replaces it, so the reader and the worker never use the same set. Because it is a set,
	 * identical lines within one batch yield a single edge.
	 */
	private static Set<String> records = new HashSet<>();

	/**
	 * Vertex ids of the vertex-map batch being filled, swapped out by batchVertexMap in the same
	 * way.
	 */
	private static Set<Long> vertices = new HashSet<>();
	/**
	 * Replaced by a pool of the configured size in loadVertexMap and edgeLoader before any task is
	 * submitted.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(NUM_THREADS);
	private static JanusGraph inMemoryGraph;
	private static Logger root_logger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	private static Logger logger = (Logger) LoggerFactory.getLogger(EdgeLoader.class.getName());
	/**
	 * Maps keys such as account_42 or p_42 to vertex ids; loadVertexMap fills it completely before
	 * any edge batch starts, and afterwards it is only read.
	 */
	private static Map<String, Long> vertexIdMap = new HashMap<>();

	private static void openGraph(String confPath) {
		logger.info("opening graph...");
		if (DEFINE_SCHEMA==true) logger.info("Note: it might take few mins to initialize graph...");
		inMemoryGraph = JanusGraphFactory.open(confPath);
		// Property keys are added on every open whatever DEFINE_SCHEMA is; that flag only selects
		// the log note above.
		defineTRSchema();
		logger.info("opening graph...done");
	}

	private static void closeGraph() {
		logger.info("closing graph...");
		inMemoryGraph.close();
		logger.info("closing graph...done");
	}

	/**
	 * Each key is created only when missing, so a graph that already has them gains nothing. The
	 * data types set here decide how convertPropertyValue parses CSV tokens for properties of
	 * these names.
	 */
	private static void defineTRSchema() {
		JanusGraphManagement mgmt = inMemoryGraph.openManagement();

		GraphUtil.defineLabels(mgmt, "account", "transactionrelation");

		if (!mgmt.containsPropertyKey("recencyriskband")) {
			mgmt.makePropertyKey("recencyriskband").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("frequencyriskband")) {
			mgmt.makePropertyKey("frequencyriskband").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("monetaryriskband")) {
			mgmt.makePropertyKey("monetaryriskband").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("numTxns1Q")) {
			mgmt.makePropertyKey("numTxns1Q").dataType(Integer.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("numTxns2Q")) {
			mgmt.makePropertyKey("numTxns2Q").dataType(Integer.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("numTxns3Q")) {
			mgmt.makePropertyKey("numTxns3Q").dataType(Integer.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("numTxns4Q")) {
			mgmt.makePropertyKey("numTxns4Q").dataType(Integer.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("totTxnsAmt1Q")) {
			mgmt.makePropertyKey("totTxnsAmt1Q").dataType(Double.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("totTxnsAmt2Q")) {
			mgmt.makePropertyKey("totTxnsAmt2Q").dataType(Double.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("totTxnsAmt3Q")) {
			mgmt.makePropertyKey("totTxnsAmt3Q").dataType(Double.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("totTxnsAmt4Q")) {
			mgmt.makePropertyKey("totTxnsAmt4Q").dataType(Double.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("edgeLabel")) {
			mgmt.makePropertyKey("edgeLabel").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		}

		if (!mgmt.containsPropertyKey("weight")) {
			mgmt.makePropertyKey("weight").dataType(Float.class).cardinality(Cardinality.SINGLE).make();
		}

		mgmt.commit();

	}

	/**
	 * Parses one CSV token into the given class and returns the raw string for String and any
	 * other type. Bad numbers throw NumberFormatException, which makes createRelationship remove
	 * the edge; a date that does not match DATE_COLUMN_FORMAT is logged and returned as null
	 * instead.
	 */
	private static Object convertPropertyValue(String propValue, Class<?> dataType) {
		Object value = null;
		if (dataType == Integer.class) {
			value = Integer.parseInt(propValue);
		} else if (dataType == Double.class) {
			value = Double.parseDouble(propValue);
		} else if (dataType == Float.class) {
			value = Float.parseFloat(propValue);
		} else if (dataType == Boolean.class) {
			value = Boolean.parseBoolean(propValue);
		} else if (dataType == java.util.Date.class) {
			// A parser is built on each call because SimpleDateFormat instances are not
			// thread-safe and this method runs on several pool threads.
			SimpleDateFormat dateParser = new SimpleDateFormat(DATE_COLUMN_FORMAT);
			Date txnDate = null;
			try {
				txnDate = dateParser.parse(propValue);
			} catch (ParseException e) {
				e.printStackTrace();
				logger.error("Error formatting date:" + propValue);
			}
			value = txnDate;
		} else {
			value = propValue;
		}
		return value;
	}

	private static void createRelationship(JanusGraphTransaction tx, String record, List<String> writeRecords) {
		// Splits on every comma with no quote handling, and String.split drops trailing empty
		// fields, so a row like a,b,, has only two tokens and any higher index throws.
		String[] tokens = record.split(",");
		
		// Keys first try the configured label as a prefix; for example, SOURCE_LABEL account with
		// token 42 gives account_42.
		String sourceStr = SOURCE_LABEL + "_" + tokens[SOURCE_INDEX];
		String targetStr = TARGET_LABEL + "_" + tokens[TARGET_INDEX];
		
		Long sourceId = vertexIdMap.get(sourceStr);
		Long targetId = vertexIdMap.get(targetStr);
		// A generated vertex map keys party vertices "p_" and all others "a_" plus node_id.
		if (sourceId == null) sourceId = vertexIdMap.get(("party".contentEquals(SOURCE_LABEL) ? "p_" : "a_") + tokens[SOURCE_INDEX]);
		if (targetId == null) targetId = vertexIdMap.get(("party".contentEquals(TARGET_LABEL) ? "p_" : "a_") + tokens[TARGET_INDEX]);
		// A row with a missing endpoint is logged and skipped rather than thrown, so the rest of
		// its batch still commits.
		if (sourceId != null && targetId != null) {
			// Vertices are fetched through this batch's transaction so the new edge belongs to it
			// and is written when it commits.
			Vertex source = tx.getVertex(sourceId);
			Vertex target = tx.getVertex(targetId);

			Edge e = source.addEdge(LABEL, target);

			try {
			// Iterate through each of the properties
			for (int i = 0; i < PROPERTIES.length; i++) {
				String name = PROPERTIES[i];
				int index = PROPERTIES_INDEX[i];

				// Add the property
				Object value = convertPropertyValue(tokens[index], tx.getPropertyKey(name).dataType());
				e.property(name, value);
			}
			} catch (RuntimeException ex) {
				// the half-built edge is not committed with missing properties
				e.remove();
				// Rethrown so that batchInsert's loop prints it and continues with the next row.
				throw ex;
			}
		}else{
			logger.error("Error in the record: " + record);
			if (sourceId==null && targetId==null) logger.error("unable to find the both source and target account " + sourceStr);
			else {
				if (sourceId==null) logger.error("unable to find the source account " + sourceStr);
				else if (targetId==null) logger.error("unable to find the target account " + targetStr);
			}
		}
	}

	/**
	 * Gives the filled records set to the pool and starts a fresh one, so reading continues while
	 * the worker runs; batchId only labels log lines. Each task uses its own transaction, skips
	 * rows that throw and commits once; a failed commit is logged and loses every edge in that
	 * batch.
	 */
	private static void batchInsert(int batchId) {

		Set<String> newRecords = records;
		records = new HashSet<String>();

		pool.submit(() -> {

			JanusGraphTransaction tx = inMemoryGraph.newTransaction();

			List<String> writeRecords = new ArrayList<String>();

			for (String record : newRecords) {
				try {
					createRelationship(tx, record, writeRecords);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				tx.commit();
				logger.info("progress..."+batchId+" completed");
			} catch (Exception e) {
				logger.error("Error committing batch " + batchId + ": " + e);
			}
		});
	}

	private static void edgeLoader() {

		try {

			logger.info("Loading vertex map to memory");
			loadVertexMap();
			logger.info("Loading vertex map to memory...done");
			
			logger.info("Loading edges...");
			LineIterator iterator = FileUtils.lineIterator(new File(DATA_FOLDER+"/"+INPUT_DATA_FILE), "UTF-8");

			int counter = 0;
			// Edge tasks run on a fresh pool of NUM_THREADS workers created after the vertex map
			// is complete, so every task sees the filled vertexIdMap.
			pool = Executors.newFixedThreadPool(NUM_THREADS);
			int batchId = 0;

			try {
			while (iterator.hasNext()) {
				// Only the first line is dropped; clearing SKIP_HEADER keeps all later lines, so
				// counter counts data lines only.
				if (SKIP_HEADER==true){
					iterator.next();
					SKIP_HEADER=false;
					continue;
				}
				String record = iterator.next();
				records.add(record);

				++counter;

				// One batch is submitted every BATCH_SIZE data lines; because counter counts
				// lines, duplicate lines leave a batch with fewer than BATCH_SIZE rows.
				if (counter != 0 && counter % BATCH_SIZE == 0) {
					batchId++;
					batchInsert(batchId);
					// The pool's queue is unbounded, so draining it here caps how many waiting
					// batches, each holding its rows in memory, can pile up; reading pauses until
					// then.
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
			}

			} finally {
				LineIterator.closeQuietly(iterator);
			}

			// Flushes rows that did not fill a batch; for example, 1250 data lines with BATCH_SIZE
			// 500 leave 250 rows for batch 3.
			if (records.size() > 0) {
				batchId++;
				batchInsert(batchId);
			}

			// shutdown lets queued batches finish, and awaitTermination blocks so that closeGraph
			// in loadData does not run while workers are still committing.
			pool.shutdown();

			try {
				pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.info("Loading edge...done");
			logger.info("no of records=" + counter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps out the collected ids and has a worker write one line per vertex: p_ plus node_id when
	 * nodeLabel is party, a_ plus node_id otherwise, then a comma and the id.
	 */
	private static void batchVertexMap(int batchId) {

		Set<Long> newVertices = vertices;
		vertices = new HashSet<Long>();

		pool.submit(() -> {
			long startTime = System.currentTimeMillis();
			// Default Executors thread names look like pool-1-thread-3, so token 3 is the worker
			// number. Each worker appends to its own vertexmap_<n>.csv, which loadVertexMap reads
			// back for n from 1 to NUM_THREADS.
			String threadId = Thread.currentThread().getName().split("-")[3];
			String fileName = "vertexmap_" + threadId + ".csv";

			List<String> records = new ArrayList<String>();

			for (long id : newVertices) {
				Vertex v = inMemoryGraph.vertices(id).next();
				if (v != null) {
					String nodeLabel = (String) v.property("nodeLabel").value();
					String nodeId = (String) v.property("node_id").value();
					if ("party".contentEquals(nodeLabel)) {
						records.add("p_"+nodeId + "," + id);
					} else {
						records.add("a_"+nodeId + "," + id);
					}
				}
			}

			try {
				// Append mode lets one worker add many batches to the same file; if a write fails,
				// it is printed and that batch's keys are absent from the map.
				FileUtils.writeLines(new File(DATA_FOLDER+"/"+fileName), records, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			long endTime = System.currentTimeMillis();

			float totTime = (endTime - startTime);

			// Vertices per elapsed millisecond times 1000; for example, 500 vertices in 250 ms
			// give 2000.0, and a 0 ms batch gives Infinity from float division.
			float throughput = (newVertices.size() / totTime) * 1000;

			logger.info("progress..." + batchId + " completed with througput of " + throughput + " records/msec["+newVertices.size()+"/ "+totTime);
		});

	}

	/**
	 * Prefers prebuilt files: if <prefix>1.csv exists, it reads <prefix>1.csv through
	 * <prefix>NUM_FILES.csv, each line being key,id. Any exception, such as a missing later file
	 * or a malformed line, is logged at the end and leaves the map partly filled.
	 */
	private static void loadVertexMap() {
		try {

			logger.info("Checking if the file exists: "+ DATA_FOLDER+"/"+VERTEXMAP_FILE_PREFIX+"1.csv");

			
			File firstMapFile = new File(DATA_FOLDER+"/"+VERTEXMAP_FILE_PREFIX+"1.csv");
			logger.info("Checking if the file exists: "+firstMapFile.getAbsolutePath());
			boolean exists = firstMapFile.exists();
			if (exists) {
				logger.info("loading vertexmap...");
				for (int i=1; i<=NUM_FILES; i++){
					logger.info("loading vertex map:"+DATA_FOLDER+"/"+VERTEXMAP_FILE_PREFIX+i+".csv");
					
					List<String> records = FileUtils.readLines(new File(DATA_FOLDER+"/"+VERTEXMAP_FILE_PREFIX+i+".csv"), "UTF-8");
					
					for (String record : records) {
						String[] tokens = record.split(",");
						String node_id = tokens[0];
						vertexIdMap.put(node_id, Long.parseLong(tokens[1]));
					}
				}
				logger.info("loading vertexmap...completed");
			} else {
				logger.info("vertexmap does not exists... creating...");
				long startTime = System.currentTimeMillis();
				pool = Executors.newFixedThreadPool(NUM_THREADS);
				logger.info("preparing...");
				List<Long> ids = new ArrayList<Long>();
				// All vertex ids are gathered into one list before batching, so memory use grows
				// with the size of the graph.
				inMemoryGraph.vertices().forEachRemaining(v -> {
					ids.add((long) v.id());
					if (ids.size() % (100 * BATCH_SIZE) == 0) {
						logger.info("progress..." + ids.size());
					}
				});

				logger.info("preparing...done " + ids.size());
				int count = 0;
				for (int i = 0; i < ids.size(); i++) {
					vertices.add(ids.get(i));
					count = i + 1;
					if (count % BATCH_SIZE == 0) {
						// Batch numbers are count / BATCH_SIZE; for example, 1000 ids with
						// BATCH_SIZE 500 submit batches 1 and 2.
						batchVertexMap(count / BATCH_SIZE);

						if (count % POOL_SIZE == 0) {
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
				}

				// Leftover ids reuse the last full batch number; for example, 1250 ids give
				// batches 1 and 2 plus a 250-id batch also logged as 2.
				if (vertices.size() > 0)
					batchVertexMap(count / BATCH_SIZE);

				// Every worker must finish before the files are read back below, or some of their
				// lines would be missed.
				pool.shutdown();
				try {
					pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pool = Executors.newFixedThreadPool(NUM_THREADS);
				long endTime = System.currentTimeMillis();

				double totalTime = (endTime - startTime);
				totalTime = totalTime / 1000;

				logger.info("Total time to load data = " + (totalTime) + " in seconds");

				totalTime = totalTime / 60;

				DecimalFormat df = new DecimalFormat("#.##");

				String time = df.format(totalTime);

				logger.info("Total time to load data = " + (time) + " in minutes");

				logger.info("vertex map creation...done");
				
				logger.info("loading vertexmap...");
				// Reads back the files the workers wrote; missing numbers are skipped because
				// fewer than NUM_THREADS workers may have received a batch.
				for (int i=1; i<=NUM_THREADS; i++){
					File vertexMapFile = new File(DATA_FOLDER+"/vertexmap_"+i+".csv");
					if (!vertexMapFile.exists()) continue;
					List<String> records = FileUtils.readLines(vertexMapFile, "UTF-8");
					for (String record : records) {
						String[] tokens = record.split(",");
						String node_id = tokens[0];
						vertexIdMap.put(node_id, Long.parseLong(tokens[1]));
					}
				}
				logger.info("loading vertexmap...completed");
			}
		} catch (Exception e) {
			logger.error("Error loading vertex map:" + e);
		}
	}

	/**
	 * Initialize the Module
	 */
	private static void initializeConfig() {
		// Loads the properties file at CONFIG_FILE into the Config map and sets every static
		// setting from it, each with its own default. If it fails partway, fields set so far keep
		// their new values and the rest keep their initial values.
		try {
			Properties properties = new Properties();
			Config configParams = new Config();
			try (FileReader reader = new FileReader(CONFIG_FILE)) {
				properties.load(reader);
			}

			for (String key : properties.stringPropertyNames()) {
				configParams.getConfigParams().put(key, properties.getProperty(key));
			}

			POOL_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("POOL_SIZE", "16"));
			BATCH_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("BATCH_SIZE", "16"));
			NUM_THREADS = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_THREADS", "16"));
			NUM_FILES = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_FILES", "8"));
			VERTEXMAP_FILE_PREFIX = configParams.getConfigParams().getOrDefault("VERTEXMAP_FILE_PREFIX",
					"account_vertexmap_");
			DEFINE_SCHEMA = Boolean
					.parseBoolean(configParams.getConfigParams().getOrDefault("DEFINE_SCHEMA", "false"));

			DATA_FOLDER = configParams.getConfigParams().getOrDefault("DATA_FOLDER", "./");
			INPUT_DATA_FILE = configParams.getConfigParams().getOrDefault("INPUT_DATA_FILE",
					"party_relations.csv");
			LABEL = configParams.getConfigParams().getOrDefault("LABEL", "related");

			SKIP_HEADER = Boolean.parseBoolean(configParams.getConfigParams().getOrDefault("SKIP_HEADER", "true"));
			SOURCE_INDEX = Integer.parseInt(configParams.getConfigParams().getOrDefault("SOURCE_INDEX", "0"));
			TARGET_INDEX = Integer.parseInt(configParams.getConfigParams().getOrDefault("TARGET_INDEX", "1"));
			SOURCE_LABEL = configParams.getConfigParams().getOrDefault("SOURCE_LABEL", "account");
			TARGET_LABEL = configParams.getConfigParams().getOrDefault("TARGET_LABEL", "party");
			
			DATE_COLUMN_FORMAT = configParams.getConfigParams().getOrDefault("DATE_COLUMN_FORMAT",
					"yyyy-MM-dd");

			String columns = configParams.getConfigParams().getOrDefault("PROPERTIES", "");
			String columns_index = configParams.getConfigParams().getOrDefault("PROPERTIES_INDEX", "");

			// Arrays are sized from the split lengths; an empty PROPERTIES value still splits into
			// one empty token, which is why it is reset to zero-length arrays below.
			PROPERTIES = new String[columns.split(",").length];
			PROPERTIES_INDEX = new int[columns_index.split(",").length];

			if ("".contentEquals(columns)) {
				PROPERTIES = new String[0];
				PROPERTIES_INDEX = new int[0];
			} else {
				int index = 0;
				for (String columnName : columns.split(",")) {
					PROPERTIES[index] = columnName;
					index++;
				}
				index = 0;

				// Indexes match names by position; extra indexes are ignored, while fewer indexes
				// than names make each row with both endpoints throw in createRelationship.
				for (String columnIndex : columns_index.split(",")) {
					PROPERTIES_INDEX[index] = Integer.parseInt(columnIndex);
					index++;
				}

			}
			
			// The root logger is raised to ERROR to quiet library output, while this class's
			// logger stays at INFO for progress lines.
			root_logger.setLevel(Level.ERROR);
			logger.setLevel(Level.INFO);

			logger.info("configuration...");
			logger.info("POOL_SIZE = " + POOL_SIZE);
			logger.info("BATCH_SIZE = " + BATCH_SIZE);
			logger.info("NUM_THREADS = " + NUM_THREADS);
			logger.info("DEFINE_SCHEMA = " + DEFINE_SCHEMA);
			logger.info("DATA_FOLDER = " + DATA_FOLDER);
			logger.info("INPUT_DATA_FILE = " + INPUT_DATA_FILE);
			logger.info("LABEL = " + LABEL);
			logger.info("NUM_FILES = "+NUM_FILES);
			logger.info("VERTEXMAP_FILE_PREFIX = "+VERTEXMAP_FILE_PREFIX);
			
			logger.info("SOURCE_INDEX = "+SOURCE_INDEX);
			logger.info("TARGET_INDEX = "+TARGET_INDEX);
			logger.info("SOURCE_LABEL = "+SOURCE_LABEL);
			logger.info("TARGET_LABEL = "+TARGET_LABEL);
			logger.info("DATE_COLUMN_FORMAT = "+DATE_COLUMN_FORMAT);

			logger.info("PROPERTIES = " + Arrays.toString(PROPERTIES));
			logger.info("PROPERTIES_INDEX = " + Arrays.toString(PROPERTIES_INDEX));

			logger.info("configuration...done");

		} catch (Exception e) {
			logger.error("Error initializing the module...running with default values: " + e);
		}
	}

	/**
	 * Settings must load before the graph opens and the map is built; closeGraph runs in finally
	 * even when a step fails.
	 */
	private static void loadData() {
		try {
			initializeConfig();
			openGraph(GRAPH_CONFIG_FILE);
			edgeLoader();
		} catch (Exception e) {
			logger.error("Error loading data: " + e);
		} finally {
			closeGraph();
		}
	}

	public static void main(String[] args) {
		try {		
			// Both arguments are required, the JanusGraph properties path first and the loader's
			// properties file second; if either is missing, the resulting exception is only
			// logged.
			GRAPH_CONFIG_FILE = args[0];
			CONFIG_FILE = args[1];		
			
			long startTime = System.currentTimeMillis();
			loadData();
			long endTime = System.currentTimeMillis();

			// Elapsed milliseconds become seconds and then minutes; for example, 90000 ms gives
			// 90.0 seconds and 1.5 minutes.
			double totalTime = (endTime - startTime);
			totalTime = totalTime / 1000;

			logger.info("Total time to load data = " + (totalTime) + " in seconds");

			totalTime = totalTime / 60;

			DecimalFormat df = new DecimalFormat("#.##");

			String time = df.format(totalTime);

			logger.info("Total time to load data = " + (time) + " in minutes");
		} catch (Exception e) {
			logger.error("Error while loading data: " + e);
		}
	}
}
