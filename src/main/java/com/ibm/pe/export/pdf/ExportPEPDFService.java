/*
 * Turns a JSON provider payload into PDF bytes by building XSL-FO markup and rendering it with
 * Apache FOP. getExportFile parses the JSON, getProviderFOElements builds the summary and detail
 * tables, and getPdfFile collects labels and passes everything to createExportPDF. That method
 * merges the FO markup into the skeleton XML, writes the result to a temp file, and rewrites the
 * XSL template so it pulls that file in through document(). It then runs the transform straight
 * into FOP's SAX handler, which writes the PDF temp file. getPdfFile reads the PDF into memory and
 * deletes it; createExportPDF deletes the FO content file in its finally block.
 */
package com.ibm.pe.export.pdf;

import com.ibm.fci.export.pdf.BaseExportPDFFileManager;
import com.ibm.fci.export.pdf.BaseExportPDFService;
import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.logger.ExportLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.pe.export.Contact;
import com.ibm.fci.pe.export.DetailValue;
import com.ibm.fci.pe.export.IPEExportService;
import com.ibm.fci.pe.export.ProviderContent;
import com.ibm.fci.rest.InternalServerErrorException;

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

import javax.servlet.ServletContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.codehaus.jackson.map.ObjectMapper;

public class ExportPEPDFService extends BaseExportPDFService implements IPEExportService {
  /**
   * Shared logger; every trace call below is guarded by isTraceEnabled so message building is
   * skipped when tracing is off.
   */
  private static final ISSLogger logger = ExportLogger.singleton();

  /**
   * Shared mapper taken from JSONUtils, used only to parse the request body into ProviderContent.
   */
  private ObjectMapper jsonMapper = JSONUtils.objectMapper;

  /**
   * Overrides the base hook; getExportFile also calls it directly, so each export gets a new
   * manager for this module's stylesheet files.
   */
  @Override
  protected BaseExportPDFFileManager getExportPDFFileManager(ServletContext servletContext)
      throws InternalServerErrorException, IOException {
    return new ExportPEPDFFileManager(servletContext);
  }

  /**
   * Entry point: parses the JSON string, builds the FO content and renders it. Jackson parse
   * errors surface as IOException, and the result is null if rendering reports failure.
   */
  public byte[] getExportFile(ServletContext context, String exportContentStr)
      throws InternalServerErrorException, IOException {
    BaseExportPDFFileManager efm = getExportPDFFileManager(context);
    ProviderContent exportContent = jsonMapper.readValue(exportContentStr, ProviderContent.class);
    return getPdfFile(efm, exportContent);
  }

