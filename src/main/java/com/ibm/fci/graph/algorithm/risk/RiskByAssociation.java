/*
 * Scores party vertices in a JanusGraph by how closely they connect to parties flagged with risk
 * indicators, by passing messages outward from those parties. Seed candidates come from CSV
 * vertex-map files and are split across rounds. Each seed sends a message along every edge into
 * the shared MessageBox singleton. The message loop then moves pending messages into a second
 * buffer and forwards them across non-"transaction" edges, archiving them at vertices whose type
 * matches the message target, until an iteration leaves nothing pending. computeScore sums, per
 * vertex, the lowest score from each risk source over one- and two-hop paths, damps the two-hop
 * part, normalizes retail and corporate parties separately and writes association_score and
 * PATH2SAR back to the graph; all state is static and shared by batch tasks on fixed thread pools
 * that are drained before each phase goes on.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;
import com.ibm.fci.graph.algorithm.GraphUtil;
import com.ibm.fci.graph.algorithm.IFCIGraphAlgorithm;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.slf4j.LoggerFactory;

/**
 * Every field and method is static except setLogLevel, initializeConfig and runAlgorithm, so
 * separate instances share all state.
 */
public class RiskByAssociation implements IFCIGraphAlgorithm{

	/**
	 * main lowers this root logger to ERROR; the class logger below gets its level separately,
	 * from configuration.
	 */
	private static Logger root_logger = (Logger) LoggerFactory.getLogger("ROOT");

	private static Logger logger = (Logger) LoggerFactory.getLogger(RiskByAssociation.class.getName());

	/**
	 * Shared by every worker task; set either by openGraph from main or by runAlgorithm from the
	 * graph it is given.
	 */
	private static JanusGraph inMemoryGraph;
	private static GraphTraversalSource inMemoryGTraversal;
	private static final String ASSOCIATION_SCORE = "association_score";

	private static final String WEIGHT = "weight";

	/**
	 * Starting values only; initializeConfig overwrites them from configuration with its own
	 * defaults, for example BATCH_SIZE 50000 and NUM_THREADS 16.
	 */
	private static int NUM_ROUNDS = 1;
	private static int POOL_SIZE  = 50000;
	private static  int BATCH_SIZE = 100;
	private static int NUM_THREADS = 8;
	private static float DAMPING_FACTOR = 0.8f;
	private static float DEFAULT_WEIGHT = 1.0f;

	/**
	 * Vertex property compared with DEFAULT_PARTY_TYPE to tell retail from corporate parties; a
	 * vertex without it counts as retail.
	 */
	private static String PARTY_TYPE_INDICATOR;
	private static String DEFAULT_PARTY_TYPE = "individual";
	/**
	 * Boolean vertex property names; a vertex is a risk seed if any one of them is true.
	 */
	private static List<String> RISK_INDICATORS = new ArrayList<String>();
	private static String DEFAULT_RISK_INDICATORS = "sar";

	/**
	 * Vertex-map files are read as DATA_FOLDER + "/" + VERTEXMAP_FILE_PREFIX + i + ".csv" for i
	 * from 1 to NUM_FILES.
	 */
	private static String DATA_FOLDER;
	private static String VERTEXMAP_FILE_PREFIX;
	private static int NUM_FILES;


	/**
	 * pool runs seeding and persistence tasks, messagepool runs forwarding tasks; both are shut
	 * down and replaced between phases, and the ones built at class load use the initial
	 * NUM_THREADS of 8.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(NUM_THREADS);
	private static ExecutorService messagepool = Executors.newFixedThreadPool(NUM_THREADS);

	/**
	 * Batch buffers filled on the calling thread; executeBatch, executeFwdBatch and persistResult
	 * hand the current set to their task and put a new set in the field, so each task owns the set
	 * it received.
	 */
	private static Set<Long> vertices = new HashSet<Long>();
	private static Set<Long> forward = new HashSet<Long>();
	private static Set<Long> toSave = new HashSet<Long>();
	/**
	 * riskyNode counts seeds that sent messages in the current round and is reset after it;
	 * messageCount is replaced at each message iteration.
	 */
	private static AtomicInteger riskyNode = new AtomicInteger();
	private static AtomicInteger messageCount = new AtomicInteger();
	/**
	 * Filled by computeScore before any persistence task starts: finalScore holds a score per
	 * archived vertex and path2SARs the edge-id paths of its counted messages.
	 */
	private static Map<Long, Float> finalScore = new HashMap<Long, Float>();
	private static Map<Long, List<List<String>>> path2SARs = new HashMap<Long, List<List<String>>>();
	/**
	 * Written concurrently by seeding tasks; isRetailParty fills in any vertex not seen there.
	 */
	private static Map<Long, Boolean> partyTypeMap = new ConcurrentHashMap<Long,Boolean>();
	/**
	 * partyIds lists every party in the CSV files and decides which vertices are persisted;
	 * riskypartyIds holds the current round's seeds; both are cleared at the start of each round.
	 */
	private static List<Long> riskypartyIds = new ArrayList<Long>();
	private static List<Long> partyIds = new ArrayList<Long>();

