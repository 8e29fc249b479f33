/*
 * Reads comma-separated transaction files, keeps per-pair counts and amount totals in four quarter
 * buckets, then scores each pair on recency, frequency and monetary risk. In the first phase,
 * computeRFM reads lines into batches and thread-pool workers parse them. Each record is added
 * into the shared txnStats map through the synchronized updateStats. In the second phase,
 * calculateWeight batches the map's keys and workers apply the configured JEXL rules. They then
 * compute a weighted score and append one CSV line per pair to the running thread's own file. main
 * must set CONFIG_FILE before initializeConfig, and the later steps use the column indices, rules,
 * folder and thread count it loads.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ibm.fci.graph.algorithm.Config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.slf4j.LoggerFactory;

/**
 * The class is used to calculate RFM attributes This class scores the entity
 * based on the frequency, recency and monetary. Recency is the age of the last
 * order or service. Recent customers, suppliers are more likely to spend with
 * you than those who have dealt with you long ago.
 */
public class ComputeRFM {

	private static String CONFIG_FILE = "graph.properties";
	private static String DATA_FOLDER = "/home/svcuser/graph/data/";
	private static String INPUT_DATA_FILE = "transactions.csv";
	private static int NUM_THREADS = 8;
	private static int NUM_FILES = 8;
	private static int BATCH_SIZE = 5000;
	/**
	 * Number of records after which the pool is drained and replaced; with these initialisers it
	 * is (8 + 2) * 5000 = 50000, and initializeConfig overwrites it.
	 */
	private static int POOL_SIZE = (NUM_THREADS + 2) * BATCH_SIZE;
	private static Logger root_logger = (Logger) LoggerFactory.getLogger("ROOT");;
	private static Logger logger = (Logger) LoggerFactory.getLogger(ComputeRFM.class.getName());
	private static ExecutorService pool;
	/**
	 * Holds each config key starting with "riskbyassociation_rule_" mapped to its expression text.
	 * Only the keys are read here; the compiled form is kept in ruleExpression.
	 */
	private static Map<String, String> rulesMap = new HashMap<String, String>();
	private static List<String> records = new ArrayList<String>();
	/**
	 * Keyed by "a~b", with the two parties in lexicographic order, so both directions of a pair
	 * share one entry. Phase one writes it and phase two reads it.
	 */
	private static Map<String, TxnStats> txnStats = new HashMap<String, TxnStats>();
	/**
	 * Band scores and dimension weights feed getBandScore and computeScore; initializeConfig
	 * replaces them from the properties file.
	 */
	private static int HIGH_RISK_BAND_SCORE = 10;
	private static int MEDIUM_RISK_BAND_SCORE = 5;
	private static int LOW_RISK_BAND_SCORE = 1;
	private static int RECENCY_RISK_BAND_WEIGHT = 1;
	private static int FREQUENCY_RISK_BAND_WEIGHT = 1;
	private static int MONETARY_RISK_BAND_WEIGHT = 1;
	/**
	 * Zero-based column positions in each CSV line; all of them are set by initializeConfig before
	 * any record is parsed.
	 */
	private static int SOURCE_COLUMN_INDEX = 0;
	private static int TARGET_COLUMN_INDEX = 0;
	private static int AMOUNT_COLUMN_INDEX = 0;
	private static int DATE_COLUMN_INDEX = 0;
	private static String DATE_COLUMN_FORMAT;
	private static JexlEngine jexl = new JexlBuilder().create();

	/**
	 * Maps a date to a bucket index by age relative to the current time: 0 if newer than 3 months,
	 * 1 if 3 to 6 months old, 2 for 6 to 9, 3 for 9 to 12. A date 4 months old fails the first
	 * test and passes the 6-month one, giving 1. Future dates give 0.
	 */
	private static int getQuarterFromDate(Date date) {
		int qtr = -1;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int[] months = { 3, 6, 9, 12 };
		Calendar today = null;
		for (int i = 0; i < months.length; i++) {
			today = Calendar.getInstance();
			today.add(Calendar.MONTH, -1 * months[i]);
			if (cal.after(today)) {
				qtr = i;
				break;
			}
		}

		// Dates older than 12 months match no window and fall into the oldest bucket, 3, rather
		// than being dropped.
		if (qtr == -1)
			qtr = months.length - 1;

		return qtr;
	}

