/*
 * Gives every IDataService operation, and three extra reads that take a ServiceConfiguration, a
 * default body that throws, so a subclass overrides only what it supports. The two-argument get
 * forwards to the configuration-taking get, so a subclass that overrides only the latter serves
 * both forms.
 */
package com.ibm.fci.rest;

import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

/**
 * Base of the data services. A service overrides the operations it offers; the others answer
 * InternalServerErrorException. get(locale, principal) reads with an empty configuration.
 */
public abstract class DataServiceImpl implements IDataService {

	@Override
	public List<IData> get(ULocale locale, Principal principal)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		// A fresh, empty configuration is passed, so an override of the three-argument form never
		// receives null for config from this path.
		return get(locale, principal, new ServiceConfiguration());
	}

	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		throw unsupported("get");
	}

	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		throw unsupported("get");
	}

	@Override
	public IData get(ULocale locale, Principal principal, int id)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		throw unsupported("get");
	}

	/**
	 * Not part of IDataService, so only callers holding the concrete service type can reach this
	 * lookup by name.
	 */
	public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		throw unsupported("get");
	}

	/**
	 * Also outside IDataService; like the other defaults it throws until a subclass overrides it.
	 */
	public IData getFirst(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		throw unsupported("getFirst");
	}

	@Override
	public IData create(ULocale locale, Principal principal, IData obj)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		throw unsupported("create");
	}

	@Override
	public IData update(ULocale locale, Principal principal, IData obj) throws BadRequestException, ConflictException,
			ForbiddenException, InternalServerErrorException, NotFoundException {
		throw unsupported("update");
	}

	@Override
	public void delete(ULocale locale, Principal principal, int id) throws ForbiddenException, InternalServerErrorException {
		throw unsupported("delete");
	}

	/**
	 * Builds the exception rather than throwing it, so each default body can end in a throw the
	 * compiler accepts. The message names the runtime subclass, e.g. "SomeService does not offer
	 * delete".
	 */
	private InternalServerErrorException unsupported(String operation) {
		return new InternalServerErrorException(getClass().getName() + " does not offer " + operation);
	}
}
