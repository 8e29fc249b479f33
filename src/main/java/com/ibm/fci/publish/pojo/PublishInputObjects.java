package com.ibm.fci.publish.pojo;

import java.util.List;

/**
 * The objects of one publish request, as sent in JSON to /FCI.PUBLISH.REQUEST or the publish
 * service: {"objects":[{"type":"PARTY","id":1001}, ...]}.
 */
public class PublishInputObjects {

	private List<PublishObjectInputData> objects;

	public List<PublishObjectInputData> getObjects() {
		return objects;
	}

	public void setObjects(List<PublishObjectInputData> objects) {
		this.objects = objects;
	}

	@Override
	public String toString() {
		return "PublishInputObjects [objects=" + objects + "]";
	}
}
