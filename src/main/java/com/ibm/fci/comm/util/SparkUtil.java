/*
 * Helpers that connect a Spark job to its configuration, a JDBC database and HDFS. Configuration
 * properties feed both the JDBC connection settings and the Spark session conf, and password
 * values are Base64-decoded through Utility.decode on the way. loadInitialData pulls active
 * parties to the driver once and sorts them into lookup maps keyed by contact point, one map per
 * communication type. parseCommunicationFromHDFS turns raw text lines into a Dataset whose schema
 * is inferred from JSON. persistCommWithFeaturestoHDFS folds the feature columns into one JSON
 * string per row and writes CSV.
 */
package com.ibm.fci.comm.util;

import com.ibm.fci.comm.parser.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

public class SparkUtil {

	static transient Logger sifsLogger = LogManager.getLogger(SparkUtil.class);

	/**
	 * Builds the JDBC user and password from db2user and db2password. The password value must be
	 * Base64 text, or Utility.decode throws IllegalArgumentException. A missing db2user makes put
	 * throw NullPointerException, because Properties rejects null values.
	 */
	public static Properties getDBProperties(Properties configProp) {
		Properties connectionProperties = new Properties();
		connectionProperties.put("user", configProp.getProperty("db2user"));
		connectionProperties.put("password", Utility.decode(configProp.getProperty("db2password")));
		return connectionProperties;
	}

	/**
	 * Copies every configuration entry into the Spark runtime conf under the same key. A null
	 * configProp leaves the conf unchanged.
	 */
	public static void createSparkProperties(SparkSession spark, Properties configProp) {
		if (configProp != null) {
			Set<String> propertySet = configProp.stringPropertyNames();
			for (String propertyName : propertySet) {
				// The key match is case-sensitive, so db2password is decoded while a key such as
				// dbPassword is copied exactly as stored.
				if (propertyName.contains("password")) {
					spark.conf().set(propertyName, Utility.decode(configProp.getProperty(propertyName)));
				} else {
					spark.conf().set(propertyName, configProp.getProperty(propertyName));
				}

			}

		}
	}

	/**
	 * The parenthesised SQL is passed where a table name would go, so Spark runs the four-table
	 * join as a JDBC subquery. All rows are then collected to the driver and must fit in its
	 * memory. The returned map always holds the five keys e-mail, chat, phone, ipaddress and
	 * loginname, even when an inner map is empty.
	 */
	public static Map<String, Object> loadInitialData(SparkSession spark, Properties configProp) throws Exception {
		String sql = "(SELECT A.PARTY_ID,A.PARTY_FIRST_NAME,A.PARTY_LAST_NAME,B.PRIMARY_CONTACT_POINT, B.ALTERNATE_CONTACT_POINT, C.COMM_TYPE as COMM_TYPE, D.PARTY_JOB_ROLE_NAME as PARTY_JOB_ROLE_NAME FROM PARTY_MASTER A, PARTY_CONTACT_POINT B, COMM_TYPE_MASTER C, PARTY_JOB_ROLE_MASTER D WHERE A.PARTY_ID = B.PARTY_ID AND B.COMM_TYPE_ID = C.COMM_TYPE_ID AND A.PARTY_JOB_ROLE_ID = D.PARTY_JOB_ROLE_ID AND A.PARTY_STATUS = 'active')";
		Dataset<Row> partyData = spark.read().jdbc(configProp.getProperty("db2jdbcurl"), sql,
				getDBProperties(configProp));

		Map<String, Party> emailPartyMap = new HashMap<String, Party>();
		Map<String, Party> chatPartyMap = new HashMap<String, Party>();
		Map<String, Party> phonePartyMap = new HashMap<String, Party>();
		Map<String, Party> ipAddressPartyMap = new HashMap<String, Party>();
		Map<String, Party> loginNamePartyMap = new HashMap<String, Party>();

		List<Row> rowList = partyData.collectAsList();
		for (Row row : rowList) {
			Party party = new Party();
			// The cast assumes the JDBC driver maps PARTY_ID to a Spark long; any other numeric
			// type throws ClassCastException here.
			party.setPartyId((Long) row.getAs("PARTY_ID"));
			party.setFirstName((String) row.getAs("PARTY_FIRST_NAME"));
			party.setLastName((String) row.getAs("PARTY_LAST_NAME"));
			party.setPrimaryContactPoint((String) row.getAs("PRIMARY_CONTACT_POINT"));
			party.setAlternateContactPoint((String) row.getAs("ALTERNATE_CONTACT_POINT"));
			party.setCommmType((String) row.getAs("COMM_TYPE"));
			party.setJobRole((String) row.getAs("PARTY_JOB_ROLE_NAME"));

			// The type match ignores case, so E-MAIL goes to the e-mail map, and rows of any other
			// type are built but dropped. Within one map, a repeated primary contact point keeps
			// only the last row read.
			if ("e-mail".equalsIgnoreCase((String) row.getAs("COMM_TYPE"))) {
				emailPartyMap.put(party.getPrimaryContactPoint(), party);
			} else if ("chat".equalsIgnoreCase((String) row.getAs("COMM_TYPE"))) {
				chatPartyMap.put(party.getPrimaryContactPoint(), party);
			} else if ("phone".equalsIgnoreCase((String) row.getAs("COMM_TYPE"))) {
				phonePartyMap.put(party.getPrimaryContactPoint(), party);
			} else if ("ipaddress".equalsIgnoreCase((String) row.getAs("COMM_TYPE"))) {
				ipAddressPartyMap.put(party.getPrimaryContactPoint(), party);
			} else if ("loginname".equalsIgnoreCase((String) row.getAs("COMM_TYPE"))) {
				loginNamePartyMap.put(party.getPrimaryContactPoint(), party);
			}

		}

		Map<String, Object> masterDataMap = new HashMap<String, Object>();
		masterDataMap.put("e-mail", emailPartyMap);
		masterDataMap.put("chat", chatPartyMap);
		masterDataMap.put("phone", phonePartyMap);
		masterDataMap.put("ipaddress", ipAddressPartyMap);
		masterDataMap.put("loginname", loginNamePartyMap);

		return masterDataMap;
	}

