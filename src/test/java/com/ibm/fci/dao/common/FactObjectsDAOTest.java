/*
 * Exercises insertOrUpdate and get on the account, event, transaction, physical object and group
 * DAOs, with objects built from JSON through Jackson. Objects link to a party made by FactTestData
 * and to each other by object references. upsertAndRead therefore builds them in order: party,
 * account with card, event, then a transaction pointing at all of these. Reads are checked with
 * the full flag true, which returns nested parts and links, and false, which leaves them null.
 * Refused input surfaces as a DAOInputException, whose reason code each case checks through
 * refused and wrap.
 */
package com.ibm.fci.dao.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.CardDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.test.TestEnv;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Accounts, events, transactions, physical objects and groups given as JSON (as the
 * PUT requests send them): each is stored with its parts and links and read back full and core;
 * wrong input is refused.
 */
public class FactObjectsDAOTest {

	/**
	 * Shared Jackson mapper that turns the JSON strings into the DAO objects.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Builds one object reference entry as JSON. For example, ref(5, "party", "owner") gives
	 * objectID "5" with objectType party and referenceType owner; the id is written as a string.
	 */
	private static String ref(long id, String type, String referenceType) {
		return "{\"objectReference\":{\"objectID\":\"" + id + "\",\"objectType\":\"" + type + "\"},\"referenceType\":\"" + referenceType + "\"}";
	}

	/** A description within 2000 UTF-8 bytes is stored whole when it holds an emoji near the limit. */
	@Test
	public void descriptionWithEmojiNearTheLimitIsKept() throws Exception {
		// 1993 single-byte chars, a surrogate pair that is 4 bytes in UTF-8, and "bb" make 1993 +
		// 4 + 2 = 1999 bytes, one under the limit. Reading it back equal shows the emoji was
		// neither cut nor replaced.
		String description = new String(new char[1993]).replace('\0', 'a') + "\uD83D\uDE00bb";
		Account account = mapper.readValue("{\"name\":\"Emoji\",\"type\":\"checking\",\"currency\":\"USD\",\"status\":\"open\"}", Account.class);
		account.setDescription(description);
		// The returned object carries the new id used for the read below.
		account = AccountDAO.insertOrUpdate(null, account);
		assertEquals(description, AccountDAO.get(null, account.getId(), false).getDescription());
	}

