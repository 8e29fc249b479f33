package com.ibm.fci.export.pdf;

/**
 * The PDF export settings of CF.UI.ExportConfig (JSON): the character entities kept in printed
 * text (encodings, e.g. "&amp;") and the characters allowed in it (validCharacters: single code
 * points and inclusive code point ranges). Unset parts fall back to the export's defaults.
 */
public class ExportConfig {
	public String[] encodings;
	public ValidCharacters validCharacters;

	public String[] getEncodings() {
		return encodings;
	}

	public ValidCharacters getValidCharacters() {
		return validCharacters;
	}

	public static class ValidCharacters {
		public int[] characters;
		public Range[] ranges;
	}

	public static class Range {
		public int start;
		public int end;
	}
}