  /**
   * Returns the rendered PDF as bytes, or null when createExportPDF returns false; the temp PDF
   * never outlives this call on the paths below.
   */
  private byte[] getPdfFile(BaseExportPDFFileManager efm, ProviderContent exportContent)
      throws InternalServerErrorException, IOException {
    String methodName = "getPdfFile";
    if (logger.isTraceEnabled())
      logger.traceEntry(this, methodName);

    String tableOfContentsLabel = null;

    File pdfFile = BaseExportPDFFileManager.createTempFile("export", "pdf");

    String tocStart =
        "\n<fo:block space-after=\"5pt\" font-size=\"16pt\" font-weight=\"bold\">" + tableOfContentsLabel
            + "</fo:block>\n<fo:block font-size=\"12pt\" margin-left=\"15px\" margin-right=\"30px\">\n";
    StringBuilder tableOfContents = new StringBuilder(tocStart);

    if (tableOfContentsLabel == null || tableOfContentsLabel.length() == 0) {
      tableOfContents = null;
    }

    // The whole report body comes back as FO markup strings that replace the content placeholder
    // in the skeleton.
    ArrayList<String> reportFOElements = getProviderFOElements(exportContent);

    String reportTitle = "";

    if (exportContent.title != null) {
      reportTitle = exportContent.title;
    }

    // Labels are looked up by key and may be null; a null timestamp also suppresses the user and
    // page-number lines in the skeleton.
    String timestamp = getLabel(exportContent.getLabels(), "timestamp");

    String user = getLabel(exportContent.getLabels(), "user_commonName");

    String pageNumberLabel = getLabel(exportContent.getLabels(), "page_number_label");

    // With no label, the footer reads like "- 3 / 12 -": the current page number, then a citation
    // of the page holding the element with id last_page.
    if (null == pageNumberLabel) {
      pageNumberLabel = "- <fo:page-number/> / <fo:page-number-citation ref-id=\"last_page\"/> -";
    } else {
      // A supplied label goes through pageNumberLabelMarkup and is later inserted without
      // escaping, since it carries FO elements.
      pageNumberLabel = pageNumberLabelMarkup(pageNumberLabel);
    }

    // createExportPDF either returns true or throws InternalServerErrorException, so this finally
    // is what removes a partial PDF when an exception passes through.
    boolean success = false;
    try {
      success = createExportPDF(efm, pdfFile, reportTitle, reportFOElements, tableOfContents, timestamp, user,
          pageNumberLabel);
    } finally {
      if (!success) {
        pdfFile.delete();
      }
    }

    byte[] fileBytes = null;

    if (success) {
      if (logger.isTraceEnabled())
        logger.trace(this, methodName, "PDF file creation successful.");

      // The bytes are read before the file is deleted, so the caller only ever holds the in-memory
      // copy.
      fileBytes = FileUtils.readFileToByteArray(pdfFile);
      pdfFile.delete();
    } else {
      if (logger.isTraceEnabled())
        logger.trace(this, methodName, "PDF file creation unsuccessful.");
    }

    if (logger.isTraceEnabled())
      logger.traceExit(this, methodName);

    return fileBytes;
  }

  /**
   * Renders in four steps: fill the skeleton, write the FO file, rewrite the template to reference
   * it, then transform into FOP. It returns true only after the transform completes, and any
   * failure is rethrown rather than returned as false.
   */
  private boolean createExportPDF(BaseExportPDFFileManager efm, File pdfFile, String reportTitle,
      ArrayList<String> reportFOElements, StringBuilder tableOfContents, String timestamp, String user,
      String pageNumberLabel) throws InternalServerErrorException, IOException {
    String methodName = "createExportPDF";
    if (logger.isTraceEnabled())
      logger.traceEntry(this, "createExportPDF");
    FileOutputStream output = null;
    StringReader contentStringReader = null;
    boolean success = false;
    InputStream in = null;
    BufferedReader skeletonReader = null;
    BufferedReader templateReader = null;
    File foContent = null;

    try {
      // Step 1 - Read in the PDF Skeleton XML file and create a file that contains the PDF XSL-FO tags for the
      // entire report
      FileInputStream skeleton = new FileInputStream(efm.getCaseExportSkeletonFile());
      // Skeleton lines are accumulated here; capacity is only a starting size and grows as needed.
      StringBuilder skeletonSb = new StringBuilder(2000);

      skeletonReader = new BufferedReader(new InputStreamReader(skeleton));
      String line = skeletonReader.readLine();

      // Each skeleton line is either copied as is or replaced entirely. readLine strips line
      // terminators and none are added back, so the output is one long string. Tests run in order,
      // so a line holding two placeholders is handled only by the first match.
      while (line != null) {
        if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING)) {
          // The content placeholder line is replaced by every FO element, in list order.
          for (String reportFOElement : reportFOElements) {
            skeletonSb.append(reportFOElement);
          }
        } else if (line.contains(REPORT_TITLE_PLACEHOLDER_STRING)) {
          // The title is escaped because it is inserted as text; for example "A&B" becomes
          // "A&amp;B".
          skeletonSb.append(escapeXml(reportTitle));
        } else if (line.contains(TABLE_OF_CONTENTS_PLACEHOLDER_STRING)) {
          // the table of contents placeholder line is dropped
        } else if (line.contains(REPORT_TIMESTAMP_STRING)) {
          if (timestamp != null) {
            skeletonSb.append(escapeXml(timestamp));
          }
        } else if (line.contains(REPORT_USER_STRING)) {
          // The user line needs both values: with a user but a null timestamp, the line is dropped
          // and nothing is emitted.
          if ((user != null) && (timestamp != null)) {
            skeletonSb.append(escapeXml(user));
          }
        } else if (line.contains(REPORT_PAGE_NUMBER_STRING)) {
          if ((pageNumberLabel != null) && (timestamp != null)) {
            // Appended unescaped on purpose, because the label holds fo:page-number markup that
            // FOP must interpret.
            skeletonSb.append(pageNumberLabel);
          }
        } else {
          skeletonSb.append(line);
        }
        line = skeletonReader.readLine();
      }

