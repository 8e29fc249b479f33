// Stand-in for the maker's DB2 JDBC driver: a JDBC driver for URLs jdbc:db2h2:<rest> that hands on to H2 at
// jdbc:h2:<rest> (e.g. jdbc:db2h2:mem:fci;MODE=DB2) and whose prepared statements also implement
// DB2PreparedStatement. The few DB2 forms H2 does not take (toH2) are handed on in H2's form. Registered with
// DriverManager when loaded and through META-INF/services/java.sql.Driver.
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Logger;

import org.h2.tools.SimpleResultSet;

public class DB2H2Driver implements Driver {

    public static final String URL_PREFIX = "jdbc:db2h2:";
    private static final String H2_PREFIX = "jdbc:h2:";

    private final Driver h2 = new org.h2.Driver();

    static {
        try {
            DriverManager.registerDriver(new DB2H2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return wrap(h2.connect(H2_PREFIX + url.substring(URL_PREFIX.length()), info));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return h2.getPropertyInfo(H2_PREFIX + url.substring(URL_PREFIX.length()), info);
    }

    @Override
    public int getMajorVersion() {
        return h2.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return h2.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return h2.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return h2.getParentLogger();
    }

    /**
     * DB2 syntax that H2 (MODE=DB2) does not take, in the form H2 takes: a MERGE source "USING TABLE (VALUES ...)",
     * the column names group and key, which DB2 takes unquoted and H2 only quoted (outside string literals),
     * TRUNC(x, 'DDD') (also 'DD', 'J': the day of x), which H2 writes TRUNC(x), and the labeled durations
     * "n DAYS" and "n MICROSECONDS", which H2 writes as intervals, and a bare parameter named in a select list
     * ("select ? as page, ? as key"), which H2 cannot give a type and takes only cast (to VARCHAR).
     */
    static String toH2(String sql) {
        String[] parts = truncToDay(sql).split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = USING_TABLE.matcher(parts[i]).replaceAll("USING (");
            parts[i] = GROUP_COLUMN.matcher(parts[i]).replaceAll("\"GROUP\"");
            parts[i] = KEY_COLUMN.matcher(parts[i]).replaceAll("\"KEY\"");
            parts[i] = NAMED_PARAMETER.matcher(parts[i]).replaceAll("$1CAST(? AS VARCHAR(32672))$2");
            Matcher m = DURATION.matcher(parts[i]);
            StringBuffer h2 = new StringBuffer();
            while (m.find()) {
                boolean days = m.group(2).toUpperCase().startsWith("DAY");
                m.appendReplacement(h2, days ? "INTERVAL '" + m.group(1) + "' DAY"
                        : "INTERVAL '" + new BigDecimal(m.group(1)).movePointLeft(6).toPlainString() + "' SECOND");
            }
            parts[i] = m.appendTail(h2).toString();
        }
        return String.join("'", parts);
    }

    /** Drops the day format argument of the TRUNC calls, the last call first so the earlier positions hold. */
    private static String truncToDay(String sql) {
        List<Integer> opens = new ArrayList<Integer>();
        for (Matcher m = TRUNC_CALL.matcher(sql); m.find();) {
            opens.add(m.end() - 1);
        }
        StringBuilder h2 = new StringBuilder(sql);
        for (int k = opens.size() - 1; k >= 0; k--) {
            int depth = 0, comma = -1, close = -1;
            for (int j = opens.get(k); j < sql.length() && close < 0; j++) {
                char c = sql.charAt(j);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    close = j;
                } else if (c == ',' && depth == 1) {
                    comma = j;
                }
            }
            if (comma > 0 && close > 0 && DAY_FORMAT.matcher(sql.substring(comma + 1, close)).matches()) {
                h2.delete(comma, close);
            }
        }
        return h2.toString();
    }

    private static final Pattern USING_TABLE = Pattern.compile("(?i)\\bUSING\\s+TABLE\\s*\\(");
    private static final Pattern GROUP_COLUMN = Pattern.compile("\\bgroup\\b(?!\\s+by\\b)");
    private static final Pattern KEY_COLUMN = Pattern.compile("\\bkey\\b");
    private static final Pattern NAMED_PARAMETER = Pattern.compile("(?i)(\\bselect\\s+|,\\s*)\\?(\\s+as\\s+)");
    private static final Pattern TRUNC_CALL = Pattern.compile("(?i)\\bTRUNC\\s*\\(");
    private static final Pattern DAY_FORMAT = Pattern.compile("(?i)\\s*'(DDD|DD|J)'\\s*");
    private static final Pattern DURATION = Pattern.compile("(?i)\\b(\\d+)\\s+(DAYS?|MICROSECONDS?)\\b");

