// Stand-in for the maker's application server SSL configuration (com.ibm.websphere.ssl.JSSEHelper): the SSL
// context is the JVM's default one, set up by the standard javax.net.ssl.* system properties.
package com.ibm.websphere.ssl;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

public class JSSEHelper {

    private static final JSSEHelper INSTANCE = new JSSEHelper();

    public static JSSEHelper getInstance() {
        return INSTANCE;
    }

    public SSLContext getSSLContext(String sslAliasName, Map<String, Object> connectionInfo, Object listener) throws SSLException {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
    }
}
