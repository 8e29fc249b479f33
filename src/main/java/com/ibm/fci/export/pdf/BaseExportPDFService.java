package com.ibm.fci.export.pdf;

import com.ibm.fci.common.util.J2CAuthAlias;
import com.ibm.fci.export.ArrayValue;
import com.ibm.fci.export.Folio;
import com.ibm.fci.export.GroupValue;
import com.ibm.fci.export.Label;
import com.ibm.fci.export.Property;
import com.ibm.fci.export.PropertyValue;
import com.ibm.fci.http.Credentials;
import com.ibm.fci.http.HttpsUtils;
import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.logger.ExportLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.json.java.JSONObject;

import java.awt.ComponentOrientation;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletContext;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.fop.apps.FopFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * <p>
 * This class contains all of the core functionality for export to pdf facility.
 * </p>
 */
public abstract class BaseExportPDFService {
	private static final ISSLogger logger = ExportLogger.singleton();

	protected static FopFactory fopFactory = FopFactory.newInstance();
    public static final String SYSPROPS_EXPORT_OPTIONS = "CF.UI.ExportOptions";
	protected ObjectMapper jsonMapper = JSONUtils.objectMapper;
    protected final String SYSPROPS_EXPORT_CONFIG = "CF.UI.ExportConfig";
    protected ExportConfig exportData = null;
	protected String timeZoneShortName = "";
	protected String timeZoneLongName = "";
	protected String innerTimeZoneName = "";	
	private static TransformerFactory factory;

    // These strings will be replaced with the appropriate info in the XSL
	public static String REPORT_CONTENT_PLACEHOLDER_STRING = "REPORT_CONTENT_PLACEHOLDER_STRING";
	public static String REPORT_LEGEND_PLACEHOLDER_STRING = "REPORT_LEGEND_PLACEHOLDER_STRING";
	public static String REPORT_VARIABLES_PLACEHOLDER_STRING = "REPORT_VARIABLES_PLACEHOLDER_STRING";
    public static String REPORT_TITLE_PLACEHOLDER_STRING = "REPORT_TITLE_PLACEHOLDER_STRING";
    public static String TABLE_OF_CONTENTS_PLACEHOLDER_STRING = "TABLE_OF_CONTENTS_PLACEHOLDER_STRING";
    public static String REPORT_TIMESTAMP_STRING = "REPORT_TIMESTAMP_STRING";
    public static String REPORT_USER_STRING = "REPORT_USER_STRING";
    public static String REPORT_PAGE_NUMBER_STRING = "REPORT_PAGE_NUMBER_STRING";    
    public static String NOTE_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
    // Default Font to helvetica
    public static String DEFAULT_FONT_FAMILY = "Helvetica";
    
    public static String PROPERTY_TYPE = "type";
    public static String PROPERTY_NAME = "name";
    public static String PROPERTY_VALUE = "value";    
 
    //Property row will have 4 properties
    public static int PROPERTY_PER_ROW = 4;
    
    //Expandable property row will have 2 properties
    public static int PROPERTY_PER_EXPENDABLE_ROW = 2;
    public static int SUMMARY_MARGIN_LEFT = 10;
    
    //font for the assessment
    public static int SUMMARY_HEADER_FONT_SIZE = 14;
    // font size for Score Label
    public static int SCORE_FONT_SIZE = 12;
    // font size for Severity
    public static int SEVERITY_FONT_SIZE = 6;
    // font size for property label
    public static int PROPERTY_LABEL_FONT_SIZE = 7;
    // font size for property value
    public static int PROPERTY_VALUE_FONT_SIZE = 9;
    // font size for local object type heading
    public static int DETAIL_LOTYPE_FONT_SIZE = 14;
    // font size for local object header
    public static int DETAIL_LOHEADER_FONT_SIZE = 8;

    //Margin of the LO label in detail record, same as the summary margin
    public static int DETAIL_LOTYPE_MARGIN_LEFT = SUMMARY_MARGIN_LEFT;
    //Margin of the LO detail = summary margin + 5
    public static int DETAIL_LOHEADER_MARGIN_LEFT = SUMMARY_MARGIN_LEFT + 5;
    //Margin of the property header = DETAIL_LOHEADER_MARGIN_LEFT + 3
    public static int DEATIL_PROPERTY_MARGIN_LEFT = DETAIL_LOHEADER_MARGIN_LEFT + 3;


	// width of the score column
	public static int SCORE_COLUMN_SIZE = 60;
	// width of one property column
	public static int NORMAL_ROW_COLUMN_SIZE = 120;
	//Detail property row will have 3 properties
	public static int DETAIL_PROPERTY_PER_ROW = 3;
	//width of one detail property column
	public static int DETAIL_ROW_COLUMN_SIZE = 160;
	
    // property span for expandable
	public static int EXPEND_ROW_COLUMN_SIZE = NORMAL_ROW_COLUMN_SIZE * PROPERTY_PER_EXPENDABLE_ROW;

