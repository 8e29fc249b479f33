package com.ibm.fci.export;

import javax.servlet.ServletContext;

public interface IFolioExportService {
	/**
	 * Same contract as IExportService, but the content arrives as an ExportContent object instead
	 * of JSON text.
	 */
	public byte[] getExportFile(ServletContext context, ExportContent exportContent) throws Exception;
}
