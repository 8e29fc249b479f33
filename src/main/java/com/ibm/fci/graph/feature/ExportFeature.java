/*
 * Exports selected properties of every vertex whose label matches the configured object type to a
 * delimited text file, one line per vertex after a header. main needs three arguments, the graph
 * config, the export properties file and the output path. initializeConfig must run first: it
 * fills the static settings, the list of exported keys and a fresh worker pool. openGraph and
 * initializeExport then follow, and exportFeature does the work. Worker tasks read vertices in
 * batches and hand finished lines to the synchronized write2File, which buffers them in the shared
 * featureExport set. Each full buffer goes to a single-thread writer pool that appends it to the
 * file, and the writer is drained only after every reader task has ended.
 */
package com.ibm.fci.graph.feature;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.slf4j.LoggerFactory;

public class ExportFeature {
	
	private static Logger hdp_logger = (Logger) LoggerFactory.getLogger("ROOT");
	private static Logger logger = (Logger) LoggerFactory.getLogger(ExportFeature.class);
	
	private static int NUM_THREADS = 8;
	private static int BATCH_SIZE = 4000;
	private static int WRITE_BATCH_SIZE = 100000;
	private static String DELIMITER = ",";
	private static String EXPORT_FILE = "graph_feature_export.csv";
	
	private static String OBJECT_IDENTIFIER_KEY = "node_id";
	private static String OBJECT_IDENTIFIER = "id";
	private static String OBJECT_TYPE = "account";
	
	/**
	 * Replaced in initializeConfig so that the configured NUM_THREADS takes effect.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(NUM_THREADS, new MyThreadFactory());
	private static ExecutorService write_pool = Executors.newFixedThreadPool(1, new MyThreadFactory());
	
	private static JanusGraph inMemoryGraph;
	private static GraphTraversalSource inMemoryGTraversal;
	private static Set<Long> vertices = new HashSet<Long>();
	
	/**
	 * Exported property keys in column order; both the header and every row follow this list.
	 */
	private static List<String> properties2Export = new ArrayList<String>();
	private static Set<String> featureExport = new HashSet<String>();
	
	private static void openGraph(String confPath) {
		logger.info("opening graph...");
		inMemoryGraph = JanusGraphFactory.open(confPath);
		inMemoryGTraversal  = inMemoryGraph.traversal();
		logger.info("opening graph...done");
	}
	
	private static void closeGraph() {
		logger.info("closing graph...");
		inMemoryGraph.close();
		logger.info("closing graph...done"); 
	}
	
	/**
	 * Callers must hold the class lock (write2File) or run after all reader tasks have ended,
	 * since the swap of featureExport is not otherwise guarded. The single writer thread appends
	 * batches one at a time, so their lines never interleave; within a batch the line order
	 * follows the HashSet, not the export order.
	 */
	private static void batchWrite() {
		Set<String> newExport = featureExport;
		featureExport = new HashSet<String>();
		write_pool.execute(() -> {
			try {
				logger.info("batch write to file...");
				FileUtils.writeLines(new File(EXPORT_FILE), newExport, true);
				logger.info("batch write to file...done");
			}
			catch(Exception e) {
				logger.error("Error writing to file: " + EXPORT_FILE + " : "+ e);
			}
		});
	}
	
	private static synchronized void write2File(String featureString) {
		try {
	   		featureExport.add(featureString);
    		// Checked after the add, so with the default 50000 a flush happens whenever the buffer
    		// reaches 50000 lines; a WRITE_BATCH_SIZE of 0 throws here, is logged, and the line
    		// stays buffered for the final flush.
    		if(featureExport.size()%WRITE_BATCH_SIZE == 0) {
    			batchWrite();
    		}
		}
		catch(Exception e) {
			logger.error("Error writing to file: " + featureString);
		}
	}
	
	private static void prepareFeatureString(String objectIdentifier,Map<String, Object> featureMap) {
		try {
			// The caller's identifier already holds the first two columns; each exported value is
			// appended with DELIMITER, e.g. "17,A9" with deg_in 2 and deg_out 3 becomes
			// "17,A9,2,3".
			String featureString = objectIdentifier;
			for(String key:properties2Export) {
				featureString += DELIMITER + featureMap.get(key);
			}
    		write2File(featureString);
		}
		catch(Exception e) {
			logger.error("Error preparing feature string for " + objectIdentifier);
		}
	}
	
