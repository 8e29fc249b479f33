package com.ibm.fci.dao.publish.pojo;

/**
 * One publish handler configured for a publish type (CFCONFIG.PUBLISH): the class name of the
 * handler and whether it is enabled.
 */
public class PublishPOJO {
	private String publishTarget;
	private boolean enabled;

	public String getPublish_target() {
		return publishTarget;
	}

	public void setPublish_target(String publishTarget) {
		this.publishTarget = publishTarget;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "PublishPOJO [publish_target=" + publishTarget + ", enabled=" + enabled + "]";
	}
}
