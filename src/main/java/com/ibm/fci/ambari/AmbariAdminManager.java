package com.ibm.fci.ambari;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class AmbariAdminManager {

	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of Example Corp\n\n"
			+ "Example Compliance Suite PID 5900-A0H\n\n"
			+ "Example Compliance Suite, Private PID 5737-E41\n\n"
			+ "(C) Copyright Example Corp. 2018, 2019  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Example Corp." + "\n\n";

	/* This block is used to allow programmatic creation of admin password */
	/*
	 * This body creates a non-admin user with the given user name and password
	 */
	private final String create_admin_user = "{\"Users/user_name\":\"%s\",\"Users/password\":\"%s\",\"Users/active\":\"true\",\"Users/admin\":\"false\"}";
	private final String create_admin_user_endPoint = "/api/v1/users";

	/* Body to add user to the Operator Role */
	private final String set_admin_role = "[{\"PrivilegeInfo\":{\"permission_name\":\"CLUSTER.OPERATOR\","
			+ "\"principal_name\":\"%s\","
			+ "\"principal_type\":\"USER\"}}]";
	private final String set_admin_role_endPoint = "/api/v1/clusters/%s/privileges";

	/*
	 * Update ambari password
	 */
	private final String update_admin_pwd = "{\"Users\":{\"password\":\"%s\",\"old_password\":\"%s\"}}";
	private final String update_admin_pwd_endPoint = "/api/v1/users/%s";

	/*
	 * Instance Variable
	 */
	private String host;
	private String port;
	private boolean sslValidationEnabled;
	private String adminUser;
	private String adminPassword;

	private static void help() {
		System.err.print("Usage: " + AmbariAdminManager.class.getName()
				+ "{host} {port} {action} [admin_user] [admin_password]\n"
				+ "  host: the Ambari server host.\n"
				+ "  port: Ambari API port.\n"
				+ "  action: CREATE | UPDATE \n"
				+ "  admin_user: Ambari admin user. Required for CREATE. Default is admin.\n"
				+ "  admin_passsword: Ambari admin password. Required for CREATE. Default is admin.\n");
	}

	public static void main(String[] args) {

		/* Validate number of args */
		if (args.length == 0) {
			help();
			System.exit(1);
		}

		//default variables
		String action = "";
		String host = "";
		String port = "";
		String adminUser="admin";
		String adminPassword="admin";

		/* Cycle through the args and assign */
		for (int i = 0; i < args.length; i++) {
			switch (i) {
			case 0:
				host = args[i];
				break;
			case 1:
				port = args[i];
				break;
			case 2:
				action = args[i].toUpperCase();
				break;
			case 3:
				adminUser = args[i];
				break;	
			case 4:
				adminPassword = args[i];
				break;
			}
		}
		
		
		// Validate the SSL certificate and host name (against the JVM's trust store).
		boolean sslValidationEnabled = true;
		
		/*
		 * create the AmbariAdminManager object and perform the
		 * requested action
		 */
		try {
			if(action.equals("CREATE")) {
				new AmbariAdminManager( host, port, adminUser, adminPassword, sslValidationEnabled).create();
			}else if(action.equals("UPDATE")) {
				new AmbariAdminManager(host, port, sslValidationEnabled).update();
			}else {
				System.err.println(AmbariAdminManager.class.getName() + ": ERROR: Invalid action - "+action);
				System.exit(1);
			}
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | URISyntaxException
				| AmbariPasswordException | AmbariClientException | IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * For the UPDATE operation we use this simplified c'tor that does not have
	 * any reference to admin user.
	 * 
	 * @param host
	 * @param port
	 * @param sslValidationEnabled
	 */
	private AmbariAdminManager(String host, String port, boolean sslValidationEnabled) {
		this.host = host;
		this.port = port;
		this.sslValidationEnabled = sslValidationEnabled;
	}
	
	
	/**
	 * 
	 * @param host - Ambari host we are updating
	 * @param port - Ambari API port for access
	 * @param adminUser - Existing Ambari admin user
	 * @param adminPassword - Existing Ambari admin password
	 * @param sslValidationEnabled - are we going to perform SSL valiation on creds. usually true
	 */
	private AmbariAdminManager(String host, String port, String adminUser, String adminPassword, boolean sslValidationEnabled) {
		this.host = host;
		this.port = port;
		this.adminUser = adminUser;
		this.adminPassword = adminPassword;
		this.sslValidationEnabled = sslValidationEnabled;
	}

	/**
	 * CREATE option creates the fci admin user, adds it to the operator role
	 * and stashes its password
	 * 
	 * @throws IOException
	 * @throws AmbariClientException
	 * @throws AmbariPasswordException
	 * @throws URISyntaxException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	private void create()
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, URISyntaxException,
			AmbariPasswordException, AmbariClientException, IOException {

		/* generate a strong password */
		String randomString = generateAlphaNumericString(8, 32);

		/* create the fci admin user with the generated password */
		AmbariClient aClient = new AmbariClient(adminUser, adminPassword, host, port, "POST",
				String.format(create_admin_user, AmbariConstants.ADMIN_USER, randomString), create_admin_user_endPoint, sslValidationEnabled);

		aClient.executeRequest();
		
		/* Add the fciadmin to the operator role */
		aClient = new AmbariClient(adminUser, adminPassword, host, port, "POST",
				String.format(set_admin_role, AmbariConstants.ADMIN_USER), String.format(set_admin_role_endPoint, AmbariConstants.CLUSTER_NAME), sslValidationEnabled);

		aClient.executeRequest();
		

		/* write it to the stash file */
		new AmbariStashWriter().write(randomString);

		System.out.println("Success!");

		System.exit(0);
	}

	/**
	 * Replace the fci admin password with a new one and stash it. Exits the
	 * JVM on success.
	 * 
	 * @throws IOException
	 * @throws AmbariClientException
	 * @throws AmbariPasswordException
	 * @throws URISyntaxException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	private void update() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException,
			URISyntaxException, AmbariPasswordException, AmbariClientException, IOException {

		/* generate a strong password */
		String randomString = generateAlphaNumericString(8, 32);

		String current_encoded_pwd;

		try {
			/* get the current password from the stash file */
			current_encoded_pwd = new AmbariStashReader().read();
			
			/* create the command by updating the admin password */
			AmbariClient aClient = new AmbariClient(host, port, "PUT",
					String.format(update_admin_pwd, randomString, current_encoded_pwd), String.format(update_admin_pwd_endPoint, AmbariConstants.ADMIN_USER), sslValidationEnabled);

			aClient.executeRequest();

			/* write it to the stash file */
			new AmbariStashWriter().write(randomString);

			System.out.println(getClass().getName() + ": Success!");
			System.exit(0);

		} catch (AmbariPasswordException e) {
			throw e;
		} catch (AmbariClientException e) {
			throw e;
		}
	}

	/**
	 * Generate a random alphanumeric string minLength <= n <= maxlength
	 * 
	 * @param minLength
	 * @param maxLength
	 * @return
	 */
	private String generateAlphaNumericString(int minLength, int maxLength) {
		SecureRandom rand = new SecureRandom();
		int length = rand.nextInt(maxLength - minLength + 1) + minLength;
		boolean useLetters = true;
		boolean useNumbers = true;

		return RandomStringUtils.random(length, 0, 0, useLetters, useNumbers, null, rand);
	}
}