    // default image paths
    public static String urlLinkPath ="/ibm/fci/ui/images/cfm_icons/external_link_16.png";
    public static String urlLinkImageSrc = "";
    public static String linkedNodePath = "/ibm/fci/ui/images/cfm_icons/viewswitcher/v_link_u_24.png";
    public static String linkedNodeImageSrc = "";
    public static String openNodePath = "/ibm/fci/ui/images/cfm_icons/banner/hBurger_24x18.png";
    public static String openNodeImageSrc = "";
    
    public static String DEFAULLT_BORDER_STYLE ="border-width=\"1px\"  padding=\"5px\" border-style=\"solid\"";
	final String defaultLabelStyle = "font-weight=\"bold\" font-style=\"italic\" font-size=\"" + PROPERTY_LABEL_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\" text-align=\"start\"";
	final String defaultValueStyle = "font-size=\"" + PROPERTY_VALUE_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\" text-align=\"start\"";

     protected DateFormat noteDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
     protected DateFormat noteTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
     protected TimeZone aTZ;
     protected int nextId = 1;    
     protected int timeZoneOffset = -1;
     private Boolean _isLeftToRight = null;
     protected Boolean hideNoValueFields = false;
     protected String no_value_label = "No value";
     protected String exportSource = "zip";

     private Map<String, String> cachedLabels = new HashMap<String, String>();

	/**
     * A factory method for obtaining a implementation of an {@link BaseExportPDFFileManager}
     * 
     * @return a {@link BaseExportPDFFileManager}
     */
    protected abstract BaseExportPDFFileManager getExportPDFFileManager(ServletContext servletContext)
            throws InternalServerErrorException, IOException;
    
    
    /**
     * Replace character with proper XML characters.
     */
	protected String getPrintableText(String str) {
		String rslt = "";
		 if (str != null && str.length() > 0) {
			 // Sometimes clients send us unprintable characters! This does not help the XML parser.
			 StringBuffer sb = new StringBuffer();
			 for (int i=0; i < str.length(); i++) {
				 if (isPrintableCharacter(str.charAt(i))) {
					 sb.append(str.charAt(i));
				 } else {
					 sb.append(" ");
				 }
			 }
			 rslt = sb.toString();
			 rslt = rslt
					.replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;")
					.replaceAll("&lt;", "_lt;")
					.replaceAll("&gt;", "_gt;");
			 sb = new StringBuffer();

			 String[] encodings = new String[]{"&lt;", "&gt;", "&quot;", "&apos;"};
			 if (exportData != null && exportData.encodings != null && exportData.encodings.length > 0) {encodings = exportData.getEncodings();}

			 int cnt = rslt.indexOf("&");

			 while (cnt > -1) {
				 sb.append(rslt.substring(0,cnt));
				 rslt = rslt.substring(cnt);
				 int ecnt = -1;
				 for (int j=0; ecnt < 0 && j < encodings.length; j++) {
					 if (rslt.startsWith(encodings[j])) {
						 ecnt = encodings[j].length();
					 }
				 }
				 if (ecnt < 0) {
					 sb.append(" ");
					 rslt = rslt.substring(1);
				 } else {
					 sb.append(rslt.substring(0,ecnt));
					 rslt = rslt.substring(ecnt);
				 }
				 cnt = rslt.indexOf("&");
			 }
			 sb.append(rslt);
			 // Now unescape all escapes in this located string.
			 rslt = StringEscapeUtils.unescapeHtml4(sb.toString().trim());
		 }
		 return rslt;
	}

	/**
	 * This allows to supply the map of allowed characters in the export.
	 * The complication is that, in the JSON object values where Unicode values 
	 * are provided, we need to convert back to the single character in each case.
	 * There is no afford for surrogate pairs.
	 * 
	 * @param achar
	 * @return
	 */
	private boolean isPrintableCharacter(char achar) {
		// Basically, any supplied information is tested against any creations of the export data in the export config
		// if created. If not created the defaults are used.
		boolean rslt = false;
		if (exportData == null || exportData.getValidCharacters() == null || ((exportData.getValidCharacters().characters == null || exportData.getValidCharacters().characters.length < 1) && (exportData.getValidCharacters().ranges == null || exportData.getValidCharacters().ranges.length < 1))) {
			// Use the defaults
			rslt = isDefaultPrintableCharacter(achar);
		} else {
			// Test the supplied data.
			int codePoint = (int)achar;
			for (int i=0; !rslt && exportData.getValidCharacters().ranges != null && i < exportData.getValidCharacters().ranges.length; i++) {
				rslt = codePoint >= exportData.getValidCharacters().ranges[i].start && codePoint <= exportData.getValidCharacters().ranges[i].end;
			}
			for (int i=0; !rslt && exportData.getValidCharacters().characters != null && i < exportData.getValidCharacters().characters.length; i++) {
				rslt = codePoint == exportData.getValidCharacters().characters[i];
			}
		}
		return rslt;
	}
	
