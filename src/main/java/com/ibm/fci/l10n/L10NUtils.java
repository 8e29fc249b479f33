package com.ibm.fci.l10n;

import com.ibm.fci.i18n.I18nDataService;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.L10nLogger;
import com.ibm.fci.rest.IData;
import com.ibm.fci.user.User;
import com.ibm.fci.user.UserDataService;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.BuddhistCalendar;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.HebrewCalendar;
import com.ibm.icu.util.IslamicCalendar;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

/**
 * Static helpers that resolve locales, time zones, calendars and date patterns. Every locale path
 * ends at the configured default locale when no hint is given.
 */
public class L10NUtils {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";

	private static final ISSLogger logger = L10nLogger.singleton();
	private static final Class<L10NUtils> thisClass = L10NUtils.class;

	private static String getDefaultLocale() {
		return I18nDataService.singleton().getCfmDefaultLocale();
	}

	public static ULocale toULocale(Locale locale) {
		// A null locale maps to the configured default locale.
		if (locale == null) {
			return getLocale(getDefaultLocale());
		}
		return ULocale.forLocale(locale);
	}

	public static String parseLanguageName(String fullLanguageName) {
		if (fullLanguageName == null) {
			return null;
		}

		// Returns the primary subtag before the first '-' or '_', so "en_US" gives "en" and "
		// zh-Hant " gives "zh". If the trimmed string holds no token, the untrimmed input is
		// returned as is.
		StringTokenizer tokenizer = new StringTokenizer(fullLanguageName.trim(), "-_");
		if (tokenizer.hasMoreTokens()) {
			return tokenizer.nextToken();
		} else {
			return fullLanguageName;
		}
	}

