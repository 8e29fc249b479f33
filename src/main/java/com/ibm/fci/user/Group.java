/*
 * Holds one registry group name on top of DataImpl, with equality and hashing that extend
 * DataImpl's own.
 */
package com.ibm.fci.user;

import com.ibm.fci.rest.DataImpl;

/**
 * A group of the user registry that is configured as a team (CF.REG.TeamGroups).
 */
public class Group extends DataImpl
{
    private static final long serialVersionUID = 1L;

    public String name;

    public Group(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        // A null name adds 0, matching equals, which treats two null names as equal.
        return 31 * super.hashCode() + ((name == null) ? 0 : name.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
            return false;
        // Reached only when super.equals accepted obj, and the cast assumes it is then a Group.
        Group other = (Group) obj;
        return (name == null) ? other.name == null : name.equals(other.name);
    }

    @Override
    public String toString()
    {
        return String.format("Group [name=%s]", name);
    }
}
