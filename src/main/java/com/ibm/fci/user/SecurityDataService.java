/*
 * Serves user, team and role data by combining the application server's user registry, saved
 * per-user profile attributes read and written through UserProfileJdbcUtils, a SCIM Users endpoint
 * for display names, and a distributed user cache. One instance is built lazily by singleton().
 * Its constructor looks up the registry and cache, then initConfig reads system properties into
 * role-to-groups and role-to-page maps, the team group list, admin credentials and the cache
 * lifetime. getUser, getUsers and update try the cache first and fall back to createUser, which
 * builds the user and stores it back with an expiry stamp. getTeams keeps its own time-limited
 * list of the configured team groups that exist in the registry.
 */
package com.ibm.fci.user;

import com.ibm.fci.http.Credentials;
import com.ibm.fci.http.HttpsUtils;
import com.ibm.fci.i18n.I18nCollection;
import com.ibm.fci.i18n.I18nDataService;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SecurityLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestUtils;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.wsspi.security.auth.callback.WSMappingCallbackHandler;
import com.ibm.wsspi.security.registry.RegistryHelper;

import java.net.URLEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;

/*
 *
 * Provides access to the configured security repository
 */
public class SecurityDataService extends DataServiceImpl {

  public static final String COPYRIGHT = "\n" +
                                             "\n" +
                                             "Licensed Materials - Property of Example Corp\n" +
                                             "\n" +
                                             "Example Corp Financial Crimes Insight with Watson PID 5900-A0H\n" +
                                             "\n" +
                                             "Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
                                             "\n" +
                                             "(C) Copyright Example Corp. 2017  All Rights Reserved\n" +
                                             "\n" +
                                             "US Government Users Restricted Rights - Use, duplication or\n" +
                                             "disclosure restricted by GSA ADP Schedule Contract with\n" +
                                             "Example Corp.\n" +
                                             "\n";


	/**
	 * Shared logger used by every method for entry/exit tracing and for logging caught exceptions.
	 */
	private static final ISSLogger logger = SecurityLogger.singleton();

	/**
	 * JNDI name of the distributed map that holds User objects keyed by uid; it is looked up once
	 * in the constructor.
	 */
	private static final String USER_CACHE_JNDI = "services/cache/fci/userCache";

	// Keys for user profile attributes
	private static final String PROFILE_ATTRIBUTE_CURRENT_ROLE = "current_role";
	private static final String PROFILE_ATTRIBUTE_PREFERRED_LANGUAGE = "preferred_language";
	private static final String PROFILE_ATTRIBUTE_TIMEZONE = "timezone";
	private static final String PROFILE_ATTRIBUTE_TIMEZONE_OFFSET = "timezoneOffset";
	private static final String PROFILE_ATTRIBUTE_DATEFORMAT = "dateformat";
	private static final String PROFILE_ATTRIBUTE_TIMEFORMAT = "timeformat";

	/**
	 * Set by initConfig from the i18n service, or "en" when that returns null; createUser gives it
	 * to users with no saved preferred language and saves it.
	 */
	private static String DEFAULT_LOCALE = null;

	/**
	 * Volatile so that the unlocked first check in singleton() never sees a partly constructed
	 * instance.
	 */
	private static volatile SecurityDataService singleton;
	
	private static final Class<SecurityDataService> thisClass = SecurityDataService.class;

	/**
	 * Static, but assigned in the private constructor, so it holds a value only after singleton()
	 * has built the instance.
	 */
	private static UserProfileJdbcUtils profileUtils;

	private static SyspropDataService syspropDs = null;

	/**
	 * Path template whose &UID placeholder createUser replaces with the encoded uid. initConfig
	 * prepends the server URL to this static value in place, so it must run only once; the private
	 * constructor and singleton() ensure that.
	 */
	private static String SCIM_URL = "ibm/api/scim/Users?filter=uid+eq+\"&UID\"&attributes=*";