	/**
	 * Synchronized on the class, so concurrent workers serialize their read-modify-write of the
	 * shared map and of the per-pair counters. A first sighting of a key creates its entry, and
	 * each call adds one transaction and the amount to the given quarter.
	 */
	private static synchronized void updateStats(String key, int qtr, double amount) {

		TxnStats stats = null;

		if (txnStats.get(key) != null) {
			stats = txnStats.get(key);
		} else {
			stats = new TxnStats();
		}

		stats.setNumTransactionsPerQTR(qtr, 1 + stats.getNumTransactionsPerQTR(qtr));
		stats.setTotalTransactionsAmtPerQTR(qtr, amount + stats.getTotalTransactionsAmtPerQTR(qtr));

		txnStats.put(key, stats);
	}

	private static void executeBatch(int batchId) {

		// The current list is handed to the task and a fresh one is started, so the reader never
		// adds to a list a worker is iterating. Identical lines are separate transactions and are
		// all counted.
		List<String> newRecords = records;
		records = new ArrayList<String>();
		// The task parses each line of its own batch and folds it into txnStats. The reader thread
		// goes on filling the next batch meanwhile.
		pool.execute(() -> {
			for (String record : newRecords) {
				try {
					String[] tokens = record.split(",");
					String source = tokens[SOURCE_COLUMN_INDEX];
					String target = tokens[TARGET_COLUMN_INDEX];
					Double amount = Double.parseDouble(tokens[AMOUNT_COLUMN_INDEX]);
					String date = tokens[DATE_COLUMN_INDEX];

					// A new parser is built for each record, so no SimpleDateFormat instance is
					// shared across worker threads.
					SimpleDateFormat dateParser = new SimpleDateFormat(DATE_COLUMN_FORMAT);
					Date txnDate = null;
					try {
						txnDate = dateParser.parse(date);
					} catch (ParseException e) {
						e.printStackTrace();
						logger.error("Error formatting date:" + date);
						// A record whose date does not parse is logged and skipped; it adds
						// nothing to any counter.
						continue;
					}

					int qtr = getQuarterFromDate(txnDate);

					String key = "";
					// Orders the pair so direction is ignored: source "B", target "A" gives key
					// "A~B", the same as source "A", target "B".
					if (source.compareTo(target) < 0) {
						key = source + "~" + target;
					} else {
						key = target + "~" + source;
					}
					updateStats(key, qtr, amount);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			logger.info("executeBatch progress..." + batchId);

		});

	}

	/**
	 * Reads the input files line by line on the calling thread and hands off a batch every
	 * BATCH_SIZE records. It returns only after the pool has finished, so txnStats is complete
	 * when calculateWeight starts.
	 */
	private static void computeRFM() {
		try {
			pool = Executors.newFixedThreadPool(NUM_THREADS);
			int batchId = 0;
			int count = 0;
			for (int i = 1; i <= NUM_FILES; i++) {
				String fileName = INPUT_DATA_FILE;
				// With one file the name is INPUT_DATA_FILE plus ".csv"; otherwise files are
				// numbered from 1. For example, "transactions" with NUM_FILES 3 reads
				// transactions_1.csv to transactions_3.csv.
				if (NUM_FILES == 1) {
					fileName = fileName + ".csv";
				} else {
					fileName = fileName + "_" + i + ".csv";
				}

				logger.info("reading file..." + fileName);
				LineIterator ir = FileUtils.lineIterator(new File(DATA_FOLDER + "/" + fileName), "UTF-8");
				try {
				boolean skipHeader = true;
				while (ir.hasNext()) {

					// The first line of every file is dropped as a header, and the flag resets for
					// each file.
					if (skipHeader) {
						ir.next();

						skipHeader = false;
						continue;
					}

					records.add(ir.next());
					// The count runs across all files, so batch boundaries and pool drains do not
					// restart per file.
					count++;
					if (count % BATCH_SIZE == 0) {
						batchId++;
						executeBatch(batchId);
						// Draining fires only when count is a multiple of both sizes. With
						// BATCH_SIZE 100 and POOL_SIZE 50000 it waits after every 500 batches,
						// which limits how many batches sit queued in memory.
						if (count % POOL_SIZE == 0) {

							pool.shutdown();
							try {
								pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							pool = Executors.newFixedThreadPool(NUM_THREADS);
						}
					}
				}
				} finally {
					ir.close();
				}
			}

			// remaining records
			if (records.size() > 0) {

				// The last partial batch, smaller than BATCH_SIZE, is dispatched here. Records
				// left over without this step would never be counted.
				batchId++;
				executeBatch(batchId);
			}

			// shutdown pool
			pool.shutdown();
			try {
				pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.info("No of records processed =" + count);
		} catch (Exception e) {
			e.printStackTrace();
			// On a read failure the running workers are interrupted and the error ends the run as
			// an unchecked exception.
			pool.shutdownNow();
			throw new RuntimeException(e);
		}

	}

	/*
	 * return the rule key components if the key has 4 or 5 parts, else null
	 */
	private static String[] retrieveRuleComponents(String ruleKey) {
		// Splitting "riskbyassociation_rule_recency_high" gives 4 parts, and
		// "riskbyassociation_rule_frequency_retail_medium" gives 5.
		String[] tokens = ruleKey.split("_");
		int length = tokens.length;
		String[] components = null;
		if (length == 4 || length == 5) {
			components = new String[length];
			for (int i = 0; i < length; i++) {
				components[i] = tokens[i];
			}
		}
		return components;
	}

	/**
	 * Only "high" and "medium" are recognised; every other band text, "low" included, scores
	 * LOW_RISK_BAND_SCORE. The band must not be null, which calculateWeight ensures by setting
	 * "low" first.
	 */
	private static int getBandScore(String band) {

		return band.contentEquals("high") ? HIGH_RISK_BAND_SCORE
				: band.contentEquals("medium") ? MEDIUM_RISK_BAND_SCORE : LOW_RISK_BAND_SCORE;

	}

	/**
	 * Compiled rule expressions, keyed by the full rule key. It is filled once in initializeConfig
	 * and only read by workers.
	 */
	private static Map<String, JexlExpression> ruleExpression = new HashMap<String, JexlExpression>();

	/**
	 * Evaluates one rule against a pair's quarterly figures and, if it holds, raises that
	 * dimension's band. The band is never lowered: with a current band of "medium", a matching
	 * "low" rule leaves it unchanged.
	 */
	private static void executeRule(String dimension, String riskBand, String rule, TxnStats stats) {

		/*
		 * we don't have to execute the rule if the current risk band of its dimension
		 * is already high
		 */
		boolean executeRule = true;

		// check if you can skip the execution of rule
		if ("recency".contentEquals(dimension)) {
			int oldScore = getBandScore(stats.getRecencyRiskBand());
			if (oldScore == HIGH_RISK_BAND_SCORE) {
				executeRule = false;
			}
		} else if ("frequency".contentEquals(dimension)) {
			int oldScore = getBandScore(stats.getFrequencyRiskBand());
			if (oldScore == HIGH_RISK_BAND_SCORE) {
				executeRule = false;
			}
		} else if ("monetary".contentEquals(dimension)) {
			int oldScore = getBandScore(stats.getMonetaryRiskBand());
			if (oldScore == HIGH_RISK_BAND_SCORE) {
				executeRule = false;
			}
		}

		// Once a dimension is high no rule can raise it further, so the expression evaluation is
		// skipped.
		if (!executeRule)
			return;

		// execute the rule
		JexlExpression exp = ruleExpression.get(rule);

		JexlContext context = new MapContext();

		// Variable suffix Q1 to Q4 maps to bucket indices 0 to 3, so Q1 is the most recent three
		// months, not a calendar quarter.
		context.set("numTxnQ1", stats.getNumTransactionsPerQTR(0));
		context.set("numTxnQ2", stats.getNumTransactionsPerQTR(1));
		context.set("numTxnQ3", stats.getNumTransactionsPerQTR(2));
		context.set("numTxnQ4", stats.getNumTransactionsPerQTR(3));

		context.set("totTxnQ1", stats.getTotalTransactionsAmtPerQTR(0));
		context.set("totTxnQ2", stats.getTotalTransactionsAmtPerQTR(1));
		context.set("totTxnQ3", stats.getTotalTransactionsAmtPerQTR(2));
		context.set("totTxnQ4", stats.getTotalTransactionsAmtPerQTR(3));

		// The expression must yield a boolean; any other result type makes this cast fail.
		boolean result = (boolean) exp.evaluate(context);

		if (result) {

			if ("recency".contentEquals(dimension)) {

				String currentBand = stats.getRecencyRiskBand();
				if (currentBand == null) {
					stats.setRecencyRiskBand(riskBand);
				} else {
					int oldScore = getBandScore(stats.getRecencyRiskBand());
					int newScore = getBandScore(riskBand);

					// Replacing only on a strictly higher score means the result depends on the
					// configured HIGH, MEDIUM and LOW values keeping that order.
					if (newScore > oldScore) {
						stats.setRecencyRiskBand(riskBand);
					}
				}

			} else if ("frequency".contentEquals(dimension)) {

				String currentBand = stats.getFrequencyRiskBand();
				if (currentBand == null) {
					stats.setFrequencyRiskBand(riskBand);
				} else {
					int oldScore = getBandScore(stats.getFrequencyRiskBand());
					int newScore = getBandScore(riskBand);

					if (newScore > oldScore) {
						stats.setFrequencyRiskBand(riskBand);
					}
				}
			} else if ("monetary".contentEquals(dimension)) {

				String currentBand = stats.getMonetaryRiskBand();
				if (currentBand == null) {
					stats.setMonetaryRiskBand(riskBand);
				} else {
					int oldScore = getBandScore(stats.getMonetaryRiskBand());
					int newScore = getBandScore(riskBand);

					if (newScore > oldScore) {
						stats.setMonetaryRiskBand(riskBand);
					}
				}
			}

		}

	}

	/**
	 * Applies every rule for the pair's customer type. Since executeRule only raises bands, each
	 * dimension ends at the highest-scoring band among the rules that match.
	 */
	private static void evaluateRules(TxnStats stats) {

		String customerType = stats.isRetail() ? "retail" : "corporate";

		for (String ruleKey : rulesMap.keySet()) {

			String[] ruleComponents = retrieveRuleComponents(ruleKey);

			// components => "riskbyassociation","rule",dimension,band OR
			// "riskbyassociation","rule",dimension,customerType,band
			if (ruleComponents == null) {
				continue;
			}

			boolean evaluate = false;
			String dimension = ruleComponents[2];
			String riskBand = "";
			// Four-part rules apply to every pair, while five-part rules apply only when their
			// fourth part equals "retail" or "corporate" as derived from isRetail.
			if (ruleComponents.length == 4) {
				evaluate = true;
				riskBand = ruleComponents[3];

			} else if (ruleComponents.length == 5) {
				riskBand = ruleComponents[4];
				if (customerType.contentEquals(ruleComponents[3])) {
					evaluate = true;
				}
			}

			if (evaluate) {
				executeRule(dimension, riskBand, ruleKey, stats);
			}
		}
	}

	/**
	 * The score is the weighted sum of the three band scores divided by the sum of weights times
	 * HIGH_RISK_BAND_SCORE. With weights 1 and scores 10/5/1, bands high, medium and low give (10
	 * + 5 + 1) / 30 = 0.5333. All-low gives 0.1, and all weights 0 gives NaN.
	 */
	private static double computeScore(TxnStats stats) {
		double score = 0d;
		String freqBand = stats.getFrequencyRiskBand();

		// A dimension left without a band is stored as "low" so that the output line never prints
		// null.
		if (freqBand == null) {
			freqBand = "low";
			stats.setFrequencyRiskBand("low");
		}

		double fscore = freqBand.contentEquals("high") ? HIGH_RISK_BAND_SCORE
				: freqBand.contentEquals("medium") ? MEDIUM_RISK_BAND_SCORE : LOW_RISK_BAND_SCORE;

		String rBand = stats.getRecencyRiskBand();
		if (rBand == null) {
			rBand = "low";
			stats.setRecencyRiskBand("low");
		}

		double rscore = rBand.contentEquals("high") ? HIGH_RISK_BAND_SCORE
				: rBand.contentEquals("medium") ? MEDIUM_RISK_BAND_SCORE : LOW_RISK_BAND_SCORE;

		String mBand = stats.getMonetaryRiskBand();
		if (mBand == null) {
			mBand = "low";
			stats.setMonetaryRiskBand("low");
		}

		double mscore = mBand.contentEquals("high") ? HIGH_RISK_BAND_SCORE
				: mBand.contentEquals("medium") ? MEDIUM_RISK_BAND_SCORE : LOW_RISK_BAND_SCORE;

		score = FREQUENCY_RISK_BAND_WEIGHT * fscore + RECENCY_RISK_BAND_WEIGHT * rscore
				+ MONETARY_RISK_BAND_WEIGHT * mscore;

		// divide by the score if all the weights and risk bands are high
		double refScore = FREQUENCY_RISK_BAND_WEIGHT * HIGH_RISK_BAND_SCORE
				+ RECENCY_RISK_BAND_WEIGHT * HIGH_RISK_BAND_SCORE + MONETARY_RISK_BAND_WEIGHT * HIGH_RISK_BAND_SCORE;
		score = score / refScore;

		return score;
	}

	private static void executeCalculateWeightBatch(int batchId) {

		List<String> newRecords = records;
		records = new ArrayList<String>();
		pool.execute(() -> {

			// Default pool thread names look like "pool-N-thread-M", so part 3 is M, from 1 to
			// NUM_THREADS. Each thread therefore appends to one of the files initializeOutputFiles
			// prepared, and two tasks never write the same file at once.
			String threadId = Thread.currentThread().getName().split("-")[3];
			String fileName = "rfm_score_" + threadId + ".csv";

			DecimalFormat df = new DecimalFormat("#.####");
			List<String> rfmRecords = new ArrayList<String>();

			for (String key : newRecords) {
				TxnStats stats = txnStats.get(key);
				// default
				stats.setFrequencyRiskBand("low");
				// Every band restarts at "low" before the rules run. This gives getBandScore a
				// non-null value and means rules that name "low" never change the result.
				stats.setRecencyRiskBand("low");
				stats.setMonetaryRiskBand("low");

				// evaluate the RFM rules, assigns the risk bands
				evaluateRules(stats);

				// compute score based on weight
				double score = computeScore(stats);

				stats.setRfmScore(score);

				// stored per worker thread
				String source = key.split("~")[0];
				// Splitting the key on "~" recovers the two parties in their sorted order, not the
				// original transaction direction.
				String target = key.split("~")[1];

				// Columns are source, target, the three bands, four counts and four totals (most
				// recent first), then the score. DecimalFormat "#.####" writes at most four
				// decimals, so 0.533333 becomes "0.5333".
				rfmRecords.add(source + "," + target + "," + stats.getRecencyRiskBand() + ","
						+ stats.getFrequencyRiskBand() + "," + stats.getMonetaryRiskBand() + ","
						+ stats.getNumTransactionsPerQTR(0) + "," + stats.getNumTransactionsPerQTR(1) + ","
						+ stats.getNumTransactionsPerQTR(2) + "," + stats.getNumTransactionsPerQTR(3) + ","
						+ stats.getTotalTransactionsAmtPerQTR(0) + "," + stats.getTotalTransactionsAmtPerQTR(1) + ","
						+ stats.getTotalTransactionsAmtPerQTR(2) + "," + stats.getTotalTransactionsAmtPerQTR(3) + ","
						+ df.format(stats.getRfmScore()));

			}

			try {
				// Append mode keeps the lines from earlier batches that ran on the same thread.
				FileUtils.writeLines(new File(DATA_FOLDER + "/" + fileName), rfmRecords, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			logger.info("executeCalculateWeightBatch progres..." + batchId);

		});
	}

	/**
	 * Batches the pair keys the same way computeRFM batches lines, draining the pool every
	 * POOL_SIZE keys. It writes no result back to the caller beyond the TxnStats fields and the
	 * output files.
	 */
	private static void calculateWeight() {
		int batchId = 0;
		int count = 0;
		pool = Executors.newFixedThreadPool(NUM_THREADS);
		// Reset so the key batches never mix with leftover transaction lines.
		records = new ArrayList<String>();

		// for each source_target key
		for (String key : txnStats.keySet()) {

			records.add(key);
			count++;

			// evaluate RFM
			if (count % BATCH_SIZE == 0) {
				batchId++;
				executeCalculateWeightBatch(batchId);
				if (count % POOL_SIZE == 0) {
					pool.shutdown();
					try {
						pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pool = Executors.newFixedThreadPool(NUM_THREADS);
				}
			}

		}
		if (records.size() > 0) {
			batchId++;
			executeCalculateWeightBatch(batchId);
		}

		// shutdown pool
		pool.shutdown();
		try {
			pool.awaitTermination(24 * 60, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("No of records processed =" + count);
	}

	/**
	 * Loads the properties file named by CONFIG_FILE and compiles every rule expression once. It
	 * then sets weights, band scores, paths, sizes, column indices and the date format, falling
	 * back to defaults for absent keys.
	 */
	private static void initializeConfig() {
		try {
			Properties properties = new Properties();
			Config configParams = new Config();

			try (FileReader reader = new FileReader(CONFIG_FILE)) {
				properties.load(reader);
			}
			for (String key : properties.stringPropertyNames()) {
				configParams.getConfigParams().put(key, properties.getProperty(key));
			}
			for (String key : configParams.getConfigParams().keySet()) {
				if (key.startsWith("riskbyassociation_rule_")) {
					String rule = configParams.getConfigParams().get(key);
					rulesMap.put(key, rule);

					// compile & cache expressions
					JexlExpression exp = jexl.createExpression(rule);
					ruleExpression.put(key, exp);
				}
			}

			RECENCY_RISK_BAND_WEIGHT = Integer.parseInt(
					configParams.getConfigParams().getOrDefault("riskbyassociation_weight_recency", "1"));
			FREQUENCY_RISK_BAND_WEIGHT = Integer.parseInt(
					configParams.getConfigParams().getOrDefault("riskbyassociation_weight_frequency", "1"));
			MONETARY_RISK_BAND_WEIGHT = Integer.parseInt(
					configParams.getConfigParams().getOrDefault("riskbyassociation_weight_monetary", "1"));

			HIGH_RISK_BAND_SCORE = Integer.parseInt(
					configParams.getConfigParams().getOrDefault("riskbyassociation_weight_high", "10"));

			MEDIUM_RISK_BAND_SCORE = Integer.parseInt(
					configParams.getConfigParams().getOrDefault("riskbyassociation_weight_medium", "5"));

			LOW_RISK_BAND_SCORE = Integer
					.parseInt(configParams.getConfigParams().getOrDefault("riskbyassociation_weight_low", "1"));

			// These defaults differ from the static initialisers. For example, BATCH_SIZE becomes
			// 100 when it is absent from the file.
			DATA_FOLDER = configParams.getConfigParams().getOrDefault("DATA_FOLDER", "./");
			// With no INPUT_DATA_FILE entry the base name is "./", which computeRFM then extends
			// with ".csv" or a numbered suffix.
			INPUT_DATA_FILE = configParams.getConfigParams().getOrDefault("INPUT_DATA_FILE", "./");

			NUM_THREADS = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_THREADS", "8"));
			BATCH_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("BATCH_SIZE", "100"));
			POOL_SIZE = Integer.parseInt(configParams.getConfigParams().getOrDefault("POOL_SIZE", "50000"));
			NUM_FILES = Integer.parseInt(configParams.getConfigParams().getOrDefault("NUM_FILES", "1"));
			SOURCE_COLUMN_INDEX = Integer
					.parseInt(configParams.getConfigParams().getOrDefault("SOURCE_COLUMN_INDEX", "0"));
			TARGET_COLUMN_INDEX = Integer
					.parseInt(configParams.getConfigParams().getOrDefault("TARGET_COLUMN_INDEX", "1"));
			AMOUNT_COLUMN_INDEX = Integer
					.parseInt(configParams.getConfigParams().getOrDefault("AMOUNT_COLUMN_INDEX", "2"));
			DATE_COLUMN_INDEX = Integer
					.parseInt(configParams.getConfigParams().getOrDefault("DATE_COLUMN_INDEX", "3"));

			DATE_COLUMN_FORMAT = configParams.getConfigParams().getOrDefault("DATE_COLUMN_FORMAT",
					"yyyy-MM-dd");

			root_logger.setLevel(Level.ERROR);

			logger.info("configuration...");
			logger.info("RECENCY_RISK_BAND_WEIGHT=" + RECENCY_RISK_BAND_WEIGHT);
			logger.info("FREQUENCY_RISK_BAND_WEIGHT=" + FREQUENCY_RISK_BAND_WEIGHT);
			logger.info("MONETARY_RISK_BAND_WEIGHT=" + MONETARY_RISK_BAND_WEIGHT);

			logger.info("HIGH_RISK_BAND_SCORE=" + HIGH_RISK_BAND_SCORE);
			logger.info("MEDIUM_RISK_BAND_SCORE=" + MEDIUM_RISK_BAND_SCORE);
			logger.info("LOW_RISK_BAND_SCORE=" + LOW_RISK_BAND_SCORE);

			logger.info("DATA_FOLDER=" + DATA_FOLDER);

			logger.info("INPUT_DATA_FILE=" + INPUT_DATA_FILE);

			logger.info("NUM_THREADS=" + NUM_THREADS);
			logger.info("BATCH_SIZE=" + BATCH_SIZE);
			logger.info("POOL_SIZE=" + POOL_SIZE);
			logger.info("NUM_FILES=" + NUM_FILES);
			logger.info("SOURCE_COLUMN_INDEX=" + SOURCE_COLUMN_INDEX);
			logger.info("TARGET_COLUMN_INDEX=" + TARGET_COLUMN_INDEX);
			logger.info("AMOUNT_COLUMN_INDEX=" + AMOUNT_COLUMN_INDEX);
			logger.info("DATE_COLUMN_INDEX=" + DATE_COLUMN_INDEX);
			logger.info("configuration...done");

		} catch (Exception e) {

			// A failure partway, such as a bad rule expression or a non-numeric value, ends the run.
			logger.error("Error initializing the module: " + e);
			throw new RuntimeException(e);

		}
	}

	/**
	 * Creates or empties rfm_score_1.csv to rfm_score_N.csv, with N = NUM_THREADS, because later
	 * writes only append. It relies on initializeConfig having set DATA_FOLDER and NUM_THREADS.
	 */
	private static void initializeOutputFiles() {
		List<String> emptyContent = new ArrayList<>();
		for (int i = 1; i <= NUM_THREADS; i++) {
			String fileName = "rfm_score_" + i + ".csv";
			try {
				FileUtils.writeLines(new File(DATA_FOLDER + "/" + fileName), emptyContent, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The order is fixed: configuration, empty output files, the aggregation phase, then the
	 * scoring phase that reads what aggregation built.
	 */
	private static void runComputeRFM() {
		initializeConfig();
		initializeOutputFiles();

		long startTime = System.currentTimeMillis();
		computeRFM();
		long endTime = System.currentTimeMillis();
		logger.info("Time to run computeRFM=" + TimeUnit.MILLISECONDS.toMinutes((endTime - startTime)) + " minutes");
		logger.info("No of pairs=" + txnStats.keySet().size());
		startTime = System.currentTimeMillis();
		calculateWeight();
		endTime = System.currentTimeMillis();
		logger.info("Time to run calculateWeight=" + TimeUnit.MILLISECONDS.toMinutes((endTime - startTime)) + " minutes");
	}

	public static void main(String[] args) {
		root_logger.setLevel(Level.ERROR);
		logger.setLevel(Level.INFO);
		long startTime = System.currentTimeMillis();

		// The config path is the second argument; args[0] is not read, and fewer than two
		// arguments throws ArrayIndexOutOfBoundsException.
		CONFIG_FILE = args[1];
		runComputeRFM();
		long endTime = System.currentTimeMillis();
		logger.info("Total time=" + TimeUnit.MILLISECONDS.toSeconds((endTime - startTime)) + " seconds");

	}

}
