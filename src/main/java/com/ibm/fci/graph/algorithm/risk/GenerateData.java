/*
 * Writes a synthetic graph data set as five CSV files in one output folder. The files hold parties
 * with a SAR flag, random party-to-party relations, accounts with random feature columns,
 * account-to-party holder edges and random account-to-account transactions. main reads a party
 * count and a folder and sets the shared static sizes. generateData2Graph then runs the party
 * step, the account step (which ends by writing holders) and the transaction step in turn. Each
 * generator first writes its header so as to replace any earlier file, then gathers rows in a list
 * and appends them in batches sized by WRITE_BATCH_SIZE, with a final append for the remainder. An
 * exception inside a step is logged and stops only that step.
 */
package com.ibm.fci.graph.algorithm.risk;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

public class GenerateData {
    private static Logger root_logger = (Logger) LoggerFactory.getLogger("ROOT");
    private static Logger logger = (Logger) LoggerFactory.getLogger(GenerateData.class.getName());
    private static int NUM_PARTIES = 10000;
    /**
     * Computed once at class load from the default NUM_PARTIES, so main must recompute it after
     * changing the party count.
     */
    private static int NUM_ACCOUNTS = 1 * NUM_PARTIES;
    /**
     * Share of parties, in percent, flagged as SAR; generateAccountHolders scales it by 10 to pick
     * the accounts that get a second holder.
     */
    private static int percentageSAR = 1;
    /**
     * Rows gathered in memory before each append; a flush fires when the loop index is a nonzero
     * multiple of it.
     */
    private static int WRITE_BATCH_SIZE = 50000;
    private static String OUTPUT_FOLDER_PATH = "./";

    private static void generateParty() {
        try {
            List<String> records = new ArrayList<String>();
            // Writing the header with append false replaces any party.csv left from an earlier
            // run; every later write appends.
            records.add("node_id,nodeLabel,partyType,sar");
            org.apache.commons.io.FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/party.csv"), records, false);
            records = new ArrayList<String>();
            for (int i = 0; i < NUM_PARTIES; i++) {
                // Turns the percentage into a stride. With 10000 parties and percentageSAR 1,
                // (1*10000)/100 is 100 and 10000/100 is 100, so parties 0, 100, 200 ... are
                // flagged, which is 100 in all, or 1%.
                int denominator = (percentageSAR * NUM_PARTIES) / 100;
                denominator = NUM_PARTIES / denominator;
                boolean sar = false;
                if ((i % denominator) == 0) {
                    sar = true;
                }
                records.add(i + ",party,individual," + sar);
                // The first flush happens at i = WRITE_BATCH_SIZE and so writes one row more than
                // the batch size (indexes 0 to 50000 with the default); later flushes write
                // WRITE_BATCH_SIZE rows each.
                if (i != 0 && (i % WRITE_BATCH_SIZE == 0)) {
                    FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/party.csv"), records, true);
                    records = new ArrayList<String>();
                }
            }
            // Appends whatever the last partial batch holds; an empty list adds nothing.
            FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/party.csv"), records, true);

            logger.info("No of parties=" + NUM_PARTIES);
            logger.info("generate party relation...");
            // One loop pass per 10% of the party count, and each pass writes two edges, so 10000
            // parties give 1000 passes and 2000 relations.
            int numRelations = (NUM_PARTIES * 10) / 100;
            Random r = new Random();
            records = new ArrayList<String>();
            records.add("edgeLabel,source,target,weight");
            org.apache.commons.io.FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/party_relations.csv"), records, false);
            records = new ArrayList<String>();
            int counter = 0;
            for (int i = 0; i < numRelations; i++) {
                int source = r.nextInt(NUM_PARTIES);
                int target = r.nextInt(NUM_PARTIES);

                // Redraws until the target differs from the source, so no edge links a party to
                // itself; the same pair may still be drawn again on another pass.
                while (target == source) {
                    target = r.nextInt(NUM_PARTIES);
                    if (target != source) {
                        break;
                    }
                }
                records.add("related," + source + "," + target + ",1.0");
                counter++;

                // The second edge starts at the first edge's target and runs to a fresh party,
                // redrawn until it differs from that target.
                source = r.nextInt(NUM_PARTIES);
                while (target == source) {
                    source = r.nextInt(NUM_PARTIES);
                    if (target != source) {
                        break;
                    }
                }
                records.add("related," + target + "," + source + ",1.0");
                counter++;
                // The batch check counts passes, not rows, so a flushed batch holds two rows per
                // pass.
                if (i != 0 && (i % WRITE_BATCH_SIZE == 0)) {
                    FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/party_relations.csv"), records, true);
                    records = new ArrayList<String>();
                }
            }
            FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/party_relations.csv"), records, true);
            logger.info("No of p-p relations=" + counter);

        } catch (Exception e) {
            logger.error("Error generating party.csv" + e);
        }

    }

