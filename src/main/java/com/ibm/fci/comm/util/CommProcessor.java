/*
 * Reshapes a Spark dataset of raw communications into a fixed 17-column layout. It adds a hashed
 * commId, party ids and names looked up for the initiator and each participant, and an empty
 * feature map on every row. Callers set the master data map before calling convertRowDataset,
 * because the row function reads it for each row; it maps a communication type to a map from
 * contact string to Party. The row function is an anonymous inner class, so it carries this whole
 * object to Spark executors, and every instance field must therefore be serializable. The features
 * list, the properties and the message type are only stored and returned here.
 */
package com.ibm.fci.comm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.Predef;
import scala.collection.JavaConverters;

public class CommProcessor implements Serializable {
	
	transient static Logger sifsLogger = LogManager.getLogger(CommProcessor.class);
	private static final long serialVersionUID = 1L;
	private Properties sifsSparkProperties;
	private List<PipelineStage> features;
	/**
	 * Keyed by communication type; each value must be a Map from contact string to Party, or
	 * convertRowDataset fails at the cast or when it reads a Party.
	 */
	private Map<String, Object> masterDataMap;
	private String messageType;
	
	
	
	public Properties getSifsSparkProperties() {
		return sifsSparkProperties;
	}



	public void setSifsSparkProperties(Properties sifsSparkProperties) {
		this.sifsSparkProperties = sifsSparkProperties;
	}



	/**
	 * Creates the list on first use, so getFeatures returns null until addFeature or setFeatures
	 * has been called; duplicate stages are kept.
	 */
	public void addFeature(PipelineStage feature){
		if(features == null){
			features = new ArrayList<PipelineStage>();
		}
		features.add(feature);
	}
	
	
	public List<PipelineStage> getFeatures() {
		return features;
	}


	public void setFeatures(List<PipelineStage> features) {
		this.features = features;
	}


	public Map<String, Object> getMasterDataMap() {
		return masterDataMap;
	}


	public void setMasterDataMap(Map<String, Object> masterDataMap) {
		this.masterDataMap = masterDataMap;
	}



