package com.ibm.fci.user;

import java.io.Serializable;

/**
 * A role of a user with its label in the user's language and the theme page the role starts on.
 */
public class RoleMetaData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String name;
    public String i18nName;
    public String page;

    /**
     * For reading a user from JSON.
     */
    public RoleMetaData()
    {
    }

    public RoleMetaData(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return String.format("RoleMetaData [name=%s, i18nName=%s, page=%s]", name, i18nName, page);
    }
}