	private boolean isDefaultPrintableCharacter(char achar) {
		boolean printable = false;

		int codePoint = (int)achar;

		// These are the Unicode values we deem printable
		int[] goodVals = {352,353,376,381,382,402,732,977,978,981,8211,8212,8226,8230,8240,8242,8243,8249,8250,
				8260,8364,8465,8472,8476,8482,8486,8501,8594,8596,8597,8629,8704,8706,8709,8715,8719,
				8721,8722,8727,8730,8733,8734,8736,8756,8764,8773,8776,8800,8801,8804,8805,8838,8839,
				8853,8855,8869,8901,8992,8993,9001,9002,9674,9824,9827,9829,9830,9632,9679,9742,9755,
				9758,9733,9824,9827,9829,9830,10061,10087
		};

		printable = codePoint >= 33 && codePoint <= 126 ||
			codePoint >= 161 && codePoint <= 172 ||
			codePoint >= 174 && codePoint <= 255 ||
			codePoint >= 338 && codePoint <= 339 ||
			codePoint >= 8216 && codePoint <= 8222 ||
			codePoint >= 8224 && codePoint <= 8226 ||
			codePoint >= 9985 && codePoint <= 9988 ||
			codePoint >= 9990 && codePoint <= 9993 ||
			codePoint >= 9996 && codePoint <= 10023 ||
			codePoint >= 9312 && codePoint <= 9321 ||
			codePoint >= 10025 && codePoint <= 10059 ||
			codePoint >= 10102 && codePoint <= 10132 ||
			codePoint >= 10137 && codePoint <= 10174 ||
			codePoint >= 63703 && codePoint <= 63716 ||
			codePoint >= 913 && codePoint <= 936 ||
			codePoint >= 945 && codePoint <= 969 ||
			codePoint >= 8592 && codePoint <= 8596 ||
			codePoint >= 8656 && codePoint <= 8660 ||
			codePoint >= 8709 && codePoint <= 8713 ||
			codePoint >= 8743 && codePoint <= 8747 ||
			codePoint >= 8834 && codePoint <= 8836 ||
			codePoint >= 63193 && codePoint <= 63195 ||
			codePoint >= 63717 && codePoint <= 63742;

		for (int i=0; !printable && i < goodVals.length; i++) {
			printable = codePoint == goodVals[i];
		}
		return printable;
	}
	

	/**
	 * The client's page number label as FO content: the label is text, and only its page number
	 * elements (those of the default label, sent as &amp;lt;...&amp;gt;) stay markup.
	 */
	protected static String pageNumberLabelMarkup(String label) {
		return StringEscapeUtils.escapeXml10(label.replaceAll("&lt;", "<").replaceAll("&gt;", ">"))
				.replace("&lt;fo:page-number/&gt;", "<fo:page-number/>")
				.replace("&lt;fo:page-number-citation ref-id=&quot;last_page&quot;/&gt;", "<fo:page-number-citation ref-id=\"last_page\"/>");
	}

	/**
	 * This handles building with value for the label in name from the labels.
	 * @param labels
	 * @param name
	 * @return
	 */
	protected String getLabel(Label[] labels, String name) {
		String value = cachedLabels.get(name);
		
		if (null == value ) {
			for (Label label: labels) {
				if (label.name.equals(name)) {
					value = label.value;
					cachedLabels.put(name, value);
					break;
				}
			}
		}
		
		return value;
	}	

	/**
	 * By default sometimes there are properties with values that indicate that data isn't there.
	 * This removes those data. If depends on hideNoValueFields since there may be cases when
	 * someone wants to see those.. It is called each time a series of PropertyValue objects is
	 * making its way through the system.
	 * @param values
	 * @return
	 */
	protected List<PropertyValue> filterUnDefinedValues(PropertyValue[] values) {
		if (values != null && values.length >= 1) {
			List<PropertyValue> lst = new ArrayList<PropertyValue>();
			for (int i=0; i < values.length; i++) {
				if (!hideNoValueFields || !values[i].getValue().equalsIgnoreCase(no_value_label)) {
					// We only hide 'No data' entries if we've been asked.
					lst.add(values[i]);
				}
			}
			return lst;
		} else {
			return new ArrayList<PropertyValue>();
		}
	}
	
    /**
     * Determines the text orientation once and caches it in an instance field.
     * @return
     */
    protected boolean isLeftToRight () {
   	 if (null == _isLeftToRight) {
   		 _isLeftToRight = ComponentOrientation.getOrientation(new Locale(System.getProperty("user.language"))).isLeftToRight();
   		 if (null == _isLeftToRight) _isLeftToRight = true;
   	 }
   	 return _isLeftToRight;
    }
	
	protected String createTOCEntry(int level, String label) {
		String labelDotsPage = null;
		String linklabel = "<fo:basic-link color=\"#5596e6\" internal-destination=\""+nextId+"\">"+getPrintableText(label)+"</fo:basic-link>";
		String dots = "<fo:leader leader-pattern=\"dots\" leader-pattern-width=\"8pt\"/>";
		String linkPage = "<fo:basic-link color=\"#5596e6\" internal-destination=\""+nextId+"\"><fo:page-number-citation ref-id=\""+nextId+"\"/></fo:basic-link>";
		
		if (isLeftToRight()) {
			labelDotsPage = linklabel + dots + linkPage;
		} else {
			labelDotsPage = linkPage + dots + linklabel;
		}
			
		String tocEntry = "<fo:block text-align-last=\"justify\" text-indent=\"" + (level - 1) * 15 + "px\">" + labelDotsPage + "</fo:block>\n";
		return tocEntry;
	}

