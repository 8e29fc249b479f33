/*
 * Turns an export template file into text by reading it, expanding its `{cfmType="..."}` tags
 * against the JSON export data, and returning the result. `generateFopFile` stores the JSON and
 * calls `buildTemplateFromImports`, which reads the file, expands initialize blocks and then
 * `replaceImportStatements`. Import handling splices other template files in at matching tag
 * markers, after which `replaceCfmTags` handles array (repeat) blocks first, then condition
 * blocks, then function and field tags. Named values flow between tags through `variableData`, and
 * `variableDataIndex` holds the current loop position. Both maps live on the instance and keep
 * their entries across calls. Modules named by `className` attributes are loaded through
 * `classLoader` and called as `FopModuleInterface`.
 */
package com.ibm.fci.export.fop;

import com.ibm.fci.logger.ExportLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

/**
 * Builds FOP content from an export template file and the JSON export data.
 */
public class FopProcessor
{
	//Variable used to hold created instance of logger
	private static final ISSLogger logger = ExportLogger.singleton();
	
	// -------------------------------------------------------------------------
		// - STATIC - Fields
		// -------------------------------------------------------------------------
		private static final String arrayStartStr = "{cfmType=\"arrayStart\"";
		/**
		 * End markers are complete tags, while the start markers stop before the closing brace so
		 * attributes can follow them; code that reads those attributes searches for the next "}"
		 * after the start marker.
		 */
		private static final String arrayEndStr = "{cfmType=\"arrayEnd\"}";
		private static final String conditionStartStr = "{cfmType=\"conditionStart\"";
		private static final String conditionEndStr = "{cfmType=\"conditionEnd\"}";
		/**
		 * JSON text of the current export, set by `generateFopFile`. `getVariableDataStr` reads it
		 * when a path names no `variableName`, and `getArrayData` passes it to a module when the
		 * array tag has no path.
		 */
		private String exportData;

		// -------------------------------------------------------------------------
		// - Member Fields
		// -------------------------------------------------------------------------
		private String filePath = null;
		/**
		 * Maps a variable name to a three-entry list: the data text, its type (such as "object",
		 * "array" or "string") and an item count as a decimal string. It is filled by
		 * `getArrayData`, by function tags that carry a `variableName`, by enclosed import tags
		 * and by `setVariableData`. Entries are overwritten by name and never removed here.
		 */
		private HashMap<String, ArrayList<String>> variableData = new HashMap<String, ArrayList<String>>();
		/**
		 * Holds the current iteration number of an array variable while `renderArrayContent` loops
		 * over it. The entry is removed when that loop ends, so `getVariableDataStr` picks a
		 * single element only inside the loop.
		 */
		private HashMap<String, Integer> variableDataIndex = new HashMap<String, Integer>();

		// -------------------------------------------------------------------------
		// - Member Methods
		// -------------------------------------------------------------------------

		public String generateFopFile( String iexportData, String fileName, boolean saveMetaData )
		{
			
			//Variables used in logging
			String methodName = "generateFopFile";
			// Trace entry and exit are logged only when tracing is on, so the checks cost nothing
			// in normal runs.
			if(logger.isTraceEnabled())
			{
				logger.traceEntry(this, methodName);
			}
			
			FileOutputStream output = null;
			String rslt = null;

			// Stored before any expansion because path lookups deep in the tag handling read this
			// field rather than a parameter.
			exportData = iexportData;
			try
			{
				// Passing true enables import splicing and tag expansion for the top-level
				// template.
				rslt = buildTemplateFromImports( fileName, true );
				
				if ( saveMetaData )
				{
					Date now = new Date();
					// The copy is written next to the template, named as the template path
					// followed by the current time in milliseconds and ".output.txt". The bytes
					// use the platform default charset.
					output = new FileOutputStream( fileName + Long.toString(now.getTime()) + ".output.txt");
					output.write( rslt.getBytes() );
					output.close();
				}	
			}
			catch (Exception e)
			{
				// A failure while saving the copy is logged and the output stream is closed, but
				// the expanded text in `rslt` is still returned.
				logger.exception(this, methodName, e);
				try
				{
					if ( output != null )
					{
						output.close();
					}
				}
				catch (Exception e2)
				{
					logger.exception(this, methodName, e2);
				}
			}
			
			//If trace is on log the method exit
			if(logger.isTraceEnabled())
			{
				logger.traceExit(this, methodName);
			}
			return rslt;
		}

		/**
		 * The suppression covers the input stream, which is closed in the finally block rather
		 * than by try-with-resources.
		 */
		@SuppressWarnings("resource")
		private String buildTemplateFromImports( String fileName, boolean replaceContent )
		{
			//Variables used in logging
			String methodName = "buildTemplateFromImports";
			
			// Stays empty when the name is blank or reading fails, so callers always receive a
			// non-null string.
			String content = "";
			
			FileInputStream fis = null;

			// Check to make sure a non-null file name was found
			if ( fileName != null && fileName.trim().length() > 0 )
			{
				try
				{
					fis = new FileInputStream( fileName );

					// Read the file into a string.
					byte[] bytes = new byte[4096];
					ByteArrayOutputStream builder = new ByteArrayOutputStream();

					// Reading stops when `available()` reports no more bytes or `read` returns -1
					// at end of file.
					while ( fis.available() > 0 )
					{
						int bytesRead = fis.read( bytes );
						if ( bytesRead >= 0 )
						{
							// Bytes are collected and decoded together with the platform default charset.
							builder.write( bytes, 0, bytesRead );
						}
						else
						{
							break;
						}
					}

					content = builder.toString();
					
					// The separator is the platform's, so a path written with the other separator
					// style yields no directory part.
					int separatorIndex = fileName.lastIndexOf( File.separator );
					
					// Only the first file read by this instance sets the directory, so every
					// nested import is resolved against the top-level template's folder. For
					// example, "/t/main.xml" gives "/t/". A separator found at index 0 or 1 gives
					// an empty prefix.
					if ( filePath == null )
					{
						filePath = (separatorIndex > 1) ? fileName.substring(0, separatorIndex+1) : "";
					}
					
					// Initialize blocks are expanded even for imported files read with
					// `replaceContent` false, so their saved variables exist before the rest of
					// the content is processed.
					content = replaceInitializeTags(content);
					
					// Check to see if source syntax needs replacing
					if ( replaceContent )
					{
						// When false, the file text is returned with its import and other tags
						// untouched, for later expansion through a post-processed field tag.
						content = replaceImportStatements( content );
					}
				}
				catch (Exception e)
				{
					logger.exception(this, methodName, "Error processing file named: " + fileName + " error: " + e.toString());
				}
				// Make sure the file is closed
				finally
				{
					try
					{
						if ( fis != null )
						{
							fis.close();
						}
					}
					catch (Exception e2)
					{
						logger.exception(this, methodName, "Error closing file named: " + fileName + " error: " + e2.toString());
					}
				}
			}

			return content;
		}

