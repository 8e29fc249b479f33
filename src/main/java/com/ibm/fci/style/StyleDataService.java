/*
 * Serves style entries keyed by page, component, subComponent and a numeric context id, as a
 * process-wide singleton that hands all storage work to one shared StyleJdbcUtils instance. Reads
 * choose a JDBC lookup from which key fields of the query entry are set. Creates and updates check
 * StyleEntry.isValid, fill a missing context id from a stereotype lookup, then write the entry.
 * Each public method wraps its work in trace entry and exit logging and maps SQL errors to REST
 * exceptions: constraint violations, and bad casts in create and update, become bad requests,
 * while other SQL and DAO failures become internal server errors.
 */
package com.ibm.fci.style;

import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SyspropLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;

public class StyleDataService extends DataServiceImpl {

	public static final String COPYRIGHT = "\n"
			+"\nLicensed Materials - Property of IBM"
			+"\n"
			+"\nIBM Financial Crimes Insight with Watson PID 5900-A0H"
			+"\n"
			+"\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41"
			+"\n"
			+"\n(C) Copyright IBM Corp. 2017  All Rights Reserved"
			+"\n"
			+"\nUS Government Users Restricted Rights - Use, duplication or"
			+"\ndisclosure restricted by GSA ADP Schedule Contract with"
			+"\nIBM Corp."
			+"\n"
			+"\n"
			;

	private static final ISSLogger logger = SyspropLogger.singleton();
	private static final Class<StyleDataService> thisClass = StyleDataService.class;

	/**
	 * Volatile makes the double-checked locking in singleton() work, so another thread cannot see
	 * the reference before the constructor has finished.
	 */
	private static volatile StyleDataService singleton;

	
	private StyleJdbcUtils jdbc = null;
	
	private StyleDataService() {
		
		this.jdbc = StyleJdbcUtils.singleton();
	}
	
