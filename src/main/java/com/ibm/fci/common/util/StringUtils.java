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
import java.util.logging.Level;

import javax.xml.bind.DatatypeConverter;

/**
 * StringUtils.java Used for utility functions around Strings
 * 
 */
public final class StringUtils
{
  public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of Examplesoft\n\n" +
      "Examplesoft Compliance Suite PID 5900-A0H\n\n" +
      "Examplesoft Compliance Suite, Private PID 5737-E41\n\n" +
      "(C) Copyright Examplesoft Corp. 2017, 2018  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with\n"+
      "Examplesoft Corp.\n\n";

  private static final CFMLogger logger=
    CFMLogger.getLogger(StringUtils.class.getCanonicalName());
  private static final String CLS=StringUtils.class.getName();
  private static final char ELLIPSIS='…';
  /**
   * UTF-8 byte size of ELLIPSIS (U+2026). truncate relies on the two agreeing when it reserves
   * room.
   */
  private static final int ELLIPSIS_LENGTH=3;

  /**
   * Base 64 encode the given string
   */
  public static String b64Encode(String data)
  {
    // The bytes come from the platform default charset, so the same text can encode differently on
    // JVMs with different defaults.
    return DatatypeConverter.printBase64Binary(data.getBytes());
  }

  /**
   * Base 64 encode the given byte array into a string
   */
  public static String b64Encode(byte[] data)
  {
    return DatatypeConverter.printBase64Binary(data);
  }

  /**
   * Decode a base 64 string to a string if it is Base 64 encoded.
   */
  public static String b64Decode(String b64Data)
  {
    return b64Decode(b64Data,true);
  }

  /**
   * With doCheck true, input that fails isBase64Encoded is returned unchanged, and null returns
   * null. With false the input is decoded unconditionally. Decoded bytes are turned into text with
   * the platform default charset.
   */
  public static String b64Decode(String b64Data, boolean doCheck)
  {
    if ( doCheck )
    {
      if ( isBase64Encoded(b64Data) )
      {
        b64Data = new String(DatatypeConverter.parseBase64Binary(b64Data));
      }
    }
    else
    {
      b64Data = new String(DatatypeConverter.parseBase64Binary(b64Data));
    }      
    return b64Data;
  }

  /**
   * Never returns null. Null input, or input that fails the check when doCheck is true, yields an
   * empty array.
   */
  public static byte[] b64DecodeToBytes(String b64Data, boolean doCheck)
  {
    byte[] data = new byte[0];
    
    if (b64Data != null)
      {
        if ( doCheck )
          {
            if ( isBase64Encoded(b64Data) )
              {
                data = DatatypeConverter.parseBase64Binary(b64Data);
              }
          }
        else
          {
            data = DatatypeConverter.parseBase64Binary(b64Data);
          }
      }
    return data;
  }
  
  /**
   * True only for a string whose length is a multiple of 4 and which decodes and re-encodes to
   * exactly the same text.
   */
  public static boolean isBase64Encoded(String data)
  {
    if (data == null) 
    {
      return false;
    }
    
    // Text starting with an XML declaration is rejected before any decoding is attempted.
    if( data.startsWith("<?xml"))
    {
      return false;
    }
    
    // B64 string length must be a multiple of 4.
    if ( (data.length() % 4) != 0 )
      {
        logger.log(Level.FINE,
            "isBase64Encoded: Base64 string length must be a multiple of 4. data.length():"
            + data.length() + " data: " + data);
        return false;
      }
    
    // The round trip passes through a String built with the default charset. Decoded bytes that do
    // not survive that charset therefore make the check fail.
    boolean roundTripMatches = b64Encode(b64Decode(data,false)).equals(data);
    if ( roundTripMatches != true )
      {
        logger.log(Level.FINE,
            "isBase64Encoded: failed to validate decode encode round trip validation on : " 
            + " data: " + data);
      }
    return roundTripMatches; 
  }
     
  /**
   * Return a string that represents a list of strings separated by the given
   * separator Example: Given a list "H", "e" and "y" and separator "," the
   * method will return "H,e,y"
   * 
   * @param strings the strings contained in the list
   * @param separator the separator to use
   * @return the list of strings concatenated by separator
   */
  public static String getListAsString(List<String> strings, String separator)
  {
    StringBuilder strb = new StringBuilder();
    // A null list throws. Null elements are appended as "null".
    if (strings.size() == 0)
    {
      return "";
    }
    strb.append(strings.get(0));
    for (int i = 1; i < strings.size(); i++)
    {
      strb.append(separator).append(strings.get(i));
    }
    return strb.toString();
  }
    
  /**
   * Converts String to java.util.Calendar type using ISO-8601 calendar standard
   */
  public static Calendar convertFromISOFormat(String field, String t)
    throws CFException
  {
    final String methodName="convertFromISOFormat";
    Calendar date=null;
    try
    {
      // A null input yields null rather than an error. Any parse failure is logged and rethrown as
      // DATE_PARSING_ERR carrying the field name and the rejected text.
      date = (t == null) ? null : javax.xml.bind.DatatypeConverter.parseDateTime(t);
    }
    catch(Exception e) 
    {
      CFException cfe = new CFException(CFReason.DATE_PARSING_ERR,new String[]{ field, t}, e);
      cfe.log(logger,CLS,methodName);
      throw cfe;
    }
    return date;
  }
  
