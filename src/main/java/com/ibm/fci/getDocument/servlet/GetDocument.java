package com.ibm.fci.getDocument.servlet;

import com.ibm.fci.sysprop.SyspropDataService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class GetDocument
 */
@WebServlet("/getDocument")
public class GetDocument extends HttpServlet {
	private static final long serialVersionUID = 1L;

	 
    public GetDocument() {
        super();
    }

    
	/**
	 * Resolves contentPack, industry and useCase as nested directories under the storage location,
	 * then writes every .xml file in the final META-INF folder to the response.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// name of the sysprop to allow overriding from cfenv
		final String SYSPROPS_CFAR_STORAGE_LOCATION = "CF.CFAR.StorageLocation"; 
		
		// default directory if sysprop has not been set
		final String DEFAULT_CFAR_DIR = "/tmp/cfmcfar"; 
				
		// Buffer size used when copying from an input stream to an output stream.
		final int BUFFER = 2048;
	
		// get parameters
		String contentPack = request.getParameter("contentPack");
		String industry = request.getParameter("industry");
		String useCase = request.getParameter("useCase");

		// prevent attempts to grab files via ../..
		if (contentPack == null || contentPack.contains("..")) {
			throw new ServletException("Illegal contentPack: " + contentPack);
		}
		if (industry == null || industry.contains("..")) {
			throw new ServletException("Illegal industry: " + industry);
		}
		if (useCase == null || useCase.contains("..")) {
			throw new ServletException("Illegal useCase: " + useCase);
		}

		// validate the parameters using the file system hierarchy
		// Get base directory from sysprops first
		String cfarSyspropFilePath = SyspropDataService.singleton().getAsString(SYSPROPS_CFAR_STORAGE_LOCATION, DEFAULT_CFAR_DIR);
		String[] pathPartsArray = { contentPack, industry, useCase };
		List<String> pathParts = Arrays.asList(pathPartsArray);
		StringBuffer xmlFileName = new StringBuffer(cfarSyspropFilePath);

		// Each part must equal the name of an entry that actually exists in the path built so far.
		// The match is exact and case-sensitive, so a part containing "/" never matches.
		for (String currentPart : pathParts) {
			// load the current directory
			File dir = new File(xmlFileName.toString());

			boolean found = false;
			if (dir != null && dir.isDirectory()) {
				File[] dirContents = dir.listFiles();
				for (File subdir : dirContents) {
					if (subdir.getName().equals(currentPart)) {
						found = true;
						xmlFileName.append("/" + currentPart);
						break;
					}
				}
			}

			if (!found) {
				throw new ServletException("Unknown name: " + currentPart);
			}
		}
		// With the default directory and parts "a", "b", "c", the path is
		// /tmp/cfmcfar/a/b/c/META-INF.
		xmlFileName.append("/META-INF");

		// check that the resource file is actually there
		File metainf = new File(xmlFileName.toString());
		// Only existence is checked here. If META-INF is a plain file, nothing is written.
		if ((metainf == null) || !metainf.exists()) {
			throw new ServletException("Not found: " + xmlFileName);
		}

		// iterate over the META-INF folder looking for the xml file
		if ((metainf != null) && metainf.isDirectory()) {
			File[] xmlFiles = metainf.listFiles();
			if (xmlFiles != null) {
				// All matching files go into the same response, in listFiles order. If there are
				// none, the body stays empty and no content type is set.
				for (File xmlFile : xmlFiles) {
					// The ".xml" suffix is matched case-insensitively.
					if ((xmlFile != null) && xmlFile.exists() && xmlFile.isFile() && xmlFile.getName().toLowerCase().endsWith(".xml") ) {
						// submit the xml file back to the client as text
						response.setContentType("text/xml");

						BufferedInputStream is = new BufferedInputStream(new FileInputStream(xmlFile));
						try {
						byte data[] = new byte[4096];
						int bytesRead;

						// open up a buffered output stream to send the item
						// back to the user
						BufferedOutputStream dest = new BufferedOutputStream(response.getOutputStream(), BUFFER);

						// Each read takes at most BUFFER (2048) bytes into the 4096-byte array.
						while ((bytesRead = is.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, bytesRead);
						}

						dest.flush();
						} finally {
						is.close();
						}
					}
				}
			}
		}
	}
}
