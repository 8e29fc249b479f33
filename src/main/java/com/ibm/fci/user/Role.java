package com.ibm.fci.user;

import com.ibm.fci.rest.DataImpl;

import java.util.List;

/**
 * A role of the application with the registry groups whose members have it (CF.REG.RoleGroups).
 */
public class Role extends DataImpl
{
    private static final long serialVersionUID = 1L;

    public String name;
    public List<String> groups;

    public Role(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public List<String> getGroups()
    {
        return groups;
    }

    public void setGroups(List<String> groups)
    {
        this.groups = groups;
    }

    @Override
    public String toString()
    {
        return String.format("Role [name=%s, groups=%s]", name, groups);
    }
}
