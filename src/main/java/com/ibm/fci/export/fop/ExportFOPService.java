/*
 * Produces PDF bytes from an export JSON string using Apache FOP. getExportFile gets a file
 * manager and calls getPdfFile. getPdfFile sets saveMetaData from the pdf entry of the configured
 * export types, reads the report title and client time zone offset, and calls createExportPDF.
 * That method writes FO content from getFopData to a temporary XML file and injects a reference to
 * it into the case export XSL template. It then runs the transformation into FOP, writing a
 * temporary PDF that getPdfFile reads back and deletes. templateFileName and outputType should be
 * set before getExportFile, because getFopData reads them.
 */
package com.ibm.fci.export.fop;

import com.ibm.fci.export.IExportService;
import com.ibm.fci.export.pdf.BaseExportPDFFileManager;
import com.ibm.fci.export.pdf.BaseExportPDFService;
import com.ibm.fci.export.pdf.ExportPDFFileManager;
import com.ibm.fci.export.pdf.SysoutEventListener;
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

import javax.servlet.ServletContext;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

//
// This service supports the export of a case as a PDF.
//
public class ExportFOPService extends BaseExportPDFService implements IExportService {

	private static final ISSLogger logger = ExportLogger.singleton();
	final String SYSPROPS_EXPORT_TYPES = "CF.UI.ExportTypes";
	final String ATTR_FILE_TYPE = "fileType";
	/**
	 * Used only when the CF.UI.ExportTypes system property yields an empty array; its pdf entry
	 * has no saveMetaData, so the default leaves saving off.
	 */
	final String DEFAULT_EXPORT_TYPES = "[{fileType: \"pdf\",className: \"com.ibm.fci.export.pdf.ExportPDFService\"},{fileType: \"csv\",className: \"com.ibm.fci.export.csv.ExportCSVService\"}]";
	/**
	 * When true, the generated FO XML temp file is kept after rendering, and the flag is also
	 * passed to FopProcessor.generateFopFile. It is set on each getPdfFile call from the first pdf
	 * entry, and keeps its earlier value if no entry has fileType pdf.
	 */
	private boolean saveMetaData=false;
	/**
	 * Passed to FopProcessor.generateFopFile as the template name.
	 */
	private String templateFileName="";
	/**
	 * Written into the export JSON as outputType before FO generation.
	 */
	private String outputType="print";
	
	@Override
	protected BaseExportPDFFileManager getExportPDFFileManager(ServletContext servletContext) 
    		throws InternalServerErrorException, IOException {
		return new ExportPDFFileManager(servletContext);
	}
    
	public byte[] getExportFile(ServletContext servletContext, String exportContentStr) 
    		throws InternalServerErrorException, IOException{
        BaseExportPDFFileManager efm = getExportPDFFileManager(servletContext);
        return getPdfFile(efm, exportContentStr, servletContext);
    }
    
