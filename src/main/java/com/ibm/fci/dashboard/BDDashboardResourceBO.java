/*
 * Collects dashboard chart metrics, datasource names and per-flow assessment entries in three
 * lists, and builds instances from JSON text through the shared object mapper; null lists are left
 * out when it is serialized. toObject parses one JSON object, and toList re-serializes each
 * element of a JSON array and feeds it to toObject. equals compares all three lists after the
 * superclass check, while hashCode keeps only the superclass value. toString tolerates missing
 * lists.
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
 * Bean - Container for Dashboard chart metrics, datasources and assessments by flow
 *
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class BDDashboardResourceBO extends DataImpl 
{
    private static final long serialVersionUID = 1L;

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";

    public List<BaseDataResourceBO> chartList;
    public List<String> datasources;
    public List<BaseDataAssessmentByFlowBO> assessmentByFlowList;

    public BDDashboardResourceBO() 
    {
        super();
    }

    /**
     * All three lists are stored through their setters; any of them may be null.
     */
    public BDDashboardResourceBO(final List<BaseDataResourceBO> chartList, final List<String> datasources, final List<BaseDataAssessmentByFlowBO> assessmentByFlowList)
    {
        super();
        this.setChartList(chartList);
        this.setDatasources(datasources);
        this.setAssessmentByFlowList(assessmentByFlowList);
    }

    public static BDDashboardResourceBO toObject(String s) throws IOException
    {
        // Null or blank text returns null without parsing.
        if (s == null || s.trim().length() == 0)
        {
            return null;
        }
        
        return JSONUtils.objectMapper.readValue(s, BDDashboardResourceBO.class);
    }
    
    public static List<BDDashboardResourceBO> toList(String s) throws IOException
    {
        final List<BDDashboardResourceBO> list = new ArrayList<BDDashboardResourceBO>();
        
        // Null text gives an empty list, as does "[]". A non-object element makes the cast throw
        // ClassCastException.
        if (s != null)
        {
            JSONArray jsonArray = JSONArray.parse(s);
            for (Object obj : jsonArray)
            {
                list.add(BDDashboardResourceBO.toObject(((JSONObject)obj).serialize()));
            }
        }
        
        return list;
    }

	public List<String> getDatasources() 
	{
		return datasources;
	}

	public void setDatasources(List<String> datasources) 
	{
		this.datasources = datasources;
	}

    public List<BaseDataResourceBO> getChartList()
    {
        return chartList;
    }

    public void setChartList(List<BaseDataResourceBO> chartList)
    {
        this.chartList = chartList;
    }

    public List<BaseDataAssessmentByFlowBO> getAssessmentByFlowList() 
    {
		return assessmentByFlowList;
	}

	public void setAssessmentByFlowList(List<BaseDataAssessmentByFlowBO> assessmentByFlowList) 
	{
		this.assessmentByFlowList = assessmentByFlowList;
	}

	@Override
    public int hashCode()
    {
        final int prime = 31;
        // Equal objects must already be equal under super.equals, so the superclass hash alone
        // agrees with equals, given that the superclass's methods agree.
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
        // Exact class match, so a subclass instance is never equal.
        if (this.getClass() != obj.getClass())
        {
            return false;
        }

        BDDashboardResourceBO other = (BDDashboardResourceBO) obj;
        // Compared in the order datasources, chartList, assessmentByFlowList, stopping at the
        // first difference. A null list on this object throws NullPointerException at its
        // comparison, while a null on the other object only gives false.
        if (!this.getDatasources().equals(other.getDatasources()))
        {
            return false;
        }
        if (!this.getChartList().equals(other.getChartList()))
        {
            return false;
        }
        if (!this.getAssessmentByFlowList().equals(other.getAssessmentByFlowList()))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // String.valueOf prints "null" for a missing list, so toString never throws on null
        // fields.
        return "BDDashboardResourceBO [" + "datasources=" + String.valueOf(this.getDatasources()) + ", chartList=" + String.valueOf(this.getChartList()) + ", assessmentByFlowList=" + String.valueOf(this.getAssessmentByFlowList()) + "]";
    }
}
