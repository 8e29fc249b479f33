/*
 * Validates image uploads and serves image lookups for the REST layer, passing all storage work to
 * the ImageJdbcUtils singleton taken once in the private constructor. create checks the required
 * fields, a 16384-byte size cap and the content itself through isValidImage before it calls
 * insert. The two get overloads list image metadata, either all of it or by type, and getImageFile
 * returns one image with its bytes by uri. Failures are logged and rethrown as the REST exception
 * types, and create adds messages built by RestUtils.
 */
package com.ibm.fci.image;

import com.ibm.fci.jdbc.utils.JdbcParameterException;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ImageLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestUtils;
import com.ibm.icu.util.ULocale;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImageDataService extends DataServiceImpl {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\nExample Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	
	private static final ISSLogger logger = ImageLogger.singleton();
	private static final Class<ImageDataService> thisClass = ImageDataService.class;
	/**
	 * Volatile so that the double-checked creation in singleton() publishes a fully built instance
	 * to other threads.
	 */
	private static volatile ImageDataService singleton;

	private ImageJdbcUtils jdbc = null;

	public static final String IMAGE_TYPE_SVG = "svg";
	
	/**
	 * Lists the allowed file extensions. Only the keys are consulted, through containsKey in
	 * isValidImage, and they are compared against the lower-cased extension.
	 */
	public static final HashMap<String, String> ICON_FILE_TYPES =
			new HashMap<String, String>()		{
					private static final long serialVersionUID = 1L;
		
					{
						put("jpeg", "jpeg");	
						put("jpg", "jpg");
						put("png", "png");
						put(IMAGE_TYPE_SVG, IMAGE_TYPE_SVG);
						put("gif", "gif");
					}
				};
				
	  /**
	   * Maps an image type to its allowed extensions; "icon" and "mapicon" share the same map
	   * instance. Any other type finds no entry, and isValidImage then returns false.
	   */
	  private static HashMap<String, HashMap<String, String>> fileTypesMap =
	            new HashMap<String, HashMap<String, String>>() {

			private static final long serialVersionUID = 1L;

					{
	                put("icon", ICON_FILE_TYPES);  
	                put("mapicon", ICON_FILE_TYPES);  
	                	                
	            }
	  };
	  
	private ImageDataService() {
		// we're using a Singleton pattern here...
		jdbc = ImageJdbcUtils.singleton();
	}

	public static ImageDataService singleton() {
		final String methodName = "singleton";

		try {
			logger.traceEntry(thisClass, methodName);

			// Checked again inside the lock so that two threads racing past the first test still
			// create only one instance.
			if (singleton == null) {
				synchronized (ImageDataService.class) {
					if (singleton == null) {
						singleton = new ImageDataService();
					}
				}
			}

			return singleton;
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}

	@Override
	public List<IData> get(final ULocale locale, final Principal principal) throws InternalServerErrorException {
		final String methodName = "get(ULocale, Principal)";
		
		try {
			logger.traceEntry(this, methodName);

			List<Image> images = new ArrayList<Image>();
			// Rows come back without image bytes; any failure, including a SQLException, becomes
			// InternalServerErrorException.
			images = jdbc.getImages();
			return new ArrayList<IData>(images);
		} catch (Exception e) {
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	@Override
	public List<IData> get(final ULocale locale, final Principal principal, final IData query) throws InternalServerErrorException {
		final String methodName = "get(ULocale, Principal, IData)";

		List<IData> list = new ArrayList<IData>();
		
		try {
			logger.traceEntry(this, methodName);

			// The query must be an Image, and only its type is used. A non-Image or null query
			// ends in InternalServerErrorException through the catch below.
			String type = ((Image) query).getType();
			
			List<Image> images = new ArrayList<Image>();
			images = jdbc.getImagesByType(type);
			list = new ArrayList<IData>(images);

			return list;
		} catch (Exception e) {
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	@Override
	public IData create(final ULocale locale, final Principal principal, final IData obj)
			throws BadRequestException, InternalServerErrorException
		{
		final String methodName = "create";
		final String[] parms = new String[1];

		try {
			logger.traceEntry(this, methodName);

			Image image = (Image) obj;
			// The file name, or null when there is no image, becomes the parameter array of
			// whichever error message is built below.
			parms[0] = image != null ? image.getFileName() : null;
			
			if ((image == null)
					|| (image.getFileName() == null)
					|| (image.getType() == null)
					|| (image.getImage() == null)) {
				BadRequestException ex = new BadRequestException();
				ex.addMessage(RestUtils.createRestMessage(
						locale,
						principal,
						"COVUI0070E",
						"ImageApp",
						"COVUI0070E",
						parms));
				throw new BadRequestException(ex);
			}
			
			// Uploads over 16384 bytes are refused before any decoding; a payload of exactly 16384
			// bytes passes.
			if (image.getImage().length > 16384 ) {
				BadRequestException ex = new BadRequestException();
				ex.addMessage(RestUtils.createRestMessage(
						locale,
						principal,
						"COVUI0071E",
						"ImageApp",
						"COVUI0071E",
						parms));
				throw new BadRequestException(ex);
			}
			
			if (!isValidImage(locale, principal, image)) {
				BadRequestException ex = new BadRequestException();
				ex.addMessage(RestUtils.createRestMessage(
						locale,
						principal,
						"COVUI0072E",
						"ImageApp",
						"COVUI0072E",
						parms));
				throw new BadRequestException(ex);
			}
			
			// The uri is not checked here. A null uri makes insert throw JdbcParameterException,
			// which the generic catch reports with COVUI0073E.
			return jdbc.insert(locale, principal, image);
		} catch (final BadRequestException e) {
			logger.exception(this, methodName, e);
			throw new BadRequestException(e);
		} catch (final Exception e) {
			logger.exception(this, methodName, e);
			InternalServerErrorException ex = new InternalServerErrorException();
			ex.addMessage(RestUtils.createRestMessage(
					locale,
					principal,
					"COVUI0073E",
					"ImageApp",
					"COVUI0073E",
					parms));
			throw new InternalServerErrorException(ex);
		} finally {
			logger.traceExit(this, methodName);
		}
	}
	
	/**
	 * Get Image
	 * 
	 * @throws BadRequestException
	 * @throws NotFoundException
	 * @throws InternalServerErrorException
	 */
	public Image getImageFile(final Image query)
			throws BadRequestException, NotFoundException, InternalServerErrorException {
		final String methodName = "getImageFile";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		Image image = null;
		
		try {
			logger.traceEntry(this, methodName);
				
			
			if (query == null) {
				throw new BadRequestException();
			}
		
			String uri = query.getUri();  
			
			if (isTraceEnabled) {
				logger.trace(this, methodName, "query=" + query);
			}
			
			// A missing row comes back from the JDBC layer as NotFoundException, and the catch
			// below rethrows it as such.
			image = jdbc.getImageFile(uri);
			
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + image);
			}
			
			return image;
		} catch (final ClassCastException | JdbcParameterException e) {
			logger.exception(this, methodName, e);
			throw new BadRequestException(e);
		} catch (final NotFoundException e) {
			logger.exception(this, methodName, e);
			throw new NotFoundException(e);
		} 
		
		catch (final Exception e) {
			logger.exception(this, methodName, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}
	
	/**
	 * Decides whether the bytes match the declared file type, in three steps. The file name must
	 * pass isValidFileName, and the lower-cased extension must be allowed for the image type. The
	 * bytes must then decode, either through ImageIO when a reader is registered under that
	 * extension, or as an SVG document. For example, "pin.PNG" with type "icon" gives "png", which
	 * is allowed, and it is accepted only if ImageIO.read returns a picture. Any exception,
	 * including the one raised by the null map for an unknown type, yields false.
	 */
	private boolean isValidImage(final ULocale locale, final Principal principal, Image image) {
		final String methodName = "isValidImage";
		
		try {
			
			logger.traceEntry(this, methodName);
			
			if (!isValidFileName(image.getFileName())) {
				return false;
			}
			
			String fileType = image.getFileExtension();
			
			HashMap<String, String> fileTypes = fileTypesMap.get(image.getType());
			
			if (!fileTypes.containsKey(fileType.toLowerCase())) {
				return false;
			}
					
			Boolean imageioFormat = false;
			
			// Sets the flag when any registered ImageIO reader name equals the extension, ignoring
			// case; the loop keeps going after a match, which does not change the result.
			String[] formatNames = ImageIO.getReaderFormatNames();
	       		
	        for ( int j = 0; j < formatNames.length; j++ ){
	           if(fileType.toLowerCase().equals(formatNames[j].toLowerCase())){	        	   
	        	   imageioFormat = true;        	   	        	   
	        	}
	             
	        }
	        
	        
			Boolean isValid = false;
			
			ByteArrayInputStream  bais = new ByteArrayInputStream(image.getImage());
			
			if (imageioFormat){
				// ImageIO.read picks a reader from the bytes themselves, so the extension only
				// gates this path. It returns null when no reader recognizes the data, which
				// leaves isValid false.
				BufferedImage bufImage = ImageIO.read(bais);
				if (bufImage != null) 
					isValid = true;
			}			
			// Reached only for "svg" when ImageIO has no reader of that name; any other extension
			// without a reader stays invalid.
			if ((imageioFormat != true) && (fileType.toLowerCase().equals(IMAGE_TYPE_SVG) )) {
				
				String parser = "org.apache.xerces.parsers.SAXParser";
				// Parses with the Xerces SAX parser. Under the SAX EntityResolver contract, a null
				// result lets the parser open the systemId itself, so entities the superclass does
				// not resolve are fed an empty stream instead.
				SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser) {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
						InputSource source = super.resolveEntity(publicId, systemId);
						return source != null ? source : new InputSource(new StringReader(""));
					}
				};
				Document d = f.createDocument("http://www.w3.org/2000/svg", bais);
				Element el = d.getDocumentElement();
				
				// Any parsed document with a root element counts as valid; malformed XML throws,
				// and the catch returns false.
				if (el != null) 
					isValid = true;
				 
				  
			}
  			
			return isValid;
			
		} catch (Exception e) {
			logger.exception(this, methodName, e);
			return false;
			
		} finally {
			logger.traceExit(this, methodName);
		}
		
	}
	
	/**
	 * Rejects names that contain <, >, a backslash or a double slash, while a single slash is
	 * allowed. The name must be non-null, which create checks first.
	 */
	private boolean isValidFileName(final String fileName) {
		
		if (fileName.contains("<") ||
			fileName.contains(">") ||
			fileName.contains("\\") ||
			fileName.contains("//")) {	
			return false;
		}
		return true;
	}

	
} // end ImageDataService class