	/**
	 * Fallback used when CF.REG.RoleGroups is missing or fails to parse. Each entry supplies the
	 * roleName, groups and page keys that initConfig reads through the ATTR_ROLEGROUPS_*
	 * constants.
	 */
	public static String defaultRoleGroups = "[" +
			"{\"roleName\": \"Administrator\", " +
			" \"groups\": [\"Admins\"], \t\t\t" +
			"\"page\": \"fci.AnalysisFlows\"}, " +
			"{\"roleName\": \"Supervisor\", " +
			"    \"groups\": [\"Supervisors\"], \t\t" +
			"\"page\": \"fci.Supervisor\"}, " +
			"{\"roleName\": \"Investigator\", " +
			"  \"groups\": [\"Investigators\"], \t" +
			"\"page\": \"fci.Investigator\"}, " +
			"{\"roleName\": \"Triage Analyst\", " +
			"\"groups\": [\"TriageAnalysts\"], \t" +
			"\"page\": \"fci.TriageAnalyst\"}, " +
			"{\"roleName\": \"Monitor\", " +
			"\t\t\"groups\": [\"Monitors\"], \t\t" +
			"\"page\": \"fci.InvFeedbackDashboard\"}, " +
			"]";
	/**
	 * Fallback for CF.REG.TeamGroups. A user's registry group counts as a team only if it appears
	 * in this list.
	 */
	public static String defaultTeamGroups = "[\"TriageTeam\", \"InvestigationTeam\", \"SupervisorTeam\"]";
	public static final String ATTR_ROLEGROUPS_NAME = "roleName";
	public static final String ATTR_ROLEGROUPS_GROUPS = "groups";
	public static final String ATTR_ROLEGROUPS_PAGE = "page";

	/**
	 * Lifetime of cache entries in milliseconds, after initConfig has converted it from minutes.
	 */
	private long cacheTimeout;
	private JSONArray roleGroups = null;
	private JSONArray teamGroups = null;
	/**
	 * Role name to group names. Filled once by initConfig and read by getRoles and getUserRoles.
	 * Being a HashMap, its iteration order decides the order of roles, and so which role
	 * createUser treats as first.
	 */
	private Map<String, ArrayList<String>> roleGroupsMap = null;
	/**
	 * Role name to page name, copied into each RoleMetaData by createUser; a role without a page
	 * maps to null.
	 */
	private Map<String, String> rolePageMap = null;
	/**
	 * Absolute time in milliseconds after which getTeams rebuilds teamCache; the initial 0 forces
	 * a build on the first call.
	 */
	private long teamCacheTimestamp = (long)0;
	private List<IData> teamCache = null;
	/**
	 * Stays null if the admin login in initConfig fails, in which case createUser skips the SCIM
	 * lookup.
	 */
	private Credentials fciAdminCreds = null;
	private DistributedMap userCache = null;

	/**
	 * Registry obtained in the constructor and used for group, user and display-name lookups.
	 */
	private UserRegistry ur = null;

	/**
	 * Constructor
	 */
	private SecurityDataService() {
		final String methodName = "SecurityDataService";

		try {
			logger.traceEntry(this, methodName);

			// Order matters: the registry, the system-property and profile helpers and both maps
			// must exist before initConfig, which reads syspropDs and fills the maps.
			ur = RegistryHelper.getUserRegistry(null);
			syspropDs = SyspropDataService.singleton();
			profileUtils = UserProfileJdbcUtils.singleton();
			roleGroupsMap = new  HashMap<String, ArrayList<String>>();
			rolePageMap = new  HashMap<String, String>();

	    // Access the user cache
			InitialContext ctx = new InitialContext();
			userCache = (DistributedMap)ctx.lookup(USER_CACHE_JNDI);
			initConfig();

		} catch (Exception e) {
			logger.exception(this, methodName, e);  
			// Because singleton is only assigned after construction succeeds, a failure here
			// leaves it null and the next singleton() call tries again.
			throw new RuntimeException(e);

		} finally {
			logger.traceExit(this, methodName);
		}

	}

	/**
	 * Singleton constructor
	 */
	static SecurityDataService singleton () {
		final String methodName = "singleton";

		try {
			logger.traceEntry (thisClass, methodName);

			// Double-checked locking: the lock is taken only while no instance exists, and the
			// check is repeated inside so two racing callers create one instance.
			if (singleton == null) {
				synchronized (SecurityDataService.class) {
					if (singleton == null)
						singleton = new SecurityDataService ();
				}
			}
			return singleton;

		} finally {
			logger.traceExit (thisClass, methodName);
		}
	}

