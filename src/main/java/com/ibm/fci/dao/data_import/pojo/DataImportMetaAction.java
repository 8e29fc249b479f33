/*
 * Parses and builds the meta-action string of a data import mapping. The string is a list of
 * sections separated by ';', each either a bare flag (ActionMatch, CustomBlockNum) or Key=value
 * (SepChar, ObjType, Block, Ids, SkipIfNull), with the key names taken from DataImportConstants.
 * The String constructor fills the fields from such a string, and the setters and addNewElement
 * fill them directly. toString writes the fields back in a fixed order, and the parser accepts
 * sections in any order; the static make*Token helpers build single sections in the same Key=value
 * form. A field left null, false or empty means its section is absent.
 */
package com.ibm.fci.dao.data_import.pojo;

import java.util.ArrayList;

public class DataImportMetaAction {
	public static final String COPYRIGHT = "\n\n" + 
			"Licensed Materials - Property of IBM\n\n" + 
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + 
			"(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"IBM Corp.\n\n";
	
	/**
	 * objType and sysId come from the same ObjType=type,id section and are written back together.
	 */
	private String objType = null;
	private String sysId;
	private boolean isMatchAction = false;
	private boolean isCustomBlockNum = false;

	private boolean isSkipIfNull = false;
	/**
	 * Element ids from the SkipIfNull section; they are written out only when isSkipIfNull is
	 * true, and an empty list then gives SkipIfNull= with no ids.
	 */
	private ArrayList<Long> skipIfNullList = new ArrayList<Long>();
	private String beginEndBlockToken = null;
	private String sepChar = null;
	/**
	 * Element ids from Ids sections; repeated Ids sections append to this list rather than
	 * replacing it.
	 */
	private ArrayList<Long> elementIdList = new ArrayList<Long>();

	public boolean isCustomBlockNum() {
		return isCustomBlockNum;
	}

	public boolean isMatchAction() {
		return isMatchAction;
	}

	public void setCustomBlockNum(boolean isCustomBlockNum) {
		this.isCustomBlockNum = isCustomBlockNum;
	}

	public void setMatchAction(boolean isMatchAction) {
		this.isMatchAction = isMatchAction;
	}

	public void addNewElement(Long element_id) {
		elementIdList.add(element_id);
	}

	/**
	 * Stores the block number as its decimal text, e.g. 3 becomes "3", so toString writes Block=3.
	 */
	public void setBeginEndBlock(int block_num) {
		beginEndBlockToken = new StringBuilder().append(block_num).toString();
	}

	public void setBeginEndBlock(String block_str) {
		beginEndBlockToken = block_str;
	}


	public String getBeginEndBlockToken() {
		return beginEndBlockToken;
	}


	/**
	 * Returns the list itself rather than a copy, so changes made by the caller show up in
	 * toString.
	 */
	public ArrayList<Long> getElementIdList() {
		return elementIdList;
	}

	public static String makeActionMatchToken() {
		return DataImportConstants.DATA_IMPORT_MEP_ACTION_MATCH_TOKEN;
	}

