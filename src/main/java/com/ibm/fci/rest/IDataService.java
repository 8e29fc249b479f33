package com.ibm.fci.rest;

import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

/**
 * A data service behind a REST resource: reads and writes the data objects (IData) of one kind for
 * a caller (principal) in a language (locale).
 */
public interface IDataService {

	List<IData> get(ULocale locale, Principal principal)
			throws BadRequestException, ForbiddenException, InternalServerErrorException;

	List<IData> get(ULocale locale, Principal principal, IData query)
			throws BadRequestException, ForbiddenException, InternalServerErrorException;

	IData get(ULocale locale, Principal principal, int id)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException;

	IData create(ULocale locale, Principal principal, IData obj)
			throws BadRequestException, ForbiddenException, InternalServerErrorException;

	IData update(ULocale locale, Principal principal, IData obj) throws BadRequestException, ConflictException,
			ForbiddenException, InternalServerErrorException, NotFoundException;

	void delete(ULocale locale, Principal principal, int id) throws ForbiddenException, InternalServerErrorException;
}