	/**
	 * Each line of the files at commPath becomes one row in a single column named value. That
	 * value is turned into a JSON string according to messageType, and Spark infers the schema
	 * from the JSON. An unknown or null messageType, or any exception, returns null, and the
	 * exception is only logged.
	 */
	public static Dataset<Row> parseCommunicationFromHDFS(SparkSession spark, String commPath, String messageType) {

		Dataset<Row> commDataSet = null;
		try {
			long readStart = System.nanoTime();
			Dataset<Row> commMergedRow = spark.read().option("header", "false").text(commPath);
			
			long readEnd = System.nanoTime();
			JavaRDD<Row> xmlRdd = commMergedRow.toJavaRDD();
			
			long parseStart = System.nanoTime();
			if ("EMAIL".equalsIgnoreCase(messageType)) {
				JavaRDD<String> jsonRDD = xmlRdd.map(new Function<Row, String>() {
					public String call(Row row) throws Exception {
						return XMLParser.parseEmailData(row.getAs("value"));

					}
				});
				// json() scans the mapped strings to infer a schema, so this call is where
				// XMLParser first runs and where parse failures reach the catch.
				commDataSet = spark.read().json(jsonRDD);
			} else if ("CHAT".equalsIgnoreCase(messageType)) {
				JavaRDD<String> jsonRDD = xmlRdd.map(new Function<Row, String>() {
					public String call(Row row) throws Exception {
						return XMLParser.parseChatData(row.getAs("value"));

					}
				});
				commDataSet = spark.read().json(jsonRDD);
			} else if ("COMM".equalsIgnoreCase(messageType)) {
				JavaRDD<String> jsonRDD = xmlRdd.map(new Function<Row, String>() {
					public String call(Row row) throws Exception {
						// COMM lines pass through unchanged, so each input line must already be
						// one JSON document.
						return row.getAs("value");

					}
				});
				commDataSet = spark.read().json(jsonRDD);
			}
			long parseEnd = System.nanoTime();
			sifsLogger.info("Total Time to Read from HDFS " + (readEnd - readStart) + " ns");
			sifsLogger.info("Total Time to Parse data " + (parseEnd - parseStart) + " ns");
		} catch (Exception e) {
			sifsLogger.error("Error in parseCommunicationFromHDFS ", e);
		}
		return commDataSet;

	}

	/**
	 * Keeps commId, globalCommId and commText, and replaces every column whose name contains
	 * Feature (case-sensitive) with one JSON string column named features. The result is written
	 * as CSV with a header, replacing anything already at hdfsPath. Failures are logged with the
	 * row count and rethrown as a RuntimeException.
	 */
	public static void persistCommWithFeaturestoHDFS(Dataset<Row> commDataset, String hdfsPath) {
		try {
			String[] colArr = commDataset.columns();

			List<String> featureColList = new ArrayList<String>();
			for (int i = 0; i < colArr.length; i++) {
				if (colArr[i].contains("Feature")) {
					featureColList.add(colArr[i]);
				}
			}

			JavaRDD<Row> commRdd = commDataset.toJavaRDD();

			JavaRDD<Row> transformedRdd = commRdd.map(new Function<Row, Row>() {
				public Row call(Row row) throws Exception {
					JSONArray features = new JSONArray();

					for (String col : featureColList) {
						// Feature columns are read as strings. A null or empty value leaves that
						// feature out, so for example FeatureA holding x and an empty FeatureB
						// give a features array with one entry, name FeatureA and value x.
						String json = row.getAs(col);
						if (json != null && json.length() > 0) {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("name", col);
							jsonObj.put("value", json);
							features.put(jsonObj);
						}
					}
					JSONObject featureobj = new JSONObject();
					featureobj.put("features", features);
					// The value order must match the schema built below: commId, globalCommId,
					// commText, then features.
					return RowFactory.create(row.getAs("commId"), row.getAs("globalCommId"),
							row.getAs("commText"), featureobj.toString());
				}
			});

			List<StructField> fields = new ArrayList<StructField>();
			StructField field = DataTypes.createStructField("commId", DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField("globalCommId", DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField("commText", DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField("features", DataTypes.StringType, true);
			fields.add(field);

			StructType schema = DataTypes.createStructType(fields);

			// The mapped RDD holds untyped Rows, so the explicit schema supplies the column names
			// and types.
			Dataset<Row> transDataset = commDataset.sparkSession().createDataFrame(transformedRdd, schema);

			transDataset.write().mode("overwrite").option("header", "true").csv(hdfsPath);
			sifsLogger.info("Data persisted to HDFS!!");

		} catch (Exception e) {
			sifsLogger.error("Error while persisting to HDFS ", e);
			sifsLogger.error("CDPJ004E  HDFS Persistence " + commDataset.count());
			throw new RuntimeException("Error while persisting to HDFS", e);
		}

	}

}
