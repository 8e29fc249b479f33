/*
 * Builds an XML Schema document as a string from the logical-object metadata in the MetadataCache.
 * create takes a read hold on the cache, checks that the id is a top-level logical object, then
 * addType and addChildren walk the element tree, writing one complexType per logical object into a
 * map keyed by object name. After the root element declarations, the map's values are appended in
 * insertion order. The read hold is released in finally, so the exceptions thrown after
 * getReadInstance release it too.
 */
package com.ibm.fci.rest.logicalobject.resources;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.data_import.DataTypeSetHelper;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the XML schema of a logical object from its metadata elements: a complex type per logical
 * object (fields as elements of their XML type, groups as nested elements, arrays as repeated
 * nested elements, references as elements of the referenced object's type, which the schema
 * defines as well).
 */
public class MetadataElementToXSDMapper {

	/**
	 * Declares the xs prefix and qualified element form; create appends the closing schema tag
	 * itself.
	 */
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\">\n";

	/**
	 * The schema of the logical object: its type and an element of that type named after it. A
	 * field the database requires (and does not generate) must occur.
	 */
	public static String createXSD(Long objectId) throws MetadataCacheException, CFException {
		return create(objectId, false);
	}

	/**
	 * The schema the rules engine takes the logical object in and out with: elements
	 * "objectInput" and "objectOutput" of the object's type, in which every field is optional and
	 * nillable, as rules may leave any field unset.
	 */
	public static String createWodmIoXSD(Long objectId) throws MetadataCacheException, CFException {
		return create(objectId, true);
	}

	private static String create(Long objectId, boolean io) throws MetadataCacheException, CFException {
		// Every getReadInstance must be matched by releaseRead, which the finally below does.
		MetadataCache metadataCache = MetadataCache.getReadInstance(CFConstants.LOGICAL_TYPE_SYS_ID);
		try {
			MetadataElementPOJO lo = logicalObject(metadataCache.getByID(objectId), objectId);
			// Insertion order puts the root object's type first, then each referenced object in
			// the order its first reference is met while the tree is walked.
			Map<String, String> types = new LinkedHashMap<String, String>();
			addType(metadataCache, lo, types, io);

			StringBuilder sb = new StringBuilder(HEADER);
			if (io) {
				// In io mode an object named "Party", for example, yields elements PartyInput and
				// PartyOutput, both of type Party.
				sb.append("  <xs:element name=\"").append(xml(lo.getName())).append("Input\" type=\"").append(xml(lo.getName())).append("\"/>\n");
				sb.append("  <xs:element name=\"").append(xml(lo.getName())).append("Output\" type=\"").append(xml(lo.getName())).append("\"/>\n");
			} else {
				sb.append("  <xs:element name=\"").append(xml(lo.getName())).append("\" type=\"").append(xml(lo.getName())).append("\"/>\n");
			}
			for (String type : types.values()) {
				sb.append(type);
			}
			sb.append("</xs:schema>\n");
			return sb.toString();
		} finally {
			metadataCache.releaseRead();
		}
	}

	private static MetadataElementPOJO logicalObject(MetadataElementPOJO element, Long id) throws CFException {
		// Only a parentless element of the logical type system passes; anything else throws
		// CFException with the requested id as its argument.
		if (!CFConstants.LOGICAL_TYPE_SYS_ID.equals(element.getSystem_id()) || element.getParent_element() != null) {
			throw new CFException(CFReason.LOGOBJ_INVALID_ID, String.valueOf(id));
		}
		return element;
	}

	private static void addType(MetadataCache metadataCache, MetadataElementPOJO lo, Map<String, String> types, boolean io)
			throws MetadataCacheException, CFException {
		// A name already in the map returns at once, even while it still holds the empty
		// placeholder, so repeated or cyclic references write each type only once and the
		// recursion ends.
		if (types.containsKey(lo.getName())) {
			return;
		}
		// The placeholder goes in before the children are walked, so a reference back to this
		// object during the walk hits the check above.
		types.put(lo.getName(), "");
		StringBuilder sb = new StringBuilder(500);
		sb.append("  <xs:complexType name=\"").append(xml(lo.getName())).append("\">\n");
		addChildren(metadataCache, lo, sb, "    ", types, io);
		sb.append("  </xs:complexType>\n");
		// Replaces the placeholder; the key keeps the position it got at its first put.
		types.put(lo.getName(), sb.toString());
	}