	/**
	 * Covert the incoming folio data into foElement for summary report.
	 * Each folio is turned into a summary block with its label and properties.
     * 
	 * @param folios
	 * @param tableOfContents
	 * @return
	 */
	protected ArrayList<String> getReportFOElementsInbox(Folio[] folios,  StringBuilder tableOfContents) {
		String methodName = "getReportFOElementsInbox";
		if (logger.isTraceEnabled()) logger.traceEntry(this, methodName);
		ArrayList<String> reportFOElements = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
        for (Folio folio : folios) {
        	sb.append(buildFolioSummaryTable(folio, tableOfContents, 1));
        }
 	
        reportFOElements.add(sb.toString());
		if (logger.isTraceEnabled()) logger.traceExit(this, methodName);
		return reportFOElements;
	}

	/**
	 * Layout folio in table with record id in one row and properties in the other, browse thru properties
     * list and add them one by one into pdf document
	 *
	 * @param folio
	 * @param tableOfContents
	 * @param level
	 */
	protected String buildFolioSummaryTable(Folio folio,  StringBuilder tableOfContents, int level) {
		StringBuilder sb = new StringBuilder();
        //setup default styles
		String defaultFolioLabel = "Alert/Case #" + getPrintableText(folio.id);
        String defaultScoreStyle = "padding-top=\"25px\" font-weight=\"bold\" font-size=\"" + SCORE_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\"";
        String defaultSeverityStyle = "font-weight=\"bold\"  font-size=\"" + SEVERITY_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\"";
		//use default if label not set in property
		String folioLabel = defaultFolioLabel;
		if (folio.folioLabel != null) folioLabel = folio.folioLabel;
        //if style not found in property returns default
        String scoreStyle = defaultScoreStyle;
        if (folio.scoreStyle != null) scoreStyle = scoreStyle + " " + folio.scoreStyle;
        String severityStyle = defaultSeverityStyle;
        if (folio.severityStyle != null) severityStyle = severityStyle + " " + folio.severityStyle;
        
        if (tableOfContents != null) {tableOfContents.append(createTOCEntry(level, folioLabel) + "\n");}

        sb.append("<fo:block page-break-inside=\"avoid\">"); // Keep block together across a page break.
		sb.append("<fo:block id=\"" + nextId++ + "\" padding-top=\"10px\" padding-bottom=\"10px\" margin-left=\"" + SUMMARY_MARGIN_LEFT + "px\" font-weight=\"bold\" font-size=\"" + SUMMARY_HEADER_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + getPrintableText(folioLabel) + "</fo:block>");
		sb.append("<fo:table margin-left=\"" + SUMMARY_MARGIN_LEFT + "px\">");
		sb.append("<fo:table-column column-width=\"" + SCORE_COLUMN_SIZE + "\"/>");
		sb.append("<fo:table-column column-width=\"" + NORMAL_ROW_COLUMN_SIZE * PROPERTY_PER_ROW + "\"/>");
        sb.append("<fo:table-body>");
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		sb.append("<fo:table>");
        sb.append("<fo:table-body>");
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		sb.append("<fo:block margin=\"0mm\" padding-left=\"3mm\" " + scoreStyle + ">" + getPrintableText(folio.score) + "</fo:block>");
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		sb.append("<fo:block margin=\"0mm\" padding-left=\"3mm\" " + severityStyle + ">" + getPrintableText(folio.severity) + "</fo:block>");
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		sb.append("<fo:block>");
		sb.append("</fo:block>");
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		if ((folio.openTaskNodeCount != null && folio.openTaskNodeCount > 0) || (folio.linkedNodeCount != null && folio.linkedNodeCount > 0 ) ) {
			sb.append("<fo:table-row >");
			if(folio.linkedNodeCount != null && folio.linkedNodeCount > 0) {
				sb.append("<fo:table-cell>");
				sb.append("<fo:block " + defaultLabelStyle +"><fo:external-graphic content-height=\"7px\" content-width=\"7px\"  src=\"" + getLinkedNodeCountBase64ImageURL() + "\"/>");
				sb.append(" " +  folio.getLinkedNodeCount() + "</fo:block>");
				sb.append("</fo:table-cell>");
			}
			if(folio.openTaskNodeCount != null && folio.openTaskNodeCount > 0) {
				sb.append("<fo:table-cell>");
				sb.append("<fo:block " + defaultLabelStyle +"><fo:external-graphic content-height=\"7px\" content-width=\"7px\"  src=\"" + getOpenTaskNodeCountBase64ImageURL() + "\"/>");
				sb.append(" " +  folio.getOpenTaskNodeCount() + "</fo:block>");
				sb.append("</fo:table-cell>");
			}

            sb.append("</fo:table-row >");
		}
        sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		sb.append("</fo:table-cell>");
		sb.append("<fo:table-cell>");
		sb.append(buildPropertiesList(folio.getProperties(), 0, false));
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		sb.append("<fo:block space-before=\"5pt\" border-after-style=\"solid\" border-after-width=\"thin\"/>");
		sb.append("</fo:block>");

		return sb.toString();
	}