		/**
		 * Returns the text between the first `startStr` and the next `endStr` after it, or null if
		 * either is missing. For example, data `tag="hdr" file="h.xml"` with start `file="` and
		 * end `"` gives "h.xml".
		 */
		private String getSubString( String data, String startStr, String endStr )
		{
			String result = null;
			int startIndex = data.indexOf( startStr );

			// Check to see if a field was found
			if ( startIndex > -1 )
			{
				// The end is searched only after the start marker, so an `endStr` that also
				// appears inside `startStr` (such as a quote) is not matched too early.
				int endIndex = data.substring( startIndex + startStr.length() ).indexOf( endStr );

				// Check to see if a field was found
				if ( endIndex > -1 )
				{
					result = data.substring( startIndex + startStr.length(), startIndex + startStr.length() + endIndex );
				}
			}

			return result;
		}

		/**
		 * Each `{cfmType="import" tag="X" file="F"}` tag is removed, and each `{cfmType="tag"
		 * name="X"}` marker is replaced with the contents of file F. The import tag may appear
		 * before or after its marker. Afterwards the whole text is passed through `replaceCfmTags`
		 * and trimmed.
		 */
		private String replaceImportStatements( String fileData )
		{
			String result = fileData;

			//Variables used in logging
			String methodName = "replaceImportStatements";
			
			String startStr = "{cfmType=\"import\"";
			String endStr = "}";
			int startIndex = result.indexOf( startStr );

			// Check to see if an import tag was found
			if ( startIndex < 0 )
			{
				replaceCfmTags( result );
			}

			while ( startIndex > -1 )
			{
				// `endIndex` is relative to `startIndex`, so absolute offsets below add the two
				// together.
				int endIndex = result.substring( startIndex ).indexOf( endStr );

				// Check to see if a field was found
				if ( endIndex > -1 )
				{
					String importStr = result.substring( startIndex, startIndex + endIndex );
					// The import tag and its closing brace are cut out before the markers are
					// searched, so the outer loop's rescan cannot find the same import again.
					result = result.substring( 0, startIndex ) + result.substring( startIndex + endIndex + 1 );
					String tagName = getSubString( importStr, "tag=\"", "\"" );
					String fileName = getSubString( importStr, "file=\"", "\"" );

					// Check to see if required import variables was found
					if ( tagName != null && fileName != null )
					{
						boolean donotreplaceContent;

						String tag2Find = "{cfmType=\"tag\"";
						int tbIndex = result.indexOf( tag2Find );

						while ( tbIndex > -1 )
						{
							endIndex = result.substring( tbIndex ).indexOf( endStr );

							if ( endIndex > -1 )
							{
								String tagStr = result.substring( tbIndex, tbIndex + endIndex );
								String tName = getSubString( tagStr, "name=\"", "\"" );

								// Check to see if matching tag name was found
								if ( tName.equalsIgnoreCase( tagName ) )
								{
									// Offset just past the marker's closing brace.
									int tagEnd = tbIndex + endIndex + 1;
									donotreplaceContent = false;
									// Checks whether any condition block strictly surrounds the
									// marker, meaning it starts before the marker and ends after
									// it.
									ArrayList<Integer[]> arrayOffsets = getConditionOffsets( result );

									for ( int j = 0; !donotreplaceContent && j < arrayOffsets.size(); j++ )
									{
										donotreplaceContent = arrayOffsets.get(j)[1] > tagEnd && arrayOffsets.get(j)[0] < tagEnd && arrayOffsets.get(j)[1] > tbIndex && arrayOffsets.get(j)[0] < tbIndex ? true : false;
									}

									if ( !donotreplaceContent )
									{
										// When no condition surrounds the marker, array blocks are
										// checked the same way.
										arrayOffsets = getArrayOffsets( result );

										for ( int j = 0; !donotreplaceContent && j < arrayOffsets.size(); j++ )
										{
											donotreplaceContent = arrayOffsets.get(j)[1] > tagEnd && arrayOffsets.get(j)[0] < tagEnd && arrayOffsets.get(j)[1] > tbIndex && arrayOffsets.get(j)[0] < tbIndex ? true : false;
										}
									}

									// An enclosed import is read without expanding its tags,
									// because they must be evaluated later in the context of the
									// surrounding condition or loop iteration.
									String tagContent = buildTemplateFromImports( filePath + fileName, donotreplaceContent ? false : true );

									// For an enclosed marker, the imported text is URL-encoded
									// inside `{"data": "..."}` and saved as a string variable
									// named "tag_" plus the tag name, for example "tag_hdr". The
									// marker is replaced by a field tag with `postProcess=true`,
									// so `replaceFieldTags` decodes and expands the content only
									// where the block keeps it.
									if ( donotreplaceContent )
									{
										try
										{
											String varNme = "tag_" + tagName;
											String encodedContent = "{\"data\": \"" + URLEncoder.encode(tagContent, "UTF-8") + "\"}";
											String newTag = "{cfmType=\"field\" path=\"fieldName=data,type=string,variableName=" + varNme + ",postProcess=true\"}";
											ArrayList<String> al = new ArrayList<String>();
											al.add(encodedContent);
											al.add("string");
											al.add("1");
											variableData.put(varNme, al);
											result = result.substring( 0, tbIndex ) + newTag + result.substring( tagEnd );
										}
										catch (Exception e)
										{
											logger.exception(this, methodName, "Error encoding new import tag: " + e.toString());
										}
									}
									else
									{
										// An unenclosed marker is replaced by the imported
										// content, and the text before, the content and the text
										// after are each expanded on their own.
										result = replaceCfmTags(result.substring( 0, tbIndex ))
												+ replaceCfmTags(tagContent)
												+ replaceCfmTags(result.substring( tagEnd ));
									}
								}
							}

							// Looks for the next marker from the end of the current one and
							// converts the hit back to an offset in the whole text.
							int nextIndex = result.substring( tbIndex + endIndex ).indexOf( tag2Find );
							tbIndex = nextIndex < 0 ? -1 : tbIndex + endIndex + nextIndex;
						}
					}
				}

				// Rescans from the start, since handled import tags have been cut out.
				startIndex = result.indexOf( startStr );
			}

			// Continue to see if there are more replaceable tags within the file
			result = replaceCfmTags( result );

			// Trimming also drops leading and trailing whitespace of the final text.
			result = (result != null && result.length() > 0) ? result.trim() : result;
			return result;
		}

		/**
		 * Runs the array pass first. If it changes nothing apart from surrounding whitespace, the
		 * original text is run through `replaceBodyTags` instead; otherwise the array pass output
		 * is kept.
		 */
		private String replaceCfmTags( String data )
		{
			String result = data;

			String arrayPassResult = replaceArrayTagsWithContent( result );

			if ( result.trim().equals( arrayPassResult.trim() ) )
			{
				result = replaceBodyTags( result );
			}
			else
			{
				result = arrayPassResult;
			}

			return result;
		}

		/**
		 * Evaluates condition blocks first. If any were found, the rewritten text goes back
		 * through `replaceCfmTags`, so arrays and conditions revealed by a kept block are handled
		 * too. Only text with no condition tags reaches function and field expansion, which ends
		 * the recursion.
		 */
		private String replaceBodyTags( String data )
		{
			String result = data != null ? data.trim() : "";

			ArrayList<Integer[]> arrayOffsets = getConditionOffsets( result );

			result = replaceConditionTags( result, arrayOffsets );

			if ( arrayOffsets.size() > 0 )
			{
				result = replaceCfmTags( result );
			}
			else
			{
				result = replaceOtherTags( result );
			}

			return result;
		}