      // Written as UTF-8 to a temp file so that the template can load it by file path in step 2.
      foContent = BaseExportPDFFileManager.createTempFile("foContent", ".xml");
      FileOutputStream fos = new FileOutputStream(foContent);
      fos.write(skeletonSb.toString().getBytes("UTF-8"));
      fos.flush();
      fos.close();
      // Step 2 - Read in the PDF template file but in the location where the report fo objects should
      // go add a copy of tag that points to the report file created above
      in = new FileInputStream(efm.getCaseExportTemplateFile());

      StringBuilder templateSb = new StringBuilder(2000);
      templateReader = new BufferedReader(new InputStreamReader(in));
      line = templateReader.readLine();
      while (line != null) {
        if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING)) {
          // The placeholder line becomes an xsl:copy-of whose document() argument is the canonical
          // path of the FO file, so the transform copies the whole filled skeleton into its
          // output.
          templateSb.append("<xsl:copy-of select=\"document('" + foContent.getCanonicalPath() + "')\"/>");
        } else {
          templateSb.append(line);
        }
        line = templateReader.readLine();
      }

      // The rewritten template becomes the in-memory XSL source for the transformer.
      ByteArrayInputStream xsl = new ByteArrayInputStream(templateSb.toString().getBytes());

      // Step 3 - Setup the input, output for the fop and setup the other parameters
      output = new FileOutputStream(pdfFile);
      // The image cache is cleared and the manager's FOP config applied before the user agent is
      // created, so the agent and Fop below are built with this export's settings.
      fopFactory.getImageManager().getCache().clearCache();
      fopFactory.setUserConfig(efm.getFopConfigFile());
      FOUserAgent userAgent = fopFactory.newFOUserAgent();
      // The title is also set on the user agent, which FOP uses for the PDF's document title
      // metadata.
      userAgent.setTitle(reportTitle);
      Fop fop = fopFactory.newFop("application/pdf", userAgent, output);
      Source xsltSrc = new StreamSource(xsl);
      String contentStr = "<root/>";// A place holder value as we read the content from xml file defined above

      // report_title and font_family become stylesheet parameters the template can read; the font
      // is fixed to Times.
      Transformer transformer = getTransformerFactory().newTransformer(xsltSrc);
      transformer.setParameter("report_title", reportTitle);
      transformer.setParameter("font_family", "Times");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // SAXResult feeds the transformer's output events directly into FOP, which writes PDF bytes
      // to the output stream as the transform runs.
      Result res = new SAXResult(fop.getDefaultHandler());
      contentStringReader = new StringReader(contentStr);
      // Step 4 - Transform the input into the desired output
      transformer.transform(new StreamSource(contentStringReader), res);
      // Reached only after transform returns without throwing.
      success = true;
    } catch (Exception e) {
      logger.exception(this, "createExportPDF", e);
      success = false;
      throw new InternalServerErrorException(e);
    } finally {
      // Each resource is closed in its own try so that a failure closing one does not skip the
      // rest or hide the original exception.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          logger.exception(this, "createExportPDF", e);
        }
      }
      if (skeletonReader != null) {
        try {
          skeletonReader.close();
        } catch (IOException e) {
          logger.exception(this, "createExportPDF", e);
        }
      }
      if (templateReader != null) {
        try {
          templateReader.close();
        } catch (IOException e) {
          logger.exception(this, "createExportPDF", e);
        }
      }
      // The PDF stream is flushed and closed here so the file is complete before getPdfFile reads
      // it.
      try {
        if (output != null) {
          output.flush();
          output.close();
        }
      } catch (IOException e) {
        logger.exception(this, "createExportPDF", e);
      }
      if (contentStringReader != null)
        contentStringReader.close();
      try {
        // Runs only if step 1 got as far as creating the FO file. Errors from the delete and the
        // manager cleanup are swallowed so they cannot replace the result or the exception already
        // in flight.
        if (foContent != null) {
          foContent.delete();
          efm.cleanUpResources();
        }
      } catch (Exception e) {
        // just eat it
      }
    }
    if (logger.isTraceEnabled())
      logger.traceExit(this, "createExportPDF");
    return success;
  }

  /**
   * Builds a one-element list holding a summary block and a detail block. The outer summary table
   * uses a 10% column for score and severity and a 90% column for the provider details.
   */
  private ArrayList<String> getProviderFOElements(ProviderContent providerContent) {
    String methodName = "getProviderFOElements";
    if (logger.isTraceEnabled())
      logger.traceEntry(this, methodName);

    ArrayList<String> reportFOElements = new ArrayList<String>();

    StringBuilder sb;
    // Create summary section
    sb = new StringBuilder();
    sb.append("<fo:block>");
    sb.append("<fo:table margin-left=\"15px\" margin-right=\"15px\" margin-top=\"20px\">");
    sb.append("<fo:table-column column-width=\"10%\"/>");
    sb.append("<fo:table-column column-width=\"90%\"/>");
    sb.append("<fo:table-body>");
    sb.append("<fo:table-row>");
    // The provider name spans both outer columns as a centered heading row.
    sb.append("<fo:table-cell number-columns-spanned=\"2\"><fo:block text-align=\"center\" margin-bottom=\"10px\" font-weight=\"bold\" font-size=\"14pt\">"
        + escapeXml(providerContent.summary.name) + "</fo:block></fo:table-cell>");
    sb.append("</fo:table-row>");
    sb.append("<fo:table-row>");
    sb.append("<fo:table-cell>");
    sb.append("<fo:table>");
    sb.append("<fo:table-body>");
    sb.append("<fo:table-row>");
    sb.append("<fo:table-cell>");
    sb.append("<fo:block text-align=\"left\" font-size=\"15pt\">" + escapeXml(providerContent.summary.score) + "</fo:block>");
    sb.append("<fo:block text-align=\"left\" font-size=\"8pt\">" + escapeXml(providerContent.summary.severity) + "</fo:block>");
    sb.append("</fo:table-cell>");
    sb.append("</fo:table-row>");
    sb.append("</fo:table-body>");
    sb.append("</fo:table>");
    sb.append("</fo:table-cell>");
    sb.append("<fo:table-cell>");
    sb.append("<fo:table>");
    sb.append("<fo:table-column column-width=\"10%\"/>");
    sb.append("<fo:table-column column-width=\"20%\"/>");
    sb.append("<fo:table-column column-width=\"17%\"/>");
    sb.append("<fo:table-column column-width=\"17%\"/>");
    sb.append("<fo:table-column column-width=\"17%\"/>");
    sb.append("<fo:table-column column-width=\"17%\"/>");
    sb.append("<fo:table-body>");
    sb.append("<fo:table-row>");
    // Only the first alias is shown, and its cell is added only when at least one alias exists.
    if (providerContent.summary.alias.length > 0) {
      sb.append("<fo:table-cell>");
      sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">"
          + escapeXml(providerContent.summary.alias[0].type) + "</fo:block>");
      sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + escapeXml(providerContent.summary.alias[0].name)
          + "</fo:block>");
      sb.append("</fo:table-cell>");
    }
    // Only the first address is shown; city, state and code are joined with ", " on a single line.
    if (providerContent.summary.addresses.length > 0) {
      sb.append("<fo:table-cell>");
      sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">Address</fo:block>");
      sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">"
          + escapeXml(providerContent.summary.addresses[0].line1) + "</fo:block>");
      sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">"
          + escapeXml(providerContent.summary.addresses[0].line2) + "</fo:block>");
      sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">"
          + escapeXml(providerContent.summary.addresses[0].city) + ", " + escapeXml(providerContent.summary.addresses[0].state)
          + ", " + escapeXml(providerContent.summary.addresses[0].code) + "</fo:block>");
      sb.append("</fo:table-cell>");
    }
    // Each contact adds one cell. The inner table declares six columns (10%, 20%, then four of
    // 17%, 98% in total), so an alias, an address and four contacts fill it.
    if (providerContent.summary.contacts != null) {
      for (Contact contact : providerContent.summary.contacts) {
        sb.append("<fo:table-cell>");
        sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">" + escapeXml(contact.type) + "</fo:block>");
        sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + escapeXml(contact.contact) + "</fo:block>");
        sb.append("</fo:table-cell>");
      }
    }

    sb.append("</fo:table-row>");
    sb.append("<fo:table-row>");
    // Reasons get their own row spanning all six inner columns, under an italic caption.
    sb.append("<fo:table-cell number-columns-spanned=\"6\">");
    sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">Reasons</fo:block>");
    sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">"
        + escapeXml(providerContent.summary.reasons) + "</fo:block>");
    sb.append("</fo:table-cell>");
    sb.append("</fo:table-row>");
    sb.append("</fo:table-body>");
    sb.append("</fo:table>");
    sb.append("</fo:table-cell>");
    sb.append("</fo:table-row>");
    sb.append("</fo:table-body>");

    sb.append("</fo:table>");
    sb.append("</fo:block>");
    // The detail block is a second table with fixed pixel widths of 200, 100, 100, 50, 50 and 50.
    sb.append("<fo:block>");
    sb.append("<fo:table margin-left=\"15px\" margin-right=\"15px\" margin-top=\"20px\">");
    sb.append("<fo:table-column column-width=\"200px\"/>");
    sb.append("<fo:table-column column-width=\"100px\"/>");
    sb.append("<fo:table-column column-width=\"100px\"/>");
    sb.append("<fo:table-column column-width=\"50px\"/>");
    sb.append("<fo:table-column column-width=\"50px\"/>");
    sb.append("<fo:table-column column-width=\"50px\"/>");
    // The column titles sit in fo:table-header, which XSL-FO repeats at each page break by
    // default.
    sb.append("<fo:table-header>");
    sb.append("<fo:table-row>");
    sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Measure</fo:block></fo:table-cell>");
    sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Dimension</fo:block></fo:table-cell>");
    sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Group</fo:block></fo:table-cell>");
    sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Value</fo:block></fo:table-cell>");
    sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Count</fo:block></fo:table-cell>");
    sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Mean</fo:block></fo:table-cell>");
    sb.append("</fo:table-row>");
    sb.append("</fo:table-header>");
    sb.append("<fo:table-body>");
    // One row per detail value, with each field escaped and rendered at 8pt.
    for (DetailValue value : providerContent.detailValues) {
      sb.append("<fo:table-row>");
      sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.measure) + "</fo:block></fo:table-cell>");
      sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.dimension) + "</fo:block></fo:table-cell>");
      sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.group) + "</fo:block></fo:table-cell>");
      sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.value) + "</fo:block></fo:table-cell>");
      sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.valueCount) + "</fo:block></fo:table-cell>");
      sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.valueMean) + "</fo:block></fo:table-cell>");
      sb.append("</fo:table-row>");
    }
    sb.append("</fo:table-body>");
    sb.append("</fo:table>");
    sb.append("</fo:block>");

    // All markup goes into a single string, so the skeleton's content placeholder receives exactly
    // one element.
    reportFOElements.add(sb.toString());

    return reportFOElements;
  }

  /**
   * Escapes the five XML special characters so that arbitrary values can sit in FO text. Null
   * becomes the empty string and other objects go through String.valueOf; for example "a<b & 'c'"
   * becomes "a&lt;b &amp; &apos;c&apos;".
   */
  private static String escapeXml(Object value) {
    String s = value == null ? "" : String.valueOf(value);
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