	/**
	 * Initialize the configuration
	 */
	private void initConfig() {
		final String methodName = "initConfig";
		
		try {
			logger.traceEntry (this, methodName);

			DEFAULT_LOCALE = I18nDataService.singleton().getI18nDefaultLocale();
			if( DEFAULT_LOCALE == null) {
				DEFAULT_LOCALE = "en";
			}
			
			String appServerURL = syspropDs.getAsString ("CF.REST.APPSERVER.URL", "https://localhost:9443");
			if (appServerURL.endsWith ("/")) {
				SCIM_URL = appServerURL + SCIM_URL;
			} else {
				SCIM_URL = appServerURL + "/" + SCIM_URL;
			}

			// Role groups
			try {
				// Only a failure to read or parse the property falls back to the defaults; a
				// malformed entry in the loop below throws to the outer handler, and the settings
				// after it are then skipped.
				roleGroups = JSONArray.parse(syspropDs.getAsString ("CF.REG.RoleGroups", defaultRoleGroups));
			} catch (Exception e) {
				roleGroups = JSONArray.parse(defaultRoleGroups);
				logger.exception (this, methodName, e);
				if (logger.isTraceEnabled()) {
					logger.trace ( this, methodName, "Error retrieving role groups. Default groups used: " + defaultRoleGroups); 
				}
			}
			// Each entry yields one roleGroupsMap and one rolePageMap entry; a repeated roleName
			// replaces the earlier one. With the defaults, Administrator maps to ["Admins"] and to
			// page fci.AnalysisFlows.
			Iterator<Object> it = roleGroups.iterator ();
			while( it.hasNext()) {
				JSONObject jo = (JSONObject)it.next();
				JSONArray ja = (JSONArray)jo.get (ATTR_ROLEGROUPS_GROUPS);
				String roleName = (String)jo.get (ATTR_ROLEGROUPS_NAME);

				ArrayList<String> roleGroups = new ArrayList<String>();
				for( int i = 0; i < ja.size(); i++) {
					roleGroups.add ((String)ja.get (i));
				}
				roleGroupsMap.put (roleName, roleGroups);

				// Get the associated page
				rolePageMap.put (roleName, (String)jo.get (ATTR_ROLEGROUPS_PAGE));
			}

			// Team Groups
			try {
				teamGroups = JSONArray.parse(syspropDs.getAsString ("CF.REG.TeamGroups", defaultTeamGroups));
			} catch (Exception e) {
				teamGroups = JSONArray.parse(defaultTeamGroups);
				logger.exception (this, methodName, e);
				if (logger.isTraceEnabled()) {
					logger.trace ( this, methodName, "Error retrieving role groups. Default groups used: " + defaultRoleGroups); 
				}
			}

			// Get the credentials used to call the ibm/api/scim/Users rest api
			try {
				// A JAAS login with the DefaultPrincipalMapping configuration and the FCIAdminUser
				// auth data alias yields a Subject whose private credentials carry the stored user
				// name and password.
				HashMap<String,String> map = new HashMap<String,String>();
				map.put ("com.ibm.mapping.authDataAlias", "FCIAdminUser");
				CallbackHandler handler = new WSMappingCallbackHandler (map, null);
				LoginContext lc = new LoginContext ("DefaultPrincipalMapping", handler);
				lc.login ();
				Subject subject = lc.getSubject ();
				Set<?> creds = subject.getPrivateCredentials ();
				// Takes the first private credential; an empty set or another credential type
				// throws and is caught below, leaving fciAdminCreds null.
				PasswordCredential pwCredentials = (PasswordCredential) creds.toArray () [0];
				String u = pwCredentials.getUserName ();
				String pw = new String (pwCredentials.getPassword ());
				fciAdminCreds = new Credentials(u, pw);

			} catch (Exception e) {
				logger.exception (this, methodName, e);
				if (logger.isTraceEnabled()) {
					logger.trace ( this, methodName, "Error retrieving FCI Admin crdentials."); 
				}
			}
			

			// Cache timeout property
			cacheTimeout = syspropDs.getAsLong ("CF.REG.CacheTimeout");
			// For example, a setting of 30 minutes becomes 1,800,000 ms.
			cacheTimeout = cacheTimeout * 60000; // Turn from minutes to milliseconds 
			if (logger.isTraceEnabled()) {
				logger.trace (this, methodName, "Cache timeout=" + cacheTimeout);
				logger.trace (this, methodName, "Role groups=" + roleGroups);
				logger.trace (this, methodName, "Team groups=" + teamGroups);
			}

		} catch (Exception e) {
			// Configuration failures are only logged, so construction still completes with
			// whatever was set before the failure.
			logger.exception (this, methodName, e);

		} finally {
			logger.traceExit (this, methodName);
		}
	}

