/*
 * Batchlet that reads a JSON list of dimension/fact groupings from a batch property and, for each
 * grouping, calls one reporting stored procedure with a 0/1 flag per known dimension and fact. The
 * flags live in two static insertion-ordered maps, and their key order fixes the parameter order
 * of the CALL. For each grouping, process sets that grouping's flags, calls runStoredProcedure,
 * and then resets every flag to 0; it resets them again in finally. A static isRunning flag,
 * checked and set under the class lock, rejects a second concurrent run across instances sharing
 * this class. stop sets the inherited release flag so the loop ends after the current call.
 */
package com.ibm.fci.batch.step;

import com.ibm.fci.CFReason;
import com.ibm.fci.batch.utils.FCIBatchlet;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.batch.api.BatchProperty;
import javax.inject.Inject;

/**
 *
 * This batch processor starts the program effectiveness data mart ETL process by
 * calling the stored procedure and passing in a flag for each of the
 * dimensions and facts.
 **/

public class PopulateProgramEffectivenessDataMart extends FCIBatchlet {
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	protected final String CLS = this.getClass().getName();
	protected final Logger _logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Shared by all instances. It is set inside the class lock in process and cleared in that
	 * method's finally block.
	 */
	private static volatile boolean isRunning;

	// Field names
	private static final String CONTEXT_ID = "CONTEXT_ID";
	private static final String FOLIO_STATE_ID = "FOLIO_STATE_ID";
	private static final String INBASKET_ID = "INBASKET_ID";
	private static final String ASSIGNEE = "ASSIGNEE";
	private static final String DISPOSITION_ID = "DISPOSITION_ID";
	private static final String LINE_OF_BUSINESS = "LINE_OF_BUSINESS";
	private static final String GROUP_ID = "GROUP_ID";

	private static final String OBJECT_COUNT = "OBJECT_COUNT";
	private static final String TOTAL_REFERRAL_COUNT = "TOTAL_REFERRAL_COUNT";
	private static final String MANUAL_REFERRAL_COUNT = "MANUAL_REFERRAL_COUNT";
	private static final String TOTAL_COUNT = "TOTAL_COUNT";
	private static final String INVESTIGATION_CONFIRMED_COUNT = "INVESTIGATION_CONFIRMED_COUNT";
	private static final String CYCLE_TIME = "CYCLE_TIME";
	private static final String TOTAL_TIME = "TOTAL_TIME";
	private static final String INTERNAL_COST = "INTERNAL_COST";
	private static final String EXTERNAL_COST = "EXTERNAL_COST";
	private static final String POTENTIAL_LOSS = "POTENTIAL_LOSS";
	private static final String ACTUAL_LOSS = "ACTUAL_LOSS";
	private static final String RECOVERED_LOSS = "RECOVERED_LOSS";
	private static final String DEDUCTIBLE_AMOUNT = "DEDUCTIBLE_AMOUNT";

	/**
	 * Used when the property parses to an empty array. It holds seven groupings: the first enables
	 * CONTEXT_ID with all thirteen facts, and each of the other six pairs one dimension with one
	 * fact.
	 */
	private static final String defaultConfiguration = "[" + "{\"dimensions\":[\"" + CONTEXT_ID + "\"],\"facts\":[\""
			+ OBJECT_COUNT + "\",\"" + TOTAL_REFERRAL_COUNT + "\",\"" + MANUAL_REFERRAL_COUNT + "\",\"" + TOTAL_COUNT + "\",\""
			+ INVESTIGATION_CONFIRMED_COUNT+"\",\"" + CYCLE_TIME + "\",\"" + TOTAL_TIME + "\",\"" + INTERNAL_COST + "\",\"" + EXTERNAL_COST + "\",\""
			+ POTENTIAL_LOSS + "\",\"" + ACTUAL_LOSS + "\",\"" + RECOVERED_LOSS +"\",\"" +DEDUCTIBLE_AMOUNT +"\"]},"
			+ "{\"dimensions\":[\"" + INBASKET_ID + "\"],\"facts\":[\"" + TOTAL_COUNT + "\"]},"
			+ "{\"dimensions\":[\"" + ASSIGNEE + "\"],\"facts\":[\"" + TOTAL_COUNT + "\"]},"
			+ "{\"dimensions\":[\"" + LINE_OF_BUSINESS + "\"],\"facts\":[\"" + ACTUAL_LOSS + "\"]},"
			+ "{\"dimensions\":[\"" + GROUP_ID + "\"],\"facts\":[\"" + INTERNAL_COST + "\"]},"
			+ "{\"dimensions\":[\"" + FOLIO_STATE_ID + "\"],\"facts\":[\"" + TOTAL_COUNT + "\"]},"
			+ "{\"dimensions\":[\"" + DISPOSITION_ID + "\"],\"facts\":[\"" + POTENTIAL_LOSS + "\"]}"
			+ "]";

