/*
 * Parses a text mapping script and stores it as a data-import metadata mapping.
 * createAndSaveDataMappingNewFormat splits the script into lines, joins backslash-continued lines,
 * and validates statements of the form dest = src [USING ACTION... "sql"] and begin/end blocks,
 * building a list of MappingTuple records; validation errors throw a RestException with a
 * bad-request status. makeMappingElements then resolves each tuple's names against the source
 * system's metadata elements and the built-in destination elements, and rejects a mapping that
 * leaves a required foreign key unmapped. All lookups and the save share one connection with
 * auto-commit off, committed only after the save succeeds.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.data_import.pojo.DataImportConstants;
import com.ibm.fci.dao.data_import.pojo.DataImportMetaAction;
import com.ibm.fci.dao.data_import.pojo.MappingElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.rest.RestException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public class CreateMappingFromString {

	public final static String COPYRIGHT = "\n\n"
		+ "Licensed Materials - Property of Northwind\n\n" 
		+ "Northwind Case Analytics PID 5900-A0H\n\n" 
		+ "Northwind Case Analytics, Private PID 5737-E41\n\n"
		+ "(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\n" 
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with\n"
		+ "Northwind Corp.\n\n";

	private static final String CLS = CreateMappingFromString.class.getName();
	private static final String PKG = CreateMappingFromString.class.getPackage().getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);
	/**
	 * Marker for the foreign-key action form; a source containing it is rewritten below into a
	 * plain USING ACTION line before the other action tokens are searched for.
	 */
	private static final String USING_ACTION_MATCH_FK = "USING ACTION_FK";

	/**
	 * One parsed statement or block marker; begin and end markers carry only the flags set by
	 * makeBegin and makeEnd, while statement tuples fill the name, action and skip-column fields.
	 */
	private class MappingTuple {
		String src;
		String dest;
		String sql_action;
		/**
		 * Block token from DataImportMetaAction.makeBlockToken, shared by a begin marker and every
		 * statement inside that block; it stays null for statements outside blocks.
		 */
		String meta_action;
		String sep_char;
		String objType;
		Long sysId;
		boolean isBegin;
		boolean isEnd;
		boolean isMatchAction;
		/**
		 * On a begin marker this says whether that begin carried its own number; on a statement it
		 * says whether any numbered begin had been seen earlier in the script.
		 */
		boolean usesCustomBlocks;
		/**
		 * Metadata element ids of the source columns named before the action token.
		 */
		ArrayList<Long> skipColListMids;
		boolean isSkipIfNull;
	}

	/**
	 * Builds the marker for a begin line; its skip-column list stays null.
	 */
	private MappingTuple makeBegin(String meta_action, String sep_char, boolean is_custom_block_num) {
		MappingTuple t = new MappingTuple();
		t.isBegin = true;
		t.meta_action = meta_action;
		t.sep_char = sep_char;
		t.usesCustomBlocks = is_custom_block_num;
		return t;
	}

	private MappingTuple makeEnd() {
		MappingTuple t = new MappingTuple();
		t.isEnd = true;
		return t;
	}

	/**
	 * Drops lines that start with '#' and joins each run of lines ending in a backslash with the
	 * next line that does not, replacing each backslash with a space; "a = b \" followed by "USING
	 * ACTION \"x\"" becomes "a = b  USING ACTION \"x\"". Entries of the passed array are modified
	 * in place. Comment lines with leading whitespace pass through here and are skipped by the
	 * caller after trimming.
	 */
	private ArrayList<String> mergeBackSlashedLines(String[] lines) {
		ArrayList<String> list_out = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("#")) {
				continue;
			}
			if (lines[i].endsWith("\\")) {
				lines[i] = lines[i].substring(0, lines[i].length() - 1) + " ";
				sb.append(lines[i]);
			} else {
				if (sb.length() > 0) {
					sb.append(lines[i]);
					list_out.add(sb.toString());
					// Empties the buffer so the next continuation run starts fresh.
					sb.delete(0, sb.length());
				} else {
					list_out.add(lines[i]);
				}
			}
		}
		return list_out;
	}

	/**
	 * The source system must already have been introspected, since its metadata elements are the
	 * only names source columns can resolve against; destinations resolve against the elements of
	 * the built-in system id. Returns the id the save assigns to the new mapping.
	 */
	public Long createAndSaveDataMappingNewFormat(String mapName, String mapDesc, SystemRefPOJO srcSystemRef,
			String mappingFileAsString, String sep_char) throws RestException, DAOException {
		final String method = "createAndSaveDataMappingNewFormat";
		Long result=-1L;
		Connection conn = null;
		// Stays true until the save completes, so the finally block rolls back on every earlier
		// exit.
		boolean bAbort = true;

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "createAndSaveDataMappingNewFormat", new Object[] { mapName, srcSystemRef });
		}

		try {
			ArrayList<MappingTuple> mapData = new ArrayList<MappingTuple>();
			// The pattern accepts both CRLF and LF line endings.
			ArrayList<String> mapLines = mergeBackSlashedLines(mappingFileAsString.split("\\r?\\n"));
			boolean inside_begin_end = false;
			boolean is_custom_block_num = false;
			boolean map_uses_custom_blocks = false;
			boolean map_uses_non_blocked_statements = false;
			// Counts logical lines after continuation merging and removal of '#' lines, so
			// reported numbers can differ from physical file lines.
			int line_num = 1;
			String meta_token = "";
			int meta_token_num = 0;
			// Destination names seen in the current block; cleared at each end.
			HashSet<String> dupDetectorBeginEnd = new HashSet<String>();
			// Destination names of statements outside blocks, kept for the whole script.
			HashSet<String> dupDetector = new HashSet<String>();
			// Block numbers already used by numbered begins.
			HashSet<Integer> dupDetectorBlockNum = new HashSet<Integer>();
			Collection<MetadataElementPOJO> sourceElements = null;
			Collection<MetadataElementPOJO> destElements = null;

			conn = DBManager.getConnection();
			// Auto-commit is off so the metadata save is committed or rolled back as one unit in
			// the finally block.
			conn.setAutoCommit(false);

			sourceElements = MetadataElementDAO.getMetadataElementsBySystemID(conn, srcSystemRef.getId());
			destElements = MetadataElementDAO.getMetadataElementsBySystemID(conn, Long.valueOf(DataImportConstants.CF_SYSTEM_ID));
			if (sourceElements.size() == 0) {
				CFReason.DATAIMPORT_SOURCE_NOT_INTROSPECTED.log(
						new Object[] { mapName, srcSystemRef.getId() }, logger, CLS, method);
				logger.fine("Data Import mapping named " + mapName + " was not created. The database/csv_file for systemId="
						+ srcSystemRef.getId() + " has not been examined by DataImport. Use the DataImport introspect service to examine the data before creating a mapping.");
				throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
						CFReason.DATAIMPORT_SOURCE_NOT_INTROSPECTED, new Object[] { mapName, srcSystemRef.getId() });
			}
			// The first source element serves as the root whose children and name qualify every
			// source column lookup.
			MetadataElementPOJO sourceRootElement = sourceElements.iterator().next();

			// Process each line of the input file
			// -----------------------------------
			for (String mapLine : mapLines) {
				mapLine = mapLine.trim();

				if (mapLine.length() == 0 || mapLine.startsWith("#")) {
					line_num++;
					continue;
				}

				// strip off the semicolon
				if (";".equals(mapLine.substring(mapLine.length() - 1))) {
					mapLine = mapLine.substring(0, mapLine.length() - 1);
				}

				// check for 'begin'
				// -----------------
				if (mapLine.toLowerCase().startsWith("begin")) {
					// "begin" alone is five characters and takes the else branch; "begin 12" is
					// longer than "begin " and its trailing text is parsed as the block number.
					if (mapLine.length() > "begin ".length()) {
						// Check for a following block number
						String strAfterBeginToken = mapLine.substring("begin".length()).trim();
						Integer block_num = null;
						if (strAfterBeginToken != null && strAfterBeginToken.length() > 0) {
							try {
								block_num = Integer.valueOf(strAfterBeginToken);
							} catch (NumberFormatException e) {
								CFReason.DATAIMPORT_MAPPING_BLOCKNUM_INVALID.log(
										new Object[] { strAfterBeginToken, line_num, mapName }, logger, CLS, method);
								throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
										CFReason.DATAIMPORT_MAPPING_BLOCKNUM_INVALID,
										new Object[] { strAfterBeginToken, line_num, mapName });
							}
							// Block numbers must be unique across the script; a second "begin 3"
							// fails here.
							if (! dupDetectorBlockNum.add(block_num)) {
								CFReason.DATAIMPORT_MAPPING_BLOCKNUM_DUPLICATE.log(
										new Object[] { strAfterBeginToken, line_num, mapName }, logger, CLS, method);
								throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
										CFReason.DATAIMPORT_MAPPING_BLOCKNUM_DUPLICATE,
										new Object[] { strAfterBeginToken, line_num, mapName });
							}
							// A numbered block restarts the counter at its number; after the
							// post-increment below, "begin 12" gets the token for 12 and leaves
							// the counter at 13.
							meta_token_num = block_num;
							is_custom_block_num = true;
							map_uses_custom_blocks = true;
						}
					} else {
						// An unnumbered begin takes its token from the running counter, so
						// unnumbered blocks get 0, 1, 2 in order.
						is_custom_block_num = false;
					}
					if (inside_begin_end) {
						CFReason.DATAIMPORT_MAPPING_NESTED_BEGIN.log(new Object[] { line_num, mapName }, logger, CLS,
								method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_MAPPING_NESTED_BEGIN, new Object[] { line_num, mapName });
					}
					inside_begin_end = true;
					line_num++;
					meta_token = DataImportMetaAction.makeBlockToken(meta_token_num++);
					mapData.add(makeBegin(meta_token, sep_char, is_custom_block_num));
					// The per-block set is cleared at every end and nested begins are rejected
					// above, so a non-empty set here signals an internal inconsistency.
					if (0 != dupDetectorBeginEnd.size()) {
						CFReason.DATAIMPORT_INTERNAL_ERROR.log(new Object[] { "dupDetectorBegin not empty." }, logger,
								CLS, method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_INTERNAL_ERROR, new Object[] { "dupDetectorBegin not empty." });
					}
					continue;
				}

				// check for 'end'
				// --------------
				if (mapLine.toLowerCase().equals("end")) {
					if (!inside_begin_end) {
						CFReason.DATAIMPORT_MAPPING_UNEXPECTED_END.log(new Object[] { line_num, mapName }, logger, CLS,
								method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_MAPPING_UNEXPECTED_END, new Object[] { line_num, mapName });
					}
					inside_begin_end = false;
					mapData.add(makeEnd());
					line_num++;
					dupDetectorBeginEnd.clear();
					continue;
				}

				// Recorded so that a script with numbered blocks can be rejected later if it also
				// has statements outside blocks.
				if (! inside_begin_end) {
					map_uses_non_blocked_statements = true;
				}


				// locate the "=" sign
				// -------------------
				// every valid statement must have an assignment sign
				// dest (left) = source (right)
				int loc = mapLine.indexOf('=');
				if (loc == -1) {
					CFReason.DATAIMPORT_MAPPING_INVALID_MAP_LINE.log(new Object[] { mapName, mapLine }, logger, CLS,
							method);
					logger.fine(
							"DataImport map name=" + mapName + " is missing the = character at line:" + mapLine);
					throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
							CFReason.DATAIMPORT_MAPPING_INVALID_MAP_LINE, new Object[] { mapName, mapLine });
				}

				// extract the dest (left) and source (right)
				// -------------------------------------
				String destStr = mapLine.substring(0, loc).trim();
				String srcStr = mapLine.substring(loc + 1).trim();
				// Also, the destination and source tokens are required for each
				// action;
				if ((destStr == null || destStr.length() < 1) || (srcStr == null || srcStr.length() < 1)) {
					logger.fine(
							"DataImport map name=" + mapName + " has an error in mapping line:" + mapLine + ". The error is missing src or dest target.");
					CFReason.DATAIMPORT_MAPPING_INVALID_MAP_LINE.log(new Object[] { mapName, mapLine }, logger, CLS,
							method);
					throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
							CFReason.DATAIMPORT_MAPPING_INVALID_MAP_LINE, new Object[] { mapName, mapLine });
				}

				boolean isMatchAction = false;
				String objTypeSysIdTuple = null;
				String objType = null;
				Long sysId = null;
				
				// USING ACTION_FK carries an objType,sysId pair and is rewritten to USING ACTION
				int usingActionMatchFkIdx = srcStr.indexOf(USING_ACTION_MATCH_FK);
				if( usingActionMatchFkIdx >= 0)
				{
					String[] actionFkTokens = srcStr.substring(usingActionMatchFkIdx).split(" ");
					String newSrcString = srcStr.substring(0, usingActionMatchFkIdx);
					if( actionFkTokens.length < 4)
					{
						logger.fine("DataImport map name=" + mapName + " has an error in mapping line:" + mapLine
								+ ". The error is missing src or dest target.");
						CFReason.DATAIMPORT_MAPPING_INVALID_MAP_LINE.log(new Object[] { mapName, mapLine }, logger, CLS,
								method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_MAPPING_INVALID_MAP_LINE, new Object[] { mapName, mapLine });
					}
					
					objTypeSysIdTuple = actionFkTokens[2];
					String[] objTypeSysIdArray = objTypeSysIdTuple.split(",");
					if( objTypeSysIdArray.length != 2 )
					{
						CFReason.DATAIMPORT_INVALID_OBJTYPE.log(new Object[] { objTypeSysIdTuple }, logger, CLS,
								method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_INVALID_OBJTYPE, new Object[] { objTypeSysIdTuple });
					}
					// The sysId half is converted by DataImportUtils; a conversion failure becomes
					// a bad-request error naming that text.
					try {
						sysId = DataImportUtils.convertSysIdStereotype(objTypeSysIdArray[1]);
					}
					catch( CFException e) {					
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_SYSTEM_INVALID_SYSTEM_ID, new Object[] {objTypeSysIdArray[1]});
					}
					objType = objTypeSysIdArray[0];
					boolean validObjType = false;
					// objType must equal the value() of some ObjectType constant.
					for( ObjectType type : ObjectType.values())
					{
						if( type.value().equals(objType))
						{				
							validObjType = true;
							break;
						}
					}
					if( ! validObjType )
					{
						CFReason.DATAIMPORT_INVALID_OBJTYPE.log(new Object[] { objType }, logger, CLS,
								method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_INVALID_OBJTYPE, new Object[] { objType });
					}
					logger.logp(Level.FINEST, CLS, method, "objType=" + objType + ",sysId=" + sysId);
					newSrcString += " USING ACTION ";
					for (int k = 3; k <  actionFkTokens.length; k++)	{
						newSrcString += " " + actionFkTokens[k];
					}
					srcStr = newSrcString;
				}		
								
				// is this an ACTION_XXX statement?
				Boolean isSkipAction = false;
				String skipToken = null;
				// Tokens are tried longest first because shorter tokens are prefixes of longer
				// ones, so "USING ACTION" would also match inside "USING ACTION_MATCH". Each test
				// needs the token past position 0, so a token at the very start of the source is
				// not taken as an action.
				if ((loc = srcStr.indexOf("USING ACTION_MATCH_SKIP_IF_NULL")) > 0) { // longest token search
					// first
					skipToken = "USING ACTION_MATCH_SKIP_IF_NULL";
					isSkipAction = true;
					isMatchAction = true;
				} else if ((loc = srcStr.indexOf("USING ACTION_SKIP_IF_NULL")) > 0) {
					skipToken = "USING ACTION_SKIP_IF_NULL";
					isSkipAction = true;
				} else if ((loc = srcStr.indexOf("USING ACTION_MATCH")) > 0) {
					skipToken = "USING ACTION_MATCH";
					isMatchAction = true;
				} else if ((loc = srcStr.indexOf("USING ACTION")) > 0) {
					skipToken = "USING ACTION";
				}
				srcStr = srcStr.trim();

				// setup the sql action
				String sql_action = null;
				ArrayList<Long> skipColListMids = new ArrayList<Long>();
				if (skipToken != null) {
					// The columns listed before the action token are resolved to source element
					// ids for every action line, not only for SKIP_IF_NULL lines. Spaces are
					// removed first, so "a, b" becomes "a" and "b". An unknown name is rejected
					// below.
					String skipColText = srcStr.substring(0, srcStr.indexOf(skipToken));
					skipColText = skipColText.trim().replaceAll(" ", "");
					String[] skipColList = skipColText.split(",");
					if (skipColList == null || skipColList.length < 1) {
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_SIN_MISSING_COLUMN);
					}
					// find the SKIP column Elements
					for (String s : skipColList) {
						boolean bFound = false;
						// A name matches a grandchild of the root whose qualified identifier
						// equals the name or the root name plus "." plus the name, or a childless
						// child whose qualified identifier equals the name exactly; only the first
						// match is recorded.
						for (MetadataElementPOJO mep : sourceRootElement.getChildren()) {
							if (mep.hasChildren()) {
								for (MetadataElementPOJO mepChild : mep.getChildren()) {
									if (mepChild.getQualified_identifier().equals(s) || mepChild.getQualified_identifier().equals(sourceRootElement.getName() + "." + s)) {
										skipColListMids.add(mepChild.getMetadata_element_id());
										bFound = true;
										break;
									}
								}
							} else {
								if (mep.getQualified_identifier().equals(s)) {
									skipColListMids.add(mep.getMetadata_element_id());
									bFound = true;
									break;
								}
							}
							if (bFound)
								break;
						}
						if (!bFound) {
							throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
									CFReason.DATAIMPORT_SIN_INVALID_COLUMN, new Object[] { s });
						}
					}

					// Let's get the sql act
					loc = srcStr.indexOf(skipToken);
					sql_action = srcStr.substring(loc + skipToken.length());
					// The SQL runs from the first double quote after the token to the last one on
					// the line, so inner quotes survive: USING ACTION "insert "x" y" gives insert
					// "x" y.
					int firstQ = sql_action.indexOf('"');
					if (firstQ == -1) {
						CFReason.DATAIMPORT_MAPPING_MISSING_QOUTE.log(new Object[] { line_num, mapName }, logger, CLS,
								method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_MAPPING_MISSING_QOUTE, new Object[] { line_num, mapName });
					}
					sql_action = sql_action.replaceFirst("\"", "");
					int lastQ = sql_action.lastIndexOf('"');
					// Reached when the line held only one double quote, since the first was
					// removed above.
					if (lastQ == -1) {
						CFReason.DATAIMPORT_MAPPING_MISSING_QOUTE.log(new Object[] { line_num, mapName }, logger, CLS,
								method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_MAPPING_MISSING_QOUTE, new Object[] { line_num, mapName });
					}
					sql_action = sql_action.substring(0, lastQ).trim();

					// fix up the src string
					srcStr = srcStr.substring(0, loc).trim();

				}

				// Collect this mapping line
				// -------------------------
				MappingTuple tuple = new MappingTuple();
				tuple.sql_action = sql_action;
				tuple.dest = destStr;
				tuple.src = srcStr;
				tuple.isMatchAction = isMatchAction;
				tuple.isSkipIfNull = isSkipAction;
				tuple.skipColListMids = skipColListMids;
				// The map-wide flag so far, not the flag of the enclosing begin.
				tuple.usesCustomBlocks = map_uses_custom_blocks;
				tuple.sep_char = sep_char;
				tuple.objType = objType;
				tuple.sysId = sysId;

				// Dup detect the destination column (dest table.col)
				if (inside_begin_end) {
					tuple.meta_action = meta_token;
					if (!dupDetectorBeginEnd.add(destStr)) {
						CFReason.DATAIMPORT_MAPPING_DUP_DEST_ELEMENT.log(new Object[] { destStr, line_num, mapName },
								logger, CLS, method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_MAPPING_DUP_DEST_ELEMENT, new Object[] { destStr, line_num, mapName });
					}
				} else {
					if (!dupDetector.add(destStr)) {
						CFReason.DATAIMPORT_MAPPING_DUP_DEST_ELEMENT.log(new Object[] { destStr, line_num, mapName },
								logger, CLS, method);
						throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
								CFReason.DATAIMPORT_MAPPING_DUP_DEST_ELEMENT, new Object[] { destStr, line_num, mapName });
					}
				}
				mapData.add(tuple);
				line_num++;
			} // end for

			// A script that ends with a block still open is rejected.
			if (inside_begin_end) {
				CFReason.DATAIMPORT_MAPPING_MISSING_END.log(new Object[] { mapName }, logger, CLS, method);
				throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
						CFReason.DATAIMPORT_MAPPING_MISSING_END, new Object[] { mapName });
			}

			// Reached when the script held only blank or comment lines.
			if (mapData.size() == 0) {
				CFReason.DATAIMPORT_EMPTY_MAP.log(new Object[] {}, logger, CLS, method);
				throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
						CFReason.DATAIMPORT_EMPTY_MAP, new Object[] {});
			}

			// check the block num usage is either on blocks or none of the
			// blocks are used.
			boolean contains_custom_block_num = false;
			boolean contains_normal_block_num = false;
			for (MappingTuple mt : mapData) {
				if (!contains_custom_block_num && mt.usesCustomBlocks && mt.isBegin) {
					contains_custom_block_num = true;
				}
				if (!contains_normal_block_num && !mt.usesCustomBlocks && mt.isBegin) {
					contains_normal_block_num = true;
				}
			}
			if (contains_custom_block_num && contains_normal_block_num) {
				CFReason.DATAIMPORT_MAPPING_BLOCKNUM_MISSING.log(new Object[] { mapName }, logger, CLS, method);
				throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
						CFReason.DATAIMPORT_MAPPING_BLOCKNUM_MISSING, new Object[] { mapName });
			}
			if (contains_custom_block_num && map_uses_non_blocked_statements) {
				CFReason.DATAIMPORT_MAPPING_BLOCKNUM_ALL_STMTS.log(new Object[] { mapName }, logger, CLS, method);
				throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
						CFReason.DATAIMPORT_MAPPING_BLOCKNUM_ALL_STMTS, new Object[] {mapName });
			}

			MetadataMappingPOJO metadataMappingPOJO = new MetadataMappingPOJO();
			// makeMappingElements resolves all names and may still throw, in which case nothing is
			// saved and the transaction is rolled back.
			metadataMappingPOJO.setElements(makeMappingElements(conn, mapData, sourceRootElement, destElements));
			metadataMappingPOJO.setEnabled(true);
			metadataMappingPOJO.setName(mapName);
			metadataMappingPOJO.setDescription(mapDesc);
			metadataMappingPOJO.setSystem_id(srcSystemRef.getId());
			MetadataMappingDAO.saveMetadataMapping(conn, metadataMappingPOJO);
			result = metadataMappingPOJO.getMapping_id();
			bAbort=false;
		} catch (RestException e) {
			throw e;
		} catch (DAOException e) {
			CFReason.DATAIMPORT_EX_GEN_DAO.log(new Object[] {e.getLocalizedMessage()}, logger, CLS, method);					
			throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
					CFReason.DATAIMPORT_EX_GEN_DAO, new Object[] {e.getLocalizedMessage()});
		} catch (SQLException e) {
			CFReason.DATAIMPORT_EX_GEN_DAO.log(new Object[] {e.getLocalizedMessage()}, logger, CLS, method);					
			throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
					CFReason.DATAIMPORT_EX_GEN_DAO, new Object[] {e.getLocalizedMessage()});	
		} finally {
			// Commits only when bAbort was cleared after the save; every exception path rolls back
			// before the connection is returned.
			DBManager.commitOrRollback(conn, !bAbort);
			DBManager.returnConnection(conn);
		}
		logger.exiting(CLS, "createAndSaveDataMappingNewFormat", result);
		return result;
	}
	

	/**
	 * Returns a Collection of MappingElementPOJOs built from the parsed
	 * mapping lines.
	 */
	private Collection<MappingElementPOJO> makeMappingElements(Connection conn, ArrayList<MappingTuple> mapData,
			MetadataElementPOJO srcSchema, Collection<MetadataElementPOJO> destElements) throws RestException {

		@SuppressWarnings("unused")
		String methodName = "makeMappingElements";

		// theMap holds the returned elements; fkTableRefs gathers foreign keys of every
		// destination table touched, and speedMap the destination ids mapped, both used by the
		// foreign-key check at the end.
		Collection<MappingElementPOJO> theMap = new HashSet<MappingElementPOJO>();
		HashSet<MetadataElementPOJO> fkTableRefs = new HashSet<MetadataElementPOJO>();
		HashSet<MetadataElementPOJO> destRefs = new HashSet<MetadataElementPOJO>();
		HashSet<Long> speedMap = new HashSet<Long>();
		// Skip-column list carried from a begin marker to the statements of its block and cleared
		// at end.
		ArrayList<Long> currSkipList = null;

		// ------------------------------------
		// for each mapping line in mapData array
		// ------------------------------------
		for (MappingTuple mt : mapData) {
			String destName = mt.dest;
			String srcNames = mt.src;
			String sql_action = mt.sql_action;

			// meta_action_pojo tracks the metadata action for this mapping
			// element
			DataImportMetaAction meta_action_pojo = new DataImportMetaAction(mt.meta_action);
			if (mt.isMatchAction) {
				meta_action_pojo.setMatchAction(true);
			}
			meta_action_pojo.setSepChar(mt.sep_char);
			meta_action_pojo.setCustomBlockNum(mt.usesCustomBlocks);
			meta_action_pojo.setObjType(mt.objType);
			meta_action_pojo.setSysId(mt.sysId == null ? null : Long.toString(mt.sysId));

			meta_action_pojo.setSkipIfNull(mt.isSkipIfNull);
			meta_action_pojo.setSkipIfNullList(mt.skipColListMids);

			// Begin markers produce no mapping element of their own.
			if (mt.isBegin) {
				// Has a SIN modifier
				if (mt.skipColListMids != null && mt.skipColListMids.size() > 0) {
					currSkipList = mt.skipColListMids;
					meta_action_pojo.setSkipIfNull(mt.isSkipIfNull);
				}
				continue;
			}

			// End markers drop the carried skip list and produce no element.
			if (mt.isEnd) {
				currSkipList = null;
				continue;
			}

			// Copy SIN modifier if we're in SIN state
			if (currSkipList != null) {
				meta_action_pojo.setSkipIfNullList(currSkipList);
			}

			boolean foundDest = false;
			// Each destination element is tried as a qualifier: dest "t.c" against a schema named
			// S is looked up as "S.t.c". A hit without a datatype is not treated as a column, and
			// every qualifying hit yields its own mapping element.
			for (MetadataElementPOJO schema : destElements) {

				// The built-ins are not qualified, just add a '.' where
				// appropriate.
				String elementName = schema.getName() + '.' + destName;

				MetadataElementPOJO destColumn = schema.findElement(elementName);
				if (null == destColumn || null == destColumn.getMetadata_element_datatype()) {
					continue;
				}

				foundDest = true;
				destRefs.add(destColumn);
				// The destination column's parent is its table; that table's foreign keys join the
				// set checked for completeness below.
				fkTableRefs.addAll(destColumn.getParent_element().getForeignKeys());

				MetadataElementPOJO srcColumnPojo = null;

				// A composite source such as "a, b" is split and trimmed; each resolved id is
				// added to the meta action, and the element's single source id is that of the last
				// name, here b.
				String[] src_name_array = srcNames.split(",");
				for (int i = 0; i < src_name_array.length; i++) {
					src_name_array[i] = src_name_array[i].trim();
				}
				for (int i = 0; i < src_name_array.length; i++) {
					String srcName = src_name_array[i];
					String searchName = srcSchema.getName() + '.' + srcName;
					srcColumnPojo = srcSchema.findElement(searchName);
					// The root-qualified name is tried first; the fallback lets scripts give
					// source names already qualified.
					if (srcColumnPojo == null) { // Allow source side fully
						// qualified names
						srcColumnPojo = srcSchema.findElement(srcName);
						if (srcColumnPojo == null) {
							CFReason.DATAIMPORT_MAPPING_SRC_ELEMENT_NOT_FOUND.log(
									new Object[] { searchName, srcName, destName }, logger, CLS, "makeMappingElements");
							throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
									CFReason.DATAIMPORT_MAPPING_SRC_ELEMENT_NOT_FOUND,
									new Object[] { searchName, srcName, destName });
						}
					}
					meta_action_pojo.addNewElement(srcColumnPojo.getMetadata_element_id());
				} // end of for loop for each composite source column

				// We finally found our src and dest - generate a mapping
				// element
				MappingElementPOJO newMappingElement = new MappingElementPOJO();
				newMappingElement.setSql_action(sql_action);
				newMappingElement.setMeta_action(meta_action_pojo.toString());
				newMappingElement.setSrc_element_id(srcColumnPojo.getMetadata_element_id());
				newMappingElement.setDest_element_id(destColumn.getMetadata_element_id());
				theMap.add(newMappingElement);
			} // for loop for each schema in map

			// Update the speed map with the dest element
			for (MappingElementPOJO mp : theMap) {
				speedMap.add(mp.getDest_element_id());
			}

			// A destination that matched no schema fails the whole mapping.
			if (!foundDest) {
				CFReason.DATAIMPORT_MAPPING_DEST_ELEMENT_NOT_FOUND.log(new Object[] { destName }, logger, CLS,
						"makeMappingElements");
				throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
						CFReason.DATAIMPORT_MAPPING_DEST_ELEMENT_NOT_FOUND, new Object[] { destName });
			}
		}

		boolean fkComplete = true;
		ArrayList<String> missingMappingsList = new ArrayList<String>();

		// This check makes sure all the required fks are mapped.

		for (MetadataElementPOJO fk_me : fkTableRefs) {
			// check for required fk
			if (fk_me.getMin_cardinality() == null || (fk_me.getMin_cardinality().shortValue() >= 1)) {
				if (false == speedMap.contains(fk_me.getMetadata_element_id())) {
					// we only have access to a fully qualified name here
					// so extract just the col (remove the table) for the
					// reporting msg. This value isn't used to do any matching
					// since we have the ME id set above.
					String justTableCol = fk_me.getQualified_identifier();
					// For "t.c" the message shows "c"; an identifier without '.' or starting with
					// '.' is shown whole.
					if (null != justTableCol && justTableCol.indexOf('.') > 0) {
						justTableCol = justTableCol.substring(1 + fk_me.getQualified_identifier().indexOf('.'));
					}
					missingMappingsList.add(justTableCol);
					fkComplete = false;
				}
			}
		}
		if (!fkComplete) {
			// All missing columns are reported in one error, in the list's toString form such as
			// "[a, b]".
			String toStringOnce = missingMappingsList.toString();
			CFReason.DATAIMPORT_NOT_FK_COMPLETE.log(new Object[] { toStringOnce }, logger, CLS, "makeMappingElements");
			throw new RestException(null, null, HttpServletResponse.SC_BAD_REQUEST,
					CFReason.DATAIMPORT_NOT_FK_COMPLETE, new Object[] { toStringOnce });
		}

		logger.finer("makeMappingElements returning " + theMap.size() + " elements");
		return theMap;
	}
}
