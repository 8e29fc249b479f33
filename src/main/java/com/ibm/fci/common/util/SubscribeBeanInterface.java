package com.ibm.fci.common.util;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;

/**
 * The subscriber host (the startup singleton bean that runs the subscribers): starts and stops a
 * subscriber by its subscribe id and reports its status.
 */
public interface SubscribeBeanInterface {

	/**
	 * Starts the subscriber; SUB_OK when it was started, otherwise the reason why not.
	 */
	public CFReason startSubscriber(Long subscriberId);

	/**
	 * Stops the subscriber; SUB_OK when it was told to stop, otherwise the reason why not.
	 */
	public CFReason stopSubscriber(Long subscriberId);

	/**
	 * The status of a running subscriber (id, target class as name, status text as description,
	 * status code as stereotype), or null when the host does not run it.
	 */
	public GenericTypePOJO getStatus(Long subscriberId);
}
