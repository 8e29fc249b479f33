/*
 * Supplies what the security tests would otherwise need from the environment and the servlet
 * container. setEnv writes into this JVM's environment map. initMessageKeystore and jwtProperties
 * create files in a single temp directory and point variables or system properties at them.
 * Request and Response build dynamic proxies of the servlet interfaces that answer a small set of
 * methods from public fields. Chain ends a filter chain by recording what reached it. A test fills
 * a Request, passes request.http(), response.http() and a Chain to the filter, and then inspects
 * the fields of all three.
 */
package com.ibm.fci.sec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.fci.jwt.FciJwt;
import com.ibm.fci.security.PasswordEncoding;

/**
 * What the security tests need from outside the code: environment variables (the code reads them
 * with System.getenv, so they are put into this JVM's environment map; the test JVM runs with
 * --add-opens java.base/java.util), the message keystore, the JWT property file, and a small HTTP
 * request, response and filter chain in place of the servlet container.
 */
public final class SecTestKit
{
    /**
     * Issuer and key written into the JWT property file, so tests can build or check tokens that
     * match it.
     */
    public static final String JWT_ISSUER = "fci-test";
    public static final String JWT_KEY = Base64.getEncoder().encodeToString("0123456789abcdef0123456789abcdef".getBytes());
    /**
     * Temp directory shared by the keystore and the property file, created on first use.
     */
    private static File dir;
    /**
     * Set once the message keystore exists, so later calls do nothing.
     */
    private static boolean keystore;

    /** Puts a variable into this JVM's environment, as System.getenv sees it. */
    @SuppressWarnings("unchecked")
    public static void setEnv(String name, String value) throws Exception
    {
        Map<String, String> env = System.getenv();
        // System.getenv returns a read-only view, and its field m is the map behind that view, so
        // a put there shows through getenv.
        Field f = env.getClass().getDeclaredField("m");
        f.setAccessible(true);
        ((Map<String, String>) f.get(env)).put(name, value);
    }

    private static synchronized File dir() throws IOException
    {
        // Synchronized with the keystore setup, so two threads cannot create two directories.
        if (dir == null)
            dir = Files.createTempDirectory("fci-sec").toFile();
        return dir;
    }