	/**
	 * Creates the output keys if absent, a single-valued Float association_score and String
	 * PATH2SAR, and commits before anything writes them.
	 */
	private static void defineSchema() {
		JanusGraphManagement mgmt = inMemoryGraph.openManagement();
		if (!mgmt.containsPropertyKey("association_score")) {
			mgmt.makePropertyKey("association_score").dataType(Float.class).cardinality(Cardinality.SINGLE).make();
		}
		if (!mgmt.containsPropertyKey("PATH2SAR")) {
			mgmt.makePropertyKey("PATH2SAR").dataType(String.class).cardinality(Cardinality.SINGLE).make();
		}
		mgmt.commit();
	}


	/**
	 * Returns the endpoint of e that is not v: if v is the in-vertex the out-vertex id comes back,
	 * otherwise the in-vertex id, so a self-loop returns v's own id.
	 */
	private static long getReceiverId(Vertex v, Edge e) {
		long id = (long)v.id();
		long sourceId = (long)e.inVertex().id();
		long targetId = (long)e.outVertex().id();
		if (sourceId == id) {
			return targetId;
		}
		return sourceId;
	}

	/**
	 * Same endpoint choice as getReceiverId, returning that vertex's label instead of its id.
	 */
	private static String getReceiverType(Vertex v, Edge e) {
		long id = (long)v.id();
		long sourceId = (long)e.inVertex().id();
		if (sourceId == id) {
			return e.outVertex().label();
		}
		return e.inVertex().label();
	}

	private static String getSenderType(Vertex v) {
		return v.label();
	}

	/**
	 * Starts a message at a seed for one edge: the receiver is marked visited, the edge id begins
	 * the edge-id path and the flow path starts with the receiver's label alone, so a
	 * seed-to-account edge gives "account"; it lands in the receiver's pending inbox for the first
	 * forwarding iteration.
	 */
	private static void sendMessage(Vertex v, Edge e) {
		long senderId = GraphUtil.getNativeId(v);
		long receiverId = getReceiverId(v, e);
		String senderType = getSenderType(v);
		String receiverType = getReceiverType(v, e);
		int numHops = 2;
		Message m = createMessage(senderId, receiverId, senderType, receiverType, numHops);
		// The starting score is the edge weight: 0.5 for weight 0.5, and 1.0 when the edge has no
		// weight property.
		float weight = e.<Float>property(WEIGHT).orElse(DEFAULT_WEIGHT);
		float score = 1.0f * weight;
		m.getRiskFlowPathId().put(receiverId, true);
		m.getPath2SAR().add(e.id().toString());
		m.setRiskFlowPath(receiverType);
		m.setRiskScore(score);
		MessageBox box = MessageBox.getInstance();
		box.add2MessageBox(receiverId, m);
	}

	/**
	 * True when the party-type property equals DEFAULT_PARTY_TYPE; a missing property falls back
	 * to that value and so counts as retail.
	 */
	private static boolean isRetail(Vertex v) {
		return DEFAULT_PARTY_TYPE.contentEquals(v.<String>property(PARTY_TYPE_INDICATOR).orElse(DEFAULT_PARTY_TYPE));
	}

	/**
	 * Uses the flag cached during seeding, otherwise loads the vertex once and caches its flag.
	 */
	private static boolean isRetailParty(long id) {
		return partyTypeMap.computeIfAbsent(id, k -> isRetail(inMemoryGTraversal.V(k).next()));
	}

	/**
	 * Stops at the first indicator that is true; an exception while reading one is logged at debug
	 * level and that indicator counts as unset.
	 */
	private static boolean isRisky(Vertex v) {
		boolean risky = false;


		for (String indicator:RISK_INDICATORS) {
			//Check to see if any of the risk indicators are set to true
			try {
				boolean value = v.<Boolean>property(indicator).orElse(false);
				if (value) {
					risky = true;
					break;
				}
			} catch (Exception e) {
				logger.debug("Error Retrieving risk indicator "+indicator);
			}
		}

		return risky;

	}

	/**
	 * Returns true as soon as any pending inbox holds a message; readInBox empties the pending box
	 * first, so true means forwarding produced work for another iteration.
	 */
	private static boolean checkMessages2Process() {
		boolean flag = false;
		MessageBox box = MessageBox.getInstance();
		for (long key:box.getMessageBox().keySet()) {
			for (Message m:box.getMessageBox(key)) {
				flag = true;
				break;
			}
			if (flag) break;
		}
		return flag;
	}