	/**
	 * Retrieve the user with the specified id from the cache
	 * @param uid
	 */
	IData getUser(ULocale locale, Principal principal, String uid) throws NotFoundException, InternalServerErrorException {
		final String methodName = "getUser";
		
		try {
			logger.traceEntry (this, methodName);

			User user = null;
			if (logger.isTraceEnabled()) {
				logger.trace (this, methodName, "Get user " + uid);
			}

			// On a cache miss, the registry display-name call serves as an existence check: an
			// EntryNotFoundException from it becomes NotFoundException below.
			try {
				// Look for the user in the cache
				user = getUserFromCache (uid );

				// If the user wasn't found in the cache, recreate the user
				if (user == null) {
					String userName = ur.getUserDisplayName (uid);
					user = createUser (locale, principal, uid);
				}

        // Logger result
        if (logger.isTraceEnabled()) {
          logger.trace (this, methodName, "Result=" + user);
        }

        return user;

			} catch (EntryNotFoundException e) {
				throw new NotFoundException ();
	
			} catch (Exception e) {
				// Every other failure, including an InternalServerErrorException from createUser,
				// is logged and reported as COVUI0023E with the uid as the message value.
				logger.exception (this, methodName, e);  
				final String[] msgValue = new String[1];
				msgValue[0] = uid; 
				throw new InternalServerErrorException( 
						RestUtils.createRestMessage(locale, null, "COVUI0023E", 
								"ProfileManagement", "COVUI0023E", msgValue));
			}

		} finally {
			logger.traceExit (this, methodName);
		}
	}

	/**
	 * Returns a list of users
	 */
	List<IData> getUsers( ULocale locale, Principal principal, IData query) throws InternalServerErrorException {
		final String methodName = "getUsers";
		List<IData> users = new ArrayList<IData>();

		try {
			logger.traceEntry(this, methodName);

			// Get the list of users
			Result result = new Result();
			List<?> userIds = new ArrayList<Object>();
			// A team in the query takes precedence; the uid list is used only when no team is
			// given.
			String team = ((UserQuery) query).getTeam();
			if (team != null) {
				try {
					result = ur.getUsersForGroup(team, 0);
					if (result != null) {
						userIds = result.getList();
					}
				} catch (EntryNotFoundException e) {
					;

				} catch (Exception e) {
					final String[] msgValue = new String[1];
					msgValue[0] = team; 
					throw new InternalServerErrorException( 
							RestUtils.createRestMessage(locale, null, "COVUI0022E", 
									"ProfileManagement", "COVUI0022E", msgValue));
				}
			} else {
				userIds = ((UserQuery) query).getUids();
			}

			// Create user list from user ids and/or display names
			Iterator<?> it = userIds.iterator();
			while (it.hasNext()) {
				// Each id is served from the cache when possible; otherwise the display-name
				// lookup checks existence before createUser builds the full user.
				String uid = (String)it.next();
				User user = getUserFromCache(uid);
				if (user == null) {
					try {
						String userName = ur.getUserDisplayName(uid);
						user = createUser(locale, principal, uid);
					} catch (EntryNotFoundException e) {
						;

					} catch (Exception e) {
						throw new InternalServerErrorException(
								RestUtils.createRestMessage(locale, null, "COVUI0027E",
										"ProfileManagement", "COVUI0027E"));
					}
				}

				// Don't send all the users details back if query=details is not specified
				boolean details = ((UserQuery) query).getDetails();    
				if (user != null) {
					if (!details) {
						// The summary is a new User holding only uid, common name and teams, so
						// the full cached object is left unchanged.
						User u = new User(user.getUid());
						u.setCommonName(user.getCommonName());
						u.rolesMetaData = null;
						u.setTeams(user.getTeams());
						user = u;
					}
					users.add(user);
				}
			}

			return users;

		} finally {
			logger.traceExit(this, methodName);
		}

	}