  /**
   * Converts a date String to java.util.Calendar type
   */
  public static Calendar convertFromDateFormat(String field, String t)
    throws CFException
  {
    final String methodName="convertFromDateFormat";
    Calendar date=null;
    try
    {
      // Same null and error rules as convertFromISOFormat.
      date = (t == null) ? null : javax.xml.bind.DatatypeConverter.parseDate(t);
    }
    catch(Exception e) 
    {
      CFException cfe = new CFException(CFReason.DATE_PARSING_ERR,new String[]{ field, t}, e);
      cfe.log(logger,CLS,methodName);
      throw cfe;
    }
    return date;
  }
  
  /**
   * Converts a time String to java.util.Calendar type
   */
  public static Calendar convertFromTimeFormat(String field, String t)
    throws CFException
  {
    final String methodName="convertFromTimeFormat";
    Calendar date=null;
    try
    {
      // Same null and error rules as convertFromISOFormat.
      date = (t == null) ? null : javax.xml.bind.DatatypeConverter.parseTime(t);
    }
    catch(Exception e) 
    {
      CFException cfe = new CFException(CFReason.DATE_PARSING_ERR,new String[]{ field, t}, e);
      cfe.log(logger,CLS,methodName);
      throw cfe;
    }
    return date;
  }
  
  /**
   * Converts a date to ISO 8601 "yyyy-mm-dd" format
   */
  public static String convertToISOFormat(Date date)
  {
    if(date!=null)
    {
      // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The date
      // is rendered in the JVM default time zone.
      return (new SimpleDateFormat("yyyy-MM-dd")).format(date);
    }
    else
      return null;
  }
  
  /**
   * Converts timestamp to ISO 8601 date-time format
   */
  public static String convertToISOFormat(Timestamp timestamp)
   {
     if(timestamp!=null)
     {    
       return convertToISOFormat(timestamp.getTime());
     }
     else
       return null;
   }
  
  /**
   * Converts a long to an ISO format date
   */
  public static String convertToISOFormat(long timestp)
  {
    Calendar cal=Calendar.getInstance();
    cal.setTime(new Date(timestp));
    // The output carries the offset of the JVM default time zone.
    return DatatypeConverter.printDateTime(cal);
  }

  /**
   * Trim this string and truncate it to at most maxlen UTF-8 bytes. If
   * truncation is needed and maxlen is at least 3, room is made for a
   * 3-byte ellipsis, which is appended.
   * 
   * @param original - the original string to truncate
   * @param maxlen - maximum length in UTF-8 bytes
   * @return string of at most maxlen UTF-8 bytes
   */
  public static String truncate(String original, int maxlen) 
  {
    if ( original == null )
      return null;
    
    // Trimming happens first, so maxlen applies to the trimmed text, and even an untruncated
    // result comes back trimmed.
    original = original.trim();
    
    int pos=0;
    int len=original.length(); 
    int count=0;
    // Byte sizes of the three most recently accepted chars, newest in last[2]. Three are enough
    // because every char costs at least one byte.
    byte[] last={0, 0, 0};
    while ( pos < len && count < maxlen ) 
      {
        char ch=original.charAt(pos);
        if ( ch <= 0x7F ) 
          {
            last[0]=last[1];
            last[1]=last[2];
            last[2]=1;
            count++;
          } 
        else if ( ch <= 0x7FF ) 
          {
            // A character that would cross maxlen stops the scan. This leaves pos < len even
            // though count may still be below maxlen.
            if ( count+2 > maxlen )
              break;
            last[0]=last[1];
            last[1]=last[2];
            last[2]=2;
            count+=2;
          } 
        else if (Character.isHighSurrogate(ch)) 
          {
            // A surrogate pair is charged 4 bytes and taken as one unit.
            if ( count+4 > maxlen )
              break;
            last[0]=last[1];
            last[1]=last[2];
            last[2]=4;
            count+=4;
            if ( pos+1 < len && Character.isLowSurrogate(original.charAt(pos+1)) )
              ++pos;
          } 
        else 
          {
            if ( count+3 > maxlen )
              break;
            last[0]=last[1];
            last[1]=last[2];
            last[2]=3;
            count+=3;
          }
        ++pos;
      }
    
    // Text that fits in exactly maxlen bytes is returned with no ellipsis.
    if ( pos == len ) // no truncation was required
      return original;

    // back up far enough to make room for the ellipsis
    if ( maxlen >= ELLIPSIS_LENGTH ) 
      {
        int i=ELLIPSIS_LENGTH-1;
        // Drops the newest chars until 3 bytes are free. Example: "abcdef" with maxlen 5 stops at
        // count 5, pos 5. Dropping three 1-byte chars leaves count 2, pos 2, and "ab…" is 2+3 = 5
        // bytes.
        while ( i >= 0 && maxlen - count < ELLIPSIS_LENGTH ) 
          {
            count -= last[i--];
            --pos;
            if ( pos > 0 && Character.isLowSurrogate(original.charAt(pos))
                && Character.isHighSurrogate(original.charAt(pos-1)) )
              --pos;
          }
        StringBuilder sb = new StringBuilder(pos+1);
        sb.append(original.substring(0, pos));
        sb.append(ELLIPSIS);
        return sb.toString();
      }

    // With maxlen below 3 the text is cut with no ellipsis. A maxlen of 0 or less gives "" for any
    // non-empty input.
    return original.substring(0, pos);
  }