	private static final String PROPERTY_DIMENSION_CONFIGURATION = "dimensionConfiguration";

	/**
	 * Dimension map with all of the possible dimensions. The ones that aren't
	 * turned on will be set to 0 and passed through to the database.
	 */
	private static final Map<String, Integer> DIMENSIONS = new LinkedHashMap<String, Integer>();
	static {
		// Insertion order here is the order of CALL parameters 1 to 7, so adding, removing or
		// moving an entry changes the parameter list sent to the procedure.
		DIMENSIONS.put(CONTEXT_ID, 0);
		DIMENSIONS.put(INBASKET_ID, 0);
		DIMENSIONS.put(ASSIGNEE, 0);
		DIMENSIONS.put(LINE_OF_BUSINESS, 0);
		DIMENSIONS.put(GROUP_ID, 0);
		DIMENSIONS.put(FOLIO_STATE_ID, 0);
		DIMENSIONS.put(DISPOSITION_ID, 0);
	}

	/**
	 * Fact map with all of the possible facts. The ones that aren't
	 * turned on will be set to 0 and passed through to the database.
	 */
	private static final Map<String, Integer> FACTS = new LinkedHashMap<String, Integer>();
	static {
		// These thirteen entries follow the seven dimensions in the CALL and fill parameters 8 to
		// 20 in this order.
		FACTS.put(OBJECT_COUNT, 0);
		FACTS.put(TOTAL_REFERRAL_COUNT, 0);
		FACTS.put(MANUAL_REFERRAL_COUNT, 0);
		FACTS.put(TOTAL_COUNT, 0);
		FACTS.put(INVESTIGATION_CONFIRMED_COUNT, 0);
		FACTS.put(CYCLE_TIME, 0);
		FACTS.put(TOTAL_TIME, 0);
		FACTS.put(INTERNAL_COST, 0);
		FACTS.put(EXTERNAL_COST, 0);
		FACTS.put(POTENTIAL_LOSS, 0);
		FACTS.put(ACTUAL_LOSS, 0);
		FACTS.put(RECOVERED_LOSS, 0);
		FACTS.put(DEDUCTIBLE_AMOUNT, 0);
	}

	/**
	 * Stored procedure name.
	 */
	String storedProcedure;

	/**
	 * Raw JSON for the groupings, for example
	 * [{"dimensions":["ASSIGNEE"],"facts":["TOTAL_COUNT"]}]. A null value fails the step, and an
	 * empty array selects defaultConfiguration.
	 */
	@Inject
	@BatchProperty(name = PROPERTY_DIMENSION_CONFIGURATION)
	String configurationProperty;

