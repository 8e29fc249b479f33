/*
 * Holds one attribute type and value pair of a user's profile, filled through its setters when
 * stored profile rows are read.
 */
package com.ibm.fci.user;

/**
 * One profile attribute of a user (CFCONFIG.PROFILE_ATTRIBUTES_PER_USER), e.g. current_role.
 */
public class UserProfile
{
    private String attributeType;
    private String attributeValue;

    public String getAttributeType()
    {
        return attributeType;
    }

    public void setAttributeType(String attributeType)
    {
        this.attributeType = attributeType;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue)
    {
        this.attributeValue = attributeValue;
    }
}
