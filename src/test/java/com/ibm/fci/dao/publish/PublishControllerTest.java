/*
 * Publishes by party type through PublishController.publishByType and checks the messages on
 * /FCI.PUBLISH.REQUEST and the rows in CFCONFIG.PUBLISH_HISTORY. The message helpers find and
 * count come from AnalysisRequestMessageReceiverTest, and its init runs first. Each test inserts
 * its own type and parties, then filters messages on the ids it created, so messages left by other
 * tests cannot match.
 */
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

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing a type definition sends the objects of that type to /FCI.PUBLISH.REQUEST, only
 * those that changed since its last publication; types that are not definitions are refused.
 */
public class PublishControllerTest {

	@BeforeClass
	public static void init() throws Exception {
		AnalysisRequestMessageReceiverTest.init();
	}

	@Test
	public void publishesTheObjectsOfATypeSinceTheLastTime() throws Exception {
		// The distinct stereotype keeps this type apart from other tests' types. The value insert
		// returns is used as the new row's id.
		long type = FactTestData.insert("INSERT INTO CFFACT.PARTY_TYPE (NAME, STEREOTYPE) VALUES ('Pubsub type', 'pubsub_type')");
		long party = FactTestData.insert("INSERT INTO CFFACT.PARTY (IS_INDIVIDUAL, PARTY_TYPE_ID) VALUES (TRUE, ?)", type);

		PublishController.publishByType(ObjectType.PARTY_TYPE, type);
		// Exactly one object in the body means the publication held this party and nothing else.
		assertEquals("{\"objects\":[{\"type\":\"party\",\"id\":" + party + "}]}",
				find("/FCI.PUBLISH.REQUEST", null, t -> t.contains("\"id\":" + party)).getText());
		// The history row is found through OBJECT_TYPE by the stereotype 'party_type', keyed on
		// this type's id. A second row would mean the publication was recorded twice.
		assertEquals(1, count("SELECT COUNT(*) FROM CFCONFIG.PUBLISH_HISTORY H JOIN CFFACT.OBJECT_TYPE T ON T.OBJECT_TYPE_ID = H.OBJECT_TYPE_ID "
				+ "WHERE T.STEREOTYPE = 'party_type' AND H.OBJECT_ID = ?", type));

		// nothing changed since: nothing is sent again
		PublishController.publishByType(ObjectType.PARTY_TYPE, type);
		// The second call sends no message carrying this party's id.
		assertNull(find("/FCI.PUBLISH.REQUEST", null, t -> t.contains("\"id\":" + party)));
	}

	@Test
	public void publishesAllObjectsSharingTheLastTimestampOfAFullBatch() throws Exception {
		long type = FactTestData.insert("INSERT INTO CFFACT.PARTY_TYPE (NAME, STEREOTYPE) VALUES ('Pubsub bulk type', 'pubsub_bulk_type')");
		// one bulk load: more parties than a batch holds, all with the same timestamp
		FactTestData.insert("INSERT INTO CFFACT.PARTY (IS_INDIVIDUAL, PARTY_TYPE_ID, TIMESTAMP) "
				+ "SELECT TRUE, ?, TIMESTAMP '2020-01-01 00:00:00' FROM SYSTEM_RANGE(1, 1001)", type);
		// MIN and MAX bound the ids of this test's 1001 parties, so ids in other tests' messages
		// are ignored below.
		long first = count("SELECT MIN(PARTY_ID) FROM CFFACT.PARTY WHERE PARTY_TYPE_ID = ?", type);
		long last = count("SELECT MAX(PARTY_ID) FROM CFFACT.PARTY WHERE PARTY_TYPE_ID = ?", type);

		PublishController.publishByType(ObjectType.PARTY_TYPE, type);
		Set<Long> sent = new HashSet<Long>();
		Pattern id = Pattern.compile("\"id\":(\\d+)");
		// The predicate only gathers ids from each message text it is handed. It returns false so
		// that no single message is taken as the result.
		find("/FCI.PUBLISH.REQUEST", null, t -> {
			for (Matcher m = id.matcher(t); m.find();) {
				long v = Long.parseLong(m.group(1));
				if (v >= first && v <= last) {
					sent.add(v);
				}
			}
			return false;
		});
		// The set counts each id once even if it appears in several messages. 1001 ids shows every
		// party went out, although all share one timestamp across the batch boundary.
		assertEquals(1001, sent.size());
	}

	@Test
	public void onlyTypeDefinitionsArePublished() throws Exception {
		try {
			// PARTY is an object type, not a type definition, so the call must throw with
			// INVALID_OBJECT_TYPE.
			PublishController.publishByType(ObjectType.PARTY, 1L);
			fail("published");
		} catch (DAOInputException e) {
			assertEquals(CFReason.INVALID_OBJECT_TYPE, e.getReason());
		}
	}
}