	/**
	 * Get the team groups
	 * @param locale
	 * @param principal
	 */
	synchronized List<IData> getTeams( ULocale locale, Principal principal) throws InternalServerErrorException {
		final String methodName = "getTeams"; 

		try {
			logger.traceEntry (this, methodName);

			// Rebuild the cache once it has expired
			if (teamCacheTimestamp < System.currentTimeMillis()) { 
				
				List<IData> groups = new ArrayList<IData>();
				for( int x = 0; x < teamGroups.size(); x++) {
					String groupName = (String)teamGroups.get (x);
					try {
						// Only configured names the registry reports as valid groups are kept;
						// contains relies on Group equality to drop repeated names.
						if (ur.isValidGroup (groupName)) {
							Group group = new Group(groupName);
							if (!groups.contains (group)) {
								groups.add (group);
							}
						}	
					} catch (CustomRegistryException e) {
						logger.exception (this, methodName, e);
						logger.trace (this, methodName, "Exception looking up team group=" + groupName);
	
					} catch (Exception e) {
						logger.trace (this, methodName, e.toString());
						// Any other error abandons the rebuild, leaving the old list and timestamp
						// as they were, so the next call tries again.
						throw new InternalServerErrorException( 
								RestUtils.createRestMessage (locale, null, "COVUI0025E", 
										"ProfileManagement", "COVUI0025E"));
					}
				}	
				teamCache = groups;
				// For example, with a 1,800,000 ms timeout, the list is served for 30 minutes
				// before the next rebuild.
				teamCacheTimestamp = System.currentTimeMillis() + cacheTimeout;
			}
			
			if (logger.isTraceEnabled()) {
				logger.trace (this, methodName, "Result=" + teamCache);
			} 
		} finally {
			logger.traceExit (this, methodName);
		}	
		return teamCache;
	}

	/**
	 * Get the roles configured for FCI  
	 */
	List<IData> getRoles( ) {
		final String methodName = "getRoles";
		List<IData> roles = new ArrayList<IData>();
		
		try {
			logger.traceEntry(this, methodName);

			Set<String> roleNames = roleGroupsMap.keySet();
			Iterator<String> it = roleNames.iterator();
			while (it.hasNext()) {
				String roleName = it.next();
				Role role = new Role(roleName);
				role.setGroups(roleGroupsMap.get(roleName));
				roles.add (role);
			}
		} catch (Exception e) {
			logger.exception (this, methodName, e);  

		} finally {
			logger.traceExit(this, methodName);
		}

		return roles;
	}


