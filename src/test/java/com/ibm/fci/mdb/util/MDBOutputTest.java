package com.ibm.fci.mdb.util;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.analysis.message.AnalysisRunDetails;
import com.ibm.fci.analysis.message.AnalysisRunParameters;
import com.ibm.fci.analysis.message.MessageObject;
import com.ibm.fci.analysis.message.ObjectReference;
import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;
import com.ibm.fci.common.util.CFXmlObject;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An analytic reads its run parameters from the message the director sent and posts the outcome
 * of the run to /FCI.ANALYSIS.RESPONSE; a message that holds no run parameters reads as null.
 */
public class MDBOutputTest {

	@BeforeClass
	public static void init() throws Exception {
		AnalysisRequestMessageReceiverTest.init();
	}

	@Test
	public void readsParametersAndSendsTheOutcome() throws Exception {
		AnalysisRunParameters sent = new AnalysisRunParameters();
		sent.setAnalysisRunID(880088L);
		sent.setContext("aml");
		AnalysisRunParameters read = MDBInput.readRunParameters(roundTrip("/FCI.RISK", CFXmlObject.marshal(sent)));
		assertEquals(880088L, read.getAnalysisRunID());
		assertNull(MDBInput.readRunParameters(roundTrip("/FCI.RISK", "not xml")));

		MDBOutput.sendRunResults(read, true);
		String text = find("/FCI.ANALYSIS.RESPONSE", null, t -> t.contains("880088")).getText();
		AnalysisRunDetails details = CFXmlObject.unmarshal(text, AnalysisRunDetails.class);
		assertEquals(880088L, details.getAnalysisRunID());
		assertTrue(details.isSuccess());
	}

	/** A context with ObjectReference can be built, and the reference is written as its message object's ID. */
	@Test
	public void writesAnObjectReferenceAsTheId() throws Exception {
		JAXBContext context = JAXBContext.newInstance(ObjectReference.class, com.ibm.fci.dao.party.pojo.ObjectFactory.class);
		MessageObject party = new MessageObject();
		party.setId("party1000");
		ObjectReference reference = new ObjectReference();
		reference.setReference(party);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(new JAXBElement<>(new QName("ref"), ObjectReference.class, reference), xml);
		assertTrue(xml.toString(), xml.toString().endsWith("<ref><reference>party1000</reference></ref>"));
	}
}
