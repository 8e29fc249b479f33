/*
 * Builds a PDF export from a JSON request string and returns its bytes. getExportFile hands
 * requests that name a configured template to ExportFOPService. All other requests are mapped to
 * ExportContent and passed to getPdfFile, which reads export, time-zone and label settings into
 * fields of this object and the base class, builds XSL-FO markup for the folios and an optional
 * table of contents, and calls createExportPDF. createExportPDF merges that markup into a skeleton
 * file, points an XSLT template at the merged file and runs the transform into Apache FOP, writing
 * a temporary PDF that getPdfFile reads back. The markup builders share the inherited date
 * formats, zone fields and id counter, so getPdfFile's set-up steps must run before them; note
 * text is parsed as HTML by the inner TextHelper into TextElement trees and turned into FO inline,
 * block, list and table markup.
 */
package com.ibm.fci.export.pdf;

import com.ibm.fci.export.Document;
import com.ibm.fci.export.ExportContent;
import com.ibm.fci.export.Folio;
import com.ibm.fci.export.IExportService;
import com.ibm.fci.export.Label;
import com.ibm.fci.export.LogicObj;
import com.ibm.fci.export.LogicObjInstance;
import com.ibm.fci.export.Note;
import com.ibm.fci.export.fop.ExportFOPService;
import com.ibm.fci.export.fop.FopJavaScriptContent;
import com.ibm.fci.logger.ExportLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;

/**
 * Service implementation for export.
 * 
 */

