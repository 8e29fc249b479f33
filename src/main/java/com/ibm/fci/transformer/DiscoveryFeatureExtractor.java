/*
 * A Spark ML transformer that posts one text column of each input row to a REST service and turns
 * the JSON reply into feature rows. Each element of the reply's "entities" array becomes a row of
 * five string columns, and failed calls produce no rows. The result is written as a single headed
 * CSV file to an HDFS path, overwriting it, and is also returned. If anything fails, the input
 * comes back with an empty "DiscoveryError" column added. The input column, service URL and output
 * path params must be set before transform, since their getters read them through $().
 */
package com.ibm.fci.transformer;

import com.ibm.fci.comm.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.param.Param;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryFeatureExtractor extends Transformer {
	static transient Logger sifsLogger = LogManager.getLogger(DiscoveryFeatureExtractor.class);
	/**
	 * Random suffix makes each instance's identifier distinct.
	 */
	private String uid = "DiscoveryFeatureExtractor" + UUID.randomUUID().toString();
	private Param inputCol = new Param(this, "inputCol", "Input Column");
	private Param serviceUrl = new Param(this, "serviceUrl", "Discovery Service URL");
	private Param hdfsOutPath = new Param(this, "hdfsOutPath", "HDFS output path");
	private static final long serialVersionUID = 1L;

	@Override
	public String uid() {

		return null;
	}

	@Override
	public Transformer copy(final ParamMap arg0) {

		return null;
	}

	@Override
	public Dataset<Row> transform(final Dataset<?> dataset) {

		try {
			sifsLogger.info("Inside DiscoveryFeatureExtractor");
			JavaRDD<Row> commRDD = dataset.toDF().toJavaRDD();
			// Each input row yields zero or more output rows: a 200 reply with three entities
			// gives three rows, while a null reply or a non-200 code gives none and logs the row's
			// globalCommId.
			JavaRDD<Row> rowRDD = commRDD.flatMap(new FlatMapFunction<Row, Row>() {
				@Override
				public Iterator<Row> call(final Row commRow) throws Exception {
					sifsLogger.info("Inside call of DiscoveryFeatureExtractor...");
					String initiatorPartyId = (String) commRow.getAs("initiatorId");
					List<Row> rowList = new ArrayList<Row>();
					commRow.getJavaMap(commRow.fieldIndex("featureMap"));
					// The column name comes from the inputCol param, read inside the task, so the
					// params travel with the serialized transformer.
					String content = (String) commRow.getAs(getInputCol());

					String serviceUrl = getServiceUrl();
					long callStart = System.nanoTime();
					String result = Utility.invokeRESTService(serviceUrl, content, "POST");
					long callEnd = System.nanoTime();
					sifsLogger.info("Time to execute Discovery Service " + (callEnd - callStart) + " ns");

					if (result != null) {
						sifsLogger.debug("Discovery Service response " + result);
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject != null) {
							JSONObject statusObject = (JSONObject) jsonObject.get("status");
							if (statusObject != null) {
								// The cast assumes the JSON code is an integer; any other type
								// throws and sends transform to its fallback.
								Integer code = (Integer) statusObject.get("code");
								if (code != null && code == 200) {
									JSONArray entities = jsonObject.getJSONArray("entities");
									if (entities != null && entities.length() > 0) {
										for (int i = 0; i < entities.length(); i++) {
											JSONObject resultObj = entities.getJSONObject(i);
											// Values must stay in the same order as the schema
											// fields built below. getString throws if any of the
											// five keys is missing, which also triggers the
											// fallback.
											Row row = RowFactory.create(resultObj.getString("context"),
													resultObj.getString("actionverb"), resultObj.getString("is_negative"),
													resultObj.getString("emotion"), resultObj.getString("object"));
											rowList.add(row);
										}
									}
								} else {
									sifsLogger.error("CDPJ004E DiscoveryFeature GCID " + commRow.getAs("globalCommId"));
								}
							}
						}
					} else {
						sifsLogger.error("CDPJ004E DiscoveryFeature GCID " + commRow.getAs("globalCommId"));
					}
					return rowList.iterator();
				}
			});

			// Five nullable string columns, positionally matching the values passed to
			// RowFactory.create.
			List<StructField> fields = new ArrayList<StructField>();
			StructField field = DataTypes.createStructField("context", DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField("actionverb", DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField("is_negative", DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField("emotion", DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField("object", DataTypes.StringType, true);
			fields.add(field);

			StructType schema = DataTypes.createStructType(fields);
			Dataset<Row> transformedDataset = dataset.sparkSession().createDataFrame(rowRDD, schema);
			
			String path = getHdfsOutPath();
			// Turns off output compression so the CSV part file is written as plain text.
			dataset.sparkSession().sparkContext().hadoopConfiguration().set("mapred.output.compress", "false");
			// This write is the action that runs the flatMap, so service or parsing failures
			// surface here inside the try. coalesce(1) yields one part file, and overwrite
			// replaces whatever is already at the path.
			transformedDataset.coalesce(1).write().mode("overwrite").option("header", "true").csv(path);
			return transformedDataset;
		} catch (Exception e) {
			// count() runs a separate job over the input to report how many rows were affected.
			sifsLogger.error("CDPJ004E DiscoveryFeature " + dataset.count());
			sifsLogger.error("Execption during Discovery Feature extractor ", e);
		}
		// Reached only after an exception; the original rows are kept and marked with an empty
		// DiscoveryError value.
		return dataset.withColumn("DiscoveryError", functions.lit(""));
	}

	@Override
	public StructType transformSchema(final StructType arg0) {

		return null;
	}

	public Param inputCol() {
		return inputCol;
	}

	public DiscoveryFeatureExtractor setInputCol(final String inputCol) {

		// set returns the Params base type, so the cast restores the concrete type for chained
		// setter calls.
		return (DiscoveryFeatureExtractor) set(inputCol(), inputCol);
	}

	public String getInputCol() {
		// $() looks up the value in this instance's param map and throws if it was never set and
		// has no default.
		return (String) $(inputCol());
	}

	public Param serviceUrl() {
		return serviceUrl;
	}

	public DiscoveryFeatureExtractor setServiceUrl(final String serviceUrl) {

		return (DiscoveryFeatureExtractor) set(serviceUrl(), serviceUrl);
	}

	public String getServiceUrl() {
		return (String) $(serviceUrl());
	}

	public Param hdfsOutPath() {
		return hdfsOutPath;
	}

	public DiscoveryFeatureExtractor setHdfsOutPath(final String hdfsOutPath) {

		return (DiscoveryFeatureExtractor) set(hdfsOutPath(), hdfsOutPath);
	}

	public String getHdfsOutPath() {
		return (String) $(hdfsOutPath());
	}

}
