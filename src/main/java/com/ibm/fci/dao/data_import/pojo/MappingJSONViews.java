package com.ibm.fci.dao.data_import.pojo;

/**
 * Jackson views of the mapping POJOs: the properties marked with GetView are the ones a mapping is answered with.
 */
public class MappingJSONViews {

	public static class GetView {
	}
}
