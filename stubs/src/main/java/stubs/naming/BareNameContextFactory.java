/*
 * Stands in for the application server's naming, which resolves the bare names the code looks up
 * ("jdbc/cfdb", "/FCI.INT.RESPONSE") to the application's resources. Set as the initial context factory in
 * jndi.properties: a bare name is tried as "java:comp/env/<name>", then as the host's resource
 * "openejb:Resource/<name>". Names with a scheme ("java:comp/...") never come here.
 */
package stubs.naming;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

public class BareNameContextFactory implements InitialContextFactory
{
    private static final String[][] CANDIDATES = { { "java", "java:comp/env/" }, { "openejb", "openejb:Resource/" } };

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment)
    {
        return (Context) Proxy.newProxyInstance(BareNameContextFactory.class.getClassLoader(),
                new Class<?>[] { Context.class }, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "lookup":
                            return lookup(String.valueOf(args[0]), environment);
                        case "close":
                            return null;
                        case "getEnvironment":
                            return new Hashtable<Object, Object>(environment);
                        default:
                            throw new OperationNotSupportedException(method.getName());
                    }
                });
    }

    private static Object lookup(String name, Hashtable<?, ?> environment) throws NamingException
    {
        for (String[] candidate : CANDIDATES)
        {
            Context context = NamingManager.getURLContext(candidate[0], environment);
            if (context == null)
                continue;
            try
            {
                return context.lookup(candidate[1] + name);
            }
            catch (NamingException e)
            {
                // not bound under this form: try the next one
            }
        }
        throw new NameNotFoundException(name);
    }
}
