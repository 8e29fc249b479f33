/*
 * Sorts metadata datatype ids into categories (long, int, character, decimal, time, extended, not
 * supported), so import code can classify a column type id by testing set membership. Each
 * construction fetches every datatype stereotype through GenericTypeDAO, clears the static id sets
 * and refills each one by matching stereotype names against a fixed name set. The id sets are
 * static, so all instances share them, and constructing a new helper reloads them for every
 * holder. The getters hand out the live sets themselves, not copies. typeAsString needs no
 * instance and maps one id back to its stereotype name.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;

public class DataTypeSetHelper  {

	public static final String COPYRIGHT =	"\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";


	/**
	 * CLS names the log source class, while the logger itself is looked up by package name rather
	 * than class name.
	 */
	private static final String CLS = DataTypeSetHelper.class.getName();
	private static final String PKG = DataTypeSetHelper.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * A DAO failure is logged and rethrown, so no helper is created. If the datatype load itself
	 * fails, the id sets keep their previous contents, because they are cleared only after it.
	 */
	public DataTypeSetHelper() throws DAOException {
		try {
			loadSetTypeMaps();
		} catch (DAOException e) {

			CFReason.DATAIMPORT_EX_GEN_DAO.log( new Object [] { "Failure loading DataImport DataTypeSets"  }, e, _logger, CLS, "DataTypeSetHelper.constructor" );
			throw e;
    	}
	}

	// The id sets are loaded in the constructor from the datatype stereotypes listed below.
	//   get accessor functions should be used to get reference to private static data.
	private static HashSet<Long> setLongIds = new HashSet<Long>();
	/**
	 * Names are matched with String.equals, which is case-sensitive, so only a stereotype stored
	 * exactly as listed joins the id set. No name here appears in any other name set.
	 */
	private static final HashSet<String> setLongStereoTypes = new HashSet<String>(Arrays.asList("bigint"));

	private static HashSet<Long> setIntIds = new HashSet<Long>();
	private static final HashSet<String> setIntStereoTypes = new HashSet<String>(Arrays.asList("int" , "integer" , "smallint"  ));

	private static HashSet<Long> setCharIds = new HashSet<Long>();
	private static final HashSet<String> setCharStereoTypes = new HashSet<String>(Arrays.asList("string" , "char" , "nchar" , "varchar" , "nvarchar", "ntext", "enum" ));

	private static HashSet<Long> setDecimalIds = new HashSet<Long>();
	private static final HashSet<String> setDecimalStereoTypes = new HashSet<String>(Arrays.asList("decimal" , "real" , "float" , "money" , "smallmoney" , "numeric" , "double" , "decfloat"));

	private static HashSet<Long> setTimeIds = new HashSet<Long>();
	private static final HashSet<String> setTimeStereoTypes = new HashSet<String>(Arrays.asList("timestamp", "datetime" , "smalldatetime", "date", "time"));

	private static HashSet<Long> setExtendedIds = new HashSet<Long>();
	private static final HashSet<String> setExtendedStereoTypes = new HashSet<String>(Arrays.asList("st_geometry"));



	private static HashSet<Long> setNotSupportedIds = new HashSet<Long>();
	private static final HashSet<String> setNotSupportedStereoTypes = new HashSet<String>(Arrays.asList("blob" , "clob" , "bit" , "image" , "binary" ));


	/**
	 * For each name, the id of every stereotype with that exact name is added. A name with no
	 * match adds nothing, and several stereotypes sharing a name all add their ids. A stereotype
	 * with a null name would throw NullPointerException, because equals is called on it.
	 */
	private void populateSetHelper( HashSet<Long> destSet, HashSet<String> stereoTypeSet, Collection <GenericTypePOJO> dataTypeStereotypeSet )
	{
		// Simple O(N*M) scan over all stereotypes; only run while loading the sets.
		for (String key : stereoTypeSet) {
			for (GenericTypePOJO p : dataTypeStereotypeSet) {
				if ( p.getStereotype().equals( key )) {
					destSet.add( p.getId() );
				}
			}
		}
	}

	/**
	 * Does not consult the id sets; it asks the DAO for the one id on every call. It returns
	 * "not_found" when no stereotype has that id or when the lookup throws, and that failure is
	 * only logged. For example, an id held in setLongIds yields "bigint".
	 */
	public static String typeAsString( long dtype ) {
		String sret = "not_found";
		try {
			GenericTypePOJO gen_type = GenericTypeDAO.getByID( StereotypeLookupType.METADATA_ELEMENT_DATATYPE, dtype );
			if ( gen_type != null ) sret = gen_type.getStereotype();
		} catch (DAOException e) {
			CFReason.DATAIMPORT_EX_GEN_DAO.log( new Object [] { "locating metadata.datatype=" + dtype  }, e, _logger, CLS, "typeAsString" );
		}
		return  sret;
	}


	/**
	 * When it completes it always returns true, and the constructor ignores the value; failure is
	 * reported only by the thrown DAOException.
	 */
	private boolean loadSetTypeMaps( ) throws DAOException
	{
		final String method = "loadSetTypeMaps";
		if (_logger.isLoggable( Level.FINER ))
			_logger.entering( CLS, "loadSetTypeMaps");

		//get all stereotypes
		Collection <GenericTypePOJO> data_types = GenericTypeDAO.getAll(StereotypeLookupType.METADATA_ELEMENT_DATATYPE);

		// Clearing before refilling drops ids whose stereotypes are no longer returned, so after a
		// reload each set holds only ids from the current fetch.
		setLongIds.clear();
		setIntIds.clear();
		setCharIds.clear();
		setDecimalIds.clear();
		setTimeIds.clear();
		setNotSupportedIds.clear();
		setExtendedIds.clear();

		populateSetHelper(setLongIds, setLongStereoTypes, data_types );
		populateSetHelper(setIntIds, setIntStereoTypes, data_types );
		populateSetHelper(setCharIds, setCharStereoTypes, data_types );
		populateSetHelper(setDecimalIds, setDecimalStereoTypes, data_types );
		populateSetHelper(setTimeIds, setTimeStereoTypes, data_types );

		populateSetHelper(setNotSupportedIds, setNotSupportedStereoTypes, data_types );
		populateSetHelper(setExtendedIds, setExtendedStereoTypes, data_types );
		return true;
	}

	/**
	 * Each id getter returns the shared static set. A caller's add or remove is seen by every
	 * instance and lasts until the next helper is constructed.
	 */
	public HashSet<Long> getSetLongIds() {
		return setLongIds;
	}
	public HashSet<Long> getSetIntIds() {
		return setIntIds;
	}
	public HashSet<Long> getSetCharIds() {
		return setCharIds;
	}
	public HashSet<Long> getSetDecimalIds() {
		return setDecimalIds;
	}
	public HashSet<Long> getSetTimeIds() {
		return setTimeIds;
	}
	public HashSet<Long> getSetNotSupportedIds() {
		return setNotSupportedIds;
	}
	public HashSet<Long> getSetExtendedIds() {
		return setExtendedIds;
	}
	/**
	 * The name-set fields are final, but their contents can still be changed through these
	 * getters, and nothing ever restores them.
	 */
	public HashSet<String> getSetlongstereotypes() {
		return setLongStereoTypes;
	}
	public HashSet<String> getSetintstereotypes() {
		return setIntStereoTypes;
	}
	public HashSet<String> getSetcharstereotypes() {
		return setCharStereoTypes;
	}
	public HashSet<String> getSetdecimalstereotypes() {
		return setDecimalStereoTypes;
	}
	public HashSet<String> getSettimestereotypes() {
		return setTimeStereoTypes;
	}
	public HashSet<String> getSetextendedstereotypes() {
		return setExtendedStereoTypes;
	}
	public HashSet<String> getSetnotsupportedstereotypes() {
		return setNotSupportedStereoTypes;
	}
}