	@Test
	public void upsertAndRead() throws Exception {
		long party = FactTestData.party(true, "legal:Olga Owner");

		// Balance, card and owner role are nested in the account JSON and stored with it. The card
		// id is kept to compare with the card the transaction resolves.
		Account account = AccountDAO.insertOrUpdate(null, mapper.readValue("{\"name\":\"Olga checking\",\"type\":\"checking\","
				+ "\"currency\":\"USD\",\"status\":\"open\",\"balances\":{\"accountBalance\":[{\"type\":\"ledger\",\"balance\":1250.50}]},"
				+ "\"cards\":{\"card\":[{\"cardNumber\":\"4111000011112222\",\"type\":\"debit\"}]},"
				+ "\"accountRoles\":{\"objectReferences\":[" + ref(party, "party", "owner") + "]}}", Account.class));
		long accountId = account.getId();
		assertEquals("checking", account.getType());
		assertEquals(1250.50, account.getBalances().getAccountBalance().get(0).getBalance().doubleValue(), 0.001);
		Long cardId = account.getCards().getCard().get(0).getId();
		assertEquals(Long.valueOf(party), account.getAccountRoles().getObjectReferences().get(0).getObjectReference().getObjectID());

		Event event = EventDAO.insertOrUpdate(null, mapper.readValue("{\"name\":\"Claim 7\",\"type\":\"claim\",\"channelType\":\"web\","
				+ "\"actualStart\":\"2024-03-01T10:00:00Z\",\"payload\":\"{\\\"amount\\\":900}\","
				+ "\"eventRoles\":{\"objectReferences\":[" + ref(party, "party", "reporter") + "]}}", Event.class));
		assertEquals("claim", event.getType());
		assertEquals("web", event.getChannelType());
		assertEquals("{\"amount\":900}", event.getPayload());

		// The transaction points by id at the account, party and event made above, and carries a
		// disposition with one property.
		Transaction txn = TransactionDAO.insertOrUpdate(null, mapper.readValue("{\"transactionReference\":\"TX-77\",\"transactionType\":\"card_payment\","
				+ "\"currencyValue\":42.10,\"currency\":\"USD\",\"businessTimestamp\":\"2024-03-02T09:30:00Z\",\"card\":{\"cardNumber\":\"4111000011112222\"},"
				+ "\"accountReferences\":{\"objectReferences\":[" + ref(accountId, "account", "debit") + "]},"
				+ "\"transactionRoles\":{\"objectReferences\":[" + ref(party, "party", "originator") + "]},"
				+ "\"relatedEvents\":{\"objectReferences\":[" + ref(event.getId(), "event", "related") + "]},"
				+ "\"transactionDispositions\":{\"transactionDisposition\":[{\"type\":\"approved\",\"properties\":{\"property\":[{\"type\":\"reason\",\"value\":\"ok\"}]}}]}}",
				Transaction.class));
		// the card is found by its number, not added twice
		assertEquals(cardId, txn.getCard().getId());
		assertEquals(Long.valueOf(accountId), txn.getAccountReferences().getObjectReferences().get(0).getObjectReference().getObjectID());
		assertEquals("ok", txn.getTransactionDispositions().getTransactionDisposition().get(0).getProperties().getProperty().get(0).getValue());
		assertEquals(Long.valueOf(event.getId()), txn.getRelatedEvents().getObjectReferences().get(0).getObjectReference().getObjectID());

		PhysicalObject car = PhysicalObjectDAO.insertOrUpdate(null, mapper.readValue("{\"name\":\"Olga's car\",\"type\":\"vehicle\",\"make\":\"ford\","
				+ "\"properties\":{\"property\":[{\"type\":\"vin\",\"value\":\"WF0XXX\"}]},"
				+ "\"partyReferences\":{\"objectReferences\":[" + ref(party, "party", "owner") + "]}}", PhysicalObject.class));
		assertEquals("ford", car.getMake());

		// groupType party has to match each member's type; a member of another type is refused
		// with MISMATCHING_GROUP_OBJECT_TYPE in refusedInput.
		Group group = GroupDAO.insertOrUpdate(null, mapper.readValue("{\"name\":\"Ring 1\",\"stereotype\":\"ring_1\",\"groupType\":\"party\","
				+ "\"objects\":[{\"id\":\"" + party + "\",\"type\":\"party\"}]}", Group.class));
		assertEquals(Long.valueOf(party), group.getObjects().get(0).getId());

		// The links read back from the party's side, core reads without them, list reads
		Account read = AccountDAO.get(null, accountId, true);
		assertEquals(Long.valueOf(accountId), read.getId());
		assertEquals(ObjectType.PARTY, read.getAccountRoles().getObjectReferences().get(0).getObjectReference().getObjectType());
		// With full false the account comes back without its cards, and the car without its party
		// references.
		assertNull(AccountDAO.get(null, accountId, false).getCards());
		assertEquals("4111000011112222", CardDAO.getCardByCardID(null, cardId, true).getCardNumber());
		assertEquals(Long.valueOf(party), PhysicalObjectDAO.get(null, car.getId(), true).getPartyReferences().getObjectReferences().get(0).getObjectReference().getObjectID());
		assertNull(PhysicalObjectDAO.get(null, car.getId(), false).getPartyReferences());
		// Three refs, one null and two the same, give two events.
		assertEquals(2, EventDAO.get(null, Arrays.asList(new ObjectRef(event.getId(), ObjectType.EVENT), null, new ObjectRef(event.getId(), ObjectType.EVENT)), false).size());
		assertEquals(1, TransactionDAO.get(null, Arrays.asList(new ObjectRef(txn.getId(), ObjectType.TRANSACTION)), true).size());
		assertNotNull(GroupDAO.get(null, group.getId(), true));
		assertEquals("Olga checking", AccountDAO.getSummary(com.ibm.fci.dao.utils.DBManager.getConnection(), null, accountId).getName());
	}

