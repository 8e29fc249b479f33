/*
 * Builds accounts carrying stored features and transaction edges in the main graph, and tcycle
 * vertices in the insights graph whose members are transaction ids. GraphFeatureExtractor then
 * joins each account to the cycles it sends money in. The CSV it writes holds each account's
 * features, the cycle aggregates (largest SAR share, lengths, amounts) and the sar flag.
 */
package com.ibm.fci.graph.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.graph.algorithm.GraphTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.JanusGraphFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The network features of each account, with those of the temporal cycles it sends money in. */
public class GraphFeatureExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets the stored features that become the columns ego1_num to pr. Only sar and ego1_num
	 * differ between accounts.
	 */
	private static Vertex account(JanusGraph graph, boolean sar, int ego1) {
		Vertex account = graph.addVertex("account");
		account.property("sar", sar);
		account.property("ego1_num", ego1);
		account.property("ego1_prop", 0.5);
		account.property("ego2_num", 2);
		account.property("ego2_prop", 0.25);
		account.property("lp", 7L);
		account.property("pr", 0.3);
		return account;
	}

	@Test(timeout = 300000)
	public void writesFeatureFile() throws Exception {
		File folder = tmp.getRoot();
		String fci = GraphTestSupport.graphConfig(folder, "fci-graph.properties");
		String insights = GraphTestSupport.graphConfig(folder, "fci-graph-insights.properties");
		JanusGraph graph = JanusGraphFactory.open(fci);
		Vertex a1 = account(graph, true, 1), a2 = account(graph, false, 0), a3 = account(graph, false, 0);
		// The transaction_id values are what the tcycle members refer to.
		a1.addEdge("transaction", a2, "transaction_id", "t1", "transaction_amount", 100f);
		a2.addEdge("transaction", a3, "transaction_id", "t2", "transaction_amount", 50f);
		a3.addEdge("transaction", a1, "transaction_id", "t3", "transaction_amount", 20f);
		graph.tx().commit();
		long id1 = (Long) a1.id();
		graph.close();
		// a temporal cycle as TemporalCycleDetection writes it
		JanusGraph insightsGraph = JanusGraphFactory.open(insights);
		// The cycle lists its transaction ids as a string array property.
		insightsGraph.addVertex("tcycle").property("members", new String[] { "t1", "t2", "t3" });
		insightsGraph.tx().commit();
		insightsGraph.close();
		File features = new File(folder, "features.csv");

		GraphFeatureExtractor.main(new String[] { fci, insights, features.getPath(), "true" });

		List<String> lines = Files.readAllLines(features.toPath());
		// The header plus one row for each of the three accounts.
		assertEquals(4, lines.size());
		assertEquals("account_id,ego1_num,ego1_prop,ego2_num,ego2_prop,lp,pr,feature.cycle.maxSARProp,feature.cycle.minLength,"
				+ "feature.cycle.avgLength,feature.cycle.maxLength,feature.cycle.maxAmount,feature.cycle.minAmount,feature.cycle.avgAmount,sar", lines.get(0));
		// In a1's row, the cycle has 3 members and amounts 100+50+20=170, so the maximum, minimum
		// and average are all 170. maxSARProp is 1 SAR account of 3, and sar is written as 1.
		assertTrue(lines.toString(), lines.contains(id1 + ",1,0.5,2,0.25,7,0.3,0.3333333333333333,3,3,3,170.0,170.0,170.0,1"));
		// each member's sending account counts once: 1 SAR account of 3
		for (String line : lines.subList(1, 4))
			assertEquals(line, "0.3333333333333333", line.split(",")[7]);

		// a second run on the same graphs, with the features already stored, writes the file again
		features.delete();
		GraphFeatureExtractor.main(new String[] { fci, insights, features.getPath(), "false" });
		assertEquals(4, Files.readAllLines(features.toPath()).size());
	}

	@Test(timeout = 300000)
	public void accountInTwoCyclesGetsBoth() throws Exception {
		File folder = tmp.getRoot();
		String fci = GraphTestSupport.graphConfig(folder, "fci-graph.properties");
		String insights = GraphTestSupport.graphConfig(folder, "fci-graph-insights.properties");
		JanusGraph graph = JanusGraphFactory.open(fci);
		Vertex a1 = account(graph, true, 1), a2 = account(graph, false, 0), a3 = account(graph, false, 0), a4 = account(graph, false, 0);
		a1.addEdge("transaction", a2, "transaction_id", "t1", "transaction_amount", 100f);
		a2.addEdge("transaction", a1, "transaction_id", "t2", "transaction_amount", 50f);
		a1.addEdge("transaction", a3, "transaction_id", "t3", "transaction_amount", 10f);
		a3.addEdge("transaction", a4, "transaction_id", "t4", "transaction_amount", 20f);
		a4.addEdge("transaction", a1, "transaction_id", "t5", "transaction_amount", 30f);
		graph.tx().commit();
		long id1 = (Long) a1.id();
		graph.close();
		JanusGraph insightsGraph = JanusGraphFactory.open(insights);
		// One cycle of two members and one of three, both passing through a1.
		insightsGraph.addVertex("tcycle").property("members", new String[] { "t1", "t2" });
		insightsGraph.addVertex("tcycle").property("members", new String[] { "t3", "t4", "t5" });
		insightsGraph.tx().commit();
		insightsGraph.close();
		File features = new File(folder, "features.csv");

		GraphFeatureExtractor.main(new String[] { fci, insights, features.getPath(), "true" });

		// a1 sends t1 and t3: cycles of 150 (1 SAR of 2) and 60 (1 SAR of 3)
		List<String> lines = Files.readAllLines(features.toPath());
		// maxSARProp is max(1/2, 1/3) = 0.5, lengths are 2 and 3 with avgLength 2, and amounts are
		// 150 and 60 with average (150+60)/2 = 105.
		assertTrue(lines.toString(), lines.contains(id1 + ",1,0.5,2,0.25,7,0.3,0.5,2,2,3,150.0,60.0,105.0,1"));
	}
}
