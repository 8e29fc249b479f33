/*
 * Mutable holder for the state of one column during an import row. All fields are public and set
 * directly by callers without checks. toString reports only the row index, both type ids, the
 * select-action flag and the source column name, leaving out the tuple, the element POJO and the
 * local-value fields.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;

public class LocalHelper {

	public static final String COPYRIGHT =	"\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	public  LocalHelper(){};
	public String src_col_name;
	public int row_index;
	public long dest_col_type;
	public long src_col_type;
	public boolean is_select_sql_action;

	public DataImportTuple dataImportTuple;
	public MetadataElementPOJO mepSrcPojoSkipIfNull;
	public boolean isLocalValue;
	public Long localValue;

	public String toString()
	{
		// The 500-character capacity only presizes the buffer; longer output still grows it.
		StringBuilder sb = new StringBuilder(500);

		sb.append("{row_index=").append( row_index );
		sb.append(",dest_col_type=").append( dest_col_type );
		sb.append(",src_col_type=").append( src_col_type );

		sb.append(",is_select_sql_action=").append( is_select_sql_action );
		sb.append(",src_col_name=").append(src_col_name);

		sb.append("}");
		return sb.toString();
	}

}