	@Test
	public void eventsWithABlankRemoteKeyAreInserted() throws Exception {
		// The same JSON with a blank remote key is inserted twice; both calls are expected to
		// return an id, and the name reads back from the second.
		long system = FactTestData.systemId("core_banking");
		String json = "{\"name\":\"Walk-in\",\"type\":\"claim\",\"remoteSystemId\":" + system + ",\"remoteKey\":\" \"}";
		Event first = EventDAO.insertOrUpdate(null, mapper.readValue(json, Event.class));
		Event second = EventDAO.insertOrUpdate(null, mapper.readValue(json, Event.class));
		assertNotNull(first.getId());
		assertNotNull(second.getId());
		assertEquals("Walk-in", EventDAO.get(null, second.getId(), false).getName());
	}

	/**
	 * fail throws AssertionError, which the RuntimeException catch does not take, so a call that
	 * is not refused fails the test and the return after it is never reached. Otherwise the cause
	 * is cast to DAOInputException and its reason returned.
	 */
	private static CFReason refused(Runnable call) {
		try {
			call.run();
			fail("not refused");
			return null;
		} catch (RuntimeException e) {
			return ((DAOInputException) e.getCause()).getReason();
		}
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, since the Jackson reads and DAO calls
	 * do.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Every exception from the call, checked or unchecked, is wrapped in a RuntimeException, so
	 * refused finds the DAO's exception as the direct cause.
	 */
	private static Runnable wrap(Call call) {
		return () -> {
			try {
				call.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	@Test
	public void refusedInput() throws Exception {
		// Each case breaks one rule: an unknown currency, an event id that does not exist, an
		// unknown transaction type, an amount of 1e30, a reference with no object, and a group
		// member of the wrong type.
		assertEquals(CFReason.UNKNOWN_STEREOTYPE, refused(wrap(() -> AccountDAO.insertOrUpdate(null,
				mapper.readValue("{\"name\":\"x\",\"currency\":\"XXX\"}", Account.class)))));
		assertEquals(CFReason.OBJECT_NOT_FOUND, refused(wrap(() -> EventDAO.insertOrUpdate(null,
				mapper.readValue("{\"id\":\"987654321\",\"name\":\"x\"}", Event.class)))));
		assertEquals(CFReason.UNKNOWN_STEREOTYPE, refused(wrap(() -> TransactionDAO.insertOrUpdate(null,
				mapper.readValue("{\"transactionReference\":\"x\",\"transactionType\":\"barter\"}", Transaction.class)))));
		assertEquals(CFReason.VALUE_OUT_OF_BOUNDS, refused(wrap(() -> TransactionDAO.insertOrUpdate(null,
				mapper.readValue("{\"transactionReference\":\"x\",\"transactionType\":\"wire\",\"currencyValue\":1e30}", Transaction.class)))));
		assertEquals(CFReason.MISSING_OBJECT_ID, refused(wrap(() -> PhysicalObjectDAO.insertOrUpdate(null,
				mapper.readValue("{\"name\":\"x\",\"partyReferences\":{\"objectReferences\":[{\"referenceType\":\"owner\"}]}}", PhysicalObject.class)))));
		assertEquals(CFReason.MISMATCHING_GROUP_OBJECT_TYPE, refused(wrap(() -> GroupDAO.insertOrUpdate(null,
				mapper.readValue("{\"name\":\"g\",\"stereotype\":\"ring_2\",\"groupType\":\"party\",\"objects\":[{\"id\":\"1\",\"type\":\"account\"}]}", Group.class)))));
	}
}