		/**
		 * Returns one `[start, end, flag]` entry for each condition start marker, ordered by start
		 * offset. The end is -1 when no end marker is paired with it, and the flag slot stays -1
		 * for conditions.
		 */
		private ArrayList<Integer[]> getConditionOffsets( String data )
		{
			String text = data;

			ArrayList<Integer[]> arrayOffsets = new ArrayList<Integer[]>();

			int index;
			index = text.indexOf( conditionStartStr );
			while ( index > -1 )
			{
				Integer offset[] = new Integer [3];
				offset[0] = index;
				offset[1] = -1;
				offset[2] = -1;
				arrayOffsets.add( offset );

				index = text.indexOf( conditionStartStr, index + conditionStartStr.length() );
			}

			// Each end marker is paired with the closest preceding start that has no end yet,
			// which gives correct nesting. For example, starts at 0 and 40 with ends at 80 and 120
			// pair 40 with 80 and then 0 with 120. End markers with no earlier start are ignored.
			index = text.indexOf( conditionEndStr );
			while ( index > -1 )
			{
				Integer offset[] = null;
				for ( int i = 0; i < arrayOffsets.size(); i++ )
				{
					if ( ( offset == null && arrayOffsets.get(i)[0] < index ) || ( arrayOffsets.get(i)[1] < 0 && arrayOffsets.get(i)[0] < index && index - arrayOffsets.get(i)[0] < index - offset[0] ) )
					{
						offset = arrayOffsets.get(i);
					}
				}

				if ( offset != null )
				{
					offset[1] = index;
				}

				index = text.indexOf( conditionEndStr, index + conditionEndStr.length() );
			}

			return arrayOffsets;
		}

		/**
		 * Only the first condition block in the list is evaluated: it is either kept without its
		 * markers or removed with its contents. The remaining conditions are found again in the
		 * rewritten text and handled through recursion. A condition tag carries `path`, an
		 * optional `value` and an optional `className`.
		 */
		private String replaceConditionTags( String data, ArrayList<Integer[]> arrayOffsets )
		{
			//Variables used in logging
			String methodName = "replaceConditionTags";
			String result = data;

			if ( arrayOffsets.size() > 0 )
			{
				String variableData = "";
				// Collects the rewritten text. If no branch below appends to it, the result is an
				// empty string.
				StringBuffer out = new StringBuffer();

				String startStr = conditionStartStr;
				String endStr = "}";

				// The condition's attributes run up to the first "}" after the start marker.
				int endIndex = result.indexOf( endStr, arrayOffsets.get(0)[0] + startStr.length() );
				String fieldParms = result.substring( arrayOffsets.get(0)[0] + startStr.length(), endIndex );

				String pathStr = getSubString( fieldParms + ",", "path=\"", "\"" );
				String valueStr = getSubString( fieldParms + ",", "value=\"", "\"" );
				String classNameStr = getSubString( fieldParms + ",", "className=\"", "\"" );
				if ( classNameStr != null && classNameStr.trim().length() > 0 )
				{
					try
					{
						// A path made of several "(...)" groups is turned into a JSON array with
						// one `{"data": ...}` item per group. Scalar types are quoted, while array
						// and object values are inserted raw. For example,
						// "(fieldName=a,type=string)(fieldName=b,type=array)" gives `[{"data":
						// "<a>"},{"data": <b>}]`.
						String[] pathParts = pathStr.split( "[)]" );
						if ( pathParts.length < 2 )
						{
							variableData = getVariableDataStr(pathStr);
						}
						else
						{
							String vdata = "[";
							for (int i=0; i < pathParts.length; i++)
							{
								int openIndex = pathParts[i].indexOf("(");
								if ( openIndex > -1 )
								{
									if ( vdata.length() > 1 )
									{
										vdata += ",";
									}
									String val = getVariableDataStr(pathParts[i].substring(openIndex));
									String atype = getSubString(pathParts[i].substring(openIndex)+",", "type=", ",");
									if ( atype != null && atype.trim().length() >= 1 && !atype.trim().equalsIgnoreCase("array") && !atype.trim().equalsIgnoreCase("object") )
									{
										vdata += "{\"data\": \"" + val + "\"}";
									}
									else
									{
										vdata += "{\"data\": " + val + "}";
									}
								}
							}
							variableData = vdata + "]";
						}


						// The module class is loaded by name through this instance's loader and
						// created with its no-argument constructor each time the tag is evaluated.
						@SuppressWarnings("unchecked")
						Class<FopModuleInterface> serviceClass = (Class<FopModuleInterface>) classLoader.loadClass( classNameStr );

						// Get an instance of the method handler class
						FopModuleInterface service = serviceClass.newInstance();

						String rslt = service.getFopContent( variableData, pathStr );
						String dtype = service.getDataType();

						// For a module that reports "string", the block is kept only when the data
						// passed to the module, after trimming, equals the `value` attribute.
						if ( dtype.equalsIgnoreCase( "string" ) && valueStr != null && valueStr.trim().length() > 0 )
						{
							if ( !variableData.trim().equals( valueStr.trim() ) )
							{
								removeConditionalContents( data, arrayOffsets, 0, out );
							}
							else
							{
								addConditionalContents( data, arrayOffsets, 0, out );
							}
						}
						else if ( dtype.equalsIgnoreCase( "boolean" ) )
						{
							// For a module that reports "boolean", the block is kept only when the
							// module's result is "true", compared without regard to case.
							if ( !rslt.trim().equalsIgnoreCase( "true" ) )
							{
								removeConditionalContents( data, arrayOffsets, 0, out );
							}
							else
							{
								addConditionalContents( data, arrayOffsets, 0, out );
							}
						}
					}
					catch (Exception e)
					{
						// Any failure to load or call the module removes the block.
						logger.exception(this, methodName, "Exception calling conditional check class: " + classNameStr + " error: " + e.toString());
						removeConditionalContents( data, arrayOffsets, 0, out );
					}
				}
				else if ( valueStr != null && valueStr.trim().length() > 0 )
				{
					String variableData2 = getVariableDataStr(pathStr);

					if ( !variableData2.trim().equals( valueStr.trim() ) )
					{
						removeConditionalContents( data, arrayOffsets, 0, out );
					}
					else
					{
						addConditionalContents( data, arrayOffsets, 0, out );
					}
				}

				result = out.toString();

				// A fresh scan is needed because removing or unwrapping the first block shifts
				// every later offset.
				if ( arrayOffsets.size() > 1 )
				{
					ArrayList<Integer[]> arryOffset = getConditionOffsets( result );
					if ( arryOffset.size() > 0 )
					{
						result = replaceConditionTags( result, arryOffset );
					}
				}
			}

			return result;
		}

