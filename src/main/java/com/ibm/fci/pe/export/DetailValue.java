package com.ibm.fci.pe.export;

/**
 * One measure of a provider's detail table, with the provider's value and its peer group's count
 * and mean.
 */
public class DetailValue {
	public String measure;
	public String dimension;
	public String group;
	public String value;
	public String valueCount;
	public String valueMean;
}
