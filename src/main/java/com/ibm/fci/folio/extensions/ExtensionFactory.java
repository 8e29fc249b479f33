/*
 * Holds one shared static instance of each folio extension, created when the class is initialized,
 * and hands it out through static getters. Each setter replaces the instance for every later
 * caller in the process, which is how another implementation is swapped in. Callers such as
 * RelatedObjectController fetch the extension on every use instead of keeping it, so a replacement
 * takes effect from their next call.
 */
package com.ibm.fci.folio.extensions;

/**
 * This is the factory class where extensions are instantiated.  It allows an
 * alternate implementation to be used by calling the setter with a new instance.
 */
public class ExtensionFactory {
	public final static String COPYRIGHT =
			"\n\nLicensed Materials - Property of Example Corp\n\nExample Corp Financial Crimes Insight PID 5900-A0H\n\nExample Corp Financial Crimes Insight, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	/**
	 * Created eagerly, so a getter returns null only after its setter has been given null.
	 */
	private static AssignmentsExtension assignmentsExtension = new AssignmentsExtension();

  	private static PublishExtension publishExtension = new PublishExtension();
  	
  	private static ActionExtension actionExtension = new ActionExtension();
	
	private static LockingExtension lockingExtension = new LockingExtension();
	
	private static RefreshExtension refreshExtension = new RefreshExtension();
	
	private static WorkflowValidationExtension workflowExtension = new WorkflowValidationExtension();

	public static PublishExtension getPublishExtension() {
    	return publishExtension;
    }

	/**
	 * Only the reference is replaced, with no check on the argument; callers that already hold the
	 * previous instance keep using it.
	 */
	public static void setPublishExtension(PublishExtension newPublishExtension) {
		publishExtension = newPublishExtension;
	}

	public static ActionExtension getActionExtension() {
		return actionExtension;
	}

	public static void setActionExtension(ActionExtension newActionExtension) {
		actionExtension = newActionExtension;
	}

	public static LockingExtension getLockingExtension() {
		return lockingExtension;
	}

	public static void setLockingExtension(LockingExtension newLockingExtension) {
		lockingExtension = newLockingExtension;
	}

	public static RefreshExtension getRefreshExtension() {
		return refreshExtension;
	}

	public static void setRefreshExtension(RefreshExtension newRefreshExtension) {
		refreshExtension = newRefreshExtension;
	}

	public static WorkflowValidationExtension getWorkflowValidationExtension() {
		return workflowExtension;
	}

	public static void setWorkflowValidationExtension(WorkflowValidationExtension newWorkflowExtension) {
		workflowExtension = newWorkflowExtension;
	}
	
	public static AssignmentsExtension getAssignmentsExtension() {
		return assignmentsExtension;
	}

	public static void setAssignmentsExtension(AssignmentsExtension newAssignmentsExtension) {
		assignmentsExtension = newAssignmentsExtension;
	}
}
