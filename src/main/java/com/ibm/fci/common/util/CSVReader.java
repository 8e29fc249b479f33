package com.ibm.fci.common.util;

import com.ibm.fci.CFMLogger;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * Reads delimited records one at a time from a Reader it does not buffer. Quoted fields may hold
 * separators and line breaks, and a doubled quote inside them yields one quote.
 */
public class CSVReader
{
	public static final String COPYRIGHT = "\n" + //
            "\n" + //
            "Licensed Materials - Property of IBM\n" + //
            "\n" + //
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n" + //
            "\n" + //
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" + //
            "\n" + //
            "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n" + //
            "\n" + //
            "US Government Users Restricted Rights - Use, duplication or\n" + //
            "disclosure restricted by GSA ADP Schedule Contract with\n" + //
            "IBM Corp.\n" + //
            "\n";

	private static final String sourceClass = CSVReader.class.getName();
	private static final String sourcePackage = CSVReader.class.getPackage().getName();
	private static final String LOGGER_NAME = sourcePackage + "." + sourceClass;
	private static CFMLogger _logger = CFMLogger.getLogger(LOGGER_NAME);

	private char _sep_char = ',';
	Reader _inputFile;
	boolean _debug = false;

	/**
	 * Constructor
	 * 
	 * @param inputFile
	 *            A reader input stream for the CSV file
	 * @param sep_char
	 *            The field separator character
	 */
	public CSVReader(Reader inputFile, char sep_char)
	{
		_inputFile = inputFile;
		_sep_char = sep_char;
	}

	/**
	 * Constructor
	 * 
	 * @param inputFile
	 *            A reader for the CSV file
	 */
	public CSVReader(Reader inputFile)
	{
		_inputFile = inputFile;
	}

	/**
	 * Close the input stream. If an error occurs, just log and swallow the exception.
	 */
	public void close()
	{
		if (_inputFile != null)
		{
			try
			{
				_inputFile.close();
			}
			catch (IOException e)
			{
				_logger.logp(Level.WARNING, sourceClass, "close", "Exception caught closing the input file:", e);
			}
		}
	}

	/**
	 * Enables/disables debugging information
	 * 
	 * @param enableDebugging
	 */
	public void debug(boolean enableDebugging)
	{
		_debug = enableDebugging;
	}

	/**
	 * Reads a comma separated value record from the input stream
	 * 
	 * @return a String[] - each String element is a single field from the record
	 */
	public String[] readNext()
	{
		final String sourceMethod = "readNext";
		// Stays null unless the loop finishes, so end of input or a tail of blank lines return null
		// and discard any partial record; a failure midway is rethrown unchecked.
		String[] result = null;
		try
		{
			if (_debug && _logger.isLoggable(Level.FINER))
				_logger.entering(sourceClass, sourceMethod);
			LinkedList<String> fields = new LinkedList<String>();

			StringBuilder field = new StringBuilder();
			boolean endOfLine = false;

			boolean inQuote = false;
			boolean previousWasQuote = false;
			boolean endOfField = false;
			int bytesRead = 0;

			int inputChar = _inputFile.read();
			while (inputChar != -1 && !endOfLine)
			{
				if (_debug && _logger.isLoggable(Level.FINEST))
					_logger.finest("inputChar = '" + (char) inputChar + "'");

				// skip carriage returns and line feeds before the first character
				// of the record
				if ((inputChar == 13 || inputChar == 10) && bytesRead <= 0)
				{
					// Because of this skip, blank lines never yield an empty record.
					inputChar = _inputFile.read();
					continue;
				}

				bytesRead++;

				// Handle quotes:
				if (inQuote && previousWasQuote && inputChar != 34)
				{
					// A closing quote is confirmed only by the next character; for "a""b",c the
					// fields are a"b and c.
					inQuote = false;
					if (_debug && _logger.isLoggable(Level.FINEST))
						_logger.finest("Leaving quoted field");
					previousWasQuote = false;
				}
				else if (inQuote && previousWasQuote && inputChar == 34)
				{
					// an escaped quote character
					if (_debug && _logger.isLoggable(Level.FINEST))
						_logger.finest("Found escaped quote");
					previousWasQuote = false;
				}
				else if (inQuote && inputChar == 34)
				{ // a quote ends a field, or could be an escaped quote
					previousWasQuote = true;
					// Zero marks the quote as consumed so it is neither a delimiter nor appended;
					// a NUL read from the input is dropped the same way.
					inputChar = 0;
				}
				else if (inputChar == 34)
				{ // a quote starts a field
					inQuote = true;
					inputChar = 0;
					if (_debug && _logger.isLoggable(Level.FINEST))
						_logger.finest("Starting quote field");
				}

				// Only the first CR or LF ends the record; the rest of a CRLF pair is skipped as
				// leading input by the next call. A line break inside quotes stays in the field.
				if ((inputChar == 13 || inputChar == 10) && !inQuote)
				{
					endOfLine = true;
					if (_debug && _logger.isLoggable(Level.FINEST))
						_logger.finest("Reached end of line.");
				}

				if (inputChar == _sep_char && !inQuote)
				{
					endOfField = true;
					if (_debug && _logger.isLoggable(Level.FINEST))
						_logger.finest("Reached end of field");
				}

				if (endOfField || endOfLine)
				{
					// An empty field is still added here, so a,b, followed by a newline gives
					// three fields, the last empty.
					fields.add(field.toString());
					if (_debug && _logger.isLoggable(Level.FINEST))
						_logger.finer("read field:  " + fields.getLast());
					field = new StringBuilder();
					endOfField = false;
				}
				else if (inputChar != 0)
				{
					field.append((char) inputChar);
					if (_debug && _logger.isLoggable(Level.FINEST))
						_logger.finest("adding = '" + (char) inputChar + "' to the field");

				}

				// if we didn't hit one of the end lines, then get more bytes...
				if (!endOfLine)
					inputChar = _inputFile.read();
			}

			// if the last field in the file doesn't end in a newline, add it to the list anyway
			if (field.length() > 0)
			{
				// Without a final newline an empty last field is lost: a, at end of input gives
				// only a.
				fields.add(field.toString());
			}

			if (fields.size() > 0)
			{
				result = new String[fields.size()];
				fields.toArray(result);
			}
		}
		catch (Throwable t)
		{
			// log any problem as a WARNING and rethrow it so it is not taken for end of input
			_logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception caught reading from the input file:",
					t);
			throw new RuntimeException("Exception caught reading from the input file", t);
		}
		finally
		{
			if (_debug && _logger.isLoggable(Level.FINER))
			{
				_logger.exiting(sourceClass, sourceMethod, "returning "
						+ (result == null ? "0" : Integer.toString(result.length)) + " fields");
			}
		}
		return result;
	}

}