	public static String makeBlockToken(int n) {
		return new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_BLOCK_TOKEN).append("=").append(n).toString();
	}

	/**
	 * String.valueOf turns a null key into the text null instead of throwing, and the column list
	 * is used as given; e.g. ("SkipIfNull", "2,5") gives SkipIfNull=2,5.
	 */
	public static String makeSkipToken(String skipToken, String colList) {
		return new StringBuilder(String.valueOf(skipToken)).append("=").append(colList).toString();
	}

	public static String makeSepCharToken(String sepChar) {
		return new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_SEPCHAR_TOKEN).append("=").append(sepChar).toString();
	}

	/**
	 * For example, ("X", 5) gives ObjType=X,5, the form the constructor splits back into objType
	 * and sysId.
	 */
	public static String makeObjTypeToken(String objType, Long sysId) {
		return new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_OBJTYPE_TOKEN).append("=").append(objType).append(",").append(sysId).toString();
	}

	public static String makeIdToken(int n) {
		return new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_IDS_TOKEN).append("=").append(n).toString();
	}

	/**
	 * Writes sections in the order SepChar, ActionMatch, CustomBlockNum, ObjType, Block, Ids,
	 * SkipIfNull, putting ';' before a section only when some earlier one was written, so there is
	 * no leading or trailing separator; e.g. sepChar "|", match action on and ids 1,2 give
	 * SepChar=|;ActionMatch;Ids=1,2.
	 */
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();

		if ( sepChar != null ) {
			b.append(new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_SEPCHAR_TOKEN).append("=").append(sepChar).toString());
		}
		if ( isMatchAction ) {
			if ( sepChar != null ) {
				b.append(";");
			}

			b.append(DataImportConstants.DATA_IMPORT_MEP_ACTION_MATCH_TOKEN);
		}

		if ( isCustomBlockNum ) {
			if ( isMatchAction || sepChar != null ) {
				b.append(";");
			}

			b.append(DataImportConstants.DATA_IMPORT_MEP_CUSTOM_BLOCK_NUM_TOKEN);
		}

		if ( objType != null ) {
			if (  isCustomBlockNum || isMatchAction || sepChar != null ) {
				b.append(";");
			}

			b.append(new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_OBJTYPE_TOKEN).append("=").append(objType).append(",").append(sysId).toString());
		}

		if ( beginEndBlockToken != null ) {
			if ( objType != null || isCustomBlockNum || isMatchAction || sepChar != null ) {
				b.append(";");
			}

			b.append(new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_BLOCK_TOKEN).append("=").append(beginEndBlockToken).toString());
		}

		// Each guard repeats the test of every section written before it, so a new section must
		// also be added to the guards of the sections after it.
		if ( elementIdList.size() > 0 ) {
			if ( ( objType != null || beginEndBlockToken != null || isCustomBlockNum || isMatchAction || sepChar != null ) ) {
				b.append(";");
			}

			b.append(new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_IDS_TOKEN).append("=").toString());

			for ( int i=0; i<elementIdList.size(); i++ ) {
				if ( i > 0 ) {
					b.append(",");
				}
				b.append(new StringBuilder().append(elementIdList.get(i)).toString());
			}
		}

		if ( isSkipIfNull ) {
			if ( ( objType != null || elementIdList.size() > 0 || beginEndBlockToken != null || isCustomBlockNum || isMatchAction || sepChar != null ) ) {
				b.append(";");
			}

			b.append(new StringBuilder(DataImportConstants.DATA_IMPORT_MEP_SKIP_IF_NULL_TOKEN).append("=").toString());

			for ( int i=0; i<skipIfNullList.size(); i++ ) {
				if ( i > 0 ) {
					b.append(",");
				}
				b.append(new StringBuilder().append(skipIfNullList.get(i)).toString());
			}
		}

		return b.toString();
	}

	/**
	 * Null or empty input leaves every field at its default. A malformed section stops parsing at
	 * once, keeping whatever earlier sections set and ignoring later ones, while a section with an
	 * unknown key is simply skipped.
	 */
	public DataImportMetaAction(String meta_action) {

		if ( meta_action == null || meta_action.length() == 0 ) {
			return ;
		}

		String[] sections = meta_action.split(";");


		for (int i=0; i<sections.length; i++) {
			// Only the whole section is trimmed, so spaces inside a value remain; e.g. 'Ids=1, 2'
			// keeps only 1, because ' 2' fails the Long parse.
			sections[i] = sections[i].trim();

			if ( sections[i].startsWith(DataImportConstants.DATA_IMPORT_MEP_SEPCHAR_TOKEN) ) {
				// A value that is empty, or that contains a further '=', splits into other than
				// two parts and is rejected; e.g. SepChar=| yields exactly SepChar and |.
				String[] sepCharArray = sections[i].split("=");

				if ( sepCharArray.length != 2 || sepCharArray[1].length() < 1 ) {
					System.err.println(new StringBuilder("malformed sepCharArray, token=").append(sepCharArray).toString());
					return;
				}
				sepChar = sepCharArray[1];
			} else if ( sections[i].startsWith(DataImportConstants.DATA_IMPORT_MEP_ACTION_MATCH_TOKEN) ) {
				isMatchAction = true;
			} else if ( sections[i].startsWith(DataImportConstants.DATA_IMPORT_MEP_OBJTYPE_TOKEN) ) {
				String[] objTypeArray = sections[i].split("=");

				if ( objTypeArray.length != 2 || objTypeArray[1].length() < 1 ) {
					System.err.println(new StringBuilder("malformed objTypeArray, token=").append(objTypeArray).toString());
					return;
				}

				String objTypeSysIdTuple = objTypeArray[1];

				// The value must be exactly type,id; e.g. ObjType=X,5 sets objType to X and sysId
				// to the text 5, while X alone or X,5,6 stops parsing.
				String[] objTypeSysIdArray = objTypeSysIdTuple.split(",");

				if ( objTypeSysIdArray == null ) {
					System.err.println(new StringBuilder("malformed objTypeSysIdArray, token=").append(objTypeSysIdArray).toString());
					return;
				}

				if ( objTypeSysIdArray.length != 2 ) {
					System.err.println(new StringBuilder("malformed objTypeSysIdArray, token=").append(objTypeSysIdArray).toString());
					return;
				}

				objType = objTypeSysIdArray[0];

				try {
					sysId = objTypeSysIdArray[1];
				} catch (NumberFormatException e) {
					System.err.println(new StringBuilder("malformed objTypeSysIdArray, token=").append(objTypeSysIdArray).toString());
					return;
				}
			} else if ( sections[i].startsWith(DataImportConstants.DATA_IMPORT_MEP_CUSTOM_BLOCK_NUM_TOKEN) ) {
				isCustomBlockNum = true;
			} else if ( sections[i].startsWith(DataImportConstants.DATA_IMPORT_MEP_BLOCK_TOKEN) ) {
				// The block value is kept as text, not parsed as a number.
				String[] blocks = sections[i].split("=");

				if ( blocks.length != 2 || blocks[1].length() < 1 ) {
					System.err.println("malformed block");
					return;
				}
				beginEndBlockToken = blocks[1];
			} else if ( sections[i].startsWith(DataImportConstants.DATA_IMPORT_MEP_IDS_TOKEN) ) {
				String[] idlist = sections[i].split("=");

				if ( idlist.length != 2 || idlist[1].length() < 1 ) {
					System.err.println("malformed id section");
					return;
				}

				// Each id is parsed on its own, and a bad one is reported and skipped while the
				// rest are kept; e.g. Ids=3,x,7 adds 3 and 7.
				String[] ids = idlist[1].split(",");
				
				if ( ids.length < 1 ) {
					System.err.println("malformed id list");
					return;
				}

				for (int x=0; x<ids.length; x++) {
					try {
						elementIdList.add(new Long(ids[x]));
					} catch (NumberFormatException e) {
						System.err.println(new StringBuilder("Number error on token (").append(ids[x]).append(")").toString());
					}
				}

			} else if ( sections[i].startsWith(DataImportConstants.DATA_IMPORT_MEP_SKIP_IF_NULL_TOKEN) ) {
				// The flag is set before the value is checked, so a malformed SkipIfNull section
				// leaves it true even though parsing stops.
				isSkipIfNull = true;
				
				String[] idlist = sections[i].split("=");

				if ( idlist.length != 2 || idlist[1].length() < 1 ) {
					System.err.println("malformed id section");
					return;
				}

				String[] ids = idlist[1].split(",");
				
				if ( ids.length < 1 ) {
					System.err.println("malformed id list");
					return;
				}

				// Unlike Ids, a later SkipIfNull section replaces the list from an earlier one.
				skipIfNullList = new ArrayList<Long>();

				for (int x=0; x<ids.length; x++) {
					try {
						skipIfNullList.add(new Long(ids[x]));
					} catch (NumberFormatException e) {
						System.err.println(new StringBuilder("Number error on token (").append(ids[x]).append(")").toString());
					}
				}
			}
		}
	}


	/**
	 * Starts with every section absent; fill it through the setters and addNewElement, then call
	 * toString to get the string.
	 */
	public DataImportMetaAction() {
	}

	public String getSepChar() {
		return sepChar;
	}

	public void setSepChar(String sepChar) {
		this.sepChar = sepChar;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public boolean isSkipIfNull() {
		return isSkipIfNull;
	}

	public void setSkipIfNull(boolean isSkipIfNull) {
		this.isSkipIfNull = isSkipIfNull;
	}

	public ArrayList<Long> getSkipIfNullList() {
		return skipIfNullList;
	}

	public void setSkipIfNullList(ArrayList<Long> skipIfNullList) {
		this.skipIfNullList = skipIfNullList;
	}
}