    private static void generateAccount() {
        try {
            int denominator = (percentageSAR * NUM_PARTIES) / 100;
            denominator = NUM_PARTIES / Math.max(1, denominator);
            List<String> records = new ArrayList<String>();
            records.add("node_id,nodeLabel,deg_out,deg_in,lp,egonet1_num,egonet2_num,egonet1_prob,egonet2_prob,pg,association_score");
            org.apache.commons.io.FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/accounts.csv"), records, false);
            records = new ArrayList<String>();
            for (int i = 0; i < NUM_ACCOUNTS; i++) {
                Random r = new Random();
                // Every column after the id is random: deg_out, deg_in, egonet1_num and
                // egonet2_num in 0..9, lp in 0..1, and the probability, pg and score columns in
                // [0, 1).
                records.add(i + ",account," + r.nextInt(10) + "," + r.nextInt(10) + "," + r.nextInt(2) + "," + r.nextInt(10) + "," + r.nextInt(10) + "," + r.nextFloat() + "," + r.nextFloat() + ","
                        + r.nextDouble() + "," + r.nextFloat());
                if (i != 0 && (i % WRITE_BATCH_SIZE == 0)) {
                    FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/accounts.csv"), records, true);
                    records = new ArrayList<String>();
                }

            }
            FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/accounts.csv"), records, true);
            // Holder edges are written only after the whole accounts file has been written; an
            // exception above skips this call.
            generateAccountHolders();
        } catch (Exception e) {
            logger.error("Error generating accounts " + e);
        }
        // Logged after the catch, so the configured count is reported even when writing failed.
        logger.info("No of accounts..." + NUM_ACCOUNTS);
    }

    private static void generateAccountHolders() {
        try {
            Random r = new Random();
            // Uses ten times the SAR percentage as a stride. With 10000 parties, (1*10*10000)/100
            // is 1000 and 10000/1000 is 10, so every tenth account (0, 10, 20 ...) gets a second
            // holder.
            int denominator = (percentageSAR * 10 * NUM_PARTIES) / 100;
            denominator = NUM_PARTIES / denominator;
            List<String> records = new ArrayList<String>();
            records.add("edgeLabel,source,target,weight");
            org.apache.commons.io.FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/accounts_holders.csv"), records, false);
            records = new ArrayList<String>();
            int counter = 0;

            for (int i = 0; i < NUM_ACCOUNTS; i++) {
                // The account index is the edge source and a random party its first holder, so
                // every account has at least one holder and a party may hold several accounts.
                int source = i;
                int target = r.nextInt(NUM_PARTIES);
                records.add("accountHolder," + source + "," + target + ",1.0");
                counter++;

                boolean hasMoreHolders = (i % denominator) == 0;
                int target2 = 0;
                if (hasMoreHolders) {
                    target2 = r.nextInt(NUM_PARTIES);
                    // The second holder is redrawn until it differs from the first; with 10000
                    // parties this gives 10000 + 1000 = 11000 holder edges.
                    while (target == target2) {
                        target2 = r.nextInt(NUM_PARTIES);
                        if (target != target2) {
                            break;
                        }
                    }
                    records.add("accountHolder," + source + "," + target2 + ",1.0");
                    counter++;
                }
                if (i != 0 && (i % WRITE_BATCH_SIZE == 0)) {
                    FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/accounts_holders.csv"), records, true);
                    records = new ArrayList<String>();
                }

            }

            FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/accounts_holders.csv"), records, true);
            logger.info("No of account holders=" + counter);
        } catch (Exception e) {
            logger.error("Error generating accounts " + e);
        }
    }

