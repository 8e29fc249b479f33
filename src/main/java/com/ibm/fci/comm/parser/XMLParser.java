package com.ibm.fci.comm.parser;

import com.ibm.fci.comm.util.Communication;
import com.ibm.fci.comm.util.Constants;
import com.ibm.fci.comm.util.Utility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns one raw e-mail or chat document (one XML document per line of the input files) into the JSON
 * of a Communication, whose keys are the column names CommProcessor reads.
 *
 * <pre>
 * &lt;email globalCommId="E-1" startTime="2018-03-05T10:15:00" endTime="2018-03-05T10:15:00"&gt;
 *   &lt;subject&gt;...&lt;/subject&gt;
 *   &lt;participant role="primary"&gt;alice@bank.com&lt;/participant&gt;
 *   &lt;participant role="participant"&gt;bob@bank.com&lt;/participant&gt;
 *   &lt;body type="text/plain"&gt;...&lt;/body&gt;
 *   &lt;attachment name="q1.xlsx"&gt;...&lt;/attachment&gt;
 * &lt;/email&gt;
 *
 * &lt;chat globalCommId="C-1" startTime="..." endTime="..."&gt;
 *   &lt;participant role="primary"&gt;alice.chat&lt;/participant&gt; ...
 *   &lt;message from="alice.chat"&gt;...&lt;/message&gt;
 *   &lt;message from="SYSTEM"&gt;bob.chat joined&lt;/message&gt;
 * &lt;/chat&gt;
 * </pre>
 *
 * Times are in Constants.XML_FORMAT and come out in Constants.DB_FORMAT. A document that does not
 * parse throws, so the Spark job reading it fails.
 */
public class XMLParser {

	public static String parseEmailData(Object xml) throws Exception {
		Element root = parse(xml);
		Communication comm = newCommunication(root, Constants.EMAIL_COMM_TYPE);
		comm.setCommSubject(childText(root, "subject"));

		// the text/plain body is the text; without one, every body is taken
		StringBuilder text = new StringBuilder();
		NodeList bodies = root.getElementsByTagName(Constants.BODY);
		for (int i = 0; i < bodies.getLength(); i++) {
			Element body = (Element) bodies.item(i);
			if (Constants.TEXT_PLAIN.equalsIgnoreCase(body.getAttribute("type"))) {
				append(text, body.getTextContent());
			}
		}
		if (text.length() == 0) {
			for (int i = 0; i < bodies.getLength(); i++) {
				append(text, bodies.item(i).getTextContent());
			}
		}
		comm.setCommText(text.toString());
		comm.setMetaFeatures(comm.generateMetaFeatures(sizeFeatures(root, comm.getCommText())));
		return comm.toJSON();
	}

	public static String parseChatData(Object xml) throws Exception {
		Element root = parse(xml);
		Communication comm = newCommunication(root, Constants.CHAT_COMM_TYPE);
		comm.setCommSubject(childText(root, "subject"));

		// messages of the chat system (joins, leaves) are not part of the conversation
		StringBuilder text = new StringBuilder();
		NodeList messages = root.getElementsByTagName("message");
		for (int i = 0; i < messages.getLength(); i++) {
			Element message = (Element) messages.item(i);
			if (!Constants.SYSTEM_ENDPOINT.equalsIgnoreCase(message.getAttribute("from"))) {
				append(text, message.getTextContent());
			}
		}
		comm.setCommText(text.toString());
		comm.setMetaFeatures(comm.generateMetaFeatures(sizeFeatures(root, comm.getCommText())));
		return comm.toJSON();
	}

	private static Element parse(Object xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(String.valueOf(xml))))
				.getDocumentElement();
	}

	/**
	 * Common fields. Every field gets a value (empty when the document has none), because
	 * Communication.toJSON drops null fields and CommProcessor reads every column.
	 */
	private static Communication newCommunication(Element root, String commType) throws Exception {
		Communication comm = new Communication();
		comm.setCommType(commType);
		comm.setCommChannel(Constants.ECOMM_CHANNEL);
		comm.setGlobalCommId(root.getAttribute("globalCommId"));
		String startTime = Utility.formatDate(root.getAttribute("startTime"));
		comm.setCommStartTime(startTime);
		String endTime = root.getAttribute("endTime");
		comm.setCommEndTime(Utility.isNotEmpty(endTime) ? Utility.formatDate(endTime) : startTime);

		String initiator = Constants.EMPTY_STRING;
		List<String> participants = new ArrayList<String>();
		NodeList nodes = root.getElementsByTagName(Constants.PARTICIPANT);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element participant = (Element) nodes.item(i);
			String contact = participant.getTextContent().trim();
			if (Constants.PRIMARY.equalsIgnoreCase(participant.getAttribute("role"))) {
				initiator = contact;
			} else {
				participants.add(contact);
			}
		}
		comm.setInitiator(initiator);
		comm.setParticipants(participants);
		return comm;
	}

	private static Map<String, String> sizeFeatures(Element root, String text) {
		NodeList attachments = root.getElementsByTagName(Constants.ATTACHMENT);
		long totalSize = Utility.computeSize(text);
		for (int i = 0; i < attachments.getLength(); i++) {
			totalSize += Utility.computeSize(attachments.item(i).getTextContent());
		}
		Map<String, String> features = new LinkedHashMap<String, String>();
		features.put(Constants.NO_OF_ATTACHMENTS, String.valueOf(attachments.getLength()));
		features.put(Constants.TOTAL_SIZE, String.valueOf(totalSize));
		return features;
	}

	private static String childText(Element root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : Constants.EMPTY_STRING;
	}

	private static void append(StringBuilder text, String part) {
		if (text.length() > 0) {
			text.append("\n");
		}
		text.append(part.trim());
	}
}
