package com.ibm.fci.dao.publish;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.count;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.utils.DAOInputException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J79: publishing a type definition sends the objects of that type to /FCI.PUBLISH.REQUEST, only
 * those that changed since its last publication; types that are not definitions are refused.
 */
public class PublishControllerTest {

	@BeforeClass
	public static void init() throws Exception {
		AnalysisRequestMessageReceiverTest.init();
	}

	@Test
	public void publishesTheObjectsOfATypeSinceTheLastTime() throws Exception {
		long type = FactTestData.insert("INSERT INTO CFFACT.PARTY_TYPE (NAME, STEREOTYPE) VALUES ('Pubsub type', 'pubsub_type')");
		long party = FactTestData.insert("INSERT INTO CFFACT.PARTY (IS_INDIVIDUAL, PARTY_TYPE_ID) VALUES (TRUE, ?)", type);

		PublishController.publishByType(ObjectType.PARTY_TYPE, type);
		assertEquals("{\"objects\":[{\"type\":\"party\",\"id\":" + party + "}]}",
				find("/FCI.PUBLISH.REQUEST", null, t -> t.contains("\"id\":" + party)).getText());
		assertEquals(1, count("SELECT COUNT(*) FROM CFCONFIG.PUBLISH_HISTORY H JOIN CFFACT.OBJECT_TYPE T ON T.OBJECT_TYPE_ID = H.OBJECT_TYPE_ID "
				+ "WHERE T.STEREOTYPE = 'party_type' AND H.OBJECT_ID = ?", type));

		// nothing changed since: nothing is sent again
		PublishController.publishByType(ObjectType.PARTY_TYPE, type);
		assertNull(find("/FCI.PUBLISH.REQUEST", null, t -> t.contains("\"id\":" + party)));
	}

	@Test
	public void onlyTypeDefinitionsArePublished() throws Exception {
		try {
			PublishController.publishByType(ObjectType.PARTY, 1L);
			fail("published");
		} catch (DAOInputException e) {
			assertEquals(CFReason.INVALID_OBJECT_TYPE, e.getReason());
		}
	}
}
