/*
 * Sends audit records to a Kafka topic as encrypted JSON strings, through one Kafka producer held
 * in a static field. All settings come from environment variables, read when getInstance first
 * builds the singleton; TLS settings are added only when SECURITY_PROTOCOL_CONFIG is set.
 * writeRecord wraps one record in a list for writeRecords, which encrypts each record's JSON,
 * sends it and then flushes. Search is not supported and initialize does nothing, so the
 * environment alone decides how the provider behaves.
 */
package com.ibm.fci.sec.audit_providers;

import com.ibm.fci.sec.audit.AuditException;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit.AuditSearchCriteria;
import com.ibm.fci.sec.audit.interfaces.AuditProviderInterface;
import com.ibm.fci.security.FCISecurity;
import com.ibm.fci.security.PasswordEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Storage provider that writes encrypted audit records to a Kafka topic.
 */
public class AuditProviderKafka implements AuditProviderInterface {

	private static final String CLS = AuditProviderKafka.class.getName();
	private static final String PKG = AuditProviderKafka.class.getPackage()
			.getName();
	private static final Logger _logger = Logger.getLogger(PKG);

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Examplesoft\n\n"
			+ "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright Examplesoft Ltd. 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Examplesoft Ltd.\n\n";

	/**
	 * Topic every record is sent to; the constructor sets it again to the same value.
	 */
	static String topicName = "FCI_SEC_AuditRecords";

	/**
	 * Search is not supported by this provider; an error is logged and
	 * null is returned.
	 * 
	 * @param criteria
	 *            - search criteria parms
	 * @param startIdx
	 *            - first object index, for page mode
	 * @param count
	 *            - object count
	 * @return always null
	 * @throws com.ibm.fci.sec.audit.AuditException
	 */
	@Override
	public List<AuditRecord> search(List<AuditSearchCriteria> criteria,
			Long startIdx, Long count) throws com.ibm.fci.sec.audit.AuditException {

		final String method = "search";

		_logger.logp(Level.SEVERE, CLS, method,
				"SearchOperation no supported");

		return null;
	}

	@Override
	public void initialize(Map<String, String> params)
			throws com.ibm.fci.sec.audit.AuditException {
	}

	/**
	 * Shared producer, built at most once by the constructor and used by every writeRecords call;
	 * it stays null when the bootstrap setting is missing.
	 */
	private static volatile Producer<String, String> producer = null;
	/**
	 * Singleton built lazily by getInstance.
	 */
	static private AuditProviderKafka instance = null;

	/**
	 * Built only through getInstance. All settings come from environment variables. When
	 * BOOTSTRAP_SERVERS_CONFIG is missing or empty, an error is logged, no settings are added, and
	 * no producer is built.
	 */
	private AuditProviderKafka() {
		Properties configProperties = new Properties();
		boolean valid = true;
		final String method = "AuditProviderKafka";

		String bsc = System.getenv("BOOTSTRAP_SERVERS_CONFIG");
		if (bsc == null || bsc.isEmpty()) {
			_logger.logp(
					Level.SEVERE,
					CLS,
					method,
					"Missing bootstrap info. The BOOTSTRAP_SERVERS_CONFIG environment variable is missing or empty. It must contain the host:port for the Kafka instance");
			valid = false;
		}

		topicName = "FCI_SEC_AuditRecords";

		if (valid) {
			configProperties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bsc);
			configProperties
					.put("key.serializer",
							"org.apache.kafka.common.serialization.StringSerializer");
			configProperties
					.put("value.serializer",
							"org.apache.kafka.common.serialization.StringSerializer");
			// A random suffix gives each producer its own client id, e.g. a draw of 42 yields
			// "audit42"; the long may be negative, giving "audit-42".
			Random r = new Random();
			long l = r.nextLong();
			configProperties.put(ProducerConfig.CLIENT_ID_CONFIG, "audit" + l);
			
			String ssl = System.getenv("SECURITY_PROTOCOL_CONFIG");
			// The truststore, keystore and password settings are read only when a security
			// protocol is given; the three passwords are stored encoded in the environment and
			// decoded before use.
			if (ssl != null && !ssl.isEmpty()) {
				configProperties.put("security.protocol", System
						.getenv("SECURITY_PROTOCOL_CONFIG"));
				configProperties.put("ssl.truststore.location", System
						.getenv("SSL_TRUSTSTORE_LOCATION_CONFIG"));
				configProperties.put("ssl.keystore.location", System
						.getenv("SSL_KEYSTORE_LOCATION_CONFIG"));

				String encValue = System
						.getenv("SSL_TRUSTSTORE_PASSWORD_CONFIG");
				configProperties.put("ssl.truststore.password",
						PasswordEncoding.decode(encValue));

				encValue = System.getenv("SSL_KEYSTORE_PASSWORD_CONFIG");
				configProperties.put("ssl.keystore.password",
						PasswordEncoding.decode(encValue));

				encValue = System.getenv("SSL_KEY_PASSWORD_CONFIG");
				configProperties.put("ssl.key.password",
						PasswordEncoding.decode(encValue));

			}
		}

