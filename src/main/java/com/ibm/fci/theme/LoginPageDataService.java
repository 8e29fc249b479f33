package com.ibm.fci.theme;

import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONObject;

import java.security.Principal;
import java.sql.SQLException;

/**
 * The customization of the login page: the JSON object of the setting CF.UI.LoginPage.
 */
public class LoginPageDataService {

	public static final String LOGIN_PAGE_KEY = "CF.UI.LoginPage";

	private static final ISSLogger logger = ThemeLogger.singleton();

	private static volatile LoginPageDataService singleton;

	private LoginPageDataService() {
	}

	public static LoginPageDataService singleton() {
		if (singleton == null) {
			synchronized (LoginPageDataService.class) {
				if (singleton == null) {
					singleton = new LoginPageDataService();
				}
			}
		}
		return singleton;
	}

	/**
	 * The customization; empty when there is none.
	 */
	public JSONObject get(ULocale locale, Principal principal) {
		return SyspropDataService.singleton().getAsJsonObject(LOGIN_PAGE_KEY);
	}

	/**
	 * Removes the customization (the setting becomes the empty object).
	 */
	public void delete(ULocale locale, Principal principal) throws InternalServerErrorException {
		try {
			LoginPageJdbcUtils.singleton().delete();
		} catch (SQLException e) {
			logger.exception(this, "delete", e);
			throw new InternalServerErrorException(e);
		}
	}
}
