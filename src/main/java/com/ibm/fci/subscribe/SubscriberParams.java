package com.ibm.fci.subscribe;

import com.ibm.fci.dao.config.pojo.SubscribePOJO;

/*
 * class to wrap the parameters used to initialize a subscriber object
 */

public class SubscriberParams {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Vendor 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor.\n\n";

    /**
     * May be null. AbstractSubscriber then reports an empty init string and INVALID_ID.
     */
    private SubscribePOJO subscribePOJO;
    
    /**
     * @param subscribePOJO Subscribe POJO.
     */
    public SubscriberParams(SubscribePOJO subscribePOJO) {
    	this.subscribePOJO = subscribePOJO;
    }
    
    /**
     * @return the Subscribe POJO which contains subscribe configuration info
     */
    public SubscribePOJO getSubscribePOJO() {
        return subscribePOJO;
    }

	/**
	 * @param subscribePOJO the Subscribe POJO to set
	 */
	public void setSubscribePOJO(SubscribePOJO subscribePOJO) {
		// Subscribers read the POJO through this wrapper on every call, so replacing it changes
		// what every subscriber sharing the wrapper reports.
		this.subscribePOJO = subscribePOJO;
	}
}