	/**
	 * Create a new user
	 * @param userName
	 * @param principal
	 * @throws InternalServerErrorException 
	 */
	private User createUser(ULocale locale, Principal principal, String userName) throws InternalServerErrorException {
		// The userName parameter is used as the uid of the new User and for every registry and
		// profile lookup.
		final String methodName = "createUser";
		User user = null;
		
		try {
			logger.traceEntry(this, methodName);

			user = new User(userName);

			// User Details
			List<String> groups = getUserGroups (userName);
			user.setRoles (getUserRoles (groups));
			user.setTeams (getUserTeams (groups));

			List<UserProfile> userProfileList = profileUtils.getUserProfileAttributes(user.getUid());
			for (int i = 0; i < userProfileList.size(); i++) {
				UserProfile userProfile = userProfileList.get(i);
				// Each saved row is matched by attribute type; unknown types are ignored, and a
				// later row of the same type overwrites an earlier one.
				if (userProfile.getAttributeType().equals(PROFILE_ATTRIBUTE_CURRENT_ROLE)) {
					user.setCurrentRole(userProfile.getAttributeValue());
				} else if (userProfile.getAttributeType().equals(PROFILE_ATTRIBUTE_PREFERRED_LANGUAGE)) {
					user.setPreferredLanguage(userProfile.getAttributeValue());
				} else if (userProfile.getAttributeType().equals(PROFILE_ATTRIBUTE_TIMEZONE)) {
					user.setTimezone(userProfile.getAttributeValue());
				} else if (userProfile.getAttributeType().equals(PROFILE_ATTRIBUTE_TIMEZONE_OFFSET)) {
					user.setTimezoneOffset(userProfile.getAttributeValue());
				} else if (userProfile.getAttributeType().equals(PROFILE_ATTRIBUTE_DATEFORMAT)) {
					user.setDateFormat(userProfile.getAttributeValue());
				} else if (userProfile.getAttributeType().equals(PROFILE_ATTRIBUTE_TIMEFORMAT)) {
					user.setTimeFormat(userProfile.getAttributeValue());
				}
			}

			// Set current role to the first role if not already set or if the current role is not one of the user roles	
			if( user.getCurrentRole() == null || user.getCurrentRole().isEmpty()) {
				if( user.getRoles().size() > 0) {
					user.setCurrentRole(user.getRoles().get(0));
					profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_CURRENT_ROLE, user.getCurrentRole());
				}
			} else {
				if( user.getRoles().size() > 0 && !user.getRoles().contains(user.getCurrentRole())) {
					user.setCurrentRole(user.getRoles().get(0));
					profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_CURRENT_ROLE, user.getCurrentRole());
				}
			}