    /** The connection, with every statement it prepares also a DB2PreparedStatement. */
    static Connection wrap(final Connection conn) {
        if (conn == null) {
            return null;
        }
        return (Connection) Proxy.newProxyInstance(DB2H2Driver.class.getClassLoader(), new Class<?>[] { Connection.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (isWrapperCall(method) && ((Class<?>) args[0]).isInstance(proxy)) {
                            return method.getName().equals("unwrap") ? proxy : Boolean.TRUE;
                        }
                        if (method.getDeclaringClass() == Object.class) {
                            return objectMethod(proxy, method, args);
                        }
                        if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
                            args[0] = toH2((String) args[0]);
                        }
                        Object result = call(conn, method, args);
                        if (method.getName().equals("prepareStatement")) {
                            return statement((PreparedStatement) result, (Connection) proxy);
                        }
                        return result;
                    }
                });
    }

    private static PreparedStatement statement(final PreparedStatement ps, final Connection connection) {
        return (PreparedStatement) Proxy.newProxyInstance(DB2H2Driver.class.getClassLoader(),
                new Class<?>[] { DB2PreparedStatement.class }, new InvocationHandler() {
                    private int[] batchCounts = null;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String name = method.getName();
                        if (isWrapperCall(method) && ((Class<?>) args[0]).isInstance(proxy)) {
                            return name.equals("unwrap") ? proxy : Boolean.TRUE;
                        }
                        if (method.getDeclaringClass() == Object.class) {
                            return objectMethod(proxy, method, args);
                        }
                        if (name.equals("getConnection") && method.getParameterCount() == 0) {
                            return connection;
                        }
                        if (name.equals("getDBGeneratedKeys")) {
                            return generatedKeysPerStatement(ps, batchCounts);
                        }
                        Object result = call(ps, method, args);
                        if (name.equals("executeBatch")) {
                            batchCounts = (int[]) result;
                        }
                        return result;
                    }
                });
    }

    /** Splits the keys H2 gives for a whole batch into one result set per batched statement. */
    private static ResultSet[] generatedKeysPerStatement(PreparedStatement ps, int[] batchCounts) throws SQLException {
        if (batchCounts == null) {
            return new ResultSet[0];
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        SimpleResultSet columns = new SimpleResultSet();
        int columnCount;
        try (ResultSet keys = ps.getGeneratedKeys()) {
            ResultSetMetaData meta = keys.getMetaData();
            columnCount = meta.getColumnCount();
            for (int c = 1; c <= columnCount; c++) {
                columns.addColumn(meta.getColumnLabel(c), meta.getColumnType(c), meta.getPrecision(c), meta.getScale(c));
            }
            while (keys.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < row.length; i++) {
                    row[i] = keys.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        ResultSet[] result = new ResultSet[batchCounts.length];
        int next = 0;
        for (int i = 0; i < batchCounts.length; i++) {
            SimpleResultSet rs = new SimpleResultSet();
            for (int c = 1; c <= columnCount; c++) {
                rs.addColumn(columns.getColumnName(c), columns.getColumnType(c), columns.getPrecision(c), columns.getScale(c));
            }
            int count = batchCounts[i] == Statement.SUCCESS_NO_INFO ? 1 : Math.max(batchCounts[i], 0);
            for (int r = 0; r < count && next < rows.size(); r++) {
                rs.addRow(rows.get(next++));
            }
            result[i] = rs;
        }
        return result;
    }

    /** equals, hashCode and toString of a proxy: a proxy equals only itself. */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
        case "equals":
            return Boolean.valueOf(proxy == args[0]);
        case "hashCode":
            return Integer.valueOf(System.identityHashCode(proxy));
        default:
            return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
    }

    private static boolean isWrapperCall(Method method) {
        return (method.getName().equals("unwrap") || method.getName().equals("isWrapperFor"))
                && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Class.class;
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
