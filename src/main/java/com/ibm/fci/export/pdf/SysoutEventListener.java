package com.ibm.fci.export.pdf;

import com.ibm.fci.logger.ExportLogger;
import com.ibm.fci.logger.ISSLogger;

import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;

/**
 * A simple event listener that writes error and fatal events to the export trace.
 *
 */
public class SysoutEventListener implements EventListener
{
	/** ISSLogger */
	private static final ISSLogger logger = ExportLogger.singleton();

	/**
	 * {@inheritDoc}
	 * @see org.apache.fop.events.EventListener#processEvent(org.apache.fop.events.Event)
	 */
	@Override
	public void processEvent(Event event)
	{
		String methodName = "processEvent";
		String msg = EventFormatter.format(event);
		EventSeverity severity = event.getSeverity();

		if (severity == EventSeverity.INFO || severity == EventSeverity.WARN)
		{
			// keep these out of the trace
		}
		else if (severity == EventSeverity.ERROR)
		{
			if ((logger.isTraceEnabled()))
	        {
	        	logger.trace(this, methodName ,"[ERROR] " + msg);
	        }

		}
		else if (severity == EventSeverity.FATAL)
		{
			if ((logger.isTraceEnabled()))
	        {
	        	logger.trace(this, methodName ,"[FATAL] " + msg);
	        }
		}
		else
		{
			assert false;
		}
	}
}