	/**
	 * Sums the sizes of all archive inboxes and logs the total; errors are logged rather than
	 * thrown so the message loop goes on.
	 */
	private static void printArchiveMessages(int iteration) {
		try {
			int totalMessages = 0;
			MessageBox box = MessageBox.getInstance();
			for (long key:box.getArchiveMessageBox().keySet()) {
				totalMessages = totalMessages + box.getArchiveMessageBox(key).size();
			}

			logger.info("No of archive messages = "+totalMessages);
		}catch(Exception e) {
			logger.error("Error processing archive messages"+e.toString());
		}
	}


	/**
	 * Codes the sender label as 0 for "party" and 1 for anything else and passes that one code as
	 * both type arguments of the new Message.
	 */
	private static Message createMessage(long senderId, long receiverId, String senderType, String receiverType, int maxHops) {
		int senderTypeId = senderType.contentEquals("party")?0:1;
		return new Message(senderId, senderTypeId, senderTypeId);
	}


	/**
	 * True when the label's code equals id (party 0, account 1); any other label gives false,
	 * which makes the forwarding loops forward without archiving.
	 */
	private static boolean check4Label(String label, int id) {
		if ("party".contentEquals(label)) {
			return id==0;
		} else if("account".contentEquals(label)) {
			return id==1;
		}
		return false;
	}