    private byte[] getPdfFile(final BaseExportPDFFileManager efm, final String iexportContentStr, 
    		final ServletContext servletContext) throws InternalServerErrorException, IOException {
    	final String methodName = "getPdfFile";
    	String exportContentStr=null;
    	
    	int offset;
        if (logger.isTraceEnabled()) {
            logger.traceEntry(this, methodName);
        }

        // Get export metadata, empty if not configured
        final JSONArray exportTypes = SyspropDataService.singleton().getAsJsonArray(SYSPROPS_EXPORT_TYPES);
        JSONArray exportArray;
        if (exportTypes.isEmpty()) {
            exportArray= JSONArray.parse(DEFAULT_EXPORT_TYPES);
        } else {
        	exportArray=exportTypes;
        }
        exportContentStr=iexportContentStr;
        for (Object obj : exportArray) {
    		JSONObject jo = (JSONObject) obj;
    		final String anExportType=(String) jo.get(ATTR_FILE_TYPE);
    		if (anExportType.equals("pdf")) {
    			// Any saveMetaData value other than "true", case ignored, turns saving off.
    			saveMetaData=(jo.get("saveMetaData")!=null?(new Boolean(jo.get("saveMetaData").toString())).booleanValue():false);
    			break;
    		}
        }
        final File pdfFile = BaseExportPDFFileManager.createTempFile("export", "pdf");

        final String reportTitle = FopI18nString.singleton().getFopContent("","group=Export,key=document_title");
        // Defaults to -1 when the clientOffset attribute is absent or not an integer. getFopData
        // sets the time zone variable only for values of 0 or more, e.g. "300" is passed on but
        // "-60" is not.
        offset=-1;
        try {
        	offset = Integer.parseInt(servletContext.getAttribute("clientOffset").toString());
        }catch (Exception e1) {
        }
        boolean success = false;
        try {
            success = createExportPDF(efm, pdfFile, exportContentStr, reportTitle, this.templateFileName, offset);
        } finally {
            if (!success) {
                pdfFile.delete();
            }
        }
        byte[] fileBytes = null;
        
        // createExportPDF either returns true or throws, so in practice only the success branch is
        // reached.
        if (success) {
            if (logger.isTraceEnabled()) {
                logger.trace(this, methodName, "PDF file creation successful.");
            }
            fileBytes = FileUtils.readFileToByteArray(pdfFile);
            pdfFile.delete();
        }
        else {
            if (logger.isTraceEnabled()) {
                logger.trace(this, methodName, "PDF file creation unsuccessful.");
            }
        }
        if (logger.isTraceEnabled()) {
            logger.traceExit(this, methodName);
        }
        return fileBytes;
    }
    
    /**
     * Renders exportContentStr into pdfFile and returns true. Otherwise it throws
     * InternalServerErrorException wrapping the failure, including a null result from getFopData.
     * Every stream it opens is closed in the finally block.
     */
    private boolean createExportPDF(BaseExportPDFFileManager efm, File pdfFile,
    		String exportContentStr, String reportTitle, String templateFileName, int clientoffset)
        throws InternalServerErrorException, IOException {

        final String methodName = "createExportPDF";
    	if (logger.isTraceEnabled()) {
    		logger.traceEntry(this, "createExportPDF");
    	}
        FileOutputStream output = null;
        StringReader contentStringReader = null;

        boolean success = false;
        InputStream in = null;
        BufferedReader skeletonReader = null;
        BufferedReader templateReader = null;
		File foContent = null;
		FileOutputStream fos = null;

		try {
			foContent = BaseExportPDFFileManager.createTempFile("foContent", ".xml");
			fos = new FileOutputStream(foContent);
			// The FO content must be written and closed before the transformation, because the
			// template loads it from disk through XSLT document(); getBytes and the template
			// reader both use the platform default charset.
			fos.write(getFopData(exportContentStr, templateFileName, clientoffset).getBytes());
			fos.flush();
			fos.close();
			in = new FileInputStream(efm.getCaseExportTemplateFile());
			
			StringBuilder templateSb = new StringBuilder();
			templateReader = new BufferedReader(new InputStreamReader(in));
 
			// replace the placeholder line with a reference to the generated FO content
			String line;
			// Lines are joined without line breaks, and the whole line containing the placeholder
			// is replaced, so any other text on that line is lost.
			while ((line = templateReader.readLine()) != null) {
				if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING)) {
					// The canonical path of the temp file goes inside document(), so the template
					// copies the generated FO tree in place.
					templateSb.append("<xsl:copy-of select=\"document('" + foContent.getCanonicalPath() + "')\"/>");
				} else {
					templateSb.append(line);
				}
			}

			ByteArrayInputStream xsl = new ByteArrayInputStream(templateSb.toString().getBytes());

			output = new FileOutputStream(pdfFile);
            // Each render clears the factory's image cache and applies the configuration file from
            // the file manager before creating the user agent.
            fopFactory.getImageManager().getCache().clearCache();
            fopFactory.setUserConfig(efm.getFopConfigFile());

