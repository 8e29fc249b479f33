package com.ibm.fci.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Assert;

import com.ibm.db2.jcc.DB2H2DataSource;
import com.ibm.fci.rest.RestException;
import com.ibm.websphere.cache.DistributedMap;

/**
 * What the host gives the code, for tests that run without it: the data sources (one H2 database in
 * DB2 mode, in memory, with the schema script run once), the JMS connection factories and queues (an
 * ActiveMQ broker in this JVM), the managed executor and the user cache, and the users and auth-data files the
 * host is started with (bin/start), bound under the JNDI names the code looks up. Also what many tests share: a
 * setting of the database, and the HTTP status of a refused call.
 */
public final class TestEnv implements InitialContextFactory
{
    private static final Map<String, Object> BOUND = new ConcurrentHashMap<String, Object>();
    private static DataSource dataSource;

    /** The in-memory database behind the data sources. */
    public static final String URL = "jdbc:h2:mem:fci;MODE=DB2;NON_KEYWORDS=ORDER,VALUE;BUILTIN_ALIAS_OVERRIDE=TRUE";

    public static final String[] QUEUES = { "/FCI.ANALYSIS.REQUEST", "/FCI.ANALYSIS.REQUEST.ERROR",
            "/FCI.ANALYSIS.RESPONSE", "/FCI.ANALYSIS.RESPONSE.ERROR", "/FCI.INT.RESPONSE", "/FCI.FOLIO",
            "/FCI.FOLIO.ERROR", "/FCI.FOLIO.EXTERNAL", "/FCI.PUBLISH.REQUEST", "/FCI.PUBLISH.REQUEST.ERROR",
            "FCI.PUBLISH.REQUEST", "/FCI.IDENTITY.INSIGHTS", "/FCI.ISII.ALERTS", "/FCI.RISK", "/FCI.RISK.ERROR" };

    /** Sets everything up once; later calls do nothing. */
    public static synchronized void init() throws Exception
    {
        if (dataSource != null)
            return;
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestEnv.class.getName());
        String root = System.getProperty("basedir", ".");
        if (System.getProperty("fci.users.file") == null)
            System.setProperty("fci.users.file", root + "/conf/server.properties");
        if (System.getProperty("fci.authdata.file") == null)
            System.setProperty("fci.authdata.file", root + "/conf/authdata.properties");
        DB2H2DataSource ds = new DB2H2DataSource();
        ds.setURL(URL + ";DB_CLOSE_DELAY=-1");
        ds.setUser("sa");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement())
        {
            s.execute("RUNSCRIPT FROM 'classpath:fci-schema.sql'");
        }
        for (String db : new String[] { "cfdb", "cfanaldb", "isii", "fciaudit" })
            bindEnv("jdbc/" + db, ds);
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false");
        cf.setTrustAllPackages(true);
        bindEnv("jms/CounterFraudCF", cf);
        bindEnv("jms/CounterFraudEventCF", cf);
        for (String q : QUEUES)
            bindEnv(q, new ActiveMQQueue(q));
        bind("services/cache/fci/userCache", new DistributedMap());
        final ExecutorService pool = Executors.newCachedThreadPool();
        bind("java:comp/DefaultManagedExecutorService", Proxy.newProxyInstance(TestEnv.class.getClassLoader(),
                new Class<?>[] { ManagedExecutorService.class }, (p, m, a) -> {
                    try
                    {
                        return m.invoke(pool, a);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
                }));
        dataSource = ds;
    }

    /** The database behind jdbc/cfdb and the other data sources. */
    public static DataSource dataSource() throws Exception
    {
        init();
        return dataSource;
    }

    /** Removes the messages other tests left on a queue of the shared broker. */
    public static void drain(String queue) throws Exception
    {
        init();
        javax.jms.Connection c = ((javax.jms.ConnectionFactory) BOUND.get("jms/CounterFraudCF")).createConnection();
        try
        {
            c.start();
            javax.jms.MessageConsumer consumer = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE)
                    .createConsumer((javax.jms.Queue) BOUND.get(queue));
            while (consumer.receive(200) != null)
                ;
        }
        finally
        {
            c.close();
        }
    }

    /** Stores a setting (CFCONFIG.SYSTEM_PROPS) and answers its former value. */
    public static String setting(String key, String value) throws Exception
    {
        try (Connection c = dataSource().getConnection())
        {
            String old = null;
            try (PreparedStatement ps = c.prepareStatement("SELECT \"VALUE\" FROM CFCONFIG.SYSTEM_PROPS WHERE STEREOTYPE = ?"))
            {
                ps.setString(1, key);
                ResultSet rs = ps.executeQuery();
                old = rs.next() ? rs.getString(1) : null;
            }
            try (PreparedStatement ps = c.prepareStatement("MERGE INTO CFCONFIG.SYSTEM_PROPS (STEREOTYPE, \"VALUE\") KEY (STEREOTYPE) VALUES (?, ?)"))
            {
                ps.setString(1, key);
                ps.setString(2, value);
                ps.executeUpdate();
            }
            return old;
        }
    }

    /** A call of the code under test; E: what it may throw. */
    public interface Call<E extends Throwable>
    {
        void run() throws E;
    }

    /** The HTTP status of the RestException the call throws (the test fails when it throws none). */
    public static <E extends Throwable> int status(Call<E> call) throws E
    {
        try
        {
            call.run();
            Assert.fail("no error");
            return 0;
        }
        catch (RestException e)
        {
            return e.getResponse().getStatus();
        }
    }

    /** Binds an object under a name, as given. */
    public static void bind(String name, Object value)
    {
        BOUND.put(name, value);
    }

    /** Binds an object under "java:comp/env/" + name and under the bare name. */
    public static void bindEnv(String name, Object value)
    {
        bind(name, value);
        bind("java:comp/env/" + name, value);
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment)
    {
        return (Context) Proxy.newProxyInstance(TestEnv.class.getClassLoader(), new Class<?>[] { Context.class },
                (p, m, a) -> {
                    switch (m.getName())
                    {
                        case "lookup":
                            Object value = BOUND.get(String.valueOf(a[0]));
                            if (value == null)
                                throw new NameNotFoundException(String.valueOf(a[0]));
                            return value;
                        case "bind":
                        case "rebind":
                            BOUND.put(String.valueOf(a[0]), a[1]);
                            return null;
                        case "close":
                            return null;
                        case "getEnvironment":
                            return new Hashtable<Object, Object>(environment == null ? new Hashtable<>() : environment);
                        default:
                            throw new OperationNotSupportedException(m.getName());
                    }
                });
    }
}
