package com.ibm.fci.export.pdf;

import com.ibm.fci.rest.InternalServerErrorException;

import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * Creates the temporary files needed by PDF exports.
 *
 */
public class ExportPDFFileManager extends BaseExportPDFFileManager
{
	/**
	 * Creates the temporary PDF export files.
	 * @param servletContext
	 * @throws InternalServerErrorException If one of the resource files can't be found.
	 * @throws IOException If the temp file can't be written to.
	 */
	public ExportPDFFileManager(ServletContext servletContext) throws InternalServerErrorException, IOException
	{
		super(servletContext, "/WEB-INF/stylesheets/CaseExportTemplate.xsl", "/WEB-INF/stylesheets/CaseExportSkeleton.xml");
	}
}
