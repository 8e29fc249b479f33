// Stand-in for the maker's application server registry helper (com.ibm.wsspi.security.registry.RegistryHelper).
// The user registry of every realm is the users file named by the system property fci.users.file: the file the
// container's basic authentication reads (conf/server.properties; UserRegistry describes its form).
package com.ibm.wsspi.security.registry;

import com.ibm.websphere.security.UserRegistry;

public class RegistryHelper {

    public static final String USERS_FILE_PROPERTY = "fci.users.file";

    public static UserRegistry getUserRegistry(String realmName) {
        return new UserRegistry(System.getProperty(USERS_FILE_PROPERTY));
    }
}
