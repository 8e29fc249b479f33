package com.ibm.fci.string;

import com.ibm.fci.sysprop.SyspropDataService;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static final String COPYRIGHT = "\n"
			+"\nLicensed Materials - Property of IBM"
			+"\n"
			+"\nIBM Financial Crimes Insight with Watson PID 5900-A0H"
			+"\n"
			+"\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41"
			+"\n"
			+"\n(C) Copyright IBM Corp. 2017  All Rights Reserved"
			+"\n"
			+"\nUS Government Users Restricted Rights - Use, duplication or"
			+"\ndisclosure restricted by GSA ADP Schedule Contract with"
			+"\nIBM Corp."
			+"\n"
			+"\n"
			;
	
	static SyspropDataService sds = SyspropDataService.singleton();
	static Character CR = (char) 13;
	static Character NL = (char) 10;
	
	public static String makePath(String s1, String s2) {
		
		if(s1 == null && s2 == null)
			return null;
			
		// Fix any situation where in concatonating paths there could be double-slashes
		String path = (s1 == null) ? "" : s1;
		if(s2 != null)
			path += "/"+s2;
		// Collapses every run of slashes to one: "a/" and "/b" give "a///b", then "a/b". A null s1
		// gives a leading slash ("/b"). A null s2 leaves s1 with its slashes collapsed.
		path = path.replaceAll("\\/[\\/]*", "/");
		return path;
	}
	
	/**
	 * Safe routine to strip off span junk
	 * @param s
	 */
	public static String stripDirSpan(String s) {
		
		String result = s;
		try {
			
			Pattern pattern = Pattern.compile("<span dir=[\\'\\\"]ltr[\\'\\\"]>(.*)</span>", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(s);
			// matches() needs the whole string to be one span. Any text around it leaves the input
			// unchanged.
			if(matcher.matches())
				result = matcher.group(1);
			else
				result = s;
		}
		catch(Exception ex) {
			
			// A null input reaches here through the matcher and is returned as null.
			result = s;
		}
		
		return result;
	}
	
	/**
	 * Escape a string, preventing a <script> or the like from
	 * actually running.  Also replaces angle brackets with
	 * HTML codes.
	 * 
	 * @param s
	 * @return
	 */
	@Deprecated
	public static String escapeString(String s) {
		
		return escapeXSSCharacters(s);
	}
	
	@Deprecated
	public static String escapeHtml(String s) {
		
		return escapeXSSCharacters(s);
	}
	
	@Deprecated
	public static String unescapeString(String s) {
		
		if(s == null)
			return null;
		
		String result = s.replaceAll("&gt;", ">");
		result = result.replaceAll("&lt;", "<");
		// The regex requires a backslash before the entity, so only "\&quot;" becomes a quote and
		// the backslash is dropped. A bare "&quot;" is left as is.
		result = result.replaceAll("\\\\&quot;", "\"");
		result = result.replaceAll("\\\\&apos;", "'");
		// &amp; is decoded last so "&amp;lt;" yields "&lt;" and is not decoded a second time into
		// "<".
		result = result.replaceAll("&amp;", "&");
		return result;
	}
	
	@Deprecated
	public static String unescapeHtml(String s) {
		
		if(s == null)
			return null;
		
		String result = s.replaceAll("&gt;", ">");
		result = result.replaceAll("&lt;", "<");
		result = result.replaceAll("&quot;", "\"");
		result = result.replaceAll("&amp;", "&");
		return result;
	}
	
	public static String escapeXSSCharacters(String s) {
		
		if(s == null) return null;
		
		String result = s.replaceAll("<", "&lt;");
		result = result.replaceAll(">", "&gt;");

		// Brackets are escaped first, then dir spans are turned back into markup with the
		// direction in upper case and single quotes. For example, "<span dir='ltr'>a<b</span>"
		// becomes "<span dir='LTR'>a&lt;b</span>". The lazy (.*?) ends each span at the first
		// closing tag.
		String pattern = "&lt;span dir=('|&quot;|\")[lL][tT][rR]('|&quot;|\")&gt;(.*?)&lt;/span&gt;"; 
		result = result.replaceAll(pattern, "<span dir='LTR'>$3</span>");

		pattern = "&lt;span dir=('|&quot;|\")[rR][tT][lL]('|&quot;|\")&gt;(.*?)&lt;/span&gt;"; 
		result = result.replaceAll(pattern, "<span dir='RTL'>$3</span>");
		return result;
	}
	
	/**
	 * Escapes each string of a list
	 * @param list List of strings, or null
	 * @return New list of escaped strings, empty for a null list
	 */
	public static List<String> escapeXSSCharacters(List<String> list) {
		
		List<String> result = new ArrayList<String>();
		
		if(list == null) {
			
			return result;
		}
		
		for(String s : list) {
			
			result.add(escapeXSSCharacters(s));
		}
		
		return result;
	}
	
	/**
	 * This method checks if the string has one of the reserved characters 
	 * for Operating System Filenames and replaces with "_".
	 * @param filename String
	 * @return filename String
	 */
	public static String escapeFilename(String filename) {
		
		String regExp = "([ /\\\\.?*:\\\"><])";
		// Space, both slashes, dot, ?, *, :, double quote and angle brackets each become "_", so
		// "a b.txt" gives "a_b_txt". A null filename throws NullPointerException.
		return filename.replaceAll(regExp, "_");
	}
	
	
	/**
	 * Checks if this string contains any data.
	 * 
	 * @param s An arbitrary string, or null
	 * @return true if this string is defined and contains non-whitespace characters
	 */
	public static boolean isDefined( String s ) {
		
		return s != null && s.trim().length() > 0;
	}
	
	
	/** 
	 * Checks if this string is null or contains only whitespace.
	 */
	public static boolean isEmptyValue(String s) {
		
		/*
		 *  Empty strings are also null
		 */
		if ( s == null ) {
			
			return true;
		}
		
		if ( s.trim().length() == 0 ) {
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Converts a array of Strings into comma separated string
	 * @param valueElements
	 * @return comma separated string
	 */
	public static String convertStringArrayToString(String[] valueElements) {
		
		StringBuffer prefSb = new StringBuffer();
		for(String element: valueElements) {
			
			if(prefSb.length()>0) {
				
				prefSb.append(",");
			}
			prefSb.append(element);
		}
		return prefSb.toString();
	}

	
	public static String convertListToCommaSeparatedString(List<?> valueElements) {
		
		StringBuffer prefSb = new StringBuffer();
		if(valueElements!=null) {
			
			for(Object element: valueElements) {
				
				if(prefSb.length()>0) {
					
					prefSb.append(",");
				}
				// Elements must not be null, since each is converted with toString. A null list
				// gives "".
				prefSb.append(element.toString());
			}
		}
		return prefSb.toString();
	}


	public static String[] asArray( String value ) {
		
		if ( value == null ) {
			
			return new String[0];
		}
		// split drops trailing empty tokens and does not trim: "a,,b," gives ["a","","b"] and ""
		// gives [""].
		return value.split(",");
	}
	
	public static List<String> asList( String value ) {
		
		if ( value == null ) {
			
			return new ArrayList<String>(0);
		}
		return new ArrayList<String>(Arrays.asList(value.split(",")));
	}
	
	/**
	 * Test to see if a string is RTL in nature.  The first character
	 * with a strong direction decides: an RTL character gives true,
	 * an LTR character gives false.  If there is no such character
	 * (only numbers or special characters), defaultIsRTL is returned.
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isRTL(String str, boolean defaultIsRTL) {
		
		String dir = "";
	    for (int i = 0; i < str.length(); i++) {
	    	
	        byte d = Character.getDirectionality(str.charAt(i));
	        if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
	        	
	        	dir = "RTL";
	            break;
	        } 
	        else if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
	        	
	        	dir = "LTR";
	            break;
	        }
	    }
	    
	    if(dir.length()>0)
	    	return dir.equals("RTL") ? true : false;
	    
	    if(defaultIsRTL) {
	    	
	    	return true; 
	    }
	    return false;
	}

	/**
	 * Read a line from a buffer reader, but do so one character
	 * at a time to avoid unbounded input stream safety issues.
	 * A single line greater than the length parameter will
	 * result in this method throwing a IOException.
	 * 
	 * @param reader Reader to use
	 * @throws IOException 
	 */
	public static String readLine( BufferedReader reader, int limit ) throws IOException {
		
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// The counter includes the terminator, so a line may hold at most limit-1 characters. With
		// limit 5, "abcd\n" is returned and "abcde\n" throws. A limit of zero or less always
		// throws.
		for ( i=0; i<limit; i++) {

			int c = reader.read();
			
			if ( c == -1 ) {
				
				if ( sb.length() > 0 ) {
					
					return sb.toString();
				}
				else {
					
					// EOF before any character gives null, while an empty line gives "", so
					// callers can tell end of input from a blank line.
					return null;
				}
			}
			
			// CR ends the line; a following NL is folded into it.
			if ( (char) c == CR ) {

				// Remember a read of EOF or throws an exception !!  Careful!! 
				reader.mark(1);
				c = reader.read();
				
				if ( (char) c != NL ) {
					
					// Puts back the character after a lone CR so it starts the next line. If EOF
					// follows the CR, it is also reset, since (char)-1 is not NL.
					reader.reset();
				}
				
				break;
			}
			
			if ( (char) c == NL ) {
				
				break;
			}
			
			sb.append( (char) c );
		}
		
		if( i >= limit ) {
			
			throw new IOException("Maximum line limit exceeded.");
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Read a line (up to CR+NL, or just NL) using ReaderLineLength
	 * as the limit to security on dodgy data.
	 * 
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	public static String readLine( BufferedReader reader ) throws IOException {
		
		int limit = sds.getAsInteger("ReaderLineLength");
		// A configured value of zero falls back to 8192 characters.
		limit = (limit != 0) ? limit : 8192;
		return readLine( reader, limit );
	}
}