	private static void addChildren(MetadataCache metadataCache, MetadataElementPOJO parent, StringBuilder sb, String indent,
			Map<String, String> types, boolean io) throws MetadataCacheException, CFException {
		sb.append(indent).append("<xs:sequence>\n");
		for (MetadataElementPOJO child : parent.getChildren()) {
			// An element without an element type gets the stereotype "" and falls through to the
			// plain field branch.
			String kind = child.getMetadata_element_type() == null ? "" : child.getMetadata_element_type().getStereotype();
			String name = xml(child.getName());
			if (CFConstants.LOGOBJ_MDT_STR_LO_GROUP.equals(kind) || CFConstants.LOGOBJ_MDT_STR_LO_ARRAY.equals(kind)) {
				// Groups and arrays become anonymous nested types and are always optional; an
				// array may also repeat without limit.
				sb.append(indent).append("  <xs:element name=\"").append(name).append("\" minOccurs=\"0\"")
						.append(CFConstants.LOGOBJ_MDT_STR_LO_ARRAY.equals(kind) ? " maxOccurs=\"unbounded\"" : "").append(">\n");
				sb.append(indent).append("    <xs:complexType>\n");
				addChildren(metadataCache, child, sb, indent + "      ", types, io);
				sb.append(indent).append("    </xs:complexType>\n");
				sb.append(indent).append("  </xs:element>\n");
			} else if (CFConstants.LOGOBJ_MDT_STR_LO_REFERENCE.equals(kind)) {
				// The referenced element must pass the same logical-object check, else
				// CFException; its type is added to the map once and this element refers to it by
				// name.
				MetadataElementPOJO referenced = logicalObject(metadataCache.getByID(child.getFocal_element().getMetadata_element_id()),
						child.getFocal_element().getMetadata_element_id());
				addType(metadataCache, referenced, types, io);
				sb.append(indent).append("  <xs:element name=\"").append(name).append("\" type=\"").append(xml(referenced.getName()))
						.append("\" minOccurs=\"0\"").append(io ? " nillable=\"true\"" : "").append("/>\n");
			} else {
				// A field is required only outside io mode, when it is not read-only and its
				// minimum cardinality is set and above 0. For example, a writable field with
				// minimum 1 gives minOccurs="1", while minimum 0, no minimum, or read-only gives
				// "0".
				boolean required = !io && !child.isRead_only() && child.getMin_cardinality() != null && child.getMin_cardinality() > 0;
				sb.append(indent).append("  <xs:element name=\"").append(name).append("\" type=\"")
						.append(xsdType(metadataCache, child)).append("\" minOccurs=\"").append(required ? "1" : "0").append('"')
						.append(io ? " nillable=\"true\"" : "").append("/>\n");
			}
		}
		sb.append(indent).append("</xs:sequence>\n");
	}

	private static String xsdType(MetadataCache metadataCache, MetadataElementPOJO field) {
		// A field with no datatype becomes xs:string, and so does a datatype id found in none of
		// the four sets below.
		if (field.getMetadata_element_datatype() == null) {
			return "xs:string";
		}
		DataTypeSetHelper types = metadataCache.getDataTypeSetHelper();
		long id = field.getMetadata_element_datatype().getId();
		// The sets are tested in the order int, long, decimal, time, so an id in more than one set
		// takes the first match.
		if (types.getSetIntIds().contains(id)) {
			return "xs:int";
		} else if (types.getSetLongIds().contains(id)) {
			return "xs:long";
		} else if (types.getSetDecimalIds().contains(id)) {
			return "xs:double";
		} else if (types.getSetTimeIds().contains(id)) {
			return "xs:dateTime";
		}
		return "xs:string";
	}

	/**
	 * Every name written into the schema goes through this conversion.
	 */
	private static String xml(String s) {
		return StringUtils.toXMLString(s);
	}
}
