package com.ibm.fci.common.util;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;

/**
 * TimeUtils.java Used for utility functions around times (i.e. time
 * conversions)
 * 
 */
public final class TimeUtils
{
  public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of Examplesoft\n\n" +
      "Examplesoft Compliance Suite PID 5900-A0H\n\n" +
      "Examplesoft Compliance Suite, Private PID 5737-E41\n\n" +
      "(C) Copyright Examplesoft Corp. 2017, 2018  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with\n" +
      "Examplesoft Corp.\n\n" ;

  private static final CFMLogger logger = CFMLogger.getLogger(TimeUtils.class.getCanonicalName());
  private static final String CLS = TimeUtils.class.getName();

  
  /**
   * Get the current time in ISO8601 with the local offset
   * 
   * @return the ISO8601 timestamp
   */
  public static String getISO8601Now(){
	// Uses the current offset of the JVM default zone, e.g. "2018-03-01T10:00:00.123+01:00".
	return OffsetDateTime.now().toString();
  }
  
  /**
   * Generates a UTC Timestamp from a string with ISO-8601 calendar standard
   * in string is offset from UTC, converts timestamp to UTC
   * 
   * @param field - name of field involved, used for error reporting
   * @param t - the timestamp in ISO8601
   * @return the UTC Timestamp corresponding to the passed in ISO8601 date
   * @throws CFException - on error
   */
  public static Timestamp iso8601toUTCTimestamp(String field, String t) throws CFException
  {  
    return iso8601toUTCTimestamp(field, t, false);
  }
  
