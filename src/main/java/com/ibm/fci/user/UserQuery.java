/*
 * Query object passed to UserDataService.get, extending User with a details flag, an optional team
 * and a list of uids. UserDataService reads only the first uid and the team. equals and hashCode
 * build on User's versions and add these three fields, so two queries match only when both the
 * inherited state and the query fields agree.
 */
package com.ibm.fci.user;

import java.util.ArrayList;
import java.util.List;

/**
 * UserQuery class is a wrapper class for querying user information
 * 
 */
public class UserQuery extends User
{
    private static final long serialVersionUID = 1L;
    public final static String COPYRIGHT = Constants.COPYRIGHT;

    public boolean details;
    public String team;
    public List<String> uids;

    public List<String> getUids()
    {
        return uids;
    }

    /**
     * A null uid is ignored, and the list is created on the first add, so getUids returns null
     * until a uid is added or setUids is called.
     */
    public void addUid(String uid)
    {
        if (uid == null)
            return;
        if (uids == null)
        {
            uids = new ArrayList<String>();
        }
        uids.add(uid);
    }

    /**
     * The given list is stored directly, so later changes to it by the caller also change this
     * query.
     */
    public void setUids(List<String> uids)
    {
        this.uids = uids;
    }

    public boolean getDetails()
    {
        return details;
    }

    public void setDetails(boolean details)
    {
        this.details = details;
    }

    public String getTeam()
    {
        return team;
    }

    public void setTeam(String team)
    {
        this.team = team;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (details ? 1231 : 1237);
        result = prime * result + ((team == null) ? 0 : team.hashCode());
        result = prime * result + ((uids == null) ? 0 : uids.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The exact class is compared, so a UserQuery never equals an instance of a subclass,
        // which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        UserQuery other = (UserQuery) obj;
        if (details != other.details)
            return false;
        if (team == null)
        {
            if (other.team != null)
                return false;
        }
        else if (!team.equals(other.team))
            return false;
        if (uids == null)
        {
            if (other.uids != null)
                return false;
        }
        else if (!uids.equals(other.uids))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Only the query fields are printed; inherited User state is left out.
        return String.format("UserQuery [details=%s, team=%s, uids=%s]", details, team, uids);
    }
}
