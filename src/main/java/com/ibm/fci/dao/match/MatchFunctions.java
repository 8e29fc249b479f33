package com.ibm.fci.dao.match;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * The database function CFFACT.CF_MATCH_PARTY(party1, party2, stringThreshold, soundexSimilarity,
 * methods), bound as an H2 Java alias: the match score (0-100) of two parties by their names.
 * Each name is split into parts; a part of the shorter name scores against its best counterpart
 * in the other name (100 when equal, else by the methods given: EDIT_DISTANCE gives the
 * edit-distance similarity when it reaches stringThreshold, SOUNDEX gives 25 per soundex
 * similarity point when they reach soundexSimilarity). A name scores the sum of its part scores
 * over the part count of the longer name; the parties score their best pair of names.
 */
public class MatchFunctions {

	public static int matchParty(Connection conn, String party1, String party2, int stringThreshold, int soundexSimilarity, String methods)
			throws SQLException {
		if (party1 == null || party2 == null) {
			return 0;
		}
		String m = methods == null ? "" : methods.toUpperCase(Locale.ROOT);
		int best = 0;
		for (String name1 : names(conn, Long.parseLong(party1.trim()))) {
			for (String name2 : names(conn, Long.parseLong(party2.trim()))) {
				best = Math.max(best, nameScore(name1, name2, stringThreshold, soundexSimilarity, m));
			}
		}
		return best;
	}

	private static List<String> names(Connection conn, long partyId) throws SQLException {
		List<String> names = new ArrayList<String>();
		PreparedStatement st = conn.prepareStatement("SELECT TEXT FROM CFFACT.PARTY_NAME WHERE PARTY_ID = ? AND TEXT IS NOT NULL");
		try {
			st.setLong(1, partyId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
			rs.close();
		} finally {
			st.close();
		}
		return names;
	}

	public static int nameScore(String name1, String name2, int stringThreshold, int soundexSimilarity, String methods) {
		String[] a = parts(name1);
		String[] b = parts(name2);
		if (a.length == 0 || b.length == 0) {
			return 0;
		}
		String[] shorter = a.length <= b.length ? a : b;
		String[] longer = a.length <= b.length ? b : a;
		int sum = 0;
		for (String p : shorter) {
			int partBest = 0;
			for (String q : longer) {
				partBest = Math.max(partBest, partScore(p, q, stringThreshold, soundexSimilarity, methods));
			}
			sum += partBest;
		}
		return sum / longer.length;
	}

	private static String[] parts(String name) {
		String n = name.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
		return n.isEmpty() ? new String[0] : n.split(" ");
	}

	private static int partScore(String p, String q, int stringThreshold, int soundexSimilarity, String methods) {
		if (p.equals(q)) {
			return 100;
		}
		int score = 0;
		if (methods.contains("EDIT_DISTANCE")) {
			int similarity = 100 - (100 * StringUtils.getLevenshteinDistance(p, q)) / Math.max(p.length(), q.length());
			if (similarity >= stringThreshold) {
				score = similarity;
			}
		}
		if (methods.contains("SOUNDEX")) {
			int difference = difference(soundex(p), soundex(q));
			if (difference >= soundexSimilarity) {
				score = Math.max(score, 25 * difference);
			}
		}
		return score;
	}

	/**
	 * American soundex code: the first letter and three digits.
	 */
	static String soundex(String s) {
		String codes = "01230120022455012623010202";
		StringBuilder sb = new StringBuilder();
		char last = 0;
		for (char c : s.toCharArray()) {
			if (c < 'A' || c > 'Z') {
				continue;
			}
			char code = codes.charAt(c - 'A');
			if (sb.length() == 0) {
				sb.append(c);
			} else if (code != '0' && code != last) {
				sb.append(code);
			}
			if (c != 'H' && c != 'W') {
				last = code;
			}
			if (sb.length() == 4) {
				break;
			}
		}
		while (sb.length() > 0 && sb.length() < 4) {
			sb.append('0');
		}
		return sb.toString();
	}

	/**
	 * The number of equal positions (0-4) of two soundex codes.
	 */
	private static int difference(String s1, String s2) {
		int d = 0;
		for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
			if (s1.charAt(i) == s2.charAt(i)) {
				d++;
			}
		}
		return d;
	}
}
