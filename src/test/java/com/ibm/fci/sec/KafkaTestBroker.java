/*
 * Runs a Kafka broker with its own ZooKeeper in the test JVM and reads back the audit records
 * written to it. start is lazy and runs only once; each helper that opens a consumer calls it
 * first, so the broker comes up when it is first needed. A test takes auditTopicEnd before the
 * code under test runs, and then calls auditRecordsFrom with that offset to get only the records
 * the call added. The records are encrypted, so they are decrypted with the keystore that start
 * also sets up.
 */
package com.ibm.fci.sec;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fci.security.FCISecurity;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

/**
 * A real Kafka broker (with its ZooKeeper) in this JVM, on free ports of 127.0.0.1, started once
 * for all tests. start() points BOOTSTRAP_SERVERS_CONFIG at it and sets the message keystore
 * variables, as the audit code reads them from the environment.
 */
public final class KafkaTestBroker
{
    public static final String TOPIC = "FCI_SEC_AuditRecords";
    /**
     * The single partition of the audit topic, which the helpers read directly.
     */
    private static final TopicPartition PARTITION = new TopicPartition(TOPIC, 0);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Address of the running broker; it stays null until start succeeds and also marks that start
     * has run.
     */
    private static String bootstrap;

    public static synchronized String start() throws Exception
    {
        // Later calls reuse the broker already started, so every test shares one topic and one
        // offset sequence.
        if (bootstrap != null)
            return bootstrap;
        File dir = Files.createTempDirectory("fci-kafka").toFile();
        // Snapshot and log data go into the same directory, with a 500 ms tick.
        ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500);
        // Port 0 lets the system choose a free port, which is then read back for
        // zookeeper.connect.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(zk);
        Properties p = new Properties();
        p.put("broker.id", "0");
        p.put("zookeeper.connect", "127.0.0.1:" + factory.getLocalPort());
        p.put("listeners", "PLAINTEXT://127.0.0.1:0");
        p.put("log.dirs", new File(dir, "logs").getPath());
        // With only one broker, every internal topic needs replication factor 1, or it could not
        // be created.
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("transaction.state.log.replication.factor", "1");
        // No delay before the first group rebalance, so consumers do not wait several seconds.
        p.put("group.initial.rebalance.delay.ms", "0");
        KafkaServer server = new KafkaServer(new KafkaConfig(p), Time.SYSTEM, scala.Option.empty(), false);
        server.startup();
        // The listener asked for port 0, so the real port is read back from the running server.
        bootstrap = "127.0.0.1:" + server.boundPort(ListenerName.normalised("PLAINTEXT"));
        Properties a = new Properties();
        a.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
        try (AdminClient admin = AdminClient.create(a))
        {
            // Waits for topic creation to finish, so the first write or read finds the topic.
            admin.createTopics(Collections.singletonList(new NewTopic(TOPIC, 1, (short) 1))).all().get();
        }
        SecTestKit.setEnv("BOOTSTRAP_SERVERS_CONFIG", bootstrap);
        SecTestKit.initMessageKeystore();
        return bootstrap;
    }

    /** Offset the next audit record will get (the topic has one partition). */
    public static long auditTopicEnd() throws Exception
    {
        try (KafkaConsumer<String, String> consumer = consumer())
        {
            return consumer.endOffsets(Collections.singletonList(PARTITION)).get(PARTITION);
        }
    }

    /** The audit records written from offset on, each decrypted with FCISecurity and parsed, with its payload parsed too. */
    public static List<JsonNode> auditRecordsFrom(long offset) throws Exception
    {
        FCISecurity decrypter = new FCISecurity();
        decrypter.init();
        List<JsonNode> records = new ArrayList<JsonNode>();
        try (KafkaConsumer<String, String> consumer = consumer())
        {
            consumer.assign(Collections.singletonList(PARTITION));
            consumer.seek(PARTITION, offset);
            long end = consumer.endOffsets(Collections.singletonList(PARTITION)).get(PARTITION);
            // Reads up to the end offset taken just above, polling every 500 ms; records added
            // after that point are not returned.
            while (consumer.position(PARTITION) < end)
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500)))
                {
                    ObjectNode node = (ObjectNode) MAPPER.readTree(decrypter.decryptData(r.value()));
                    // The payload arrives as a JSON string inside the record and is replaced by
                    // its parsed tree.
                    node.set("payload", MAPPER.readTree(node.get("payload").asText()));
                    records.add(node);
                }
        }
        return records;
    }

    /**
     * Uses no group id, because the callers read the partition by assigning it directly or by
     * asking for end offsets.
     */
    private static KafkaConsumer<String, String> consumer() throws Exception
    {
        Properties p = new Properties();
        p.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, start());
        return new KafkaConsumer<String, String>(p, new StringDeserializer(), new StringDeserializer());
    }
}
