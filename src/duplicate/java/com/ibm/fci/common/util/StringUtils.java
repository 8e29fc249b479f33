package com.ibm.fci.common.util;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.bind.DatatypeConverter;

public final class StringUtils {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static final CFMLogger logger = CFMLogger.getLogger(StringUtils.class.getCanonicalName());
	private static final String CLS = StringUtils.class.getName();
    
    /**
     * U+2026 takes three bytes in UTF-8, which is why ELLIPSIS_LENGTH is 3.
     */
    private final static char ELLIPSIS = '\u2026';
    private final static int ELLIPSIS_LENGTH = 3;
    
    /**
     * convert a String (or byte[]) to a base-64 encoded String and return
     * @param data String containing binary data
     * @return String containing base-64 encoded data, as ASCII.
     */
    public static String b64Encode(String data) {
        // getBytes uses the platform default charset; b64Decode restores the same text only under
        // that charset.
        data = DatatypeConverter.printBase64Binary(data.getBytes());
        return(data);
    }
    /**
     * convert a byte[](or String) to a base-64 encoded String and return
     * @param data String containing binary data
     * @return String containing base-64 encoded data, as ASCII.
     */
    public static String b64Encode(byte[] data) {
        String val = DatatypeConverter.printBase64Binary(data);
        return(val);
    }
    
    /**
     * convert a base-64 encoded String to the original String (binary) and return
     * @param b64Data String containing base-64 encoded data, as ASCII.
     * @return String containing original data
     */
    public static String b64Decode(String b64Data) {
        return(b64Decode(b64Data, true));
    }
    
    /**
     * convert a base-64 encoded String to the original String (binary) and return
     * @param b64Data String containing base-64 encoded data, as ASCII.
     * @param doCheck run a round trip on the string if requested
     * @return String containing original data
     */
    public static String b64Decode(String b64Data, boolean doCheck) {
        // With doCheck, input that fails isBase64Encoded is returned unchanged, so plain text
        // passes through.
        if( doCheck) {
            if( isBase64Encoded(b64Data)) 
            {
                b64Data = new String(DatatypeConverter.parseBase64Binary(b64Data));
            }
        } else {
            b64Data = new String(DatatypeConverter.parseBase64Binary(b64Data));
        }
        return(b64Data);
    }
    
    /**
     * convert a base-64 encoded String to a byte[] of data present and return
     * @param b64Data String containing base-64 encoded data, as ASCII.
     * @param doCheck run a round trip on the string if requested
     * @return byte array containing original data
     */
    public static byte[] b64DecodeToBytes(String b64Data, boolean doCheck) {
        // Never returns null: null input or a failed check yields an empty array.
        byte[] data =new byte[0];
        if( null != b64Data) {
            if( doCheck)
            {
                if( isBase64Encoded(b64Data)) {
                    data = DatatypeConverter.parseBase64Binary(b64Data);
                }
            } else {
                data = DatatypeConverter.parseBase64Binary(b64Data);
            }
        }
        return(data);
    }
    
