/*
 * Bundles a list of dashboard table metrics and a list of chart metrics, and builds instances from
 * JSON text through the shared object mapper; null fields are left out when it is serialized.
 * toObject parses one JSON object. toList splits a JSON array and hands each element,
 * re-serialized, to toObject. equals compares both lists after the superclass check, while
 * hashCode uses only the superclass value.
 */
package com.ibm.fci.dashboard;

import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.rest.DataImpl;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Bean - Container for Dashboard Table and Chart metrics
 *
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class AFDashboardResourceBO extends DataImpl 
{
    private static final long serialVersionUID = 1L;

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";

    public List<DashboardResourceBO> tableList;
    public List<DashboardChartResourceBO> chartList;

    public AFDashboardResourceBO()
    {
        super();
    }

    /**
     * Stores the given lists through the setters; null is accepted.
     */
    public AFDashboardResourceBO(final List<DashboardResourceBO> tableList, final List<DashboardChartResourceBO> chartList)
    {
        super();
        this.setTableList(tableList);
        this.setChartList(chartList);
    }

    public static AFDashboardResourceBO toObject(String s) throws IOException
    {
        // Null, empty or whitespace-only text gives null instead of a parse error.
        if (s == null || s.trim().length() == 0)
        {
            return null;
        }
        
        return JSONUtils.objectMapper.readValue(s, AFDashboardResourceBO.class);
    }
    
    public static List<AFDashboardResourceBO> toList(String s) throws IOException
    {
        final List<AFDashboardResourceBO> list = new ArrayList<AFDashboardResourceBO>();
        
        // Null text or "[]" gives an empty list. Each array element must be a JSON object, or the
        // cast throws ClassCastException.
        if (s != null)
        {
            JSONArray jsonArray = JSONArray.parse(s);
            for (Object obj : jsonArray)
            {
                list.add(AFDashboardResourceBO.toObject(((JSONObject)obj).serialize()));
            }
        }
        
        return list;
    }

    public List<DashboardResourceBO> getTableList()
    {
        return tableList;
    }

    public void setTableList(List<DashboardResourceBO> tableList)
    {
        this.tableList = tableList;
    }

    public List<DashboardChartResourceBO> getChartList()
    {
        return chartList;
    }

    public void setChartList(List<DashboardChartResourceBO> chartList)
    {
        this.chartList = chartList;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Using only the superclass hash stays consistent with equals, because equals first
        // requires super.equals, provided the superclass's own equals and hashCode agree.
        int result = super.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        // Requires the exact class, so a subclass instance is never equal to this one.
        if (this.getClass() != obj.getClass())
        {
            return false;
        }

        AFDashboardResourceBO other = (AFDashboardResourceBO) obj;
        // A null tableList on this object throws NullPointerException here, while a null list on
        // the other object only makes them unequal. The same holds for chartList below.
        if (!this.getTableList().equals(other.getTableList()))
        {
            return false;
        }
        if (!this.getChartList().equals(other.getChartList()))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "DashboardChartResourceBO [" + "tableList=" + this.getTableList() + ", chartList=" + this.getChartList() + "]";
    }
}