		/**
		 * Keeps the block body, from just after the start tag's closing brace up to the end
		 * marker, and drops both markers. The entry must have a paired end offset, otherwise the
		 * substring call fails.
		 */
		private void addConditionalContents( String text, ArrayList<Integer[]> arrayOffsets, int indx, StringBuffer out )
		{
			int startEnd = text.indexOf( "}", arrayOffsets.get(indx)[0] + conditionStartStr.length() ) + 1;
			String before = text.substring( 0, arrayOffsets.get(indx)[0] );
			String body = text.substring( startEnd, arrayOffsets.get(indx)[1] );
			String after = text.substring( arrayOffsets.get(indx)[1] + conditionEndStr.length(), text.length() );

			out.append( before ).append( body ).append( after );
		}

		/**
		 * Drops the whole block, including both markers and everything between them.
		 */
		private void removeConditionalContents( String text, ArrayList<Integer[]> arrayOffsets, int indx, StringBuffer out )
		{
			String before = text.substring( 0, arrayOffsets.get(indx)[0] );
			String after = text.substring( arrayOffsets.get(indx)[1] + conditionEndStr.length(), text.length() );

			out.append( before ).append( after );
		}

		/**
		 * All function tags are expanded before any field tag, so a field can read a variable
		 * saved by a function tag placed anywhere in the same text.
		 */
		private String replaceOtherTags( String data )
		{
			String result = data != null ? data.trim() : "";

			result = replaceFunctionTags( result );

			result = replaceFieldTags( result );

			return result;
		}

		/**
		 * Each `{cfmType="function" path="..." className="..."}` tag calls its module on the data
		 * selected by `path`. The tag is replaced by the module's result, or removed when a
		 * `variableName` attribute asks for the result to be saved instead.
		 */
		private String replaceFunctionTags( String data )
		{
			//Variables used in logging
			String methodName = "replaceFunctionTags";
			String result = data;

			String startStr = "{cfmType=\"function\"";
			String endStr = "}";
			int startIndex = result.indexOf( startStr );

			while ( startIndex > -1 )
			{
				int endIndex = result.indexOf( endStr, startIndex + startStr.length() );

				if ( endIndex > -1 )
				{
					String functionParms = result.substring( startIndex + startStr.length(), endIndex );

					String pathName = getSubString( functionParms + ",", "path=\"", "\"" );
					String varData;
					// Multi-group paths are built into a JSON array in the same way as for
					// conditions.
					String[] pathParts = pathName.split( "[)]" );
					if ( pathParts.length < 2 )
					{
						varData = getVariableDataStr(pathName);
					}
					else
					{
						String vdata = "[";
						for (int i=0; i < pathParts.length; i++)
						{
							int openIndex = pathParts[i].indexOf("(");
							if ( openIndex > -1 )
							{
								if ( vdata.length() > 1 )
								{
									vdata += ",";
								}
								String val = getVariableDataStr(pathParts[i].substring(openIndex));
								String atype = getSubString(pathParts[i].substring(openIndex)+",", "type=", ",");
								if ( atype != null && atype.trim().length() >= 1 && !atype.trim().equalsIgnoreCase("array") && !atype.trim().equalsIgnoreCase("object") )
								{
									vdata += "{\"data\": \"" + val + "\"}";
								}
								else
								{
									vdata += "{\"data\": " + val + "}";
								}
							}
						}
						varData = vdata + "]";
					}

					String className = getSubString( functionParms + ",", "className=\"", "\"" );

					// Stays empty when there is no className or the module fails, so the tag is
					// then replaced by nothing.
					String rsltData = "";
					String dtype = null;
					String arrayCnt = null;

					if ( className != null && className.trim().length() > 0 )
					{
						try
						{
							@SuppressWarnings("unchecked")
							Class<FopModuleInterface> serviceClass = (Class<FopModuleInterface>) classLoader.loadClass( className );

							// Get an instance of the method handler class
							FopModuleInterface service = serviceClass.newInstance();

							rsltData = service.getFopContent( varData, pathName );
							dtype = service.getDataType();
							arrayCnt = Integer.toString( service.getArrayLength() );

						}
						catch (Exception e)
						{
							logger.exception(this, methodName, "Could not successfully create and call FopModuleInterface function class " + className + " Error: " + e.toString() );
						}
					}

					String variableName = null;

					// Check to make sure meta data was returned
					if ( arrayCnt != null && dtype != null )
					{
						variableName = getSubString( functionParms + ",", "variableName=\"", "\"" );
					}

					// Check to see if output needs to be saved as long term variable
					if ( variableName != null && variableName.trim().length() > 0 )
					{
						ArrayList<String> al = new ArrayList<String>();
						al.add( rsltData );
						al.add( dtype );
						al.add( arrayCnt );
						// Saved with the module's reported type and array length, so a later array
						// tag can loop over it using that count.
						variableData.put( variableName.trim(), al );

						// Remove the function call from the text
						result = result.substring( 0, startIndex ) + result.substring( endIndex + endStr.length() );
					}
					else
					{
						// Replace function call with posted text
						result = result.substring( 0, startIndex ) + rsltData + result.substring( endIndex + endStr.length() );
					}

					// Rescans from the start, since the handled tag has been replaced.
					startIndex = result.indexOf( startStr );
				}
				else
				{
					// A function tag with no closing brace ends the scan, leaving the rest of the
					// text as it is.
					startIndex = -1;
				}
			}

			return result;
		}