		// The null check keeps an existing producer, so a second construction does not replace it.
		if (valid && producer == null) {
			producer = new KafkaProducer<String, String>(configProperties);
		}
	}

	/**
	 * Returns the cached instance, building it and its producer on the first call only.
	 */
	public static AuditProviderKafka getInstance() {
		if (instance == null) {
			instance = new AuditProviderKafka();
		}
		return (instance);
	}

	@Override
	public void writeRecord(AuditRecord record) throws AuditException {
		ArrayList<AuditRecord> recList = new ArrayList<AuditRecord>();
		recList.add(record);
		writeRecords(recList);
	}

	@Override
	public void writeRecords(List<AuditRecord> records)
			throws AuditException {
		final String method = "writeRecords";
		FCISecurity encrypter = null;

		
		try {
			// A new encrypter is created and initialized on each call, and that one encrypter is
			// used for every record in the list.
			encrypter = new FCISecurity();
			encrypter.init();
			// Checked once per call so the per-record log text is built only when FINEST logging
			// is on.
			boolean log = _logger.isLoggable(Level.FINEST);
			StringBuilder sb = new StringBuilder();
			int idx = 0;
			
			for (AuditRecord ar : records) {
				if (log) {
					// Clears the builder so each record's log line holds only its own fields; the
					// second log line below reuses these fields and adds the key and encrypted
					// value.
					sb.setLength(0);
					sb.append("ProductId=");
					sb.append(ar.getProductId());
					sb.append(",Level=");
					sb.append(ar.getLevel());
					sb.append(",Type=");
					sb.append(ar.getType());
					sb.append(",SubType=");
					sb.append(ar.getSubtype());
					_logger.logp(Level.FINEST, CLS, method, sb.toString());
				}
				
				String rawRecord = ar.toJson();
				String encRecord = encrypter.encryptData(rawRecord);
				// The value sent is the encrypted JSON form of the record, not the raw JSON.
				ProducerRecord<String, String> rec = new ProducerRecord<String, String>(
						topicName, "index_"+idx , encRecord);
				producer.send(rec);
				if (log) {
					sb.append(",rec.key=");
					sb.append(rec.key());
					sb.append(",rec.value=");
					sb.append(rec.value());
					_logger.logp(Level.FINEST, CLS, method, sb.toString());
				}
			}
			// Blocks until every record sent in this call has been handed to the brokers.
			producer.flush();
			
		} catch (Exception e) {
			// Any failure from encryption or sending is logged and its stack trace printed, and
			// the method returns without rethrowing, so callers get no AuditException from this
			// path.
			_logger.logp(
					Level.SEVERE,
					CLS,
					"writeRecords",
					"Error initializing encrypter or encrypting data. Message is:"
							+ e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.fci.sec.audit.interfaces.AuditProviderInterface#getMaxPayloadSize()
	 */
	@Override
	public int getMaxPayloadSize() {
		// 32 × 1,048,576 = 33,554,432 bytes.
		return 32*1048576; // 32M
	}

}
