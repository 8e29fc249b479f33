/*
 * Copies three servlet resources (an FOP configuration, a template stylesheet and a skeleton
 * document) into uniquely named files in a shared export work directory, so later export steps can
 * read them as plain files. The constructor runs the three copy steps in a fixed order, and on any
 * failure it deletes whatever was already written before the exception leaves. The static
 * createTempFile builds those names and is also used by other export code. It combines a lazily
 * resolved, cached directory with a rolling counter. Callers own the resulting files and must call
 * cleanUpResources once the export is finished.
 */
package com.ibm.fci.export.pdf;

import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.InternalServerErrorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;

public abstract class BaseExportPDFFileManager
{
	
	/**
	 * Each of these is null until its setUp step assigns it, and cleanUpResources skips any that
	 * are null or were never written to disk.
	 */
	private File fopConfigFile = null;
	private File caseExportTemplateFile = null;
	private File caseExportSkeletonFile = null;
	
	protected BaseExportPDFFileManager(
			ServletContext servletContext,
			String templateLocation,
			String skeletonLocation) throws InternalServerErrorException, IOException
	{
		// This flag is set only after all three copies succeed, so the finally block deletes
		// partial results when any step throws, while the exception itself still reaches the
		// caller.
		boolean setUpComplete = false;
		try {
			setUpFopConfigFile(servletContext.getResourceAsStream("/WEB-INF/lib/fop_config.xml"));
	        setUpReportTemplateFile(servletContext.getResourceAsStream(templateLocation));
	        setUpReportSkeletonFile(servletContext.getResourceAsStream(skeletonLocation));
	        setUpComplete = true;
		} finally {
			if ( !setUpComplete ) {
				cleanUpResources();
			}
		}
	}
	
	/**
	 * The directory is resolved once and then cached for the life of the class. The only shown
	 * access is through the synchronized createTempFile.
	 */
	private static String exportWorkDirectory = null;
	
	
	private static String getExportWorkDirectory() {
		if ( null == exportWorkDirectory ) {
			// The default is assigned first, so a missing or empty property, or a DAOException,
			// which is swallowed, leaves this path in place.
			exportWorkDirectory = "/fci-shared/export";
			
			
			try {
				SystemPropertyPOJO sp = SystemPropertyDAO.getSystemPropertyByStereoType("CF.EXPORT.StorageLocation");
				
				if ( null != sp ) {
					
					if ( null != sp.getValue() && sp.getValue().length() > 0 ) {
						exportWorkDirectory = sp.getValue(); 	
					}
				
					
				}
			}  catch ( DAOException de ) 	{
			
			}
			
			File directory = null;
			
			try {
				directory = new File(exportWorkDirectory);
				
				// mkdirs can return false when the directory has just been created concurrently,
				// so isDirectory is checked again before failing.
				if ( !directory.exists() && !directory.mkdirs() && !directory.isDirectory() ) {
					throw new IOException("Unable to create directory " + exportWorkDirectory);
				}
			} catch ( Throwable t ) {
				// Any failure with the configured location falls back to the default path. The
				// mkdirs result is not checked here, so a later write into this directory is where
				// a failure would surface.
				exportWorkDirectory = "/fci-shared/export";
				directory = new File(exportWorkDirectory);
				
				if ( !directory.exists() ) {
					directory.mkdirs();
				}
			}
		}
		
		return exportWorkDirectory;
	}
	
	
	/**
	 * After the first increment the suffix runs from 1001 to 9999. When it reaches 9999 it is
	 * reset to 1000, so the next value is 1001 again.
	 */
	private static int fileCounter = 1000;
	
	private static String getUniqueCounter() {
		if ( 9999 == fileCounter ) {
			fileCounter = 1000;
		}
		
		String counter = Long.toString(System.currentTimeMillis()) +  ++fileCounter;
		
		// Keeps the last four digits of the millisecond clock followed by the four counter digits.
		// For example, millis 1700000000123 with counter 1001 gives "17000000001231001", and the
		// last eight characters are "01231001".
		return counter.substring( (counter.length() - 8) );
	}
	
	/**
	 * Synchronized because both the counter and the lazily cached directory are static and shared.
	 * Only a File path is returned, and nothing is created on disk here.
	 */
	public static synchronized File createTempFile(String name, String extension) throws IOException {
	
		String directory = getExportWorkDirectory();
		
		String fullName = directory + "/" + name + getUniqueCounter() + extension;
		
		return new File( fullName );
		
	}
	
	private void setUpFopConfigFile(InputStream fopConfigFileStream) throws IOException, InternalServerErrorException
	{
		// The name is assigned before the null check, but no file exists for it unless the copy
		// runs, so cleanup's exists() test skips it. The stream is closed whether or not the copy
		// succeeds.
		fopConfigFile = createTempFile("fop_config", ".xml");

		if (fopConfigFileStream != null)
		{
			try {
				Files.copy(fopConfigFileStream, Paths.get(fopConfigFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				fopConfigFileStream.close();
			}
		}
		else
		{
			throw new InternalServerErrorException("/WEB-INF/lib/fop_config.xml");
		}
	}
	
	private void setUpReportTemplateFile(InputStream caseExportTemplateFileStream) throws IOException, InternalServerErrorException
	{
		caseExportTemplateFile = createTempFile("CaseExportTemplate", ".xsl");

		if (caseExportTemplateFileStream != null)
		{
			try {
				Files.copy(caseExportTemplateFileStream, Paths.get(caseExportTemplateFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				caseExportTemplateFileStream.close();
			}
		}
		else
		{
			throw new InternalServerErrorException("Unable to find required resource /WEB-INF/stylesheets/CaseExportTemplateFile.xsl");
		}
	}
	
	private void setUpReportSkeletonFile(InputStream caseExportSkeletonFileStream) throws IOException, InternalServerErrorException
	{
		caseExportSkeletonFile = createTempFile("CaseExportSkeleton", ".xml");

		if (caseExportSkeletonFileStream != null)
		{
			try {
				Files.copy(caseExportSkeletonFileStream, Paths.get(caseExportSkeletonFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				caseExportSkeletonFileStream.close();
			}
		}
		else
		{
			throw new InternalServerErrorException("Unable to find required resource /WEB-INF/stylesheets/FlexReportSkeleton.xml");
		}
	}
	
	
	public File getFopConfigFile()
	{
		return fopConfigFile;
	}

	public void setFopConfigFile(File fopConfigFile)
	{
		this.fopConfigFile = fopConfigFile;
	}
	
	public File getCaseExportTemplateFile()
	{
		return caseExportTemplateFile;
	}

	public void setCaseExportTemplateFile(File caseExportTemplateFile)
	{
		this.caseExportTemplateFile = caseExportTemplateFile;
	}

	public File getCaseExportSkeletonFile()
	{
		return caseExportSkeletonFile;
	}

	public void setCaseExportSkeletonFile(File caseExportSkeletonFile)
	{
		this.caseExportSkeletonFile = caseExportSkeletonFile;
	}

	/**
	 * Deletion results are ignored, so a file that cannot be removed stays in the export directory
	 * without any report.
	 */
	public void cleanUpResources()
	{
		if(fopConfigFile != null && fopConfigFile.exists())
		{
			fopConfigFile.delete();
		}
		
		if(caseExportTemplateFile != null && caseExportTemplateFile.exists())
		{
			caseExportTemplateFile.delete();
		}
		
		if(caseExportSkeletonFile != null && caseExportSkeletonFile.exists())
		{
			caseExportSkeletonFile.delete();
		}
	}
}