	/**
	 * Get the date format for specific translations and timezone.
	 *
	 * @param locale
	 * @param timeZone String which contains the timezone offset information of format +hh:mm
	 * @return
	 */
	public static DateFormat getDateFormat(ULocale locale, String timeZone) {

		// The argument is an offset without the "GMT" prefix: "+05:30" becomes "GMT+05:30", and
		// null means GMT+00:00.
		if (timeZone == null) {
			timeZone = "GMT+00:00";
		} else {
			timeZone = "GMT" + timeZone;
		}

		TimeZone tz = TimeZone.getTimeZone(timeZone);

		Calendar cal = Calendar.getInstance(tz, locale);

		return DateFormat.getDateTimeInstance(cal, DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
	}

	/**
	 * Obtain date format for specific locale and timezone.
	 *
	 * @param locale
	 * @param timeZone String which contains the timezone offset information of format +hh:mm
	 * @param calType String representing the calendar type to use (eg. islamic, buddhist, hebrew)
	 * @return
	 */
	public static DateFormat getDateFormat(ULocale locale, String timeZone, String calType) {
		final String methodName = "getDateFormat";

		// Read once so the trace strings are only built when tracing is on.
		boolean isTraceEnabled = logger.isTraceEnabled();

		try {
			logger.traceEntry(thisClass, methodName);
			if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "locale=" + locale);
				logger.trace(thisClass, methodName, "timeZone=" + timeZone);
				logger.trace(thisClass, methodName, "calType=" + calType);
			}

			if (timeZone == null) {
				timeZone = "GMT+00:00";
			} else {
				timeZone = "GMT" + timeZone;
			}
			TimeZone tz = TimeZone.getTimeZone(timeZone);

			Calendar cal = null;
			// calType must not be null, since equals is called on it. Matching is exact and
			// case-sensitive, so any other value, such as "Hebrew", falls back to the Gregorian
			// calendar.
			if (calType.equals("hebrew")) {
				// The locale's string form gets a calendar keyword, so "he_IL" becomes
				// "he_IL@calendar=hebrew".
				cal = HebrewCalendar.getInstance(tz, new ULocale(locale + "@calendar=hebrew"));
			} else if (calType.equals("islamic")) {
				cal = IslamicCalendar.getInstance(tz, new ULocale(locale + "@calendar=islamic"));
			} else if (calType.equals("buddhist")) {
				cal = BuddhistCalendar.getInstance(tz, new ULocale(locale + "@calendar=buddhist"));
			} else {
				cal = Calendar.getInstance(tz, new ULocale(locale + "@calendar=gregorian"));
			}

			return DateFormat.getDateTimeInstance(cal, DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}

	/**
	 * Obtain date format for specific locale and timezone.
	 *
	 * @param locale
	 * @param timeZone
	 * @param calType String representing the calendar type to use (eg. islamic, buddhist, hebrew)
	 * @return
	 */
	public static DateFormat getDateFormat(ULocale locale, TimeZone timeZone, String calType) {
		final String methodName = "getDateFormat";

		boolean isTraceEnabled = logger.isTraceEnabled();

		try {
			logger.traceEntry(thisClass, methodName);
			if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "locale=" + locale);
				logger.trace(thisClass, methodName, "timeZone=" + timeZone);
				logger.trace(thisClass, methodName, "calType=" + calType);
			}

			// Same calendar selection as the String overload, but the TimeZone is used as given.
			// calType must not be null.
			Calendar cal = null;
			if (calType.equals("hebrew")) {
				cal = HebrewCalendar.getInstance(timeZone, new ULocale(locale + "@calendar=hebrew"));
			} else if (calType.equals("islamic")) {
				cal = IslamicCalendar.getInstance(timeZone, new ULocale(locale + "@calendar=islamic"));
			} else if (calType.equals("buddhist")) {
				cal = BuddhistCalendar.getInstance(timeZone, new ULocale(locale + "@calendar=buddhist"));
			} else {
				cal = Calendar.getInstance(timeZone, new ULocale(locale + "@calendar=gregorian"));
			}

			return DateFormat.getDateTimeInstance(cal, DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}

	public static ULocale getLocale(ULocale locale, Principal principal) {
		// An explicit locale always wins over the user profile.
		if (locale != null) {
			return locale;
		}

		if (principal != null) {
			// The preferred language is used only if it is among the configured locales. Otherwise
			// the configured default applies, and a null preference or any exception from the
			// lookup falls through to the default as well.
			try {
				ULocale result = null;
				User user = UserDataService.singleton().get(principal);
				if (user.preferredLanguage != null) {
					String defaultLoc = I18nDataService.singleton().getCfmDefaultLocale();
					Set<String> allLocs = I18nDataService.singleton().getCfmAllLocales();

					if (allLocs.contains(user.preferredLanguage)) {
						result = getLocale(user.preferredLanguage);
					} else {
						result = getLocale(defaultLoc);
					}

					return result;
				}
			} catch (Exception usdEx) {
				// Ignore for now
			}
		}

		return getLocale(getDefaultLocale());
	}

	/**
	 * Uses the req param (locale) and then the header Accept-Language.
	 *
	 * @param principal
	 * @param request
	 * @return
	 */
	public static ULocale getLocale(Principal principal, HttpServletRequest request) {
		// request must not be null. The "locale" parameter is checked before the Accept-Language
		// header.
		return getLocale(principal, request.getParameter("locale"), request.getHeader("Accept-Language"));
	}

	/**
	 * Uses the request parameter locale first, then the accept language header. If neither is set, the Principal is used to look up
	 * the language of the user; otherwise the configured default locale is used.
	 *
	 * @param principal
	 * @param localeQueryParameter is a request parameter in which a language name can be passed in.
	 * @param acceptLanguageHeader is the value of the accept-language request header
	 * @return
	 */
	public static ULocale getLocale(Principal principal, String localeQueryParameter, String acceptLanguageHeader) {
		final String methodName = "getLocale";

		boolean isTraceEnabled = logger.isTraceEnabled();
		ULocale result = null;

		// Resolution order is query parameter, then Accept-Language header, then user profile,
		// then the configured default. Whitespace-only values count as absent.
		try {
			logger.traceEntry(thisClass, methodName);
			if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "principal=" + principal);
				logger.trace(thisClass, methodName, "localeQueryParameter=" + localeQueryParameter);
				logger.trace(thisClass, methodName, "acceptLanguageHeader=" + acceptLanguageHeader);
			}

			// First check for query param
			if (localeQueryParameter != null && localeQueryParameter.trim().length() > 0) {
				result = getLocale(localeQueryParameter);

				if (isTraceEnabled) {
					logger.trace(thisClass, methodName, "fallback 1 - query parameter");
				}

				return result;
			}

			// Second check for accept language header
			if (acceptLanguageHeader != null && acceptLanguageHeader.trim().length() > 0) {
				result = getLocale(acceptLanguageHeader);

				if (isTraceEnabled) {
					logger.trace(thisClass, methodName, "fallback 2 - accept language header");
				}

				return result;
			}

			if (principal != null) {
				try {
					// A failed profile lookup is only traced, and resolution falls through to the
					// configured default.
					User user = UserDataService.singleton().get(principal);
					if (user.preferredLanguage != null) {
						String defaultLoc = I18nDataService.singleton().getCfmDefaultLocale();
						Set<String> allLocs = I18nDataService.singleton().getCfmAllLocales();

						if (allLocs.contains(user.preferredLanguage)) {
							result = getLocale(user.preferredLanguage);
						} else {
							result = getLocale(defaultLoc);
						}

						if (isTraceEnabled) {
							logger.trace(thisClass, methodName, "fallback 3 - user profile");
						}

						return result;
					}
				} catch (Exception usdEx) {
					if (isTraceEnabled) {
						logger.trace(thisClass, methodName, "exception=" + usdEx);
					}
				}
			}

			// Last fall back to the configured default
			result = getLocale(getDefaultLocale());

			if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "fallback 4 - default");
			}

			return result;
		} finally {
			// The result is traced in finally so every return path logs the chosen locale. It
			// stays null if an exception escapes.
			if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "result=" + result);
			}

			logger.traceExit(thisClass, methodName);
		}
	}

	/**
	 * Check locale based on user-specified hints.
	 * 
	 * @param sc
	 * @param localeQueryParameter query argument containing locale specification
	 * @param acceptLanguageHeader
	 * @return
	 */
	public static ULocale getLocale(SecurityContext sc, String localeQueryParameter, String acceptLanguageHeader) {
		if (sc != null) {
			return getLocale(sc.getUserPrincipal(), localeQueryParameter, acceptLanguageHeader);
		} else {
			return getLocale((Principal) null, localeQueryParameter, acceptLanguageHeader);
		}
	}

	public static ULocale getLocale(String language) {
		final String methodName = "getLocale";

		boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(thisClass, methodName);
			ULocale loc = null;

			if (language == null) {
				return getLocale(getDefaultLocale());
			}

			// Accepts a bare tag or a full Accept-Language value. Only the first comma-separated
			// entry is used and any ";q=" weight is dropped, so "fr-CA,fr;q=0.9" gives "fr-CA" and
			// "en;q=0.8" gives "en".
			String[] tokens = language.split(",");

			language = tokens[0];

			int semi;
			if ((semi = language.indexOf(';')) != -1) {
				language = language.substring(0, semi);
			}

			language = language.trim();

			// Splits at the first dash only and everything after it becomes the second ULocale
			// argument, so "fr-CA" gives "fr" and "CA". Underscores are not split here.
			int dash;
			if ((dash = language.indexOf('-')) == -1) {
				loc = new ULocale(language, "");
			} else {
				loc = new ULocale(language.substring(0, dash), language.substring(dash + 1));
			}

			if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "locale=" + loc.getDisplayName());
			}

			return loc;
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}

	/**
	 * Return the name of the language for the provided ULocale
	 *
	 * @param locale
	 * @return
	 */
	public static String getLocaleLanguageName(ULocale locale) {
		if (locale == null) {
			return null;
		}

		// ULocale.toString() uses underscores, so en_US is returned as "en-us".
		return normalizeLanguageName(locale.toString());
	}

	/**
	 * Normalize the language name by first converting to lower-case, then converting _ to -. This method is null-safe.
	 *
	 * @param name
	 * @return
	 */
	public static String normalizeLanguageName(String name) {
	    // Example: "pt_BR" becomes "pt-br". The "_" pattern is a regular expression but matches
	    // only a literal underscore.
	    return name == null ? null : name.toLowerCase().replaceAll("_", "-");
	}

	/**
	 * Return the name of the language for the provided locale-specification, beginning with the query argument localeQueryParameter.  If null, then the acceptLanguageHeader is checked. If null, the user's profile language is checked.  If that is null, the system default language
	 * is used.
	 *
	 * @param sc
	 * @param localeQueryParameter query argument containing locale text
	 * @param acceptLanguageHeader
	 * @return
	 */
	public static String getLocaleLanguageName(SecurityContext sc, String localeQueryParameter, String acceptLanguageHeader) {
		return getLocaleLanguageName(getLocale(sc, localeQueryParameter, acceptLanguageHeader));
	}

	public static TimeZone getTimeZone(SecurityContext sc, String tzQueryParameter) {
		if (sc == null) {
			return getTimeZone((Principal) null, tzQueryParameter);
		}

		return getTimeZone(sc.getUserPrincipal(), tzQueryParameter);
	}

	/**
	 * Check whether tzQueryParameter is set and use it or default to GMT.
	 *
	 * @param principal
	 * @param tzQueryParameter
	 * @return
	 */
	public static TimeZone getTimeZone(Principal principal, String tzQueryParameter) {
		// A null or whitespace-only parameter falls back to GMT.
		if (tzQueryParameter != null && tzQueryParameter.trim().length() > 0) {
			return getTimeZone(tzQueryParameter);
		} else {
			return getTimeZone("GMT");
		}
	}

	public static TimeZone getTimeZone(String timeZone) {
		if (timeZone == null) {
			return ISO8601Utils.getTimeZone("GMT");
		} else {
			return ISO8601Utils.getTimeZone(timeZone);
		}
	}

	public static Calendar getCalendar(String tz, String languageName) {
		// Null strings are accepted: a null tz gives GMT and a null language name gives the
		// configured default locale.
		return getCalendar(getTimeZone(tz), getLocale(languageName));
	}

	public static Calendar getCalendar(TimeZone tz, ULocale locale) {
		// If either argument is null, both are replaced, so a valid time zone is dropped when the
		// locale is null. The fallback is GMT with the configured default locale.
		if (tz == null || locale == null) {
			return Calendar.getInstance(getTimeZone("GMT"), getLocale(getDefaultLocale()));
		} else {
			return Calendar.getInstance(tz, locale);
		}
	}

	public static Calendar getCalendar(String languageName) {
		return getCalendar(getLocale(languageName));
	}

	public static Calendar getCalendar(ULocale locale) {
		if (locale == null) {
			return Calendar.getInstance(getLocale(getDefaultLocale()));
		} else {
			return Calendar.getInstance(locale);
		}
	}

	public static Map<Integer, String> getDaysOfWeek(ULocale locale) {
		Map<Integer, String> result = new LinkedHashMap<Integer, String>();

		// A null locale yields an empty map rather than the default locale's days.
		if (locale == null) {
			return result;
		}

		DateFormatSymbols dfs = new DateFormatSymbols(locale);
		String[] weekdays = dfs.getWeekdays();

		int first = getFirstDayOfWeek(locale);

		// getWeekdays() leaves slot 0 unused and holds Calendar.SUNDAY (1) to SATURDAY (7) at
		// 1..7. The two loops emit the days rotated to start at the locale's first day, so for
		// Monday (2) the keys come out 2,3,4,5,6,7,1. The LinkedHashMap keeps that order.
		for (int i = first; i < weekdays.length; i++) {
			result.put(i, weekdays[i]);
		}

		// Array starts at 1, but we want to add missing items.
		for (int i = 1; i < first; i++) {
			result.put(i, weekdays[i]);
		}

		return result;
	}

	public static int getFirstDayOfWeek(ULocale locale) {
		return getCalendar(locale).getFirstDayOfWeek();
	}

	public static JSONArray getDaysOfWeekAsJson(ULocale locale) {
		Map<Integer, String> map = getDaysOfWeek(locale);
		JSONArray json = new JSONArray();
		JSONObject obj = null;

		for (Map.Entry<Integer, String> me : map.entrySet()) {
			obj = new JSONObject();
			// Ids are the Calendar weekday constants as strings. The array keeps the week-start
			// order from getDaysOfWeek.
			obj.put("id", String.valueOf(me.getKey()));
			obj.put("value", me.getValue());
			json.add(obj);
		}

		return json;
	}

	public static Map<Integer, String> getMonthsOfYear(ULocale locale) {
		Map<Integer, String> result = new LinkedHashMap<Integer, String>();

		if (locale == null) {
			return result;
		}

		DateFormatSymbols dfs = new DateFormatSymbols(locale);
		String[] months = dfs.getMonths();

		// Keys are 0-based, matching Calendar.JANUARY = 0, unlike the 1-based weekday keys.
		for (int i = 0; i < months.length; i++) {
			result.put(i, months[i]);
		}

		return result;
	}

	public static JSONObject getMonthsOfYearAsJson(ULocale locale) {
		Map<Integer, String> map = getMonthsOfYear(locale);
		JSONObject obj = new JSONObject();

		for (Map.Entry<Integer, String> me : map.entrySet()) {
			obj.put(String.valueOf(me.getKey()), me.getValue());
		}

		return obj;
	}

	/**
	 * Provide the date format in standard Java format (e.g.: dd/MM/yyyy)
	 * @param locale
	 * @return
	 */
	public static String getDateFormat(ULocale locale) {
		return getDateFormat(locale, DateFormat.LONG);
	}

	/**
	 * Provide the date format in standard Java format (e.g.: dd/MM/yyyy)
	 * @param locale
	 * @return
	 */
	public static String getDateFormat(ULocale locale, int style) {
		// The cast lets the pattern be read with toPattern(). style is a DateFormat constant such
		// as SHORT, MEDIUM, LONG or FULL.
		SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance(style, locale);
		return formatter.toPattern();
	}

	/**
	 * Provide the time format in standard Java format (e.g.: HH:mm:ss)
	 * @param locale
	 * @return
	 */
	public static String getTimeFormat(ULocale locale) {
		return getTimeFormat(locale, DateFormat.LONG);
	}

	/**
	 * Provide the time format in standard Java format (e.g.: HH:mm:ss)
	 * @param locale
	 * @return
	 */
	public static String getTimeFormat(ULocale locale, int style) {
		SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(style, locale);
		return formatter.toPattern();
	}

	/**
	 * Determine the calendar type (islamic, buddhist, hebrew, etc.) used by the specified user.
	 *
	 * @param locale
	 * @param principal
	 * @return
	 */
	public static String getCalendarType(ULocale locale, Principal principal) {
		final String methodName = "getCalendarType";

		// Returned in every case: the user record holds no calendar type of its own.
		String calendarType = "gregorian";

		boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(thisClass, methodName);
			if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "locale=" + locale);
				logger.trace(thisClass, methodName, "principal=" + principal);
			}

			// Look up the user by the principal's name
			UserDataService uds = UserDataService.singleton();

			User query = new User();
			// principal must be non-null. A NullPointerException here is caught below and yields
			// "gregorian".
			query.uid = principal.getName();

			List<IData> idatas = uds.get(locale, principal, query);

			if (idatas != null) {
				// A found user keeps the Gregorian default, since User has no calendar type field.
				if (isTraceEnabled) {
					logger.trace(thisClass, methodName, "User specified calendar type: " + calendarType);
				}
			}
		} catch (Exception e) {
			logger.exception(thisClass, methodName, "Exception getting current user: " + e);
			calendarType = "gregorian";
		} finally {
			logger.traceExit(thisClass, methodName);
		}

		return calendarType;
	}

}
