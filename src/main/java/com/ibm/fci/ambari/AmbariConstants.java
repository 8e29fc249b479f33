/*
 * Fixed names and stash-file locations shared by the package: the admin user name, the cluster
 * named in the privileges end-point, and the encrypted password file.
 */
package com.ibm.fci.ambari;

final class AmbariConstants {
	
	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of Example Corp\n\n"
			+ "Example Compliance Suite PID 5900-A0H\n\n"
			+ "Example Compliance Suite, Private PID 5737-E41\n\n"
			+ "(C) Copyright Example Corp. 2018, 2019  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Example Corp." + "\n\n";
	/*
	 * Constants
	 */
	protected static final String ADMIN_USER = "fciadmin";
	/**
	 * Read once at class initialization, so the system property must be set before any constant
	 * here is first used; STASH_PATH builds on it.
	 */
	protected static final String STASH_DIR = System.getProperty("fci.ambari.stash.dir", "/opt/ibm/fci/.ambari");
	protected static final String STASH_GROUP = System.getProperty("fci.ambari.stash.group", "fciadmin");
	protected static final String STASH_PATH = STASH_DIR + "/.fci_admin.key";
	protected static final String CLUSTER_NAME = "fcicluster";;
}
