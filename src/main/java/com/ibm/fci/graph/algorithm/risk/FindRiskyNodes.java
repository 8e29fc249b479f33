/*
 * Scores each party in a JanusGraph by its paths to SAR-flagged parties, in three file-backed
 * stages that main runs in order over shared static state. Vertex-map CSVs give each vertex a P or
 * A label, a party type and a SAR flag. Pooled workers then walk edges outward from the SAR
 * vertices hop by hop, each appending source:edge:weight:neighbour lines to its own
 * rba_<iteration>_<thread>.csv. computeScores replays those lines to grow acyclic paths from SAR
 * parties into rba_insights files. computeScoresFromInsights turns paths ending at parties into
 * weight products, sums, normalizes and damps them, then writes CSVs and vertex properties.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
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
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.slf4j.LoggerFactory;

/** Risk by association algorithm
 * 
 *
 */
public class FindRiskyNodes {
	/**
	 * Number of vertex-map files read by init, numbered 1 to NUM_FILES; initializeConfig replaces
	 * this and the other tunables below.
	 */
	private static int    NUM_FILES = 32;
	private static String DATA_FOLDER;
	private static String VERTEXMAP_FILE_PREFIX;
	/**
	 * Worker count per pool; initializeStep1 and computeScores also expect exactly this many
	 * per-thread rba files per hop.
	 */
	private static int    NUM_THREADS = 16;
	/**
	 * Ids, or result lines, per task submitted to the pool.
	 */
	private static int    BATCH_SIZE = 500;
	/**
	 * The pool is drained and rebuilt after this many queued items, checked only when the count is
	 * also a multiple of BATCH_SIZE; with 500 and 50000 that happens after every 100th batch.
	 */
	private static int    POOL_SIZE = 50000;
	/**
	 * Hop count: how many edge-expansion rounds run and how many per-hop files are replayed and
	 * scanned.
	 */
	private static int    NUM_ITERATION = 1;
	/**
	 * Edge cap per vertex: at most this many edges are read, and a vertex that reaches the cap is
	 * left out of both the output and the next frontier.
	 */
	private static int    SUPER_NODE_THRESHOLD = 10000;
	/**
	 * Weight of the two-hop score against the one-hop score in the association score.
	 */
	private static float   DAMPING_FACTOR = 0.8F;
	private static String FCI_GRAPH_CONFIG;
	private static String CONFIG_FILE;
	
	/**
	 * Vertex ids of party rows whose SAR column parses as true; they seed the first hop and get a
	 * fixed association score of 1.
	 */
	private static Set<Long>               sarNodes    = new HashSet<>();
	/**
	 * Party id to party type from the fourth CSV column, defaulting to Individual; its keys are
	 * exactly the parties that receive an association score.
	 */
	private static Map<Long,String>        partyTypeMap = new HashMap<>();
	/**
	 * Ids gathered by the main thread for the next batch; executeFindRiskBatch hands the filled
	 * set to a worker and replaces it.
	 */
	private static Set<Long>               objectIds   = new HashSet<>();
	/**
	 * Vertex id to P for party rows or A for account rows, used to label path steps; an id missing
	 * here prints as null inside a path.
	 */
	private static Map<Long, String>       objectLabelMap = new HashMap<>();
	private static ExecutorService 		   pool;
	/**
	 * Root logger, turned down so library output does not mix with this class's progress lines.
	 */
	private static Logger hdp_logger = (Logger)LoggerFactory.getLogger("ROOT") ;
	private static Logger logger = (Logger)LoggerFactory.getLogger(FindRiskyNodes.class.getName()) ;
	
	/**
	 * Opened once in main and shared by every worker thread; closed in main's finally block.
	 */
	private static JanusGraph  fciGraph ;
	
