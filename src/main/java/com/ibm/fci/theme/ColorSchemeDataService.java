/*
 * Serves the theme's colour schemes through the REST data service methods, using
 * ColorSchemeJdbcUtils for storage. An incoming scheme first goes through store, which writes its
 * label (group and key only) and its style sheet lists into the underscore JSON fields that are
 * stored. Every scheme returned goes through read, which turns the label into an I18nCollection
 * for the caller's locale and the style sheet JSON back into lists. SQL failures become REST
 * exceptions: integrity violations and wrapped parameter errors become bad requests, a wrapped
 * update error on update becomes a conflict, and everything else becomes an internal server error.
 */
package com.ibm.fci.theme;

import com.ibm.fci.i18n.I18nCollection;
import com.ibm.fci.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.fci.jdbc.utils.JdbcInsertException;
import com.ibm.fci.jdbc.utils.JdbcParameterException;
import com.ibm.fci.jdbc.utils.JdbcUpdateException;
import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ConflictException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestUtils;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;

/**
 * The colour schemes of the theme, with their labels in the caller's language.
 */
public class ColorSchemeDataService extends DataServiceImpl {

	private static final ISSLogger logger = ThemeLogger.singleton();

	/**
	 * volatile so the double-checked locking in singleton() publishes a fully constructed
	 * instance.
	 */
	private static volatile ColorSchemeDataService singleton;

	private final ColorSchemeJdbcUtils jdbc = ColorSchemeJdbcUtils.singleton();

	private ColorSchemeDataService() {
	}

	public static ColorSchemeDataService singleton() {
		if (singleton == null) {
			synchronized (ColorSchemeDataService.class) {
				if (singleton == null) {
					singleton = new ColorSchemeDataService();
				}
			}
		}
		return singleton;
	}

	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "get";
		try {
			List<IData> schemes = new ArrayList<IData>();
			// Each row goes through read, so a failure on any one scheme fails the whole list with
			// an internal server error.
			for (ColorScheme scheme : jdbc.getAll()) {
				schemes.add(read(locale, principal, scheme, config));
			}
			return schemes;
		} catch (SQLException | IOException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * The colour scheme with the name.
	 */
	@Override
	public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		final String fn = "get";
		try {
			ColorScheme scheme = jdbc.getByName(name);
			if (scheme == null) {
				// The message key COVUI0012E takes the requested name as its one argument.
				throw new NotFoundException(RestUtils.createRestMessage(locale, principal, "COVUI0012E", "Theme",
						"COVUI0012E", new Object[] { name }));
			}
			return read(locale, principal, scheme, config);
		} catch (SQLException | IOException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Stores a new colour scheme; one without name, availability, label or style sheets, or with the name
	 * of another one, is a bad request.
	 */
	@Override
	public IData create(ULocale locale, Principal principal, IData obj)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "create";
		try {
			// The steps run in this order: store builds the JSON fields, insert writes them and
			// returns the stored scheme, and read converts it back. A null config is passed to
			// read here. A BadRequestException from store for a non-ColorScheme passes through
			// unchanged.
			return read(locale, principal, jdbc.insert(store(obj)), null);
		} catch (JdbcParameterException | JdbcInsertException | JdbcGeneratedKeysException | IOException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			// A JdbcParameterException thrown directly is caught above and becomes an internal
			// server error. One that arrives as the cause of an SQLException becomes a bad request
			// here.
			if (e instanceof SQLIntegrityConstraintViolationException || e.getCause() instanceof JdbcParameterException) {
				throw new BadRequestException(e);
			}
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Stores the colour scheme under its name. It must give the time of the last change it read (else it
	 * is a bad request); a scheme changed since then is a conflict, an unknown name is not found.
	 */
	@Override
	public IData update(ULocale locale, Principal principal, IData obj) throws BadRequestException, ConflictException,
			ForbiddenException, InternalServerErrorException, NotFoundException {
		final String fn = "update";
		// store runs outside the try, so its BadRequestException or InternalServerErrorException
		// escapes without being logged.
		ColorScheme scheme = store(obj);
		// Checked before any database access, so a missing time is rejected even when the name is
		// unknown.
		if (scheme.lastUpdateDate == null) {
			throw new BadRequestException();
		}
		try {
			ColorScheme updated = jdbc.update(scheme);
			// A null result from update is taken to mean that no scheme has this name.
			if (updated == null) {
				throw new NotFoundException();
			}
			return read(locale, principal, updated, null);
		} catch (JdbcParameterException | JdbcUpdateException | JdbcGeneratedKeysException | IOException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			// As the update javadoc states, a wrapped JdbcUpdateException means the scheme was
			// changed after the caller read it.
			if (e.getCause() instanceof JdbcUpdateException) {
				throw new ConflictException(e);
			}
			if (e.getCause() instanceof JdbcParameterException) {
				throw new BadRequestException(e);
			}
			throw new InternalServerErrorException(e);
		}
	}

	public void delete(ULocale locale, Principal principal, String name) throws InternalServerErrorException {
		try {
			// No not-found check is made here; only SQL errors are reported, as internal server
			// errors.
			jdbc.delete(name);
		} catch (SQLException e) {
			logger.exception(this, "delete", e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * The scheme with its label read in the locale and its style sheets as lists.
	 */
	private ColorScheme read(ULocale locale, Principal principal, ColorScheme scheme, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, IOException {
		// Runs even when _label is null; what that gives depends on I18nCollection.read.
		scheme.label = I18nCollection.read(locale, principal, scheme._label, config);
		// A null stored value stays null, so the NON_NULL serialization leaves the field out of
		// the response.
		scheme.uncompressedDojoCss = (scheme._uncompressedDojoCss == null) ? null : RestUtils.toList(scheme._uncompressedDojoCss);
		scheme.compressedDojoCss = (scheme._compressedDojoCss == null) ? null : RestUtils.toList(scheme._compressedDojoCss);
		scheme.pageLoadStyle = scheme._pageLoadStyle;
		return scheme;
	}

	/**
	 * The scheme with its stored JSON made from its label (group and key) and style sheets.
	 */
	private ColorScheme store(IData obj) throws BadRequestException, InternalServerErrorException {
		if (!(obj instanceof ColorScheme)) {
			throw new BadRequestException();
		}
		ColorScheme scheme = (ColorScheme) obj;
		try {
			// Only group and key are copied, so any other content of the incoming label is not
			// stored. _label is ignored on JSON input, so a null label normally leaves it null,
			// and isValid then rejects the scheme.
			if (scheme.label != null) {
				I18nCollection stored = new I18nCollection();
				stored.group = scheme.label.group;
				stored.key = scheme.label.key;
				scheme._label = JSONUtils.objectMapper.writeValueAsString(stored);
			}
			scheme._uncompressedDojoCss = toJson(scheme.uncompressedDojoCss);
			scheme._compressedDojoCss = toJson(scheme.compressedDojoCss);
			scheme._pageLoadStyle = scheme.pageLoadStyle;
			return scheme;
		} catch (IOException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * A list of "a.css" and "b.css" serializes to a JSON array string holding the two names. A
	 * null list gives null, so the stored column stays unset.
	 */
	private static String toJson(List<String> list) throws IOException {
		if (list == null) {
			return null;
		}
		JSONArray array = new JSONArray();
		array.addAll(list);
		return array.serialize();
	}
}
