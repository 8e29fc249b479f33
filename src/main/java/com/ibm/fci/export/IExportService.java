package com.ibm.fci.export;

import javax.servlet.ServletContext;

public interface IExportService {
	/**
	 * Builds an export from the given JSON text and returns the file bytes. Any failure surfaces as
	 * a checked Exception.
	 */
	public byte[] getExportFile(ServletContext context, String exportContentStr) throws Exception;
}
