package com.ibm.fci.theme;

import com.ibm.fci.authorization.Authorization;
import com.ibm.fci.authorization.AuthorizationDataService;
import com.ibm.fci.authorization.AuthorizationQuery;
import com.ibm.fci.i18n.I18nCollection;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestUtils;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.fci.user.SecurityUtils;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Singleton service that serves theme pages, filtered by the caller's authorizations on resource
 * type "themePage". Each page it returns has its color scheme, menus, widgets, Dojo definitions,
 * localized labels and authorization identities filled in.
 */
public class ThemeDataService extends DataServiceImpl
{

	public static final String COPYRIGHT = "\n" + "\n" + 
				"Licensed Materials - Property of Example Vendor\n" + 
			     "\n" + 
			     "Example Vendor Financial Crimes Insight with Watson PID 5900-A0H\n" + 
			     "\n" + 
			     "Example Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n" + 
			     "\n" + 
			     "(C) Copyright Example Vendor 2017  All Rights Reserved\n" + 
			     "\n" + 
			     "US Government Users Restricted Rights - Use, duplication or\n" + 
			     "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			     "Example Vendor.\n" + 
			     "\n";

	// Logger
	private static final ISSLogger logger = ThemeLogger.singleton();

	// This class
	private static final Class<ThemeDataService> thisClass = ThemeDataService.class;

	// Singleton instance
	private static volatile ThemeDataService singleton;

	// Resource type
	private static final String AUTH_RESOURCE_TYPE = "themePage";

	// Data services
	private PageJdbcUtils pageJdbc = PageJdbcUtils.singleton();
	private AuthorizationDataService authDs = AuthorizationDataService.singleton();
	private ColorSchemeDataService schemeDs = ColorSchemeDataService.singleton();

	/**
	 * ThemeDataService constructor.
	 */
	private ThemeDataService()
	{
	}