		/**
		 * Each `{cfmType="field" path="..."}` tag is replaced by the value found at its path.
		 * Optional `defaultValue`, `augmentValue` and `changeValue` attributes name modules that
		 * fill, extend or transform the value, and the path settings choose how the value is
		 * inserted.
		 */
		private String replaceFieldTags( String data )
		{
			//Variables used in logging
			String methodName = "replaceFieldTags";
			String result = (data != null && data.length() > 0) ? data.trim() : "";

			String startStr = "{cfmType=\"field\"";
			String endStr = "}";
			int startIndex = result.indexOf( startStr );

			while ( startIndex > -1 )
			{
				int endIndex = result.substring( startIndex + startStr.length() ).indexOf( endStr );

				if ( endIndex > -1 )
				{
					String fieldParms = result.substring( startIndex + startStr.length(), startIndex + startStr.length() + endIndex );
					String pathStr = getSubString( fieldParms + ",", "path=\"", "\"" );
					// `postProcess` and `doNotFormat` are read from inside the path string, not
					// from separate attributes. For example,
					// "fieldName=data,type=string,variableName=tag_hdr,postProcess=true" gives
					// "true".
					String postProcessStr = getSubString( pathStr + ",", "postProcess=", "," );
					String doNotFormatStr = getSubString( pathStr + ",", "doNotFormat=", "," );

					String variableData = getVariableDataStr(pathStr);

					// A default is looked up only when the resolved value is blank. The module
					// receives the whole text given to this method together with the
					// `defaultValue` string.
					if ( variableData == null || variableData.trim().length() < 1 )
					{
						String defaultStr = getSubString( fieldParms + ",", "defaultValue=\"", "\"" );

						if ( defaultStr != null && defaultStr.trim().length() > 0 )
						{
							String className = getSubString( defaultStr + ",", "className=", "," );
							if ( className != null && className.trim().length() > 0 )
							{
								try
								{
									@SuppressWarnings("unchecked")
									Class<FopModuleInterface> serviceClass = (Class<FopModuleInterface>) classLoader.loadClass( className );

									// Get an instance of the method handler class
									FopModuleInterface service = serviceClass.newInstance();

									variableData = service.getFopContent( data, defaultStr );
								}
								catch (Exception e)
								{
									logger.exception(this, methodName, "Get default value for field parameter failed. Error: " + e.toString());
								}
							}
						}
					}

					String augmentStr = getSubString( fieldParms + ",", "augmentValue=\"", "\"" );

					if ( augmentStr != null && augmentStr.trim().length() > 0 )
					{
						String className = getSubString( augmentStr + ",", "className=", "," );
						if ( className != null && className.trim().length() > 0 )
						{
							try
							{
								@SuppressWarnings("unchecked")
								Class<FopModuleInterface> serviceClass = (Class<FopModuleInterface>) classLoader.loadClass( className );

								// Get an instance of the method handler class
								FopModuleInterface service = serviceClass.newInstance();

								// The augment module's output is appended to the value, not
								// substituted for it.
								variableData += service.getFopContent( data, augmentStr );
							}
							catch (Exception e)
							{
								logger.exception(this, methodName, "Get augment value for field parameter failed. Error: " + e.toString());
							}
						}
					}

					String changeVleStr = getSubString( fieldParms + ",", "changeValue=\"", "\"" );

					if ( changeVleStr != null && changeVleStr.trim().length() > 0 )
					{
						String className = getSubString( changeVleStr + ",", "className=", "," );
						if ( className != null && className.trim().length() > 0 )
						{
							try
							{
								@SuppressWarnings("unchecked")
								Class<FopModuleInterface> serviceClass = (Class<FopModuleInterface>) classLoader.loadClass( className );

								// Get an instance of the method handler class
								FopModuleInterface service = serviceClass.newInstance();

								// The change module receives the current value and the path
								// string, and its result replaces the value.
								variableData = service.getFopContent( variableData, pathStr );
							}
							catch (Exception e)
							{
								logger.exception(this, methodName, "Get augment value for field parameter failed. Error: " + e.toString());
							}
						}
					}

					// The value must be JSON with a `data` member. Its decoded text goes through
					// full import and tag expansion and is inserted without printable filtering;
					// if decoding fails, the tag is simply removed.
					if ( postProcessStr != null && postProcessStr.trim().equalsIgnoreCase( "true" ) )
					{
						try
						{
							JSONObject json = JSONObject.parse( variableData );
							String decoded = json.get("data").toString();
							decoded = URLDecoder.decode( decoded, "UTF-8" );

							// Check to see if source file needs replacing
							decoded = replaceImportStatements( decoded );

							// Replace tag with post processed text
							result = result.substring( 0, startIndex ) + decoded + result.substring( startIndex + startStr.length() + endIndex + endStr.length() );
						}
						catch (Exception e)
						{
							logger.exception(this, methodName, "Exeption decoding and processing postProcess variable. Error: " + e.toString());
							result = result.substring( 0, startIndex ) + result.substring( startIndex + startStr.length() + endIndex + endStr.length() );
						}
					}
					else if ( doNotFormatStr != null && doNotFormatStr.trim().length() > 0 && doNotFormatStr.trim().equalsIgnoreCase( "true" ) )
					{
						// Replace tag with unformatted text
						result = result.substring( 0, startIndex ) + variableData + result.substring( startIndex + startStr.length() + endIndex + endStr.length() );
					}
					else
					{
						// Replace tag with printable text
						result = result.substring( 0, startIndex ) + getPrintableText(variableData) + result.substring( startIndex + startStr.length() + endIndex + endStr.length() );
					}

					// Rescans from the start, since the handled tag has been replaced.
					startIndex = result.indexOf( startStr );
				}
				else
				{
					startIndex = -1;
				}
			}

			return result;
		}

		/**
		 * Expands the content between each `initializeStart` and `initializeEnd` pair and removes
		 * the two markers, leaving text outside the pairs untouched. Because this runs before
		 * import handling, variables saved by function tags inside these blocks are defined for
		 * the rest of the template.
		 */
		private String replaceInitializeTags( String data )
		{
			data = (data != null && data.length() > 0) ? data.trim() : "";
			String result = data;

			String startStr = "{cfmType=\"initializeStart\"}";
			String endStr = "{cfmType=\"initializeEnd\"}";
			int startIndex = result.indexOf( startStr );

			while ( startIndex > -1 )
			{
				int endIndex = result.indexOf( endStr, startIndex + startStr.length() );

				if ( endIndex > -1 )
				{
					String inner = result.substring( startIndex + startStr.length(), endIndex );

					inner = replaceCfmTags(inner);
					
					result = result.substring( 0, startIndex ) + inner + result.substring( endIndex + endStr.length() );
					startIndex = result.indexOf( startStr );
				}
				else
				{
					// A start marker with no matching end stops the scan, leaving that marker in
					// place.
					startIndex = -1;
				}
			}

			return result;
		}

		/**
		 * Works like `getConditionOffsets`, but for array markers and on the trimmed text, so
		 * callers must pass text that is already trimmed for the offsets to line up. The third
		 * slot is the rendered flag used by `renderArrayContent`: -1 means pending and 1 means
		 * done.
		 */
		private ArrayList<Integer[]> getArrayOffsets( String data )
		{
			String text = data != null && data.length() > 0 ? data.trim() : "";

			ArrayList<Integer[]> arrayOffsets = new ArrayList<Integer[]>();

			int index;
			index = text.indexOf( arrayStartStr );
			while ( index > -1 )
			{
				Integer offset[] = new Integer [3];
				offset[0] = index;
				offset[1] = -1;
				offset[2] = -1;
				arrayOffsets.add( offset );

				index = text.indexOf( arrayStartStr, index + arrayStartStr.length() );
			}

			index = text.indexOf( arrayEndStr );
			while ( index > -1 )
			{
				Integer offset[] = null;
				for ( int i = 0; i < arrayOffsets.size(); i++ )
				{
					if ( ( offset == null && arrayOffsets.get(i)[0] < index ) || ( arrayOffsets.get(i)[1] < 0 && arrayOffsets.get(i)[0] < index && index - arrayOffsets.get(i)[0] < index - offset[0] ) )
					{
						offset = arrayOffsets.get(i);
					}
				}

				if ( offset != null )
				{
					offset[1] = index;
				}

				index = text.indexOf( arrayEndStr, index + arrayEndStr.length() );
			}

			return arrayOffsets;
		}

		private String replaceArrayTagsWithContent( String data )
		{
			String result = data != null && data.length() > 0 ? data.trim() : "";

			ArrayList<Integer[]> arrayOffsets = getArrayOffsets( result );

			if ( arrayOffsets.size() > 0 )
			{
				// Rendering starts from the first array, which also acts as the top-level entry
				// for head and tail text.
				result = renderArrayContent( arrayOffsets, 0, 0, result );
			}
			else
			{
				result = replaceBodyTags( result );
			}

			return result;
		}

