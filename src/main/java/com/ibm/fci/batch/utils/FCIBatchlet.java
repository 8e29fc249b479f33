package com.ibm.fci.batch.utils;

import java.util.logging.Logger;

import javax.batch.api.BatchProperty;
import javax.batch.api.Batchlet;
import javax.batch.runtime.context.JobContext;
import javax.inject.Inject;

/**
 * Base class used for the FCI batch BOs
 */
public abstract class FCIBatchlet implements Batchlet
{
    /**
     * Copyright statement for this Class
     */
    public static final String COPYRIGHT =
                    "\n\nLicensed Materials - Property of ExampleCo\n\nExampleCo Financial Crimes Insight with Watson PID 5900-A0H\n\nExampleCo Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                    "(C) Copyright ExampleCo Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" +
                    "disclosure restricted by GSA ADP Schedule Contract with\nExampleCo Corp.\n\n";

    /**
     * Uses the runtime class, so each subclass logs under its own name rather than FCIBatchlet.
     */
    protected final String CLS = FCIBatchlet.this.getClass().getName();

    protected final Logger _logger = Logger.getLogger(FCIBatchlet.this.getClass().getPackage().getName());

    protected final String PROPERTY_PRIORITY_LEVEL = "priorityLevel"; //$NON-NLS-1$
    
    protected boolean release = false;

    /**
     * The job context for the executing job
     */
    @Inject
    protected JobContext jobContext;
    
    @Inject
    @BatchProperty(name=PROPERTY_PRIORITY_LEVEL)
    protected String priorityProperty;
    
    @Override
    public String process() throws Exception
    {
        if(priorityProperty != null)
        {
            try
            {
                // Changes the priority of the thread running the job. Values outside 1..10 make
                // setPriority throw IllegalArgumentException, which is caught below.
                Thread.currentThread().setPriority(Integer.parseInt(priorityProperty));
            }
            catch(IllegalArgumentException ex)
            {
                _logger.warning(CLS + " Invalid priority [" + priorityProperty + "] defaulting to batch job thread priority"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        // A null exit status lets the batch runtime default the exit status to the batch status.
        return null;
    }

}