	public static StyleDataService singleton() {
		
		String fn = "singleton";
		try {
			
			logger.traceEntry(thisClass, fn);

			// The unlocked check avoids taking the class lock on every call once the instance
			// exists. The second check inside the lock stops two threads that both saw null from
			// each building an instance.
			if ( singleton == null ) {

				synchronized( StyleDataService.class ) {

					if ( singleton == null ) {

						singleton = new StyleDataService();
					}
				}
			}

			return singleton;
		}
		finally {
			
			logger.traceExit(thisClass, fn);
		}
	}

	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query) throws BadRequestException,
			ForbiddenException, InternalServerErrorException {
		
		String fn = "get";
		// Read once so the trace strings below are only built when tracing is on.
		boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			
			logger.traceEntry(this, fn);
			
			if(query==null) throw new BadRequestException();
			// A query of any other IData type throws ClassCastException here, and this method does
			// not catch it.
			StyleEntry styleEntry = (StyleEntry)query;

			if(isTraceEnabled) {
				
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "page="+styleEntry.getPage());
				logger.trace(this, fn, "component="+styleEntry.getComponent());
				logger.trace(this, fn, "subComponent="+styleEntry.getSubComponent());
				logger.trace(this, fn, "contextId="+styleEntry.getContextId());
			}

			IData entry;
			// Dispatch depends on which keys are null: each list branch needs a leading run of
			// page, component and subComponent set and contextId null. Any other mix falls to the
			// single-entry case. For page "p", component null and contextId 5, that lookup runs
			// with ("p", null, null, 5).
			List<IData> entries = null;
			
			// case:	get()
			if(styleEntry.page==null&&styleEntry.component==null&&styleEntry.subComponent==null&&styleEntry.contextId==null) {
				
				entries = this.jdbc.get();
			}
			
			// case:	get(page)
			else if(styleEntry.page!=null&&styleEntry.component==null&&styleEntry.subComponent==null&&styleEntry.contextId==null) {
				
				entries = this.jdbc.get(styleEntry.page);
			}
			
			// case:	get(page, component)
			else if(styleEntry.page!=null&&styleEntry.component!=null&&styleEntry.subComponent==null&&styleEntry.contextId==null) {
				
				entries = this.jdbc.get(styleEntry.page, styleEntry.component);
			}
			
			// case:	get(page, component, subComponent)
			else if(styleEntry.page!=null&&styleEntry.component!=null&&styleEntry.subComponent!=null&&styleEntry.contextId==null) {
				
				entries = this.jdbc.get(styleEntry.page, styleEntry.component, styleEntry.subComponent);
			}
			
			// case:	single entry
			else {
				
				entry = this.jdbc.get(styleEntry.getPage(), styleEntry.getComponent(), styleEntry.getSubComponent(), styleEntry.getContextId());
				
				if(isTraceEnabled)
					logger.trace(this, fn, "result="+entry);
					
				// The single lookup may return null, and the caller then gets an empty list rather
				// than null.
				entries = new ArrayList<IData>();
				if(entry!=null)
					entries.add(entry);
			}
			
			return entries;
		} 
		catch (SQLException e) {
			
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
		finally {
			
			logger.traceExit(this, fn);
		}
	}

	@Override
	public IData create(ULocale locale, Principal principal, IData obj) throws BadRequestException, ForbiddenException,
			InternalServerErrorException {
		
		String fn = "create";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			
			logger.traceEntry(this, fn);
			
			if(isTraceEnabled) {
				
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "obj="+obj);
			}			

			if(obj==null) throw new BadRequestException();
			StyleEntry entry = (StyleEntry)obj;
			// Validation runs before the stereotype lookup, so an invalid entry never causes that
			// database query.
			if(!StyleEntry.isValid(entry)) throw new BadRequestException();

			// Look up the context id by stereotype if it is null
			if(entry.getContextId()==null)
			{
				// With no context id, the entry's stereotype is resolved under the fraud
				// assessment context lookup type. That type's id is set on the caller's entry
				// before the insert.
				String stereotype = entry.getStereoType();
				StereotypeLookupType type = StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT;		
				GenericTypePOJO genericType = GenericTypeDAO.getByStereotype(type, stereotype);
				Integer contextId = genericType.getId().intValue();
				entry.setContextId(contextId);
			}

			StyleEntry result = this.jdbc.insert(locale, principal, entry);
			
			if(isTraceEnabled)
				logger.trace(this, fn, "result="+result);
			
			return result;
		} 
		catch (ClassCastException e) {
			
			// An object that is not a StyleEntry is reported as a bad request rather than a server
			// error.
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		}
		catch (SQLIntegrityConstraintViolationException e) {
			
			// SQLIntegrityConstraintViolationException is a subclass of SQLException, so this
			// catch must stay before the SQLException one, or the later catch would not compile. A
			// constraint violation, such as a duplicate key, is reported as a bad request.
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		}
		catch (DAOException e) {
			
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
		catch (SQLException e) {
			
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
		finally {
			
			logger.traceExit(this, fn);
		}
	}

	@Override
	public IData update(ULocale locale, Principal principal, IData obj) throws BadRequestException, ForbiddenException,
			InternalServerErrorException {

		String fn = "update";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			
			logger.traceEntry(this, fn);
			
			if(isTraceEnabled) {
				
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "obj="+obj);
			}			

			if(obj==null) throw new BadRequestException();
			StyleEntry entry = (StyleEntry)obj;
			if(!StyleEntry.isValid(entry)) throw new BadRequestException();
			
			// Look up the context id by stereotype if it is null
			if(entry.getContextId()==null)
			{
				// Uses the same stereotype resolution as create, so an update can name its context
				// by stereotype instead of id.
				String stereotype = entry.getStereoType();
				StereotypeLookupType type = StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT;		
				GenericTypePOJO genericType = GenericTypeDAO.getByStereotype(type, stereotype);
				Integer contextId = genericType.getId().intValue();
				entry.setContextId(contextId);
			}

			StyleEntry result = this.jdbc.update(locale, principal, entry);
			
			if(isTraceEnabled)
				logger.trace(this, fn, "result="+result);
			
			return result;
		} 		
		catch (ClassCastException e) {
			
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		}
		catch (SQLIntegrityConstraintViolationException e) {
			
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		}
		catch (DAOException e) {
			
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
		catch (SQLException e) {
			
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
		finally {
			
			logger.traceExit(this, fn);
		}
	}
	
	/**
	 * Unlike get, passes all four keys straight through, and contextId is a primitive int so it
	 * cannot be null. The affected row count is only traced, so deleting nothing still completes
	 * without error.
	 */
	public void delete(ULocale locale, Principal principal, String page, String component, String subComponent, int contextId) throws ForbiddenException, InternalServerErrorException {
		
		String fn = "delete";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			
			logger.traceEntry(this, fn);
			
			if(isTraceEnabled) {
				
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "page="+page);
				logger.trace(this, fn, "component="+component);
				logger.trace(this, fn, "subComponent="+subComponent);
				logger.trace(this, fn, "contextId="+contextId);
			}			

			int result = this.jdbc.delete(page, component, subComponent, contextId);
			
			if(isTraceEnabled)
				logger.trace(this, fn, "result="+result);
		} 
		catch (SQLException e) {
			
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
		finally {
			
			logger.traceExit(this, fn);
		}
	}
}