	private static Object getPropertyValue(Vertex v, String key) {
		// A property that is absent, or whose lookup throws, is exported as the text NULL, so
		// every row keeps the same number of columns.
		Object value = "NULL";
		try {
			value = v.property(key).orElse("NULL");
		}
		catch(Exception e) {
			logger.error("Error retrieving property: " + key  + " " + e);
		}
		return value;
	}
	
	private static void exportBatch(int batchIdentifier){
		final Set<Long> newVertices = vertices;
		vertices = new HashSet<Long>();
		pool.execute(() -> {		
			for(long vertexId:newVertices) {
				Vertex v = inMemoryGTraversal.V(vertexId).next();
				// Vertices are filtered here by label, since exportFeature collects the ids of
				// every vertex in the graph.
				if (v !=null && v.label().contentEquals(OBJECT_TYPE)){
					Map<String, Object> feature = new HashMap<String, Object>();
					for(String propertyKey:properties2Export) {
						feature.put(propertyKey, getPropertyValue(v, propertyKey));
					}
					Object identifier = v.value(OBJECT_IDENTIFIER_KEY);
					// The graph id and the identifier property are always joined with a comma,
					// whatever DELIMITER is set to, matching the header's first two columns.
					prepareFeatureString(v.id() + "," + identifier + "", feature);
				}
			}
			logger.info("export progress ..." + batchIdentifier + " completed");
		   
		});
	}
	
	private static void initializeConfig(String configPath,String exportFile) {
		try {
			Properties properties = new Properties();
			Config configParams = new Config();
			
			try (FileReader reader = new FileReader(configPath)) {
				properties.load(reader);
			}
			
			// Every key in the file is copied into the Config map, and the settings below are then
			// read from it.
			for(String key:properties.stringPropertyNames()) {
				configParams.getConfigParams().put(key, properties.getProperty(key));
			}
			
			// Missing keys fall back to defaults. A missing file or a parse failure ends the run
			// through the catch below.
			NUM_THREADS = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_THREADS", "16"));
			pool = Executors.newFixedThreadPool(NUM_THREADS, new MyThreadFactory());
			OBJECT_TYPE = configParams.getConfigParams().getOrDefault("OBJECT_TYPE","account");
			OBJECT_IDENTIFIER_KEY = configParams.getConfigParams().getOrDefault("OBJECT_IDENTIFIER_KEY", "node_id");
			BATCH_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("BATCH_SIZE", "4000"));
			WRITE_BATCH_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("WRITE_BATCH_SIZE", "50000"));
			DELIMITER = configParams.getConfigParams().getOrDefault("DELIMITER", ",");
			String featureString = configParams.getConfigParams().getOrDefault("FEATURE_SET",
					"deg_in,deg_out,egonet1_num,egonet2_num,egonet1_prob,egonet2_prob,lp,pg,association_score,sar");
			// The feature list is always split on commas, independent of DELIMITER; keys are
			// appended, so the list keeps the order given in the file.
			String[] tokens = featureString.split(",");
			for(String t:tokens) {
				properties2Export.add(t);
			}
			
			String LOG_LEVEL = configParams.getConfigParams().getOrDefault("LOG_LEVEL", "INFO");
            // Any other value leaves the level that main already set (INFO).
            if("ERROR".equals(LOG_LEVEL))
            	logger.setLevel(Level.ERROR);
            else if("INFO".equals(LOG_LEVEL))
            	logger.setLevel(Level.INFO);
            else if("DEBUG".equals(LOG_LEVEL))
            	logger.setLevel(Level.DEBUG);
			
            EXPORT_FILE = exportFile;
            