	/**
	 * Run the program effectiveness ETL stored procedure
	 * 
	 * @return null
	 * @throws Exception
	 */
	@Override
	public String process() throws Exception {
		super.process();
		final String METHOD_NAME = "process";
		_logger.entering(CLS, METHOD_NAME,
				new Object[] { this.getClass().getCanonicalName(),
						Thread.currentThread().getPriority() });

		// Only one instance of this data mart job may run at a time.
		synchronized (PopulateProgramEffectivenessDataMart.class) {
		// The check and the set happen together under the lock, so two concurrent starts cannot
		// both see false. The later one throws, and its step fails without touching the flags.
		if (isRunning) {
			_logger.fine(CLS + " " + METHOD_NAME
					+ " An instance of PopulateProgramEffectivenessDataMart is already running.  Processing will be skipped.");
			Exception e = new Exception(CFReason.BATCH_ALREADY_RUNNING
					.getLocalizedMessage(Locale.getDefault()));
			System.out.println(e.getLocalizedMessage());
			throw e;
		}
		isRunning = true;
		}

		try {
			isRunning = true;
			String config = configurationProperty;
			_logger.fine(CLS + " " + METHOD_NAME + " Full dimensions configuration " + config);

			if (config == null) {
				throw new Exception(CFReason.BATCH_MISSING_CONFIG.getLocalizedMessage(Locale.getDefault()));
			}

			JSONArray dimensionsConfigList = null;

			try {
				// Only an IOException from parsing is turned into BATCH_INVALID_CONFIG carrying
				// the raw text; any other parse problem propagates as it is.
				dimensionsConfigList = JSONArray.parse(config);
				if (dimensionsConfigList.isEmpty()) {
					_logger.fine(CLS + " " + METHOD_NAME + " No config supplied using default " + defaultConfiguration);
					dimensionsConfigList = JSONArray.parse(defaultConfiguration);
				}
			} catch (IOException e) {
				throw new Exception(CFReason.BATCH_INVALID_CONFIG.getLocalizedMessage(Locale.getDefault(), config));
			}

			// Each element must be a JSON object, and each one triggers its own procedure call, so
			// N groupings mean N calls, each committed separately.
			for (Object dimensionsConfig: dimensionsConfigList) {

				JSONObject dimensionsConfigObj = (JSONObject) dimensionsConfig;

				JSONArray dimensions = (JSONArray)dimensionsConfigObj.get("dimensions");
				_logger.fine(CLS + " " + METHOD_NAME + " Dimension configuration " + dimensions);

				// A missing or empty list fails the whole step, but groupings earlier in the array
				// have already been run and committed.
				if (dimensions == null || dimensions.isEmpty()) {
					throw new Exception(CFReason.BATCH_INVALID_DIMENSION.getLocalizedMessage(Locale.getDefault(),
							"<null>", DIMENSIONS.keySet()));
				}

				for (Object o : dimensions) {
					// Names must match the map keys exactly, and the error message lists the
					// allowed names. A repeated name just sets the same flag to 1 again.
					if (!DIMENSIONS.keySet().contains(o)) {
						throw new Exception(CFReason.BATCH_INVALID_DIMENSION
								.getLocalizedMessage(Locale.getDefault(), o, DIMENSIONS.keySet()));
					}

					DIMENSIONS.put((String)o, 1);
					_logger.fine(CLS + " " + METHOD_NAME + " Enabling dimension " + o);
				}

				JSONArray facts = (JSONArray)dimensionsConfigObj.get("facts");
				_logger.fine(CLS + " " + METHOD_NAME + " Facts configuration " + facts);

				if (facts == null || facts.isEmpty()) {
					throw new Exception(CFReason.BATCH_INVALID_FACT.getLocalizedMessage(Locale.getDefault(), "<null>", FACTS.keySet()));
				}

				for (Object o : facts) {
					if (!FACTS.keySet().contains(o)) {
						// Facts follow the same rules as dimensions: exact key match, with repeats
						// harmless.
						throw new Exception(CFReason.BATCH_INVALID_FACT.getLocalizedMessage(Locale.getDefault(), o, FACTS.keySet()));
					}

					FACTS.put((String)o, 1);
					_logger.fine(CLS + " " + METHOD_NAME + " Enabling fact " + o);
				}

				// For dimensions [ASSIGNEE, GROUP_ID] and facts [TOTAL_COUNT], the call receives
				// dimension flags 0,0,1,0,1,0,0, then fact flags 0,0,0,1 followed by nine zeros.
				runStoredProcedure("CFREPORTING.PROGRAM_EFFECTIVENESS_DATAMART_SP", DIMENSIONS, FACTS);

				/**
				 * Reset all of the dimensions and facts to 0
				 */

				for (String dim: DIMENSIONS.keySet()) {
					// Without this clearing, one grouping's flags would leak into the next
					// grouping's call.
					DIMENSIONS.put(dim, 0);
				}

				for (String fact: FACTS.keySet()) {
					FACTS.put(fact, 0);
				}

				// Stop if this job has been cancelled
				if (release) {
					_logger.fine(CLS + " " + METHOD_NAME + " Batch job cancelled");
					// The remaining groupings are skipped, and the step still returns normally
					// with a null status.
					break;
				}

			}
		}
		catch (Exception e) {
			// Every failure, including the validation exceptions above, is printed and rethrown so
			// the step fails.
			System.out.println(e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		} finally {

			// Runs on failure too, so a failed run leaves no flag set at 1 and does not block the
			// next run through isRunning.
			for (String dim: DIMENSIONS.keySet()) {
				DIMENSIONS.put(dim, 0);
			}

			for (String fact: FACTS.keySet()) {
				FACTS.put(fact, 0);
			}

			isRunning = false;
		}

		_logger.exiting(CLS, METHOD_NAME);
		return null;
	}

	/**
	 * Signal to the job to stop after the stored procedure is complete
	 */
	@Override
	public void stop() throws Exception {
		final String METHOD_NAME = "stop";

		// Only the flag changes here; nothing touches the database or the procedure already
		// executing.
		release = true;

		_logger.exiting(CLS, METHOD_NAME, "Stopped by container");
	}

	/**
	 * Run a stored procedure.
	 *
	 * @param storedProcedureName Stored procedure name
	 * @param dimensions A dimensions map. Enabled dimensions should have a value
	 *                   of one. Disabled ones should be zero.
	 * @param facts A facts map. Enabled facts should have a value
	 *              of one. Disabled ones should be zero.
	 * @throws Exception
	 */
	private void runStoredProcedure(String storedProcedureName, Map<String, Integer> dimensions, Map<String, Integer> facts)
			throws Exception {

		final String METHOD_NAME = "runStoredProcedure";

		_logger.entering(CLS, METHOD_NAME, new Object[] { storedProcedureName, dimensions, facts});

		Connection connection = null;
		CallableStatement callableStatement = null;
		boolean success = true;

		try {
			// Dynamically create an IN parameter list
			StringBuilder statement = new StringBuilder();
			// For the static maps this builds CALL CFREPORTING.PROGRAM_EFFECTIVENESS_DATAMART_SP
			// with 20 comma-separated placeholders: seven for the dimensions, then thirteen for
			// the facts.
			statement.append("CALL ");
			statement.append(storedProcedureName);
			statement.append("(");
			String prefix = "";

			for (int i=0;i<dimensions.keySet().size();i++) {
				statement.append(prefix);
				prefix = ",";
				statement.append("?");
			}

			for (int i=0;i<facts.keySet().size();i++) {
				statement.append(prefix);
				statement.append("?");
			}

			statement.append(")");

			_logger.logp(Level.FINE, CLS, METHOD_NAME, "Created statement {0}", statement.toString());

			// Obtained by its java:comp/env name and released only in the finally block below.
			connection = DBManager.getConnection("java:comp/env/jdbc/cfdb");

			callableStatement = connection.prepareCall(statement.toString());

			// JDBC parameters are 1-based. The index keeps counting across both loops, so the key
			// order that built the placeholders also decides which flag goes to which position.
			int i = 1;

			for (String label: dimensions.keySet()) {
				callableStatement.setInt(i++, dimensions.get(label));
			}

			for (String label: facts.keySet()) {
				callableStatement.setInt(i++, facts.get(label));
			}

			callableStatement.executeUpdate();
			callableStatement.close();

		} catch (Exception e) {
			// Setting success to false makes the finally block roll back instead of commit.
			success = false;
			throw e;
		} finally {
			// A close error is only printed, so the exception already in flight, or the commit
			// step, still goes ahead.
			if (callableStatement != null) {
				try {
					callableStatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			try {
				// This runs after success and failure alike. A commit error is thrown, a
				// rollback error is printed, and the connection is still returned.
				DBManager.commitOrRollback(connection, success);
			} catch (DAOException e) {
				if (success) {
					throw e;
				}
				e.printStackTrace();
			}
			finally
			{
				DBManager.returnConnection(connection);
			}
			_logger.exiting(CLS, METHOD_NAME);
		}
	}
}