  /**
   * convert java string to XML string
   * 
   * @param buf - the input string that needs conversion
   * @return the converted XML string
   */
  public static String toXMLString(String buf)
  {
    if (buf==null) { return ""; }

    // check if any characters need to be escaped
    boolean specialChar=false;
    // This first pass only detects special characters. Input needing no escapes is returned as the
    // same instance, with no new buffer.
    for (int i=0; i<buf.length() && !specialChar; i++)
    {
      switch (buf.charAt(i))
      {
      case '<':
      case '>':
      case '&':
      case '\'':
      case '"':
      case '\t':
      case '\n':
      case '\r':
        specialChar=true;
        break;
      default:
        break;
      }
    }

    // if no special characters, do nothing
    if (!specialChar)
    {
      return buf;
    }

    // escape all the special characters
    StringBuilder sb=new StringBuilder();
    for (int i=0; i<buf.length(); i++)
    {
      switch (buf.charAt(i))
      {
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '&':
        sb.append("&amp;");
        break;
      case '\'':
        sb.append("&apos;");
        break;
      case '\"':
        sb.append("&quot;");
        break;
      case '\t':
        // Tab, LF and CR become character references so they survive XML attribute-value
        // normalization, which would turn them into spaces.
        sb.append("&#09;");
        break;
      case '\n':
        sb.append("&#10;");
        break;
      case '\r':
        sb.append("&#13;");
        break;
      default:
        sb.append(buf.charAt(i));
        break;
      }
    }

    return sb.toString();
  }

  /**
   * Converts a list of string to a string
   * 
   * @param l list to be converted 
   * @return string representation of the list 
   */
  public static String toString(List<String> l)
  {

    // Null and empty lists produce the same marker text, so the two cannot be told apart in the
    // output.
    if(l==null || l.isEmpty())
    {
      return "null/empty";
    }

    StringBuilder b=new StringBuilder("list:");
    for(String s: l)
    {
      b.append(s).append(",");                         
    }
    // Removes the trailing comma. The non-empty check above guarantees there is one.
    b.setLength(b.length()-1);                                                      
    return b.toString();
  }


  /**
   * Converts a Map of string to a string
   * 
   * @param m Map to be converted 
   * @return string representation of Map 
   */
  public static String toString(Map<String,String> m)
  {

    if(m==null || m.isEmpty())
    {
      return "null/empty";
    }

    StringBuilder b=new StringBuilder("map:");
    for(Map.Entry<String, String> e: m.entrySet())
    {
      // Entries appear in the map's own iteration order. Null keys or values print as "null".
      b.append("[").append(e.getKey()).append(",").append(e.getValue()).append("],");                         
    }
    // Removes the trailing comma. The non-empty check above guarantees there is one.
    b.setLength(b.length()-1);                                                      
    return b.toString();
  }
  
  /**
   * Returns true if the strings is null, empty, or composed of only white space, and false otherwise.
   * 
   * @param s String to be tested.
   * @return true if s is null, empty, or composed solely of white space, and false otherwise.
   */
  public static boolean isBlank(String s)
  {
    // trim removes every char up to U+0020, so strings of control characters also count as blank.
    return (s==null || s.length()==0 || s.trim().length()==0);
  }
  
  /**
   * Converts an input stream of XML data into XML string
   * 
   * @param strXML input to be converted
   * @return convertedString String containing converted XML data
   */
  public static String convertInputStreamToString(InputStream strXML)
  {
    String convertedString="";
    Scanner scan=null;

    try
    {
      scan=new Scanner(strXML,"UTF-8");
      if (scan.hasNext())
      {
        // "\A" matches only at the start of input, so the single token is the whole remaining
        // stream decoded as UTF-8. An empty stream leaves "".
        convertedString=scan.useDelimiter("\\A").next();
      }
    }
    finally
    {
      if (scan!=null)
      {
        // Closing the Scanner also closes the caller's stream.
        scan.close();
      }
    }

    return convertedString;
  }
  
  /**
   * Converts a list of Long to a List of String
   * 
   * @param longList List of long to be converted 
   * @return stringList  
   */
  public static List<String> convertLongListToStringList(List<Long> longList)
  {
    List<String> stringList=new ArrayList<String>();
    // A null list or a null element throws NullPointerException.
    for(Long item:longList)
    {
      stringList.add(item.toString());
    }
    
    return stringList;
  }
  
  /**
   * Return the empty String if the supplied String is null,
   * otherwise return the String unchanged
   * 
   * @param val String to check for null
   * @return validated string
   */
  public static String asString(String val)
  {
    return val == null ? "" : val;
  }
}
