/*
 * Produces CSV by running the request JSON through FopProcessor with the template given by
 * setTemplateFileName, which must be called first or the empty default name is used. Errors are
 * printed and return an empty array.
 */
package com.ibm.fci.export.csv;

import com.ibm.fci.export.fop.FopProcessor;

public class ExportCSVTemplateService {

	private String templateFileName = "";

	public byte[] getExportFile(String exportContentStr) {
		return getCSVData(exportContentStr);
	}

	public String getTemplateFileName() {
		return templateFileName;
	}

	public void setTemplateFileName(String templateFileName) {
		this.templateFileName = templateFileName;
	}

	/*
	 * We will get JSON and process it through Fop to get a CSV file.
	 */
	private byte[] getCSVData(String exportContentStr) {

		String rslt = null;
		String arrayEndStr = "{cfmType=\"arrayEnd\"}";

		try {
			FopProcessor fp = new FopProcessor();
			rslt = fp.generateFopFile(exportContentStr, templateFileName, false);
			
			// Removes every arrayEnd marker, then trims the text.
			for (int cnt = rslt.indexOf(arrayEndStr); cnt > -1; cnt = rslt
					.indexOf(arrayEndStr)) {
				rslt = rslt.substring(0, cnt)
						+ rslt.substring(cnt + arrayEndStr.length(), rslt.length());
			}
			rslt = rslt.trim();

		} catch (Exception e1) {
			System.out.println("FopProcessor error: " + e1.toString());
		}

		return rslt != null ? rslt.getBytes() : new byte[0];
	}

	
}