		/**
		 * Renders the array at `index`, repeating its body once per item of its variable.
		 * `initialIndex` marks the array that began this call chain: only that call adds the text
		 * before and after it and goes on to the next unrendered top-level array. Nested calls
		 * return just the repeated body.
		 */
		private String renderArrayContent( ArrayList<Integer[]> arrayOffsets, int index, int initialIndex, String text )
		{
			String rslt = "";

			int pos = text.indexOf( "}", arrayOffsets.get(index)[0] + arrayStartStr.length() );
			String parmStr = pos > -1 ? text.substring(arrayOffsets.get(index)[0] + arrayStartStr.length(), pos ) : "";
			// `getArrayData` registers the array's variable and returns its name. When there is no
			// name, the body is not rendered and the array is only marked done.
			String variableName = getArrayData( parmStr );

			if ( variableName != null )
			{
				ArrayList<String> al = variableData.get(variableName.trim());
				// The loop count comes from the variable's third entry. It defaults to 1 when the
				// variable is missing, has fewer than two entries, or holds a count that does not
				// parse; a count of 0 renders nothing.
				int loopCnt = 1;
				if ( al != null && al.size() > 1 )
				{
					try
					{
						loopCnt = Integer.parseInt(al.get(2));
					} catch (Exception e2)
					{}
				}
				
				for ( int i = 0; i<loopCnt; i++ )
				{
					// Publishing the iteration number lets field and path lookups inside the body
					// select element `i` of this variable.
					variableDataIndex.put(variableName, i);
					
					// When a condition inside this array surrounds a nested array, the whole body
					// is handled as text for this iteration: the condition is evaluated first, and
					// any kept nested array is then rediscovered and rendered from the rewritten
					// text.
					boolean doesConditionEnclose = doesConditionEncloseSubarray( text, arrayOffsets, index );
					if ( doesConditionEnclose )
					{
						pos = text.indexOf( "}", arrayOffsets.get(index)[0] + arrayStartStr.length() ) + 1;

						String arrayStr = text.substring( pos, arrayOffsets.get(index)[1] );
						
						ArrayList<Integer[]> conditionOffsets = getConditionOffsets( arrayStr );
						
						arrayStr = replaceConditionTags( arrayStr, conditionOffsets );
						
						rslt += replaceArrayTagsWithContent(arrayStr);
					}
					else
					{
						// Pre-render nested array
						for ( int j = index + 1; j < arrayOffsets.size() && arrayOffsets.get(j)[1] < arrayOffsets.get(index)[1] && arrayOffsets.get(j)[0] < arrayOffsets.get(index)[1] && arrayOffsets.get(j)[0] > arrayOffsets.get(index)[0]; j++ )
						{
							// Only direct children are rendered here; an array lying inside an
							// earlier sibling is rendered by that sibling's own call.
							boolean insideSibling = false;
							for ( int k = j-1; !insideSibling && k > index; k-- )
							{
								insideSibling = arrayOffsets.get(j)[1] < arrayOffsets.get(k)[1] && arrayOffsets.get(j)[0] < arrayOffsets.get(k)[1] && arrayOffsets.get(j)[0] > arrayOffsets.get(k)[0];
							}

							if ( !insideSibling )
							{
								// The text before a child starts after the opening tag of this
								// array (for the first child) or after the end marker of the
								// previous child.
								pos = text.indexOf( "}", arrayOffsets.get(index)[0] + arrayStartStr.length() ) + 1;
								for ( int k = index + 1; k < j; k++ )
								{
									pos = Math.max( pos, arrayOffsets.get(k)[1] + arrayEndStr.length() );
								}
								rslt += replaceBodyTags( text.substring( pos, arrayOffsets.get(j)[0] ) );

								rslt += renderArrayContent( arrayOffsets, j, initialIndex, text );
							}
						}

						// Afterwards `pos` points just past the end marker of the last nested
						// array by start order. If that is a grandchild, its parent's end marker
						// can follow, and the loop below strips such leading markers.
						pos = text.indexOf( "}", arrayOffsets.get(index)[0] + arrayStartStr.length() ) + 1;

						for ( int j = index + 1; j < arrayOffsets.size() && arrayOffsets.get(j)[1] < arrayOffsets.get(index)[1] && arrayOffsets.get(j)[0] < arrayOffsets.get(index)[1] && arrayOffsets.get(j)[0] > arrayOffsets.get(index)[0]; j++ )
						{
							pos = arrayOffsets.get(j)[1] + arrayEndStr.length();
						}
						
						String trailing = text.substring( pos, arrayOffsets.get(index)[1] ).trim();
						while ( trailing.startsWith(arrayEndStr) )
						{
							trailing = trailing.substring(arrayEndStr.length()).trim();
						}
						
						rslt += replaceBodyTags( trailing );
					}
				}
				
				variableDataIndex.remove(variableName);

				// An empty array marks every array nested in it as done, so the top-level pass
				// below does not render them on their own.
				if ( loopCnt < 1 )
				{
					// Mark nested arrays as handled when the array is empty
					for ( int j = index + 1; j < arrayOffsets.size(); j++ )
					{
						if ( arrayOffsets.get(j)[1] < arrayOffsets.get(index)[1] && arrayOffsets.get(j)[0] < arrayOffsets.get(index)[1] && arrayOffsets.get(j)[0] > arrayOffsets.get(index)[0] )
						{
							arrayOffsets.get(j)[2] = 1;
						}
					}
				}
			}

			arrayOffsets.get(index)[2] = 1;
			boolean laterRendered = false;

			// After a top-level array, the next array not yet rendered is handed to a new
			// top-level call. That call adds its own head, the text between the two arrays, and
			// chains further, so only the first pending array is taken here and this array's tail
			// is left out.
			if ( index == initialIndex )
			{
				for ( int j = index + 1; j < arrayOffsets.size(); j++ )
				{
					if ( arrayOffsets.get(j)[2] < 1 )
					{
						rslt += renderArrayContent( arrayOffsets, j, j, text );
						laterRendered = true;
						j = text.length();
					}
				}
			}

			if ( index == initialIndex )
			{
				// The head starts after the latest array that ends before this one. For example,
				// "A[x]B[y]C" renders as "A" + x + "B" + y + "C", with "B" appearing once as the
				// second array's head.
				int headStart = 0;
				for ( int k = 0; k < index; k++ )
				{
					if ( arrayOffsets.get(k)[1] > -1 && arrayOffsets.get(k)[1] < arrayOffsets.get(index)[0] )
					{
						headStart = Math.max( headStart, arrayOffsets.get(k)[1] + arrayEndStr.length() );
					}
				}
				String head = replaceBodyTags( text.substring( headStart, arrayOffsets.get(index)[0] ) );
				String tail = laterRendered ? "" : replaceBodyTags( text.substring( arrayOffsets.get(index)[1] + arrayEndStr.length(), text.length() ) );

				rslt = head + rslt + tail;
			}

			return rslt;
		}

