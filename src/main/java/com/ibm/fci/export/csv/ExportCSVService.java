/*
 * Turns a JSON export request into CSV bytes. getCSVExport first looks for a named template in the
 * CF.UI.CSVTemplate system property. When one matches, it hands the whole request to
 * ExportCSVTemplateService; otherwise it maps the JSON onto ExportContent and writes either an
 * inbox table with one row per folio or a detail export of one folio with its child, related and
 * parent folios. The instance fields hideNoValueFields, no_value_label and cachedLabels are set
 * during getCSVExport and read by the filtering and label helpers, so they stay on the instance
 * for later calls. Failures in either export path are printed and yield an empty byte array.
 */
package com.ibm.fci.export.csv;

import com.ibm.fci.export.Document;
import com.ibm.fci.export.ExportContent;
import com.ibm.fci.export.Folio;
import com.ibm.fci.export.IExportService;
import com.ibm.fci.export.Label;
import com.ibm.fci.export.LogicObj;
import com.ibm.fci.export.LogicObjInstance;
import com.ibm.fci.export.Note;
import com.ibm.fci.export.Property;
import com.ibm.fci.export.PropertyValue;
import com.ibm.fci.export.csv.ExitFunctions.CsvJavaScriptContent;
import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class ExportCSVService implements IExportService 
{
	/**
	 * Shared by all instances and threads in SHORT style for the default locale. DateFormat is not
	 * thread-safe, so every use below formats inside a block synchronized on this class.
	 */
	private static DateFormat noteDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private static DateFormat noteTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * System property holding a JSON array of template entries with name, path and optional
	 * javascriptFile keys, read in getCSVExport.
	 */
	private static final String SYSPROPS_TEMPLATE_TYPES = "CF.UI.CSVTemplate";
	private static final String DEFAULT_Template_TYPES = "[{name: \"All Data\",path: \"\"}]";
	private static final String ATTR_TEMPLATE_NAME = "name";
	private static final String ATTR_TEMPLATE_PATH = "path";
	private static final String ATTR_JS_PATH = "javascriptFile";
	
	private ObjectMapper jsonMapper = JSONUtils.objectMapper;
	/**
	 * Set from the request's toggleUndefinedProperties on each historical-flow export. When true,
	 * filterUnDefinedValues and getFolioInstanceData drop values equal to no_value_label.
	 */
	protected Boolean hideNoValueFields = false;
	/**
	 * Replaced by the request's no_value_label label and compared case-insensitively when hiding
	 * values.
	 */
	protected String no_value_label = "No value";
	/**
	 * Delegates to getCSVExport; the servlet context is not used.
	 */
	public byte[] getExportFile(ServletContext servletContext, String exportContentStr) throws InternalServerErrorException, IOException {

		return getCSVExport(exportContentStr);
		
	}

	private byte[] getCSVExport(String exportContentStr) {
		String exportTemplatePath = null;
		String exportJSPath = null;
		try {
			JSONObject json = JSONObject.parse(exportContentStr.trim());
			Object templateNameValue = json.get("templateName");
			// A blank or missing templateName counts as none, which sends the request to the
			// historical flow.
			String templateName = (templateNameValue != null && templateNameValue.toString().trim().length() > 0)?templateNameValue.toString().trim():null;
			if(templateName != null){
				JSONArray templateTypes = SyspropDataService.singleton().getAsJsonArray(SYSPROPS_TEMPLATE_TYPES );

				Iterator i = templateTypes.iterator();
				while(i.hasNext()){
					JSONObject jo = (JSONObject)i.next();
					String aName = (String)jo.get(ATTR_TEMPLATE_NAME);
					String aPath = (String)jo.get(ATTR_TEMPLATE_PATH);
					String jsPath = (String)jo.get(ATTR_JS_PATH);
					// The first entry whose name matches exactly and whose path is non-blank wins.
					// An entry with a matching name but a blank path is skipped and the search
					// continues.
					if(templateName.equals(aName) && aPath != null && aPath.trim().length() > 0){
						exportTemplatePath = aPath.trim();
						if(jsPath != null && jsPath.trim().length() > 0){
							exportJSPath = jsPath.trim();
							// Stored through a static setter, so the path is not scoped to this
							// request.
							CsvJavaScriptContent.setJsFilePath(exportJSPath);
						}
						break;
					}
				}
			}

		} catch (Exception e) {
			//Handled below and writes No data			
			System.out.println("getCSVExport error trying to parse template name. error: "+e.toString());
		}
		/*
		 *  If there is a template follow the template export flow
		 */
		if(exportTemplatePath != null){
			// Template flow: the raw request string goes to the template service unchanged, and a
			// failure there yields a zero-length result.
			ExportCSVTemplateService csvService = new ExportCSVTemplateService();
			csvService.setTemplateFileName(exportTemplatePath);
			byte[] data = new byte[0];
			try {
				data = csvService.getExportFile(exportContentStr);
			} catch (Exception e) {
				//Return zero length
				System.out.println("getCSVExport error template method. error: "+e.toString()); 
			}
			return data;
		}else{

		/*
		 *  Else use the historical method
		 */
			try{
				ExportContent exportContent;
				exportContent = jsonMapper.readValue(exportContentStr,ExportContent.class);
				// Any value other than "hide" (case ignored) keeps no-value fields. Both fields
				// must be set before the inbox or detail writers run, because the filters read
				// them.
				hideNoValueFields = exportContent.getToggleUndefinedProperties().equalsIgnoreCase("hide");
				no_value_label = getLabel(exportContent.getLabels(), "no_value_label");
				// Only source "inbox" (case ignored) gives the table export; every other source
				// gives the detail export.
				if (exportContent.source.equalsIgnoreCase("inbox")){
					return getCSVExport_inbox(exportContent);
				}
				else{
					return getCSVExport_detail(exportContent);
				}
			}catch(Exception e){
				System.out.println("getCSVExport error historical method. error: "+e.toString()); 
			}	
		}
		return new byte[0];
	}
	
	//Label cache keyed by label name
	private Map<String, String> cachedLabels = new HashMap<String, String>();
	 
	/**
	 * Returns the value of the first label with the given name, or null when none matches. A found
	 * value is cached per instance, and later calls return it without reading labels, even if a
	 * later request passes different labels. A missing name is not cached and is scanned for
	 * again.
	 */
	private String getLabel(Label[] labels, String name) {
		//Looks the labels up only when the name is not cached yet
		String value = cachedLabels .get(name);
		if(null==value){
			for (Label label : labels) {
				if (label.name.equals(name)) {
					value = label.value;
					cachedLabels.put(name, value);
					return value;
				}
			}
		}
		return value;
	}
	
	/**
	 * Returns a new list, and null or empty input gives an empty list. With hiding on, a value
	 * that is null or equals no_value_label ignoring case is dropped; for example, "NO VALUE" is
	 * removed when the label is "No value". With hiding off, all values are kept in order.
	 */
	protected List<PropertyValue> filterUnDefinedValues(PropertyValue[] values){
		if(values == null || values.length <1)
			return new ArrayList<PropertyValue>();
		List<PropertyValue> lst = new ArrayList<PropertyValue>();
		for (int i=0; i< values.length; i++){
			if(hideNoValueFields){
				if(values[i].getValue() != null && !values[i].getValue().equalsIgnoreCase(no_value_label)){
					lst.add(values[i]);
				}
			}
			else{
				lst.add(values[i]);
			}
		}
		return lst;
	}
	
	/**
	 * One row per folio. A header row is written before the first folio and again whenever the
	 * context name differs from the previous folio's or the column labels differ from the last header's.
	 */
	private byte[] getCSVExport_inbox(ExportContent exportContent) {
		/*
		 * Dataset datastructure for inbox is:
		 * ExportContent.folios[] - Array of all inbox rows.
		 		fol.getProperties[] - All fields on row
		 */
		//create CSV response
		StringBuffer csv = new StringBuffer(1024);
		
		// This starts true and lastHeaderLabels starts null, so the first folio always gets a
		// header row.
		boolean newFraudContext = true;
		// Starts as an empty string rather than null, so the context check below runs from the
		// first folio on.
		String lastFraudContext = "";
		List<String> lastHeaderLabels = null;
		
		// Optional score and value assessment labels
		String scoreLabel = getLabel(exportContent.getLabels(),"score_label");
		// Both labels must resolve for the score and value-assessment columns to be written, in
		// headers and rows alike.
		String valueAssessmentLabel = getLabel(exportContent.getLabels(),"value_assessment_label");
		
		for (Folio folio : exportContent.folios){  // First get Folio labels 
			
			List<PropertyValue> properties = organizeProperties(folio.properties);
			
			// Handle the addition of fraud contexts 
			if(lastFraudContext != null){
				for(PropertyValue property : properties){
					// Only the first context-name property is used. Example: contexts A, A, B with
					// identical labels give headers before the first and third folios. A folio
					// without this property leaves the flag as it is, so only the label comparison
					// can start its header.
					if(property.stereotype != null && property.stereotype.equals("cf.caseprop.folio.context.name")){
						if(null != lastFraudContext && !lastFraudContext.equals(property.value)){
							newFraudContext = true;
						}
						else{
							newFraudContext = false; 
						}
						// If this value is null, the outer null check skips context detection for
						// all later folios, leaving header changes to the label comparison alone.
						lastFraudContext = property.value;
						break;
					}
				}
			}
			
			// add row for header definitions on first folio and subsequently if new fraud context or new columns detected
			List<String> headerLabels = new ArrayList<String>();
			for (PropertyValue property : properties){
				headerLabels.add(property.label);
			}
			// Labels are compared by order and content, so a reordered or added column also
			// triggers a header. A context change forces a header even when the labels match.
			if (!headerLabels.equals(lastHeaderLabels)){
				newFraudContext = true;
			}
			if (newFraudContext){
				newFraudContext = false;
				lastHeaderLabels = headerLabels;
				boolean startNewLine = true;
				if ((scoreLabel != null) && (valueAssessmentLabel != null) ){
					appendValue(csv,scoreLabel);
					csv.append(",");
					appendValue(csv,valueAssessmentLabel);
					startNewLine = false;	
				}										
				for (PropertyValue property : properties){
					if (startNewLine == false)
						csv.append(",");
					
					appendValue(csv,property.label);					
					startNewLine = false;
				}
				csv.append("\n");
			}
			
			// Add the row data
			boolean startNewLine = true;
			if ((scoreLabel != null) && (valueAssessmentLabel != null) ){
				// Score and severity come straight from the folio, unlike the merged properties
				// that follow.
				appendValue(csv,folio.score);
				csv.append(",");
				appendValue(csv,folio.severity);
				startNewLine = false;	
			}							
			for (PropertyValue property : properties){
				if (startNewLine == false)
					csv.append(",");
				
				appendValue(csv,property.value);
				startNewLine = false;
			}
			csv.append("\n");
		}
				
		// getBytes uses the platform default charset.
		return csv.toString().getBytes();
	}
	
	//Quotes values that contain commas, quotes or newlines
	private void appendValue(StringBuffer csv, String value) {
		// Example: He said "hi", ok is written as "He said ""hi"", ok" with surrounding quotes. A
		// value with none of the three characters is copied as is. The value must be non-null.
		if(value.indexOf(",")>-1||value.indexOf("\"")>-1||value.indexOf("\n")>-1){
			//Embedded quotes are doubled as per RFC 4180
			csv.append("\"").append(value.replaceAll("\"", "\"\"")).append("\"");
		}else{
			csv.append(value);
		}
		
	}
	
	/**
	 * Builds one folio's block: a header row and a value row for its merged properties, then one
	 * table per logic object, then a notes table and a documents table when present. Every row
	 * ends with a newline, and the caller adds the blank line between folios.
	 */
	private StringBuffer getFolio_detail(Folio folio, Label[] labels ) {
		String scoreLabel = getLabel(labels,"score_label");
		String valueAssessmentLabel = getLabel(labels,"value_assessment_label");
		
		StringBuffer csv = new StringBuffer(1024);
		
		List<PropertyValue> properties = organizeProperties(folio.properties);
		
		boolean startNewLine = true;
		if ((scoreLabel != null) && (valueAssessmentLabel != null) ){
			appendValue(csv,scoreLabel);
			csv.append(",");
			appendValue(csv,valueAssessmentLabel);
			startNewLine = false;
		}	
		for (PropertyValue property : properties){
			if (startNewLine == false)
				csv.append(",");
			appendValue(csv,property.label);
			startNewLine = false;
		}
		csv.append("\n");
		
		startNewLine = true;
		if ((scoreLabel != null) && (valueAssessmentLabel != null) ){
			appendValue(csv,folio.score);
			csv.append(",");
			appendValue(csv,folio.severity);
			startNewLine = false;
		}	
		for (PropertyValue property : properties){
			if (startNewLine == false)
				csv.append(",");
			appendValue(csv,property.value);
			startNewLine = false;
		}
		csv.append("\n");
		
		for (LogicObj logicObj : folio.logicObjs){
			boolean newLogicObj = true;
			// Each column maps to its values in instance order.
			HashMap<String,ArrayList<String>> instData = getFolioInstanceData(logicObj.instances,logicObj.type);
			ArrayList<String> theKeys = new ArrayList<String>();
			int maxValues = 0;
			
			// pull out keys first for consistency of output, start with Type always
			csv.append("Type");
			theKeys.add("Type");
			Iterator<String> iter = instData.keySet().iterator();
			while ( iter.hasNext() ){
				String akey = iter.next();
				
				if ( !akey.equalsIgnoreCase("Type") ){
					theKeys.add(akey);
					csv.append(",");
					appendValue(csv,akey);
				}
				if ( !akey.equalsIgnoreCase("Type") ){
					// The row count is the longest non-Type column. Type is left out, so if every
					// other column was removed, no data rows are written.
					maxValues = Math.max(maxValues,instData.get(akey).size());
				}
			}
			csv.append("\n");
			
			// lets output real data
			for (int i = 0; i < maxValues; i++){
				for (int j = 0; j < theKeys.size(); j++){
					ArrayList<String> alist = instData.get(theKeys.get(j));
					if (j != 0){
						csv.append(",");
					}
					// Shorter columns are padded with empty cells. Example: columns of sizes 3 and
					// 1 give three rows, with the second column empty in rows two and three.
					appendValue(csv,alist.size() > i ? alist.get(i) : "");
				}
				csv.append("\n");
			}
		}
		
		if (folio.notes != null && folio.notes.length > 0){
			
			Note[] notes = (folio.getNotes() != null)? folio.getNotes(): new Note[0] ;
			// Arrays.asList is backed by the array, so sorting the list reorders the notes array
			// in place.
			Collections.sort( (List) Arrays.asList(notes),
					new Comparator<Note>()	{
						@Override
						public int compare(Note o1, Note o2) {
							// Orders newest first. Each timestamp is moved back by its offset in
							// whole hours; integer division drops leftover minutes, so a 90-minute
							// offset shifts by one hour.
							int offSet=0;
							Calendar c1 = Calendar.getInstance();
							Date d1 = new Date(o1.timestamp);
							if(o1.offSetInMinutes!=null){
								offSet = (o1.getOffSetInMinutes()/60);
								c1.setTimeInMillis(o1.timestamp);
								c1.add(Calendar.HOUR, -(offSet));
								d1 = c1.getTime();
							}
							c1 = Calendar.getInstance();
							Date d2 = new Date(o2.timestamp);
							if(o2.offSetInMinutes!=null){
								offSet = (o2.getOffSetInMinutes()/60);
								c1.setTimeInMillis(o2.timestamp);
								c1.add(Calendar.HOUR, -(offSet));
								d2 = c1.getTime();
							}
							return d2.compareTo(d1);
						}});
			
			String notesHeaders = getLabel(labels,"notes_headers");
			if(null == notesHeaders){
				notesHeaders = "Type,Date,Time,User,Content";
			}
			
			String typeNote = getLabel(labels,"note_label");
			if(null == typeNote){
				typeNote = "Note";
			}

			// The header text is written as is, not through appendValue, so a label containing
			// commas spans several columns.
			csv.append(notesHeaders+"\n"  );
			for (Note note : notes){
				// The displayed date and time use the raw timestamp; the offset applied while
				// sorting is not applied here.
				Date noteDate = new Date(note.timestamp);
				String entryDate;
				String entryTime;
				synchronized (ExportCSVService.class) {
					entryDate = noteDateFormat.format(noteDate);
					entryTime = noteTimeFormat.format(noteDate);
				}
				// A missing note type becomes an empty cell. Each row holds the note label, date,
				// time, user, note type and text.
				String noteType = (null == note.type)?"":note.type;
				appendValue(csv,typeNote);
				csv.append(",");
				appendValue(csv,entryDate);
				csv.append(",");
				appendValue(csv,entryTime);
				csv.append(",");
				appendValue(csv,note.userId);
				csv.append(",");
				appendValue(csv,noteType);
				csv.append(",");
				appendValue(csv,note.text);				
				csv.append("\n");
			}
		}
		
		if (folio.documents != null && folio.documents.length > 0){
			
			Document[] documents = (folio.getDocuments() != null)? folio.getDocuments() : new Document[0];
			// Same in-place, newest-first, offset-adjusted sort as the notes, using each
			// document's own offset.
			Collections.sort( (List) Arrays.asList(documents),
					new Comparator<Document>()	{
						@Override
						public int compare(Document o1, Document o2) {
							int offSet=0;
							Calendar c1 = Calendar.getInstance();
							Date d1 = new Date(o1.timestamp);
							if(o1.offSetInMinutes!=null){
								offSet = (o1.getOffSetInMinutes()/60);
								c1.setTimeInMillis(o1.timestamp);
								c1.add(Calendar.HOUR, -(offSet));
								d1 = c1.getTime();
							}
							c1 = Calendar.getInstance();
							Date d2 = new Date(o2.timestamp);
							if(o2.offSetInMinutes!=null){
								offSet = (o2.getOffSetInMinutes()/60);
								c1.setTimeInMillis(o2.timestamp);
								c1.add(Calendar.HOUR, -(offSet));
								d2 = c1.getTime();
							}
							return d2.compareTo(d1);
						}});
			
			String documentsHeaders = getLabel(labels,"documents_headers");
			if(null == documentsHeaders){
				documentsHeaders = "Type,Date,Time,User,File";
			}
			
			String typeDocument = getLabel(labels,"document_label");
			if(null == typeDocument){
				typeDocument = "Document";
			}
			
			csv.append(documentsHeaders);
			csv.append("\n");
			for (Document document : documents){
				Date docDate = new Date(document.timestamp);
				String entryDate;
				String entryTime;
				synchronized (ExportCSVService.class) {
					entryDate = noteDateFormat.format(docDate);
					entryTime = noteTimeFormat.format(docDate);
				}
				appendValue(csv,typeDocument);
				csv.append(",");
				appendValue(csv,entryDate);
				csv.append(",");
				appendValue(csv,entryTime);
				csv.append(",");
				appendValue(csv,document.userId);
				csv.append(",");
				appendValue(csv,document.fileName);
				csv.append("\n");
			}
		}
		
		return csv;
	}

	/**
	 * Builds the column map for one logic object, with columns taken only from the first instance.
	 * Plain properties use their label, groups use group.label, and arrays or references use name
	 * index.label with the index counting from 1, e.g. Phones 2.number. Values from later
	 * instances are added only to columns that already exist.
	 */
	private HashMap<String,ArrayList<String>> getFolioInstanceData(LogicObjInstance[] instances, String atype) {
		// return data values, keyed to column headers
		HashMap<String,ArrayList<String>> hm = new HashMap<String,ArrayList<String>>();
		
		// Type is always a column and receives the logic object's type once per instance.
		hm.put("Type", new ArrayList<String>());
		
		// build the column set from the first instance
		if ( instances != null && instances.length > 0){
			for (Property property : instances[0].properties){
				if (property.type.equals("logical_group")){
					String groupName = property.groupObj.name;
					for (PropertyValue groupValue : property.groupObj.values){
						String columnName = groupName + "." + groupValue.label;
						if ( hm.get(columnName) == null ){
							hm.put(columnName, new ArrayList<String>());
						}
					}
				}		
				else if (property.type.equals("logical_array") || property.type.equals("logical_reference")){
					if (property.arrayObj.values.length > 0){
						String arrayName = property.arrayObj.name;
						int index = 1;
						for (PropertyValue[] arrayValues : property.arrayObj.values){
							for (PropertyValue value : arrayValues){
								String columnName = arrayName + " " + index + "." + value.label;
								 if ( hm.get(columnName) == null ){
										hm.put(columnName, new ArrayList<String>());
								 }
							}
							index++;
						}
					}
				}
				else {
					if ( hm.get(property.valueObj.label) == null ){
						hm.put(property.valueObj.label, new ArrayList<String>());
					}	
				}
			}
		}
		
		for (int i = 0; instances != null && i < instances.length; i++){
			if (hm.get("Type") != null)
				hm.get("Type").add(atype);
			for (Property property : instances[i].properties){
				if (property.type.equals("logical_group")){
					String groupName = property.groupObj.name;
					for (PropertyValue groupValue : property.groupObj.values){
						String columnName = groupName + "." + groupValue.label;
						// Commas become spaces before HTML entities are decoded. Example:
						// "a,b&amp;c" becomes "a b&c".
						String columnValue = (groupValue.value != null)? groupValue.value.replace(',', ' '): "";
						if(columnValue!=null && columnValue.length()>0){
							// Decode HTML entities in exported data
							columnValue = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(columnValue);
						}
						// An instance lacking a column adds nothing to it, so later values in that
						// column move up a row relative to the Type column.
						if ( hm.get(columnName) != null){
							hm.get(columnName).add(columnValue);
						}
					}
				}		
				else if (property.type.equals("logical_array") || property.type.equals("logical_reference")){
					if (property.arrayObj.values.length > 0){
						String arrayName = property.arrayObj.name;
						int index = 1;
						for (PropertyValue[] arrayValues : property.arrayObj.values){
							for (PropertyValue value : arrayValues){
								String columnValue = (value.value != null)? value.value.replace(',', ' '): "";
								if(columnValue!=null && columnValue.length()>0){
									columnValue = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(columnValue);
								}
								String columnName = arrayName + " " + index + "." + value.label;
								if (hm.get(columnName) != null){
									hm.get(columnName).add(columnValue);
								}
							}
							index++;
						}
					}
				}
				else {
					String columnValue = (property.valueObj.value != null)? property.valueObj.value.replace(',', ' '): "";
					if(columnValue!=null && columnValue.length()>0){
						columnValue = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(columnValue);
					}
					if (hm.get(property.valueObj.label) != null){
						hm.get(property.valueObj.label).add(columnValue);
					}
				}
			}
					
		}
		//drop columns that hold only no-value entries
		if(hideNoValueFields){
			
			Iterator<String> iter = hm.keySet().iterator();
			ArrayList<String> keysToRemove = new ArrayList<String>();
			
			while ( iter.hasNext() ){
				String akey = iter.next();
				ArrayList<String> alist = hm.get(akey);
				boolean hasValidValue = false;
				// A column is dropped when its list is empty or every entry equals no_value_label
				// ignoring case, and one other value keeps it. Type holds the type name, so it
				// survives whenever there are instances.
				if(alist != null && alist.size() >0){
					int i= 0;
					while(!hasValidValue && i < alist.size()){
						hasValidValue = !(alist.get(i).equalsIgnoreCase(no_value_label));
						i++;
					}
				}
				if(!hasValidValue && hm.get(akey) != null){
					keysToRemove.add(akey);
				}	
			}
			// Keys are removed only after the keySet iteration ends, since removing during it
			// would throw ConcurrentModificationException.
			for(int i =0; i < keysToRemove.size(); i++){
				hm.remove(keysToRemove.get(i));
			}
		}
		return hm;
	}
	
	private byte[] getCSVExport_detail(ExportContent exportContent) {
		/*
		*  Dataset datastructure is:
		*  Root Object at ExportContent.folios[0].*
		*  ExportContent.labels[] - Array of all labeled fields on the dataset.
		* 		label.name and label.value
		*  ExportContent.folios[0] - Array of Folio objects in the dataset, only one for Export.
		*  fol.logicObjs - All Randome Field Logical Containers on that Folio
		*	 logicObj.properties[] - Array of all property names, label.
		*    logicObj.instances[] - Array of the instances of the logical container
		*		inst.properties[0..1] - All fields on logical container instance
		*		inst.properties[0.type=propery] - A Value or NAF Property.
		*				property.valueObj.label or property.valueObj.value
		*		inst.properties[0.type=logical_group] - A group property.
		*				property.groupObj.label or property.groupObj.value
		*				property.groupObj is PropertyValue datatype, similar to valueObj.
		*	 fol.getProperties[] - All fields on Folio object.  Name, title etc all found here but the only one directly accesable is Folio Name
		*  Needs to produce a file that pulls them all out.
		*/
		Folio folio = exportContent.folios[0];
		Label[] labels = exportContent.getLabels();
		
		// Output first folio
		StringBuffer csv = new StringBuffer();
		// Only folios[0] is the root; any further entries in folios are not exported. Each folio
		// block is followed by a blank line.
		csv.append(getFolio_detail(folio, labels));
		csv.append("\n");
		
		//Retrieve and join related folios info.
		Folio[] childFolios = folio.getChildFolioObjs();
		// Children, related and parent folios are appended in that order, each with the full
		// detail layout and the same labels.
		for(Folio childFolio : childFolios){
			csv.append(getFolio_detail(childFolio, labels));
			csv.append("\n");
		}
		
		Folio[] relatedFolios = folio.getRelatedFolioObjs();
		for(Folio relatedFolio : relatedFolios){
			csv.append(getFolio_detail(relatedFolio, labels));
			csv.append("\n");
		}
		
		Folio[] parentFolios = folio.getParentFolioObjs();
		for(Folio parentFolio : parentFolios){
			csv.append(getFolio_detail(parentFolio, labels));
			csv.append("\n");
		}
				
			
		// Platform default charset, as in the inbox export.
		return csv.toString().getBytes();
	}
	
	/**
	 * Merges properties that PropertyValue.equals treats as the same, joining their values with a
	 * semicolon in first-seen order; for example, values a and b become a;b. The joined value is
	 * written into the first PropertyValue object itself, so the input objects are modified.
	 */
	private List<PropertyValue> organizeProperties(PropertyValue[] folioProperties){
		List<PropertyValue> properties = new ArrayList<PropertyValue>();
		List<PropertyValue> fProps= filterUnDefinedValues(folioProperties);
		for (PropertyValue property : fProps){
			if(properties.contains(property)){
				PropertyValue iProperty = properties.get(properties.indexOf(property));
				iProperty.value = iProperty.value + ";"+property.value;
			}else{
				properties.add(property);
			}
		}
		return properties;
	}

}
