package com.ibm.fci.export;

/**
 * A note of a folio. timestamp is in epoch milliseconds; offSetInMinutes is the writer's time zone
 * offset; parentId names the note this one answers.
 */
public class Note {
	public String id;
	public String parentId;
	public String type;
	public String text;
	public String userId;
	public long timestamp;
	public Integer offSetInMinutes;

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Integer getOffSetInMinutes() {
		return offSetInMinutes;
	}

	@Override
	public String toString() {
		return "Note [id=" + id + ", parentId=" + parentId + ", type=" + type + ", userId=" + userId + ", timestamp=" + timestamp + "]";
	}
}
