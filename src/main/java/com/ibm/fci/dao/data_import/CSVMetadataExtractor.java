/*
 * Builds an in-memory element tree from only the first record of a delimited file. The separator
 * is chosen first and the header is read, after which the reader is closed. The three element
 * types are then looked up by stereotype. Each header name is checked in turn and attached as a
 * child of the file element, so the first bad name stops the build and nothing partial is
 * returned.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.CSVReader;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.pojo.DataImportConstants;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.utils.DAOException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * Reads the metadata of a delimited file: its first record names the columns. The file becomes an element of
 * type "csvfile" named after the file, with one child of type "csvcolumn" and datatype "string" per column,
 * named and qualified by the column name, in file order.
 */
public class CSVMetadataExtractor {
	private static final String CLS = CSVMetadataExtractor.class.getName();
	private static final String PKG = CSVMetadataExtractor.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	public static final String CSV_FILE_TYPE = "csvfile";
	public static final String CSV_COLUMN_TYPE = "csvcolumn";
	public static final String CSV_COLUMN_DATATYPE = "string";

	/**
	 * A header that is missing, has an empty or repeated column name, or a name with a '.' (the separator of
	 * qualified identifiers) is refused.
	 */
	public static MetadataElementPOJO extractMetadata(Long systemId, File file, String sepChar) throws CFException, DAOException {
		final String methodName = "extractMetadata";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { systemId, file, sepChar });
		}
		// Only the first character of sepChar counts, so "||" splits on '|'. A null or empty value
		// falls back to the first character of the default separator.
		char sep = (sepChar == null || sepChar.length() == 0) ? DataImportConstants.DATA_IMPORT_DEFAULT_SEP_CHAR.charAt(0) : sepChar.charAt(0);
		String[] header = null;
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(file), sep);
			header = reader.readNext();
		} catch (FileNotFoundException e) {
			throw new CFException(CFReason.DATAIMPORT_METADATA_DATAFILE_NOT_FOUND, file.getPath());
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		// A null header means the file has no first record at all, reported as a missing token at
		// position 1.
		if (header == null) {
			throw new CFException(CFReason.DATAIMPORT_CSV_MISSING_HDR_TOKEN, 1, file.getPath());
		}

		GenericTypePOJO fileType = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_TYPE, CSV_FILE_TYPE);
		GenericTypePOJO columnType = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_TYPE, CSV_COLUMN_TYPE);
		GenericTypePOJO datatype = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_DATATYPE, CSV_COLUMN_DATATYPE);

		MetadataElementPOJO fileElement = new MetadataElementPOJO();
		fileElement.setName(file.getName());
		// Only the bare file name is used, without its directory, so two files with the same name
		// in different folders get the same identifier.
		fileElement.setQualified_identifier(file.getName());
		fileElement.setSystem_id(systemId);
		fileElement.setMetadata_element_type(fileType);
		fileElement.setSequence(0);
		fileElement.setSequence_band(0);

		// Duplicates are compared after trimming and case-sensitively, so " Id" and "Id" collide
		// but "id" and "Id" do not.
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < header.length; i++) {
			String name = header[i].trim();
			if (name.length() == 0) {
				// The reported position is 1-based: an empty third column reports 3.
				throw new CFException(CFReason.DATAIMPORT_CSV_MISSING_HDR_TOKEN, i + 1, file.getPath());
			}
			if (name.indexOf('.') >= 0) {
				throw new CFException(CFReason.DATAIMPORT_CSV_INVALID_CHAR, name, file.getPath());
			}
			if (!names.add(name)) {
				throw new CFException(CFReason.DATAIMPORT_CSV_DUPLICATE_HDR_TOKEN, name, file.getPath());
			}
			MetadataElementPOJO column = new MetadataElementPOJO();
			column.setName(name);
			column.setQualified_identifier(name);
			column.setSystem_id(systemId);
			column.setMetadata_element_type(columnType);
			column.setMetadata_element_datatype(datatype);
			// The sequence is the 0-based header position, so the first column gets 0, the same
			// value as its file element.
			column.setSequence(i);
			column.setSequence_band(0);
			column.setMin_cardinality((short) 0);
			// Setting both the parent link and the children list lets the tree be walked in either
			// direction.
			column.setParent_element(fileElement);
			fileElement.getChildren().add(column);
		}

		_logger.exiting(CLS, methodName, fileElement);
		return fileElement;
	}
}