    /**
     * given a string, check if that string contains base64 encoded data
     * @param data
     * @return true if base 64
     */
    public static boolean isBase64Encoded( String data) {
        if( null == data) {
            return false;
        } else if( data.startsWith("<?xml")) {
            return false;
        } else if(  ( (data.length()%4) !=0)) {
            logger.log(Level.FINE, "isBase64Encoded: Base64 string length must be a multiple of 4. data.length():"+data.length()+" data: "+data); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        } 
        
        // Decodes with doCheck false to avoid recursing into this method; the re-encoded value
        // must equal the input exactly, so text with line breaks or other whitespace fails.
        boolean diffRc = StringUtils.b64Encode(StringUtils.b64Decode(data, false)).equals(data);
        if( !diffRc) {
            logger.log(Level.FINE, "isBase64Encoded: failed to validate decode encode round trip validation on : "+" data: "+data); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        return diffRc;
    }
    
    /**
     * Throws NullPointerException on a null list; for example ["a","b"] with "," gives "a,b", and
     * an empty list gives "".
     */
    public static String getListAsString(List<String> strings, String separator)
    {
    	StringBuilder strb = new StringBuilder();
    	if (strings.size() == 0)
    	{
    		return "";
    	}
    	
    	strb.append(strings.get(0));
    	for (int i =1; i < strings.size(); i++)
    	{
    		strb.append(separator).append(strings.get(i));
    	}
    	
    	return strb.toString();
    }
    
    public static String convertToISOFormat(Date date) {
        if (date != null) {
            // A new SimpleDateFormat per call, since instances are not thread-safe; the date is
            // rendered in the default time zone.
            return (new SimpleDateFormat("yyyy-MM-dd").format(date));
        }
        return null;
    }

    public static Calendar convertFromISOFormat(String field, String t) throws CFException {
        final String methodName = "convertFromISOFormat";
        Calendar date = null;
        try {
            // Expects the xsd:dateTime lexical form; any parse failure is logged and rethrown as
            // DATE_PARSING_ERR carrying the field name and text.
            date = t == null ? null : DatatypeConverter.parseDateTime(t.toString());
        } catch (Exception e) {
            CFException cfe = new CFException(CFReason.DATE_PARSING_ERR, new String[]{field, t}, e);
            cfe.log(logger, CLS, methodName);
            throw cfe;
        }
        return date;
    }

    public static String convertToISOFormat(Timestamp timestamp ) {
        if( null != timestamp) {
            return convertToISOFormat( timestamp.getTime());
        } else {
            return( null);
        }
    }
    
    public static String convertToISOFormat(long timestp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestp));
        return DatatypeConverter.printDateTime(cal);
    }
    
    /**
     * Truncate a UTF-8 string to a limited size in bytes, appending an ellipsis when shortened
     */
    public static String truncate(String original, int maxlen) {
    	  if (original == null)
    	    return null;
    	  // Leading and trailing whitespace is dropped before measuring, even when no truncation
    	  // follows.
    	  original = original.trim();

    	  final int len=original.length();
    	  int pos=0;
    	  int count=0;
    	  final byte[] last = new byte[3];; // byte sizes of the last three chars, used to make room for the ellipsis
    	  last[2] = 0;
    	  last[1] = 0;
    	  last[0] = 0;

    	  // count is the UTF-8 byte total of kept chars; the loop stops before a char whose bytes
    	  // would pass maxlen.
    	  while(pos < len && count < maxlen) {
    	    char ch = original.charAt(pos);
    	    if(ch <= 0x7F ) {
    	      last[0] = last[1]; 
    	      last[1] = last[2];
    	      last[2] = 1; // kept for the ellipsis to append, if we shorten
    	
    	      ++count; 
    	    }
    	    else if (ch <= 0x7FF) {
    	    	if (count + 2 > maxlen)
    	    		break;
      	      last[0] = last[1]; 
      	      last[1] = last[2];
      	      last[2] = 2; // kept for the ellipsis to append, if we shorten

    	      count += 2; 
    	    }
    	    else if(Character.isHighSurrogate(ch) && pos + 1 < len && Character.isLowSurrogate(original.charAt(pos + 1))) {
    	    	if (count + 4 > maxlen)
    	    		break;
      	      last[0] = last[1]; 
      	      last[1] = last[2];
      	      last[2] = 4; // kept for the ellipsis to append, if we shorten

    	      count +=4;
    	      pos++; // the low surrogate belongs to the same code point
    	    }
    	    else {
    	    	if (count + 3 > maxlen)
    	    		break;
      	      last[0] = last[1]; 
      	      last[1] = last[2];
      	      last[2] = 3; // kept for the ellipsis to append, if we shorten

    	      count += 3;
    	    }
    	    pos++;
    	  }
    	  
    	  // Everything fits, so the trimmed string is returned without an ellipsis.
    	  if (pos == len) {
    	    return original;
    	  }

    	  if(maxlen >= ELLIPSIS_LENGTH) {
    		  int i=last.length-1;
    		  // Drops up to three kept chars until three bytes are free. Example: twelve ASCII
    		  // chars with maxlen 10 stop at count 10, drop three to count 7, and return seven
    		  // chars plus the ellipsis, 10 bytes.
    		  while(i>=0 && (maxlen - count) < ELLIPSIS_LENGTH) {
    	        count -= last[i];
    	        pos -= (last[i] == 4) ? 2 : 1;
    	        i--;
    		  }
    	      StringBuilder sb = new StringBuilder(pos+1);
    	      sb.append(original.substring(0, pos));
    	      sb.append(ELLIPSIS);
    	      return sb.toString();
    	    } 
    	    // With maxlen below 3 there is no room for the ellipsis; maxlen 0 or less yields an
    	    // empty string.
    	    return original.substring(0, pos); // Just return the string, without ellipses
    }
    
    public static String toXMLString(String buf) {
        if (buf == null) {
            return "";
        }
        
        boolean specialChar = false;
        // This first pass only detects whether escaping is needed, so strings without special
        // chars are returned as the same instance.
        for (int i = 0; i < buf.length() && !specialChar; i++) {
            switch(buf.charAt(i)) {
            case '&':
            case '<':
            case '>':
            case '"':
            case '\'':
            case '\r':
            case '\n':
            case '\t':
                specialChar = true;
                break;
            }
        }
        
        if (!specialChar) {
            return buf;
        } else {       
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < buf.length(); i++) {
                switch(buf.charAt(i)) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                // CR, LF and TAB become character references so they survive attribute value
                // normalization, which would turn them into spaces.
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\n':
                    sb.append("&#10;");
                    break;
                case '\t':
                    sb.append("&#09;");
                    break;
                default:
                    sb.append(buf.charAt(i));
                }
            }   
            return sb.toString();
        }
    }    

	public static String toString(List<String> l) {
        if(l!=null && !l.isEmpty()) {
            StringBuilder b = new StringBuilder("list:");
            for( String s : l) {
                b.append( s).append( ",");
            }
            // Removes the trailing comma; ["a","b"] gives "list:a,b".
            b.setLength(b.length()-1);
            return b.toString();
        } else {
            return "null/empty";
        }
    }

	public static String toString(Map<String, String> m) {
        if(m!=null && !m.isEmpty()) {
            StringBuilder b = new StringBuilder("map:");
            Set<Map.Entry<String,String>> entries = m.entrySet();
            for( Map.Entry<String,String> e : entries) {
                b.append( "[").append( e.getKey()).append( ",").append( e.getValue()).append( "],");
            }
            b.setLength(b.length()-1);
            return b.toString();
        } else {
            return "null/empty";
        }
    }
	
	public static boolean isBlank(String s){
		return (s == null || s.length() == 0 || s.trim().length() == 0);
	}

	public static String convertInputStreamToString(InputStream strXML) {
		String convertedString = "";
		Scanner scan = null;
		try {
			scan = new Scanner(strXML, "UTF-8").useDelimiter("\\A");
			if (scan.hasNext()) {
			     // \A matches only at input start, so next returns the whole stream as one token;
			     // the hasNext guard keeps an empty stream from throwing and yields "".
			     convertedString = scan.useDelimiter("\\A").next();
			}
		}
		finally {
			if (null != scan) {
				// Closing the Scanner also closes the supplied stream.
				scan.close();
			}	
		}

		return convertedString;
	}

	public static List<String> convertLongListToStringList(List<Long> longList) {
		List<String> stringList = new ArrayList<String>();
		for (Long item:longList) {
			stringList.add(item.toString());
		}
		
		return stringList;
	}
	
	public static String asString(String a) {
		return a == null? "" : a;
	}
}