	/**
	 * One message-passing iteration with two buffers: every pending message is tagged with its
	 * owner and moved into the new-message box, the pending box is emptied, and batches then read
	 * from the new box while forwardMessage writes into the pending box, which becomes the next
	 * iteration's input.
	 */
	private static void readInBox() {

		// A fresh pool is needed because the end of the previous iteration shut the old one down.
		messagepool = Executors.newFixedThreadPool(NUM_THREADS);
		int num2process = 0;
		MessageBox box = MessageBox.getInstance();
		int numVertices2Process = box.getMessageBoxSize();
		logger.info("No of vertex impacted = "+numVertices2Process);

		// Cleared first so the previous iteration's messages are not forwarded a second time.
		box.clearNewMessageBox();
		for (long key:box.getMessageBox().keySet()) {
			Set<Message> messages = box.getMessageBox(key);
			num2process = num2process + messages.size();
			for (Message m:messages) {
				m.setOwner(key);
				box.add2NewMessageBox(key, m);
			}
			box.clearMessageBox(key);
		}
		box.clearMessageBox();
		logger.info("Post copy - No of vertex impacted = "+box.getNewMessageBoxSize());
		logger.info("Post copy - No of vertex impacted = "+numVertices2Process);
		logger.info("No of messages to process = "+num2process);

		logger.info("no of batches="+numVertices2Process/BATCH_SIZE);

		messageCount = new AtomicInteger();

		int splitSize = 0;
		splitSize = numVertices2Process/8/2;
		if (splitSize == 0) splitSize = numVertices2Process;

			int batchId = 0;
			int count = 0;
			// Owners go out in batches of BATCH_SIZE, and after every POOL_SIZE owners the pool is
			// drained and replaced; with 100 and 50000, batches leave at counts 100, 200 and so
			// on, and the drain happens at 50000.
			for (long key:box.getNewMessageBox().keySet()) {

				count++;
				forward.add(key);

				if (count%BATCH_SIZE == 0) {
					batchId++;
					executeFwdBatch(batchId);
					if (count%POOL_SIZE == 0) {
						logger.info("reinitialize workers");
						messagepool.shutdown();
						try {
							messagepool.awaitTermination(1440, TimeUnit.MINUTES);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						messagepool = Executors.newFixedThreadPool(NUM_THREADS);
						logger.info("reinitialize workers...done");
					}
				}
			}
			//execute remaining batches
			batchId++;
			// Sends the leftover owners, an empty set when the count was a multiple of BATCH_SIZE.
			executeFwdBatch(batchId);

		// Waiting here finishes every forward before checkMessages2Process looks at the pending
		// box.
		messagepool.shutdown();
		try {
			messagepool.awaitTermination(1440, TimeUnit.MINUTES);

		} catch (InterruptedException e) {
			e.printStackTrace();
			logger.error("Error waiting for threads to join..."+e.toString());
		}
	}

	/**
	 * Rejects a flow path with more than two party labels or four or more account labels; other
	 * labels are not counted, so "account,party,account,party,party" fails on its three parties.
	 */
	private static boolean isPathValid(Message m) {
		boolean valid = true;
		String path = m.getRiskFlowPath();
		String[] tokens = path.split(",");

		int pCount = 0;
		int aCount = 0;
		for (String t:tokens) {
			if ("party".contentEquals(t)) {
				pCount++;
			} else if ("account".contentEquals(t)) {
				aCount++;
			}
		}

		if (pCount > 2) valid = false;
		else if (aCount >= 4) valid = false;

		return valid;

	}

	/**
	 * Decides whether an archived message goes on: it stops once the path has two party labels or
	 * more than three accounts, so "account,party" is forwarded and "account,party,account,party"
	 * is not.
	 */
	private static boolean fwdRequired(Message m) {
		boolean required = true;
		String path = m.getRiskFlowPath();
		String[] tokens = path.split(",");

		int pCount = 0;
		int aCount = 0;
		for (String t:tokens) {
			if ("party".contentEquals(t)) {
				pCount++;
			} else if ("account".contentEquals(t)) {
				aCount++;
			}
		}

		if (pCount >= 2) required = false;
		else if (aCount > 3) required = false;

		return required;

	}

	/**
	 * Works on a copy so the original, shared by every edge of the vertex, stays unchanged; the
	 * copy is dropped when the receiver is its risk source or already on its path, otherwise it
	 * gets the receiver's label, visited mark and edge id and a score multiplied by the edge
	 * weight (0.5 over weight 0.4 gives 0.2), and it is posted only if isPathValid.
	 */
	private static void forwardMessage(Vertex v, Edge e, Message m) {
		float weight = e.<Float>property(WEIGHT).orElse(DEFAULT_WEIGHT);
		Message m2 = new Message(m.getRiskSourceId(), m.getRiskSource(), m.getTargetType());
		m2.setRiskScore(m.getRiskScore());
		m2.setRiskFlowPath(m.getRiskFlowPath());
		m2.getPath2SAR().addAll(m.getPath2SAR());
		for (Long id:m.getRiskFlowPathId().keySet()) {
			m2.getRiskFlowPathId().put(id, true);
		}
		long receiverId = getReceiverId(v, e);
		String label = getReceiverType(v, e);
		if (receiverId == m.getRiskSourceId()) {
			return;
		}
		if (m2.getRiskFlowPathId().get(receiverId) == null) {
			m2.setRiskFlowPath(m2.getRiskFlowPath()+","+label);
			m2.getRiskFlowPathId().put(receiverId, true);
			m2.getPath2SAR().add(e.id().toString());
			m2.setRiskScore(weight*m.getRiskScore());
			if (isPathValid(m2))
				MessageBox.getInstance().add2MessageBox(receiverId,m2);
		}
	}

	/**
	 * Applies to one vertex the same archive-and-forward rule that executeFwdBatch applies to each
	 * id of its batch.
	 */
	private static void forwardBatch(Vertex v, Set<Message> fwdmessages) {
		MessageBox box = MessageBox.getInstance();
		v.edges(Direction.BOTH).forEachRemaining(e-> {
			//edge type should match with the edge type in Fraud Graph
			if (!e.label().contentEquals("transaction")) {
				for (Message m:fwdmessages) {
					if (check4Label(v.label(),m.getTargetType())) {
						box.add2ArchiveMessageBox((long)v.id(), m);
						if (fwdRequired(m)) {
							forwardMessage(v, e, m);
						}
					}
					else forwardMessage(v, e, m);

				}
			}
		});

	}

	/**
	 * Opens the graph from a JanusGraph configuration file path and builds the shared traversal
	 * source.
	 */
	private static void openGraph(String confPath) {
		inMemoryGraph = JanusGraphFactory.open(confPath);
		inMemoryGTraversal =inMemoryGraph.traversal();
	}

	/**
	 * Submits a task that loads each owner vertex in one read-only transaction and walks its
	 * non-"transaction" edges; an error for one vertex is logged and the loop moves to the next,
	 * and the transaction is rolled back at the end.
	 */
	private static void executeFwdBatch(int batchId) {
		Set<Long> newforward = forward;
		forward = new HashSet<Long>();

		messagepool.submit(() -> {
			try {
				MessageBox box = MessageBox.getInstance();
				int numMessages = 0;

				JanusGraphTransaction tx = inMemoryGraph.buildTransaction().readOnly().start();
				AtomicInteger pcount = new AtomicInteger();
				for (long id:newforward) {
					try {
						pcount.incrementAndGet();
						Set<Message> messages = box.getNewMessageBox().get(id);
						numMessages = numMessages + messages.size();
						logger.debug(batchId+":"+pcount.get()+" -Forwarding for "+id+" : #messages="+messages.size());

							Vertex ver = tx.vertices(id).next();
							ver.edges(Direction.BOTH).forEachRemaining(e2-> {
								//edge type should match with the edge type in Fraud Graph

								if (!e2.label().contentEquals("transaction")) {
									Vertex in = e2.inVertex();
									Vertex out = e2.outVertex();
									long v1 = (Long)in.id();
									long v2 = (Long)out.id();
									// The endpoint whose id equals the owner is the current vertex
									// v; v2, the other end, is used here only in log output.
									Vertex v = null;
									if (v1 == id) {
										v = in;
										v2 = (Long)out.id();
									} else {
										v = out;
										v2 = (Long)in.id();
									}
									logger.debug(batchId+":"+pcount.get()+" -Forwarding for "+id+" to "+v2);
									for (Message m:messages) {
										// A message whose target type matches the vertex is
										// archived there and forwarded only if fwdRequired; any
										// other message is forwarded without archiving, and the
										// archive call repeats once per qualifying edge.
										if (check4Label(v.label(),m.getTargetType())) {
											box.add2ArchiveMessageBox((long)v.id(), m);
											if (fwdRequired(m))
												forwardMessage(v, e2, m);
										}
										else forwardMessage(v, e2, m);
									}
								}
							});

					} catch (Exception e1) {
						e1.printStackTrace();
						logger.error("Error forwarding message for "+newforward);
					}

				}

				logger.info("Progress on processing message..."+batchId+" completed by sending "+numMessages+" messages");
				tx.rollback();
			}catch(Exception e){
				e.printStackTrace();
				logger.error("Error in execute forwarding..."+e);
			}

		});
	}


	/**
	 * Seeding task: records each vertex's retail flag and, when any risk indicator is true, counts
	 * it and sends a message over every edge of any label, in both directions.
	 */
	private static void executeBatch(int batchId) {
		Set<Long> newVertices = vertices;
		vertices = new HashSet<Long>();
		pool.submit(() -> {

			for (long vertexId:newVertices) {
				Vertex v = inMemoryGTraversal.V(vertexId).next();

				partyTypeMap.put((long)v.id(), isRetail(v));
				if (isRisky(v)) {
					riskyNode.getAndIncrement();
					v.edges(Direction.BOTH).forEachRemaining(e-> sendMessage(v, e));
				}
			}
			if (batchId%100 == 0)
				logger.info("seed progress..."+batchId+" completed");
		});
	}

	/**
	 * Counts only paths whose last recognized label is "party": one party with at most two
	 * accounts is hop 1, two parties with at most three accounts hop 2, and anything else 0, which
	 * computeScore skips; "account,party" is 1, "account,party,account,party" is 2, "account" is
	 * 0.
	 */
	private static int countHops(Message m) {
		int hop = 0;
		String path = m.getRiskFlowPath();
		String[] tokens = path.split(",");

		int pCount = 0;
		int aCount = 0;
		String lastToken = "";
		for (String t:tokens) {
			if ("party".contentEquals(t)) {
				pCount++;
				lastToken = "party";
			} else if ("account".contentEquals(t)) {
				aCount++;
				lastToken = "account";
			}
		}
		if ("party".contentEquals(lastToken)) {
			//one hop party
			if (pCount == 1 && aCount <= 2)hop = 1;
			else if (pCount == 2 && aCount <= 3) hop = 2;
		}
		return hop;
	}

	/**
	 * Writes one batch in a single transaction committed at the end: risky vertices get 1.0,
	 * scored vertices their finalScore, the rest 0.0. PATH2SAR joins edge ids with "," and paths
	 * with "~", so [[a,b],[c]] gives "a,b~c", and an empty path list gives an empty string.
	 */
	private static void persistResult(int batchId) {
		Set<Long> newVertices = toSave;
		toSave = new HashSet<Long>();
		pool.execute(() -> {
			JanusGraphTransaction tx = inMemoryGraph.newTransaction();
			for (long vId:newVertices) {
				Vertex v = tx.getVertex(vId);
				if (isRisky(v)) {
					v.property(ASSOCIATION_SCORE, 1.0f);
				} else {
					Float s = finalScore.get(vId);
					if (s != null) {
						v.property(ASSOCIATION_SCORE, s);
						String paths = "";
						if (path2SARs.get(vId) != null) {
							for(List<String> path:path2SARs.get(vId)) {
								String localPath = "";
								for (String pathId:path) {
									if ("".contentEquals(localPath)) localPath = pathId+"";
									else localPath = localPath+","+pathId;
								}
								if ("".contentEquals(paths)) paths = localPath;
								else paths = paths+"~"+localPath;
							}
							v.property("PATH2SAR", paths.toString());
						}
					} else {
						v.property(ASSOCIATION_SCORE, 0.0f);
					}
				}
			}
			tx.commit();
			logger.info("persist results progress..."+batchId+" completed");
		});
	}

	/**
	 * Works in three phases: aggregate archived messages per vertex, normalize per party type,
	 * then persist.
	 */
	private static void computeScore() {
		Map<Long, Float> oneHopPartyScore = new HashMap<Long, Float>();
		Map<Long, Float> twoHopPartyScore = new HashMap<Long, Float>();
		logger.info("Computing the scores...");

		MessageBox box = MessageBox.getInstance();
		// For each archived vertex, keeps per risk source the lowest score among its hop-1
		// messages and separately among its hop-2 messages, then sums those minima: source A seen
		// at 0.5 and 0.8 adds 0.5, source B at 1.0 adds 1.0, giving 1.5.
		for (long key:box.getArchiveMessageBox().keySet()) {
			Map<Long, Float> scorePerSAR = new HashMap<Long, Float>();
			Map<Long, Float> scorePerSAR_2 = new HashMap<Long, Float>();
			List<List<String>> paths = new ArrayList<List<String>>();
			for (Message m:box.getArchiveMessageBox(key)) {
				Map<Long, Float> scoreMap = new HashMap<Long, Float>();
				if (countHops(m) == 1) {
					scoreMap = scorePerSAR;
				} else if (countHops(m) == 2) {
					scoreMap = scorePerSAR_2;
				} else continue;
				long sarId = m.getRiskSourceId();
				if (scoreMap.get(sarId) != null) {
					if (scoreMap.get(sarId).floatValue() > m.getRiskScore()) {
						scoreMap.put(sarId, m.getRiskScore());
					}
				} else {
					scoreMap.put(sarId, m.getRiskScore());
				}
				// The edge-id path of every hop-1 or hop-2 message is added to the list already
				// stored for the vertex, if there is one.
				if (path2SARs.get(key) != null) paths = path2SARs.get(key);
				paths.add(m.getPath2SAR());
			}
			float s = 0;
			for (float f:scorePerSAR.values()) {
				s = s+f;
			}
			logger.debug("first hop impact for "+key+": "+scorePerSAR.keySet());
			float s2 = 0;
			for (float f:scorePerSAR_2.values()) {
				s2 = s2+f;
			}
			logger.debug("second hop impact for "+key+": "+scorePerSAR_2.keySet());
			oneHopPartyScore.put(key, s);
			twoHopPartyScore.put(key, s2);
			path2SARs.put(key, paths);
		}
		logger.info("no of entries in the PATH2SAR map="+path2SARs.size());
		logger.debug("------ one hop -----");
		int oneHopImpact = 0;

		//phase - 1 computing combined risk
		for (long key:oneHopPartyScore.keySet()) {
			float s = oneHopPartyScore.get(key);
			logger.debug(key+":"+s);
			if (s > 0) oneHopImpact++;
			finalScore.put(key, s);
		}
		logger.debug("No of risky nodes in first hop = "+oneHopImpact);
		logger.debug("------ two hop -----");
		int twoHopImpact = 0;
		for (long key:twoHopPartyScore.keySet()) {
			logger.debug(key+":"+twoHopPartyScore.get(key));
			float firstHopScore = 0;
			if (finalScore.get(key) != null) {
				firstHopScore = finalScore.get(key);
			}
			// Combined score is the one-hop sum plus DAMPING_FACTOR times the two-hop sum: 1.5 +
			// 0.8 × 2.0 = 3.1.
			float s2 = DAMPING_FACTOR*twoHopPartyScore.get(key);
			float s = firstHopScore+ s2;
			if (s > 0) twoHopImpact++;
			logger.debug(key+":"+firstHopScore+"+ "+DAMPING_FACTOR+"x"+twoHopPartyScore.get(key)+"="+s);
			finalScore.put(key, s);
		}
		logger.debug("No of risky nodes in first hop = "+twoHopImpact);
		logger.debug("------ final score -----");

		//phase - 2 normalizing final score by max score for retail and corporate customers
		float retailMaxScore = 0;
		float corporateMaxScore = 0;
		for (long key:finalScore.keySet()) {
			float s = finalScore.get(key);
			logger.debug(key+":"+s+":"+path2SARs.get(key));

			if (isRetailParty(key)) {
				if (retailMaxScore < s) retailMaxScore = s;
			} else {
				if (corporateMaxScore < s) corporateMaxScore = s;
			}
		}
		logger.info("corporate customer max score="+corporateMaxScore);
		logger.info("retail customer max score="+retailMaxScore);

		logger.debug("------ normalized final score -----");
		int numPartiesImpacted = 0;
		for (long key:finalScore.keySet()) {
			float s = finalScore.get(key);
			if (isRetailParty(key)) {
				// Normalized score is score/max − 0.01, so the top party of a group gets 0.99 and
				// 1.55 against a max of 3.1 gets 0.49; a group max of 0 gives −0.01, and only
				// results strictly between 0 and 1 count as impacted.
				s = (retailMaxScore > 0 ? s/retailMaxScore : 0f)-0.01f;
			} else {
				s = (corporateMaxScore > 0 ? s/corporateMaxScore : 0f)-0.01f;
			}
			finalScore.put(key, s);
			if (s > 0 && s < 1.0f) numPartiesImpacted++;
		}

		logger.info("No of risky parties="+numPartiesImpacted);
		logger.info("Persisting results...");
		//phase - 3 persisting the results in JanusGraph
		toSave = new HashSet<Long>();
		pool = Executors.newFixedThreadPool(NUM_THREADS);
		int batchId = 0;
		for (int i=0;i<partyIds.size();i++) {
			toSave.add(partyIds.get(i));
			if(i%BATCH_SIZE == 0) {
				batchId++;
				persistResult(batchId);
				if (i%POOL_SIZE == 0) {
					logger.info("reinitialize workers");
					pool.shutdown();
					try {
						pool.awaitTermination(1440, TimeUnit.MINUTES);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pool = Executors.newFixedThreadPool(NUM_THREADS);
					logger.info("reinitialize workers...done");
				}
			}
		}
		if (toSave.size() > 0) {
			//execute remaining batches
			batchId++;
			persistResult(batchId);
		}
		// Draining the pool makes every persistence transaction finish before the method returns.
		pool.shutdown();
		try {
			pool.awaitTermination(1440, TimeUnit.MINUTES);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("Persisting results...done");
		logger.info("Computing the scores...done");
	}

	/**
	 * One round: load seeds, send their first messages in parallel, then repeat forwarding
	 * iterations until one leaves nothing pending.
	 */
	private static void computeRiskbyAssociation(int round) {
		long startTime = System.currentTimeMillis();

		logger.info("iteration 0...");
		partyIds.clear();
		riskypartyIds.clear();
		int rcount = 0;
		// Each line is node id, vertex id, flag; only lines whose first field starts with "party"
		// are used, and the third field, parsed as a boolean, marks a seed candidate. A file that
		// fails to read is logged and contributes no records.
		for (int i=1;i<=NUM_FILES;i++) {
			List<String> records = new ArrayList<String>();
			try {
				records = FileUtils.readLines(new File(DATA_FOLDER+"/"+VERTEXMAP_FILE_PREFIX+i+".csv"), "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}

			//loading in-memory
			for (String record:records) {
				String tokens[] = record.split(",");
				String node_id = tokens[0];
				String id = tokens[1];
				if (node_id.startsWith("party")) {
					boolean sar = Boolean.parseBoolean(tokens[2]);
					partyIds.add(Long.parseLong(id));
					if (sar) {
						rcount++;
						//check round number and pick nodes for round
						if (rcount%NUM_ROUNDS == round-1) {
							riskypartyIds.add(Long.parseLong(id));
							if (riskypartyIds.size()%POOL_SIZE == 0) {
								logger.info("loading vertexmap progress..."+partyIds.size());
							}
						}
					}
				}
			}
		}
		// Seeds go out in batches of BATCH_SIZE with the pool drained and replaced every POOL_SIZE
		// ids; the final drain puts every seed message in the inbox before the message loop
		// starts.
		pool = Executors.newFixedThreadPool(NUM_THREADS);
		int batchId = 0;
		for(int i=1;i<=riskypartyIds.size();i++) {
			vertices.add(riskypartyIds.get(i-1));
			if(i%BATCH_SIZE == 0) {
				batchId++;

					executeBatch(batchId);
				if (i%POOL_SIZE == 0) {
					logger.info("reinitialize workers");
					pool.shutdown();
					try {
						pool.awaitTermination(1440, TimeUnit.MINUTES);
						pool = Executors.newFixedThreadPool(NUM_THREADS);
						logger.info("reinitialize workers...done");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (vertices.size() > 0) {
			//execute remaining batches
			batchId++;
			executeBatch(batchId);
		}
		logger.info("shutting down seed threads...");
		pool.shutdown();
		try {
			pool.awaitTermination(1440, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("shutting down seed threads...done");
		logger.info("No of nodes for round "+round+" is "+riskyNode.get());
		riskyNode = new AtomicInteger();
		logger.info("iteration 0...done");
		boolean hasMessages = true;

		int iteration = 0;
		// Each pass runs one forwarding iteration and goes on while that iteration left messages
		// pending.
		while (hasMessages) {
			iteration++;
			logger.info("iteration ..."+iteration+" ...");
			readInBox();
			logger.info("iteration ..."+iteration+"...done");
			logger.info("Checking if there are messages to process...");
			hasMessages = checkMessages2Process();
			logger.info("Checking if there are messages to process...done");
			printArchiveMessages(iteration);
		}
		long endTime = System.currentTimeMillis();
		double totalTime = endTime - startTime;
		totalTime = totalTime/1000;
		totalTime = totalTime/60;
		DecimalFormat df = new DecimalFormat("#.##");
		logger.info("total time to finish one traversal = "+df.format(totalTime)+" in minutes");
	}

	/**
	 * Only "ERROR", "INFO" and "DEBUG" are applied; any other value leaves the level unchanged.
	 */
	private void setLogLevel(String log_level) {
		if ("ERROR".equals(log_level)) {
			logger.setLevel(Level.ERROR);
		} else if ("INFO".equals(log_level)) {
			logger.setLevel(Level.INFO);
		} else if ("DEBUG".equals(log_level)) {
			logger.setLevel(Level.DEBUG);
		}
	}

	/**
	 * Expects the graph configuration path and a properties file. Properties are copied into
	 * Config along with the graph path under "fci_graph_config"; "log_level" sets the level here
	 * and initializeConfig sets it again from "LOG_LEVEL". The finally block closes the graph
	 * whenever it was opened, including after errors.
	 */
	public static void main(String[] args) {
		try {
			root_logger.setLevel(Level.ERROR);
			if (args.length != 2) {
				logger.error("Invalid arguments. RiskByAssociation <fci_graph_config> <config_file>");
				return;
			}
			logger.info("opening the graph...");
			openGraph(args[0]);
			logger.info("opening the graph...done");
			Properties properties = new Properties();
			Config configParams = new Config();
			try (FileReader reader = new FileReader(args[1])) {
				properties.load(reader);
			}
			for (String key: properties.stringPropertyNames()) {
				configParams.getConfigParams().put(key, properties.getProperty(key));
			}
			configParams.getConfigParams().put("fci_graph_config", args[0]);
			RiskByAssociation rs = new RiskByAssociation();
			String log_level = (String)properties.getOrDefault("log_level", "ERROR");
			rs.setLogLevel(log_level);
			rs.runAlgorithm(inMemoryGraph, configParams);
		}  catch (Exception e) {
			e.printStackTrace();
			logger.error("Error running risk by association "+e.toString());
		}finally {
			logger.info("Closing graph");
			if (inMemoryGraph != null) inMemoryGraph.close();
		}
	}

	/**
	 * Reads every setting from the Config map with a default; thread pools built after this call
	 * use the new NUM_THREADS.
	 */
	private void initializeConfig (Config configParams) {

		NUM_THREADS = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_THREADS", "16"));
		BATCH_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("BATCH_SIZE", "50000"));
		POOL_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("POOL_SIZE", "50000"));
		NUM_ROUNDS = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_ROUNDS", "1"));
		DAMPING_FACTOR = Float.parseFloat(configParams.getConfigParams().getOrDefault("DAMPING_FACTOR", "0.8"));
		String riskIndicatorString = configParams.getConfigParams().getOrDefault("RISK_INDICATORS", DEFAULT_RISK_INDICATORS);
		String riskIndicators[] = riskIndicatorString.split(",");

		// Values are split on commas without trimming and appended to the static list without
		// clearing it, so "a, b" adds "a" and " b".
		for (String riskIndicator: riskIndicators) {
			RISK_INDICATORS.add(riskIndicator);
		}

		PARTY_TYPE_INDICATOR = configParams.getConfigParams().getOrDefault("PARTY_TYPE_INDICATOR", "partyType");
		DEFAULT_PARTY_TYPE = configParams.getConfigParams().getOrDefault("DEFAULT_PARTY_TYPE", "individual");
		DATA_FOLDER = configParams.getConfigParams().getOrDefault("DATA_FOLDER", "./");
		VERTEXMAP_FILE_PREFIX = configParams.getConfigParams().getOrDefault("VERTEXMAP_FILE_PREFIX", "./");
		NUM_FILES = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_FILES", "./"));
		String log_level = configParams.getConfigParams().getOrDefault("LOG_LEVEL", "INFO");

		setLogLevel(log_level);

		logger.info("configuration...");
		logger.info("NUM_THREADS = "+NUM_THREADS);
		logger.info("BATCH_SIZE = "+BATCH_SIZE);
		logger.info("POOL_SIZE = "+POOL_SIZE);
		logger.info("DAMPING_FACTOR = "+DAMPING_FACTOR);
		logger.info("NUM_ROUNDS = "+NUM_ROUNDS);
		logger.info("LOG_LEVEL = " + log_level);
		logger.info("RISK_INDICATORS = " + RISK_INDICATORS);
		logger.info("PARTY_TYPE_INDICATOR = " + PARTY_TYPE_INDICATOR);
		logger.info("DEFAULT_PARTY_TYPE = " + DEFAULT_PARTY_TYPE);
		logger.info("DATA_FOLDER = " + DATA_FOLDER);
		logger.info("VERTEXMAP_PREFIX = " + VERTEXMAP_FILE_PREFIX);
		logger.info("NUM_FILES = " + NUM_FILES);
		logger.info("configuration...done");

	}
	@Override
	public Map<String, Object> runAlgorithm(JanusGraph graph, Config configParams) {
		Map<String, Object> riskByAssociationScores = new HashMap<String, Object>();
		try {
			inMemoryGraph = graph;
			inMemoryGTraversal = graph.traversal();
			//define schema
			defineSchema();

			initializeConfig(configParams);

			MessageBox box = MessageBox.getInstance();
			long startTime = System.currentTimeMillis();

			for (int r = 1; r<=NUM_ROUNDS; r++) {
				logger.info("Round "+r+" ...");
				pool = Executors.newFixedThreadPool(NUM_THREADS);
				//clear messages
				box.clearMessageBox();
				computeRiskbyAssociation(r);
				logger.info("Round "+r+" ...done");

			}
			computeScore();
			long endTime = System.currentTimeMillis();
			double totalTime = endTime - startTime;
			totalTime = totalTime/1000;
			totalTime = totalTime/60;
			DecimalFormat df = new DecimalFormat("#.##");
			logger.info("Total time to run RiskByAssociation = "+df.format(totalTime)+" in minutes");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Unable to run Risk by association "+e.toString());
		}

		return riskByAssociationScores;
	}
}
