/*
 * Builds a synthetic financial-crime graph of parties, accounts and transactions in JanusGraph,
 * using either an in-memory store or a graph opened from a configuration file. main opens the
 * graph and defines the schema, then loadData2Graph runs three stages that must run in this order:
 * parties, then accounts linked to parties, then transactions between accounts. Each stage stages
 * record strings in the shared records set on the calling thread, hands each full set to a fixed
 * thread pool whose tasks commit their own transactions, and drains the pool at checkpoints. The
 * stages pass JanusGraph vertex ids forward through partyIdMap and accountIdMap. Two small
 * hand-built sample graphs can also be loaded.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.GraphUtil;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.Cardinality;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.janusgraph.core.JanusGraphTransaction;
import org.janusgraph.core.PropertyKey;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.janusgraph.graphdb.database.management.ManagementSystem;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so the stages share one graph, one pool and one staging set, and the class
 * supports one load at a time.
 */
public class LoadData {

    /**
     * main lowers everything to ERROR through the root logger and raises only this class's logger
     * back to INFO.
     */
    private static Logger root_logger = (Logger) LoggerFactory.getLogger("ROOT");
    private static Logger logger = (Logger) LoggerFactory.getLogger(LoadData.class.getName());
    private static JanusGraph inMemoryGraph;
    private static GraphTraversalSource inMemoryGTraversal;
    /**
     * Worker count for every pool this class creates.
     */
    private static int NUM_THREADS = 8;
    /**
     * Default only; main replaces it with the third argument before any loading.
     */
    private static int numParties = 10000;
    /**
     * One account per party; account i is linked to party i, so this must not exceed numParties.
     */
    private static int numAccounts = 1 * numParties;
    /**
     * Percent of parties marked SAR, chosen by index; with 1 and 10000 parties every 100th index
     * is picked.
     */
    private static int percentageSAR = 1;
    /**
     * Commit interval for the single-threaded party relation loop, separate from COMMIT_BATCH_SIZE
     * used by pool batches.
     */
    private static int commitSize = 5000;
    /**
     * Written concurrently by pool threads, hence the concurrent maps; keys are generator indexes
     * and values are JanusGraph vertex ids read by later stages.
     */
    private static Map<Integer, Long> partyIdMap = new ConcurrentHashMap<>();
    private static Map<Integer, Long> accountIdMap = new ConcurrentHashMap<>();
    /**
     * Staging set touched only by the loading thread; each execute*Batch method swaps in a fresh
     * set before handing the old one to a task, so no set is filled and read at the same time.
     */
    private static Set<String> records = new HashSet<>();
    private static int COMMIT_BATCH_SIZE = 5000;
    /**
     * Created when the class loads; the loaders shut it down and replace it at each checkpoint, so
     * this field always holds the current pool.
     */
    private static ExecutorService pool =
            Executors.newFixedThreadPool(NUM_THREADS, new MyThreadFactory());

    /**
     * Names threads "1", "2" and so on by creation order, which shows up in log output.
     */
    private static class MyThreadFactory implements ThreadFactory {
        private int counter = 0;

        @Override
        public Thread newThread(Runnable r) {
            logger.debug("Starting thread " + ++counter);
            return new Thread(r, "" + counter);
        }
    }

    /**
     * Opens an in-memory graph and defines the schema; the GraphUtil.EXTRA_CONFIG entries are set
     * after the two fixed settings, so an entry with the same key is the one set last.
     */
    private static JanusGraph initializeJanusGraph() {
        JanusGraphFactory.Builder builder = JanusGraphFactory.build();
        builder.set("storage.backend", "inmemory");
        // Java 17's clock has nanoseconds; with the default MICRO the lock timestamps read back do not
        // match and every schema change fails (JanusGraph 0.5).
        builder.set("graph.timestamps", "NANO");
        GraphUtil.EXTRA_CONFIG.entrySet().forEach(entry -> {
            builder.set(entry.getKey(), entry.getValue());
        });
        inMemoryGraph = builder.open();
        defineSchema();
        return inMemoryGraph;
    }

    /**
     * Opens a graph from a properties file instead of the in-memory backend; the schema step runs
     * here too because it only creates what is missing.
     */
    private static void openGraph(String confPath) {
        inMemoryGraph = JanusGraphFactory.open(confPath);
        inMemoryGTraversal = inMemoryGraph.traversal();
        defineSchema();
    }

