// Stand-in for the maker's J2C principal mapping (com.ibm.wsspi.security.auth.callback.WSMappingCallbackHandler
// and the server's "DefaultPrincipalMapping" login configuration). The handler answers the user name and
// password of the auth data alias named in its map under "com.ibm.mapping.authDataAlias", read from the
// properties file named by the system property fci.authdata.file, with the lines <alias>.user=... and
// <alias>.password=... Loading this class adds the JAAS entry "DefaultPrincipalMapping" (AuthDataAliasLoginModule,
// which puts a javax.resource.spi.security.PasswordCredential into the subject) unless the JAAS configuration
// already has one.
package com.ibm.wsspi.security.auth.callback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class WSMappingCallbackHandler implements CallbackHandler {

    public static final String AUTH_DATA_FILE_PROPERTY = "fci.authdata.file";
    public static final String ALIAS_KEY = "com.ibm.mapping.authDataAlias";
    public static final String LOGIN_CONFIGURATION = "DefaultPrincipalMapping";

    static {
        Configuration current;
        try {
            current = Configuration.getConfiguration();
        } catch (SecurityException e) {
            current = null;
        }
        final Configuration previous = current;
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                AppConfigurationEntry[] entries = previous == null ? null : previous.getAppConfigurationEntry(name);
                if (entries == null && LOGIN_CONFIGURATION.equals(name)) {
                    entries = new AppConfigurationEntry[] { new AppConfigurationEntry(AuthDataAliasLoginModule.class.getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
                }
                return entries;
            }

            @Override
            public void refresh() {
                if (previous != null) {
                    previous.refresh();
                }
            }
        });
    }

    private final Map<String, String> mappingProperties;

    /**
     * The managed connection factory argument is ignored, and handle answers only name and
     * password callbacks. The application server's handler instead passes the mapping properties
     * and the connection factory to its login modules through callbacks of their own.
     */
    public WSMappingCallbackHandler(Map<String, String> mappingProperties, Object managedConnectionFactory) {
        this.mappingProperties = mappingProperties;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        String alias = mappingProperties == null ? null : mappingProperties.get(ALIAS_KEY);
        String file = System.getProperty(AUTH_DATA_FILE_PROPERTY);
        if (alias == null || file == null) {
            throw new IOException("No auth data alias given or no " + AUTH_DATA_FILE_PROPERTY + " set");
        }
        Properties aliases = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            aliases.load(in);
        }
        String user = aliases.getProperty(alias + ".user");
        String password = aliases.getProperty(alias + ".password");
        if (user == null || password == null) {
            throw new IOException("Auth data alias " + alias + " is not in " + file);
        }
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(user);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
