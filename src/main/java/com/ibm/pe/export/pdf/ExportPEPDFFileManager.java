/*
 * Binds the base PDF file manager to this module's XSL template and skeleton XML, both given as
 * paths under the web application's WEB-INF/stylesheets directory.
 */
package com.ibm.pe.export.pdf;

import com.ibm.fci.export.pdf.BaseExportPDFFileManager;
import com.ibm.fci.rest.InternalServerErrorException;

import java.io.IOException;

import javax.servlet.ServletContext;

public class ExportPEPDFFileManager extends BaseExportPDFFileManager {

  public ExportPEPDFFileManager(ServletContext context) throws InternalServerErrorException, IOException {
    super(context, "/WEB-INF/stylesheets/MPFExportTemplate.xsl", "/WEB-INF/stylesheets/MPFExportSkeleton.xml");
  }
}