		/**
		 * Returns true when a condition block inside the array at `index` strictly surrounds a
		 * nested array, and removes that nested array's entry from the shared list so later passes
		 * do not render it separately. Both offset lists come from the same text, so their
		 * positions are comparable.
		 */
		private boolean doesConditionEncloseSubarray( String text, ArrayList<Integer[]> arrayOffsets, int index )
		{
			boolean conditionEnclosesSubArray = false;

			ArrayList<Integer[]> conditionOffsets = getConditionOffsets( text );

			int i, j;

			if ( conditionOffsets.size() > 0 )
			{
				for ( i = 0; i < conditionOffsets.size(); i++ )
				{
					if ( conditionOffsets.get(i)[1] < arrayOffsets.get(index)[1] && conditionOffsets.get(i)[1] > arrayOffsets.get(index)[0] && conditionOffsets.get(i)[0] < arrayOffsets.get(index)[1] && conditionOffsets.get(i)[0] > arrayOffsets.get(index)[0] )
					{
						// Walks the nested arrays in start order and stops at one that contains
						// the condition, since arrays beyond it cannot be surrounded by that
						// condition.
						for ( j = index + 1; j < arrayOffsets.size() && arrayOffsets.get(j)[1] < arrayOffsets.get(index)[1] && arrayOffsets.get(j)[1] > arrayOffsets.get(index)[0] && arrayOffsets.get(j)[0] < arrayOffsets.get(index)[1] && arrayOffsets.get(j)[0] > arrayOffsets.get(index)[0] && ( conditionOffsets.get(i)[1] >= arrayOffsets.get(j)[1] || conditionOffsets.get(i)[1] <= arrayOffsets.get(j)[0] || conditionOffsets.get(i)[0] >= arrayOffsets.get(j)[1] || conditionOffsets.get(i)[0] <= arrayOffsets.get(j)[0] ); j++ )
						{
							if ( conditionOffsets.get(i)[1] > arrayOffsets.get(j)[1] && conditionOffsets.get(i)[1] > arrayOffsets.get(j)[0] && conditionOffsets.get(i)[0] < arrayOffsets.get(j)[1] && conditionOffsets.get(i)[0] < arrayOffsets.get(j)[0] )
							{
								conditionEnclosesSubArray = true;
								arrayOffsets.remove(j);
								break;
							}
						}
					}
				}
			}

			return conditionEnclosesSubArray;
		}

		/**
		 * Reads an array tag's `className`, `variableName` and `path` attributes, stores the
		 * variable that the array will loop over, and returns the variable name, which can be
		 * null.
		 */
		private String getArrayData( String arryParmStr )
		{
			//Variables used in logging
			String methodName = "getArrayData";
			String classNameStr = "className=\"";
			String variableNameStr = "variableName=\"";
			String pathNameStr = "path=\"";

			String variableName = null;

			if ( arryParmStr != null )
			{
				String className = getSubString( arryParmStr, classNameStr, "\"" );
				variableName = getSubString( arryParmStr, variableNameStr, "\"" );
				String pathName = getSubString( arryParmStr, pathNameStr, "\"" );

				// Check to see if method parameters were found
				if ( className != null && className.trim().length() > 0 && variableName != null && variableName.trim().length() > 0 )
				{
					className = className.trim();

					try
					{
						// Load the function class by name

						@SuppressWarnings("unchecked")
						Class<FopModuleInterface> serviceClass = (Class<FopModuleInterface>) classLoader.loadClass( className );

						// Get an instance of the method handler class
						FopModuleInterface service = serviceClass.newInstance();

						// With no path, the module receives the whole export JSON.
						String inData = (pathName != null && pathName.trim().length() >= 1) ? getVariableDataStr(pathName.trim()) : exportData;

						String rslt = service.getFopContent( inData, pathName );
						String dtype = service.getDataType();
						String arrayCnt = Integer.toString( service.getArrayLength() );

						ArrayList<String> al = new ArrayList<String>();
						al.add( rslt );
						al.add( dtype );
						al.add( arrayCnt );
						variableData.put( variableName.trim(), al );
					}
					catch (Exception e)
					{
						logger.exception(this, methodName, "Could not successfully create and call FopModuleInterface class " + className + " Error: " + e.toString() );
					}
				}
				else if ( ( className == null || className.trim().length() < 1 ) && ( variableName != null && variableName.trim().length() > 0 ) && ( pathName != null && pathName.trim().length() > 0 ) )
				{
					String inData = getVariableDataStr(pathName.trim());
					String type = getSubString( pathName + ",", "type=", "," );

					String arrayCnt = "1";

					if ( "array".equalsIgnoreCase(type) )
					{
						try
						{
							arrayCnt = Integer.toString( JSONArray.parse(inData).size() );
						}
						catch (Exception e)
						{
							logger.exception(this, methodName, "Error paring array element. Error: " + e.toString() + " data: " + inData);
						}
					}

					ArrayList<String> al = new ArrayList<String>();
					al.add( inData );
					al.add( type );
					al.add( arrayCnt );

					variableData.put( variableName.trim(), al );
				}
			}

			return variableName;
		}

		/**
		 * Follows a dotted field name through nested JSON objects and returns the last field as
		 * text. For example, `{"a":{"b":5}}` with "a.b" and type "number" gives "5". Strings come
		 * back without quotes, objects and arrays are serialized as JSON, and a missing level, a
		 * non-object level or an unknown type gives "".
		 */
		private String getObjectAsString( String text, String fieldName, String type, ObjectWriter writer )
		{
			//Variables used in logging
			String methodName = "getObjectAsString";
			String[] fldNmes = fieldName.split( "\\." );
			String rslt = "";

			try
			{
				JSONObject json = JSONObject.parse( text );

				Object obj;

				for ( int i = 0; i < fldNmes.length; i++ )
				{
					if ( i < fldNmes.length - 1 )
					{
						json = (JSONObject) json.get( fldNmes[i].trim() );
					}
					else
					{
						if ( type.equalsIgnoreCase( "string" ) )
						{
							obj = json.get( fldNmes[i].trim() );
							rslt = (obj != null) ? obj.toString() : "";
						}
						else if ( type.equalsIgnoreCase( "number" ) )
						{
							obj = json.get( fldNmes[i].trim() );
							rslt = (obj != null) ? obj.toString() : "";
						}
						else if ( type.equalsIgnoreCase( "object" ) || type.equalsIgnoreCase( "array" ) )
						{
							obj = json.get( fldNmes[i].trim() );

							rslt = writer.writeValueAsString( obj );
						}
					}
				}
			}
			catch (Exception e)
			{
				logger.exception(this, methodName, "Could not parse field " + fieldName.trim() + " in getObjectAsString  Error: " + e.toString());
			}

			return rslt;
		}

