/*
 * Carries one user's identity, its role and team lists, and its profile settings. Jackson reads
 * and writes it through the public fields and accessors. The cache timestamp is kept out of JSON
 * by the @JsonIgnore accessors. rolesMetaData starts as an empty list and has no setter, so
 * callers fill it through the list they get back. Every other field starts null until it is set.
 */
package com.ibm.fci.user;

import com.ibm.fci.rest.DataImpl;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A user of the registry with the roles and teams its groups give it and the settings of its profile
 * (current role, language, date and time formats, time zone). Users are kept in the user cache until
 * their cache timestamp has passed.
 */
public class User extends DataImpl
{
    private static final long serialVersionUID = 1L;

    public String uid;
    public String commonName;
    public String firstName;
    public String lastName;
    public String currentRole;
    public String preferredLanguage;
    public String dateFormat;
    public String timeFormat;
    public String timezone;
    public String timezoneOffset;
    /**
     * Starts null, unlike rolesMetaData, so readers must handle a user whose roles were never set.
     */
    public List<String> roles;
    public List<String> teams;
    /**
     * Initialized here so getRolesMetaData never returns null, even for a user read without this
     * field.
     */
    public List<RoleMetaData> rolesMetaData = new ArrayList<RoleMetaData>();

    /** Time (ms) after which the cached user is read again. */
    private long cacheTimestamp;

    /**
     * Leaves every field null except rolesMetaData, which is what Jackson needs to build a User
     * from JSON.
     */
    public User()
    {
    }

    public User(String uid)
    {
        this.uid = uid;
    }

    public String getUid()
    {
        return uid;
    }

    /**
     * Paired with setCommonName, while firstName and lastName have getters only and are set
     * through their public fields.
     */
    public String getCommonName()
    {
        return commonName;
    }

    public void setCommonName(String commonName)
    {
        this.commonName = commonName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getCurrentRole()
    {
        return currentRole;
    }

    public void setCurrentRole(String currentRole)
    {
        this.currentRole = currentRole;
    }

    public String getPreferredLanguage()
    {
        return preferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage)
    {
        this.preferredLanguage = preferredLanguage;
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat()
    {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat)
    {
        this.timeFormat = timeFormat;
    }

    public String getTimezone()
    {
        return timezone;
    }

    public void setTimezone(String timezone)
    {
        this.timezone = timezone;
    }

    public String getTimezoneOffset()
    {
        return timezoneOffset;
    }

    public void setTimezoneOffset(String timezoneOffset)
    {
        this.timezoneOffset = timezoneOffset;
    }

    public List<String> getRoles()
    {
        return roles;
    }

    public void setRoles(List<String> roles)
    {
        this.roles = roles;
    }

    public List<String> getTeams()
    {
        return teams;
    }

    public void setTeams(List<String> teams)
    {
        this.teams = teams;
    }

    /**
     * Returns the held list itself, so changes made by the caller change this user.
     */
    public List<RoleMetaData> getRolesMetaData()
    {
        return rolesMetaData;
    }

    @JsonIgnore
    public long getCacheTimestamp()
    {
        return cacheTimestamp;
    }

    @JsonIgnore
    public void setCacheTimestamp(long cacheTimestamp)
    {
        this.cacheTimestamp = cacheTimestamp;
    }

    @Override
    public String toString()
    {
        // Leaves out names, formats, time zone and role metadata, so log lines show only identity,
        // role and language settings.
        return String.format("User [uid=%s, commonName=%s, currentRole=%s, preferredLanguage=%s, roles=%s, teams=%s]", uid,
                commonName, currentRole, preferredLanguage, roles, teams);
    }
}