	/**
	 * Opens the graph from the file named by FCI_GRAPH_CONFIG and makes sure both output property
	 * keys exist before any stage writes them.
	 */
	private static void openGraph() {
		logger.info("opening graph...");
		fciGraph = JanusGraphFactory.open(FCI_GRAPH_CONFIG);
		defineSchema();
		logger.info("opening graph...done");
	}
	
	
	private static void closeGraph() {
		logger.info("closing graph...");
		fciGraph.close();
		logger.info("closing graph...done");
	}
	
	
	/**
	 * Creates association_score (single Float) and PATH2SAR (single String) only when they are
	 * absent, so a rerun against the same graph does not try to create them again; the management
	 * transaction must be committed for the keys to take effect.
	 */
	private static void defineSchema() {
		JanusGraphManagement mgmt = fciGraph.openManagement();
		if (!mgmt.containsPropertyKey("association_score")) {
		  mgmt.makePropertyKey("association_score").dataType(Float.class).cardinality(Cardinality.SINGLE).make();
		}
		
		if (!mgmt.containsPropertyKey("PATH2SAR")) {
			mgmt.makePropertyKey("PATH2SAR").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		}
		mgmt.commit();
	}

	
	/**
	 * Loads every DATA_FOLDER/<prefix><i>.csv, each line being node_id,vertexId,sar[,partyType].
	 * Rows whose node_id starts with party are labelled P and may be SAR, rows starting with
	 * account are labelled A, and other rows are ignored. A file that cannot be read is reported
	 * and skipped with an empty record list.
	 */
	private static void init() {
		for (int i=1;i<=NUM_FILES;i++) {
			List<String> records = new ArrayList<>();
			try {
				records = FileUtils.readLines(new File(DATA_FOLDER+"/"+VERTEXMAP_FILE_PREFIX+i+".csv"), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (String record : records) {
				String tokens[] = record.split(",");
				String node_id = tokens[0]; 
				// A malformed id throws out of init and ends the run through main's catch.
				Long id = Long.parseLong(tokens[1]);
				
				if (node_id.startsWith("party")) {
					objectLabelMap.put(id,"P");
					// Only the text true, in any letter case, marks a SAR party.
					boolean sar = Boolean.parseBoolean(tokens[2]);
					if (sar) {
						sarNodes.add(id);
					}
					String partyType = "Individual";
					// A row with only three columns throws ArrayIndexOutOfBoundsException here,
					// which is swallowed so the type stays Individual.
					try {
						partyType = tokens[3];
					} catch(Exception e1) {
						
					}
					partyTypeMap.put(id, partyType);
				} else if (node_id.startsWith("account")) {
					objectLabelMap.put(id,"A");
				}
			}
		}
		logger.info("No of SAR nodes ="+sarNodes.size());
	}
	

	/** Add node to the next iteration
	 * 
	 * @param id
	 */
	private static synchronized void add2Iteration(long id) {	
		// Synchronized because many workers call it at once and nextIteration is a plain HashSet;
		// the set also collapses neighbours already queued from other sources.
		nextIteration.add(id);
	}
	
	
	/** Traverse the edges of the queued objects and append them to the iteration file of the worker thread
	 * 
	 * @param iteration current iteration
	 * @param batchId batch number used for progress logging
	 */
    private static void executeFindRiskBatch(int iteration,int batchId) {
    	// Swaps in a fresh set so the worker owns these ids while the main thread keeps filling
    	// the next batch.
    	Set<Long> newObjectIds = objectIds;
    	objectIds = new HashSet<Long>();
    	
    	pool.execute(
    		() -> {

    			GraphTraversalSource g = fciGraph.traversal();
    			List<String> writeRecords = new ArrayList<String>();
    			
    			// Executors' default thread names look like pool-1-thread-3, so the fourth
    			// dash-separated part is the worker number 1 to NUM_THREADS. Each rebuilt pool
    			// restarts that numbering at 1, so file names stay within the range
    			// initializeStep1 truncates and computeScores reads.
    			String threadId = Thread.currentThread().getName().split("-")[3];
    			String fileName = "rba_"+iteration+"_"+threadId+".csv";
    			// Largest edge count seen in this batch, used only for the progress log.
    			int maxEdgeCount = 0;
    			
    			long startTime = System.currentTimeMillis();
    			for (long id :newObjectIds) {
    				try {
    					
    					// Neighbours and lines are collected per source first so that a capped
    					// vertex can be discarded as a whole.
    					final Map<Long,Boolean> nextIds = new HashMap<>();
    					final List<String> nextRecords = new ArrayList<>();
    					
    					// bothE covers edges in either direction; limit bounds how many edges are
    					// read for one vertex.
    					g.V(new Object[] {id}).bothE().limit(SUPER_NODE_THRESHOLD).forEachRemaining(e1 -> {
    						if (e1.label().contentEquals("transaction")) {
    						}
    						Vertex in = e1.inVertex();
    						Vertex out = e1.outVertex();
    						// An edge without a weight property counts as 1, which leaves the path
    						// product unchanged.
    						float weight = e1.<Float>property("weight").orElse(1F);
    						long v1 = (long) in.id();
    						long v2 = (long) out.id();
    						// otherV is the end that is not the source; for a self-loop both ends
    						// equal the source, so the source is recorded as its own neighbour.
    						long otherV = v1;
        					if (v1!= v2) {
        						if (v1 == id) {
        							otherV = v2;
        						} else {
        							otherV = v1;
        						}
        					}
        					// Line format source:edgeId:weight:neighbour, which computeScores
        					// splits on colons.
        					nextRecords.add(id+":"+e1.id().toString()+":"+weight+":"+otherV);
        					// Map keys de-duplicate neighbours reached by parallel edges, so each
        					// is queued once per source.
        					nextIds.put(otherV, true);	    							
						});
    					
    					int totalSize = nextRecords.size();
    					if (totalSize > maxEdgeCount) {
    						maxEdgeCount = totalSize;
    					}
    					
    					// A read that hit the cap gives a size equal to SUPER_NODE_THRESHOLD and
    					// contributes nothing; with 10000, a vertex with 12000 edges yields 10000
    					// lines and is dropped, while one with 9999 is kept.
    					if (totalSize < SUPER_NODE_THRESHOLD) {
    						//add nextIds to the next iteration only if not at the last hop
    						if (iteration <NUM_ITERATION) {
    							for (Long nextId : nextIds.keySet()) {
        							add2Iteration(nextId);
        						}
    						}
    						for (String rec : nextRecords) {
    							writeRecords.add(rec);
    						}
    					} //ignore super nodes
    					
    				} catch (Exception e) {
    					logger.error("Error traversing account with object id = "+id);
    					e.printStackTrace();
    				}
    			} //end of iterating for object ids
    			
    			int totalEdges = writeRecords.size();
    			try {
					// Append mode, because initializeStep1 truncated the file and several batches
					// of one worker write to it within a hop.
					FileUtils.writeLines(new File(DATA_FOLDER+"/"+fileName), writeRecords, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
    			// Commits the transaction the traversal opened on this worker thread before the
    			// thread takes another batch.
    			fciGraph.tx().commit();
    			long endTime = System.currentTimeMillis();
    			long totalTime = (endTime - startTime);
    			logger.info("iteration "+iteration+" Progress..."+batchId + " completed with MaxEdgeCount=" +maxEdgeCount+ " totalEdgeCount="+totalEdges+" in " + TimeUnit.MILLISECONDS.toSeconds(totalTime) + " seconds");
    			return;
			}
    	);
    	
   	}

	
    /**
     * Frontier being expanded in the current hop.
     */
    private static Set<Long> currentIteration = new HashSet<>();
    /**
     * Frontier gathered for the following hop by workers through add2Iteration.
     */
    private static Set<Long> nextIteration = new HashSet<>();
    
    
    /**
     * Runs one hop by submitting the frontier in BATCH_SIZE chunks. For example, 1200 ids with
     * BATCH_SIZE 500 submit batches at the 500th and 1000th id, then a final batch of 200; the
     * final call runs even when the remainder is empty. It waits for the workers before returning,
     * so nextIteration is complete when the next hop starts.
     */
    private static  void findRiskyNodes(int iteration) {
    	
    	// Copying before the reset matters: workers add to the new nextIteration while this loop
    	// reads currentIteration.
    	currentIteration = new HashSet<Long>();
    	for (long id :nextIteration) {
    		currentIteration.add(id);
    	}
    	nextIteration = new HashSet<>();
    	
    	pool = Executors.newFixedThreadPool(NUM_THREADS);
    	
		int count = 0;
		int batchId=0;
		for (long id : currentIteration) {
			
			count++;
			objectIds.add(id);
			
			if (count % BATCH_SIZE == 0) {
				batchId++;
				executeFindRiskBatch(iteration,batchId);
				
				// Drains every submitted batch and starts a new pool, so at most POOL_SIZE ids are
				// submitted to one pool.
				if ((count% POOL_SIZE == 0)) {
					pool.shutdown();
					try {
						// Waits up to 24 hours; if the wait times out or is interrupted, the loop
						// still goes on with a new pool.
						pool.awaitTermination(24*60, TimeUnit.MINUTES);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pool = Executors.newFixedThreadPool(NUM_THREADS);
				}
			}
		}
		
		batchId++;
		executeFindRiskBatch(iteration,batchId);
		
		pool.shutdown();
		try {
			pool.awaitTermination(24*60, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    
	/**
	 * Reads CONFIG_FILE as a Java properties file, copies every entry into the Config params map
	 * and reads the tunables from it with string defaults. Keys missing from the file take those
	 * defaults, which for POOL_SIZE, BATCH_SIZE and NUM_FILES differ from the field initializers.
	 * Any exception is logged; fields set before it keep their new values and the rest keep their
	 * initial ones.
	 */
	private static void initializeConfig() {
		try {
			Properties properties = new Properties();
			Config configparams = new Config();
			try (FileReader reader = new FileReader(CONFIG_FILE)) {
				properties.load(reader);
			}
			 for (final String configName: properties.stringPropertyNames()) {
				 configparams.getConfigParams().put(configName, properties.getProperty(configName));
			 }
		
			 POOL_SIZE = Integer.parseInt(configparams.getConfigParams().getOrDefault("POOL_SIZE","16"));
	    	 BATCH_SIZE = Integer.parseInt(configparams.getConfigParams().getOrDefault("BATCH_SIZE","16"));
	    	 NUM_THREADS = Integer.parseInt(configparams.getConfigParams().getOrDefault("NUM_THREADS","16"));
	    	 DATA_FOLDER = configparams.getConfigParams().getOrDefault("DATA_FOLDER","");
	    	 VERTEXMAP_FILE_PREFIX = configparams.getConfigParams().getOrDefault("VERTEXMAP_FILE_PREFIX",""); 
	    	 NUM_FILES = Integer.parseInt(configparams.getConfigParams().getOrDefault("NUM_FILES","8"));
	    	 NUM_ITERATION  = Integer.parseInt(configparams.getConfigParams().getOrDefault("NUM_ITERATION","1"));
			 DAMPING_FACTOR = Float.parseFloat(configparams.getConfigParams().getOrDefault("DAMPING_FACTOR","0.8"));
	    	 SUPER_NODE_THRESHOLD  = Integer.parseInt(configparams.getConfigParams().getOrDefault("SUPER_NODE_THRESHOLD","10000"));
	    	 
	    	 // Raises the root logger from the WARN set in main to ERROR, leaving this class at
	    	 // INFO.
	    	 hdp_logger.setLevel(Level.ERROR);
	    	 logger.setLevel(Level.INFO);
	    	 
	    	 logger.info("configuration...");
	    	 logger.info("POOL_SIZE = "+POOL_SIZE);
	    	 logger.info("BATCH_SIZE = "+BATCH_SIZE);
	    	 logger.info("NUM_THREADS = "+NUM_THREADS);
	    	 logger.info("DATA_FOLDER = "+DATA_FOLDER);
	    	 logger.info("VERTEXMAP_FILE_PREFIX = "+VERTEXMAP_FILE_PREFIX);
	    	 logger.info("NUM_FILES = "+NUM_FILES);
	    	 logger.info("NUM_ITERATION = "+NUM_ITERATION);
	    	 logger.info("DAMPING_FACTOR = "+DAMPING_FACTOR);
	    	 logger.info("SUPER_NODE_THRESHOLD = "+SUPER_NODE_THRESHOLD);
	    	 logger.info("configuration...done");
	    	 
	    } catch (Exception e) {
	      logger.error("Error initializing the module...running with default values: " + e);
	    }
	}
	
	
	/**
	 * Counts occurrences by splitting on subStr as a regex; count("P:", "P:1:e:0.5:A:2") splits
	 * into two pieces and returns 1.
	 */
	private static int count(String subStr,String str) {
		String tokens[] = str.split(subStr);
		return tokens.length-1;
	}
	
	
	/**
	 * Replays the per-thread edge files hop by hop to build paths rooted at SAR parties, each
	 * being P:sar followed by edgeId:weight:label:node per hop. currentPaths maps each path end to
	 * one path, and a later line ending at the same node overwrites an earlier one in nextPaths.
	 * Kept paths go to rba_insights_<i>.csv, cyclic ones to the error file, and lines whose source
	 * has no path to the invalid file.
	 */
	private static void computeScores() {
		
		List<String> empty = new ArrayList<>();
		for (int i=1;i<=NUM_ITERATION;i++) {
			try {
				// Truncates the three output files of each hop, since the per-thread loop below
				// appends to them.
				FileUtils.writeLines(new File(DATA_FOLDER+"/rba_insights_"+i+".csv"),empty,false);
				FileUtils.writeLines(new File(DATA_FOLDER+"/rba_insights_error_"+i+".csv"),empty,false);
				FileUtils.writeLines(new File(DATA_FOLDER+"/rba_insights_invalid_"+i+".csv"),empty,false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Map<Long,String> currentPaths = new HashMap<>(); 
		Map<Long,String> nextPaths = new HashMap<>(); 
		logger.info("analyzing paths...");
		
		for (long id : sarNodes) {
			// Every SAR id starts a one-node path; init only flags party rows, so the label is P.
			currentPaths.put(id, "P:"+id);
		}

		for (int i = 1;i<=NUM_ITERATION;i++) {
			logger.info("running iteration "+i+" ...");
			for (int t=1;t<=NUM_THREADS;t++) {
				try {
					List<String> records = FileUtils.readLines(new File(DATA_FOLDER+"/rba_"+i+"_"+t+".csv"), "UTF-8");
				    List<String> writeRecords = new ArrayList<String>();
				    List<String> errorRecords = new ArrayList<String>();
				    List<String> invalidRecords = new ArrayList<String>();
				    for (String record : records) {

				    	String tokens[] = record.split(":");
				    	long source = Long.parseLong(tokens[0]);
				    	long target = Long.parseLong(tokens[3]);
				    	String edgeId = tokens[1];
				    	float weight = Float.parseFloat(tokens[2]);
				    	String path = currentPaths.get(source);
	
				    	boolean skipRecord = false;
				    	// The source has no path, for example a neighbour whose path was dropped
				    	// as cyclic or too long in the previous hop while step one still expanded
				    	// it.
				    	if (currentPaths.get(source)==null) {
				    		invalidRecords.add(record);
				    		continue;
				    	}
				    	
				    	//skip the node if it is already part of the path
				    	String p = objectLabelMap.get(target)+":"+target;
				    	// Wrapping both sides in colons makes the match whole-token, so P:12 is
				    	// not found inside a path containing P:123.
				    	if ((":"+path+":").contains(":"+p+":")) {
				    		skipRecord = true;
				    		errorRecords.add(path+":"+edgeId+":"+weight+":"+p);
				    		
				    	} else {
				    		path = path+":"+edgeId+":"+weight+":"+p;
				    	}
				    	
				    	if (!skipRecord) {
				    		// Paths with more than three P steps or more than three A steps
				    		// produce no output; P:1 to A:2 to A:3 to P:4 has two of each and is
				    		// kept.
				    		int countP = count("P:",path);
				    		int countA = count("A:",path);
				    		if (countP>3) {
				    		} else if (countA>3) {
				    		} else {
				    			// Only kept paths can be extended in the next hop.
				    			nextPaths.put(target, path);
				    			writeRecords.add(path);
				    		}
				    	}
				    	
				    }
				    
				    try {
						FileUtils.writeLines(new File(DATA_FOLDER+"/rba_insights_"+i+".csv"), writeRecords,true);
						FileUtils.writeLines(new File(DATA_FOLDER+"/rba_insights_error_"+i+".csv"), errorRecords,true);
						FileUtils.writeLines(new File(DATA_FOLDER+"/rba_insights_invalid_"+i+".csv"), invalidRecords,true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} //end for -each thread
			// This hop's paths become the roots for the next hop's lines.
			currentPaths = nextPaths;
			nextPaths = new HashMap<>(); 
			logger.info("running iteration "+i+" ...done");
		} //end for -each iteration
		
		logger.info("analyzing paths...done");
	}
	
	/**
	 * Truncates every rba_<hop>_<thread>.csv, because the workers only append to them.
	 */
	private static void initializeStep1() {
	    List<String> empty = new ArrayList<>();
	    for (int i=1;i<=NUM_ITERATION;i++) {
			for (int j=1;j<=NUM_THREADS;j++) {
				try {
					FileUtils.writeLines(new File(DATA_FOLDER+"/rba_"+i+"_"+j+".csv"),empty,false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Seeds the frontier with all SAR ids and runs findRiskyNodes once per hop. The per-hop time
	 * is measured from before the first hop, so it is cumulative. The frontier sets and objectIds
	 * are nulled afterwards, and any exception is printed and swallowed, so main goes on to the
	 * later stages.
	 */
	private static void runFindRiskyNodes() {
		
		try {
			
			long startTime = System.currentTimeMillis();
			initializeStep1();
			long endTime = System.currentTimeMillis();
			logger.info("Time to filter SAR nodes= " + TimeUnit.MILLISECONDS.toSeconds(endTime-startTime) + " seconds");
			
			
			startTime = System.currentTimeMillis();
			for (long id : sarNodes) {
				nextIteration.add(id);
			}
			
			logger.info("no of objects for next iteration="+nextIteration.size());
			for (int i=1;i<=NUM_ITERATION;i++) {
				findRiskyNodes(i);
				endTime = System.currentTimeMillis();
				logger.info("no of objects for next iteration="+nextIteration.size());
				logger.info("Time to run iteration "+i+" = " + TimeUnit.MILLISECONDS.toSeconds(endTime-startTime) + " seconds");
			}
			
			currentIteration = null;
			nextIteration = null;
			objectIds = null;
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Multiplies the weights, which sit at tokens 3, 7, 11 and so on; P:1:e1:0.5:A:2:e2:0.4:P:3
	 * gives 0.5 × 0.4 = 0.2.
	 */
	private static float getScore(String[] tokens) {
		
		float score = 1F;
		//[LABEL, SAR_NODE, EDGE_ID, W, LABEL, NODE, EDGE_ID, W, LABEL, NODE, ...]
				
		for (int i=2;i<tokens.length;i+=4) {
			score = score * Float.parseFloat(tokens[i+1]);
		}
		
		return score;
	}
	
	/**
	 * Joins the edge ids at tokens 2, 6, 10 and so on with commas; the path
	 * P:1:e1:0.5:A:2:e2:0.4:P:3 gives e1,e2.
	 */
	private static String getPath(String[] tokens) {
		
		String path = "";
		//[LABEL, SAR_NODE, EDGE_ID, W, LABEL, NODE, EDGE_ID, W, LABEL, NODE, ...]
				
		for (int i=2;i<tokens.length;i+=4) {
			if ("".contentEquals(path)) {
				path = tokens[i];
			} else {
				path = path+","+(tokens[i]);
			}
		}
		return path;
	}
	
	
	/**
	 * Classifies a path by its P and A counts: two P with fewer than three A is hop 1; two P with
	 * three A, or three P, is hop 2; anything else is 0. For example, P:1 to P:2 and P:1 to A:2 to
	 * P:3 are both hop 1, and P:1 to P:2 to P:3 is hop 2.
	 */
	private static int getHop(String path) {
		int hop = 0;
		int countP = count("P:",path);
		int countA = count("A:",path);
		
		if (countP == 2) {
			if (countA <3 ) {
				hop = 1;
			} else if (countA == 3) {
				hop = 2;
			}
		} else if (countP == 3) {
			hop = 2;
		}
		
		return hop;
	}
	
	
	/**
	 * Truncates every score output file before computeScoresFromInsights writes; a failure is
	 * logged and scoring continues.
	 */
	private static void initializeStep3() {
		try {
			List<String> empty = new ArrayList<>();
			for (int i=1;i<=NUM_ITERATION;i++) {
				FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_"+i+".csv"),empty,false);
			}
			
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_errors.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_1_hop.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_2_hop.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_1_hop_sar.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_2_hop_sar.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_1_hop_score.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_2_hop_score.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_1_hop_path.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_2_hop_path.csv"),empty,false);
			FileUtils.writeLines(new File(DATA_FOLDER+"/rba_association_score.csv"),empty,false);
			
		}catch(Exception e) {
			e.printStackTrace();
			logger.error("Error initializing step 3:"+e);
		}
	}
	
	/**
	 * Groups insight paths ending at a party by target and hop and sums their weight products per
	 * target. It normalizes each hop's sums by the largest sum among parties of the same type,
	 * Individual or any other, and combines them as hop1 + DAMPING_FACTOR × hop2. SAR parties are
	 * fixed at 1, while every other party is renormalized per type and lowered by 0.01. Any
	 * exception is logged and ends the stage.
	 */
	private static void computeScoresFromInsights() {
	
		try {
		initializeStep3();
	    Map<Long, List<String>> firstHopRecords = new HashMap<Long, List<String>>();
	    Map<Long, List<String>> secondHopRecords = new HashMap<Long, List<String>>();
	    
	    List<String> errorRecords = new ArrayList<String>();
	    
	    // Token position of a path's last node after hop i is 4i+1 (hop 1 gives 5, hop 2 gives 9),
	    // with the label one token earlier. The table covers hops 1 to 5; a larger hop number
	    // throws out of the scan into the outer catch.
	    int targetIndex[] = new int[] {0,5,9,13,17,21};
	    logger.info("scanning records...");
	    for (int i=1;i<=NUM_ITERATION;i++) {
	    	logger.info("running iteration "+i+" ...");
			try {
				LineIterator iterator = FileUtils.lineIterator(new File(DATA_FOLDER+"/rba_insights_"+i+".csv"), "UTF-8");
				try {
				while (iterator.hasNext()) {
					String record = iterator.next();
				    String tokens[] = record.split(":");
				    String targetLabel = tokens[targetIndex[i]-1];
				    long target = Long.parseLong(tokens[targetIndex[i]]);
				    
				    // Only paths ending at a party are scored; paths ending at accounts are
				    // skipped.
				    if ("P".contentEquals(targetLabel)) {
				    	int hop = getHop(record);
				    	if (hop == 1) {
				    		List<String> list = firstHopRecords.get(target);
				    		if (list==null) {
				    			list = new ArrayList<>();
				    		}
				    		list.add(record);
				    		firstHopRecords.put(target, list);
				    		
				    	} else if (hop == 2) {
				    		List<String> list = secondHopRecords.get(target);
				    		if (list==null) {
				    			list = new ArrayList<>();
				    		}
				    		list.add(record);
				    		secondHopRecords.put(target, list);
				    	} else {
				    		// A hop of 0, where neither count pattern matches, is kept only as an
				    		// error record.
				    		errorRecords.add(record);
				    	}
				    }
				}
				} finally {
					iterator.close();
				}
			} catch (IOException io) {
				io.printStackTrace();
				logger.error("Error opening insights file:"+io.toString());
			}
	    }
	    
	    logger.info("scanning records...done");
	    
	    logger.info("Writing error records...");
	    FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_errors.csv"), errorRecords);
	    errorRecords = null;
	    
	    logger.info("Writing first hop records...");
	    List<String> hopRecords = new ArrayList<String>();
	    
	    for (Long key : firstHopRecords.keySet()) {
	    	for (String r : firstHopRecords.get(key)) {
	    		hopRecords.add(r);
	    	}
	    }
	    FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_1_hop.csv"), hopRecords);
	    
	    logger.info("Writing second hop records...");
	    hopRecords = new ArrayList<String>();
	    
	    for (Long key : secondHopRecords.keySet()) {
	    	for (String r : secondHopRecords.get(key)) {
	    		hopRecords.add(r);
	    	}
	    }
	    FileUtils.writeLines(new File(DATA_FOLDER+"/rba_score_2_hop.csv"), hopRecords);
	    
	    logger.info("Computing scores...");
	    
	    Map<Long, Float> firstHopScore = new HashMap<Long, Float>();
	    Map<Long, Float> secondHopScore = new HashMap<Long, Float>();
	    
	    Map<Long, List<String>> firstHopPath = new HashMap<Long, List<String>>();
	    Map<Long, List<String>> secondHopPath = new HashMap<Long, List<String>>();
	    
	    Map<Long, List<Long>> firstHopSAR = new HashMap<Long, List<Long>>();
	    Map<Long, List<Long>> secondHopSAR = new HashMap<Long, List<Long>>();
	    
	    float ind_max = 0;
	    float org_max = 0;
	    
	    logger.info("Computing scores - first hop...");
	    for (Long key : firstHopRecords.keySet()) {
	    	for (String record : firstHopRecords.get(key)) {
	    		String tokens[] = record.split(":");
	    		// tokens[1] is the SAR id at the root of the path; one entry is added per path, so
	    		// a SAR reached by two paths is listed twice.
	    		Long sar = Long.parseLong(tokens[1]);
	    		List<Long> sars = firstHopSAR.get(key);
	    		if (sars == null) {
	    			sars = new ArrayList<>(); 
	    		}
	    		sars.add(sar);
	    		firstHopSAR.put(key,sars);
	    		
	    		String path = getPath(tokens);
	    		List<String> paths = firstHopPath.get(key);
	    		if (paths ==null) {
	    			paths = new ArrayList<>();
	    		}
	    		paths.add(path);
	    		firstHopPath.put(key, paths);
	    		
	    		// Path scores add up: two paths with products 0.2 and 0.3 give the target 0.5.
	    		float score = getScore(tokens);
	    		Float existingScore = firstHopScore.get(key);
	    		if (existingScore==null) {
	    			existingScore = 0F;
	    		}
	    		score = score + existingScore;
	    		firstHopScore.put(key, score);
	    		
	    	}
	    }
	    logger.info("Computing scores - first hop...done");
	    
	    logger.info("Computing scores - second hop...");
	    for (Long key : secondHopRecords.keySet()) {
	    	for (String record : secondHopRecords.get(key)) {
	    		String tokens[] = record.split(":");
	    		Long sar = Long.parseLong(tokens[1]);
	    		List<Long> sars = secondHopSAR.get(key);
	    		if (sars == null) {
	    			sars = new ArrayList<>(); 
	    		}
	    		sars.add(sar);
	    		secondHopSAR.put(key,sars);
	    		
	    		String path = getPath(tokens);
	    		List<String> paths = secondHopPath.get(key);
	    		if (paths ==null) {
	    			paths = new ArrayList<String>();
	    		}
	    		paths.add(path);
	    		secondHopPath.put(key, paths);
	    		
	    		float score = getScore(tokens);
	    		Float existingScore = secondHopScore.get(key);
	    		if (existingScore==null) {
	    			existingScore = 0F;
	    		}
	    		score = score + existingScore;
	    		secondHopScore.put(key, score);
	    		
	    	}
	    }
	    logger.info("Computing scores - second hop...done");
	    
	    //scale scores
	    logger.info("Normalize scores ...");
	    for(Long key : firstHopScore.keySet()) {
	    	String partyType = partyTypeMap.get(key);
	    	Float score = firstHopScore.get(key);
	    	
	    	// Any party type other than Individual, including a missing one, is measured against
	    	// org_max.
	    	if ("Individual".contentEquals(partyType)) {
	    		if (score > ind_max) {
	    			ind_max = score;
	    		}
	    	} else {
	    		if (score > org_max) {
	    			org_max = score;
	    		}
	    	}
	    }
	    
	    logger.info("first hop: ind max="+ind_max+" org_max="+org_max);
	    
	    for(Long key : firstHopScore.keySet()) {
	    	String partyType = partyTypeMap.get(key);
	    	Float score = firstHopScore.get(key);
	    	Float maxScore = 0F;
	    	if ("Individual".contentEquals(partyType)) {
	    		maxScore = ind_max;
	    	} else {
	    		maxScore = org_max;
	    	}
	    	// An Individual with sum 0.5 and ind_max 2.0 scores 0.25; the top party of each type
	    	// scores 1.
	    	score = score / maxScore;
	    	firstHopScore.put(key, score);
	    	
	    }
	    
	    
	    ind_max = 0F;
	    org_max = 0F;
	    for(Long key : secondHopScore.keySet()) {
	    	String partyType = partyTypeMap.get(key);
	    	Float score = secondHopScore.get(key);
	    	
	    	if ("Individual".contentEquals(partyType)) {
	    		if (score > ind_max) {
	    			ind_max = score;
	    		}
	    	} else {
	    		if (score > org_max) {
	    			org_max = score;
	    		}
	    	}
	    }
	    logger.info("second hop: ind max="+ind_max+" org_max="+org_max);
	    
	    for(Long key : secondHopScore.keySet()) {
	    	String partyType = partyTypeMap.get(key);
	    	Float score = secondHopScore.get(key);
	    	Float maxScore = 0F;
	    	if ("Individual".contentEquals(partyType)) {
	    		maxScore = ind_max;
	    	} else {
	    		maxScore = org_max;
	    	}
	    	score = score / maxScore;
	    	secondHopScore.put(key, score);
	    	
	    }
	    logger.info("Normalize scores ...done");
	    
	    Map<Long, Boolean> sarMap = new HashMap<Long, Boolean>();
	    for (Long id : sarNodes) {
	    	sarMap.put(id, true);
	    }
	    
	    
	    logger.info("compute association score...");
	    Map<Long, Float> associationScore = new HashMap<Long, Float>();
	    
	    ind_max = 0;
	    org_max = 0;
	    
	    for (Long key : partyTypeMap.keySet()) {
	    	float _1_HopScore = 0;
	    	float _2_HopScore = 0;
	    	// SAR parties skip the blend and are stored as exactly 1.
	    	if (sarMap.get(key)==null) {
	    		
		    	if (firstHopScore.get(key) !=null) {
		    		_1_HopScore = firstHopScore.get(key);
		    	}
		    	
		    	if (secondHopScore.get(key) !=null) {
		    		_2_HopScore = secondHopScore.get(key);
		    	}
		    	
		    	// With DAMPING_FACTOR 0.8, hop1 0.6 and hop2 0.5 give 0.6 + 0.4 = 1.0; a party
		    	// with no paths gets 0.
		    	float riskScore = _1_HopScore + DAMPING_FACTOR*_2_HopScore;
		    	String partyType = partyTypeMap.get(key);
		    	if ("Individual".contentEquals(partyType)) {
		    		if (riskScore > ind_max) {
		    			ind_max = riskScore;
		    		}
		    	} else {
		    		if (riskScore > org_max) {
		    			org_max = riskScore;
		    		}
		    	}
		    	associationScore.put(key, riskScore);
	    	} else {
	    		associationScore.put(key, 1F);
	    	}
	    }
	    
	    //normalize association scores
	    for(Long key : associationScore.keySet()) {
	    	
	    	if (sarMap.get(key)==null) {
	    		String partyType = partyTypeMap.get(key);
		    	Float score = associationScore.get(key);
		    	Float maxScore = 0F;
		    	
		    	if ("Individual".contentEquals(partyType)) {
		    		maxScore = ind_max;
		    	} else {
		    		maxScore = org_max;
		    	}
		    	// If every non-SAR party of that type scored 0, the max stays 0 and the division
		    	// is skipped.
		    	if (maxScore > 0) {
		    		score = score / maxScore;
		    	}
		    	// 1.0 against a max of 2.0 becomes 0.5, then 0.49; the top non-SAR party lands at
		    	// 0.99, below the SAR parties' 1.
		    	score = score - 0.01F;
		    	associationScore.put(key, score);
	    	}
	    }
	    logger.info("compute association score...done");
	    
	    //[PARTY ID]:[SCORE]:[PATHS SEPARATED BY ~]
	    List<String> rba_output = new ArrayList<>();
	    for (Long key : associationScore.keySet()) {
	    	float score = associationScore.get(key);
	    	
	    	// Scores of exactly 0 or exactly 1 are written without paths, and only SAR parties
	    	// hold exactly 1; other lines carry the one-hop then two-hop edge-id paths joined by
	    	// ~.
	    	if (score==0F) {
	    		rba_output.add(key+":"+0F);
	    	} else if (score==1F) {
	    		rba_output.add(key+":"+score);
	    	} else {
	    		String _1Path = "";
	    		if (firstHopPath.get(key) != null) {
	    			for (String path : firstHopPath.get(key)) {
		    			if ("".contentEquals(_1Path)) {
		    				_1Path = path+"";
		    			} else {
		    				_1Path = _1Path + "~" + path;
		    			}
		    		}
	    		}
	    		
	    		String _2Path = "";
	    		if (secondHopPath.get(key) != null) {
	    			for (String path : secondHopPath.get(key)) {
		    			if ("".contentEquals(_2Path)) {
		    				_2Path = path+"";
		    			} else {
		    				_2Path = _2Path + "~" + path;
		    			}
		    		}
	    		}
	    		
	    		String fullPath = "";
	    		if (_1Path.length() >0 && _2Path.length() >0) {
	    			fullPath = _1Path + "~" + _2Path;
	    		} else if (_1Path.length() >0){
	    			fullPath = _1Path ;
	    		} else if (_2Path.length() >0){
	    			fullPath = _2Path;
	    		}
	    		rba_output.add(key+":"+score+":"+fullPath);
	    	}
    	}
	    
	    // Vertex properties are written before the CSVs; persistResults blocks until its workers
	    // finish.
	    persistResults(rba_output);
	    
	    logger.info("writing association score output");
	    FileUtils.writeLines(new File(DATA_FOLDER+"/rba_association_score.csv"), rba_output);
	    logger.info("Computing scores...done");
	    	    
	    logger.info("writing sars...");
	    write2File(firstHopSAR, "rba_score_1_hop_sar.csv");
	    write2File(secondHopSAR, "rba_score_2_hop_sar.csv");
	    
	    logger.info("writing hop level scores");
	    writeScore2File(firstHopScore, "rba_score_1_hop_score.csv");
	    writeScore2File(secondHopScore, "rba_score_2_hop_score.csv");
	    
	    logger.info("writing paths");
	    writePath2File(firstHopPath,"rba_score_1_hop_path.csv");
	    writePath2File(secondHopPath,"rba_score_2_hop_path.csv");
	    
		}catch(Exception e) {
			e.printStackTrace();
			logger.error("Error running computeScoresFromInsights2: "+e);
		}
	}
	
	
	/**
	 * Result lines gathered for the next persist batch; persistBatch hands the set to a worker and
	 * replaces it, and identical lines are stored once.
	 */
	private static Set<String> records      = new HashSet<>();
	/** Store the association score and path of the queued records on their vertices
	 * 
	 * @param batchId batch number used for progress logging
	 */
    private static void persistBatch(int batchId) {
    	Set<String> newRecords = records;
    	records = new HashSet<String>();
    	pool.execute(
    		() -> {
    			try {
    				// Each line is id:score[:paths]; the vertex is looked up by id and the
    				// properties set. An exception on any line ends this batch's loop before the
    				// commit, and the error is logged.
    				for (String record : newRecords) {
    					String tokens[] = record.split(":");
    					long id = Long.parseLong(tokens[0]);
    					float score = Float.parseFloat(tokens[1]);
    					Vertex v = fciGraph.vertices(id).next();
    					v.property("association_score",score);
    					if (tokens.length > 2) {
    						v.property("PATH2SAR",tokens[2]);
    					}
    				}
		 			// Commits this worker thread's transaction so the batch's property writes are
		 			// stored.
		 			fciGraph.tx().commit();
    			} catch(Exception e) {
    				logger.info("Error saving results..."+e);
    				e.printStackTrace();
    			}
    			logger.info("Save results progress ..."+batchId + " completed");
    		}
    	);
    	
   	}

	
	/** Persist algorithm results
	 * 
	 * @param recordList
	 */
	private static void persistResults(List<String> recordList) {
		
		// Uses the same batching as findRiskyNodes: BATCH_SIZE lines per task, a drained pool
		// every POOL_SIZE lines, a final batch with the remainder, then a wait for all workers.
		logger.info("persist results..");
		pool = Executors.newFixedThreadPool(NUM_THREADS);
		
		
		int count = 0;
		int batchId=0;
		
		for (String record : recordList) {
			records.add(record);
			count++;
			if (count % BATCH_SIZE == 0) {
				batchId++;
				persistBatch(batchId);
				if ((count% POOL_SIZE == 0)) {
					logger.info("reinitialize workers");
					pool.shutdown();
					try {
						pool.awaitTermination(24*60, TimeUnit.MINUTES);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pool = Executors.newFixedThreadPool(NUM_THREADS);
					logger.info("reinitialize workers...done");	
				}
			}
		}
		
		batchId++;
		persistBatch(batchId);
		
		logger.info("reinitialize workers");
		pool.shutdown();
		try {
			pool.awaitTermination(24*60, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("persist results..done");
	}
	
	/**
	 * Writes one line per party as key:comma-joined SAR ids, overwriting the file.
	 */
	private static void write2File(Map<Long, List<Long>> records,String fileName) {
		List<String> writeRecords = new ArrayList<>();
		for (Long key : records.keySet()) {
			String writeRecord = "";
			for (Long id : records.get(key)) {
				if ("".contentEquals(writeRecord)) {
					writeRecord = id+"";
				} else {
					writeRecord = writeRecord + "," + id;
				}
			}
			writeRecords.add(key+":"+writeRecord);
		}
		try {
			FileUtils.writeLines(new File(DATA_FOLDER+"/"+fileName), writeRecords);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one line per party as key:paths, with the paths joined by ~, overwriting the file.
	 */
	private static void writePath2File(Map<Long, List<String>> records,String fileName) {
		List<String> writeRecords = new ArrayList<>();
		for (Long key : records.keySet()) {
			String writeRecord = "";
			for (String path : records.get(key)) {
				if ("".contentEquals(writeRecord)) {
					writeRecord = path+"";
				} else {
					writeRecord = writeRecord + "~" + path;
				}
			}
			writeRecords.add(key+":"+writeRecord);
		}
		try {
			FileUtils.writeLines(new File(DATA_FOLDER+"/"+fileName), writeRecords);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes key:score for each entry of a hop score map, overwriting the file.
	 */
	private static void writeScore2File(Map<Long, Float> records,String fileName) {
		List<String> writeRecords = new ArrayList<>();
		for (Long key : records.keySet()) {
			writeRecords.add(key+":"+records.get(key));
		}
		try {
			FileUtils.writeLines(new File(DATA_FOLDER+"/"+fileName), writeRecords);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Expects the graph config path, then the algorithm properties path. The graph opens first
	 * because it needs only FCI_GRAPH_CONFIG, while init needs DATA_FOLDER from the properties.
	 * The three stages run in sequence, and the graph is closed in finally whenever it was opened.
	 */
	public static void main(String args[]) {
		try {
			hdp_logger.setLevel(Level.WARN);
			logger.setLevel(Level.INFO);
	    	 
			 // Fewer than two arguments throw here, before the graph opens, so the finally block
			 // has nothing to close.
			 FCI_GRAPH_CONFIG = args[0];
			 CONFIG_FILE = args[1];
			 long startTime = System.currentTimeMillis();
			 long localStartTime = System.currentTimeMillis();
			 openGraph();
			 initializeConfig();
			 init();
			 runFindRiskyNodes();
			 long localEndTime = System.currentTimeMillis();
			 logger.info("Time to complete runFindRiskyNodes="+TimeUnit.MILLISECONDS.toMinutes(localEndTime-localStartTime) +" minutes");
			 
			 localStartTime = System.currentTimeMillis();
			 computeScores();
			 localEndTime = System.currentTimeMillis();
			 logger.info("Time to complete computeScores="+TimeUnit.MILLISECONDS.toMinutes(localEndTime-localStartTime) + " minutes");
			 
			 localStartTime = System.currentTimeMillis();
			 computeScoresFromInsights();
			 localEndTime = System.currentTimeMillis();
			 logger.info("Time to complete computeScoresFromInsights="+TimeUnit.MILLISECONDS.toMinutes(localEndTime-localStartTime) + " minutes");
			 
			 long endTime = System.currentTimeMillis();
			 logger.info("Total time to run = " + TimeUnit.MILLISECONDS.toMinutes(endTime-startTime) + " minutes");
		} catch (Exception e) {
			logger.error("Error running risk by association -"+e);
		} finally {
			if (fciGraph != null) {
				closeGraph();
			}
		}
	}
}
