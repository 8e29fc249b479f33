/*
 * Computes in- and out-degree for every vertex whose nodeLabel property equals the configured
 * object type, and writes the counts back as deg_in and deg_out vertex properties. main reads
 * batch settings from the arguments and rebuilds the worker pool, then exportDegreeFeature opens
 * the graph, runs generateFeature and closes the graph. generateFeature streams matching vertex
 * ids into the shared vertices set and hands each full set to featureExtractBatch. That method
 * swaps in a fresh set and queues the old one as one pool task, so the traversal thread keeps
 * filling the new set while workers update the graph.
 */
package com.ibm.fci.graph.feature;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.slf4j.LoggerFactory;

public class ExportDegree {
	
	private static Logger hdp_logger = (Logger) LoggerFactory.getLogger("ROOT");
	private static Logger logger = (Logger) LoggerFactory.getLogger(ExportFeature.class);
	
	private static int NUM_THREADS = 24;
	private static int BATCH_SIZE = 4000;
	private static int WRITE_BATCH_SIZE = 50000;
	private static String DELIMITER = ",";
	private static String EXPORT_FILE = "graph_feature_export.csv";
	
	private static String OBJECT_IDENTIFIER_KEY = "node_id";
	private static String OBJECT_TYPE = "account";
	private static JanusGraph inMemoryGraph;
	private static GraphTraversalSource inMemoryGTraversal;
	private static Set<Long> vertices = new HashSet<Long>();
	
	private static ExecutorService pool = Executors.newFixedThreadPool(NUM_THREADS, new MyThreadFactory());
	private static ExecutorService write_pool = Executors.newFixedThreadPool(1, new MyThreadFactory());

	/**
	 * Names threads with a running count ("1", "2", ...); each factory instance starts its own
	 * count, so threads in different pools can share a name.
	 */
	private static class MyThreadFactory implements ThreadFactory {

	    private int counter = 0;

	    @Override
	    public Thread newThread(Runnable r) {
	    	logger.debug("Starting thread " + ++counter);
	        return new Thread(r,"" + counter);
	    }
	}
	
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
	
	private static class Counter{
		private int inDegree;
		private int outDegree;
	}
	
	/**
	 * Taking the current set and replacing it before queuing means the task owns its batch, and
	 * ids added afterwards go to the next batch.
	 */
	private static void featureExtractBatch(int batchId) {
		Set<Long> newVertices = vertices;
		vertices = new HashSet<Long>();
		pool.execute(() -> {
			inMemoryGraph.buildTransaction();
			newVertices.forEach(vertexId -> {
				Vertex v = inMemoryGTraversal.V(vertexId).next();
				if (v !=null) {
					Counter c = new Counter();
					// An edge whose in-vertex is this vertex counts as incoming, any other edge as
					// outgoing; for vertex B with edges A->B and C->B this gives deg_in 2, deg_out
					// 0.
					v.edges(Direction.BOTH).forEachRemaining(e -> {
							Vertex in = e.inVertex();
							if (vertexId.equals(in.id()))
							   c.inDegree++;
							else
							   c.outDegree++;
					});
					v.property("deg_out", c.outDegree);
					v.property("deg_in", c.inDegree);
				}
			});
			// The property writes made by this worker thread are committed together once the whole
			// batch is done.
			inMemoryGraph.tx().commit();
			logger.info("Feature Extract: " + batchId + " completed");
		});
	}
	
	private static void generateFeature() {
		AtomicInteger batchId = new AtomicInteger();
		inMemoryGTraversal.V()
		    .has("nodeLabel",OBJECT_TYPE)
		    .forEachRemaining(v -> {
		    	vertices.add((Long)v.id());
		    	// The set is emptied on each dispatch, so this fires every time it reaches
		    	// BATCH_SIZE; with 4000 and 10000 accounts, batches 1 and 2 hold 4000 each and the
		    	// final call below sends the remaining 2000.
		    	if(vertices.size() != 0 && vertices.size()%BATCH_SIZE == 0) {
		    		batchId.getAndIncrement();
		    		logger.info("progress..." + (batchId.get()*BATCH_SIZE));
		    		featureExtractBatch(batchId.get());
		    	}
		    });
		batchId.getAndIncrement();
		featureExtractBatch(batchId.get());
        // The pool is shut down here, so it is one-shot: all batches must be queued before this
        // point, and the call waits up to 1440 minutes for them to finish.
        pool.shutdown();
        try {
            pool.awaitTermination(1440, TimeUnit.MINUTES);
        } catch (InterruptedException e){
        	e.printStackTrace();
        }
	}
	
	private static void exportDegreeFeature(String[] args) {
		try {
			openGraph(args[0]);
			generateFeature();
			closeGraph();
		}
		catch(Exception e) {
			logger.error("Error while generating degree feature:" + e);
			// Drops queued batches and interrupts running ones before closing the graph they use.
			pool.shutdownNow();
			if (inMemoryGraph != null && inMemoryGraph.isOpen())
				closeGraph();
		}
	}
	
	public static void main(String[] args) {
        logger.setLevel(Level.INFO);
        hdp_logger.setLevel(Level.ERROR);

		// Batch size
        BATCH_SIZE = Integer.parseInt(args[1]);
		WRITE_BATCH_SIZE = Integer.parseInt(args[2]);
		
		// The pool is rebuilt before the run because generateFeature shuts it down at the end.
		pool =  Executors.newFixedThreadPool(NUM_THREADS, new MyThreadFactory());
		long startTime = System.currentTimeMillis();
		exportDegreeFeature(args);
		long endTime = System.currentTimeMillis();
		
		// Elapsed milliseconds are divided by 1000 for seconds, then by 60 for minutes.
		double totTime = (double)(endTime - startTime);
		totTime /= 1000;
		logger.info("Time in seconds=" + totTime);
		totTime /= 60;
		logger.info("Time in mins=" + totTime);
		
	}
}
