/*
 * Models one logic object in an export: a type, an id and its instances. The accessors use
 * lower-case getinstances and setinstances, unlike the usual bean form. toString expands the
 * instances array with Arrays.toString.
 */
package com.ibm.fci.export;

import java.util.Arrays;

public class LogicObj {
	public String type;
	public String id;
	public LogicObjInstance[] instances;
	
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public LogicObjInstance[] getinstances() {
		return instances;
	}
	
	public void setinstances(LogicObjInstance[] instances) {
		this.instances = instances;
	}
	

	@Override
	public String toString() {
		return "LogicObj [type=" + type + ", id=" + id + ", instances=" + Arrays.toString(instances) + "]";
	}


	
}
