package com.ibm.fci.transformer;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.textanalytics.TextAnalyticsServer;

/**
 * The transformer posts each communication's text to the text-analytics service (the stand-in on
 * 127.0.0.1) and gives, and writes as CSV, one row per entity the service returns.
 */
public class DiscoveryFeatureExtractorTest {

	/**
	 * Created once in setUp and stopped in tearDown; both tests share them.
	 */
	static SparkSession spark;
	static HttpServer service;
	static Dataset<Row> comms;

	@BeforeClass
	public static void setUp() throws Exception {
		// local[2] runs two worker threads in this JVM; the web UI is off so the tests open no UI
		// port.
		spark = SparkSession.builder().master("local[2]").appName("discovery").config("spark.ui.enabled", "false").getOrCreate();
		// Port 0 lets the system pick a free port; the tests read it back from getAddress.
		service = TextAnalyticsServer.start(0);
		StructType schema = DataTypes.createStructType(Arrays.asList(
				DataTypes.createStructField("globalCommId", DataTypes.StringType, true),
				DataTypes.createStructField("initiatorId", DataTypes.StringType, true),
				DataTypes.createStructField("commText", DataTypes.StringType, true),
				DataTypes.createStructField("featureMap", DataTypes.createMapType(DataTypes.StringType, DataTypes.IntegerType), true)));
		// E-2's empty text checks that a text the service refuses gives no rows, rather than an
		// error.
		comms = spark.createDataFrame(Arrays.asList(
				RowFactory.create("E-1", "1", "I am worried. Do not sell the shares before Friday!", Collections.emptyMap()),
				RowFactory.create("E-2", "2", "", Collections.emptyMap())), schema);
	}

	@AfterClass
	public static void tearDown() {
		service.stop(0);
		spark.stop();
	}

	@Test
	public void entitiesOfEachTextAreReturnedAndWritten() throws Exception {
		// A new temporary directory each run, resolved to a child that does not exist yet, so the
		// write finds no earlier output.
		Path out = Files.createTempDirectory("discovery").resolve("entities");
		DiscoveryFeatureExtractor extractor = new DiscoveryFeatureExtractor().setInputCol("commText")
				.setServiceUrl("http://127.0.0.1:" + service.getAddress().getPort() + "/analyze").setHdfsOutPath(out.toString());
		// collectAsList runs the transform, including the posts to the service and the CSV write.
		List<Row> entities = extractor.transform(comms).collectAsList();
		// E-1 has one sentence with an action verb; the empty text of E-2 is refused by the service (no rows)
		assertEquals(1, entities.size());
		// Columns in order: sentence, action verb, then two flags, then the object.
		assertEquals(Arrays.asList("Do not sell the shares before Friday", "sell", "true", "neutral", "shares"),
				Arrays.asList(entities.get(0).getString(0), entities.get(0).getString(1), entities.get(0).getString(2),
						entities.get(0).getString(3), entities.get(0).getString(4)));
		// With header set to true, the first CSV line supplies the column names that getAs uses.
		Row written = spark.read().option("header", "true").csv(out.toString()).collectAsList().get(0);
		assertEquals("sell", written.getAs("actionverb"));
		assertEquals("shares", written.getAs("object"));
	}

	@Test
	public void unreachableServiceGivesNoEntities() throws Exception {
		Path out = Files.createTempDirectory("discovery").resolve("none");
		// Port 1 on the loopback, where the test expects nothing to listen.
		DiscoveryFeatureExtractor extractor = new DiscoveryFeatureExtractor().setInputCol("commText")
				.setServiceUrl("http://127.0.0.1:1/analyze").setHdfsOutPath(out.toString());
		Dataset<Row> result = extractor.transform(comms);
		assertEquals(0, result.count());
		// The schema keeps all five columns even when no row comes back.
		assertEquals(5, result.columns().length);
	}
}