	/**
	 * Returns the singleton instance.
	 *
	 * @return the singleton instance
	 */
	public static ThemeDataService singleton()
	{
		final String fn = "singleton";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(thisClass, fn);
			// Double-checked locking. The field is volatile so that a thread skipping the lock
			// never sees a half-constructed instance.
			if (singleton == null)
			{
				synchronized (ThemeDataService.class)
				{
					// Checked again under the lock because another thread may have created the
					// instance while this one waited.
					if (singleton == null)
					{
						if (isTraceEnabled)
						{
							logger.trace(thisClass, fn, "creating a new ThemeDataService");
						}
						singleton = new ThemeDataService();
					}
					else
					{
						if (isTraceEnabled)
						{
							logger.trace(thisClass, fn, "reusing existing ThemeDataService");
						}
					}
				}
			}
			else
			{
				if (isTraceEnabled)
				{
					logger.trace(thisClass, fn, "reusing existing ThemeDataService");
				}
			}
			return singleton;
		}
		finally
		{
			logger.traceExit(thisClass, fn);
		}
	}

	/**
	 * Returns the pages the user is authorized to view.
	 * <p>
	 * Unspecified properties in config inherit their values from the global
	 * configuration parameters.
	 *
	 * @param locale
	 *            the locale
	 * @param principal
	 *            the principal
	 * @param config
	 *            the service configuration
	 * @return the list of pages
	 * @throws BadRequestException
	 *             Indicates there is a problem with the REST request, i.e.,
	 *             the path parameters, query parameters, query string or the
	 *             payload (if required) are invalid.
	 * @throws ForbiddenException
	 *             If the user specified in the request is not authorized to
	 *             access the requested resource.
	 * @throws InternalServerErrorException
	 *             If the server encountered an unexpected internal error
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String fn = "get";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(this, fn);
			if (isTraceEnabled)
			{
				logger.trace(this, fn, "locale=" + locale);
				logger.trace(this, fn, "principal=" + principal);
				logger.trace(this, fn, "config=" + config);
			}

			// Initialize the service configuration
			if (config == null)
			{
				// A null config is replaced by an empty one so the readers below never receive
				// null.
				config = new ServiceConfiguration();
			}

			// Get all pages
			List<Page> pages = pageJdbc.getAll();

			// Parse the JSON
			Map<String, Page> authorizedPages = new HashMap<>();
			// Pages the caller may not see are skipped without error. Authorized pages are keyed
			// by name, so a repeated name keeps only the last one read.
			for (Page page : pages)
			{
				// readInternals must run before readI18nResources. It rebuilds userMenus and
				// helpMenus from the raw JSON, and the I18n step then localizes those lists.
				// Reversed, the labels would be read on lists that readInternals then replaces.
				try
				{
					// Check if the page is authorized for the user
					if (isAuthorized(locale, principal, page.resourceId))
					{
						// Add the page to the result
						authorizedPages.put(page.name, page);

						// Read internal relationships (e.g., color schemes,
						// menus, widgets and dojo definitions)
						readInternals(locale, principal, page, config);

						// Read internationalization resources (e.g., labels,
						// titles)
						readI18nResources(locale, principal, page, config);

						// Read authorizations
						readAuthorizations(locale, principal, page);
					}
				}
				catch (Exception e)
				{
					// Add trace message containing the name of the page being
					// parsed in case of an error
					logger.exception(this, fn, "Error parsing page " + page.name);
					// One failing page fails the whole request. Only the page name is logged here
					// before the error propagates.
					throw e;
				}
			}

			// Forbidden is raised only when pages exist but none is authorized. With no pages at
			// all, an empty list is returned.
			if (authorizedPages.isEmpty() && !pages.isEmpty())
			{
				throw new ForbiddenException(
						RestUtils.createRestMessage(locale, principal, "COVUI0010E", "Theme", "COVUI0010E"));
			}

			// Create a map of authorized pages sorted by
			// the label of the banner title
			Map<String, Page> sortedPages = new TreeMap<>();
			Map<String, Page> unlabeledPages = new TreeMap<>();
			// The TreeMap sorts by banner title label, then by page name. Pages with no banner
			// title or label follow them, in page name order.
			for (String name : authorizedPages.keySet())
			{
				Page aPage = authorizedPages.get(name);
				if (aPage.bannerTitle != null && aPage.bannerTitle.i18nLabel != null)
				{
					sortedPages.put(aPage.bannerTitle.i18nLabel + "\u0000" + name, aPage);
				}
				else
				{
					unlabeledPages.put(name, aPage);
				}
			}

			// Return the pages in banner title order
			List<IData> result = new ArrayList<>(sortedPages.values());
			result.addAll(unlabeledPages.values());
			if (isTraceEnabled)
			{
				logger.trace(this, fn, "result=" + result);
			}
			return result;
		}
		catch (SQLException | IOException | NotFoundException e)
		{
			logger.exception(this, fn, e);
			// A NotFoundException from a page's relationships becomes a 500 here, unlike the
			// single-page get, which passes it on.
			throw new InternalServerErrorException(e);
		}
		finally
		{
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Returns the page for the specified name.
	 * <p>
	 * Unspecified properties in config inherit their values from the global
	 * configuration parameters.
	 * 
	 * @param locale
	 *            the locale
	 * @param principal
	 *            the principal (user)
	 * @param name
	 *            the name
	 * @param config
	 *            the service configuration
	 * @return the page for the specified name
	 * @throws BadRequestException
	 *             Indicates there is a problem with the REST request, i.e.,
	 *             the path parameters, query parameters, query string or the
	 *             payload (if required) are invalid.
	 * @throws ForbiddenException
	 *             If the user specified in the request is not authorized to
	 *             access the requested resource.
	 * @throws InternalServerErrorException
	 *             If the server encountered an unexpected internal error
	 * @throws NotFoundException
	 *             If the requested resource could not be found.
	 */
	@Override
	public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException
	{
		final String fn = "get";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(this, fn);
			if (isTraceEnabled)
			{
				logger.trace(this, fn, "locale=" + locale);
				logger.trace(this, fn, "principal=" + principal);
				logger.trace(this, fn, "name=" + name);
				logger.trace(this, fn, "config=" + config);
			}

			// Initialize the service configuration
			if (config == null)
			{
				config = new ServiceConfiguration();
			}

			// The name is required
			if (name == null)
			{
				// A null name is reported as an internal error, not a bad request.
				throw new InternalServerErrorException("name cannot be null");
			}

			// Get the resource identity
			Integer resourceId = pageJdbc.getResourceId(name);

			// Throw exception if page does not exist
			if (resourceId == null)
			{
				// Existence is checked before authorization, so an unknown name gives NotFound,
				// not Forbidden.
				if (isTraceEnabled)
				{
					logger.trace(this, fn, "page " + name + " not found.");
				}
				throw new NotFoundException(RestUtils.createRestMessage(locale, principal, "COVUI0012E", "Theme",
						"COVUI0012E", new Object[] { name }));
			}

			// Throw exception if user not authorized to access the page
			if (!isAuthorized(locale, principal, resourceId))
			{
				if (isTraceEnabled)
				{
					logger.trace(this, fn, "User " + principal.getName() + " not authorized to access page " + name);
				}
				throw new ForbiddenException(RestUtils.createRestMessage(locale, principal, "COVUI0011E", "Theme",
						"COVUI0011E", new Object[] { name }));
			}

			// Get the page 
			Page page = pageJdbc.getByName(name);

			// Throw exception if page does not exist
			if (page == null)
			{
				// The resource id and the page are separate reads, so the page can still be
				// missing here.
				throw new NotFoundException(RestUtils.createRestMessage(locale, principal, "COVUI0012E", "Theme",
						"COVUI0012E", new Object[] { name }));
			}

			// Same order rule as the list get: relationships first, then I18n, which localizes the
			// menus built by readInternals.
			try
			{
				// Read internal relationships (e.g., color schemes, menus,
				// widgets and dojo definitions)
				readInternals(locale, principal, page, config);

				// Read I18n resources (e.g., labels, titles)
				readI18nResources(locale, principal, page, config);

				// Read authorizations
				readAuthorizations(locale, principal, page);
			}
			catch (Exception e)
			{
				// Add trace message containing the name of the page being
				// parsed in case of an error
				logger.exception(this, fn, "Error parsing page " + page.name);
				throw e;
			}

			if (isTraceEnabled)
			{
				logger.trace(this, fn, "result=" + page);
			}
			return page;
		}
		catch (SQLException | IOException e)
		{
			logger.exception(this, fn, e);
			// NotFoundException is not caught here and reaches the caller unchanged.
			throw new InternalServerErrorException(e);
		}
		finally
		{
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Reads the authorizations of the specified page.
	 * 
	 * @param locale
	 *            the locale
	 * @param principal
	 *            the principal
	 * @param page
	 *            the page
	 * @return the page with its authorizations
	 * @throws BadRequestException
	 *             Indicates there is a problem with the REST request, i.e.,
	 *             the path parameters, query parameters, query string or the
	 *             payload (if required) are invalid.
	 * @throws ForbiddenException
	 *             If the user specified in the request is not authorized to
	 *             access the requested resource.
	 * @throws InternalServerErrorException
	 *             If the server encountered an unexpected internal error
	 */
	private Page readAuthorizations(ULocale locale, Principal principal, Page page)
			throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		// Collects the identities granted on this page's resource id. Every returned item is cast
		// to Authorization.
		AuthorizationQuery authQuery = new AuthorizationQuery();
		authQuery.resourceId = page.resourceId;
		authQuery.resourceType = AUTH_RESOURCE_TYPE;
		List<IData> auths = authDs.get(locale, principal, authQuery);
		for (IData idata : auths)
		{
			Authorization auth = (Authorization) idata;
			page.addAuthorization(auth.identity);
		}
		return page;
	}

	/**
	 * Determines if the user is authorized to use the page.
	 * 
	 * @param locale
	 *            the locale
	 * @param principal
	 *            the principal (user)
	 * @param resourceId
	 *            the resource identity
	 * @return true if the user is authorized. false, otherwise.
	 */
	private boolean isAuthorized(ULocale locale, Principal principal, Integer resourceId)
	{
		// Any exception from checkAuth, whatever its cause, counts as "not authorized" and is
		// discarded.
		try
		{
			SecurityUtils.checkAuth(locale, principal, AUTH_RESOURCE_TYPE, resourceId);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Reads the I18n resources for the specified page.
	 * <p>
	 * This method is invoked by the <code>get</code> methods.
	 * 
	 * @param locale
	 *            the locale
	 * @param principal
	 *            the principal
	 * @param page
	 *            the page
	 * @param config
	 *            the service configuration
	 * @return the page with I18n resources read for each localized field
	 * @throws BadRequestException
	 *             Indicates there is a problem with the REST request, i.e.,
	 *             the path parameters, query parameters, query string or the
	 *             payload (if required) are invalid.
	 * @throws ForbiddenException
	 *             If the user specified in the request is not authorized to
	 *             access the requested resource.
	 * @throws InternalServerErrorException
	 *             If the server encountered an unexpected internal error
	 * @throws IOException
	 *             If an I/O error occurred
	 */
	private Page readI18nResources(ULocale locale, Principal principal, Page page, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, IOException
	{
		if (page == null)
		{
			// A null page is reported as a bad request.
			throw new BadRequestException();
		}

		// Update title
		page.title = I18nCollection.read(locale, principal, page._title, config);

		// Update bannerTitle
		page.bannerTitle = I18nCollection.read(locale, principal, page._bannerTitle, config);

		// Update user menu labels
		for (UserMenu userMenu : page.userMenus)
		{
			// Menus without a label are left as they are. Otherwise the label is replaced by the
			// collection read for its group and key.
			if (userMenu.label != null)
			{
				userMenu.label = I18nCollection.read(locale, principal, userMenu.label.group, userMenu.label.key,
						config);
			}
		}

		// Update help menu labels
		for (HelpMenu helpMenu : page.helpMenus)
		{
			if (helpMenu.label != null)
			{
				helpMenu.label = I18nCollection.read(locale, principal, helpMenu.label.group, helpMenu.label.key,
						config);
			}
		}

		return page;
	}

	/**
	 * Reads the relationships for the specified page.
	 * <p>
	 * This method is invoked by the <code>get</code> methods.
	 * 
	 * @param locale
	 *            the locale
	 * @param principal
	 *            the principal
	 * @param page
	 *            the page
	 * @param config
	 *            the service configuration
	 * @return the page with relationships read for each embedded field
	 * @throws BadRequestException
	 *             Indicates there is a problem with the REST request, i.e.,
	 *             the path parameters, query parameters, query string or the
	 *             payload (if required) are invalid.
	 * @throws ForbiddenException
	 *             If the user specified in the request is not authorized to
	 *             access the requested resource.
	 * @throws InternalServerErrorException
	 *             If the server encountered an unexpected internal error
	 * @throws IOException
	 *             If an I/O error occurred
	 * @throws NotFoundException
	 *             If the requested resource could not be found.
	 */
	private Page readInternals(ULocale locale, Principal principal, Page page, ServiceConfiguration config)
			throws IOException, BadRequestException, ForbiddenException, InternalServerErrorException,
			NotFoundException
	{
		// Turns the page's raw JSON columns into objects. Any NotFoundException raised in this
		// block, such as from the color scheme lookup, gets an extra message naming the page title
		// and color scheme name.
		final String fn = "readInternals";
		try
		{
			logger.traceEntry(this, fn);

			// Read page relationships, i.e.,
			// color scheme, widgets and dojo definitions

			// Update color scheme
			page.colorScheme = (ColorScheme) schemeDs.get(locale, principal, page._colorSchemeName, config);

			// Update user menu
			page.userMenus = UserMenu.toList(page._userMenus);

			// Update help menu
			page.helpMenus = HelpMenu.toList(page._helpMenus);

			// Update uncompressed Dojo definition
			page.uncompressedDojoDefinition = DojoDefinition.toObject(page._uncompressedDojoDefinition);

			// Update compressed Dojo definition
			page.compressedDojoDefinition = DojoDefinition.toObject(page._compressedDojoDefinition);

			// Update top widget
			page.topWidget = null;
			// Each widget field is reset to null first, so a page without raw widget JSON ends up
			// with no widget rather than an earlier value.
			if (page._topWidget != null)
			{
				page.topWidget = Widget.toObject(page._topWidget);
			}

			// Update bottom widget
			page.bottomWidget = null;
			if (page._bottomWidget != null)
			{
				page.bottomWidget = Widget.toObject(page._bottomWidget);
			}

			// Update leading widget
			page.leadingWidget = null;
			if (page._leadingWidget != null)
			{
				page.leadingWidget = Widget.toObject(page._leadingWidget);
			}

			// Update trailing widget
			page.trailingWidget = null;
			if (page._trailingWidget != null)
			{
				page.trailingWidget = Widget.toObject(page._trailingWidget);
			}

			// Update center widget
			page.centerWidget = null;
			if (page._centerWidget != null)
			{
				page.centerWidget = Widget.toObject(page._centerWidget);
			}

			return page;
		}
		catch (NotFoundException e)
		{
			// Add the page title and color scheme name to the error
			e.addMessage(RestUtils.createRestMessage(locale, principal, "COVUI0016E", "Theme", "COVUI0016E",
					new Object[] { page._title, page._colorSchemeName }));
			// The original exception is rethrown with the added message, keeping its NotFound
			// type.
			throw e;
		}
		finally
		{
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Returns the first page the user is authorized to view.
	 * <p>
	 * Unspecified properties in config inherit their values from the global
	 * configuration parameters.
	 *
	 * @param locale
	 *            the locale
	 * @param principal
	 *            the principal
	 * @param config
	 *            the service configuration
	 * @return the first page
	 * @throws BadRequestException
	 *             Indicates there is a problem with the REST request, i.e.,
	 *             the path parameters, query parameters, query string or the
	 *             payload (if required) are invalid.
	 * @throws ForbiddenException
	 *             If the user specified in the request is not authorized to
	 *             access the requested resource.
	 * @throws InternalServerErrorException
	 *             If the server encountered an unexpected internal error
	 */
	@Override
	public IData getFirst(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		IData result = null;
		// First page in banner-title order. The result is null only when get returns an empty
		// list, that is when there are no pages. When pages exist but none is
		// authorized, get throws Forbidden instead.
		List<IData> pages = get(locale, principal, config);
		if (!pages.isEmpty())
		{
			result = pages.get(0);
		}
		return result;
	}

	/**
	 * Returns the name of the first page the user is authorized to view.
	 *
	 * @param locale
	 *            the locale
	 * @param principal
	 *            the principal
	 * @return the name of the first page
	 * @throws BadRequestException
	 *             Indicates there is a problem with the REST request, i.e.,
	 *             the path parameters, query parameters, query string or the
	 *             payload (if required) are invalid.
	 * @throws ForbiddenException
	 *             If the user specified in the request is not authorized to
	 *             access the requested resource.
	 * @throws InternalServerErrorException
	 *             If the server encountered an unexpected internal error
	 */
	public String getFirstName(ULocale locale, Principal principal)
			throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		String result = null;
		// The first element is cast to Page. The result is null when the list is empty.
		List<IData> pages = get(locale, principal);
		if (!pages.isEmpty())
		{
			result = ((Page) pages.get(0)).name;
		}
		return result;
	}
}