			// Set preferred language to the system default
			if (user.getPreferredLanguage() == null || user.getPreferredLanguage().isEmpty()) {
		  	user.setPreferredLanguage(DEFAULT_LOCALE);
		  	profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_PREFERRED_LANGUAGE, user.getPreferredLanguage());
			}

			// Get users common name from ibm/api/scim/Users rest api
			if (fciAdminCreds != null) {
				try {
					// The uid sits inside a quoted SCIM filter value, so backslashes and quotes
					// are escaped before URL encoding; for example, a"b becomes a\"b and then
					// a%5C%22b.
					String url = SCIM_URL.replace ("&UID", URLEncoder.encode (user.getUid().replace ("\\", "\\\\").replace ("\"", "\\\""), "UTF-8"));
					HttpsUtils utils = new HttpsUtils (HttpsUtils.Method.GET, fciAdminCreds, url);
					HttpsUtils.Result result = utils.call ();
					// Only a 200 response is read, and only the displayName of the first resource
					// is used. A response without Resources throws, which the catch below logs
					// before the name falls back.
					if (result.responseCode == 200) {
						JSONObject json = JSONObject.parse (result.data);
						JSONArray ja = (JSONArray)json.get ("Resources");
						if (ja.size() > 0) {
							JSONObject jo = (JSONObject)ja.get (0);
							if (jo != null) {
								user.setCommonName ((String)jo.get ("displayName"));
							}
						}
					}

				} catch (Exception e) {
					logger.exception (this, methodName, e);
				}
			}

			// With no SCIM name, the uid itself becomes the common name.
			if (user.getCommonName() == null || user.getCommonName().isEmpty()) {
				user.setCommonName (userName);
			}
			// A common name that merely repeats the uid, ignoring case, is replaced by "first
			// last" when both names are present and each differs from the uid.
			if (user.getCommonName().equalsIgnoreCase(user.getUid())) {
				String firstName = user.getFirstName();
				String lastName = user.getLastName();
				if (firstName != null && !firstName.equals(user.getUid()) && lastName != null && !lastName.equals(user.getUid())) {
					user.setCommonName(firstName + " " + lastName);
				}
			}	

			// Roles
			for (String roleName : user.getRoles()) {
				// Each role gets metadata with its label from the REGRole i18n collection for the
				// caller's locale, falling back to the role name, and with its page from
				// rolePageMap.
				RoleMetaData rmd = new RoleMetaData(roleName);
				user.getRolesMetaData().add(rmd);
				try {
					I18nCollection i18nCollection = I18nCollection.read(locale, principal, "REGRole", roleName);
					rmd.i18nName = i18nCollection.i18nLabel;
				} catch (Exception e) {
					rmd.i18nName = roleName;
				}
				rmd.page = rolePageMap.get (roleName);
			}

		} catch (Exception e) {
			// Any failure is reported as COVUI0023E, and the partly built user is not cached.
			logger.exception (this, methodName, e);
			final String[] msgValue = new String[1];
			msgValue[0] = userName; 
			throw new InternalServerErrorException( 
					RestUtils.createRestMessage(locale, null, "COVUI0023E", 
							"ProfileManagement", "COVUI0023E", msgValue));
		

		} finally {
			logger.traceExit (this, methodName);
		}

		// Add the new user to the cache
		addUserToCache (user);
		return user;
	}


	/**
	 * Update an existing user
	 * @param obj
	 * @param principal
	 * @throws InternalServerErrorException
	 * @throws BadRequestException
	 */
	@Override
	public User update(ULocale locale, Principal principal, IData obj) throws InternalServerErrorException, BadRequestException {
		final String methodName = "update";

		try {
			logger.traceEntry (this, methodName);
			
			User user = (User)obj;

			// Logger entry
			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "Updating user " + user.getUid() + " user= " + user);
			}

			// Retrieve the current user
			User currentUser = getUserFromCache (user.getUid ());
			if (currentUser == null) {
				currentUser = createUser (locale, principal, user.getUid ());
				if (currentUser == null) {
					throw new BadRequestException();
				}
			}

			// Update current role, language and other info
			if( user.getCurrentRole() == null || currentUser.getRoles() == null || !currentUser.getRoles().contains(user.getCurrentRole())) {
				throw new BadRequestException();
			}

			// Update the DB so changes are saved
			profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_CURRENT_ROLE, user.getCurrentRole());
			profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_PREFERRED_LANGUAGE, user.getPreferredLanguage());
			profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_DATEFORMAT, user.getDateFormat());
			profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_TIMEFORMAT, user.getTimeFormat());
			profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_TIMEZONE, user.getTimezone());
			profileUtils.setProfileAttribute(user.getUid(), PROFILE_ATTRIBUTE_TIMEZONE_OFFSET, user.getTimezoneOffset());

			// Values are copied onto the cached user instead of caching the request object, so the
			// roles, teams, common name and role metadata built by createUser are kept.
			currentUser.setCurrentRole(user.getCurrentRole());
			currentUser.setPreferredLanguage(user.getPreferredLanguage());
			currentUser.setDateFormat(user.getDateFormat());
			currentUser.setTimeFormat(user.getTimeFormat());
			currentUser.setTimezone(user.getTimezone());
			currentUser.setTimezoneOffset(user.getTimezoneOffset());

			user = currentUser;

			// Add user to the cache (also updates timestamp)
			addUserToCache(currentUser);
			return user;

		} catch (BadRequestException e) {
			// A bad request is rethrown as a new BadRequestException; every other failure,
			// including one from createUser, becomes COVUI0020E.
			logger.exception(this, methodName, e);
			throw new BadRequestException();

		} catch ( Exception e) {
			logger.exception(this, methodName, e);
			throw new InternalServerErrorException(
					RestUtils.createRestMessage(locale, null, "COVUI0020E", 
							"ProfileManagement", "COVUI0020E"));

		} finally {
			logger.traceExit(this, methodName);
		}
	}



	/**
	 * Return the specified user from the cache
	 * @param userName
	 * @throws InternalServerErrorException
	 */
	private User getUserFromCache (String userName) throws InternalServerErrorException {
		final String methodName = "getUserFromCache";
		User user = null;

		try {
			logger.traceEntry (this, methodName);
			// An entry that is not a User is removed and treated as a miss.
			Object obj = userCache.get(userName);
			try {
				user = (User)obj;

			} catch (ClassCastException e) {
				userCache.remove(userName);
			}

			// Remove the user from the cache if it has expired
			if (user != null) {
				// For example, an entry stamped at 1,000 + 1,800,000 ms stays valid until the
				// clock passes 1,801,000 and is then removed and rebuilt.
				if (user.getCacheTimestamp() < System.currentTimeMillis()) {
					userCache.remove(userName);
					user = null;
					if (logger.isTraceEnabled()) {
						logger.trace(this, methodName, "Removing user " + userName + " from the user cache");
					}
				} else {
					if (logger.isTraceEnabled()) {
						logger.trace(this, methodName, "Getting user " + userName + " from the user cache");
					}
				}
			}

		} finally {
			logger.traceExit (this, methodName);
		}

		return user;
	}

	/**
	 * Add a user to the cache
	 * @param user
	 */
	private void addUserToCache (User user) {
		final String methodName = "addUserToCache";
		
		try {
			logger.traceEntry (this, methodName);

			// The expiry is stored on the User itself and checked by getUserFromCache, since the
			// map is given no expiry of its own here.
			user.setCacheTimestamp( System.currentTimeMillis() + cacheTimeout );
			userCache.remove (user.getUid ());
			userCache.put (user.getUid (), user);
			if (logger.isTraceEnabled()) {
				logger.trace (this, methodName, "Adding user " + user.getUid() + " to the user cache");
			}

		} finally {
			logger.traceExit (this, methodName);
		}

	}
	

	/**
	 * Retrieve the user's group membership
	 * @param uid
	 */
	private List<String> getUserGroups (String uid) throws Exception { 
		final String methodName = "getUserGroups";
		List<String> groups = new ArrayList<String>();

		try {
			logger.traceEntry(this, methodName);
			try {
				// An unknown user yields an empty list, and so no roles or teams; a registry error
				// is logged and also yields an empty or partial list. Other exceptions propagate
				// to createUser.
				List<String> groupNames = ur.getGroupsForUser (uid);
				for (int i = 0; i < groupNames.size(); i++) {
					String groupName = groupNames.get(i);
					try {
						// Display names are stored so they can be matched against the configured
						// group names; the raw name is used when the lookup fails.
						groups.add( ur.getGroupDisplayName(groupName));
					} catch (Exception e) {
						groups.add(groupName);
					}
				}

			} catch (EntryNotFoundException e) {
				;
			} catch (CustomRegistryException e) {
				logger.exception (this, methodName, e);
				logger.trace (this, methodName, "Exception getting the groups for user=" + uid);
			}
		} finally {
			logger.traceExit(this, methodName);
		}

		return groups;
	}

	/**
	 * Retrieve the user's roles
	 * @param groups
	 */
	private List<String> getUserRoles( List<String> groups ) {
		final String methodName = "getUserRoles"; 
		ArrayList<String> roles = new ArrayList<String>();
		
		try {
			logger.traceEntry(this, methodName);
			
			// Compare the users groups to the page to role mapping groups
			Set<String> roleGroupsMapKeys = roleGroupsMap.keySet();
			Iterator<String> it = roleGroupsMapKeys.iterator();
			// A role is granted if any of its groups appears in the user's groups, and the
			// contains check stops duplicates. For example, groups [Admins, Investigators] give
			// Administrator and Investigator with the defaults.
			while (it.hasNext()) {
				String roleName = it.next();
				ArrayList<String> roleGroups = roleGroupsMap.get(roleName);
				for (int i = 0; i < roleGroups.size(); i++) {
					if (groups.contains(roleGroups.get(i))) {
						if( !roles.contains(roleName)) {
							roles.add(roleName);
						}
					}
				}
			}
		} finally {
			logger.traceExit(this, methodName);
		}
		
		return roles;
	}
	
	/**
	 * Get the teams the user is a member of.
	 * @param groups
	 */
	private List<String> getUserTeams(List<String> groups) {
		final String methodName = "getUserTeams";

		ArrayList<String> teams = new ArrayList<String>();
		try {
			logger.traceEntry(this, methodName);

			// Compare the groups to the list of team groups
			for (int i = 0; i < groups.size(); i++) {
				String group = groups.get(i);
				if (teamGroups.contains(group)) {
					teams.add(group);
				}
			}
		} finally {
			logger.traceExit(this, methodName);
		}

		return teams;
	}
	
}
