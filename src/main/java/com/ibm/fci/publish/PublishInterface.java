package com.ibm.fci.publish;

import java.util.List;

/**
 * A publish handler: hands published objects on to a target system. PublishWorker loads the
 * handlers enabled for an object type by class name (public no-argument constructor).
 */
public interface PublishInterface {

	/**
	 * Publishes one batch of objects of one type.
	 *
	 * @param type the object type (its value, e.g. "party")
	 * @param objects the XML of each object
	 * @param errors where the handler adds the XML of each object it could not publish
	 * @return false when the whole batch failed
	 */
	public boolean publish(String type, List<String> objects, List<String> errors);
}
