package com.ibm.fci.dao.match;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.match.pojo.MatchResultsPOJO;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.utils.DAOException;

/**
 * The settings of object matching (CF.MATCH.* system properties) and the entry point of a match.
 * <ul>
 * <li>CF.MATCH.Methods: the comparisons used, any of EXACT, EDIT_DISTANCE, SOUNDEX (comma separated)</li>
 * <li>CF.MATCH.StringThreshold: the edit-distance similarity (0-100) at which two name parts match</li>
 * <li>CF.MATCH.SoundexThreshold: the soundex similarity (0-4) at which two name parts match</li>
 * <li>CF.MATCH.ScoreThreshold: the match score (0-100) at which two objects match</li>
 * </ul>
 * The settings are read on first use and again by each loadMatchProps.
 */
public class MatchDAO {

	private static final String CLS = MatchDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(MatchDAO.class.getPackage().getName());

	public static final String METHODS = "CF.MATCH.Methods";
	public static final String STRING_THRESHOLD = "CF.MATCH.StringThreshold";
	public static final String SOUNDEX_THRESHOLD = "CF.MATCH.SoundexThreshold";
	public static final String SCORE_THRESHOLD = "CF.MATCH.ScoreThreshold";

	private static String matchMethods;
	private static String matchStringThreshold;
	private static String soundexSimilarity;
	private static String matchScoreThreshold;
	private static boolean loaded = false;

	/**
	 * Matches two objects of the given type (an object type stereotype). Only parties can be
	 * matched.
	 */
	public static MatchResultsPOJO isMatch(Long objectId1, Long objectId2, String objectType, boolean updateResolvedEntities) throws DAOException {
		String methodName = "isMatch";
		_logger.entering(CLS, methodName, new Object[] { objectId1, objectId2, objectType, Boolean.valueOf(updateResolvedEntities) });

		if (!ObjectType.PARTY.value().equals(objectType)) {
			throw new DAOException(CFReason.INVALID_OBJECT_TYPE, String.valueOf(objectType));
		}
		MatchResultsPOJO result = PartyDAO.isMatch(objectId1, objectId2, updateResolvedEntities);
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Reads the match settings from the system properties.
	 */
	public static synchronized void loadMatchProps() throws DAOException {
		matchMethods = read(METHODS);
		matchStringThreshold = read(STRING_THRESHOLD);
		soundexSimilarity = read(SOUNDEX_THRESHOLD);
		matchScoreThreshold = read(SCORE_THRESHOLD);
		loaded = true;
	}

	private static String read(String key) throws DAOException {
		SystemPropertyPOJO pojo = SystemPropertyDAO.getSystemPropertyByStereoType(key);
		return pojo == null || pojo.getValue() == null ? null : pojo.getValue().trim();
	}

	private static synchronized void ensureLoaded() throws DAOException {
		if (!loaded) {
			loadMatchProps();
		}
	}

	/**
	 * Refuses a configuration without match methods or with a missing or non-numeric threshold.
	 */
	public static void validateConfiguration() throws DAOException {
		ensureLoaded();
		if (matchMethods == null || matchMethods.isEmpty()) {
			throw new DAOException(CFReason.MATCH_MISSING_CONFIG, METHODS);
		}
		checkNumber(STRING_THRESHOLD, matchStringThreshold);
		checkNumber(SCORE_THRESHOLD, matchScoreThreshold);
		if (matchMethods.contains("SOUNDEX")) {
			checkNumber(SOUNDEX_THRESHOLD, soundexSimilarity);
		}
	}

	private static void checkNumber(String key, String value) throws DAOException {
		try {
			Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new DAOException(CFReason.MATCH_MISSING_CONFIG, key);
		}
	}

	public static String getMatchMethods() throws DAOException {
		ensureLoaded();
		return matchMethods == null ? "" : matchMethods;
	}

	public static String getMatchStringThreshold() throws DAOException {
		ensureLoaded();
		return matchStringThreshold;
	}

	public static String getSoundexSimilarity() throws DAOException {
		ensureLoaded();
		return soundexSimilarity;
	}

	public static Integer getMatchScoreThreshold() throws DAOException {
		ensureLoaded();
		return Integer.valueOf(matchScoreThreshold);
	}

	public static double getMatchScoreThresholdDouble() throws DAOException {
		ensureLoaded();
		return Double.parseDouble(matchScoreThreshold);
	}
}