	protected String buildPropertiesList(PropertyValue[] properties, int marginLeft, boolean vertical) {
		StringBuilder sb = new StringBuilder();
        List<PropertyValue> normalProperties = new ArrayList<PropertyValue>();
        List<PropertyValue> exProperties = new ArrayList<PropertyValue>();
		for (PropertyValue property: properties) {
          if (!hideNoValueFields || !property.getValue().equalsIgnoreCase(no_value_label)) {
            if (!property.expandable){
              //Score and Assessment value are excluded
              if (!property.label.equals("Score") && !property.label.equals("Assessment value")){
                normalProperties.add(property);
              }
            } else {
              exProperties.add(property);
            }
          }
        }
      sb.append(buildPropertyTable(normalProperties, PROPERTY_PER_ROW, NORMAL_ROW_COLUMN_SIZE, marginLeft, vertical));
        //expandable properties get their own table with wider columns
        if (exProperties.size() > 0) {
          sb.append(buildPropertyTable(exProperties, PROPERTY_PER_EXPENDABLE_ROW, EXPEND_ROW_COLUMN_SIZE, marginLeft, vertical));
        }

		return sb.toString();
	}

	/**
	 * Builds the FO elements for each property depending on its type.
	 * @param properties
	 * @param marginLeft
	 * @param vertical
	 * @param labels
	 * @return
	 */
	protected String buildPropertiesList(Property[] properties, int marginLeft, boolean vertical, Label[] labels) {
		StringBuilder sb = new StringBuilder();

		for (Property property: properties) {
			if (property.type.equals("logical_group")) {
				sb.append(buildGroupProperty(property.groupObj, marginLeft));
			} else if (property.type.equals("logical_array") || property.type.equals("logical_reference")) {
				sb.append(buildArrayProperty(property.arrayObj, marginLeft, labels));
            } else {
                sb.append(buildNormalProperty(property.valueObj, marginLeft));
			}
		}

		return sb.toString();
	}

	protected String buildGroupProperty(GroupValue groupObj, int marginLeft){
	  StringBuilder sb = new StringBuilder();
      List<PropertyValue> items = filterUnDefinedValues(groupObj.values);
	  if (items.size() > 0) {
        sb.append("<fo:block page-break-inside=\"avoid\">"); // Keep block together across a page break.
        //header
		sb.append("<fo:block " + defaultLabelStyle + " margin-left=\"" + marginLeft + "px\" margin-top=\"2px\">");
        sb.append(getPrintableText(groupObj.name));
        sb.append("</fo:block>");
        //property table
        sb.append("<fo:block margin-left=\"" + marginLeft + "px\" margin-right=\"" + marginLeft + "px\" margin-bottom=\"2px\" " + DEFAULLT_BORDER_STYLE + ">");
        sb.append(buildPropertyTable(items, DETAIL_PROPERTY_PER_ROW, DETAIL_ROW_COLUMN_SIZE,0, false));
        sb.append("</fo:block>");
        sb.append("</fo:block>");
	  }
      return sb.toString();
	}

	protected String buildArrayProperty(ArrayValue arrayObj, int marginLeft, Label[] labels){
	  StringBuilder sb = new StringBuilder();
      if (!hideNoValueFields || arrayObj.values.length > 0) {
          sb.append("<fo:block>");
          //header
          sb.append("<fo:block " + defaultLabelStyle + " margin-left=\"" + marginLeft + "px\" margin-top=\"2px\">");
          sb.append(getPrintableText(arrayObj.name));
          sb.append("</fo:block>");
          sb.append("<fo:block  margin-left=\"" + marginLeft + "px\" margin-right=\"" + marginLeft + "px\" margin-bottom=\"2px\" " + DEFAULLT_BORDER_STYLE + ">");
          if (arrayObj.values.length > 0) {
            int index = 1;
		  for (PropertyValue[] arrayInstance: arrayObj.values) {
              List<PropertyValue> items = filterUnDefinedValues(arrayInstance);
              if (items.size() > 0) {
                sb.append("<fo:block keep-together.within-column=\"1\">");
                sb.append("<fo:block " + defaultLabelStyle + " margin-top=\"2px\">");
                sb.append(getPrintableText(arrayObj.name) + " " + index++);
                sb.append("</fo:block>");
                sb.append("<fo:block margin-left=\"2px\" margin-right=\"2px\" " + DEFAULLT_BORDER_STYLE + ">");
                sb.append(buildPropertyTable(items, DETAIL_PROPERTY_PER_ROW, DETAIL_ROW_COLUMN_SIZE, 0, false));
                sb.append("</fo:block>");
                sb.append("</fo:block>");
              }
            }
          } else if (!hideNoValueFields) {
            sb.append("<fo:block " + defaultValueStyle   + ">");
            sb.append(makeWrappable(getPrintableText(no_value_label)));
            sb.append("</fo:block>");
          }
          sb.append("</fo:block>");
          sb.append("</fo:block>");
      }
      return sb.toString();
	}

