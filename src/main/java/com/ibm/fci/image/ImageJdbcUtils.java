/*
 * Reads and writes rows of the cfconfig.image table through prepared statements. Each method takes
 * its own connection from the inherited iocdbDataSource and releases the result set, statement and
 * connection with the inherited close in a finally block, so calls share no state beyond the
 * lazily created singleton. The listing methods return metadata with null bytes, and getImageFile
 * loads one row's blob by its decoded uri. insert replaces any row with the same uri by deleting
 * before inserting, and deleteById removes rows by image_id.
 */
package com.ibm.fci.image;

import com.ibm.fci.jdbc.utils.JdbcInsertException;
import com.ibm.fci.jdbc.utils.JdbcParameterException;
import com.ibm.fci.jdbc.utils.JdbcUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ImageLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.Principal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ImageJdbcUtils extends JdbcUtils 
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\nExample Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	private static final ISSLogger logger = ImageLogger.singleton();
	private static final Class<ImageJdbcUtils> thisClass = ImageJdbcUtils.class;
	/**
	 * Volatile so that the double-checked creation in singleton() hands other threads a fully
	 * constructed instance.
	 */
	private static volatile ImageJdbcUtils singleton;

	private static final String SQL_GET_IMAGE = 
			"select filename, image_stereotype, image from cfconfig.image where uri=?";

	private static final String SQL_DELETE_IMAGE =
			"delete from cfconfig.image where uri=?";
	
	/**
	 * The listing queries select uri instead of the image column, so no blob data is read for
	 * lists.
	 */
	private static final String SQL_GET_ALL_IMAGES =
			"select filename, image_stereotype, uri from cfconfig.image";
	
	private static final String SQL_GET_IMAGES_BY_TYPE =
			"select filename, image_stereotype, uri from cfconfig.image where image_stereotype=?";
	
	private static final String SQL_DELETE_IMAGE_BY_ID =
			"delete from cfconfig.image where image_id=?";
	
	private static final String SQL_INSERT_IMAGE =
			"insert into cfconfig.image(filename, image_stereotype, uri, image)" +
			" values (?, ?, ?, ?)";

	
	
	public static ImageJdbcUtils singleton() {
		final String methodName = "singleton";

		try {
			logger.traceEntry(thisClass, methodName);

			if (singleton == null) {
				synchronized (ImageJdbcUtils.class) {
					if (singleton == null) {
						singleton = new ImageJdbcUtils();
					}
				}
			}

			return singleton;
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}
	
	/**
	 * Get All Images from database
	 * 
	 * @throws SQLException
	 */
	public List<Image> getImages() throws SQLException {

		final String methodName = "getImages";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, methodName);

			conn = iocdbDataSource.getConnection();

			stmt = conn.prepareStatement(SQL_GET_ALL_IMAGES);
			rs = stmt.executeQuery();

			List<Image> result = new ArrayList<Image>();
			Image image =  null;
			
			while (rs.next()) {
				final String fileName = rs.getString("filename");
				final String type = rs.getString("image_stereotype");
				final String uri = rs.getString("uri");
				
				// The type is trimmed of surrounding whitespace, and a NULL image_stereotype would
				// throw NullPointerException here. The null bytes make this a metadata-only
				// record.
				image = new Image(fileName, type.trim(), uri, null);
				
				result.add(image);
			}

			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + result);
			}

			return result;
		} catch (final SQLException e) {
			// pass the exception back to the client
			throw e;
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, methodName);
		}
	} // end getImages

	/**
	 * Get All Images from database by type
	 * 
	 * @param imageType
	 * @throws SQLException
	 */
	public List<Image> getImagesByType(String imageType) throws SQLException {
		final String methodName = "getImagesByType";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, methodName);

			conn = iocdbDataSource.getConnection();

			stmt = conn.prepareStatement(SQL_GET_IMAGES_BY_TYPE);
			// The given type is bound as it is, and the types read back are trimmed the same way
			// as in getImages.
			stmt.setString(1, imageType);
			rs = stmt.executeQuery();

			List<Image> result = new ArrayList<Image>();
			Image image =  null;
			
			while (rs.next()) {
				final String fileName = rs.getString("filename");
				final String type = rs.getString("image_stereotype");
				final String uri = rs.getString("uri");
				
				image = new Image(fileName, type.trim(), uri, null);
				
				result.add(image);
			}

			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + result);
			}

			return result;
		} catch (final SQLException e) {
			// pass the exception back to the client
			throw e;
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, methodName);
		}
	} // end getImagesByType
	
	/**
	 * Get Image File from database
	 * 
	 * @param uri
	 * @throws SQLException
	 * @throws NotFoundException 
	 * @throws IOException 
	 * @throws JdbcParameterException 
	 */
	
	public Image getImageFile(final String uri) throws SQLException, NotFoundException, IOException, JdbcParameterException {
		
		final String methodName = "getImageFile";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
			try {
				logger.traceEntry(this, methodName);
				
				//Decode File Name to UTF-8; a "+" in a path is itself, not a space
				String uriDecoded = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
						
				// After the decode above, "a+b%20c.png" becomes "a%2Bb%20c.png" and then "a+b
				// c.png", which is the value bound to the query and stored in the result. A null
				// uri throws NullPointerException before any connection is taken.
				if (isTraceEnabled) {
					logger.trace(this, methodName, "uri=" + uriDecoded);
				}
				
				conn = iocdbDataSource.getConnection();
				stmt = conn.prepareStatement(SQL_GET_IMAGE);
				stmt.setString(1, uriDecoded);

				rs = stmt.executeQuery();
				
				Image image =  null;

				// Only the first matching row is used; no row means NotFoundException, which the
				// service passes on as not found.
				if (rs.next()) {
					final String fileName = (String) rs.getObject(1);
					final String type = (String) rs.getObject(2);
					// The whole blob is read into memory. The type is kept untrimmed here, unlike
					// in the listing methods.
					final Blob blob = rs.getBlob("image");
					final InputStream is = blob.getBinaryStream();
					
					final byte[] bytes = IOUtils.toByteArray(is);
     			
					image = new Image(fileName, type, uriDecoded, bytes);
										
				} else {
					throw new NotFoundException();
				}
						
				if (isTraceEnabled) {
					logger.trace(this, methodName, "result=" + image.toString());
				}

				return image;
			} catch (final SQLException e) {
				throw e;
			} catch (final IOException e) {
				throw e;
			}
			
			finally {
				close(rs, stmt, conn);
				logger.traceExit(this, methodName);
			}
	} // end getImageFile


			
	/**
	 * Insert Image into database, replacing any image with the same uri
	 * 
	 * @param image
	 * @throws JdbcInsertException
	 * @throws JdbcParameterException
	 * @throws SQLException
	 */
	public Image insert(
			final ULocale locale,
			final Principal principal,
			final Image image) throws JdbcInsertException, JdbcParameterException, SQLException {
		final String methodName = "insert";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;

		try {
			logger.traceEntry(this, methodName);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "Inserting image= "+ (image == null ? null : image.getFileName()));
			}

			// Every field is required here, including uri, which the service's create does not
			// check itself.
			if ((image == null)
					|| (image.getFileName() == null)
					|| (image.getType() == null)
					|| (image.getUri() == null)
					|| (image.getImage() == null)) {
				throw new JdbcParameterException();
			}

			conn = iocdbDataSource.getConnection();
			
			// Deleting by uri first turns the insert into a replace, so an upload with an existing
			// uri overwrites the old row instead of adding a second one.
			stmt = conn.prepareStatement(SQL_DELETE_IMAGE);
			stmt.setString(1, image.getUri());
			stmt.executeUpdate();
			// Closed before stmt is reassigned, because the finally block closes only the latest
			// statement.
			stmt.close();
						
			stmt = conn.prepareStatement(SQL_INSERT_IMAGE);
			stmt.setString(1, image.getFileName());
			stmt.setString(2, image.getType());
			stmt.setString(3, image.getUri());
			stmt.setBytes(4, image.getImage());
			
			count = stmt.executeUpdate();

			if (isTraceEnabled) {
				logger.trace(this, methodName, "count=" + count);
			}

			// A zero update count becomes JdbcInsertException, whose message includes the image's
			// toString and therefore its bytes.
			if (count == 0) {
				throw new JdbcInsertException(
					"Unable to insert Image "
						+ image.toString());
			}
			
			// Clears the bytes on the caller's own object before returning it, so the result
			// carries only metadata and the trace below does not print the array.
			image.setImage(null);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + image);
			}

			return image;
		} catch (final SQLException e) {
			// Rolls back and rethrows any SQLException from getting the connection, the delete or
			// the insert.
			rollback(conn);
			throw e;
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, methodName);
		}
	} // end insert image
	
	/**
	 * Delete image by ID
	 * 
	 * @param id
	 * @throws JdbcInsertException
	 * @throws JdbcParameterException
	 * @throws SQLException
	 */
	public int deleteById(
			final ULocale locale,
			final Principal principal,
			final Integer id) throws BadRequestException, JdbcInsertException, JdbcParameterException, SQLException {
		
		final String methodName = "deleteById";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		

		try {
			logger.traceEntry(this, methodName);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "Deleting image with id= "+ id);
			}

			// A null id is refused before any connection is taken.
			if ((id == null)
					) {
				throw new JdbcParameterException();
			}

			conn = iocdbDataSource.getConnection();
			
			stmt = conn.prepareStatement(SQL_DELETE_IMAGE_BY_ID);
			// Unboxes the Integer for binding. The returned count is the number of rows removed,
			// which is 0 when no row has that id.
			stmt.setInt(1, id);
			
			int count = stmt.executeUpdate();
			
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + count);
			}
			
			return count;
			
		} catch (final SQLException e) {
			rollback(conn);
			throw e;
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, methodName);
		}
	}
		
} // end ImageJdbcUtils class
