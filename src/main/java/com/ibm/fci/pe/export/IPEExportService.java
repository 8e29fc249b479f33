package com.ibm.fci.pe.export;

import javax.servlet.ServletContext;

public interface IPEExportService {
	/**
	 * Builds the export of a provider from the given JSON text (a ProviderContent) and returns the
	 * file bytes.
	 */
	public byte[] getExportFile(ServletContext context, String exportContent) throws Exception;
}
