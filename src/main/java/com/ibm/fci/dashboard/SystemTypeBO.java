package com.ibm.fci.dashboard;

/**
 * One element system type of CFCONFIG.ELEMENT_SYSTEM_TYPE, as the dashboard lists it.
 */
public class SystemTypeBO {
	public int typeId;
	public String name;
	public String description;
	public String stereotype;

	@Override
	public String toString() {
		return "SystemTypeBO [typeId=" + typeId + ", name=" + name + ", description=" + description + ", stereotype=" + stereotype + "]";
	}
}
