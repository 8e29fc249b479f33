package com.ibm.fci.action;

import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;

import java.util.UUID;

/**
 * Interface for action handlers who need to take actions within 
 * a transaction.
 * 
 */
public interface ActionHandlerWithinTransaction
{
    /**
     * Runs the action handler
     * 
     * @param uuid uuid
     * @param runId run id
     * @param result AssessmentResultEntity
     * @param action AssessmentActionPOJO
     * @throws Exception
     */
    public void run(UUID uuid, long runId, AssessmentResultEntity result, AssessmentActionPOJO action) throws Exception;
}
