/*
 * Carries one flow's assessment counts, namely the flow label, an analysis element id and the
 * assessed, opened and updated totals. Instances are built from JSON text through the shared
 * object mapper, and a null flow is left out when serialized. toObject parses one object, and
 * toList re-serializes each element of a JSON array and passes it to toObject. equals and hashCode
 * both cover every field on top of the superclass.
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
 * Bean - Assessment metrics for a single flow
 *
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class BaseDataAssessmentByFlowBO extends DataImpl 
{
    private static final long serialVersionUID = 1L;

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";

    public String flow;
    public int analysisElementId;
    public int assessments;
    public int opened;
    public int updated;

    public BaseDataAssessmentByFlowBO()
    {
        super();
    }

    /**
     * Each value goes through its setter. The int fields have no range check, so negative counts
     * are stored as given.
     */
    public BaseDataAssessmentByFlowBO(final String flow, final int analysisElementId, final int assessments, final int opened, final int updated)
    {
        super();
        this.setFlow(flow);
        this.setAnalysisElementId(analysisElementId);
        this.setAssessments(assessments);
        this.setOpened(opened);
        this.setUpdated(updated);
    }

    public static BaseDataAssessmentByFlowBO toObject(String s) throws IOException
    {
        // Null or blank text returns null rather than failing in the mapper.
        if (s == null || s.trim().length() == 0)
        {
            return null;
        }
        
        // A JSON object that omits a count leaves that int at 0, and an omitted flow leaves it
        // null.
        return JSONUtils.objectMapper.readValue(s, BaseDataAssessmentByFlowBO.class);
    }
    
    public static List<BaseDataAssessmentByFlowBO> toList(String s) throws IOException
    {
        final List<BaseDataAssessmentByFlowBO> list = new ArrayList<BaseDataAssessmentByFlowBO>();
        
        // Null text or "[]" yields an empty list. A non-object element makes the cast throw
        // ClassCastException.
        if (s != null)
        {
            JSONArray jsonArray = JSONArray.parse(s);
            for (Object obj : jsonArray)
            {
                list.add(BaseDataAssessmentByFlowBO.toObject(((JSONObject)obj).serialize()));
            }
        }
        
        return list;
    }
    
    public String getFlow()
    {
        return flow;
    }

    public void setFlow(String flow)
    {
        this.flow = flow;
    }

    public int getAnalysisElementId()
    {
        return analysisElementId;
    }

    public void setAnalysisElementId(int analysisElementId)
    {
        this.analysisElementId = analysisElementId;
    }

    public int getAssessments()
    {
        return assessments;
    }

    public void setAssessments(int assessments)
    {
        this.assessments = assessments;
    }
    
    public int getOpened()
    {
        return opened;
    }

    public void setOpened(int opened)
    {
        this.opened = opened;
    }

    public int getUpdated()
    {
        return updated;
    }

    public void setUpdated(int updated)
    {
        this.updated = updated;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Folds each field into the superclass hash h, multiplying by 31 at every step and using 0
        // for a null flow. With flow "A" (hash 65) and counts 1, 2, 0, 0, the steps give 31h+65,
        // then ×31+1, ×31+2, ×31, ×31, which for h = 0 is 60060578. The int arithmetic wraps
        // silently on overflow.
        result = prime * result + ((getFlow() == null) ? 0 : getFlow().hashCode());
        result = prime * result + getAnalysisElementId();
        result = prime * result + getAssessments();
        result = prime * result + getOpened();
        result = prime * result + getUpdated();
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

        BaseDataAssessmentByFlowBO other = (BaseDataAssessmentByFlowBO) obj;
        // Null-safe flow comparison: two null flows match, and null against non-null does not.
        if (this.getFlow() == null)
        {
            if (other.getFlow() != null)
            {
                return false;
            }
        }
        else if (!this.getFlow().equals(other.getFlow()))
        {
            return false;
        }
        // The ints compare by value in the same order the hash folds them, returning false at the
        // first difference.
        if (this.getAnalysisElementId() != other.getAnalysisElementId())
        {
            return false;
        }
        if (this.getAssessments() != other.getAssessments())
        {
            return false;
        }
        if (this.getOpened() != other.getOpened())
        {
            return false;
        }
        if (this.getUpdated() != other.getUpdated())
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "DeploymentBO [" + "flow=" + this.getFlow() + ", analysisElementId=" + this.getAnalysisElementId() + ", assessments=" + this.getAssessments() + ", opened=" + this.getOpened()  + ", updated=" + this.getUpdated() + "]";
    }
}