	protected String buildNormalProperty(PropertyValue property, int marginLeft){
	  StringBuilder sb = new StringBuilder();
      if (!hideNoValueFields || (!property.getValue().equalsIgnoreCase(no_value_label))) {
          String labelStyle = defaultLabelStyle + " margin-left=\"" + marginLeft + "px\" margin-top=\"2px\"";
          if (property.labelStyle != null) labelStyle = labelStyle + " " + property.labelStyle;
          //use default if value style not found in property
          String valueStyle = defaultValueStyle + " margin-left=\"" + marginLeft + "px\"";
          if (property.valueStyle != null) valueStyle = valueStyle + " " + property.valueStyle;

          sb.append("<fo:block page-break-inside=\"avoid\">"); // Keep block together across a page break.
          //header
          sb.append("<fo:block " + labelStyle + ">");
          sb.append(getPrintableText(property.label));
          sb.append("</fo:block>");

          //property
          sb.append("<fo:block " + valueStyle + ">");

          String val = property.stereotype != null && property.stereotype.endsWith(".timestamp") ? property.value + " " + this.getInnerTimeZoneName() : property.value;
          val = getPrintableText(val);
          if (isUrlEntry(val)){
              // clickable link followed by the external link image
              sb.append("<fo:basic-link color=\"navy\" external-destination=\"").append(StringEscapeUtils.escapeXml10(getUrlLabelOrValue(val, true))).append("\">").append(getUrlLabelOrValue(val, false));
              sb.append("  <fo:external-graphic content-height=\"7px\" content-width=\"7px\"  src=\"" + getURLTagImageURL() + "\"/>");
              sb.append("</fo:basic-link>");
          } else {
              sb.append(makeWrappable(val));
          }

          sb.append("</fo:block>");
          sb.append("</fo:block>");
      }
      return sb.toString();
	}

	private boolean isUrlEntry(String val) {
		boolean isUrl = val.startsWith("http://") || val.startsWith("https://");
		if (!isUrl) {
			String str = val.replaceAll(" ", "");
			isUrl = str.indexOf("\"label\":") > -1 &&
				str.indexOf("\"url\":") > -1 &&
				str.startsWith("{") &&
				str.endsWith("}") &&
				(str.indexOf("http://") > -1 || str.indexOf("https://") > -1);
		}
		return isUrl;
	}

