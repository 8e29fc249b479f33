/*
 * Carries one page of search results together with a flag telling the caller that more results
 * exist beyond those returned.
 */
package com.ibm.fci.dao.common.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for search response data. It includes an indicator that
 * more data is available than was returned.
 *
 */
public class SearchResponse<S> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n"
			+ "\nIBM Financial Crimes Insight with Watson PID 5900-A0H"
			+ "\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41"
			+ "\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved"
			+ "\n\nUS Government Users Restricted Rights - Use, duplication or"
			+ "\ndisclosure restricted by GSA ADP Schedule Contract with"
			+ "\nIBM Corp.\n\n";
	private boolean moreDataAvailable;
	private List<S> data;
	
    public boolean getMoreDataAvailable() {
        return moreDataAvailable;
    }

    public void setMoreDataAvailable(boolean moreDataAvailable) {
        this.moreDataAvailable = moreDataAvailable;
    }
    
    public List<S> getData() {
		return data;
	}

	public void setData(List<S> data) {
		this.data = data;
	}

	/**
	 * Creates the list on first use, so add works before setData is called. After setData, it
	 * appends to the list the caller passed in.
	 */
	public void add(S object){
		if (data == null){
			data = new ArrayList<S>();
		}
		
		data.add(object);
	}

	/**
	 * Returns null when no list exists or i is past the end, the same result as for a stored null
	 * element. A negative i passes the size check and reaches data.get, which throws.
	 */
	public S get(int i) {
		if (data != null && data.size() > i){
			return data.get(i);
		}
		return null;
	}

}
