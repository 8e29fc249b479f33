/*
 * Batchlet that runs watchlist matching on parties, using the end time of this job's last
 * completed execution as the cut-off. process works out that time, splits the configured
 * comma-separated object types and, for PARTY only, fetches the latest parties for that time and
 * matches each one; other types are skipped. stop sets the shared release flag, which process
 * checks before each type and each party, so a stop ends the work early and shows in the returned
 * status.
 */
package com.ibm.fci.batch.step;

import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.batch.utils.FCIBatchUtil;
import com.ibm.fci.batch.utils.FCIBatchlet;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.watchlist.WatchlistController;

import java.sql.Timestamp;
import java.util.List;

import javax.batch.api.BatchProperty;
import javax.batch.runtime.BatchRuntime;
import javax.batch.runtime.JobExecution;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class WatchlistRunner extends FCIBatchlet
{
	/** Copyright */
	public static final String COPYRIGHT = "\n\n" +
	"Licensed Materials - Property of Acme\n\n" +
	"Acme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	"(C) Copyright Acme 2017  All Rights Reserved\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\n" +
	"Acme.\n\n";
	
	/** OBJECT_TYPES parameter name, used in config properties */
	private static final String PROPERTY_WATCHLIST_OBJECT_TYPES = "WatchlistObjectTypes"; 
	
	/**
	 * Comma-separated object type values; when null or empty, no matching runs and process still
	 * returns its status.
	 */
	@Inject
	@BatchProperty(name = PROPERTY_WATCHLIST_OBJECT_TYPES)
	private String watchlistObjectTypes;
	
    @Override
    public String process() throws Exception
    {
		super.process();
	    final String METHOD_NAME = "process";
		_logger.entering(CLS, METHOD_NAME, new Object[]{getClass().getCanonicalName()});
		
		Timestamp lastRunTimestamp = null;
		JobExecution jobExecution = FCIBatchUtil.getLastCompletedJobExecution(BatchRuntime.getJobOperator(), jobContext);
		if (jobExecution != null){
			// The last completed run's end time limits the party query; with no earlier run,
			// Timestamp(0) is used, so the first run queries from the epoch.
			lastRunTimestamp = new Timestamp(jobExecution.getEndTime().getTime());
		}else{
			lastRunTimestamp = new Timestamp(0);
		}
		
		if (watchlistObjectTypes != null && !watchlistObjectTypes.isEmpty())
		{
			// object types to check against the watchlist
			String[] objectTypes = watchlistObjectTypes.split(",");
			for(String aObjectType : objectTypes)
			{
				if (release)
				{
					break;
				}
				
				ObjectType watchlistType = null;
				try
				{
					// Pieces are passed untrimmed; a value fromValue rejects with
					// IllegalArgumentException is rethrown as DAOInputException, failing the step
					// at that type.
					watchlistType = ObjectType.fromValue(aObjectType);
					
					switch (watchlistType)
					{
						case PARTY:							
							List<Party> parties = PartyDAO.getLatestParties(null, false, lastRunTimestamp);
							for (Party party : parties)
							{
								if (release){
									break;
								}
								WatchlistController.performWatchlistMatch(null, party.getId(), party.isIndividual());
							}
							break;
			
						default:
							break;
					}
				}
				catch(IllegalArgumentException ex)
				{
					throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, aObjectType);
				}
			}
		} // end of if
	    
		// For example "Released=true" when stop was called during the run.
		String returnStatus = "Released=" + release;
		_logger.exiting(CLS, METHOD_NAME, returnStatus);
		return returnStatus;
	} // end of process
    
    /**
     * (non-Javadoc)
     * @see com.ibm.fci.batch.utils.FCIBatchlet#stop()
     */
	public void stop() throws Exception
	{
		final String METHOD_NAME = "stop";
		release = true;
		_logger.exiting(CLS, METHOD_NAME, "Container Stop");
	}
}