	public String getMessageType() {
		return messageType;
	}



	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}



	/**
	 * Returns a new DataFrame in the same session. The input must have every column read below,
	 * with participants as an array of strings, or Row.getAs and fieldIndex throw for the missing
	 * name.
	 */
	public Dataset<Row> convertRowDataset(Dataset<Row> commDataSet){
				
		//Adding fields to the schema
		List<StructField> fields = new ArrayList<StructField>();
		StructField field = null;
		
		// Field order here is the positional contract for RowFactory.create below: adding,
		// removing or moving a field needs the same change in the values array, or values land in
		// the wrong columns.
		field = DataTypes.createStructField(Constants.COMM_ID, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_TYPE, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_CHANNEL,DataTypes.StringType, true);
        fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_SOURCE_ID, DataTypes.StringType, true);
		fields.add(field);
	
		field = DataTypes.createStructField(Constants.COMM_START_TIME, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_END_TIME, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_SUBJECT, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_TEXT, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_INIT_CONTACT, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_INIT_ID, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.COMM_INIT_NAME, DataTypes.StringType, true);
		fields.add(field);
		
		field =DataTypes.createStructField(Constants.PARTICIPANTS_CONTACT, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.PARTICIPANTS_ID, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.PARTICIPANTS_NAME, DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(Constants.ALTERNATE_UTTERANCE, DataTypes.StringType, true);
		fields.add(field);   
		
		field = DataTypes.createStructField(Constants.COMM_META_FEATURES, DataTypes.StringType, true);
		fields.add(field);
		
		// The only non-string column, a map from string to integer, which each row fills with an
		// empty map.
		field = DataTypes.createStructField(Constants.FEATURE_MAP, DataTypes.createMapType(DataTypes.StringType, DataTypes.IntegerType), true);
		fields.add(field);

		StructType schema = DataTypes.createStructType(fields);
	
		//Adding new columns and mapping converted message values
		JavaRDD<Row> commRdd = commDataSet.toJavaRDD();
		
		// Runs on executors once per input row and reads masterDataMap through the enclosing
		// instance.
		JavaRDD<Row> rowRdd = commRdd.map(new Function<Row, Row>() {
			@Override
			public Row call(Row commRow) throws Exception {
				
				//Extract basic parameters from the message
				String commType = commRow.getAs(Constants.COMM_TYPE);
				String commChannel = commRow.getAs(Constants.COMM_CHANNEL);
				String commText = commRow.getAs(Constants.COMM_TEXT);		
				String globalCommId = commRow.getAs(Constants.COMM_SOURCE_ID);
				String commStartTime = commRow.getAs(Constants.COMM_START_TIME);
				String commEndTime = commRow.getAs(Constants.COMM_END_TIME);
				String commSubject = commRow.getAs(Constants.COMM_SUBJECT);
				String initiator =  commRow.getAs(Constants.COMM_INIT_CONTACT);
				String metaFeatures = commRow.getAs(Constants.COMM_META_FEATURES);

			    String alternateUtterances = Constants.EMPTY_STRING;
				// Only voice rows read alternateUtterance, so rows on other channels need not have
				// that column; a null channel fails equalsIgnoreCase and also gets the empty
				// string.
				if(Constants.VOICE_CHANNEL.equalsIgnoreCase(commChannel)){
					alternateUtterances = commRow.getAs(Constants.ALTERNATE_UTTERANCE);
				}
					
				long epochTime = Utility.getUnixTime(commStartTime);
				// commId hashes the string concatenation of the source id and the start-time
				// value, so for source id "abc" and time 1500000000 the hashed input is
				// "abc1500000000"; a null source id becomes the text "null".
				String commId = Utility.getUniqueHash(globalCommId + epochTime);
				
				//Query the master data
				Map<String, Party> partyMap = null;
				// With no master data, or no entry for this commType, partyMap stays null and
				// every party id and name column comes out empty.
				if(masterDataMap != null){
					partyMap = (Map<String, Party>)masterDataMap.get(commType);
				}
			
				//Extract Initiator details
				String initiatorPartyId = Constants.EMPTY_STRING;
				String initiatorPartyName = Constants.EMPTY_STRING;
				String initiatorJobRole = Constants.EMPTY_STRING;
				if(partyMap != null) {
					Party party = partyMap.get(initiator);
					if(party != null){
						initiatorPartyId = party.getPartyId().toString();
						initiatorPartyName = party.getPartyName();
						initiatorJobRole = party.getJobRole();
					}
				}
				
				
				
				//Extract Receivers Information 
				List<Object> participantList = commRow.getList(commRow.fieldIndex(Constants.PARTICIPANTS_CONTACT));
				StringBuffer participantBuffer = new StringBuffer(); 
				StringBuffer particpantsPartyIdBuffer = new StringBuffer();
				StringBuffer particpantsPartyNameBuffer = new StringBuffer();
			
				// Each contact is kept in the participants column whether or not it resolves to a
				// Party, so participantsId and participantsName can hold fewer entries than
				// participants; a null participants list throws here and fails the task.
				for(Object participantObject: participantList){
					String participantContact = (String)participantObject;
					if(partyMap != null) {
						Party party = partyMap.get(participantContact);				
						if(party != null){
							String participantPartyId = party.getPartyId().toString();
							// Match whole delimited ids so one id is not mistaken for part of another
							if(initiatorPartyId != null && !initiatorPartyId.equals(participantPartyId) && !(Constants.DELIM + particpantsPartyIdBuffer.toString()).contains(Constants.DELIM + participantPartyId + Constants.DELIM)){								
								particpantsPartyIdBuffer.append(participantPartyId);	
								particpantsPartyIdBuffer.append(Constants.DELIM);
								// Names are appended in step with ids, so the two columns stay
								// aligned by position.
								particpantsPartyNameBuffer.append(party.getPartyName());
								particpantsPartyNameBuffer.append(Constants.DELIM);
							}
						}	
					}
		
					participantBuffer.append(participantContact);
					participantBuffer.append(Constants.DELIM);
				}
				
				String particpants = null;
				// Cuts exactly one trailing character, which relies on DELIM being one character
				// long: "a@x;b@x;" becomes "a@x;b@x", and an empty buffer yields an empty string,
				// not null.
				if(participantBuffer.length() > 0)
					particpants = participantBuffer.substring(0, participantBuffer.length() - 1).toString();
				else 
					particpants = participantBuffer.toString();
			
				
				String particpantsPartyIds = null;
				if(particpantsPartyIdBuffer.length() > 0)
					particpantsPartyIds = particpantsPartyIdBuffer.substring(0, particpantsPartyIdBuffer.length() - 1).toString();
				else
					particpantsPartyIds = particpantsPartyIdBuffer.toString();
				
				String particpantsPartyNames = null;
				if(particpantsPartyNameBuffer.length() > 0)
					particpantsPartyNames = particpantsPartyNameBuffer.substring(0, particpantsPartyNameBuffer.length() - 1).toString();
				else
					particpantsPartyNames = particpantsPartyNameBuffer.toString();
				
				// Starts empty for every row and only gives the featureMap column a non-null map.
				Map<String, Integer> featureMap = new HashMap<String, Integer>();
				
				// Values follow the schema order exactly. The Java map becomes an immutable Scala
				// Map, because a Spark Row holds MapType values as scala.collection.Map, and
				// Predef.conforms supplies the evidence that toMap requires.
				Row newCommRow = RowFactory.create(new Object[]{commId,
												commType,
												commChannel,
												globalCommId,	
												commStartTime,
												commEndTime,
												commSubject,
												commText,
												initiator,
												initiatorPartyId,
												initiatorPartyName,
												particpants,
												particpantsPartyIds,
												particpantsPartyNames,
												alternateUtterances,
												metaFeatures,
												JavaConverters.mapAsScalaMapConverter(featureMap).asScala().toMap(Predef.conforms())});
				return newCommRow;
			}
		});
		
		// Applies the declared schema to the mapped rows; Spark checks values against it only when
		// the data is evaluated.
		return commDataSet.sparkSession().createDataFrame(rowRdd, schema);
	}
	
	
	
}