	private String getUrlLabelOrValue(String val, boolean isUrl) {
		String rslt = val;
		if (!val.startsWith("http://") && !val.startsWith("https://")) { // This is a preformed JSON entry
			try {
				JSONObject json = JSONObject.parse(val);
				if (isUrl) {
					rslt = json.get("url").toString();
				} else {
					rslt = json.get("label").toString();
					rslt = rslt != null && rslt.trim().length() > 0 ? getPrintableText(rslt.trim()) : "";
				}
			} catch (Exception e) {
				System.out.println("Can not parse URL: " + val);
			}
		}
		return rslt;
	}
	protected String makeWrappable(String str) {
		String ZERO_WIDTH_SPACE = "&#8203;";
		int MIN_LENGTH_TO_CARE_ABOUT = 20;
		
		String result = str;
	    if (str.length() < MIN_LENGTH_TO_CARE_ABOUT) { return result; }

	    String [] words = str.split(" ");
	    
	    boolean containsALongWord = false;
	    for (String word : words)
	        if (word.length() >= MIN_LENGTH_TO_CARE_ABOUT) {
	        	containsALongWord = true;
	        	break;
	        } 
	    if (!containsALongWord) { return result; }

	    String[] encodings = new String[]{"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

	    StringBuilder resultBuilder = new StringBuilder((str.length()-1)*(1+ZERO_WIDTH_SPACE.length()) + 1); // the maximum possible length of resulting string
	    
	    String wordSeparator = "";
		if (exportData != null && exportData.encodings != null && exportData.encodings.length > 0) {encodings = exportData.getEncodings();}

	    for (String word : words) {
	        if (word.length() >= MIN_LENGTH_TO_CARE_ABOUT) {
	        	resultBuilder.append(wordSeparator);
	        	// If soft-hyphen will matter in the filtering then change the handling here.
	        	for (int i=0; i < word.length(); i++) {
	        		String wstr = word.substring(i);
	        		int cnt = -1;
	        		for (int j=0; cnt < 0 && j < encodings.length; j++) {
	        			if (wstr.startsWith(encodings[j])) {
	        				cnt = encodings[j].length();
	        			}
	        		}
	        		if (cnt > -1) {
		        		// Found an encoding so if there is room and there are more characters add the zero width character after the encoding.
	        			if (i + cnt < word.length() - 1) {
		        			resultBuilder.append(word.substring(i, i+cnt) + ZERO_WIDTH_SPACE);
		        		} else {
		        			resultBuilder.append(word.substring(i, i+cnt));
		        		}
	        			i += (cnt - 1);
	        		} else if (i < word.length()-1) {
		        		resultBuilder.append(word.substring(i, i+1) + ZERO_WIDTH_SPACE);
	        		} else {
	        			resultBuilder.append(word.substring(i, i+1));
	        		}
	        	}
	        } else {
		        resultBuilder.append(wordSeparator + word);
	        }
	        
	        wordSeparator = " ";
	    }
	    result = resultBuilder.toString();
	    
	    return result;
	}
    /**
     * Build table using simple structure, each row has colPerRow properties, the final row contain
     * whatever the remaining properties
     * @param properties
     * @return
     */
    protected String buildPropertyTable(List<PropertyValue> properties, int colPerRow, int columnSize, int marginLeft, boolean vertical) {
        StringBuilder sb = new StringBuilder();
        sb.append("<fo:table  keep-together.within-column=\"1\" margin-left=\"" + marginLeft + "px\">");
        for(int i=0; i < colPerRow; i++){
          sb.append("<fo:table-column column-width=\"" + columnSize + "px\"/>");
        }
        sb.append("<fo:table-body>");
        int totalFullRow = properties.size()/colPerRow;
        int finalRowColCount = properties.size() % colPerRow;
        int totalRow = totalFullRow + (finalRowColCount > 0 ? 1 : 0);
        int finalRowStartCol = finalRowColCount == 1 ? 1:0;
        int finalRowEndCol =finalRowStartCol + finalRowColCount - 1;
        for (int index = 0; index < properties.size(); index ++){
          //every col_per_row properties will be a new row
          if (index % colPerRow == 0 ){
            sb.append("<fo:table-row>");
          }
          //Display the properties by column order instead of rows;
          int aIndex = index;
          if (vertical){
            int column = index % colPerRow;
            int currentRow = index/colPerRow;
            aIndex = column * totalFullRow + currentRow;
            if (totalRow > totalFullRow) { //this indicates the final row has less column
              //add blank cell
              if (currentRow +1 == totalRow){
                for (int i=0; i < finalRowStartCol-column; i++){
                  sb.append("<fo:table-cell>");
                  sb.append("<fo:block>");
                  sb.append("</fo:block>");
                  sb.append("</fo:table-cell>");
                }
                aIndex = (column + finalRowStartCol) * totalFullRow + currentRow;
              }
              if (column > finalRowStartCol){
                int colDelta = column - finalRowStartCol;
                if (column > finalRowEndCol){ //do not offset because this column is col beyond the final row
                  colDelta = colDelta - (column - finalRowEndCol - 1);
                }
                aIndex = aIndex +  colDelta;
              }
            }
          }

          //Stop when the computed index is past the last item
          if (aIndex > properties.size() -1) {
            break;
          }
          PropertyValue property = properties.get(aIndex);
          String labelStyle = defaultLabelStyle;
          if (property.labelStyle != null) labelStyle = labelStyle + " " + property.labelStyle;
          //use default if value style not found in property
          String valueStyle = defaultValueStyle;
          if (property.valueStyle != null) valueStyle = valueStyle + " " + property.valueStyle;

          sb.append("<fo:table-cell>");
          //header
          sb.append("<fo:block " + labelStyle + ">");
          sb.append(getPrintableText(property.label));
          sb.append("</fo:block>");

          //property
          sb.append("<fo:block " + valueStyle   + ">");
          if  (property.stereotype != null && property.stereotype.equalsIgnoreCase("url")) {
        	  String url = null;
        	  String lbl = null;
        	  
        	  int cnt = property.value.indexOf("href=\"");
        	  if (cnt > -1) {
        		  int cnt1 = property.value.indexOf("\"", cnt + 6);
        		  if (cnt1 > -1) {
        			  url = property.value.substring(cnt+6, cnt1);
        			  // Now the label
        			  cnt = property.value.indexOf("</a>", cnt1);
        			  if (cnt > -1) {
        				  lbl = property.value.substring(cnt1+1, cnt).replaceAll("&#62;", ">");
        	        	  if ((cnt = lbl.indexOf(">")) > -1) {cnt++;} else {cnt = 0;}
        	        	  lbl = lbl.substring(cnt);
        			  }
        		  }
        	  }
        	  
        	  if (url != null && lbl != null) {
	        	  sb.append("<fo:basic-link color=\"navy\" external-destination=\"").append(StringEscapeUtils.escapeXml10(StringEscapeUtils.unescapeHtml4(url))).append("\">").append(getPrintableText(lbl));
	        	  sb.append("  <fo:external-graphic content-height=\"7px\" content-width=\"7px\"  src=\"" + getURLTagImageURL() + "\"/>");
	        	  sb.append("</fo:basic-link>");
        	  } else {
        		  lbl = getPrintableText(property.value);
        		  sb.append(makeWrappable(lbl));
        	  }
          } else {
              String val = property.stereotype != null && property.stereotype.endsWith(".timestamp") ? property.value + " " + this.getInnerTimeZoneName() : property.value;
  	          val = getPrintableText(val);
  	          if (isUrlEntry(val)){
	              // clickable link followed by the external link image
	        	  sb.append("<fo:basic-link color=\"navy\" external-destination=\"").append(StringEscapeUtils.escapeXml10(getUrlLabelOrValue(val, true))).append("\">").append(getUrlLabelOrValue(val, false));
	        	  sb.append("  <fo:external-graphic content-height=\"7px\" content-width=\"7px\"  src=\"" + getURLTagImageURL() + "\"/>");
	              sb.append("</fo:basic-link>");
  	          } else {
  	              sb.append(makeWrappable(val));
  	          }
          }
          sb.append("</fo:block>");
          sb.append("</fo:table-cell>");

          //Finish of the row
          if (index % colPerRow == colPerRow - 1 || index == properties.size() -1){
            sb.append("</fo:table-row>");
          }

        }

        sb.append("</fo:table-body>");
        sb.append("</fo:table>");
      return sb.toString();

    }

	/**
	 * Create the factory as a single Java TransformerFactory instance.
	 * 
	 * @return
	 */
	protected synchronized TransformerFactory getTransformerFactory() {
		String methodName = "getTransformerFactory";
		logger.traceEntry(this, methodName);

		synchronized (BaseExportPDFService.class) {
		if (factory == null) {
			factory = TransformerFactory.newInstance();

			// This addresses the maximal method size exceeded
			// error (an attribute of the IBM JDK's XSLT compiler; other processors refuse it)
			int maxTransformerMethodSize = 500;
			try {
				factory.setAttribute("split-limit", maxTransformerMethodSize);
			} catch (IllegalArgumentException e) {
			}

		}
		}
		logger.traceExit(this, methodName, factory);
		return factory;
	}

	private String getLinkedNodeCountBase64ImageURL()
	{
		return linkedNodeImageSrc;
	}

	private String getOpenTaskNodeCountBase64ImageURL()
	{
		return openNodeImageSrc;
	}

    private String getURLTagImageURL()
    {
        return urlLinkImageSrc;
    }


	protected String getImageFileData( String aurl) {
		String src = null;
		String methodName = "getImageFileData";
		try {
			HttpsURLConnection con = getHttpsUtil().getConnection(aurl);
			try {
				con.connect();

				InputStream in = con.getInputStream();
				if(in != null)
				{
					try {
						byte [] data = IOUtils.toByteArray(in);
		                String base64bytes = Base64.getEncoder().encodeToString(data);
						src = "data:image/png;base64,"+ base64bytes;
					} finally {
						in.close();
					}
				}
			} finally {
				con.disconnect();
			}
		} catch(Exception e1) {
			logger.exception(this, methodName, e1);
		}
		return src == null ? "" : src;
	}


	 // set up credentials and SSL protocol
	private HttpsUtils getHttpsUtil() throws Exception {
		J2CAuthAlias alias = new J2CAuthAlias("FCIRESTUser");
		Credentials credentials = new Credentials(alias.getCredentials().getUserName(), new String(alias.getCredentials().getPassword()));
		return new HttpsUtils(HttpsUtils.Method.GET, credentials, true);
	}


	public void getExportConfigData() {
		String exportConfigStr = SyspropDataService.singleton().getAsString(SYSPROPS_EXPORT_CONFIG, "");
		if (exportConfigStr != null) {
			if (exportConfigStr.trim().length() > 0) {
				try {
					exportData = jsonMapper.readValue(exportConfigStr, ExportConfig.class);
				} catch (Exception e) {}
			}
		}
        try {
            if(urlLinkImageSrc == null || urlLinkImageSrc.trim().length() < 1 )
            {
                urlLinkImageSrc = getImageFileData(urlLinkPath);
            }
        }catch(Exception e){}
        try {
            if(linkedNodeImageSrc == null || linkedNodeImageSrc.trim().length() < 1 )
            {
                linkedNodeImageSrc = getImageFileData(linkedNodePath);
            }
        }catch(Exception e){}
         try {
            if(openNodeImageSrc == null || openNodeImageSrc.trim().length() < 1 )
            {
                openNodeImageSrc = getImageFileData(openNodePath);
            }
        }catch(Exception e){}

        JSONObject jo =  SyspropDataService.singleton().getAsJsonObject(SYSPROPS_EXPORT_OPTIONS);
        if (!jo.isEmpty())
        {
        	String rslt = null;   

        	rslt = getImageData(jo,"urlImagePath");
            if(rslt != null)
            {
            	urlLinkImageSrc = rslt;
            }   
        	rslt = getImageData(jo, "linkedNodePath");
        	if(rslt != null)
            {
        		linkedNodeImageSrc = rslt;
        	}
        	rslt = getImageData(jo, "openNodePath");
        	if(rslt != null)
        	{
        		openNodeImageSrc = rslt;
        	}
        }
    }

    private String getImageData(JSONObject jo, String pathName) {
    	String imgData = null;
        Object obj = jo.get(pathName);
        if (obj != null && obj.toString().trim().length() > 0) {
            String aPath = obj.toString().trim();
            try {
                if (aPath != null && aPath.trim().length() > 0) {
                    imgData = getImageFileData(aPath);
                    if (imgData == null || imgData.length() < 1) {
                    	imgData = null;
                    }
                }
            }catch(Exception e){}
        }

        return imgData;
    }

	public String getTimeZoneShortName() {
		return timeZoneShortName;
	}

	public void setTimeZoneShortName(String timeZoneShortName) {
		this.timeZoneShortName = timeZoneShortName;
	}

	public String getTimeZoneLongName() {
		return timeZoneLongName;
	}

	public void setTimeZoneLongName(String timeZoneLongName) {
		this.timeZoneLongName = timeZoneLongName;
	}

	public String getInnerTimeZoneName() {
		return innerTimeZoneName;
	}
	public void setInnerTimeZoneName(String innerTimeZoneName) {
		this.innerTimeZoneName = innerTimeZoneName == null ? "" : innerTimeZoneName.trim();
	}

}