  /**
   * A local date-time followed by an optional offset in "+HH:MM:ss" or "+HHMMss" style, with "Z"
   * for zero. Parsing is case-insensitive, so "t" and "z" are accepted. OffsetDateTime.parse still
   * needs an offset, so a date-time without one fails.
   */
  private static final java.time.format.DateTimeFormatter dtf=
    new DateTimeFormatterBuilder()
    .parseCaseInsensitive()
    .append(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    .optionalStart()
    .appendOffset("+HH:MM:ss", "Z")
    .optionalEnd()
    .optionalStart()
    .appendOffset("+HHMMss", "Z")
    .optionalEnd()
    .toFormatter();

  /**
   * Generates a UTC Timestamp from a string with ISO-8601 calendar standard
   * in string is offset from UTC, converts timestamp to UTC
   * 
   * @param field - name of field involved, used for error reporting
   * @param t - the timestamp in ISO8601
   * @param quiet - true if no error message is to be emitted (still throws exception)
   * @return the UTC Timestamp corresponding to the passed in ISO8601 date
   * @throws CFException - on error
   */
  public static Timestamp iso8601toUTCTimestamp(String field, String t, boolean quiet) throws CFException {
    final String methodName = "iso8601toUTCTimestamp";

    if(t != null){
      try
        {
          // The instant is shifted to UTC and that wall-clock value is stored. Timestamp.valueOf
          // reads it in the JVM default zone, so the fields show UTC time, while getTime() equals
          // the instant only when the JVM zone is UTC. Example: "2018-03-01T10:00:00+02:00" gives
          // fields 2018-03-01 08:00:00.
          return 
            Timestamp.valueOf(java.time.OffsetDateTime.parse(t, dtf).atZoneSameInstant(java.time.ZoneId.of("Z")).toLocalDateTime());
        }
      catch(DateTimeParseException e)
        {
          // Only parse errors reach the date-only fallback. Other runtime exceptions propagate
          // unwrapped.
          try
            {
              LocalDate ld = LocalDate.parse(t);
              // Date-only input such as "2018-03-01" becomes midnight of that day, with no zone
              // shift.
              return new Timestamp(ld.getYear() - 1900, ld.getMonthValue() - 1, ld.getDayOfMonth(), 0, 0, 0, 0);
            }
          catch(Throwable e2)
            {
              // The reported cause is the first parse error, not the fallback's. quiet suppresses
              // only the log entry, never the throw.
              CFException cfe=new CFException(CFReason.DATE_PARSING_ERR,
                                              new String[]{ field, t}, e);
              if(!quiet)
                {
                  cfe.log(logger,CLS,methodName);
                }
              throw cfe;
            }
        }
    }

    return null;
  }
  
  /**
   * Generates a Timestamp from a ISO-8601 string
   * in string is offset from UTC, converts timestamp to UTC
   * 
   * @param field - name of field involved, used for error reporting
   * @param t - the timestamp in ISO8601
   * @return the Timestamp corresponding to the passed in ISO8601 date
   * @throws CFException - on error
   */
  public static Timestamp iso8601toServerTimestamp(final String field, final String t) throws CFException {
    final String methodName = "iso8601toServerTimestamp";
    
    if(t != null){
      try
        {  
          // Keeps the parsed instant, so the fields show server-zone time. Same date-only fallback
          // as iso8601toUTCTimestamp. Here any Exception triggers the fallback, and failures are
          // always logged.
          return 
            java.sql.Timestamp.from(java.time.OffsetDateTime.parse(t, dtf).toInstant());
        }
      catch(Exception e)
        {
          try
            {
              LocalDate ld = LocalDate.parse(t);
              return new Timestamp(ld.getYear() - 1900, ld.getMonthValue() - 1, ld.getDayOfMonth(), 0, 0, 0, 0);
            }
          catch(Throwable e2)
            {
              CFException cfe=new CFException(CFReason.DATE_PARSING_ERR,
                                              new String[]{ field, t}, e);
              cfe.log(logger,CLS,methodName);
              throw cfe;
            }
        }    
    }

    return null;
  }
  
  /**
   * Generates an ISO8601 String from a UTC timestamp with given offset
   * input timestamp is in UTC, output is offset by offset passed in
   * 
   * @param timestamp - the nonempty UTC timestamp to be converted
   * @param tzOffset - offset from UTC to indicate in resultant ISO8601 string
   * @return the ISO8601 String corresponding to the passed in Timestamp
   */
  public static String UTCtoISO8601(Timestamp timestamp, int tzOffset)
  {
    if(timestamp != null){
      // The timestamp's fields are read as UTC wall-clock time, the frame iso8601toUTCTimestamp
      // produces.
      LocalDateTime ldt =
        LocalDateTime.of(timestamp.getYear() + 1900, timestamp.getMonth() + 1,
                         timestamp.getDate(), timestamp.getHours(), timestamp.getMinutes(),
                         timestamp.getSeconds(), timestamp.getNanos());
      OffsetDateTime returned = OffsetDateTime.of(ldt, java.time.ZoneOffset.UTC);
      // tzOffset is in seconds and must lie within ±18 hours, or ZoneOffset throws
      // DateTimeException. Example: fields 08:00 with 7200 give "…T10:00+02:00".
      returned = returned.atZoneSameInstant(java.time.ZoneOffset.ofTotalSeconds(tzOffset)).toOffsetDateTime();
      return returned.toString();
    }

    return null;
  }
  
  /**
   * Generates an ISO8601 String from a server-frame timestamp
   * using the server's time zone offset
   * 
   * @param timestamp - the server-frame timestamp to be converted
   * @return the ISO8601 String corresponding to the passed in server-frame Timestamp
   */
  public static String serverToISO8601(java.sql.Timestamp timestamp)
  {
    if(timestamp != null){
      // Uses the absolute instant from getTime(), rendered with the default zone's offset at that
      // instant, so daylight-saving shifts are reflected.
      return OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp.getTime()), ZoneOffset.systemDefault()).toString();
    }
    return null;
  }
  
  /**
   * Converts a string of format "yyyy-MM-dd" into a date
   * 
   * @param field - name of field involved, used for error reporting
   * @param value - the date, in "yyyy-MM-dd" format
   * @return the date corresponding to the input
   * @throws CFException on error
   */
  public static java.util.Date toDate(String field, String value) throws CFException
  {
    final String methodName = "toDate";

    if(value != null)
      {
        java.util.Date date=null;
        try
          {
            // The result is midnight of that date in the JVM default zone.
            date=new java.text.SimpleDateFormat("yyyy-MM-dd").parse(value);
          }
        catch(Throwable t)
          {
            CFException cfe = new CFException(CFReason.DATE_PARSING_ERR,
                                              new String[]{ field, value}, t);
            cfe.log(logger,CLS,methodName);
            throw cfe;
          }
        return date;
      }
    
    return null;
  }
  
  /**
   * Converts a date to ISO 8601 "yyyy-mm-dd" format
   * 
   * @param date - the date to be converted
   * @return ISO8601-formatted string
   */
  public static String toISO8601(java.util.Date date)
  {
    if(date!=null)
      {
        return (new java.text.SimpleDateFormat("yyyy-MM-dd")).format(date);
      }
    else
      {
        return null;
      }
  }

  /**
   * Compute offset, based on list of ISO8601 date strings
   * In the case that all the strings are blank, or none of them
   * can be parsed, the default is set to local time zone
   *
   * @param list - list of ISO8601 strings
   * @return the computed offset
   */
  public static int determineTZOffset(final String[] list)
  {
    // A null array throws. The first non-blank entry that parses with an offset decides the
    // result, in seconds. Date-only or unparseable entries are skipped.
    for(String s : list)
      {
        if(!StringUtils.isBlank(s))
          {
            try
              {
                return java.time.OffsetDateTime.parse(s, dtf).getOffset().getTotalSeconds();
              }
            catch(Throwable t)
              {
                continue;
              }
          }
      }
    
    // Current offset of the JVM default zone, e.g. 3600 for +01:00.
    return java.time.OffsetDateTime.now().getOffset().getTotalSeconds();
  }
  
}
