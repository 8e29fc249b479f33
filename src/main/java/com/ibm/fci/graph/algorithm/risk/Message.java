/*
 * Carries one risk item between graph ids. It holds where the item started (riskSourceId,
 * riskSource), its score, the path taken as text, as a list and as an id map, the kind of target,
 * an owner id and a label. Only the three constructor values are set up front; the rest come from
 * setters. The path text, list and map are created on first read.
 */
package com.ibm.fci.graph.algorithm.risk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does not override equals or hashCode, so sets of messages compare by object identity.
 */
public class Message {
    private long riskSourceId;
    private int riskSource;
    private float riskScore;
    private String riskFlowPath;
    private Map<Long, Boolean> riskFlowPathId;
    private int targetType;
    private List<String> path2SAR;
    private long owner;
    private String label;

    @Override
    public String toString() {
        return "Message [riskSourceId="
                + riskSourceId
                + ", riskSource="
                + riskSource
                + ", riskScore="
                + riskScore
                + ", riskFlowPath="
                + riskFlowPath
                + ", riskFlowPathId="
                + riskFlowPathId
                + ", targetType="
                + targetType
                + ", path2SAR="
                + path2SAR
                + ", owner="
                + owner
                + ", label="
                + label
                + "]";
    }

    /**
     * Stores the new empty list in the field, so additions made through the returned list stay
     * with this message.
     */
    public List<String> getPath2SAR() {
        if (null == path2SAR) {
            path2SAR = new ArrayList<String>();
        }
        return path2SAR;
    }

    public void setPath2SAR(List<String> path2sar) {
        path2SAR = path2sar;
    }

    /**
     * Leaves riskScore and owner at 0 and label null until their setters run.
     */
    public Message(long riskSourceId, int riskSource, int targetType) {
        super();
        this.riskSourceId = riskSourceId;
        this.riskSource = riskSource;
        this.targetType = targetType;

    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getRiskSourceId() {
        return riskSourceId;
    }

    public void setRiskSourceId(long riskSourceId) {
        this.riskSourceId = riskSourceId;
    }

    public int getRiskSource() {
        return riskSource;
    }

    public void setRiskSource(int riskSource) {
        this.riskSource = riskSource;
    }

    public float getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(float riskScore) {
        this.riskScore = riskScore;
    }

    public String getRiskFlowPath() {
        // An unset path reads as the empty string rather than null, so concatenation needs no null
        // check.
        if (null == riskFlowPath) {
            riskFlowPath = "";
        }
        return riskFlowPath;
    }

    public void setRiskFlowPath(String riskFlowPath) {
        this.riskFlowPath = riskFlowPath;
    }

    /**
     * Same lazy pattern as getPath2SAR: the returned map is the stored one, so puts through it
     * change this message.
     */
    public Map<Long, Boolean> getRiskFlowPathId() {
        if (null == riskFlowPathId) {
            riskFlowPathId = new HashMap<Long, Boolean>();
        }
        return riskFlowPathId;
    }

    public void setRiskFlowPathId(Map<Long, Boolean> riskFlowPathId) {
        this.riskFlowPathId = riskFlowPathId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

}
