package com.ibm.fci.rest.types.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.types.TypeCodeDAO;
import com.ibm.fci.dao.types.pojo.LanguagePOJO;
import com.ibm.fci.dao.types.pojo.TypeCodePOJO;
import com.ibm.fci.dao.utils.DAOAuthorizationException;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.RestUtil;
import com.ibm.fci.rest.annotations.InputClass;
import com.ibm.fci.rest.annotations.OutputClass;
import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * All paths are relative to the root. JAX-RS prefers a literal path segment over a template, so
 * GET /languages reaches getLanguages rather than getSpecificType with a table named "languages".
 */
@Path("/")
public class TypesResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
	/**
	 * Source class name passed to every entering, exiting and logp call.
	 */
	private static final String CLS = TypesResource.class.getName();
	/**
	 * Internal codes for the sortBy query values "name" and "stereotype"; "name" is the default.
	 */
	private static final int SORT_BY_NAME = 0;
	private static final int SORT_BY_STEREOTYPE = 1;

	/**
	 * Returns all types translated to the locale defined as an input parameter.
	 * If the language parameter is not specified then it defaults to the Accept-Language
	 * header.
	 * 
	 * @param getDetail Allowed values: "all" or null to return all type codes definitions.
	 * @param language Specifies the language the types to be returned should be translated to, or "default".
	 * @return Returns all type codes translated to the locale specified as input parameter. 
	 * @param sortBy Specifies the sort code to be used to sort the codes within a specific code table: name or stereotype. 
	 * The default is name.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass("TypeCodePOJO")
	public String getTypes(@QueryParam("detail") String getDetail, 
						   @QueryParam("lang") String language,
						   @QueryParam("sortBy") String sortBy) {
		
		final String methodName = "getTypes";
		this._logger.entering( CLS, "getTypes", new Object[]{getDetail, language, sortBy});
		String result = null;
		List<TypeCodePOJO> typeCodes = null;
		boolean returnDetail = false;
		ULocale locale = null;
		
		// Validate the language input as the ISO language code to be translated to. If null set default from the Accept-Language header.
		if (language != null && language.length() > 0) {
			// "default" is matched case-sensitively and leaves locale null. That null then reaches
			// TypeCodeDAO and the collators.
			if (!language.equals("default")) {
				locale = new ULocale(language);
				// Only locales that ICU lists as available are accepted. The comparison uses
				// ULocale equality, so the string must name one of them exactly.
				if (!Arrays.asList(ULocale.getAvailableLocales()).contains(locale)) {
					throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_LANGUAGE, new String[]{language});
				}
			}
		} else {
			// get locale from Accept-Language header if present
			locale = getRequestULocale();
			// With no lang and no usable Accept-Language header, locale stays null and is passed
			// on as is.
			if (locale != null) {
				language = locale.getLanguage();
			}

			if (this._logger.isLoggable(Level.FINE)) {
				if (locale == null) {
					this._logger.logp(Level.FINE, CLS, methodName,"No language input, locale from HttpHeader is null");
				} else {
					this._logger.logp(Level.FINE, CLS, methodName,"No language input, locale information from HttpHeader is: "+locale.toString());
				}
			}
		}

		// Null, empty and "all" in any case are accepted, and only "all" turns on detail. For
		// example, detail=ALL gives true and detail= gives false.
		if (getDetail == null || getDetail.length() <= 0 || getDetail.equalsIgnoreCase("all")) {			
			if (getDetail != null && getDetail.length() > 0) {
				returnDetail = true;
			}
		} else {
			// only acceptable value is "all" which gives the details, otherwise
			// throw exception
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_REQUEST, new String[]{getDetail});
		}
		
		// Check sortBy parameter. If null the default is 0, otherwise it must be name or stereotype.
		int sortOrder = SORT_BY_NAME;	
		// sortBy is validated even when no sorting follows. Matching is case-sensitive, and an
		// empty sortBy is rejected rather than defaulted.
		if (sortBy != null) {
			if ("name".equals(sortBy)) {
				sortOrder = SORT_BY_NAME;			
			} else if ("stereotype".equals(sortBy)) {
				sortOrder = SORT_BY_STEREOTYPE;
			} else {
				throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_REQUEST, new String[]{"sortBy="+sortBy});
			}
		}
		
		// This try has no catch-all, so exceptions other than the DAO ones leave the method
		// without being mapped to a CFReason.
		try {
			typeCodes = TypeCodeDAO.getAll(locale, returnDetail);
			
			// Sort the entries for all locale resources.
			if (returnDetail) {	
				for (TypeCodePOJO tclist : typeCodes) {
					if (sortOrder == SORT_BY_NAME) {
						sortByName(tclist.getCodeTableDetails(), locale);
					} else {
						sortByStereotype(tclist.getCodeTableDetails(), locale);
					}
				}
			}

			result = RestUtil.toJson(this.sec, this.httpHeaders , typeCodes);
		} catch (DAOAuthorizationException e) {
			// Authorization failures keep the DAO's reason and arguments with a 403. Other DAO
			// failures are reduced to a generic 500.
			throwException(CLS, methodName, Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		} 

		this._logger.exiting( CLS, "getTypes", result );
		return result;
	};

	/**
	 * Gets possible values of a specific type translated to specific locale. 
	 * The type is defined by the schema.table referenced in totalTableName.
	 * 
	 * @param totalTableName The schema and the table name pair, i.e. "ESADMIN.AEMAILCODES".
	 * @param language The ISO language code to translate the values of the type to, for example "en_US", or "default".
	 * @param sortBy Specifies the sort code to be used to sort the entries: name or stereotype. The default is name.
	 * @return Returns the values of a specific type translated to a specific locale.
	 * 
	 */
	@GET
	@Path("/{schemaTableName}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass("GenericTypePOJO")
	public String getSpecificType(@PathParam("schemaTableName") String totalTableName, 
								  @QueryParam("lang") String language,
								  @QueryParam("sortBy") String sortBy) {
		final String methodName = "getSpecificType";
		this._logger.entering( CLS, methodName, new Object[]{totalTableName, language, sortBy} );

		String result = null;
		List<GenericTypePOJO> pojos = null;
		ULocale locale = null;
		
		// Validate the language input as the ISO language code to be translated to. If null set default from the Accept-Language header.
		if (language != null && language.length() > 0) {
			if (!language.equals("default")) {
				locale = new ULocale(language);
				if (!Arrays.asList(ULocale.getAvailableLocales()).contains(locale)) {
					throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_LANGUAGE, new String[]{language});
				}
			}
		} else {
			// get locale from Accept-Language header if present
			locale = getRequestULocale();

			if (this._logger.isLoggable(Level.FINE)) {
				if (locale == null) {
					this._logger.logp(Level.FINE, CLS, methodName,"No language input, locale from HttpHeader is null");
				} else {
					this._logger.logp(Level.FINE, CLS, methodName,"No language input, locale information from HttpHeader is: "+locale.toString());
				}
			}
		}
		
		// Check sortBy parameter. If null the default is 0, otherwise it must be name or stereotype.
		int sortOrder = SORT_BY_NAME;	
		if (sortBy != null) {
			if ("name".equals(sortBy)) {
				sortOrder = SORT_BY_NAME;			
			} else if ("stereotype".equals(sortBy)) {
				sortOrder = SORT_BY_STEREOTYPE;
			} else {
				throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_REQUEST, new String[]{"sortBy="+sortBy});
			}
		}
		
		if (totalTableName == null || totalTableName.length() == 0) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_REQUEST, new String[]{totalTableName});
		}

		try {
			pojos = TypeCodeDAO.getSpecific(locale, totalTableName);
			// Sort the entries according to the sort order.
			if (sortOrder == SORT_BY_NAME) {
				sortByName(pojos, locale);
			} else {
				sortByStereotype(pojos, locale);
			}

			result = RestUtil.toJson(this.sec, this.httpHeaders , pojos);
		} catch (DAOAuthorizationException e) {
			throwException(CLS, methodName, Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		} catch (DAOInputException e) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());	
		} catch (RestException e) {
			// Rethrown as is so that an error raised by throwException inside the try block is not
			// turned into a generic 500 by the catch-all below.
			throw e;
		} catch (Exception e){
			// Unexpected failures are logged together with the exception before a generic 500 is
			// returned.
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, this._logger, CLS, methodName);
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		this._logger.exiting( CLS, methodName, result );
		return result;
	};
	
	/**
	 * Updates possible values of a specific type.
	 * 
	 * @param totalTableName The fully qualified schema.table reference.
	 * @param language The language of the codes to be updated.
	 * @param jsonData The json body representing the values of the specific type (and possibly others) to be updated.
	 * @return Returns the values of a specific type.
	 * 
	 */
	@PUT
	@Path("/{schemaTableName}")
	@Consumes(MediaType.APPLICATION_JSON)	
	@Produces(MediaType.APPLICATION_JSON)
	@InputClass("GenericTypePOJO")
	@OutputClass("GenericTypePOJO")
	public String putSpecificType(@PathParam("schemaTableName") String totalTableName, 
			  					  @QueryParam("lang") String language,
			  					  String jsonData) {
		final String methodName = "putSpecificType";
		this._logger.entering( CLS, methodName, new Object[]{totalTableName, language, jsonData} );
		String result = "";
		List<GenericTypePOJO> inputPojos = null;
		final ObjectMapper mapper = new ObjectMapper();
		ULocale locale = null;
		
		// Validate the locale input as the ISO language code to be translated to.
		if (language != null && language.length() > 0) {
			locale = new ULocale(language);
			if (!Arrays.asList(ULocale.getAvailableLocales()).contains(locale)) {
				throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_LANGUAGE, new String[]{language});
			}
		}
		
		if (totalTableName == null || totalTableName.length() == 0) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_REQUEST, new String[]{totalTableName});
		}
		
		try {
			// The TypeReference keeps the element type, so each array element becomes a
			// GenericTypePOJO. The body must be a JSON array; a lone object fails mapping and ends
			// in a 400.
			inputPojos = mapper.readValue(jsonData, new TypeReference<List<GenericTypePOJO>>() {} );
			List<GenericTypePOJO> updates = TypeCodeDAO.insertOrUpdate(locale, totalTableName, inputPojos);
			result = RestUtil.toJson(this.sec, this.httpHeaders , updates);	
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, this._logger, CLS, methodName);
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					new Object[]{e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, this._logger, CLS, methodName);
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					new Object[]{e.getLocalizedMessage()});	
		} catch (DAOAuthorizationException e) {
			throwException(CLS, methodName, Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		} catch (DAOInputException e) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());	
		} catch (RestException e) {
			throw e;
		} catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, this._logger, CLS, methodName);
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}
		
		this._logger.exiting( CLS, methodName, result );
		return result;
	}
	
	/**
	 *  Delete one or all values for a specific typecode according to the specific typename and possibly locale.
	 * 
	 * @param totalTableName The fully qualified schema.table reference.
	 * @param typecode The typecode to be deleted.
	 */
	@DELETE
	@Path("/{schemaTableName}/{typecode}")
	@Produces(MediaType.APPLICATION_JSON)
	@InputClass("GenericTypePOJO")
	@OutputClass("GenericTypePOJO")
	public Response deleteTypecode(@PathParam("schemaTableName") String totalTableName, @PathParam("typecode") Long typecode) {
		final String methodName = "deleteTypecode";
		this._logger.entering( CLS, methodName, new Object[]{totalTableName, typecode});

		if (totalTableName == null || totalTableName.length() == 0) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_REQUEST, new String[]{totalTableName});
		}
		
		try {
			// The locale comes only from the Accept-Language header, because this endpoint takes
			// no lang parameter. A null locale is passed on unchanged.
			ULocale locale = this.getRequestULocale();
			TypeCodeDAO.delete(locale, totalTableName, typecode);
		} catch (DAOAuthorizationException e) {
			throwException(CLS, methodName, Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			// Unlike the other handlers, this one passes the DAO's own reason to the client with
			// the 500.
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getReason());	
		} catch (DAOInputException e) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());	
		} catch (RestException e) {
			throw e;
		} catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, this._logger, CLS, methodName);
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		this._logger.exiting(CLS, methodName);
		return Response.ok().build();
	}
	
	/**
	 *  Install a new locale
	 * 
	 * @param language The language to be installed, i.e. "en".
	 */
	@POST
	@Path("/languages/{lang}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response installLanguage(@PathParam("lang") String language) {
		final String methodName = "installLanguage";
		this._logger.entering( CLS, methodName, new Object[]{language});

		if (language == null || language.length() == 0) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_REQUEST, new String[]{language});
		}
	
		// Only locales that ICU lists as available can be installed. The same check guards
		// deleteLanguage.
		ULocale locale = new ULocale(language);
		if (!Arrays.asList(ULocale.getAvailableLocales()).contains(locale)) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_LANGUAGE, new String[]{language});
		}
		
		try {	
			TypeCodeDAO.install(locale);
		} catch (DAOAuthorizationException e) {
			throwException(CLS, methodName, Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());	
		} catch (DAOException e) {
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);	
		} catch (DAOInputException e) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());	
		} catch (RestException e) {
			throw e;
		} catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, this._logger, CLS, methodName);
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		this._logger.exiting( CLS, methodName, language);
		return Response.ok().build();
	}

	/**
	 *  Delete a locale
	 * 
	 * @param language The language to be deleted, i.e. "en".
	 */
	@DELETE
	@Path("/languages/{lang}")
	@Produces(MediaType.APPLICATION_JSON)
	@InputClass("GenericTypePOJO")
	@OutputClass("GenericTypePOJO")
	public Response deleteLanguage(@PathParam("lang") String language) {
		final String methodName = "deleteLanguage";
		this._logger.entering( CLS, methodName, new Object[]{language});

		if (language == null || language.length() == 0) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_REQUEST, new String[]{language});
		}
		
		ULocale locale = new ULocale(language);
		if (!Arrays.asList(ULocale.getAvailableLocales()).contains(locale)) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(), CFReason.INVALID_LANGUAGE, new String[]{language});
		}

		try {	
			TypeCodeDAO.deleteLanguage(locale);
		} catch (DAOAuthorizationException e) {
			throwException(CLS, methodName, Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);	
		} catch (DAOInputException e) {
			throwException(CLS, methodName, Status.BAD_REQUEST.getStatusCode(),
					e.getReason(), e.getArgs());	
		} catch (RestException e) {
			throw e;
		} catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, this._logger, CLS, methodName);
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		this._logger.exiting(CLS, methodName);
		return Response.ok().build();
	}

	/**
	 *  List installed languages
	 */
	@GET
	@Path("/languages")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass("LanguagePOJO")
	public String getLanguages() {
		final String methodName = "getLanguages";
		this._logger.entering( CLS, methodName);
		String result = "";
		List<LanguagePOJO> languages = null;

		try {
			languages = TypeCodeDAO.getAllLanguages();
			result = RestUtil.toJson(this.sec, this.httpHeaders , languages);
		} catch (DAOAuthorizationException e) {
			throwException(CLS, methodName, Status.FORBIDDEN.getStatusCode(), e.getReason(), e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);	
		} catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, this._logger, CLS, methodName);
			throwException(CLS, methodName, Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		this._logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 *  Sort the list according to the code names.
	 */
	private void sortByName(List<GenericTypePOJO> pojos, ULocale locale) {
		// The collator follows the requested locale's collation rules. It is created once per
		// sort, not once per comparison.
		final Collator  collator = Collator.getInstance(locale);
	
		// Sorts in place, so the list must be modifiable. In getTypes this reorders the lists held
		// inside each TypeCodePOJO before they are serialized.
		Collections.sort(pojos, new Comparator<GenericTypePOJO>() {
		     @Override
		     public int compare(GenericTypePOJO object1, GenericTypePOJO object2) {
		    	 String name1 = object1.getName();
		    	 String name2 = object2.getName();
		    	 // Null names compare as empty strings, so a null name and "" collate as equal.
		    	 if (name1 == null) {
		    		 name1 = "";
		    	 }		    	 
		    	 if (name2 == null) {
		    		 name2 = "";
		    	 }
		    	 return collator.compare(name1, name2);
		     }
		});	
	}

	/**
	 *  Sort the list according to the code stereotypes.
	 */
	private void sortByStereotype(List<GenericTypePOJO> pojos, ULocale locale) {
		final Collator  collator = Collator.getInstance(locale);
	
		// Collections.sort is stable, so entries with equal stereotypes keep the order in which
		// the DAO returned them.
		Collections.sort(pojos, new Comparator<GenericTypePOJO>() {
		     @Override
		     public int compare(GenericTypePOJO object1, GenericTypePOJO object2) {
		    	 String stereotype1 = object1.getStereotype();
		    	 String stereotype2 = object2.getStereotype();
		    	 if (stereotype1 == null) {
		    		 stereotype1 = "";
		    	 }
		    	 if (stereotype2 == null) {
		    		 stereotype2 = "";
		    	 }
		         return collator.compare(stereotype1, stereotype2);
		     }
		});	
	}
}