    /**
     * A PKCS12 keystore with one AES key under alias "fciaudit", named by the FCI_KAFKA_MSG_KS_*
     * variables; the password variable holds the {xor} form that PasswordEncoding decodes.
     */
    public static synchronized void initMessageKeystore() throws Exception
    {
        if (keystore)
            return;
        char[] password = "auditpw".toCharArray();
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        gen.init(128);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty keystore, which is then filled and written out.
        ks.load(null, password);
        // The entry uses the same password as the store, which is the one password the variables
        // below pass on.
        ks.setEntry("fciaudit", new KeyStore.SecretKeyEntry(gen.generateKey()), new KeyStore.PasswordProtection(password));
        File file = new File(dir(), "audit-msg.p12");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            ks.store(out, password);
        }
        setEnv("FCI_KAFKA_MSG_KS_PATH", file.getPath());
        setEnv("FCI_KAFKA_MSG_KS_ALIASNAME", "fciaudit");
        // The variable holds the encoded password rather than the plain text, as the reading code
        // expects.
        setEnv("FCI_KAFKA_MSG_KS_PASSWORD", PasswordEncoding.encode("auditpw"));
        keystore = true;
    }

    /**
     * Writes the property file FciJwt (and the JWT consumer) read, with the given expiry in
     * minutes, and points -Dproperty.file at it.
     */
    public static void jwtProperties(long expiryMinutes) throws Exception
    {
        Properties p = new Properties();
        p.setProperty("JWT_KEY", JWT_KEY);
        p.setProperty("JWT_KEY_EXPIRY", String.valueOf(expiryMinutes));
        p.setProperty("JWT_ISSUER", JWT_ISSUER);
        // Each call rewrites the same file, so the last expiry written is the one the readers see.
        File file = new File(dir(), "fci-hadoop.properties");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            p.store(out, null);
        }
        System.setProperty("property.file", file.getPath());
    }

    /** A token made by FciJwt; expiryMinutes below 0 gives one that has already expired. */
    public static String token(String id, String role, long expiryMinutes) throws Exception
    {
        // The expiry must be in the file before FciJwt builds the token.
        jwtProperties(expiryMinutes);
        String token = new FciJwt(id, role).getToken();
        // Afterwards the file is reset to 30 minutes, so later checks and tokens do not inherit a
        // past or unusual expiry.
        jwtProperties(30);
        return token;
    }

    /** An HTTP request as the container would hand it to a filter. */
    public static final class Request
    {
        public String method = "GET";
        public String uri = "/";
        public String body = "";
        public String user;
        public final Map<String, String> headers = new HashMap<String, String>();
        /**
         * Keeps insertion order, so getParameterMap shows parameters in the order the test added
         * them.
         */
        public final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        public Cookie[] cookies;
        /**
         * Set when the filter forwards through a dispatcher; it stays null if nothing was
         * forwarded.
         */
        public String forwardedTo;

        public Request(String method, String uri, String body)
        {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        public HttpServletRequest http()
        {
            // One body stream per http() call; each getInputStream on that proxy wraps the same
            // stream, so a second reader continues where the first one stopped.
            final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            return (HttpServletRequest) Proxy.newProxyInstance(SecTestKit.class.getClassLoader(),
                    new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                        switch (m.getName())
                        {
                            case "getMethod": return method;
                            case "getRequestURI": return uri;
                            case "getRemoteHost":
                            case "getRemoteAddr": return "127.0.0.1";
                            case "getHeader": return headers.get(a[0]);
                            case "getCookies": return cookies;
                            case "getCharacterEncoding": return "UTF-8";
                            case "getParameterMap": return Collections.unmodifiableMap(params);
                            // Gives the first value of a parameter, or null when it is absent.
                            case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                            // The principal's getName returns user, and an unset user means an
                            // unauthenticated request.
                            case "getUserPrincipal": return user == null ? null : (Principal) () -> user;
                            // Answers false explicitly, because a null from the default branch
                            // could not be turned into a boolean.
                            case "isUserInRole": return false;
                            case "getInputStream": return new ServletInputStream()
                            {
                                public int read() { return in.read(); }
                                public boolean isFinished() { return in.available() == 0; }
                                public boolean isReady() { return true; }
                                public void setReadListener(ReadListener l) { }
                            };
                            case "getRequestDispatcher": return (RequestDispatcher) Proxy.newProxyInstance(
                                    SecTestKit.class.getClassLoader(), new Class<?>[] { RequestDispatcher.class },
                                    (p2, m2, a2) -> {
                                        // Any call on the dispatcher, such as forward, records the
                                        // path that was passed to getRequestDispatcher.
                                        forwardedTo = (String) a[0];
                                        return null;
                                    });
                            default: return null;
                        }
                    });
        }
    }

    /** An HTTP response that keeps its status, content type and body. */
    public static final class Response
    {
        /**
         * Starts at 200, so a filter that never sets a status leaves it at 200.
         */
        public int status = 200;
        public String contentType;
        public final ByteArrayOutputStream body = new ByteArrayOutputStream();

        public HttpServletResponse http()
        {
            return (HttpServletResponse) Proxy.newProxyInstance(SecTestKit.class.getClassLoader(),
                    new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                        switch (m.getName())
                        {
                            case "getStatus": return status;
                            case "setStatus":
                            // Both methods store their first argument; the message that sendError
                            // may carry is dropped.
                            case "sendError": status = (Integer) a[0]; return null;
                            case "getContentType": return contentType;
                            case "setContentType": contentType = (String) a[0]; return null;
                            case "getCharacterEncoding": return "UTF-8";
                            case "getOutputStream": return new ServletOutputStream()
                            {
                                public void write(int b) { body.write(b); }
                                public boolean isReady() { return true; }
                                public void setWriteListener(WriteListener l) { }
                            };
                            // Each call makes a new writer over the body buffer; its auto-flush
                            // covers println, printf and format only, so text from print stays in
                            // the writer until it is flushed.
                            case "getWriter": return new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8), true);
                            // Always reports not committed, so filters may still change the status
                            // or headers.
                            case "isCommitted": return false;
                            default: return null;
                        }
                    });
        }
    }

    /** The end of a filter chain: a resource that reads the request body and writes a JSON answer. */
    public static final class Chain implements FilterChain
    {
        /**
         * Holds the request the filter passed on, which may be a wrapper of the original.
         */
        public ServletRequest request;
        /**
         * The body as the chain read it, so a test can see what a filter changed or passed
         * through.
         */
        public String bodySeen;

        @Override
        public void doFilter(ServletRequest req, ServletResponse resp) throws IOException
        {
            request = req;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            java.io.InputStream in = req.getInputStream();
            // Reads the body in 256-byte chunks until read returns -1 at the end.
            for (int n; (n = in.read(buf)) > 0;)
                b.write(buf, 0, n);
            bodySeen = b.toString("UTF-8");
            resp.setContentType("application/json");
            // Writes a fixed JSON answer, so filters that act on the response always have a body
            // to work with.
            resp.getOutputStream().write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        }
    }
}