            FOUserAgent userAgent = fopFactory.newFOUserAgent();
            userAgent.setTitle(reportTitle);
            userAgent.getEventBroadcaster().addEventListener(new SysoutEventListener());
            Fop fop = fopFactory.newFop("application/pdf", userAgent, output);

            Source xsltSrc = new StreamSource(xsl); 
			// The transformation input is only a dummy root element; all report content comes from
			// the template and its document() reference.
			String contentStr="<root/>";
            Transformer transformer = getTransformerFactory().newTransformer(xsltSrc);
            // The template receives report_title and a fixed Times font family as XSL parameters.
            transformer.setParameter("report_title", reportTitle);
            transformer.setParameter("font_family","Times");

            transformer.setOutputProperty("encoding", "UTF-8");
            transformer.setOutputProperty("indent", "no");
            transformer.setOutputProperty("method", "xml");

            // Transformation output goes straight to FOP's SAX handler, which writes the PDF to
            // output as events arrive.
            Result res = new SAXResult(fop.getDefaultHandler());
            contentStringReader = new StringReader(contentStr);
              
            transformer.transform(new StreamSource(contentStringReader), res);

            success = true;
        }
        catch(Exception e) {
            logger.exception(this, "createExportPDF", e);
            success = false;
            // The wrapped exception ends the call and causes getPdfFile to delete the PDF.
            throw new InternalServerErrorException(e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch(IOException e6) {
                    logger.exception(this, "createExportPDF", e6);
                }
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch(IOException e1) {
                    logger.exception(this, "createExportPDF", e1);
                }
            }
            if (skeletonReader != null) {
                try {
                    skeletonReader.close();
                }
                catch(IOException e2) {
                    logger.exception(this, "createExportPDF", e2);
                }
            }
            if (templateReader != null) {
                try {
                    templateReader.close();
                }
                catch(IOException e3) {
                    logger.exception(this, "createExportPDF", e3);
                }
            }            
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            }
            catch(IOException e4) {
                logger.exception(this, "createExportPDF", e4);
            }
            if (contentStringReader != null) {
            	contentStringReader.close();
            }
            // The FO temp file survives only when saveMetaData is true. cleanUpResources runs only
            // if that file was created, and errors in either step are ignored.
            try{
            	if(foContent!=null){
            		if(!saveMetaData){
            			foContent.delete();
            		}
            		efm.cleanUpResources();
            	}
            }catch(Exception e5){
            }
        }
        if (logger.isTraceEnabled()) {
    		logger.traceExit(this, "createExportPDF");
    	}
        return success;
    }

	public String getTemplateFileName() {
		return templateFileName;
	}

	public void setTemplateFileName(String templateFileName) {
		this.templateFileName = templateFileName;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	/**
	 * Adds outputType to the export JSON, overwriting any existing value, and re-serializes it
	 * with Jackson. It passes the result, the template name and saveMetaData to FopProcessor, and
	 * returns null after logging if any step fails.
	 */
	private String getFopData(String exportContentStr, String templateFileName, int clientoffset) {
		String methodName="getFopData";
		String rslt=null;
		try {
			FopProcessor fp = new FopProcessor();
			if(clientoffset>-1) {
				// Exposes the offset to the template as a number variable named
				// CFMClientTimezoneOffset with array length 1.
				fp.setVariableData("CFMClientTimezoneOffset", Integer.toString(clientoffset), "number",1);
			}
			JSONObject json = JSONObject.parse(exportContentStr.trim());
			json.put("outputType", this.getOutputType());
			ObjectMapper mapper = new ObjectMapper();
			ObjectWriter writer = mapper.writer();
			rslt = fp.generateFopFile(writer.writeValueAsString(json), templateFileName,saveMetaData);
		} catch (Exception e1) {
			logger.exception(this, methodName, "FopProcessor error: " + e1.toString());
		}
		return rslt;
	}

}