public class ExportPDFService extends BaseExportPDFService implements
    IExportService {
  
  /**
   * Single logger shared by all instances; trace calls in this class are made only when
   * isTraceEnabled reports tracing on.
   */
  private static final ISSLogger logger = ExportLogger.singleton();
  private static final boolean isTestMode = true;
  
    /**
     * System property holding a JSON array of export types; getPdfFile looks for the entry whose
     * fileType is "pdf" to read its optional saveMetaData flag.
     */
    final String SYSPROPS_EXPORT_TYPES = "CF.UI.ExportTypes";
    final String ATTR_FILE_TYPE = "fileType";
    /**
     * Used when the export-types property yields an empty array; its pdf entry has no saveMetaData
     * key, so the flag then resolves to false.
     */
    final String DEFAULT_EXPORT_TYPES = "[{fileType: \"pdf\",className: \"com.ibm.fci.export.pdf.ExportPDFService\"},{fileType: \"csv\",className: \"com.ibm.fci.export.csv.ExportCSVService\"}]";
    
    /**
     * System property holding a JSON array of PDF templates, each read through the name, path and
     * optional javascriptFile keys below.
     */
    private static final String SYSPROPS_TEMPLATE_TYPES = "CF.UI.PDFTemplate";
    
    private static final String ATTR_TEMPLATE_NAME = "name";
    private static final String ATTR_TEMPLATE_PATH = "path";
    private static final String ATTR_JS_PATH = "javascriptFile";
    private static final String DEFAULT_Template_TYPES = "[{name: \"All Data\",path: \"\"}]";

  /**
   * When true, createExportPDF keeps the intermediate FO xml file instead of deleting it. It is
   * set on a getPdfFile call only when a pdf entry is found in the export types; otherwise it
   * keeps the value from a previous call on this instance.
   */
  private boolean saveMetaData = false;

  /**
   * Factory hook; the returned manager supplies the skeleton, template and FOP config files and
   * releases its resources after rendering.
   */
  @Override
  protected BaseExportPDFFileManager getExportPDFFileManager(
      ServletContext servletContext) throws InternalServerErrorException,
      IOException {
    return new ExportPDFFileManager(servletContext);
  }
  /**
   * Generate a formatted PDF file for the given data. References to users are
   * resolved to common names.
   */
  public byte[] getExportFile(ServletContext servletContext, String exportContentStr)
      throws InternalServerErrorException, IOException {
    
    //check to see if the report selected uses a template
    JSONObject json = JSONObject.parse(exportContentStr.trim());
    
    // Both paths stay null unless a template entry matches, and a null template path selects the
    // built-in rendering further down.
    String exportTemplatePath = null;
    String exportJSPath = null;
    Object templateNameValue = json.get("templateName");
    // Blank or missing names become null, so a request with templateName "  " is treated as having
    // no template, while "  Summary " becomes "Summary".
    String templateName = templateNameValue==null?null:(templateNameValue.toString().trim().length()>0?templateNameValue.toString().trim():null);
    if (templateName != null) {
      // The first entry whose name matches exactly and whose path is not blank wins; an entry with
      // a matching name but a blank path is passed over and the search continues.
      JSONArray templateTypes = SyspropDataService.singleton().getAsJsonArray(SYSPROPS_TEMPLATE_TYPES);
      for (Object obj : templateTypes)
      {
        JSONObject jo = (JSONObject)obj;
        String aName = (String)jo.get(ATTR_TEMPLATE_NAME);
        String aPath = (String)jo.get(ATTR_TEMPLATE_PATH);
        String jsPath = (String)jo.get(ATTR_JS_PATH);
        if (templateName.equals(aName) && aPath != null && aPath.trim().length()>0) {
          exportTemplatePath = aPath.trim();
          if (jsPath != null && jsPath.trim().length()>0) {
            exportJSPath = jsPath.trim();
            // The script path is handed to FopJavaScriptContent through a static setter before the
            // FOP service is created, so it is in place for the template rendering that follows.
            FopJavaScriptContent.setJsFilePath(exportJSPath);
          }
          break;
        }
      }
       
    }
    
    String aPath = servletContext.getAttribute("requestPath").toString();
    int cnt = aPath.indexOf(servletContext.getContextPath());
    if (cnt > 0) {
      aPath = aPath.substring(0, cnt);
      urlLinkPath = aPath + urlLinkPath;
      linkedNodePath = aPath + linkedNodePath;
      openNodePath = aPath + openNodePath;
    }
    
    // Template requests return the FOP service's output directly, in "print" mode, and skip the
    // ExportContent mapping and everything in getPdfFile.
    if (exportTemplatePath != null) {
      ExportFOPService pdfService = new ExportFOPService();
      pdfService.setTemplateFileName(exportTemplatePath);
      pdfService.setOutputType("print");
      return pdfService.getExportFile(servletContext, exportContentStr);
    }
    
    BaseExportPDFFileManager efm = getExportPDFFileManager(servletContext);
    // jsonMapper, from the base class, maps the same string into ExportContent for the built-in
    // layout.
    ExportContent exportContent = jsonMapper.readValue(exportContentStr, ExportContent.class);
    
    return getPdfFile(efm, exportContent);
    
  }
  
  /**
   * Drives the built-in layout: loads settings into fields, builds the FO body and table of
   * contents, renders through createExportPDF and returns the PDF bytes, or null when rendering
   * does not report success.
   */
  private byte[] getPdfFile(BaseExportPDFFileManager efm, ExportContent exportContent)
  throws InternalServerErrorException, IOException  {
    String methodName = "getPdfFile";
    if (logger.isTraceEnabled())
      logger.traceEntry(this, methodName);
    
    // The toggle value must be non-null; only "hide", in any case, sets the flag that the
    // base-class property builders read to leave out empty fields.
    hideNoValueFields = exportContent.getToggleUndefinedProperties().equalsIgnoreCase("hide");
    // Text the base class shows for properties without a value; null when the request has no such
    // label.
    no_value_label = getLabel(exportContent.getLabels(), "no_value_label");
    
    JSONArray exportTypes = SyspropDataService.singleton().
                   getAsJsonArray(SYSPROPS_EXPORT_TYPES);
    // An empty configured array falls back to DEFAULT_EXPORT_TYPES.
    if(exportTypes.isEmpty())
         exportTypes = JSONArray.parse(DEFAULT_EXPORT_TYPES);
    
    // exportSource is overwritten only when the request carries one, so a null leaves the earlier
    // value.
    if (exportContent.getExportSource() != null)
      exportSource = exportContent.getExportSource();
    
    for (Object obj : exportTypes)
    {
      JSONObject jo = (JSONObject)obj;
      String anExportType = (String)jo.get(ATTR_FILE_TYPE);
      if (anExportType.equals("pdf")) {
        // The value's string form is parsed with Boolean, so "true" in any case gives true and
        // anything else, such as "yes", gives false; a missing key gives false.
        saveMetaData = (jo.get("saveMetaData") != null)?new Boolean(jo.get("saveMetaData").toString()).booleanValue():false;
        break;
      }
    }
    
    //check for timezone
    getExportConfigData();
    String timelongStr = getLabel(exportContent.getLabels(), "time_long");
    String timeZoneOffsetStr = getLabel(exportContent.getLabels(), "timeZoneOffset");
    String currentTimeZoneOffsetStr = getLabel(exportContent.getLabels(), "currentTimeZoneOffset");
    // -1 marks a value that was not parsed. Parsing runs in order and stops at the first failure,
    // so a bad time label leaves both offsets unparsed in this call; timeZoneOffset is a field and
    // then keeps any earlier value.
    long timeLong = -1;
    int currentTimeZoneOffset = -1;
    try {
      timeLong = Long.parseLong(timelongStr);
      timeZoneOffset = Integer.parseInt(timeZoneOffsetStr);
      currentTimeZoneOffset = Integer.parseInt(currentTimeZoneOffsetStr);
    }
    catch (Exception e) {
      // Parse failures are only reported on standard output; rendering continues with whatever
      // zone settings are already in place.
      System.out.println("Error parsing timezoneoffset: " + timeZoneOffsetStr + " and time: " + timelongStr);
    }
    // The offset is negated and scaled from minutes to milliseconds, so 300 gives a raw offset of
    // -18,000,000 ms, five hours behind UTC. Because -1 doubles as the unparsed marker, offsets
    // below zero fail this check and the zone lookup is skipped for them.
    if (timeLong > -1  && timeZoneOffset >-1&&currentTimeZoneOffset>-1 ) {
      String[] tzVals = TimeZone.getAvailableIDs(timeZoneOffset * -1 * 60000);
      if (tzVals != null && tzVals.length > 0) {
        // The first zone ID with that raw offset becomes aTZ, which also supplies the zone short
        // names printed with note and document times.
        aTZ = TimeZone.getTimeZone(tzVals[0]);
        // Daylight naming is chosen when the current offset is smaller than timeZoneOffset: 240
        // against 300 gives true, so the daylight short and long names are stored.
        boolean isDaylightSavingTime = (currentTimeZoneOffset<timeZoneOffset);
        setTimeZoneShortName(aTZ.getDisplayName(isDaylightSavingTime,
                        TimeZone.SHORT));
        setTimeZoneLongName(aTZ.getDisplayName(isDaylightSavingTime,
                        TimeZone.LONG));
      }
    }
    
    //check for innerTimeZoneName set by user
    JSONObject jo = SyspropDataService.singleton().getAsJsonObject("CF.UI.ExportOptions");
    // Optional innerTimeZoneName from the CF.UI.ExportOptions property: "browser" in any case
    // copies the short name derived above, any other non-blank text is used as given, and a
    // missing or blank value leaves the current name.
    if(!jo.isEmpty()) { 
      Object obj = jo.get("innerTimeZoneName");
      if(obj!=null && obj.toString().trim().length()>0) {
        String nme = obj.toString().trim();              
        if (nme.equalsIgnoreCase("browser"))
          setInnerTimeZoneName(getTimeZoneShortName());
        else
          setInnerTimeZoneName(nme);
      }      
    }    
    // Guarantees a non-null inner zone name, falling back to an empty string.
    if (getInnerTimeZoneName()==null)
      setInnerTimeZoneName("");
    
    
    // The TOC label decides whether a table of contents is built: null or empty means none.
    String tableOfContentsLabel = getLabel(exportContent.getLabels(), "toc_label");

    // Temporary output file; it is deleted in the finally block below on failure and after its
    // bytes are read on success.
    File pdfFile = BaseExportPDFFileManager.createTempFile("export", "pdf");
    
    // Heading block with the label, then an opened indented block that receives the TOC entries
    // and is closed once the report elements are built.
    String tocStart = "\n<fo:block space-after=\"5pt\" font-size=\"16pt\" font-weight=\"bold\">"+
                       getPrintableText(tableOfContentsLabel) +"</fo:block>\n"+
                       "<fo:block font-size=\"12pt\" margin-left=\"15px\" margin-right=\"30px\">\n";
    String tocEnd = "</fo:block>\n";
    //create the blank string to use for the page table of contents (if provided)
    StringBuilder tableOfContents = tableOfContentsLabel==null?null:new StringBuilder(tocStart);
    if (tableOfContentsLabel != null && tableOfContentsLabel.length()==0)
      tableOfContents = null;
   
    // source must be non-null. An "inbox" export renders every folio through the base-class inbox
    // builder; any other source renders only folios[0] in detail, its entries starting at TOC
    // level 2. The builders append TOC entries while they generate, so the TOC is complete only
    // after this call.
    List<String> reportFOElements = 
      exportContent.source.equals("inbox")
      ?
      getReportFOElementsInbox(exportContent.folios, tableOfContents)
      :Arrays.asList(
                    getReportFOElementsDetail(exportContent.folios[0], tableOfContents,exportContent.getLabels(),2)
                    );
                    
    // Closes the entry block opened in tocStart.
    if (null != tableOfContents)
      tableOfContents.append("</fo:block>\n");
    
    String reportTitle = "";
        
    if (exportContent.title != null)
      reportTitle = exportContent.title;

    String timestamp = getLabel(exportContent.getLabels(), "timestamp");
    // The long zone name from the lookup above is appended after the timestamp label text.
    timestamp += " " + getTimeZoneLongName();
    String user = getLabel(exportContent.getLabels(), "user_commonName");
    String pageNumberLabel = getLabel(exportContent.getLabels(), "page_number_label");
    // Without a label the footer reads like "- 3 / 12 -", citing the element with id last_page for
    // the page count; a supplied label goes through the base-class markup helper instead.
    if (null==pageNumberLabel) {
      pageNumberLabel = "- <fo:page-number/> / <fo:page-number-citation ref-id=\"last_page\"/> -";
    }
    else {
      pageNumberLabel = pageNumberLabelMarkup(pageNumberLabel);
    }
        
    // The finally block deletes the temporary file whenever success is still false, including when
    // createExportPDF throws.
    boolean success = false;
    try {
      success = createExportPDF(efm, pdfFile, reportTitle,
                        reportFOElements, tableOfContents, timestamp, user,
                        pageNumberLabel);
    }
    finally {
      if (!success)
        pdfFile.delete();
    }
        
    byte[] fileBytes = null;
    // On success the whole PDF is read into memory and the temporary file removed; otherwise null
    // is returned.
    if (success) {
      if (logger.isTraceEnabled())
        logger.trace(this, methodName, "PDF file creation successful.");
      // read the generated file into memory
      fileBytes = FileUtils.readFileToByteArray(pdfFile);
      // delete the temporary pdf file...we no longer need it
      pdfFile.delete();
    }
    else if (logger.isTraceEnabled())
      logger.trace(this, methodName, "PDF file creation unsuccessful.");
            
    if (logger.isTraceEnabled())
      logger.traceExit(this, methodName);
            
    return fileBytes;
  }
    
  /**
   * Merges the report into the skeleton file to form the FO content and writes it to a temporary
   * xml file, rewrites the XSLT template so its content placeholder becomes an xsl:copy-of of that
   * file, and transforms a dummy document through the template into FOP, which writes the PDF to
   * pdfFile. Returns true on success; an exception is logged and rethrown as
   * InternalServerErrorException.
   */
  private boolean createExportPDF (BaseExportPDFFileManager efm, File pdfFile, String reportTitle, 
      List<String> reportFOElements, StringBuilder tableOfContents, String timestamp, String user,
      String pageNumberLabel)
  throws InternalServerErrorException, IOException {
    String methodName = "createExportPDF";
    if (logger.isTraceEnabled())
      logger.traceEntry(this, "createExportPDF");
    // the pdf output stream
    FileOutputStream output = null;

    StringReader contentStringReader = null;
    boolean success = false;
    InputStream in = null;
    BufferedReader skeletonReader = null;
    BufferedReader templateReader = null;
    
    File foContent = null;
    try {
      // create the intermediate xml file by merging the xml skeleton
      // with the generated xml report content
      FileInputStream skeleton = new FileInputStream(efm.getCaseExportSkeletonFile());
      StringBuilder skeletonSb = new StringBuilder();
      skeletonReader = new BufferedReader(new InputStreamReader(skeleton));
      String line = null;
      // Each line is tested against the placeholders in this order and a matching line is replaced
      // as a whole, so any other text on it is dropped and a line holding two placeholders gets
      // only the first. Lines are appended without their line breaks.
      while ((line = skeletonReader.readLine()) != null)
      {
        // insert into the skeleton where the REPORT_CONTENT_PLACEHOLDER_STRING is
        if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING))
        {
          // add in all report-specific XSLF-FO elements
          for (String reportFOElement : reportFOElements) {
            skeletonSb.append(reportFOElement);
          }
        }
        else if (line.contains(REPORT_TITLE_PLACEHOLDER_STRING))
        {
          // use the report title to populate the skeleton accordingly
          skeletonSb.append(getPrintableText(reportTitle));
          // A page break after the title puts the title on its own page.
          skeletonSb.append("\n<fo:block page-break-after=\"always\"/>");
        }
        else if (line.contains(TABLE_OF_CONTENTS_PLACEHOLDER_STRING))
        {
          // use the table of contents to populate the skeleton accordingly (if provided)
          if (tableOfContents != null) {
            skeletonSb.append(tableOfContents);
            // The table of contents also gets its own page.
            skeletonSb.append("\n<fo:block page-break-after=\"always\"/>");
          }
        }
        else if (line.contains(REPORT_TIMESTAMP_STRING))
        {
          // populate the timestamp
          if (timestamp != null)
            skeletonSb.append(StringEscapeUtils.escapeXml10(timestamp));

        }
        else if (line.contains(REPORT_USER_STRING))
        {
          // populate the "this report was generated by" statement
          // if we have both a user and timestamp
          if (user != null && timestamp != null)
            skeletonSb.append(StringEscapeUtils.escapeXml10(user));
        }
        else if (line.contains(REPORT_PAGE_NUMBER_STRING))
        {
          // populate the page number label
          // if we have both a page number label and timestamp
          if (pageNumberLabel != null && timestamp != null) {
            // The page-number label carries FO markup, so unlike the timestamp and user it is
            // inserted without XML escaping.
            skeletonSb.append(pageNumberLabel);
          }
        }
        else
        {
          // simply push the line into the new xml doc
          skeletonSb.append(line);
        }
      }
      // write this content to our new intermediary xml file
      foContent = BaseExportPDFFileManager.createTempFile("foContent", ".xml");
      FileOutputStream fos = new FileOutputStream(foContent);
      // getBytes uses the platform default charset for the intermediate file.
      fos.write(skeletonSb.toString().getBytes());
      fos.flush();
      fos.close(); 
      // now our manipulated xsl file
      in = new FileInputStream(efm.getCaseExportTemplateFile());
      StringBuilder templateSb = new StringBuilder();
      templateReader = new BufferedReader(new InputStreamReader(in));

      while ((line = templateReader.readLine()) != null)
      {
        // insert into the template where the REPORT_CONTENT_PLACEHOLDER_STRING is
        if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING))
        {  
          // The template pulls in the merged content by the file's canonical path at transform
          // time, so the file must exist until the transform ends; it is deleted only in the
          // finally block.
          templateSb.append("<xsl:copy-of select=\"document('"+foContent.getCanonicalPath()+"')\"/>");
        }
        else
        {
          // simply push the line into the new xml doc
          templateSb.append(line);
        }
      }
      ByteArrayInputStream xsl = new ByteArrayInputStream(templateSb.toString().getBytes());
      output = new FileOutputStream(pdfFile);

      // Clearing FOP's image cache makes each export reload its images, and the FOP configuration
      // from the file manager is applied to fopFactory before the user agent is created.
      fopFactory.getImageManager().getCache().clearCache();
      fopFactory.setUserConfig(efm.getFopConfigFile());

      FOUserAgent userAgent = fopFactory.newFOUserAgent();
      userAgent.setTitle(reportTitle);
      // FOP events are reported through SysoutEventListener.
      userAgent.getEventBroadcaster().addEventListener(
          new SysoutEventListener());
      Fop fop = fopFactory.newFop("application/pdf", userAgent, output);
      Source xsltSrc = new StreamSource(xsl);
      // The transform input is only an empty root element; the output comes from the template,
      // with the report content drawn in through document().
      String contentStr = "<root/>";
      // The stylesheet then receives report_title and a fixed font_family of "Times" as
      // parameters.
      Transformer transformer = getTransformerFactory().newTransformer(xsltSrc);
      // set the report title via the xslt transform
      transformer.setParameter("report_title", reportTitle);
      // set the font family in the XSLT template
      transformer.setParameter("font_family", "Times");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // The SAX result streams the transform output straight into FOP's handler, which renders the
      // PDF into output as events arrive.
      Result res = new SAXResult(fop.getDefaultHandler());
      contentStringReader = new StringReader(contentStr);
      transformer.transform(new StreamSource(contentStringReader), res);
      success = true;
    }
    catch (Exception e)
    {
      // The caller's finally block deletes the partial PDF when this exception propagates.
      logger.exception(this, "createExportPDF", e);
      success = false;
      throw new InternalServerErrorException(e);
    }
    // clean up opened streams and temporary resources
    finally
    {
      // Each stream is closed in its own try, so a failure closing one does not stop the others
      // from closing; the skeleton FileInputStream is closed through skeletonReader.
      if (null != in) {
        try
        {               
          in.close();            
        }
        catch (IOException ioe)
        {
          logger.exception(this, "createExportPDF", ioe);
        }
      }
      if (null != skeletonReader) {
        try
        {               
          skeletonReader.close();            
        }
        catch (IOException ioe)
        {
          logger.exception(this, "createExportPDF", ioe);
        }
      }
      if (null != templateReader) {
        try
        {               
          templateReader.close();            
        }
        catch (IOException ioe)
        {
          logger.exception(this, "createExportPDF", ioe);
        }
      }
      try
      {
        // output is flushed and closed here, after FOP has finished writing and before getPdfFile
        // reads the file.
        if (null != output)
        {
          output.flush();
          output.close();
        }
      }
      catch (IOException ioe)
      {
        logger.exception(this, "createExportPDF", ioe);
      }
      if (null != contentStringReader)
        contentStringReader.close();

      // The FO file is removed unless saveMetaData is set, and the file manager releases its
      // resources; both run only if the FO file was created, and errors here are ignored so they
      // do not replace the result.
      try {
        if (foContent != null) {
          if (!saveMetaData)
            foContent.delete();
          efm.cleanUpResources();
        }
      }
      catch (Exception e) {
      }

      
    }
    if (logger.isTraceEnabled())
      logger.traceExit(this, "createExportPDF");
    return success;
  }

  /**
   * Returns the FO markup for one folio and appends its TOC entries: the summary table, one
   * section per logic-object type that has instances, the notes with their attached documents,
   * documents not tied to a note, then the child, parent and related folios, each rendered by a
   * recursive call one TOC level deeper. Each heading block takes the current nextId as its id and
   * increments the shared counter.
   */
  private String getReportFOElementsDetail(Folio folio, StringBuilder tableOfContents, Label[] labels, int tocLevel) {
    String methodName = "getReportFOElementsDetail";
    if (logger.isTraceEnabled())
      logger.traceEntry(this, methodName);
    

    StringBuilder sb = new StringBuilder();
    sb.append(buildFolioSummaryTable(folio,tableOfContents,tocLevel));
    
    // Types with a null or empty instance list produce neither a section nor a TOC entry.
    for (int i=0; i < folio.getLogicObjs().length; i++) {
      LogicObj logicObj = folio.getLogicObjs()[i];
      if (null!=logicObj.getinstances() && logicObj.getinstances().length != 0) {
        if (tableOfContents != null) {
          tableOfContents.append(createTOCEntry(tocLevel+1,logicObj.type)+"\n");
        }
        // Each type section starts on a new page and is closed after all its instances.
        sb.append("<fo:block page-break-before=\"always\">");
        sb.append("<fo:block id=\""+nextId+++"\"" + " margin-left=\"" + DETAIL_LOTYPE_MARGIN_LEFT + "px" + "\"" +
          " space-before=\"15pt\" space-after=\"5pt\" font-size=\"" + DETAIL_LOTYPE_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + getPrintableText(logicObj.type) + "</fo:block>");
      
        for (int j=0; j < logicObj.getinstances().length; j++) {
          LogicObjInstance instance = logicObj.getinstances()[j];
          
          sb.append("<fo:block>");
          // The bold instance header is written only when both key name and key value are
          // non-null; the properties follow either way.
          if (null != instance.keyName && null != instance.keyValue) {
            sb.append("<fo:block margin-left=\"" + DETAIL_LOHEADER_MARGIN_LEFT + "px" + "\"" +
                      " space-before=\"10pt\" space-after=\"5pt\" font-weight=\"bold\" font-size=\"" + DETAIL_LOHEADER_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" +
                      getPrintableText(instance.keyName) + " " + getPrintableText(instance.keyValue) + "</fo:block>");
          }
          sb.append(buildPropertiesList(instance.getProperties(), DEATIL_PROPERTY_MARGIN_LEFT, true,labels));
          
          sb.append("</fo:block>");
        }
        sb.append("</fo:block>");
      } 
    }
    // Arrays.asList is backed by the array, so Collections.sort reorders the notes array itself,
    // newest timestamp first: 100, 300, 200 becomes 300, 200, 100. A folio without notes gets an
    // empty array, so the code below needs no null checks.
    Note[] notes = folio.getNotes()!=null?folio.getNotes():(new Note[0]);
    Collections.sort(Arrays.asList(notes), new Comparator<Note>(){
      public int compare(final Note o1, final Note o2)
     {
      return Long.compare(o2.getTimestamp(), o1.getTimestamp());
      }
     });
    // Documents are sorted the same way, newest first, which sets the order both for documents
    // attached to notes and for standalone ones.
    Document[] documents = folio.getDocuments()!=null?folio.getDocuments():(new Document[0]);
    
    Collections.sort(Arrays.asList(documents), new Comparator<Document>(){
      public int compare(final Document o1, final Document o2)
     {
      return Long.compare(o2.getTimestamp(), o1.getTimestamp());
      }
     });
    String notesLabel;
    // A notes section is written only when there is at least one note; the label falls back to
    // "Notes".
    if (notes != null && notes.length > 0) {        
      notesLabel = getLabel(labels, "notes_label");
      if (null==notesLabel)
        notesLabel="Notes";      
      if (tableOfContents != null) {
        tableOfContents.append(createTOCEntry(tocLevel+1,notesLabel)+"\n");
      }
      // This keep-together block holds the heading and the first top-level note thread;
      // printNoteData closes it after that thread so the heading stays on the page with it.
      sb.append("<fo:block page-break-inside=\"avoid\">");
      sb.append("<fo:block id=\""+nextId+++"\"" + " margin-left=\"" + DETAIL_LOTYPE_MARGIN_LEFT + "px" + "\"" +
      " space-before=\"15pt\" space-after=\"5pt\" font-size=\"" + DETAIL_LOTYPE_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + getPrintableText(notesLabel) + "</fo:block>");
    
      printNoteData(notes,documents,sb,"0");    
    }
    // Documents whose noteId is null or blank are listed here; those with a noteId are printed
    // under their note by printNoteData.
    boolean firstElement = true;
    boolean documentHeader = true;
    String documentsLabel = getLabel(labels, "documents_label");
    if (null==documentsLabel) {
      documentsLabel = "Documents";
    }
    for (Document document : documents) {
      if (document.getNoteId() == null || document.getNoteId().trim().length()<1) {
        // The heading and its TOC entry are written once, before the first standalone document.
        // That first document shares the heading's keep-together block, which is closed right
        // after it.
        if (documentHeader) {
          if (tableOfContents != null) {
            tableOfContents.append(createTOCEntry(tocLevel+1,documentsLabel)+"\n");
          }
          // Timestamps are shifted to local time by hand, so the shared formatters are set to GMT
          // to print the shifted value without a second conversion.
          noteDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
          noteTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        sb.append("<fo:block page-break-inside=\"avoid\">");
          sb.append("<fo:block id=\""+nextId+++"\"" + " margin-left=\"" + DETAIL_LOTYPE_MARGIN_LEFT + "px" + "\"" +
          " space-before=\"15pt\" space-after=\"5pt\" font-size=\"" + DETAIL_LOTYPE_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + getPrintableText(documentsLabel) + "</fo:block>");
 
        documentHeader = false;
        }
        sb.append(getDocumentString(document, 0));

        if (firstElement) {
          sb.append("</fo:block>");
          firstElement = false;
        }
      }
    }    
    // The three relation arrays must be non-null. Each relation heading gets a TOC entry at the
    // current level, while the folios under it are rendered with tocLevel+1.
    if (folio.childFolioObjs.length > 0) {
      String childFoliosLabel = getLabel(labels, "child_lo_label");
      if (null==childFoliosLabel)
        childFoliosLabel="Child Folios";
      sb.append("<fo:block id=\""+nextId+++"\"" + " padding-top=\"10px\" padding-bottom=\"10px\" margin-left=\"" + SUMMARY_MARGIN_LEFT + "px" + "\"" +
        " font-weight=\"bold\" font-size=\"" + SUMMARY_HEADER_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + getPrintableText(childFoliosLabel) + "</fo:block>");

      if (tableOfContents != null) {
        tableOfContents.append(createTOCEntry(tocLevel,childFoliosLabel)+"\n");
      }
      

      for (int i=0; i<folio.childFolioObjs.length; i++) {
       
        
        sb.append(getReportFOElementsDetail(folio.childFolioObjs[i], tableOfContents, labels, tocLevel+1));
      }
    }
    // Parent folios follow the same pattern as child folios, with "Parent Folios" as the fallback
    // label.
    if (folio.parentFolioObjs.length > 0) {
      String parentFoliosLabel = getLabel(labels, "parent_lo_label");
      if (null==parentFoliosLabel)
        parentFoliosLabel="Parent Folios";
      sb.append("<fo:block id=\""+nextId+++"\"" + " padding-top=\"10px\" padding-bottom=\"10px\" margin-left=\"" + SUMMARY_MARGIN_LEFT + "px" + "\"" +
        " font-weight=\"bold\" font-size=\"" + SUMMARY_HEADER_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + getPrintableText(parentFoliosLabel) + "</fo:block>");
      
      if (tableOfContents != null) {
        tableOfContents.append(createTOCEntry(tocLevel,parentFoliosLabel)+"\n");
      }
      

      for (int i=0; i<folio.parentFolioObjs.length; i++) { 
        sb.append(getReportFOElementsDetail(folio.parentFolioObjs[i], tableOfContents, labels, tocLevel+1));
      }
    }
    // Related folios likewise, with the "Related Folios" fallback.
    if (folio.relatedFolioObjs.length > 0) {
      String relatedFoliosLabel = getLabel(labels, "related_lo_label");
      if (null==relatedFoliosLabel)
        relatedFoliosLabel="Related Folios";
      sb.append("<fo:block id=\""+nextId+++"\"" + " padding-top=\"10px\" padding-bottom=\"10px\" margin-left=\"" + SUMMARY_MARGIN_LEFT + "px" + "\"" +
        " font-weight=\"bold\" font-size=\"" + SUMMARY_HEADER_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + getPrintableText(relatedFoliosLabel) + "</fo:block>");

      if (tableOfContents != null) {
        tableOfContents.append(createTOCEntry(tocLevel,relatedFoliosLabel)+"\n");
      }
      

      for (int i=0; i<folio.relatedFolioObjs.length; i++) {       
        sb.append(getReportFOElementsDetail(folio.relatedFolioObjs[i], tableOfContents, labels, tocLevel+1));
      }
    }
    if (logger.isTraceEnabled())
      logger.traceExit(this, methodName);
        
    return sb.toString();
  }  
  
  /**
   * Writes note threads recursively. With parentId "0" it takes notes whose parent id is "0", null
   * or blank; at deeper levels it takes notes whose parent id equals the given id. Each selected
   * note is followed by its attached documents and then by its replies, found by calling this
   * method with the note's id. Every level scans the full notes array, keeping the newest-first
   * order set by the caller.
   */
  private void printNoteData (Note [] notes, Document[] documents, StringBuilder sb, String parentId) {
    // Only the top-level call closes the keep-together block opened by getReportFOElementsDetail,
    // and only once, after the first thread it writes.
    boolean firstElement = parentId.equals("0");
    for (int i=0;i<notes.length;i++) {
      String pid = notes[i].getParentId();
      if (parentId.equals(pid) || ((pid == null || pid.trim().length()<1) && parentId.equals("0"))) {
        // Replies are indented 5em and top-level notes 1em; replies at any depth use the same 5em
        // indent.
        sb.append(getNotesString(notes[i],!parentId.equals("0")));
        for (int j=0; j< documents.length; j++) {
          if (documents[j].getNoteId() != null && documents[j].getNoteId().equals(notes[i].getId())) {
            // Attached documents are indented 5em under a top-level note and 10em under a reply,
            // through getDocumentString's numTabs.
            sb.append(getDocumentString(documents[j],parentId.equals("0")?1:2));
          }
        }
        printNoteData(notes,documents,sb,notes[i].getId());
        
        if (firstElement) {
          sb.append("</fo:block>");
          firstElement = false;
        }
      }
    }

  }
  /**
   * Returns a keep-together block for one note: a bold header line with date, time, zone short
   * name, user and type, followed by the note text converted from HTML to FO.
   */
  private String getNotesString(Note note, boolean padSpace) {
    noteDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    noteTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String methodName = "getNotesString";
    String space = padSpace?"5em":"1em";
    StringBuffer sb = new StringBuffer();
    int offSet = 0;
    Calendar calendar = Calendar.getInstance();
    sb.append("<fo:block page-break-inside=\"avoid\">");

    // When the note has an offset, the display time is the timestamp minus that many minutes: a
    // 15:00 UTC timestamp with offset 300 becomes 10:00, which the GMT formatters print unchanged.
    // offSet is used only in the trace message.
    Date noteDate = new Date(note.timestamp);
    if (note.offSetInMinutes != null) {
      offSet = note.getOffSetInMinutes() / 60;
      calendar.setTimeInMillis(note.timestamp);
      calendar.add(Calendar.MINUTE, (-1 * note.getOffSetInMinutes()));
      noteDate = calendar.getTime();
      
      logger.trace(this, methodName, "timestamp: " + note.getTimestamp() + " offset: " + (-1 * offSet) + " noteDate: " + noteDate);
    }
    // The zone name comes from aTZ, which must be set; daylight naming is chosen when the note's
    // offset is below timeZoneOffset, for example 240 against 300, and standard naming when the
    // note has no offset.
    boolean isDaylightSavingTime = note.offSetInMinutes != null && note.getOffSetInMinutes() < timeZoneOffset;
    String tzShortName = aTZ.getDisplayName(isDaylightSavingTime,TimeZone.SHORT);
    String entryDate = noteDateFormat.format(noteDate) + " " + noteTimeFormat.format(noteDate)+" "+ tzShortName;
    
    String noteType = "";
    String noteTextStr = note.text;
    // The three br spellings are removed from the text rather than turned into breaks, so lines
    // separated only by them run together in the PDF.
    TextHelper th = new TextHelper();
    TextElement te = new TextElement();
    // strip <br> tags before parsing the markup
    String str = note.text.replaceAll("<br>", "");
    str = str.replaceAll("<br/>", "");
    str = str.replaceAll("<br />", "");
    // Parsing fills te with text runs and child elements; getFormattedText then builds FO from
    // that tree, passing text runs through getPrintableText, so the result is inserted below as
    // markup without further escaping.
    te = th.parseElements(str, te);
    str = th.getFormattedText(te,null);
    noteTextStr = str;
    if (null != note.type) {
      noteType = note.type;
    }
    // Header line: date, time and zone, user id and note type separated by " | "; an absent type
    // prints as empty.
    sb.append("<fo:block text-indent=\""+space+"\" margin-left=\"" + DEATIL_PROPERTY_MARGIN_LEFT + "px" + "\" space-before=\"5pt\" " + " space-after=\"5pt\" font-weight=\"bold\" font-size=\"" + PROPERTY_LABEL_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" +
    getPrintableText(entryDate) + " | " + getPrintableText(note.userId) + " | "+" "+getPrintableText(noteType) + "</fo:block>");
    sb.append("<fo:block text-indent=\""+space+"\" margin-left=\"" + DEATIL_PROPERTY_MARGIN_LEFT + "px" + "\" space-before=\"5pt\" space-after=\"5pt\"" +
    " font-size=\"" + PROPERTY_LABEL_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + noteTextStr + "</fo:block>");
    sb.append("</fo:block>");
    return sb.toString();
  }

  /**
   * Returns a keep-together block for one document: a bold date heading, a bold line with user id,
   * time and zone short name, and the file name. numTabs 0 gives a 1em indent and otherwise 5em
   * per step, so 2 gives 10em.
   */
  private String getDocumentString(Document document, int numTabs) {
    noteDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    noteTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String methodName = "getDocumentString";
    String space = "1em";
    String currentDateTitle = "";
    int offSet = 0;
    Calendar calendar = Calendar.getInstance();
    StringBuffer sb = new StringBuffer();
    sb.append("<fo:block page-break-inside=\"avoid\">");

    Date docDate = new Date(document.timestamp);
    if (numTabs > 0)
      space = Integer.toString(5*numTabs)+"em";
    // Same local-time shift as for notes: the offset in minutes is subtracted from the timestamp
    // before formatting in GMT.
    if (document.offSetInMinutes != null) {
      offSet = document.getOffSetInMinutes() / 60;
      calendar.setTimeInMillis(document.timestamp);
      calendar.add(Calendar.MINUTE, (-1 * document.getOffSetInMinutes()));
      docDate = calendar.getTime();
    
      logger.trace(this, methodName, "timestamp: " + document.getTimestamp() + " offset: " + (-1 * offSet) + " docDate: " + docDate);
    }
    String entryDate = noteDateFormat.format(docDate);
    // currentDateTitle starts empty in each call, so the date heading is written for every
    // document.
    if (!currentDateTitle.equals(entryDate)) {
      sb.append("<fo:block text-indent=\""+space+"\" margin-left=\"" + DETAIL_LOHEADER_MARGIN_LEFT + "px" + "\"" +
        " space-before=\"10pt\" space-after=\"5pt\" font-weight=\"bold\" font-size=\"" + DETAIL_LOHEADER_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + 
         getPrintableText(entryDate) + "</fo:block>");
      currentDateTitle = entryDate;
    }
    String entryTime = noteTimeFormat.format(docDate);
    
    // Daylight naming follows the same rule as for notes, comparing the document's offset with
    // timeZoneOffset.
    boolean isDaylightSavingTime = document.offSetInMinutes != null && document.getOffSetInMinutes() < timeZoneOffset;
    
    String tzShortName = aTZ.getDisplayName(isDaylightSavingTime,TimeZone.SHORT);
    
    entryTime = entryTime+" "+ tzShortName;
    // Names longer than 40 characters get a zero-width space (&#8203;) after every 20 characters
    // so FOP can wrap them. For 45 characters the loop emits 0-20 and 20-40, each followed by the
    // break, then the tail 40-45; at exactly 60 the tail is empty and the last break ends the
    // string. Chunking runs on the output of getPrintableText.
    String aFileName = getPrintableText(document.fileName);
    // insert zero-width spaces into long file names so they can wrap
    if (aFileName.length()>40){
      
      StringBuffer flesb = new StringBuffer();
      for (int i=20;i<=aFileName.length();i+=20) {
        flesb.append(aFileName.substring(i-20,i)).append("&#8203;");
      }
      flesb.append(aFileName.substring(aFileName.length()-(aFileName.length()%20),aFileName.length()));
      aFileName = flesb.toString();
    }
    sb.append("<fo:block text-indent=\""+space+"\" margin-left=\"" + DEATIL_PROPERTY_MARGIN_LEFT + "px" + "\" space-before=\"5pt\"" + " space-after=\"5pt\" font-weight=\"bold\" font-size=\"" + PROPERTY_LABEL_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" +
    getPrintableText(document.userId) + ": " + getPrintableText(entryTime.trim()) + "</fo:block>");
    sb.append("<fo:block text-indent=\""+space+"\" margin-left=\"" + DEATIL_PROPERTY_MARGIN_LEFT + "px" + "\" space-before=\"5pt\" space-after=\"5pt\"" +
    " font-size=\"" + PROPERTY_LABEL_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + aFileName + "</fo:block>");
    sb.append("</fo:block>");
    return sb.toString();
  }
  
  /**
   * Node of the parsed note HTML. text holds content still to parse, or a child's inner markup;
   * textParts and subElements interleave so that textParts[i] precedes subElements[i], and
   * parseElements appends the remaining text last, so textParts normally has one more entry than
   * subElements. tagElement is the tag name and tagArguments the raw attribute text after it; both
   * are null on the root.
   */
  private class TextElement {
    public String text;
    public ArrayList<TextElement> subElements = new ArrayList<TextElement>();
    public ArrayList<String> textParts = new ArrayList<String>();
    public String tagElement;
    public String tagArguments;
    
    /**
     * Debug dump of the node and, recursively, its children and text parts.
     */
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Text: ").append(text).append("\n");
      sb.append("Tag: ").append(tagElement).append("\n");
      sb.append("Arguments: ").append(tagArguments).append("\n");
      for (int i=0; i< subElements.size(); i++) {
        sb.append("**************************************************************************").append("\n");
        sb.append("SubElement: ").append(subElements.get(i).toString()).append("\n");
        sb.append("**************************************************************************").append("\n");
      }
      for (int i=0; i< textParts.size(); i++) {
        sb.append("**************************************************************************").append("\n");
        sb.append("TextPart: ").append(textParts.get(i)).append("\n");
        sb.append("**************************************************************************").append("\n");
      }
      return sb.toString();
    }
  }
  
  /**
   * Helper without fields that parses note HTML into TextElement trees and renders them as XSL-FO;
   * its formatters call one another recursively through getFormattedText.
   */
  private class TextHelper {
    /**
     * Returns the index in origstr of the end tag matching an opened element, allowing for a
     * nested element of the same name. If a start tag occurs before the first end tag, the search
     * repeats on the text after that end tag and adds the result: in "x<b>y</b></b>" with "<b" and
     * "</b>" the first end tag is at 5, the nested search finds 3 in "/b></b>", and 5+1+3 gives 9.
     * Returns -1 when no end tag exists; if the nested search finds none, the first end tag's
     * index is returned.
     */
    private int findEndTagPosition(String origstr, String startStr, String endStr) {
      int rsltCnt = -1;
      int nextStartCnt;
      
      int endCnt = origstr.indexOf(endStr);
      
      nextStartCnt = origstr.indexOf(startStr);
      while (nextStartCnt > -1 && nextStartCnt<endCnt) {
        rsltCnt = findEndTagPosition(origstr.substring(endCnt+1),startStr,endStr);
        endCnt +=1+rsltCnt;
        nextStartCnt = -1;
      }
      
      rsltCnt = endCnt;
      
      return rsltCnt;
    }
    
    /**
     * Splits text into textParts and child elements, one tag at a time from the first '<'. Given
     * "a<b>x</b>c" it records "a", adds a child b with text "x" that is parsed in turn, and ends
     * with the remaining "c". Self-closing tags become children with only a tag name. Parsing
     * stops at a '<' that does not form a recognised tag or whose end tag cannot be found, so the
     * rest, such as "1 < 2", stays plain text.
     */
    private TextElement parseElements(String text, TextElement te) {
      int cnt1, cnt2, endCnt;
      te.text=text;
      
      int startCnt = te.text.indexOf("<");
      while (startCnt > -1) {
        // cnt1 and cnt2 are the first space and first '>' after the '<'; when the space comes
        // first, str is reduced to "<name>" so attributes do not enter the end-tag search.
        cnt1 = te.text.substring(startCnt).indexOf(" ");
        cnt2 = te.text.substring(startCnt).indexOf(">");
        String str = ((cnt2>cnt1 && cnt1>=0)?(te.text.substring(startCnt,startCnt+cnt1)+">"):(te.text.substring(startCnt,startCnt+cnt2+1)));
        // Self-closing tags such as <img src="x"/>: the text before is saved, the tag is cut out,
        // and a child carrying just the tag name, here img, is added.
        if (cnt2 > -1 && te.text.substring(startCnt,startCnt+cnt2+1).endsWith("/>")) {
          
            te.textParts.add(te.text.substring(0,startCnt));
            te.text = te.text.substring(startCnt+cnt2+1);
                        
            TextElement subte = new TextElement();   
            subte.tagElement = str.indexOf(" ")>-1?str.substring(1,str.indexOf(" ")):(str.substring(1,str.length()-1));

            te.subElements.add(subte);   
            
            startCnt = te.text.indexOf("<");
        }
        else if (str.length()>2 && (cnt1>-1 || cnt2>-1)) {
          // The end tag is built by inserting '/' after '<', so "<td>" gives "</td>", and the
          // start marker passed for nesting is the tag without its closing '>'.
          String endstr =  str.substring(0,1)+"/"+str.substring(1);
          endCnt = findEndTagPosition(te.text.substring(startCnt+1),str.substring(0,str.length()-1),endstr);
          // An unclosed table, tbody, tr, td, div or span is closed by appending its end tag to
          // the remaining text and searching again; other unclosed tags end parsing.
          if (endCnt <= -1) {
            String partialStr = str.substring(1).trim().toLowerCase();
            if (partialStr.startsWith("table")
                || partialStr.startsWith("tbody")
                || partialStr.startsWith("tr")
                || partialStr.startsWith("td")
                || partialStr.startsWith("div")
                || partialStr.startsWith("span")) 
            {
              //try popping in end str
              te.text = te.text+endstr;
              endCnt = findEndTagPosition(te.text.substring(startCnt+1),str.substring(0,str.length()-1),endstr);
            }
          }
          if (endCnt > -1) {
            // endCnt is relative to the text after the '<', so the element ends at
            // startCnt+1+endCnt plus the end tag's length; subelement is the whole element and the
            // remaining text resumes right after it.
            String subelement = te.text.substring(startCnt,endCnt+startCnt+endstr.length()+1);
            te.textParts.add(te.text.substring(0,startCnt));
            te.text = te.text.substring(endCnt+startCnt+endstr.length()+1);
            
            cnt1 = subelement.indexOf(">");
            if (cnt1 > -1) {
              TextElement subte = new TextElement();
              // The child's text is the inner markup between the opening tag's '>' and the end
              // tag; tagArguments keeps everything after the first space up to the final '>'.
              subte.text = subelement.substring(cnt1+1,endCnt+1);
              str = subelement.substring(0,cnt1+1);
              cnt1 = str.indexOf(" ");
              if (cnt1> -1) {                
                subte.tagElement = str.substring(1,cnt1);
                subte.tagArguments = str.substring(cnt1+1,str.length()-1);
              }
              else {
                subte.tagElement = str.substring(1,str.length()-1);
              }

              te.subElements.add(subte);   
              
              // Children are parsed recursively, so nested markup becomes a full tree before any
              // formatting happens.
              subte = parseElements(subte.text,subte);
              
              startCnt = te.text.indexOf("<");
            }
            else
              startCnt = -1;
          }
          else
            startCnt = -1;
        }
        else
          startCnt = -1;

      }
      // The text left after the last recognised element, possibly empty, is added as the final
      // part.
      te.textParts.add(te.text);
      return te;
    }
    
    /**
     * Escapes the characters that would end a double- or single-quoted attribute before values
     * from the note HTML are written into FO attributes.
     */
    private String escapeAttributeValue(String value) {
      return value.replace("<", "&lt;").replace(">", "&gt;")
          .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    /**
     * Wraps already formatted content in an fo:inline carrying background colour, colour and font
     * family read from the element's raw arguments; the content is returned unchanged when none of
     * these is found.
     */
    private String formatBlockContents(String formattedStr, TextElement te) {
      String bcolor ="";
      String thecolor="";
      String theface="";
      String rsltStr = formattedStr;
      int cnt, cnt1;
      String blockArgs = te.tagArguments;
      
      if (blockArgs != null) {
        
        // 17 is the length of "background-color:"; the value runs to the next ';', so a
        // declaration without a trailing ';' is ignored.
        cnt=blockArgs.indexOf("background-color:");
        if (cnt > -1) {
          cnt1 = blockArgs.substring(cnt+17).indexOf(";");
          if (cnt1 > -1) {
            bcolor=" background-color=\""+escapeAttributeValue(blockArgs.substring(cnt+17,cnt+17+cnt1))+"\" ";
          }
        }
        // The character right after "color=" is taken as the quote and the value runs to its next
        // occurrence, so color="red" yields color="red" on the inline.
        cnt=blockArgs.indexOf("color=");
        if (cnt > -1) {
          cnt1 = blockArgs.substring(cnt+7).indexOf(blockArgs.substring(cnt+6,cnt+7));
          if (cnt1 > -1) {
            thecolor=" color=\""+escapeAttributeValue(blockArgs.substring(cnt+7,cnt+7+cnt1))+"\" ";
          }
        }
        cnt=blockArgs.indexOf("face=");
        if (cnt > -1) {
          cnt1 = blockArgs.substring(cnt+6).indexOf(blockArgs.substring(cnt+5,cnt+6));
          if (cnt1 > -1) {
            theface=" font-family=\""+escapeAttributeValue(blockArgs.substring(cnt+6,cnt+6+cnt1))+"\" ";
            // sans-serif is replaced before serif so it becomes Helvetica rather than sans-Times.
            theface = theface.replace("fantasy","Western").replace("sans-serif","Helvetica").replace("serif","Times");
          }
        }
        
        if (bcolor.length()>1 || thecolor.length()>1 || theface.length()>1) {
          rsltStr = "<fo:inline "+bcolor+thecolor+theface+">"+formattedStr+"</fo:inline>";
        }
      } 
      
      return rsltStr;
    }
    
    /**
     * Formats one node: a tagged node goes to the list, table or style formatter and then through
     * formatBlockContents; the untagged root interleaves its escaped text parts with its formatted
     * children and appends any children left over.
     */
    private String getFormattedText(TextElement te, String inStyle) {
      String rsltStr = "";
      String substr;
      ArrayList<String> replaceParts = new ArrayList<String>();
      
      if (te.tagElement != null) {
        //handle the block level elements
        String str = "";
        if (te.tagElement.equals("ol") || te.tagElement.equals("ul")
            || te.tagElement.equals("li")) {

          str += getListFormattedText(te,inStyle,te.tagElement,0);
        }
        else if (te.tagElement.equals("table")) {
          str += getTableFormattedText(te,inStyle);
        }
        else {
          str += getStyledFormattedText(te, inStyle);
        }
        rsltStr += formatBlockContents(str, te);
      }
      else {
        //parse out the sub elements first
        for (int i=0; te.subElements != null && i<te.subElements.size();i++) {
          substr = getFormattedText(te.subElements.get(i),inStyle);
          replaceParts.add(substr);
        }
        //put the text back together
        for (int i=0; i<te.textParts.size(); i++) {
          if (te.textParts.get(i).length()>0)
            rsltStr += getPrintableText(te.textParts.get(i));
          if (replaceParts.size() > i)
            rsltStr += replaceParts.get(i);
        }
        for (int i=te.textParts.size(); i<replaceParts.size(); i++) {
          rsltStr += replaceParts.get(i);
        }
      }
      
      return rsltStr;
    }
    
    /**
     * Builds fo:table-column elements from width attributes of col children. A table stops at its
     * first non-col child, while a colgroup passes over non-col children and keeps scanning.
     * Widths must be all percentages or all plain integers with none missing, or nothing is
     * written; each is then scaled to a share of the total: 30% and 20% give 60% and 40%, 100 and
     * 300 give 25% and 75%, with integer division, so three equal widths give 33% each.
     */
    private String getTableColumnWidthFormatStr(TextElement te, boolean isColGroup) {
      String str = "";
      String[] colvals;
      String colwidths="";
      String wstr = "width=";
      String nastr = "n/a";
      int cnt, cnt1;
      String achar;
      
      //get the column width info
      for (int i=0; i<te.subElements.size(); i++) {
        if (te.subElements.get(i).tagElement.equals("col")) {
          cnt = te.subElements.get(i).tagArguments.indexOf(wstr);
          if (cnt> -1) {
            // The character after "width=" is taken as the quote; a width without a closing quote
            // is recorded as n/a, which suppresses the column output.
            achar = te.subElements.get(i).tagArguments.substring(cnt+wstr.length(),cnt+wstr.length()+1);
            cnt1 = te.subElements.get(i).tagArguments.substring(cnt+wstr.length()+1).indexOf(achar);
            if (colwidths.length()>0) colwidths += ",";
            if (cnt1 > -1) {              
              colwidths += te.subElements.get(i).tagArguments.substring(cnt+wstr.length()+1,cnt+wstr.length()+1+cnt1);
            }
            else {
              colwidths += nastr;
            }
          }
          else {
            if (colwidths.length()>0) colwidths += ",";
            colwidths += nastr;
          }
        }
        else if (!isColGroup) {
          break;
        }
      }
      
      //process the column width info
      colvals=colwidths.split(",");
      // With no col children the list is a single empty entry, which parses as neither form, so no
      // columns are written.
      boolean isPercent = true;
      boolean isNumWidth = true;
      boolean isNa = false;
      int totalWidth = 0;
      int percentTotal = 0;
      for (int i=0; i< colvals.length;i++) {
        isPercent = isPercent && (colvals[i].indexOf("%")>-1);
        // Percent values are replaced by their number so the plain-integer check below accepts
        // them too; once any entry lacks '%', percentages are no longer accepted.
        if (isPercent) {
          cnt = colvals[i].indexOf("%");
          try {
            cnt = Integer.parseInt(colvals[i].substring(0,cnt).trim());
            percentTotal +=cnt;
            colvals[i] = Integer.toString(cnt);
          }
          catch (Exception e) {
            isPercent = false;
          }
        }
        if (isNumWidth) {
          try {
            totalWidth += Integer.parseInt(colvals[i].trim());
          }
          catch (Exception e) {
            isNumWidth = false;
          }
        }
        isNa= isNa || colvals[i].indexOf(nastr)>-1;
      }
      
      if (!(isPercent || isNumWidth) || isNa)
        return "";
      
      int totalnum = isPercent?percentTotal:totalWidth;
      
      for (int i=0; i< colvals.length;i++) {
        cnt = Integer.parseInt(colvals[i])*100/totalnum;
        str += " <fo:table-column column-number=\"{0}\" column-width=\"{1}%\" /> ".
        replace("{0}",Integer.toString(i+1)).replace("{1}",Integer.toString(cnt));
      }
      return str;
    }
    
    /**
     * Converts a table element and its descendants to FO table markup, dispatching on the tag
     * name; table, colgroup, tbody, tr and td are handled, and other tags yield an empty string.
     */
    private String getTableFormattedText(TextElement te, String inStyle) {
      String rsltStr = "";
      if (te.tagElement.equals("table")) {
        String str = " <fo:table table-layout=\"auto\" border-style=\"{0}\" border-width=\"{1}\" border-collapse=\"collapse\" " +
                        "border-color=\"#CCC\" empty-cells=\"show\" space-before=\"6pt\" space-after=\"6pt\" border-spacing=\"0pt\"> ";
        if (te.tagArguments == null)
          te.tagArguments = "";
        // Border style comes from searching the raw arguments for "dotted" or "dashed", defaulting
        // to solid.
        String bstyle = (te.tagArguments.indexOf("dotted")>-1)?"dotted":((te.tagArguments.indexOf("dashed")>-1)?"dashed":"solid");
        String bwidth = "1.5px";
        int cnt1;
        
        // The border width is the number between the last space and the first "px": style="border:
        // 2px dotted" gives border-width "2". Otherwise, including when that text does not parse,
        // it stays 1.5px.
        int cnt = te.tagArguments.indexOf("px");
        if (cnt > -1) {
          cnt1 = te.tagArguments.substring(0,cnt).lastIndexOf(" ");
          if (cnt1 >1 && cnt1<cnt) {
            try {
              cnt1 = Integer.parseInt(te.tagArguments.substring(cnt1+1,cnt));
              bwidth = Integer.toString(cnt1);
            }
            catch (Exception e) {;}
          }
        }
        
        rsltStr += str.replace("{0}",bstyle).replace("{1}", bwidth);
        
        rsltStr += getTableColumnWidthFormatStr(te, false);
        
        // col children were consumed for column widths above, so only the others are converted.
        for (int i=0; i< te.subElements.size(); i++) {
          if (!te.subElements.get(i).tagElement.equals("col")) {
            rsltStr += getTableFormattedText(te.subElements.get(i),inStyle);
          }
        }
        
        rsltStr += " </fo:table> ";
      }
      else if (te.tagElement.equals("colgroup")) {
        // A colgroup contributes its column definitions at its position inside the table.
        rsltStr += getTableColumnWidthFormatStr(te, true);
      }
      else if (te.tagElement.equals("tbody")) {  //table-body
        rsltStr += " <fo:table-body start-indent=\"0pt\" end-indent=\"0pt\" text-indent=\"0pt\" last-line-end-indent=\"0pt\" text-align=\"start\" text-align-last=\"relative\"> ";
        
        for (int i=0; i< te.subElements.size(); i++) {
          rsltStr += getTableFormattedText(te.subElements.get(i),inStyle);
        }
        
        rsltStr += " </fo:table-body> ";
      }
      else if (te.tagElement.equals("tr")) {
        // A row with any th child is wrapped in fo:table-header.
        boolean isHeader = false;
        for (int i=0; !isHeader && te.subElements != null && i<te.subElements.size(); i++) {
          isHeader = te.subElements.get(i).tagElement.equals("th");
        }
        if (isHeader) {
          rsltStr += " <fo:table-header start-indent=\"0pt\" end-indent=\"0pt\" text-indent=\"0pt\" last-line-end-indent=\"0pt\" text-align=\"start\" text-align-last=\"relative\"> ";
        }
        
        rsltStr += " <fo:table-row> ";
        for (int i=0; i< te.subElements.size(); i++) {
          rsltStr += getTableFormattedText(te.subElements.get(i),inStyle);
        }
        
        rsltStr += " </fo:table-row> ";
        
        if (isHeader) {
          rsltStr += " </fo:table-header>";
        }
      }
      else if (te.tagElement.equals("td")) {
        // A cell writes its text parts and formatted children alternately inside one block that
        // allows breaking within words.
        rsltStr += " <fo:table-cell padding-before.conditionality=\"retain\" border-style=\"solid\" border-width=\"1px\" border-color=\"#CCC\" padding=\"4px\"> <fo:block wrap-option=\"break-word\">";
        
        for (int i=0; i<te.textParts.size(); i++) {
          if (te.textParts.get(i).length()>0)
            rsltStr += getPrintableText(te.textParts.get(i));
          if (te.subElements.size() > i)
            rsltStr += getFormattedText(te.subElements.get(i),inStyle);
        }
        for (int i=te.textParts.size(); i < te.subElements.size(); i++) {
          rsltStr += getPrintableText(te.textParts.get(i));
        }
        rsltStr += " </fo:block> </fo:table-cell> ";
      }
      return rsltStr;
    }
    
    /**
     * Converts ul, ol and li elements. A list becomes an fo:list-block whose children are numbered
     * by position starting at 1; an item gets that number as its label under ol and "-" otherwise,
     * including an li formatted outside any list.
     */
    private String getListFormattedText(TextElement te, String inStyle, String parentTagElement, int listCnt) {
      String rsltStr = "";
      if (te.tagElement.equals("ul") || te.tagElement.equals("ol")) {
        rsltStr += "<fo:list-block provisional-label-separation=\"3pt\" provisional-distance-between-starts=\"14pt\">";
        for (int i=0; i< te.subElements.size(); i++) {
          rsltStr += getListFormattedText(te.subElements.get(i),inStyle,te.tagElement,i+1);
        }
        rsltStr += "</fo:list-block>";
      }
      else if (te.tagElement.equals("li")) {
        rsltStr += " <fo:list-item> <fo:list-item-label> <fo:block line-height=\"12pt\" font-size=\"10pt\" space-before.optimum=\"1.5pt\" space-after.optimum=\"1.5pt\" keep-together=\"always\">"+
                    (parentTagElement.equals("ol")?Integer.toString(listCnt):"-")+"</fo:block> </fo:list-item-label> <fo:list-item-body start-indent=\"body-start()\"><fo:block line-height=\"12pt\" space-before.optimum=\"1.5pt\" space-after.optimum=\"1.5pt\" keep-together=\"always\">";
        // Text parts and children alternate inside the item body, and remaining text parts follow.
        for (int i=0; i<te.subElements.size(); i++) {
          if (te.textParts.get(i).length() > 0) {
            rsltStr += getPrintableText(te.textParts.get(i));
          }
          rsltStr += getFormattedText(te.subElements.get(i), inStyle);
        }  
        for (int i=te.subElements.size(); i<te.textParts.size(); i++) {
          if (te.textParts.get(i).length() > 0) {
            rsltStr += getPrintableText(te.textParts.get(i));
          }
        }
        rsltStr += " </fo:block> </fo:list-item-body> </fo:list-item> ";
      }
      return rsltStr;
    }
    
    /**
     * Returns the value after parmNmeStr, delimited by the character that follows it: for
     * target="_self" with "target=" it returns _self. When the name or the closing delimiter is
     * missing, the input string itself comes back, which callers detect by comparing with the
     * input.
     */
    private String getParmValue(String str, String parmNmeStr) {
      String rsltStr = str;
      String achar;
      int cnt, endcnt;

      cnt = str.indexOf(parmNmeStr);
      if (cnt > -1) {
        achar = str.substring(cnt+parmNmeStr.length(),cnt+parmNmeStr.length()+1);
        endcnt = str.substring(cnt+parmNmeStr.length()+1).indexOf(achar);
        if (endcnt > -1) {
          rsltStr = str.substring(cnt+parmNmeStr.length()+1,cnt+parmNmeStr.length()+1+endcnt);
        }
      }
      return rsltStr;
    }
    
    /**
     * Formats an element by combining inherited style codes, comma separated in inStyle, with its
     * own, then wrapping each text part. Tag names other than a, q, div and span become codes, and
     * CSS in the arguments adds b, i, strike, u and one of tac, tal or tar: inStyle "b" on <i
     * style="text-align:center"> gives "b,i,tac". Children are formatted with the combined codes,
     * so styling passes down the tree. tagElement must be non-null.
     */
    private String getStyledFormattedText(TextElement te, String inStyle) {
      String rsltStr = "";
      String substr;
      ArrayList<String> replaceParts = new ArrayList<String>();
      String theStyle = inStyle==null?"":inStyle.trim();
      String str;
      
      //translate the style string info html into a style array
      if (te.tagElement != null && !te.tagElement.equals("a")) {
        if (te.tagElement.toLowerCase().equals("q")) {
          // A q element gets quote marks on its first and last text parts, only when it has at
          // least two parts.
          if (te.textParts.size() > 1) {
            te.textParts.set(0,"\""+te.textParts.get(0));
            te.textParts.set(te.textParts.size()-1,te.textParts.get(te.textParts.size()-1)+"\"");
          }
        }
        else if (!(te.tagElement.toLowerCase().equals("div") || te.tagElement.toLowerCase().equals("span")) ) {
          theStyle += (theStyle.length()>0?","+te.tagElement:te.tagElement);
        }
        if (te.tagArguments != null) {
          // Arguments are matched after removing spaces and lower-casing, so "Font-Weight: Bold"
          // is recognised.
          str = te.tagArguments.replace(" ","").toLowerCase();
          if (str.indexOf("font-weight:bold") > -1) {
            theStyle += ",b";
          }
          if (str.indexOf("font-style:italic") > -1) {
            theStyle += ",i";
          }
          if (str.indexOf("text-decoration:line-through") > -1) {
            theStyle += ",strike";
          }
          if (str.indexOf("text-decoration:underline") > -1) {
            theStyle += ",u";
          }
          if (str.indexOf("text-align:center") > -1) {
            theStyle += ",tac";
          }
          else if (str.indexOf("text-align:left") > -1) {
            theStyle += ",tal";
          }
          else if (str.indexOf("text-align:right") > -1) {
            theStyle += ",tar";
          }
        }
      }
      String[] styles = theStyle.split(",");
      
      //parse out the sub elements first
      for (int i=0; i<te.subElements.size();i++) {
        substr = getFormattedText(te.subElements.get(i),theStyle);
        replaceParts.add(substr);
      }
      
      List<String> lst = Arrays.asList(styles);
      //format the text parts now
      String foInlineStr = "";
      String foInlineEndStr = "</fo:inline>";
      // Links become fo:basic-link with the href as external destination, the value taken from the
      // space-stripped, lower-cased arguments. target="_self" gives show-destination "replace",
      // anything else "new". Without a quoted href value the text is written without a link.
      if (te.tagElement.equals("a")) {
        foInlineStr = " <fo:basic-link color=\"navy\" external-destination=\"{0}\" show-destination=\"{1}\" >";
        foInlineEndStr = " </fo:basic-link> ";
        str = te.tagArguments.replace(" ","").toLowerCase();
        int cnt = str.indexOf("target=");
        String atargetWindow = "new";
        if (cnt > -1) {
          String tdestStr = getParmValue(str, "target=");
          if (tdestStr.equals("_self"))
            atargetWindow = "replace";
        }
        
        cnt = str.indexOf("href=");
        if (cnt > -1) {
          String hrefStr = getParmValue(str,"href=");
          //only write a link when a quoted href value was found
          if (!str.equals(hrefStr))
            foInlineStr = foInlineStr.replace("{0}",escapeAttributeValue(hrefStr)).replace("{1}",atargetWindow);
          else {
            foInlineStr = "";
            foInlineEndStr = "";
          }
        }
        else
        {
          //no href, so no link is written
          foInlineStr = "";
          foInlineEndStr = "";
        }
      }
      else if (lst.size() > 0) {
        // b or strong give bold, i gives italic, and u with strike gives a combined decoration. An
        // alignment code, br or p turns the wrapper into an fo:block so alignment and line
        // breaking apply.
        foInlineStr = " <fo:inline";
        if (lst.indexOf("b") > -1 || lst.indexOf("strong") > -1) {
          foInlineStr += " font-weight=\"bold\"";
        }
        if (lst.indexOf("i") > -1) {
          foInlineStr += " font-style=\"italic\"";
        }
        if (lst.indexOf("u") > -1 && lst.indexOf("strike") > -1) {
          foInlineStr += " text-decoration=\"underline line-through\"";
        }
        else if (lst.indexOf("u") > -1) {
          foInlineStr += " text-decoration=\"underline\"";
        }
        else if (lst.indexOf("strike") > -1) {
          foInlineStr += " text-decoration=\"line-through\"";
        }

        if (lst.indexOf("tac") > -1 || lst.indexOf("tar") > -1 || lst.indexOf("tal") > -1
            || lst.indexOf("br") > -1 || lst.indexOf("p") > -1) {
          if (lst.indexOf("tac") > -1 ) {
            foInlineStr += " text-align=\"center\""; 
          }
          else if (lst.indexOf("tar") > -1 ) {
            foInlineStr += " text-align=\"end\"";
          }
          else if (lst.indexOf("tal") > -1 ) {
            foInlineStr += " text-align=\"start\"";
          }
          foInlineStr = foInlineStr.replace("fo:inline","fo:block");
          foInlineEndStr = foInlineEndStr.replace("fo:inline","fo:block");
        }
        
        foInlineStr += "> ";
        // A wrapper with no attributes is dropped so plain text is not wrapped. Codes can start
        // with an empty entry, such as ",b" from an empty inherited style, which matches nothing.
        if (foInlineStr.trim().equals("<fo:inline>")) {
          foInlineStr = "";
          foInlineEndStr = "";
        }
      }
      
      // Each non-empty text part is wrapped on its own, and the formatted child that follows it is
      // inserted unwrapped, as it carries its own styling.
      for (int i=0; i<te.textParts.size(); i++) {
        if (te.textParts.get(i).length()>0)
          rsltStr += foInlineStr+getPrintableText(te.textParts.get(i))+foInlineEndStr;
        if (replaceParts.size() > i)
          rsltStr += replaceParts.get(i);
      }
      for (int i=te.textParts.size(); i<replaceParts.size(); i++) {
        rsltStr += replaceParts.get(i);
      }
      
      return rsltStr;
    }

  }
  
  
}
