// Stand-in for the maker's application server user registry (com.ibm.websphere.security.UserRegistry).
// Users and groups come from the users file of the container's basic authentication (TomEE embedded's
// configuration properties, conf/server.properties): users.<name>=<password> makes a user, roles.<name>=A,B
// makes that user a member of the groups A and B. A group exists while it has a member. The file is read on
// each call, so changes take effect at once. A user's display name is the user name; a group's is its name.
package com.ibm.websphere.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class UserRegistry {

    private static final String USER_PREFIX = "users.";
    private static final String ROLES_PREFIX = "roles.";

    private final String usersFile;

    public UserRegistry(String usersFile) {
        this.usersFile = usersFile;
    }

    public String getUserDisplayName(String userSecurityName) throws EntryNotFoundException, CustomRegistryException {
        groupsOf(userSecurityName);
        return userSecurityName;
    }

    public List<String> getGroupsForUser(String userSecurityName) throws EntryNotFoundException, CustomRegistryException {
        return new ArrayList<String>(groupsOf(userSecurityName));
    }

    public String getGroupDisplayName(String groupSecurityName) throws EntryNotFoundException, CustomRegistryException {
        if (!isValidGroup(groupSecurityName)) {
            throw new EntryNotFoundException("Group " + groupSecurityName + " is not in " + usersFile);
        }
        return groupSecurityName;
    }

    public boolean isValidGroup(String groupSecurityName) throws CustomRegistryException {
        for (Set<String> groups : memberships().values()) {
            if (groups.contains(groupSecurityName)) {
                return true;
            }
        }
        return false;
    }

    /** The members of a group in name order, at most limit of them (0 means all). */
    public Result getUsersForGroup(String groupSecurityName, int limit) throws EntryNotFoundException, CustomRegistryException {
        if (!isValidGroup(groupSecurityName)) {
            throw new EntryNotFoundException("Group " + groupSecurityName + " is not in " + usersFile);
        }
        Result result = new Result();
        for (Map.Entry<String, Set<String>> user : memberships().entrySet()) {
            if (user.getValue().contains(groupSecurityName) && (limit <= 0 || result.getList().size() < limit)) {
                result.getList().add(user.getKey());
            }
        }
        return result;
    }

    private Set<String> groupsOf(String userSecurityName) throws EntryNotFoundException, CustomRegistryException {
        Set<String> groups = memberships().get(userSecurityName);
        if (groups == null) {
            throw new EntryNotFoundException("User " + userSecurityName + " is not in " + usersFile);
        }
        return groups;
    }

    /** Each user, in name order, with the groups it is a member of. */
    private Map<String, Set<String>> memberships() throws CustomRegistryException {
        Properties users = read();
        Map<String, Set<String>> memberships = new TreeMap<String, Set<String>>();
        for (String key : users.stringPropertyNames()) {
            if (key.startsWith(USER_PREFIX)) {
                String user = key.substring(USER_PREFIX.length());
                Set<String> groups = new LinkedHashSet<String>();
                for (String group : users.getProperty(ROLES_PREFIX + user, "").split(",")) {
                    if (!group.trim().isEmpty()) {
                        groups.add(group.trim());
                    }
                }
                memberships.put(user, groups);
            }
        }
        return memberships;
    }

    private Properties read() throws CustomRegistryException {
        if (usersFile == null) {
            throw new CustomRegistryException("No users file is set");
        }
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(usersFile)) {
            users.load(in);
        } catch (IOException e) {
            throw new CustomRegistryException("Unable to read the users file " + usersFile, e);
        }
        return users;
    }
}
