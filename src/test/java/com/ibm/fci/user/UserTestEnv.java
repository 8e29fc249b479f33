package com.ibm.fci.user;

import com.ibm.fci.test.TestEnv;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Principal;

import javax.transaction.Status;
import javax.transaction.UserTransaction;
import javax.ws.rs.core.SecurityContext;

import stubs.scim.ScimServer;

/**
 * What the platform services need besides TestEnv: the SCIM registry stand-in on the port of the seeded
 * CF.REST.APPSERVER.URL (19443), with the users of TestEnv's users file (fciadmin in groups admin and fci, analyst
 * in fci) and the display names, and java:comp/UserTransaction (the services' JDBC work commits by itself in the
 * tests).
 */
public final class UserTestEnv
{
    private static ScimServer scim;
    private static File folder;

    public static synchronized void init() throws Exception
    {
        TestEnv.init();
        if (scim == null)
        {
            TestEnv.bind("java:comp/UserTransaction", Proxy.newProxyInstance(UserTestEnv.class.getClassLoader(),
                    new Class<?>[] { UserTransaction.class },
                    (p, m, a) -> m.getName().equals("getStatus") ? Integer.valueOf(Status.STATUS_NO_TRANSACTION) : null));
            folder = Files.createTempDirectory("platform").toFile();
            File names = write(folder, "names.properties", "displayName.analyst=Alex Analyst\n");
            ScimServer server = new ScimServer(new File(System.getProperty("fci.users.file")), names);
            server.start(19443, folder);
            scim = server;
        }
        // the calls to the stand-in check its certificate against the JVM's trust store: its key file (set on each
        // init, as other tests set their own)
        System.setProperty("javax.net.ssl.trustStore", new File(folder, "scim-stand-in.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "scim-stand-in");
    }

    /** The security context of a signed-in user; admin: whether it has the role admin. */
    public static SecurityContext sc(final String user, final boolean admin)
    {
        final Principal principal = () -> user;
        return new SecurityContext()
        {
            public Principal getUserPrincipal()
            {
                return principal;
            }

            public boolean isUserInRole(String role)
            {
                return admin && "admin".equals(role);
            }

            public boolean isSecure()
            {
                return true;
            }

            public String getAuthenticationScheme()
            {
                return BASIC_AUTH;
            }
        };
    }

    private static File write(File folder, String name, String content) throws Exception
    {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }
}
