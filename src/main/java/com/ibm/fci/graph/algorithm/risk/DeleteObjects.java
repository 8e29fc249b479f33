/*
 * Removes, or only counts, the vertices with a configured label, or their outgoing edges with a
 * configured label, in a JanusGraph database, taking the vertex ids from numbered CSV map files.
 * main stores the two argument paths, and runDeleteObjects then reads the module properties, opens
 * the graph, loads the id map, and hands fixed-size batches of ids to a thread pool. All of these
 * steps share static fields, so they must run in that order. Each batch runs in its own
 * transaction on a pool thread, and the counters it updates are atomic.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphTransaction;
import org.slf4j.LoggerFactory;

public class DeleteObjects {
	private static Logger hdp_logger = (Logger) LoggerFactory.getLogger("ROOT");
	private static Logger logger = (Logger) LoggerFactory.getLogger(DeleteObjects.class);

	private static String FCI_GRAPH_CONFIG;
	private static String CONFIG_FILE; //for module configuration

	private static JanusGraph fciGraph = null;

	/**
	 * These initial values last only if initializeConfig fails before assigning them; its own
	 * fallbacks for missing keys differ (16, 16, 16 and 8 for NUM_FILES).
	 */
	private static int BATCH_SIZE = 100;
	private static int POOL_SIZE = 50000;
	private static int NUM_THREADS = 8;
	private static String OBJECT_LABEL;
	private static String RELATIONSHIP_LABEL;

	/**
	 * "object" removes matching vertices and "relationship" removes their outgoing edges; any
	 * other value leaves each batch doing nothing but commit.
	 */
	private static String DELETE_OBJECT_TYPE; // object / relationship

	/**
	 * When false, batches still count matches but remove nothing.
	 */
	private static boolean DELETE_FLAG; //if we should delete or not

	private static int NUM_FILES = 16;
	private static String VERTEXMAP_FILE_PREFIX="";
	private static String DATA_FOLDER = "/home/graphuser/graph/data/"; 

	/**
	 * Batch being filled; it is replaced by a new set each time a batch is submitted.
	 */
	private static Set<Long> objects = new HashSet<>();

	/**
	 * Maps the node id from the first CSV column to the vertex id in the second; a repeated node
	 * id keeps the last vertex id read.
	 */
	private static Map<String, Long> vertexIdMap = new HashMap<>();

	private static ExecutorService pool;

	/**
	 * Count matched vertices and edges whether or not they are removed; atomic because pool
	 * threads increment them.
	 */
	private static AtomicInteger vCount = new AtomicInteger();
	private static AtomicInteger eCount = new AtomicInteger();

	private static void openGraph(){
		logger.info("opening graph...");
		fciGraph = JanusGraphFactory.open(FCI_GRAPH_CONFIG);
		logger.info("opening graph...done");
	}

	private static void closeGraph(){
		logger.info("closing graph...");
		fciGraph.close();
		logger.info("closing graph...done");
	}

	private static void executeDeleteBatch(int batchId){
		// The worker captures this set while the caller goes on filling a fresh one, so no set is
		// shared between threads.
		final Set<Long> newObjects = objects;
		objects = new HashSet<>();

		pool.execute(()->{
			// The removals of one batch commit together, apart from the other batches.
			final JanusGraphTransaction tx = fciGraph.newTransaction();	
			for(long id : newObjects){
				Vertex v = tx.getVertex(id);
				if ( v == null )
					continue;
				// Vertices whose label differs from OBJECT_LABEL are left alone.
				if ( v.label().contentEquals(OBJECT_LABEL) ){
					if ( "object".contentEquals(DELETE_OBJECT_TYPE) ){
						vCount.incrementAndGet();
						if ( DELETE_FLAG )
							v.remove();
					}
					else if ( "relationship".contentEquals(DELETE_OBJECT_TYPE) ){
						v.edges(Direction.OUT, RELATIONSHIP_LABEL).forEachRemaining(e->{
							eCount.incrementAndGet();
							if ( DELETE_FLAG )
								e.remove();
						});
					}
				}
			}
			tx.commit();

			// Batches run concurrently, so batch ids may be logged out of order.
			logger.info("executeDeleteBatch progress..." + batchId ); //every batch_size records
		});
	}	

	//parallel
	private static void deleteRecords(){
		// executeDeleteBatch submits to this pool, so it must exist before the first batch.
		pool = Executors.newFixedThreadPool(NUM_THREADS);
		int batchId = 0;
		for(String key : vertexIdMap.keySet()) {
			objects.add(vertexIdMap.get(key));		
			// With BATCH_SIZE 100 and 250 ids, the 100th and 200th adds submit batches 1 and 2,
			// and the remaining 50 go as batch 3 below.
			if ( objects.size() % BATCH_SIZE == 0 ){
				batchId++;
				executeDeleteBatch(batchId);
			}
		}
		//last batch - if any
		if ( objects.size() > 0 ){
			batchId++;
			executeDeleteBatch(batchId);
		}

		// shutdown still lets the queued batches run; the wait below is capped at 1440 minutes and
		// its result is ignored, so batches may still be running once it returns.
		pool.shutdown();

		try {
			pool.awaitTermination(24*60, TimeUnit.MINUTES); 
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	private static void initializeConfig(){
		//initialize the configuration parameters
		try {
			Properties properties = new Properties();
			Config configParams = new Config();
			try (FileReader reader = new FileReader(CONFIG_FILE)) {
				properties.load(reader); //for module configuration
			}

			for(String key : properties.stringPropertyNames()) {
				configParams.getConfigParams().put(key, properties.getProperty(key));
			}

			// A missing file or an unparsable number jumps to the catch; fields assigned before
			// that point keep their new values.
			POOL_SIZE = Integer.parseInt( configParams.getConfigParams().getOrDefault("POOL_SIZE", "16") );
			BATCH_SIZE = Integer.parseInt( configParams.getConfigParams().getOrDefault("BATCH_SIZE", "16") );
			NUM_THREADS = Integer.parseInt( configParams.getConfigParams().getOrDefault("NUM_THREADS", "16") );
			DELETE_OBJECT_TYPE = configParams.getConfigParams().getOrDefault("DELETE_OBJECT_TYPE", "");
			OBJECT_LABEL = configParams.getConfigParams().getOrDefault("OBJECT_LABEL", "");
			RELATIONSHIP_LABEL = configParams.getConfigParams().getOrDefault("RELATIONSHIP_LABEL", "");
			DATA_FOLDER = configParams.getConfigParams().getOrDefault("DATA_FOLDER", "");
			VERTEXMAP_FILE_PREFIX = configParams.getConfigParams().getOrDefault("VERTEXMAP_FILE_PREFIX", "");
			NUM_FILES = Integer.parseInt( configParams.getConfigParams().getOrDefault("NUM_FILES", "8") );
			// A missing key means true; any value other than "true", in any case, gives false.
			DELETE_FLAG = Boolean.parseBoolean( configParams.getConfigParams().getOrDefault("DELETE_FLAG", "true") );

			//logging
			hdp_logger.setLevel(Level.ERROR);
			logger.setLevel(Level.INFO);

			logger.info("configuration...");
			logger.info("POOL_SIZE = " + POOL_SIZE);
			logger.info("BATCH_SIZE = " + BATCH_SIZE);
			logger.info("NUM_THREADS = " + NUM_THREADS);
			logger.info("DELETE_OBJECT_TYPE = " + DELETE_OBJECT_TYPE);
			logger.info("OBJECT_LABEL = " + OBJECT_LABEL);
			logger.info("RELATIONSHIP_LABEL = " + RELATIONSHIP_LABEL);
			logger.info("DATA_FOLDER = " + DATA_FOLDER);
			logger.info("VERTEXMAP_FILE_PREFIX = " + VERTEXMAP_FILE_PREFIX);
			logger.info("NUM_FILES = " + NUM_FILES);
			logger.info("configuration...done");
		} catch (Exception e) {
			logger.error("Error initializing the module...running with default values: " + e);
		}
	}

	private static void loadVertexMap(){
		try{
			// update the vertex map
			logger.info("Checking if the file exists: " + DATA_FOLDER + "/" + VERTEXMAP_FILE_PREFIX + "1.csv");
			// Only the first file is checked; when it is absent the map stays empty and no batch
			// is submitted.
			File firstMapFile = new File(DATA_FOLDER + "/" + VERTEXMAP_FILE_PREFIX +"1.csv");
			logger.info("Checking if the file exists: " + firstMapFile.getAbsolutePath());
			boolean exists = firstMapFile.exists();

			if (exists)
			{
				logger.info("loading vertexmap...");
				for(int i=1;i<=NUM_FILES;i++){
					logger.info("loading vertex map:" + DATA_FOLDER+"/"+VERTEXMAP_FILE_PREFIX+i+".csv");
					List<String> records = FileUtils.readLines(new File(DATA_FOLDER+"/"+VERTEXMAP_FILE_PREFIX+i+".csv"), "UTF-8");
					for(String record : records){
						// Under OBJECT_LABEL "account", the record "a_12,4096" maps a_12 to vertex
						// 4096.
						String tokens[] = record.split(",");
						String node_id = tokens[0];
						// "account" keeps node ids starting with "a_", "party" keeps those
						// starting with "p_", and any other label loads nothing.
						if ( "account".contentEquals(OBJECT_LABEL) ){
							if ( node_id.startsWith("a_") ){
								vertexIdMap.put(node_id, Long.parseLong(tokens[1]));
							}
						}
						else if ( "party".contentEquals(OBJECT_LABEL) ){
							if ( node_id.startsWith("p_") ){
								vertexIdMap.put(node_id, Long.parseLong(tokens[1]));
							}
						}
					}
				}
				logger.info("loading vertexmap...completed: size=" + vertexIdMap.size());
			}
		}
		catch(Exception e) {
			// loading stops at the first unreadable file or record
			logger.error("Error loading vertex map: " + e);
		}
	}

	private static void runDeleteObjects(){	
		try {
			initializeConfig();
			openGraph();
			loadVertexMap();
			deleteRecords();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			// Closes the graph even when loading or deleting has thrown.
			closeGraph();
		}		
	}

	public static void main(String args[]){
		try{
			// Expects the graph properties path first and the module config path second.
			if ( args.length < 2 ){
				logger.error("Invalid arguments: <fcigraph properties> <config file>");
				return;
			}

			long startTime = System.currentTimeMillis();

			FCI_GRAPH_CONFIG = args[0];
			CONFIG_FILE = args[1];
			
			logger.info("Initialize object counter ="+vCount.get());
			logger.info("Initialize relationship counter = "+eCount.get());
			
			runDeleteObjects();

			long endTime = System.currentTimeMillis();
			// These are matched counts; they equal the removals only when DELETE_FLAG is true and
			// each batch committed.
			logger.info("No of objects for deletion=" + vCount.get());
			logger.info("No of relationships for deletion=" + eCount.get());
			// toMinutes truncates, so a run shorter than a minute shows 0.
			logger.info("time to complete=" + TimeUnit.MILLISECONDS.toMinutes(endTime-startTime) + " minutes");
			
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("Error running delete program:" + e);
		}
	}
}