    private static void generateTransactions() {
        Random r = new Random();
        try {

            List<String> records = new ArrayList<String>();
            records.add("transaction_id,source,target,amount,year,month,date");
            FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/transactions.csv"), records, false);
            records = new ArrayList<String>();
            int counter = 0;
            DecimalFormat df = new DecimalFormat("00");
            for (int i = 0; i < NUM_ACCOUNTS; i++) {

                // Per account index there are 1 to 5 random source/target pairs, each with 1 to 5
                // transactions, so one index adds 1 to 25 rows; the index serves only as a loop
                // count.
                int numTxns = (1 + r.nextInt(5));
                for (int j = 0; j < numTxns; j++) {
                    long sourceId = r.nextInt(NUM_ACCOUNTS);
                    long targetId = r.nextInt(NUM_ACCOUNTS);
                    // Redraws the target until it differs from the source, so no account pays
                    // itself.
                    while (targetId == sourceId) {
                        targetId = r.nextInt(NUM_ACCOUNTS);
                    }
                    int numTxnsPerTarget = (1 + r.nextInt(5));
                    for (int t = 0; t < numTxnsPerTarget; t++) {
                        Calendar cal = Calendar.getInstance();
                        int year = 2019;
                        int month = 1 + new Random().nextInt(12);
                        int date = 1 + new Random().nextInt(20);
                        cal.set(year, month, date);
                        // Amount is one of 500, 1000, 1500, 2000 or 2500.
                        double amount = 500 * (new Random().nextInt(5) + 1);
                        // The id is counter + 1, so ids run 1, 2, 3 ... across the whole file; the
                        // "00" format pads month and day to two digits, so 3 becomes 03.
                        String record = counter + 1 + "," + sourceId + "," + targetId + "," + amount + "," + df.format(year) + "-" + df.format(month) + "-" + df.format(date);
                        records.add(record);
                        counter++;
                    }
                }
                // Flushing follows the account index, so one batch can hold up to 25 rows per
                // index.
                if (i != 0 && (i % WRITE_BATCH_SIZE == 0)) {
                    FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/transactions.csv"), records, true);
                    records = new ArrayList<String>();
                }

            }
            FileUtils.writeLines(new File(OUTPUT_FOLDER_PATH + "/transactions.csv"), records, true);
            logger.info("No of tranasctions=" + counter);

        } catch (Exception e) {
            logger.error("Error generating transactions:" + e);
        }

    }

    /**
     * The steps write separate files and share only the static sizes; they run one after another
     * with start and done log lines around each.
     */
    private static void generateData2Graph() {

        logger.info("generate party...");
        generateParty();
        logger.info("generate party...done");

        logger.info("generate account...");
        generateAccount();
        logger.info("generate account...done");
        logger.info("generate transactions...");
        generateTransactions();
        logger.info("generate transactions...done");

    }

    public static void main(String[] args) {

        try {
            // Only errors from other loggers are shown, while this class logs at INFO.
            root_logger.setLevel(Level.ERROR);
            logger.setLevel(Level.INFO);
            // Needs the party count and the output folder; with fewer arguments it logs the usage
            // line and writes nothing.
            if (args.length < 2) {
                logger.error("<NUM_PARTIES> <OUTPUT_PATH>");
            } else {
                NUM_PARTIES = Integer.parseInt(args[0]);
                OUTPUT_FOLDER_PATH = args[1];
                // Must follow the assignment of NUM_PARTIES, since the field initializer ran with
                // the default count.
                NUM_ACCOUNTS = 1 * NUM_PARTIES;
                long startTime = System.currentTimeMillis();
                generateData2Graph();
                long endTime = System.currentTimeMillis();
                // Converts milliseconds to minutes: 90000 ms gives 90 s and then 1.5, printed with
                // at most two decimals.
                double totalTime = endTime - startTime;
                totalTime = totalTime / 1000;
                totalTime = totalTime / 60;
                DecimalFormat df = new DecimalFormat("#.##");
                logger.info("Total time to load data = " + df.format(totalTime) + " in minutes");
            }

        } catch (Exception e) {
            // A non-numeric count makes Integer.parseInt throw NumberFormatException, which lands
            // here before any file is written.
            e.printStackTrace();
            logger.error(e.toString());
        }
    }

}