		/**
		 * Resolves a path settings string such as "fieldName=x,variableName=v,type=string" to
		 * text. The source is the named variable or, when none is named, the export JSON treated
		 * as an object. Returns "" instead of null, including when the variable does not exist.
		 */
		private String getVariableDataStr( String pathName )
		{
			//Variables used in logging
			String methodName = "getVariableDataStr";

			String value = null;
			String variableType = null;

			String fieldName = getSubString( pathName + ",", "fieldName=", "," );
			String variableName = getSubString( pathName + ",", "variableName=", "," );
			String type = getSubString( pathName + ",", "type=", "," );

			// Check to make sure a variable name was specified
			if ( variableName != null && variableName.trim().length() >= 1 )
			{
				// Get the variable data array for the variable name
				ArrayList<String> al = variableData.get( variableName.trim() );
				try
				{
					// Get the variable data element
					value = al.get(0);
					variableType = al.get(1);
				}
				catch (Exception e)
				{
					logger.exception(this, methodName, "Error getting variable: " + variableName + " error: " + e.toString());
				}
			}
			else
			{
				variableType = "object";
				value = exportData;
			}

			// Check to see if a field name was provided
			if ( value != null && value.trim().length() > 0 && fieldName != null && fieldName.trim().length() > 0 && type != null && type.trim().length() > 0 )
			{
				try
				{
					fieldName = fieldName.trim();

					ObjectMapper mapper = new ObjectMapper();
					ObjectWriter writer = mapper.writer();

					// For an object source, the field is looked up through the dotted name.
					if ( variableType.equalsIgnoreCase( "object" ) )
					{
						value = getObjectAsString( value, fieldName, type, writer );
					}
					else if ( variableType.equalsIgnoreCase( "array" ) )
					{
						JSONArray jsonarry = JSONArray.parse( value );
						int loopCnt = -1;
						
						// Inside an array loop, the current iteration picks the element.
						if ( variableName != null && variableName.trim().length() > 0 )
						{
							Object obj = variableDataIndex.get( variableName.trim() );
							if ( obj != null )
							{
								try
								{
									loopCnt = Integer.parseInt(obj.toString());
								}
								catch (Exception e)
								{
									logger.exception(this, methodName, "Error parsing variable array index for: " + variableName + " val:" + obj);
								}
							}
						}
						
						int dotIndex = fieldName.indexOf( "]." );
						
						// Outside a loop, a field name like "[2]" or "[2].name" selects element 2;
						// in the second form the lookup continues with "name".
						if ( loopCnt < 0 && fieldName.startsWith("[") && ( fieldName.endsWith("]") || dotIndex > -1 ) )
						{
							try
							{
								if ( dotIndex > -1 )
								{
									loopCnt = Integer.parseInt(fieldName.substring(1, dotIndex ));
									fieldName = fieldName.substring(dotIndex+2);
								}
								else
								{
									loopCnt = Integer.parseInt(fieldName.substring(1, fieldName.length() - 1));
								}
							}
							catch (Exception e)
							{
								logger.exception(this, methodName, "Error parsing fieldName index for: " + variableName + " val:" + fieldName);
							}
						}
						
						Object obj;
						if ( loopCnt > -1 )
						{
							// The special field "cfmLoopIndex" gives `{"index": i, "length": n,
							// "data": [...]}` for the whole array.
							if ( fieldName.trim().equalsIgnoreCase("cfmLoopIndex") )
							{
								value = "{\"index\": " + loopCnt + ",\"length\": " + jsonarry.size() + ",\"data\": " + writer.writeValueAsString( jsonarry ) + "}";
							}
							else
							{
								obj = jsonarry.get( loopCnt );
								value = writer.writeValueAsString( obj );
								// A bracketed field name returns the selected element whole.
								if ( !fieldName.startsWith("[") && !fieldName.endsWith("]") )
								{
									value = getObjectAsString( value, fieldName, type, writer );
								}
							}
						}
						else
						{
							// With no index, the field is taken from every element. Two or more
							// results are wrapped in brackets, one is returned bare, and an empty
							// array gives "". For example, `[{"n":"a"},{"n":"b"}]` with "n" gives
							// "[a,b]".
							value = jsonarry.size() > 1 ? "[" : "";
							String itemStr;
							for ( int i = 0; i < jsonarry.size(); i++ )
							{
								obj = jsonarry.get( i );
								itemStr = writer.writeValueAsString(obj);
								if ( i > 0 )
								{
									value += ",";
								}
								value += getObjectAsString( itemStr, fieldName, type, writer );
							}
							if ( jsonarry.size() > 1 )
							{
								value += "]";
							}
						}
					}
				}
				catch (Exception e)
				{
					logger.exception(this, methodName, "Could not parse field " + fieldName.trim() + " from object: " + value + " Error: " + e.toString());
				}
			}
			else if ( !(value == null || value.trim().length() <= 0) && !(type == null || type.trim().length() <= 0) )
			{
				if ( variableType.equalsIgnoreCase( "array" ) && type.equalsIgnoreCase( "array" ) )
				{
					int loopCnt = -1;
					
					if ( variableName != null && variableName.trim().length() > 0 )
					{
						Object obj = variableDataIndex.get( variableName.trim() );
						if ( obj != null )
						{
							try
							{
								loopCnt = Integer.parseInt(obj.toString());
							}
							catch (Exception e)
							{
								logger.exception(this, methodName, "Error parsing variable array index for: " + variableName + " val:" + obj);
							}
						}
					}
					
					if ( loopCnt > -1 )
					{
						try
						{
							ObjectMapper mapper = new ObjectMapper();
							ObjectWriter writer = mapper.writer();
							JSONArray jsonarry = JSONArray.parse( value );

							Object obj = jsonarry.get( loopCnt );

							value = writer.writeValueAsString( obj );
						}
						catch (Exception e)
						{
							logger.exception(this, methodName, "Could not parse subarray. Error: " + e.toString());
						}
					}
				}
			}

			return value != null ? value : "";
		}

		// -------------------------------------------------------------------------
		// - UTILITY METHODS
		// -------------------------------------------------------------------------
		/**
		 * Serialize the object to create a deep copy.
		 * 
		 * @param objIn Object to be serialized.
		 * @return {@link Object}
		 */

		public static Object deepCopy( Object objIn )
		{
			// Copies by a serialization round-trip, so `objIn` and everything it reaches must be
			// serializable. Otherwise the error is printed and null is returned.
			Object objOut = null;
			try

			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream( bos );

				out.writeObject( objIn );
				out.flush();
				out.close();

				ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bos.toByteArray() ) );

				objOut = in.readObject();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return objOut;
		}

		/**
		 * Lets callers preload a variable before generating output, in the same three-entry format
		 * used by the tags. For example, ("rows", "[...]", "array", 3) stores ["[...]", "array",
		 * "3"], and an array tag naming "rows" then loops three times.
		 */
		public void setVariableData( String variableName, String data, String atype, int arrayLength )
		{
			ArrayList<String> al = new ArrayList<String>();

			al.add( data );
			al.add( atype );
			al.add( Integer.toString(arrayLength) );

			variableData.put( variableName, al );
		}

		protected String getPrintableText( String str )
		{
			// Replaces control, format and unassigned characters, then anything outside ASCII,
			// with "?". For example, "Ab\né" becomes "Ab??". Null or empty input gives "".
			return (str != null && str.length() > 0) ? str.replaceAll("\\p{C}", "?").replaceAll("[^\\p{ASCII}]", "?") : "";
		}

		/**
		 * The loader of the runtime class of this instance is used to load every module class
		 * named in the tags.
		 */
		ClassLoader classLoader = this.getClass().getClassLoader();
	}
