package com.ibm.fci.dao.logical_object_engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the logical object service and controller.
 */
public class LogicalObjectUtils {

	private static final String OBJECT_ID = "OBJECT_ID";

	/**
	 * The lists of a definition that may be given as a single object instead of an array.
	 */
	private static final List<String> TABLE_LISTS = Arrays.asList("joinedTables", "linkedTable", "columns");

	/**
	 * Returns the definition with every table or column list that was given as a single object
	 * turned into an array of that object.
	 */
	public static String convertJsonToTablesInArrayFormat(String json) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = mapper.readTree(json);
		toArrays(mapper, root);
		return mapper.writeValueAsString(root);
	}

	private static void toArrays(ObjectMapper mapper, JsonNode node) {
		if (node instanceof ObjectNode) {
			ObjectNode object = (ObjectNode) node;
			Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				if (TABLE_LISTS.contains(field.getKey()) && field.getValue().isObject()) {
					ArrayNode array = mapper.createArrayNode();
					array.add(field.getValue());
					field.setValue(array);
				}
				toArrays(mapper, field.getValue());
			}
		} else if (node instanceof ArrayNode) {
			for (JsonNode element : node) {
				toArrays(mapper, element);
			}
		}
	}

	/**
	 * A whole number given as a number or as its text; null for anything else.
	 */
	public static BigInteger convertToBigInteger(Object value) {
		if (value instanceof BigInteger) {
			return (BigInteger) value;
		}
		if (value instanceof Number) {
			try {
				return new BigDecimal(value.toString()).toBigIntegerExact();
			} catch (NumberFormatException | ArithmeticException e) {
				return null;
			}
		}
		if (value instanceof String) {
			try {
				return new BigDecimal(((String) value).trim()).toBigIntegerExact();
			} catch (NumberFormatException | ArithmeticException e) {
				return null;
			}
		}
		return null;
	}

	public static Long convertToLong(Object value) {
		BigInteger bi = convertToBigInteger(value);
		return (bi == null || bi.bitLength() > 63) ? null : Long.valueOf(bi.longValue());
	}

	/**
	 * The CF object types (CFFACT.OBJECT_TYPE) by the name searches give an object's type: the
	 * stereotype with each word capitalized and the underscores left out (party is "Party",
	 * physical_object "PhysicalObject").
	 */
	public static Map<String, GenericTypePOJO> getNetworkSearchObjectTypeNameMap() throws DAOException {
		Map<String, GenericTypePOJO> map = new HashMap<String, GenericTypePOJO>();
		for (GenericTypePOJO gtp : GenericTypeDAO.getAll(StereotypeLookupType.OBJECT_TYPE)) {
			StringBuilder name = new StringBuilder();
			for (String word : gtp.getStereotype().split("_")) {
				if (!word.isEmpty()) {
					name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
				}
			}
			map.put(name.toString(), gtp);
		}
		return map;
	}

	/**
	 * True when no value of the data (inside its objects and arrays too) is other than null.
	 */
	public static boolean jsonOnlyHasNullValues(JSONObject json) {
		for (Object value : json.values()) {
			if (!isNull(value)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof JSONObject) {
			return jsonOnlyHasNullValues((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			for (Object element : (JSONArray) value) {
				if (!isNull(element)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * True when the data gives a value other than null to a field other than OBJECT_ID of a table
	 * of the object whose prominence is not 0 (the object's own table has none).
	 */
	public static boolean hasAtLeastOneFieldAtPrecedenceGT0(JSONObject data, LogicalObject lo) {
		return hasValue(data, lo.getRootAsDefTable());
	}

	private static boolean hasValue(JSONObject data, LogicalObjectDefTable table) {
		if (data == null || (table.getProminence() != null && "0".equals(table.getProminence().trim()))) {
			return false;
		}
		for (LogicalObjectDefColumn column : table.getColumns()) {
			if (OBJECT_ID.equals(column.getLogicalField())) {
				continue;
			}
			Object holder = (column.getGroupName() != null) ? data.get(column.getGroupName()) : data;
			if (holder instanceof JSONObject && !isNull(((JSONObject) holder).get(column.getLogicalField()))) {
				return true;
			}
		}
		for (LogicalObjectDefTable linked : table.getLinkedTable()) {
			if (linked.getArrayName() != null) {
				Object array = data.get(linked.getArrayName());
				if (array instanceof JSONArray) {
					for (Object element : (JSONArray) array) {
						if (element instanceof JSONObject && hasValue((JSONObject) element, linked)) {
							return true;
						}
					}
				}
			} else if (!linked.isObjectReferenceTable() && hasValue(data, linked)) {
				return true;
			}
		}
		return false;
	}
}
