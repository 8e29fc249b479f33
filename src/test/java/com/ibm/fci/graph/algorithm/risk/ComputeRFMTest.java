/*
 * Runs ComputeRFM's main on a CSV of transactions written into a temporary folder, with settings
 * taken from a key=value file built by GraphTestSupport.toolConfig, then reads the scores it
 * writes to rfm_score_1.csv. The tests cover banding by configured rules, skipping bad records one
 * at a time, counting duplicate lines separately, and failing on a setting that is not a number.
 * Dates are set relative to today, so each transfer falls in the same period whenever the test
 * runs.
 */
package com.ibm.fci.graph.algorithm.risk;

import static org.junit.Assert.assertTrue;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Recency/frequency/monetary risk bands per account pair from a transaction file. */
public class ComputeRFMTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bandsAccountPairs() throws Exception {
		File folder = tmp.getRoot();
		// GenerateData's layout: transaction_id,source,target,amount,date
		String recent = LocalDate.now().minusDays(10).toString(), old = LocalDate.now().minusDays(200).toString();
		// The header names seven columns while each row has five. The column indexes in the config
		// point at row fields, with the id at 0.
		Files.write(new File(folder, "transactions.csv").toPath(), List.of("transaction_id,source,target,amount,year,month,date",
				"1,A,B,500.0," + recent, "2,B,A,500.0," + recent, "3,A,B,500.0," + recent, "4,D,C,200.0," + old));
		// The rule keys set the bands: three or more first-period transfers give frequency high,
		// and a first-period total over 1000 gives monetary medium.
		String config = GraphTestSupport.toolConfig(folder, "rfm.properties", "DATA_FOLDER", folder.getPath(), "INPUT_DATA_FILE", "transactions",
				"NUM_FILES", "1", "NUM_THREADS", "1", "SOURCE_COLUMN_INDEX", "1", "TARGET_COLUMN_INDEX", "2", "AMOUNT_COLUMN_INDEX", "3",
				"DATE_COLUMN_INDEX", "4", "riskbyassociation_rule_frequency_high", "numTxnQ1 >= 3",
				"riskbyassociation_rule_monetary_medium", "totTxnQ1 > 1000", "riskbyassociation_rule_recency_corporate_high", "numTxnQ1 > 0",
				// a rule for retail customers does not apply to the (corporate) pairs
				"riskbyassociation_rule_frequency_retail_high", "numTxnQ3 > 0");

		ComputeRFM.main(new String[] { "", config });

		List<String> scores = Files.readAllLines(new File(folder, "rfm_score_1.csv").toPath());
		// A,B gathers both directions, A to B twice and B to A once, for 3 transfers and 1500.0 in
		// the first period. The D to C transfer is written as C,D, with the smaller name first,
		// and no rule matches it, so all three bands are low.
		assertTrue(scores.toString(), scores.contains("A,B,high,high,medium,3,0,0,0,1500.0,0.0,0.0,0.0,0.8333"));
		assertTrue(scores.toString(), scores.contains("C,D,low,low,low,0,0,1,0,0.0,0.0,200.0,0.0,0.1"));
	}

	@Test
	public void badRecordsSkipOnlyThemselves() throws Exception {
		File folder = tmp.getRoot();
		String recent = LocalDate.now().minusDays(10).toString();
		Files.write(new File(folder, "transactions.csv").toPath(), List.of("transaction_id,source,target,amount,year,month,date",
				"1,K,L,100.0," + recent, "2,M,N,100.0,not a date", "3,O,P,," + recent, "4,Q,R,100.0," + recent, "5,S,T,100.0," + recent,
				"6,U,V,100.0," + recent));
		String config = GraphTestSupport.toolConfig(folder, "rfm.properties", "DATA_FOLDER", folder.getPath(), "INPUT_DATA_FILE", "transactions",
				"NUM_FILES", "1", "NUM_THREADS", "1", "SOURCE_COLUMN_INDEX", "1", "TARGET_COLUMN_INDEX", "2", "AMOUNT_COLUMN_INDEX", "3",
				"DATE_COLUMN_INDEX", "4");

		ComputeRFM.main(new String[] { "", config });

		// a record with a bad date or amount is left out, the others of its batch are still scored
		List<String> scores = Files.readAllLines(new File(folder, "rfm_score_1.csv").toPath());
		// Row 2 has a bad date and row 3 an empty amount. The four good pairs must each still
		// appear.
		for (String pair : new String[] { "K,L,", "Q,R,", "S,T,", "U,V," })
			assertTrue(scores.toString(), scores.stream().anyMatch(line -> line.startsWith(pair)));
	}

	@Test
	public void identicalTransactionsAllCount() throws Exception {
		File folder = tmp.getRoot();
		String recent = LocalDate.now().minusDays(10).toString();
		// the default layout source,target,amount,date has no transaction id: two equal transfers give two equal lines
		Files.write(new File(folder, "transactions.csv").toPath(), List.of("source,target,amount,date", "E,F,100.0," + recent, "E,F,100.0," + recent,
				"F,E,50.0," + recent));
		String config = GraphTestSupport.toolConfig(folder, "rfm.properties", "DATA_FOLDER", folder.getPath(), "INPUT_DATA_FILE", "transactions",
				"NUM_FILES", "1", "NUM_THREADS", "1");

		ComputeRFM.main(new String[] { "", config });

		List<String> scores = Files.readAllLines(new File(folder, "rfm_score_1.csv").toPath());
		// Two 100.0 lines and one 50.0 line in the other direction give 3 transfers and 250.0 for
		// the pair E,F.
		assertTrue(scores.toString(), scores.stream().anyMatch(line -> line.startsWith("E,F,") && line.contains(",3,0,0,0,250.0,0.0,0.0,0.0,")));
	}

	@Test(expected = RuntimeException.class)
	public void settingThatIsNoNumberFailsTheRun() throws Exception {
		File folder = tmp.getRoot();
		Files.write(new File(folder, "transactions.csv").toPath(), List.of("source,target,amount,date", "G,H,100.0," + LocalDate.now()));
		// DATE_COLUMN_INDEX is set to "fourth", which is not a number, so main must throw a
		// RuntimeException instead of carrying on.
		ComputeRFM.main(new String[] { "", GraphTestSupport.toolConfig(folder, "rfm.properties", "DATA_FOLDER", folder.getPath(), "INPUT_DATA_FILE",
				"transactions", "NUM_FILES", "1", "NUM_THREADS", "1", "DATE_COLUMN_INDEX", "fourth") });
	}
}