            //print configurations
            logger.info("configuration...");
            logger.info("NUM_THREADS = " + NUM_THREADS);
            logger.info("OBJECT_TYPE = " + OBJECT_TYPE);
            logger.info("OBJECT_IDENTIFIER_KEY = " + OBJECT_IDENTIFIER_KEY);
            logger.info("BATCH_SIZE = " + BATCH_SIZE);
            logger.info("WRITE_BATCH_SIZE = " + WRITE_BATCH_SIZE);
            logger.info("DELIMITER = " + DELIMITER);
            logger.info("EXPORT_FILE = " + EXPORT_FILE);
            logger.info("LOG_LEVEL = " + LOG_LEVEL);
            logger.info("configuration...done");
			
		}
		catch(Exception e) {
			logger.error("Error while initializing the run: " + e);
			throw new RuntimeException(e);
		}
	}
	
	private static void initializeExport() {
		logger.info("Initialize export file...");
		String headerString = getHeaderString();
		try {
			
			// Writes without appending, so an existing file is replaced by the header alone; the
			// batch writes later append to it. A failure is only printed and the export goes on.
			FileUtils.write(new File(EXPORT_FILE),headerString + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		logger.info("Initialize export file...done");
	}
	
	private static void exportFeature() {
		logger.info("preparing to export...");
		Set<Long> objectIds = new HashSet<Long>();
		// All vertex ids are gathered first, so the batches can be dispatched from a plain
		// iterator; progress is logged every BATCH_SIZE*50 ids.
		inMemoryGraph.vertices().forEachRemaining(v -> {
			objectIds.add((Long)v.id());
			if (objectIds.size()%(BATCH_SIZE*50) == 0) {
				logger.info("progress..." + objectIds.size());
			}
		});
		logger.info("preparing to export...done. No of objects to export="+objectIds.size());
		logger.info("exporting features...");
		int batchId = 0;
		Iterator<Long> objectIterator = objectIds.iterator();
		for(int i=0;i<objectIds.size();i++) {
			vertices.add(objectIterator.next());
			// The first dispatch happens at i == BATCH_SIZE after BATCH_SIZE+1 ids: with 4000 and
			// 10000 ids the batches hold 4001, 4000 and finally 1999 from the call after the loop.
			// An empty graph sends one empty batch and the file keeps only its header.
			if(i !=0 && i%BATCH_SIZE == 0) {
				batchId++;
				exportBatch(batchId);
			}
		}
		batchId++;
		exportBatch(batchId);
        // Readers must finish before the final flush so no line is still on its way into the
        // buffer; the writer pool is shut down only after that flush so the queued appends still
        // run.
        pool.shutdown();
        try {
            pool.awaitTermination(1440, TimeUnit.MINUTES);
        } catch (InterruptedException e){
        	e.printStackTrace();
        }
        logger.info("write final batch features to file...");
        batchWrite();
		write_pool.shutdown();
        try {
            write_pool.awaitTermination(1440, TimeUnit.MINUTES);
        } catch (InterruptedException e){
        	e.printStackTrace();
        }
        logger.info("write final batch features to file...done");
		logger.info("exporting features...done");
	}

	/**
	 * Any failure is logged and rethrown wrapped in a RuntimeException.
	 */
	private static void exportFeature(String graphConfig, String configPath,String exportFile) {
		try {
			initializeConfig(configPath,exportFile);
			openGraph(graphConfig);
			initializeExport();
			exportFeature();
		}
		catch(Exception e) {
			logger.error("Error while exporting feature: " + e);
			throw new RuntimeException(e);
		}
		finally {
			// The graph, if opened, is closed on both success and failure.
			if (inMemoryGraph != null) {
				closeGraph();
			}
		}
	}
	
	private static class MyThreadFactory implements ThreadFactory {

	    private int counter = 0;

	    @Override
	    public Thread newThread(Runnable r) {
	    	logger.debug("Starting thread " + ++counter);
	        return new Thread(r,"" + counter);
	    }
	}

	private static String getHeaderString() {
		// The header starts with the literal names of the two identifier columns, e.g.
		// "id,node_id,deg_in,deg_out" for two exported keys.
		String headerString = OBJECT_IDENTIFIER + "," + OBJECT_IDENTIFIER_KEY;
		for(String key:properties2Export) {
			headerString += DELIMITER + key;
		}
		return headerString;
	}
	
	public static void main(String[] args) {
		hdp_logger.setLevel(Level.ERROR);
        logger.setLevel(Level.INFO);
		
		// With too few arguments only the usage line is logged and nothing is read or written.
		if(args.length < 3) {
			logger.error("Invalid argument: <janusgraph properties> <export properties> <export file>");
		}
		else {
			long startTime = System.currentTimeMillis();
			exportFeature(args[0],args[1],args[2]);
			long endTime = System.currentTimeMillis();
			double totTime = (double)(endTime - startTime);
			totTime /= 1000;
			logger.info("Time in seconds=" + totTime);
			totTime /= 60;
			logger.info("Time in mins=" + totTime);
		}
	}
}
