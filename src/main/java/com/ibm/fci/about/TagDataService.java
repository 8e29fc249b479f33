/*
 * Reads the tag files of one extension from the software tag folder and turns each into a Tag. The
 * no-argument get lists the folder, parses every matching file as XML and maps its root element
 * into nested maps via content and name. The lookup by id walks that same full listing. The
 * subclasses differ only in the extension they pass in, which is the only state an instance holds.
 */
package com.ibm.fci.about;

import com.ibm.fci.SystemPropertyConstants;
import com.ibm.fci.logger.AboutLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Lists the tag files of one kind (by file extension) in the software tag folder of the installation
 * (CF.DM.SWIDTAG.DIRECTORY), in file name order.
 */
abstract class TagDataService extends DataServiceImpl {

	private static final ISSLogger logger = AboutLogger.singleton();

	private final String extension;

	TagDataService(String extension) {
		this.extension = extension;
	}

	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "get";
		// The folder comes from the system property, or the default path when the property is
		// unset.
		File folder = new File(SyspropDataService.singleton().getAsString(SystemPropertyConstants.DM_SWIDTAG_DIRECTORY,
				SystemPropertyConstants.DM_SWIDTAG_DIRECTORY_DEFAULT));
		// listFiles returns null when the path is not a readable directory. The filter keeps names
		// ending in the extension, case-sensitively.
		File[] files = folder.listFiles((dir, name) -> name.endsWith(extension));
		List<IData> tags = new ArrayList<IData>();
		// A missing folder gives an empty list rather than an error.
		if (files == null) {
			logger.trace(this, fn, "No tag folder " + folder);
			return tags;
		}
		// File sorts by path name, so the tags come back in file name order.
		Arrays.sort(files);
		for (File file : files) {
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
				Tag tag = new Tag();
				// The id is the file name minus the extension, e.g. "product.swidtag" becomes
				// "product".
				tag.id = file.getName().substring(0, file.getName().length() - extension.length());
				tag.type = name(root);
				tag.content = content(root);
				tags.add(tag);
			} catch (Exception e) {
				logger.exception(this, fn, e);
				// One unreadable or malformed file fails the whole listing; no partial list is
				// returned.
				throw new InternalServerErrorException("Unable to read the tag file " + file + ": " + e);
			}
		}
		return tags;
	}

	/**
	 * The tag with the id (its file name without extension).
	 */
	public IData get(ULocale locale, Principal principal, String id)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		// Each lookup re-parses every tag file. NotFoundException is thrown when no file name
		// matches the id.
		for (IData tag : get(locale, principal)) {
			if (((Tag) tag).id.equals(id)) {
				return tag;
			}
		}
		throw new NotFoundException();
	}

	private static Map<String, Object> content(Element element) {
		Map<String, Object> content = new LinkedHashMap<String, Object>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			// Namespace declarations (xmlns and xmlns:prefix) are left out of the content.
			if (!attribute.getName().startsWith("xmlns")) {
				content.put(name(attribute), attribute.getValue());
			}
		}
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String name = name(child);
				Object value = content((Element) child);
				Object present = content.get(name);
				// The first child of a name is stored as its map. A second one replaces it with a
				// ChildList of both, and later ones are appended; three Entity children give a
				// ChildList of three maps.
				if (present instanceof ChildList) {
					((ChildList) present).add(value);
				} else if (present != null) {
					content.put(name, new ChildList(present, value));
				} else {
					content.put(name, value);
				}
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Text and CDATA pieces between child elements are joined into one string.
				text.append(child.getNodeValue());
			}
		}
		// Text that is only whitespace, such as indentation, adds no "text" entry.
		if (text.toString().trim().length() > 0) {
			content.put("text", text.toString().trim());
		}
		return content;
	}

	private static String name(Node node) {
		String name = node.getNodeName();
		// The namespace prefix is dropped, e.g. "swid:Entity" becomes "Entity". Without a colon,
		// indexOf gives -1, so substring(0) keeps the whole name.
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * The elements of a name that repeats.
	 */
	private static class ChildList extends ArrayList<Object> {

		private static final long serialVersionUID = 1L;

		/**
		 * A ChildList is only created on a second occurrence, so it always holds at least two
		 * entries.
		 */
		ChildList(Object first, Object second) {
			add(first);
			add(second);
		}
	}
}