    /**
     * Every key and index is created only when absent, so this can run against an existing graph
     * and can run more than once, as the sample loaders do.
     */
    private static void defineSchema() {

        // All schema changes go through this one management transaction and take effect together
        // at the commit below.
        JanusGraphManagement mgmt = inMemoryGraph.openManagement();
        GraphUtil.defineLabels(mgmt, "account", "transaction");
        // node_id is declared as a string; the bulk loaders store the generator index as text.
        if (!mgmt.containsPropertyKey("node_id")) {
            mgmt.makePropertyKey("node_id").dataType(String.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("nodeLabel")) {
            mgmt.makePropertyKey("nodeLabel").dataType(String.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("edgeLabel")) {
            mgmt.makePropertyKey("edgeLabel").dataType(String.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("partyType")) {
            mgmt.makePropertyKey("partyType").dataType(String.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("weight")) {
            mgmt.makePropertyKey("weight").dataType(Float.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("association_score")) {
            mgmt.makePropertyKey("association_score").dataType(Float.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("sar")) {
            mgmt.makePropertyKey("sar").dataType(Boolean.class)
                    .cardinality(Cardinality.SINGLE).make();
        }

        if (!mgmt.containsPropertyKey("amount")) {
            mgmt.makePropertyKey("amount").dataType(Double.class)
                    .cardinality(Cardinality.SINGLE).make();
        }

        if (!mgmt.containsPropertyKey("timestamp")) {
            mgmt.makePropertyKey("timestamp").dataType(Date.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("deg_out")) {
            mgmt.makePropertyKey("deg_out").dataType(Integer.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("deg_in")) {
            mgmt.makePropertyKey("deg_in").dataType(Integer.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("lp")) {
            mgmt.makePropertyKey("lp").dataType(Integer.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("egonet1_num")) {
            mgmt.makePropertyKey("egonet1_num").dataType(Integer.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("egonet2_num")) {
            mgmt.makePropertyKey("egonet2_num").dataType(Integer.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("egonet1_prob")) {
            mgmt.makePropertyKey("egonet1_prob").dataType(Float.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("egonet2_prob")) {
            mgmt.makePropertyKey("egonet2_prob").dataType(Float.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("pg")) {
            mgmt.makePropertyKey("pg").dataType(Double.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("association_score")) {
            mgmt.makePropertyKey("association_score").dataType(Float.class)
                    .cardinality(Cardinality.SINGLE).make();
        }
        if (!mgmt.containsPropertyKey("sar")) {
            mgmt.makePropertyKey("sar").dataType(Boolean.class)
                    .cardinality(Cardinality.SINGLE).make();
        }

        // Labels are defined in pairs through GraphUtil, covering the four vertex labels and four
        // edge labels used below.
        GraphUtil.defineLabels(mgmt, "party", "related");
        GraphUtil.defineLabels(mgmt, "address", "accountHolder");

        // Composite indexes on nodeLabel and edgeLabel allow exact-match lookups by those
        // properties without a full scan.
        try {

            PropertyKey name = mgmt.getPropertyKey("nodeLabel");
            // The flags record whether each index is new, so the wait below happens only for
            // indexes built in this call.
            boolean newNodeIndex = !mgmt.containsGraphIndex("byNodeLabel");
            if (newNodeIndex) {
                mgmt.buildIndex("byNodeLabel", Vertex.class).addKey(name).buildCompositeIndex();
            }

            PropertyKey eLabel = mgmt.getPropertyKey("edgeLabel");
            boolean newEdgeIndex = !mgmt.containsGraphIndex("byEdgeLabel");
            if (newEdgeIndex) {
                mgmt.buildIndex("byEdgeLabel", Edge.class).addKey(eLabel).buildCompositeIndex();
            }

            // The commit must come before the status wait, because the index exists for other
            // transactions only once the management transaction is committed.
            mgmt.commit();

            // Schema or wait failures are printed and not rethrown, so loading goes on even if an
            // index is not ready.
            try {
                if (newNodeIndex)
                    ManagementSystem.awaitGraphIndexStatus(inMemoryGraph, "byNodeLabel").call();
                if (newEdgeIndex)
                    ManagementSystem.awaitGraphIndexStatus(inMemoryGraph, "byEdgeLabel").call();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the staged party records to the pool as one transaction; the batch id appears only in
     * log messages.
     */
    private static void executePartyBatch(int batchId) {
        // Swapping on the calling thread gives the task sole ownership of its set while the loop
        // keeps staging into the new one.
        Set<String> newRecords = records;
        records = new HashSet<>();
        pool.submit(() -> {
            // Each task uses its own transaction, so the eight workers commit independently of
            // each other and of the graph's thread-bound transaction.
            JanusGraphTransaction tx = inMemoryGraph.newTransaction();
            for (String partyRecord : newRecords) {
                String[] tokens = partyRecord.split(",");
                // A party record is just its index as text, so the first token is the whole
                // record.
                int i = Integer.parseInt(tokens[0]);
                Vertex p = tx.addVertex("party");
                p.property("node_id", tokens[0]);
                p.property("nodeLabel", "party");
                p.property("partyType", "individual");
                // This id is what loadAccount and the relation loop use to find the party vertex
                // again.
                partyIdMap.put(i, (long) p.id());
                // SAR divisor: with percentageSAR 1 and 10000 parties, 10000/100 = 100, then
                // 10000/100 = 100, so indexes 0, 100, 200 and so on get sar=true (100 parties,
                // 1%). numParties below 100 makes the first result 0 and the division throws.
                int denominator = (percentageSAR * numParties) / 100;
                denominator = numParties / denominator;
                boolean sar = i % denominator == 0;
                p.property("sar", sar);
            }
            try {
                // A failed commit is logged and that batch's vertices are not written; other
                // batches are unaffected.
                tx.commit();
                logger.info("party loading progress..." + batchId + " completed");
            } catch (Exception e) {
                logger.error("Error committing batch " + batchId + ": " + e);
            }
        });
    }

    /**
     * Creates one account per staged index, gives it random feature values, and links it to the
     * party with the same index; loadParty must have finished so partyIdMap is complete.
     */
    private static void executeAccountBatch(int batchId) {
        Set<String> newRecords = records;
        records = new HashSet<>();
        pool.submit(() -> {
            // Party vertices were committed by earlier, already drained tasks, so this new
            // transaction can load them by id.
            JanusGraphTransaction tx = inMemoryGraph.newTransaction();
            for (String record : newRecords) {
                String[] tokens = record.split(",");
                int i = Integer.parseInt(tokens[0]);
                Vertex s = tx.addVertex("account");
                s.property("node_id", tokens[0]);
                s.property("nodeLabel", "account");
                // Features are uniform draws: counts 0 to 9, lp 0 or 1, probabilities and pg in
                // [0, 1).
                Random r = new Random();
                s.property("deg_out", r.nextInt(10));
                s.property("deg_in", r.nextInt(10));
                s.property("lp", r.nextInt(2));
                s.property("egonet1_num", r.nextInt(10));
                s.property("egonet2_num", r.nextInt(10));
                s.property("egonet1_prob", r.nextFloat());
                s.property("egonet2_prob", r.nextFloat());
                s.property("pg", r.nextDouble());
                s.property("association_score", r.nextFloat());
                // Draws 0 to 999 and flags values below 10, so roughly 1% of accounts get
                // sar=true, independent of the party SAR flag.
                int c = r.nextInt(1000);
                s.property("sar", c < 10);
                accountIdMap.put(i, (long) s.id());
                // accountHolder edges run from account to party here.
                Vertex t = tx.getVertex(partyIdMap.get(i));
                Edge e = s.addEdge("accountHolder", t);
                e.property("edgeLabel", "accountHolder");
                e.property("weight", 1);
                // Same divisor as in executePartyBatch: every 100th account index (for 10000
                // parties) gets a second holder.
                int denominator = (percentageSAR * numParties) / 100;
                denominator = numParties / denominator;
                boolean hasMoreHolders = i % denominator == 0;
                if (hasMoreHolders) {
                    int j = r.nextInt(numParties);
                    // Bumping by one keeps the second holder different from the first, which is
                    // party i.
                    if (j == i) {
                        j += 1;
                    }
                    t = tx.getVertex(partyIdMap.get(j));
                    e = s.addEdge("accountHolder", t);
                    e.property("edgeLabel", "accountHolder");
                    e.property("weight", 1f);
                }
            }
            try {
                tx.commit();
                logger.info("account loading progress..." + batchId + " completed");
            } catch (Exception e) {
                logger.error("Error committing batch " + batchId + ": " + e);
            }
        });

    }

    /**
     * Loads party vertices through the pool, drains it, then adds related edges on the calling
     * thread, so the edge loop sees every party id.
     */
    private static void loadParty() {
        inMemoryGTraversal = inMemoryGraph.traversal();
        int batchId = 0;
        // Each index is staged before the checks, so the index that triggers a flush is part of
        // that batch.
        for (int i = 0; i < numParties; i++) {
            records.add(i + "");
            // With 10000 parties this fires only at i=5000; the tenth-of-range check below fires
            // in the same iteration and then submits the set just swapped in, which is empty.
            if (i != 0 && i % COMMIT_BATCH_SIZE == 0) {
                batchId++;
                executePartyBatch(batchId);
            }
            // Every numParties/10 indexes the batch is flushed and the pool drained, e.g. at 1000,
            // 2000 and so on for 10000 parties, so at most one checkpoint of work is pending at a
            // time.
            if (i != 0 && i % (numParties / 10) == 0) {
                batchId++;
                executePartyBatch(batchId);
                // shutdown plus awaitTermination blocks until all submitted tasks finish or one
                // day (24 × 60 minutes) passes; a shut-down pool takes no new tasks, hence the
                // replacement.
                pool.shutdown();
                try {
                    pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Replacement pools use the default thread factory, so their threads lose the
                // numeric names.
                pool = Executors.newFixedThreadPool(NUM_THREADS);
            }
        }
        // Flushes whatever was staged after the last checkpoint, e.g. indexes 9001 to 9999 for
        // 10000 parties.
        batchId++;
        executePartyBatch(batchId);
        pool.shutdown();
        try {
            pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The size is the number of party vertices whose ids were recorded by the tasks.
        logger.info("no of parties..." + partyIdMap.size());
        logger.info("loading party relation...");

        // Single-threaded, using the graph's thread-bound transaction through inMemoryGTraversal.
        for (int i = 0; i < numParties; i++) {
            int denominator = (percentageSAR * numParties) / 100;
            denominator = numParties / denominator;
            boolean hasRelation = i % denominator == 0;
            // For each SAR-index party, builds a two-hop chain i → j → j2 of related edges from
            // random parties.
            if (hasRelation) {
                Random r = new Random();
                int j = r.nextInt(numParties);
                // Keeps j different from i; the same bump keeps j2 different from j, though j2 may
                // equal i.
                if (j == i) {
                    j += 1;
                }
                Vertex source =
                        inMemoryGTraversal.V(new Object[] {partyIdMap.get(i)}).next();
                Vertex target =
                        inMemoryGTraversal.V(new Object[] {partyIdMap.get(j)}).next();
                int j2 = r.nextInt(numParties);
                if (j2 == j) {
                    j2 += 1;
                }
                Vertex target2 =
                        inMemoryGTraversal.V(new Object[] {partyIdMap.get(j2)}).next();
                Edge e = source.addEdge("related", target);
                e.property("edgeLabel", "related");
                e.property("weight", 1f);

                e = target.addEdge("related", target2);
                e.property("edgeLabel", "related");
                e.property("weight", 1f);

            }

            // Also true at i=0, so the first commit happens after the first party; after that
            // every commitSize indexes.
            if (i % commitSize == 0) {
                inMemoryGraph.tx().commit();
            }
        }
        // Commits relation edges added since the last interval commit.
        inMemoryGraph.tx().commit();
        logger.info("loading party relation...done");
    }

    /**
     * Same staging, batching and checkpoint scheme as loadParty, driven by numAccounts and
     * executeAccountBatch, without a relation pass.
     */
    private static void loadAccount() {

        inMemoryGTraversal = inMemoryGraph.traversal();
        // Computed here but the batches compute their own copy of the divisor.
        int denominator = (percentageSAR * numParties) / 100;
        denominator = numParties / denominator;
        // A fresh pool is required because loadParty left the previous one shut down.
        pool = Executors.newFixedThreadPool(NUM_THREADS, new MyThreadFactory());
        records = new HashSet<>();
        int batchId = 0;
        for (int i = 0; i < numAccounts; i++) {
            records.add(i + "");
            if (i != 0 && i % COMMIT_BATCH_SIZE == 0) {
                batchId++;
                executeAccountBatch(batchId);
            }
            // Checkpoints every numAccounts/10 accounts, e.g. every 1000 for 10000, draining the
            // pool before staging continues.
            if (i != 0 && i % (numAccounts / 10) == 0) {
                batchId++;
                executeAccountBatch(batchId);
                pool.shutdown();
                try {
                    pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pool = Executors.newFixedThreadPool(NUM_THREADS);
            }
        }
        batchId++;
        executeAccountBatch(batchId);
        pool.shutdown();
        try {
            pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Counts account vertices whose ids tasks recorded; loadTransactions reads these ids by
        // index.
        logger.info("no of accounts..." + accountIdMap.size());
    }

    /**
     * Stages one transaction record; when i is a nonzero multiple of COMMIT_BATCH_SIZE the record
     * is added first and the set is flushed with batch id i/5000, e.g. i=5000 gives batch 1.
     */
    private static void addTransaction(String record, int i) {
        if (i != 0 && i % COMMIT_BATCH_SIZE == 0) {
            records.add(record);
            executeTransactionBatch(i / COMMIT_BATCH_SIZE);
            logger.debug("transaction loading progress==" + i);
        } else {
            records.add(record);
        }
    }

    /**
     * Writes staged transaction records as transaction edges in one transaction per task; records
     * hold source vertex id, target vertex id, amount, year, month, day and a running count.
     */
    private static void executeTransactionBatch(int batchId) {
        Set<String> newRecords = records;
        records = new HashSet<>();

        // The whole batch sits inside one try block, so an exception on any record skips the
        // commit and the batch is dropped with a printed stack trace.
        pool.submit(() -> {
            JanusGraphTransaction tx = inMemoryGraph.newTransaction();
            try {
                for (String record : newRecords) {
                    // Tokens 0 and 1 are JanusGraph vertex ids taken from accountIdMap, not
                    // generator indexes; the trailing count token is not read.
                    String[] tokens = record.split(",");
                    String source = tokens[0];
                    String target = tokens[1];
                    String amount = tokens[2];

                    String year = tokens[3];
                    String month = tokens[4];
                    String date = tokens[5];

                    // Calendar.set changes only year, month and day; the time of day stays at the
                    // current clock time. The month is zero-based, 0 to 11.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(date));
                    Date timestamp = cal.getTime();

                    // The account vertices were committed by loadAccount before this stage
                    // started, so they can be loaded by id here.
                    Vertex sourceV = tx.getVertex(Long.parseLong(source));
                    Vertex targetV = tx.getVertex(Long.parseLong(target));
                    if (sourceV == null || targetV == null) {
                        logger.error("unable to add transaction for " + record);
                    }
                    Edge e = sourceV.addEdge("transaction", targetV);
                    e.property("timestamp", timestamp);
                    e.property("edgeLabel", "transaction");
                    e.property("amount", Double.parseDouble(amount));
                }
                // The batch id here is eCount/COMMIT_BATCH_SIZE at flush time, so it labels log
                // lines only and can repeat.
                tx.commit();
                logger.info("loading transaction progress..." + batchId + " completed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Generates random transactions account by account, staging them through addTransaction and
     * flushing and draining the pool at checkpoints.
     */
    private static void loadTransactions() {
        Random r = new Random();
        inMemoryGTraversal = inMemoryGraph.traversal();
        int eCount = 0;
        LocalDate startDate = LocalDate.of(2019, 1, 1);
        long start = startDate.toEpochDay();
        Date startD = new Date(start);

        long end = Calendar.getInstance().getTimeInMillis();
        Date endD = new Date(end);

        // A fresh pool again, since loadAccount shut down the last one.
        pool = Executors.newFixedThreadPool(NUM_THREADS);
        records = new HashSet<>();

        for (int i = 0; i < numAccounts; i++) {
            // Every numAccounts/100 accounts (every 100 for 10000) the staged records are flushed
            // and the pool drained; numAccounts must be at least 100 or the modulus divides by
            // zero.
            if (i != 0 && i % (numAccounts / 100) == 0) {
                executeTransactionBatch(eCount / COMMIT_BATCH_SIZE);
                pool.shutdown();
                try {
                    pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pool = Executors.newFixedThreadPool(NUM_THREADS);
            }
            // Each account gets 1 to 5 random targets and each target 1 to 5 transfers, so 1 to 25
            // records per account, repeated transfers going to the same pair.
            int numTxns = 1 + r.nextInt(5);
            for (int j = 0; j < numTxns; j++) {
                long sourceId = accountIdMap.get(i);

                // Targets are drawn from all accounts, including the source itself.
                long targetId = accountIdMap.get(r.nextInt(numAccounts));
                int numTxnsPerTarget = 1 + r.nextInt(5);
                for (int t = 0; t < numTxnsPerTarget; t++) {

                    Calendar cal = Calendar.getInstance();
                    int year = 2019;
                    // Each transfer has a fixed year, month 0 to 11 and day 0 to 19 drawn from
                    // fresh Random instances.
                    int month = new Random().nextInt(12);
                    int date = new Random().nextInt(20);
                    cal.set(year, month, date);
                    Date timestamp = cal.getTime();
                    // Amounts are 500 times 1 to 5: 500, 1000, 1500, 2000 or 2500.
                    double amount = 500 * (1 + new Random().nextInt(5));
                    String record = (sourceId + "," + targetId + "," + amount + "," + year + ","
                            + month + "," + date + "," + eCount);
                    // eCount is the zero-based number of this record, which drives the flush in
                    // addTransaction.
                    addTransaction(record, eCount);
                    eCount++;
                }
            }
        }
        // Flushes any records staged after the last flush before the final drain.
        executeTransactionBatch(eCount / COMMIT_BATCH_SIZE);

        pool.shutdown();

        try {
            pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // eCount equals the total number of records generated.
        logger.info("no of txns=" + eCount);
    }


    /**
     * Runs the three stages in dependency order; each one finishes its own pool drain before the
     * next starts.
     */
    private static void loadData2Graph() {

        inMemoryGTraversal = inMemoryGraph.traversal();
        logger.info("loading party...");
        loadParty();
        logger.info("loading party...done");
        logger.info("loading account...");
        loadAccount();
        logger.info("loading account...done");
        // Transactions need only account ids, so the party map is released once accounts are
        // linked.
        partyIdMap = null;
        logger.info("loading transactions...");

        loadTransactions();
        logger.info("loading transactions...done");

    }

    /**
     * Adds 11 parallel transaction edges from a1 to a2: three of 250000 in month index 11
     * (zero-based, so December), 100000 and 400000 in index 10, 100000 in index 9 and five of
     * 250000 in index 8, totalling 2,600,000.
     */
    private static void addTransactionsa1a2(Vertex a1, Vertex a2) {
        // Five edges are created first and given values further down; later reassignments of e1
        // and e5 create fresh edges.
        Edge e1 = a1.addEdge("transaction", a2);

        Edge e2 = a1.addEdge("transaction", a2);
        Edge e3 = a1.addEdge("transaction", a2);
        Edge e4 = a1.addEdge("transaction", a2);
        Edge e5 = a1.addEdge("transaction", a2);
        // One Calendar is reused; each set call overwrites only year, month and day before getTime
        // reads it.
        Calendar cal = Calendar.getInstance();

        // Only amount and timestamp are set on these edges.
        e1.property("amount", 250000);
        cal.set(2019, 11, 1);
        e1.property("timestamp", cal.getTime());

        e1 = a1.addEdge("transaction", a2);
        e1.property("amount", 250000);
        cal.set(2019, 11, 1);
        e1.property("timestamp", cal.getTime());

        e1 = a1.addEdge("transaction", a2);
        e1.property("amount", 250000);
        cal.set(2019, 11, 1);
        e1.property("timestamp", cal.getTime());


        e2.property("amount", 100000);
        cal.set(2019, 10, 1);
        e2.property("timestamp", cal.getTime());

        e3.property("amount", 400000);
        cal.set(2019, 10, 25);
        e3.property("timestamp", cal.getTime());

        e4.property("amount", 100000);
        cal.set(2019, 9, 5);
        e4.property("timestamp", cal.getTime());

        e5.property("amount", 250000);
        cal.set(2019, 8, 10);
        e5.property("timestamp", cal.getTime());

        e5 = a1.addEdge("transaction", a2);
        e5.property("amount", 250000);
        cal.set(2019, 8, 10);
        e5.property("timestamp", cal.getTime());

        e5 = a1.addEdge("transaction", a2);
        e5.property("amount", 250000);
        cal.set(2019, 8, 10);
        e5.property("timestamp", cal.getTime());

        e5 = a1.addEdge("transaction", a2);
        e5.property("amount", 250000);
        cal.set(2019, 8, 10);
        e5.property("timestamp", cal.getTime());

        e5 = a1.addEdge("transaction", a2);
        e5.property("amount", 250000);
        cal.set(2019, 8, 10);
        e5.property("timestamp", cal.getTime());
    }

    /**
     * Adds three transaction edges from a2 to a3 worth 10000, 50000 and 25000, totalling 85000,
     * spread over month indexes 10 and 11.
     */
    private static void addTransactionsa2a3(Vertex a2, Vertex a3) {
        Edge e1 = a2.addEdge("transaction", a3);
        Edge e2 = a2.addEdge("transaction", a3);
        Edge e3 = a2.addEdge("transaction", a3);
        Calendar cal = Calendar.getInstance();


        e1.property("amount", 10000);
        cal.set(2019, 11, 1);
        Date timestamp = cal.getTime();
        e1.property("timestamp", timestamp);


        e2.property("amount", 50000);
        cal.set(2019, 10, 1);
        timestamp = cal.getTime();
        e2.property("timestamp", timestamp);

        e3.property("amount", 25000);
        cal.set(2019, 10, 25);
        timestamp = cal.getTime();
        e3.property("timestamp", timestamp);

    }

    /**
     * Builds a five-party, three-account sample in the graph's thread-bound transaction and
     * commits it once; only p1 is SAR.
     */
    private static void loadSampledata() {
        // Safe to call on any graph because defineSchema creates only missing keys and indexes.
        defineSchema();
        inMemoryGTraversal = inMemoryGraph.traversal();
        Vertex p1 = inMemoryGTraversal.addV("party").next();
        p1.property("node_id", "1");
        p1.property("sar", true);
        p1.property("nodeLabel", "party");
        p1.property("partyType", "individual");

        Vertex p2 = inMemoryGTraversal.addV("party").next();
        p2.property("node_id", "2");
        p2.property("sar", false);
        p2.property("nodeLabel", "party");
        p2.property("partyType", "individual");

        Vertex p3 = inMemoryGTraversal.addV("party").next();
        p3.property("node_id", "3");
        p3.property("sar", false);
        p3.property("nodeLabel", "party");
        p3.property("partyType", "individual");

        Vertex p4 = inMemoryGTraversal.addV("party").next();
        p4.property("node_id", "4");
        p4.property("sar", false);
        p4.property("nodeLabel", "party");
        p4.property("partyType", "individual");

        Vertex p5 = inMemoryGTraversal.addV("party").next();
        p5.property("node_id", "5");
        p5.property("partyType", "individual");
        p5.property("sar", false);
        p5.property("nodeLabel", "party");

        // related edges form the chain p1 → p2 → p3; p4 and p5 have no party relations.
        Edge e = p1.addEdge("related", p2);
        e.property("weight", 1f);

        e = p2.addEdge("related", p3);
        e.property("weight", 1f);


        Vertex a1 = inMemoryGTraversal.addV("account").next();
        a1.property("node_id", "1");
        a1.property("nodeLabel", "account");
        Vertex a2 = inMemoryGTraversal.addV("account").next();
        a2.property("node_id", "2");
        a2.property("nodeLabel", "account");

        Vertex a3 = inMemoryGTraversal.addV("account").next();
        a3.property("node_id", "3");
        a3.property("nodeLabel", "account");

        // Money flows a1 → a2 → a3.
        addTransactionsa1a2(a1, a2);
        addTransactionsa2a3(a2, a3);

        // Holder edges here run from party to account, the opposite of executeAccountBatch; p3
        // holds both a1 and a2, linking them through one party.
        e = p1.addEdge("accountHolder", a1);
        e.property("weight", 1f);

        e = p5.addEdge("accountHolder", a3);
        e.property("weight", 1f);

        e = p3.addEdge("accountHolder", a1);
        e.property("weight", 1f);

        e = p3.addEdge("accountHolder", a2);
        e.property("weight", 1f);

        e = p4.addEdge("accountHolder", a2);
        e.property("weight", 1f);

        // A single commit persists every vertex and edge added above.
        inMemoryGraph.tx().commit();
        // Prints each vertex as id::node_id::label for inspection.
        inMemoryGTraversal.V().forEachRemaining(v -> System.out.println(
                v.id() + "::" + v.property("node_id").value() + "::" + v.label()));

    }

    /**
     * Builds eleven parties joined by weighted related edges; parties 2, 3 and 4 are SAR and the
     * rest carry no sar property at all.
     */
    private static void loadSampledata2() {
        defineSchema();
        inMemoryGTraversal = inMemoryGraph.traversal();

        // Maps the sample numbers 1 to 11 to vertex ids so the edge list below can refer to
        // parties by number.
        Map<Integer, Long> vertexMap = new HashMap<>();
        for (int i = 1; i <= 11; i++) {
            Vertex p1 = inMemoryGTraversal.addV("party").next();
            p1.property("node_id", i);
            p1.property("nodeLabel", "party");
            p1.property("partyType", "individual");
            // Only these three get the flag; absence, not false, marks the others.
            if (i == 3 || i == 2 || i == 4) {
                p1.property("sar", true);
            }
            vertexMap.put(i, (long) p1.id());
        }

        // Each entry is source,target,weight; party 1 links directly to most parties, and SAR
        // party 4 is reached through 7, 8 and 9 with weights 1, 0.7 and 0.37.
        List<String> edges = new ArrayList<>();
        edges.add("1,3,0.83");
        edges.add("1,2,1");
        edges.add("1,5,0.3");
        edges.add("1,6,0.23");
        edges.add("1,11,0.23");
        edges.add("1,9,0.23");
        edges.add("1,8,0.3");
        edges.add("1,7,0.23");
        edges.add("5,3,0.23");
        edges.add("7,4,1");
        edges.add("8,4,0.7");
        edges.add("9,4,0.37");
        edges.add("9,10,0.37");

        // Splits each entry three times; every token is parsed, weight as a float matching the
        // schema's Float type.
        for (String edge : edges) {
            String source = edge.split(",")[0];
            String target = edge.split(",")[1];
            String weight = edge.split(",")[2];
            Vertex sourceV =
                    inMemoryGTraversal.V(new Object[] {vertexMap.get(Integer.parseInt(source))})
                            .next();
            Vertex targetV =
                    inMemoryGTraversal.V(new Object[] {vertexMap.get(Integer.parseInt(target))})
                            .next();
            Edge e = sourceV.addEdge("related", targetV);
            e.property("weight", Float.parseFloat(weight));
        }

        // One commit at the end, as in loadSampledata.
        inMemoryGraph.tx().commit();

        inMemoryGTraversal.V().forEachRemaining(v -> System.out.println(
                v.id() + "::" + v.property("node_id").value() + "::" + v.label()));
    }

    /**
     * Expects a config path, "true" for the in-memory graph or anything else to open the config
     * file, and the party count; fewer than three arguments only logs the usage line.
     */
    public static void main(String[] args) {

        try {
            root_logger.setLevel(Level.ERROR);
            logger.setLevel(Level.INFO);
            // the party count is read from the third argument
            if (args.length < 3) {
                logger.error("<configpath> <true|false>");
            } else {
                // The config path is read but not used when the in-memory graph is chosen.
                String confPath = args[0];
                String isLocal = args[1];
                numParties = Integer.parseInt(args[2]);
                numAccounts = 1 * numParties;

                // contentEquals is case-sensitive, so only the exact text "true" selects the
                // in-memory graph.
                if ("true".contentEquals(isLocal)) {
                    initializeJanusGraph();
                } else {
                    openGraph(confPath);
                }

                // Timing covers only data loading; graph opening and schema setup happen before
                // it.
                long startTime = System.currentTimeMillis();

                loadData2Graph();


                long endTime = System.currentTimeMillis();

                // Milliseconds to minutes: 90000 ms → 90 s → 1.5 min, printed with at most two
                // decimals.
                double totalTime = endTime - startTime;
                totalTime = totalTime / (1000);
                totalTime = totalTime / 60;
                DecimalFormat df = new DecimalFormat("#.##");
                logger.info("Total time to load data = " + df.format(totalTime) + " in minutes");

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.toString());
        } finally {
            // Closing runs on success, failure or the usage path; the null check covers a failure
            // before any graph was opened.
            if (inMemoryGraph != null) {
                inMemoryGraph.close();
            }
        }

    }

}
