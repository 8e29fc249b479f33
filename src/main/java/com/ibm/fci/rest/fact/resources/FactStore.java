package com.ibm.fci.rest.fact.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.CardDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.account.pojo.Card;
import com.ibm.fci.dao.common.AnnotationDAO;
import com.ibm.fci.dao.common.ObjectController;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.StreetAddressDAO;
import com.ibm.fci.dao.common.pojo.Annotations;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.StreetAddress;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.entity.EntitySearchController;
import com.ibm.fci.dao.entitysearch.pojo.EntitySearchRequest;
import com.ibm.fci.dao.entitysearch.pojo.EntitySearchResponse;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.folio.pojo.Document;
import com.ibm.fci.dao.folios.DocumentDAO;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.match.MatchDAO;
import com.ibm.fci.dao.match.pojo.MatchResultsPOJO;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.networksearch.NetworkSearchResultsDAO;
import com.ibm.fci.dao.networksearch.PopulatePropertiesDAO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchRequestPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultsPOJO;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.utils.DAOAuthorizationException;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.RestUtil;
import com.ibm.fci.rest.annotations.OutputClass;
import com.ibm.icu.util.ULocale;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;

import org.xml.sax.SAXParseException;

/**
 * Access fact store (Financial Crimes Factstore) data.
 */
@Path("/")
public class FactStore extends AbstractResource
{
    /**
     * The class name is the source class in every log call and error raised here.
     */
    private static final String CLS = FactStore.class.getName();
    /**
     * Filled by getMaxCount(). It stays null until the first read that does not throw.
     */
    private static Long maxRetrievalCount = null;
    /**
     * One DocumentDAO shared by every request and thread. It is also handed to
     * EntitySearchController.
     */
    private static DocumentDAO documentDAO = new DocumentDAO();
    /**
     * Get the maximum number of objects in a POST.
     * 
     * @return the maximum number of object references accepted in one request
     */
    private static synchronized long getMaxCount()
    {
        // Reads the limit once and caches it in a static field for the life of the class, so a
        // later change to the system property is not seen. The method is synchronized so
        // concurrent first requests do not race on the field. If the property is absent, the
        // default of 10000 is cached. If reading or parsing throws, the field stays null, so the
        // next call reads again and logs again on each failure.
        if(maxRetrievalCount == null)
        {
			try
			{
		        SystemPropertyPOJO pojo = SystemPropertyDAO.getSystemPropertyByStereoType("CF.ICM.SYS.GlobalSearchMaxCount");
		        if(pojo != null)
		        {
		            // Long.parseLong throws NumberFormatException for anything other than a plain
		            // decimal integer, for example "10,000" or " 500". That lands in the catch
		            // below and no value is cached.
		            maxRetrievalCount = Long.parseLong(pojo.getValue());
		        }
		        else
		        {
		            maxRetrievalCount = 10000L; // default to 10000.
		        }
			}
			catch (Exception e)
			{
				CFReason.INTERNAL_SERVER_ERROR.log(
						new Object[] {e.getLocalizedMessage()}, 
						e, 
						_logger, 
						CLS, "initMaxCount");			
			}
        }
        // fall back to the default when the property could not be read
        return maxRetrievalCount != null ? maxRetrievalCount.longValue() : 10000L;
    }

    /**
     * Retrieve a Party given the party identifier.
     * 
     * @param id party ID
     * @return byte stream representing the party object
     */
    @GET
    @Path("/party/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @OutputClass(value="PartyXmlPOJO", list = true)
    public String getParty(@PathParam("id") Long partyId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getParty";
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {partyId});
    	String result = null;
        Party pxp = null;
        
        try
        {
        	// true asks for the full object. The /core variant passes false.
        	pxp = PartyDAO.get(getRequestULocale(), partyId, true);
        }
        catch(DAOAuthorizationException e)
        {
        	// Authorization failures keep the DAO's reason and arguments and answer 403. Any other
        	// DAO failure becomes a bare 500 with no detail from the DAO.
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        // A null from the DAO means no party has that id, answered as 404 with the id as the
        // message argument.
        if(pxp != null)
        {
	        // Only XML goes through CFXmlObject here. Every other response type, including one
	        // that is neither XML nor JSON, falls to JSON. The marshal() helper used by the other
	        // GETs instead refuses unknown types with 400.
	        MediaType responseType = RestUtil.getResponseMediaType(httpHeaders);
	        if(RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, responseType))
	        {
				try
				{
					result = CFXmlObject.marshal(pxp);
					if(_logger.isLoggable(Level.FINER))
						_logger.fine("FactStore.getParty(), XML result string = " + result);
				}
				catch(MarshalException e)
				{
		        	// MarshalException extends JAXBException, so its clause must come before the
		        	// JAXBException one. The three handlers differ only in their debug text, and
		        	// all end in a 500.
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.getParty(), in MarshalException, error code = " + e.getErrorCode() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "getParty");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
				catch(JAXBException e)
				{
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.getParty(), in JAXBException, error code = " + e.getErrorCode() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "getParty");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
				catch(Exception e)
				{
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.getParty(), in Exception, error message = " + e.getMessage() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "getParty");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
	        }
	        else
	        {
	        	result = RestUtil.toJson(sec, httpHeaders, pxp);
	        }
        }
        else
        {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(partyId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }

    /**
     * Retrieve party core objects for the specifed party list. 
     * 
     * @param data
     * @return Party list
     */
    @POST
    @Path("/party/core")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getPartiesCore(
                String data) throws Exception, MarshalException, JAXBException
    {
		// false selects the core form. Each list endpoint without /core passes true for the full
		// object.
		return doGetObjectList(getRequestULocale(), ObjectType.PARTY, data, false);
    }

    /**
     * Retrieve party objects for the specifed party list. 
     * 
     * @param data
     * @return Party list
     */
    @POST
    @Path("/party")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getParties(
                String data) throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.PARTY, data, true);
    }

    /**
     * Get the event core objects as specified in a list of object references.
     * 
     * @param data list of event object references
     * @return Event list
     */
    @POST
    @Path("/event/core")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getEventsCore(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.EVENT, data, false);
    }

    /**
     * Get the event objects as specified in a list of object references.
     * 
     * @param data list of event object references
     * @return Event list
     */
    @POST
    @Path("/event")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getEvents(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.EVENT, data, true);
    }

    /**
     * Get the account core objects as specified in a list of object references.
     * 
     * @param data list of account object references
     * @return Account list
     */
    @POST
    @Path("/account/core")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getAccountsCore(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.ACCOUNT, data, false);
    }

    /**
     * Get the account objects as specified in a list of object references.
     * 
     * @param data list of account object references
     * @return Account list
     */
    @POST
    @Path("/account")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getAccounts(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.ACCOUNT, data, true);
    }

    /**
     * Get the transaction core objects as specified in a list of object references.
     * 
     * @param data list of transaction object references
     * @return Transaction list
     */
    @POST
    @Path("/transaction/core")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getTransactionsCore(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.TRANSACTION, data, false);
    }

    /**
     * Get the transaction objects as specified in a list of object references.
     * 
     * @param data list of transaction object references
     * @return Transaction list
     */
    @POST
    @Path("/transaction")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getTransactions(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.TRANSACTION, data, true);
    }

    /**
     * Get the physical object core objects as specified in a list of object references.
     * 
     * @param data list of physical object references
     * @return PhysicalObject list
     */
    @POST
    @Path("/physical_object/core")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getPhysicalObjectsCore(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.PHYSICAL_OBJECT, data, false);
    }

    /**
     * Get the physicalobject objects as specified in a list of object references.
     * 
     * @param data list of physical object references
     * @return PhysicalObject list
     */
    @POST
    @Path("/physical_object")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getPhysicalObjects(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.PHYSICAL_OBJECT, data, true);
    }

    /**
     * Get the group objects as specified in a list of object references.
     * 
     * @param data list of Group references
     * @return Group list
     */
    @POST
    @Path("/group")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getGroups(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.GROUP, data, true);
    }

    /**
     * Get the group core objects as specified in a list of object references.
     * 
     * @param data list of Group references
     * @return Group list
     */
    @POST
    @Path("/group/core")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public String getGroupsCore(
                        String data)
        throws Exception, MarshalException, JAXBException
    {
		return doGetObjectList(getRequestULocale(), ObjectType.GROUP, data, false);
    }

    /**
     * Common logic to validate and process the generic list FCI objects.
     * 
     * @param locale ULocale
     * @param type ObjectType
     * @param data string representing an list of object references
     * @param fullObject full object, else core object
     * @return XML or JSON string form of requested list of object references
     * @throws JAXBException 
     * @throws MarshalException 
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
	private String doGetObjectList(ULocale locale, ObjectType type, 
					String data, boolean fullObject)
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "doGetObjectList";
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {type, data, Boolean.valueOf(fullObject)});
    	String result = null;
    	List<?> resultList = null;
    	List<ObjectRef> refs = null;
        // The request's content type picks the parser. The response format is chosen separately
        // from the headers further down, so an XML list can be answered in JSON and the other way
        // round.
        MediaType requestType = RestUtil.getInputMediaType(httpHeaders);
        if(RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, requestType))
        {
    		try
    		{
				// unmarshalToList does not check the element class, so the elements are not known to
				// be ObjectRef until the loop below checks each one.
				refs = CFXmlObject.unmarshalToList(data, ObjectRef.class);
				if (refs != null) {
					// An element of any other class becomes a JAXBException, so it takes the same
					// 400 XML_PARSING_ERROR path as a document that does not parse. The whole
					// request body is put into that message. The throw is inside the try, so the
					// clause just below handles it.
					for (Object o : refs) {
						if (!(o instanceof ObjectRef)) {
							throw new JAXBException(
									CFReason.INVALID_OBJECT_REQUEST.getLocalizedMessage(
											Locale.getDefault(),
											new Object[] { data }));
						}
					}
				}
			}
			catch (JAXBException e) {
				// Joins the exception and every linked cause into one line, "Class: message ...
				// CauseClass: message", so the client sees the parser's own complaint and not only
				// the outer wrapper. Take an UnmarshalException with a blank message that wraps a
				// SAXParseException: it gives "javax.xml.bind.UnmarshalException:  ...
				// org.xml.sax.SAXParseException: " followed by the parser's text. The 200 is only
				// an initial capacity.
				StringBuilder sb = new StringBuilder(200);
				sb.append(e.getClass().getName()).append(": ");
				String s = e.getLocalizedMessage();
				if (!StringUtils.isBlank(s)) {
					sb.append(s);
				}
				Throwable chain = e.getLinkedException();
				while (chain != null) {
					// Always true after the first append, so every cause is preceded by " ... ".
					if (sb.length() > 0) {
						sb.append(" ... ");
					}
					sb.append(chain.getClass().getName()).append(": ");
					sb.append(chain.getLocalizedMessage());
					// Each wrapper keeps its inner exception in a different place: JAXBException
					// in its linked exception, SAXParseException in getException(), anything else
					// in getCause(). The walk stops when the chosen accessor returns null.
					if (chain instanceof JAXBException) {
						chain = ((JAXBException) chain).getLinkedException();
					}
					else if (chain instanceof SAXParseException) {
						chain = ((SAXParseException) chain).getException();
					}
					else {
						chain = chain.getCause();
					}
				}

				CFReason.XML_PARSING_ERROR.log(
						new Object[] {sb.toString()}, 
						e, 
						_logger, 
						CLS, "doGetObjectList");
				throwException(CLS, methodName,
						HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.XML_PARSING_ERROR,
						new Object[] { sb.toString() });
    		}
    		catch(Throwable e)
    		{
                CFReason.UNKNOWN_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
                        CFReason.INTERNAL_SERVER_ERROR);    			
    		}
        }
        else if(RestUtil.isEquivalent(MediaType.APPLICATION_JSON_TYPE, requestType))
        {
        	ObjectMapper mapper = new ObjectMapper();
        	try
        	{
        		// The anonymous TypeReference subclass keeps the generic element type at run time,
        		// so Jackson builds ObjectRef instances rather than maps.
        		TypeReference<ArrayList<ObjectRef>> typeRef
        	      = new TypeReference<ArrayList<ObjectRef>>() {}; 
				refs = (List<ObjectRef>)mapper.readValue(data, typeRef);
			}
        	catch (JsonParseException e)
			{				
                // JsonParseException means the text is not well-formed JSON. It answers 400 with
                // the parser's message.
                CFReason.JSON_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_BAD_REQUEST, 
                        CFReason.JSON_ERROR,
                        new Object[] { e.getLocalizedMessage() });    		
    		} 
        	catch (JsonMappingException e)
			{				
                // JsonMappingException means the text parsed but does not fit a list of ObjectRef,
                // for example a single object where an array is expected. It answers 400 just like
                // a syntax error.
                CFReason.JSON_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_BAD_REQUEST, 
                        CFReason.JSON_ERROR,
                        new Object[] { e.getLocalizedMessage() });    		
    		}
    		catch(Throwable e)
    		{
                CFReason.UNKNOWN_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
                        CFReason.INTERNAL_SERVER_ERROR);    			
    		}
        }
        else
        {
        	// Any content type other than XML or JSON is refused with 400, not 415.
        	throwException(CLS, methodName, 
        			HttpURLConnection.HTTP_BAD_REQUEST, 
        			CFReason.UNSUPPORTED_MEDIA_TYPE);
        }
        
        // Enforce restriction on size of request...
        try {
           // Checked before validation and lookup, so an oversized list never reaches a DAO. With
           // the default limit of 10000, a list of 10000 references is accepted and one of 10001
           // is refused. The status is 414 even though the list arrives in the request body, and
           // the reason is INTERNAL_SERVER_ERROR.
           if (refs == null) {
        	   throwException(CLS, methodName,
        			   HttpURLConnection.HTTP_BAD_REQUEST,
        			   CFReason.INVALID_REQUEST);
           }
           if (refs.size() > getMaxCount()) {
		           // HTTP 414 - Request URI too long
            	   throwException(CLS, methodName, 
                     HttpURLConnection.HTTP_REQ_TOO_LONG, 
                     CFReason.INTERNAL_SERVER_ERROR);
		       }
           // Runs after the size check and before any DAO call, so one bad reference fails the
           // whole request with 400 and nothing is fetched.
           validateList(type, refs);
           // The endpoints above pass only these six types. Any other type falls to default and
           // leaves resultList null, which is then serialized as it is.
           switch(type)
           {
           case PARTY :
        	   resultList = PartyDAO.get(getRequestULocale(), refs, fullObject);
        	   break;
           case ACCOUNT :
        	   resultList = AccountDAO.get(getRequestULocale(), refs, fullObject);
        	   break;
           case GROUP :
        	   resultList = GroupDAO.get(getRequestULocale(), refs, fullObject);
        	   break;
           case PHYSICAL_OBJECT :
        	   resultList = PhysicalObjectDAO.get(getRequestULocale(), refs, fullObject);
        	   break;
           case EVENT :
        	   resultList = EventDAO.get(getRequestULocale(), refs, fullObject);
        	   break;
           case TRANSACTION :
        	   resultList = TransactionDAO.get(getRequestULocale(), refs, fullObject);
        	   break;
           default :
        	   break;
        	   
           }
        	}
        catch(DAOException e)
        {
    		// Only DAOException is mapped here, to a bare 500 without the DAO's detail. The
    		// RestExceptions raised by the size check and validateList pass through with their own
    		// status.
    		throwException(CLS, methodName, 
                    HttpURLConnection.HTTP_INTERNAL_ERROR, 
                    CFReason.INTERNAL_SERVER_ERROR);        	
        }
        MediaType responseType = RestUtil.getResponseMediaType(httpHeaders);
        if(RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, responseType))
        {
			try
			{
				// The list is wrapped in a root element named "Response". The single-object
				// endpoints marshal without a wrapper.
				result = CFXmlObject.marshal(resultList, "Response");
			}
			catch(Throwable e)
			{
                CFReason.UNKNOWN_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
                        CFReason.INTERNAL_SERVER_ERROR);    			
			}
        }
    	else if(RestUtil.isEquivalent(MediaType.APPLICATION_JSON_TYPE, responseType))
        {
    		result = RestUtil.toJson(sec, httpHeaders, resultList);
        }
        else
        {
    		throwException(CLS, methodName, 
            		HttpURLConnection.HTTP_BAD_REQUEST, 
            		CFReason.UNSUPPORTED_MEDIA_TYPE);
        }
    	_logger.exiting(CLS, methodName, result);
        return result;    	
    }
    
    /**
     * Retrieve a Party core object given the party identifier.
     * 
     * @param id party ID
     * @return byte stream representing the party object
     */
    @GET
    @Path("/party/{id}/core")
    @Produces(MediaType.APPLICATION_JSON)
    @OutputClass(value="PartyXmlPOJO", list = true)
    public String getPartyCore(@PathParam("id") Long partyId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getPartyCore";
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {partyId});
    	String result = null;
        Party pxp = null;
        
        try
        {
        	pxp = PartyDAO.get(getRequestULocale(), partyId, false);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(pxp != null)
        {
        	// /core declares only JSON, so the result goes straight to toJson without checking the
        	// response type.
        	result = RestUtil.toJson(sec, httpHeaders, pxp);
        }
        else
        {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(partyId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
    /**
     * Retreive a list of network entities and their relationships that match input criteria
     * 
     * @param jsonData JSON form of a NetworkSearchRequestPOJO
     * @return NetworkSearchResultsPOJO
     */
    @POST
    @Path("/networksearch")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Consumes(MediaType.APPLICATION_JSON)
    public Response networkSearch(String jsonData)
    {
    	String methodName = "networkSearch";
    	String result = "";
    	NetworkSearchResultsPOJO sr = new NetworkSearchResultsPOJO();
     	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName);
    	    	
     	// Check for empty input            	
    	if((jsonData != null) && (!jsonData.isEmpty()))
		{	    		
    		if (_logger.isLoggable(Level.FINE))
				_logger.fine("Network Search input data [" + jsonData  + "]");
    		// Always parsed as JSON, matching @Consumes, and the Content-Type header is not
    		// consulted. A body of only spaces passes the empty check above and fails here with a
    		// 400 JSON error.
    		NetworkSearchRequestPOJO networkSearch = unmarshal(MediaType.APPLICATION_JSON_TYPE, jsonData, NetworkSearchRequestPOJO.class);
    		// Clear out order and pagination for network search.
    		networkSearch.setOrder(null);
    		networkSearch.setPagination(null);
    		if (_logger.isLoggable(Level.FINE))
				_logger.fine("Successfully Unmarshalled NetworkSearchNodeList " + networkSearch);
    		try
			{
				// getData fills sr in place rather than returning results. sr is created up front,
				// so a search with no hits still serializes as an empty result object.
				NetworkSearchResultsDAO.getData(networkSearch, sr);
			}
    		catch(DAOException e1)
			{
				// A DAO failure here is logged and answers 500 with the DAO's own reason and
				// arguments. Input errors answer 400.
				e1.getReason().log(e1.getArgs(), e1, _logger, CLS, methodName);
				throwException(CLS, methodName,
						HttpURLConnection.HTTP_INTERNAL_ERROR, e1.getReason(),
						e1.getArgs());										
			}
			catch(DAOInputException e)
			{
	            e.getReason().log(e.getArgs(), e, _logger, CLS, methodName);
	            throwException(CLS, methodName,
	                    HttpURLConnection.HTTP_BAD_REQUEST, 
	                    e.getReason(), e.getArgs());    						
			}
			// As in getParty, any response type other than XML is answered as JSON.
			MediaType responseType = RestUtil.getResponseMediaType(httpHeaders);
			if(RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, responseType))
			{
				try
				{
					result = CFXmlObject.marshal(sr);
					if(_logger.isLoggable(Level.FINER))
						_logger.fine("FactStore.networkSearch(), XML result string = " + result);
				}
				catch(MarshalException e)
				{
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.networkSearch(), in MarshalException, error code = " + e.getErrorCode() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "networkSearch");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
				catch(JAXBException e)
				{
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.networkSearch(), in JAXBException, error code = " + e.getErrorCode() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "networkSearch");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
				catch(Exception e)
				{
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.networkSearch(), in Exception, error message = " + e.getMessage() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "networkSearch");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
			}
			else
			{
				result = RestUtil.toJson(sec, httpHeaders, sr);
			}		
    	}
    	else // Response if search criteria are empty
    	{
            throwException(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, 
                    CFReason.INVALID_REQUEST);
    	}
    	_logger.exiting(CLS, methodName, result);
    	// Response.ok sends the string with status 200. The content type is left to @Produces
    	// negotiation.
    	return Response.ok(result).build();
    }
        
    /**
     * Performs an entity search for the given search criteria.
     * 
     * @param jsonData JSON form of an EntitySearchRequest
     * @return EntitySearchResponse
     */
    @POST
    @Path("/entitysearch")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response entitySearch(String jsonData)
    {
    	String methodName = "entitySearch";
    	String result = "";
    	EntitySearchResponse response = new EntitySearchResponse();
     	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName);
    	    	
     	// Check for empty input            	
    	if((jsonData != null) && (!jsonData.isEmpty()))
		{	    		
    		if (_logger.isLoggable(Level.FINE))
				_logger.fine("Entity Search input data [" + jsonData  + "]");
    		// Same JSON-only parsing and blank-body behaviour as networkSearch.
    		EntitySearchRequest entitySearch = unmarshal(MediaType.APPLICATION_JSON_TYPE, jsonData, EntitySearchRequest.class);
    		if (_logger.isLoggable(Level.FINE))
				_logger.fine("Successfully Unmarshalled EntitySearch " + entitySearch);
    		// search() turns controller failures into REST errors itself, so nothing here catches
    		// them.
    		response = search(entitySearch);
			MediaType responseType = RestUtil.getResponseMediaType(httpHeaders);
			if(RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, responseType))
			{
				try
				{
					result = CFXmlObject.marshal(response);
					if(_logger.isLoggable(Level.FINER))
						_logger.fine("FactStore.entitySearch(), XML result string = " + result);
				}
				catch(MarshalException e)
				{
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.entitySearch(), in MarshalException, error code = " + e.getErrorCode() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "entitySearch");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
				catch(JAXBException e)
				{
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.entitySearch(), in JAXBException, error code = " + e.getErrorCode() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "entitySearch");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
				catch(Exception e)
				{
		        	if(_logger.isLoggable(Level.FINER))
		        		_logger.fine("FactStore.entitySearch(), in Exception, error message = " + e.getMessage() + ", e.toString() = " + e.toString());
		        	// Error log the exception and location
		            CFReason.UNKNOWN_ERROR.log(
		            		new Object[] {e.getLocalizedMessage()}, 
		            		e, 
		            		_logger, 
		            		CLS, "entitySearch");		            			            
		            throwException(CLS, methodName, 
		                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
		                        CFReason.INTERNAL_SERVER_ERROR);					
				}
			}
			else
			{
				result = RestUtil.toJson(sec, httpHeaders, response);
			}		
    	}
    	else // Response if search criteria are empty
    	{
            throwException(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, 
                    CFReason.INVALID_REQUEST);
    	}
    	_logger.exiting(CLS, methodName, result);
    	return Response.ok(result).build();
    }
    
    /**
     * Get the link meta data in serialized form.
     * 
     * @return String
     */
    @GET
    @Path("/networksearch/linkmetadata")
    @Produces(MediaType.APPLICATION_JSON)
    public String getLinkMetaData()
    {
    	String methodName = "getLinkMetaData";
    	String result = "";
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName);
    	
		try
		{
			// serialize() yields the finished text, so no marshal step follows.
			result = PopulatePropertiesDAO.getLinkMetaData().serialize();
		} 
		catch(DAOException e)
		{
			// DAO failures are logged and keep their reason in a 500. Input errors answer 400.
			// Anything else answers a generic 500.
			e.getReason().log(e.getArgs(), e, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, 
					e.getReason(), e.getArgs());										
		}
		catch(DAOInputException e)
		{
			e.getReason().log(e.getArgs(), e, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST,
					e.getReason(), e.getArgs());										
		}
		catch(Exception e)
		{
			CFReason.UNKNOWN_ERROR.log(
                	new Object[] {e.getLocalizedMessage()}, 
                	e, 
                	_logger, 
                	CLS, methodName);		            			                    			
	        throwException(CLS, methodName, 
	                    HttpURLConnection.HTTP_INTERNAL_ERROR, 
	                    CFReason.INTERNAL_SERVER_ERROR);    			
		}    			
    	_logger.exiting(CLS, methodName, result);
    	return result;
    }
    
    /**
     * Resolves a list of remote key references to fact store objects and returns
     * the resolved references as JSON.
     * 
     * @param jsonData JSON array of remote key references
     */
	@POST
	@Path("/reference_key/search")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public String resolveRemoteKeys(String jsonData) 
    {
    	String methodName = "resolveRemoteKeys";
    	String result = null;
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {jsonData});
    	// A null, empty or all-blank body is refused with 400 NO_INPUT before any parsing.
    	if(StringUtils.isBlank(jsonData))
    	{
    		throwException(CLS, methodName, 
    				MediaType.APPLICATION_JSON_TYPE,
    				HttpURLConnection.HTTP_BAD_REQUEST,
    				CFReason.NO_INPUT);
    	}
    	try
    	{
    		ObjectMapper om = new ObjectMapper();

    		// The TypeReference keeps the element type, so each entry becomes a
    		// RemoteKeyReference.
    		List<RemoteKeyReference> remoteKeys = om.readValue(jsonData, new TypeReference<List<RemoteKeyReference>>(){});
    		List<RemoteKeyReference> resolvedIds = RemoteKeyReferenceDAO.resolve(remoteKeys);
			// The same mapper writes the resolved list, so the output uses plain Jackson
			// serialization rather than RestUtil.toJson.
			result = om.writeValueAsString(resolvedIds);
		} 
    	catch (JsonParseException e)
		{				
            CFReason.JSON_ERROR.log(
            		new Object[] {e.getLocalizedMessage()}, 
            		e, 
            		_logger, 
            		CLS, methodName);		            			                    			
    		throwException(CLS, methodName, 
    				MediaType.APPLICATION_JSON_TYPE,
                    HttpURLConnection.HTTP_BAD_REQUEST, 
                    CFReason.JSON_ERROR,
                    new Object[] { e.getLocalizedMessage() });    		
		} 
    	catch (JsonMappingException e)
		{				
            CFReason.JSON_ERROR.log(
            		new Object[] {e.getLocalizedMessage()}, 
            		e, 
            		_logger, 
            		CLS, methodName);		            			                    			
    		throwException(CLS, methodName,
    				MediaType.APPLICATION_JSON_TYPE,
                    HttpURLConnection.HTTP_BAD_REQUEST, 
                    CFReason.JSON_ERROR,
                    new Object[] { e.getLocalizedMessage() });    		
		} 
    	catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName,
        			MediaType.APPLICATION_JSON_TYPE,
        			HttpURLConnection.HTTP_INTERNAL_ERROR,
        			CFReason.INTERNAL_SERVER_ERROR);
        }
    	catch(Exception e)
    	{
            // Last resort for anything else from parsing, resolving or writing. It answers 500.
            CFReason.UNKNOWN_ERROR.log(
            		new Object[] {e.getLocalizedMessage()}, 
            		e, 
            		_logger, 
            		CLS, methodName);		            			                    			
    		throwException(CLS, methodName,
    				MediaType.APPLICATION_JSON_TYPE,
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    CFReason.INTERNAL_SERVER_ERROR);    	
    	}
    	_logger.exiting(CLS, methodName, result);    	
		return result;
    }

    /**
     * Retrieve a Account given the account identifier.
     * 
     * @param id account ID
     * @return byte stream representing the account object
     */
    @GET
    @Path("/account/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @OutputClass(value="Account", list = true)
    public String getAccount(@PathParam("id") Long accountId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getAccount";
     	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {accountId});
    	String result = null;
        Account account = null;
        
        try
        {
        	account = AccountDAO.get(getRequestULocale(), accountId, true);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(account != null)
        {
	        // marshal() accepts only XML or JSON. Any other response type answers 400
	        // UNSUPPORTED_MEDIA_TYPE.
	        result = marshal(RestUtil.getResponseMediaType(httpHeaders), account);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(accountId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
    /**
     * Retrieve account core objects having the specifed account id. 
     * 
     * @param id account ID
     * @return JSON form of the Account object
     */
    @GET
    @Path("/account/{id}/core")
    @Produces(MediaType.APPLICATION_JSON)
    @OutputClass(value="Account", list = true)
    public String getAccountCore(@PathParam("id") Long accountId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getAccountCore";
     	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {accountId});
    	String result = null;
        Account account = null;
        
        try
        {
        	account = AccountDAO.get(getRequestULocale(), accountId, false);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(account != null)
        {
        	// /core declares only JSON, so toJson is used without checking the response type.
        	result = RestUtil.toJson(sec, httpHeaders, account);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(accountId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }

    /**
     * Retrieve a Card given the card identifier.
     * 
     * @param id card ID
     * @return byte stream representing the card object
     */
    @GET
    @Path("/card/{cardId}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @OutputClass(value="Card", list = true)
    public String getCard(@PathParam("cardId") Long cardId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getCard";
     	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {cardId});
    	String result = null;
        Card card = null;
        
        try
        {
        	// There is no separate 403 mapping here: every DAOException from the card lookup
        	// answers 500.
        	card = CardDAO.getCardByCardID(getRequestULocale(), cardId, true);
        	if(_logger.isLoggable(Level.FINER))
        		_logger.fine("FactStore.getCard(), after called CardDAO.getCardByCardID(cardId). card = " + card);
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(card != null)
        {
	        result = marshal(RestUtil.getResponseMediaType(httpHeaders), card);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(cardId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }

    /**
     * Retrieve a Address given the Address identifier.
     * 
     * @param id address ID
     * @return byte stream representing the address object
     */
    @GET
    @Path("/address/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @OutputClass(value="StreetAddress", list = true)
    public String getAddress(@PathParam("id") Long addressId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getAddress";
     	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {addressId});
    	String result = null;
        StreetAddress address = null;
        
        try
        {
        	address = StreetAddressDAO.get(getRequestULocale(), addressId, true);
        	if(_logger.isLoggable(Level.FINER))
        		_logger.fine("FactStore.getAddress(), after called StreetAddressDAO.get(addressId). address = " + address);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(address != null)
        {
	        result = marshal(RestUtil.getResponseMediaType(httpHeaders), address);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(addressId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }

    /**
     * Gets summary fraud assessments
     * @param type Object type
     * @param remoteSystem Remote system
     * @param remoteKey Remote key
     * @param context Invocation context
     * @return Response containing the serialized assessments
     */
    @GET
    @Path("/{type}/{remoteSystem}/{remoteKey}/assessments")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})    
    public Response getAssessments(@PathParam("type") String type,
    								@PathParam("remoteSystem") String remoteSystem,
    								@PathParam("remoteKey") String remoteKey,
    								@QueryParam("context") String context)
        
    {
    	String methodName = "getAssessments";
     	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {type, remoteSystem, remoteKey, context});
     	Response response = null;
     	try
     	{
        	// fromValue throws IllegalArgumentException for a name it does not know, and that is
        	// answered below as 400 INVALID_PARAMETER. Any other IllegalArgumentException inside
        	// this try is reported the same way, naming the type argument.
        	ObjectType objectType = ObjectType.fromValue(type);
        	// Known types that are not business objects are refused through the DAOInputException
        	// clause below, also with 400.
        	if(!objectType.isObject())
        		throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, new Object[] {type});
			// context is null when the query parameter is absent, and is passed on as is.
			Object result = ObjectController.getSummaryFraudAssessments(objectType, remoteSystem, remoteKey, context);
	        MediaType mediaType = RestUtil.getResponseMediaType(httpHeaders);        
			response = Response.ok(marshal(mediaType, result)).type(mediaType).build();     	
     	}
     	catch(IllegalArgumentException e)
     	{
     		response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.INVALID_PARAMETER, new Object[] {type});
     	}
     	catch(DAOInputException e)
     	{
     		// Only OBJECT_NOT_FOUND answers 404. Every other input reason answers 400.
     		if(CFReason.OBJECT_NOT_FOUND.equals(e.getReason()))
     			response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_NOT_FOUND, e.getReason(), e.getArgs());
     		else
     			response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(), e.getArgs());
     	}
     	catch(Throwable t)
     	{
     		// Errors in this method are returned as responses, not thrown, so this catch-all maps
     		// everything else, Errors included, to 500.
     		response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);     		
     	}
    	_logger.exiting(CLS, methodName);
    	return response;    	
    }
    
    
    /**
     * Get the annotations of the type of the annotated object and the ID of the object
     * 
     * @param type annotated object type
     * @param objectId ID of the annotated object
     * @return serialized Annotations
     */
    @GET
    @Path("/{type}/{objectId}/annotation")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @OutputClass(value="Annotations", list = true)
    public String getAnnotations(@PathParam("type") String type, @PathParam("objectId") Long objectId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getAnnotations";
     	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {type, objectId});
    	String result = null;
        Annotations annotations = null;

        ObjectType oType = null;
        try{
            // An unknown type name answers 400 UNKNOWN_OBJTYPE.
            oType = ObjectType.fromValue(type);
        }catch(IllegalArgumentException e)
        {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.UNKNOWN_OBJTYPE);
        }

        // A name that fromValue accepted is still refused when it contains "TYPE" in any letter
        // case, with the same reason as an unknown name.
        if(type.toUpperCase().indexOf("TYPE") != -1)
        {
    		throwException(CLS, methodName, 
    				HttpURLConnection.HTTP_BAD_REQUEST,
    				CFReason.UNKNOWN_OBJTYPE);        	
        }
        
        try
        {
        	// Existence is checked before reading, so a missing object answers 404 rather than an
        	// empty list.
        	boolean found = AnnotationDAO.validateBusinessObject(oType, objectId);
        	
        	if(!found)
            {
    			throwException(CLS, methodName, 
    					HttpURLConnection.HTTP_NOT_FOUND,
    					CFReason.OBJECT_NOT_FOUND, 
    					new Object[] {type, String.valueOf(objectId)});
            }
        	annotations = AnnotationDAO.getAll(oType, objectId);
        	// A found object without annotations is answered with an empty Annotations document,
        	// not 404.
        	if(annotations == null)
        		annotations = new Annotations();
        	if(_logger.isLoggable(Level.FINER))
        		_logger.fine("FactStore.getAnnotations(), after called AnnotationDAO.getAll(objectType, objectId). annotations = " + annotations);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }

    	result = marshal(RestUtil.getResponseMediaType(httpHeaders), annotations);
    	_logger.exiting(CLS, methodName, result);
        return result;
    }

	/**
	 * Get a Document referenced by the given key.
	 * 
	 * @param id
	 *            the integer key of the Document.
	 * @return the Response containing the retrieved Document or an appropriate
	 *         exception.
	 * @throws Exception
	 * @throws javax.xml.bind.MarshalException
	 * @throws javax.xml.bind.JAXBException
	 */
	@GET
	@Path("/documentref/{id}")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@OutputClass(value = "DocumentRef", list = true)
	public Response getDocumentRef(@PathParam("id") Long id)
			throws Exception, MarshalException, JAXBException {
		// The flag is summary, so false here selects the full document. The /core variant passes
		// true.
		return doGetDocumentRef(id, false /* full object */);
	}

	/**
	 * Helper function that retrieves a Document with the given key. Depending
	 * on the summary parameter, the full or summary Document is retrieved.
	 * 
	 * @param id
	 *            the Document id.
	 * @param summary
	 *            a flag controlling whether the full or summary Document should
	 *            be retrieved.
	 * @return the Response containing the retrieved Document or an appropriate
	 *         exception.
	 * @throws Exception
	 * @throws javax.xml.bind.MarshalException
	 * @throws javax.xml.bind.JAXBException
	 * @see com.ibm.fci.dao.folios.DocumentDAO
	 */
	private Response doGetDocumentRef(Long id, boolean summary)
			throws Exception, MarshalException, JAXBException {

		final String methodName = "doGetDocumentRef";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { id, Boolean.valueOf(summary) });

		Response response = null;

		try {
			// documentDAO is one static instance shared by every request and thread.
			Document doc = documentDAO.get(id, null /* ifModifiedSince */, summary, null /* annotationContext */);
			if (doc != null) {
				MediaType mediaType = RestUtil.getResponseMediaType(httpHeaders);

				// marshal() can still throw a RestException, which is not caught below and leaves
				// the method.
				response = Response.ok(marshal(mediaType, doc)).type(mediaType).build();

			} else {
				response = exceptionResponse(CLS, methodName,
						HttpURLConnection.HTTP_NOT_FOUND,
						CFReason.OBJECT_NOT_FOUND, new Object[] { String.valueOf(id) });
			}
		} catch (DAOAuthorizationException e) {
			// Authorization failures answer 403 with the DAO's reason and arguments.
			response = exceptionResponse(CLS, methodName,
					HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
		} catch (DAOInputException e) {
			// An invalid-object reason from the DAO is treated as a missing document and answers
			// 404. Other input reasons answer 400.
			if (e.getReason() == CFReason.BASE_INVALID_OBJECT)
				response = exceptionResponse(CLS, methodName,
						HttpURLConnection.HTTP_NOT_FOUND, e.getReason(), e.getArgs());
			else
				response = exceptionResponse(CLS, methodName,
						HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, response);
		return response;
	}

	/**
	 * Get the summary form of a Document referenced by the given key.
	 * Returns a JSON string containing a Document object.
	 * 
	 * @param id
	 *            the integer key of the Document.
	 * @return the Response containing the retrieved Document or an appropriate
	 *         exception.
	 * @throws Exception
	 * @throws javax.xml.bind.MarshalException
	 * @throws javax.xml.bind.JAXBException
	 */
	@GET
	@Path("/documentref/{id}/core")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "DocumentRef", list = true)
	public Response getDocumentRefCore(@PathParam("id") Long id) throws Exception, MarshalException, JAXBException {
		return doGetDocumentRef(id, true /* summary object */);
	}

	/**
	 * Retrieve a Transaction given the transaction identifier.
	 * 
	 * @param id
	 *            Transaction ID
	 * @return byte stream representing the Transaction object
	 */
	@GET
	@Path("/transaction/{id}")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@OutputClass(value = "Transaction", list = true)
	public String getTransaction(@PathParam("id") Long transactionId) throws Exception, MarshalException, JAXBException {
		String methodName = "getTransaction";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { transactionId });
		String result = null;
		Transaction transaction = null;

		try {
			// true asks for the full transaction. /transaction/{id}/core passes false and answers
			// in JSON only.
			transaction = TransactionDAO.get(getRequestULocale(), transactionId, true);
		} catch (DAOAuthorizationException e) {
			throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			// Any error indicated by DAO is only logged as error
			throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}

		if (transaction != null) {
			result = marshal(RestUtil.getResponseMediaType(httpHeaders), transaction);
		} else {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, new Object[] { String.valueOf(transactionId) });
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
     
    /**
     * Retrieve a Transaction given the transaction identifier.
     * 
     * @param id Transaction ID
     * @return byte stream representing the Transaction object
     */
    @GET
    @Path("/transaction/{id}/core")
    @Produces(MediaType.APPLICATION_JSON)
    @OutputClass(value="Transaction", list = true)
    public String getTransactionCore(@PathParam("id") Long transactionId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getTransactionCore";
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {transactionId});
    	String result = null;
        Transaction transaction = null;
        
        try
        {
        	transaction = TransactionDAO.get(getRequestULocale(), transactionId, false);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(transaction != null)
        {
        	result = RestUtil.toJson(sec, httpHeaders, transaction);
        }
        else
        {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(transactionId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
    /**
     * Retrieve a Event given the Event identifier.
     * 
     * @param id Event ID
     * @return byte stream representing the Event object
     */
    @GET
    @Path("/event/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @OutputClass(value="Event", list = true)
    public String getEvent(@PathParam("id") Long eventId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getEvent";
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {eventId});
    	String result = null;
        Event eventPojo = null;
        
        try
        {
        	eventPojo = EventDAO.get(getRequestULocale(), eventId, true);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(eventPojo != null)
        {
        	result = marshal(RestUtil.getResponseMediaType(httpHeaders), eventPojo);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(eventId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
    /**
     * Retrieve a Event given the Event identifier.
     * 
     * @param id Event ID
     * @return byte stream representing the Event object
     */
    @GET
    @Path("/event/{id}/core")
    @Produces(MediaType.APPLICATION_JSON)
    @OutputClass(value="Event", list = true)
    public String getEventCore(@PathParam("id") Long eventId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getEventCore";
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {eventId});
    	String result = null;
        Event eventPojo = null;
        
        try
        {
        	eventPojo = EventDAO.get(getRequestULocale(), eventId, false);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(eventPojo != null)
        {
        	result = RestUtil.toJson(sec, httpHeaders, eventPojo);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(eventId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
    /**
     * Retrieve a PhysicalObject given the object identifier.
     * 
     * @param id PhysicalObject ID
     * @return byte stream representing the PhysicalObject object
     */
    @GET
    @Path("/physical_object/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @OutputClass(value="PhysicalObject", list = true)
    public String getPhysicalObject(@PathParam("id") Long objectId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getPhysicalObject";
    	if(_logger.isLoggable(Level.FINER))
    		_logger.entering(CLS, methodName, new Object[] {objectId});
    	String result = null;
        PhysicalObject objectPojo = null;
        
        try
        {
        	objectPojo = PhysicalObjectDAO.get(getRequestULocale(), objectId, true);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(objectPojo != null)
        {
        	result = marshal(RestUtil.getResponseMediaType(httpHeaders), objectPojo);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(objectId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
    /**
     * Retrieve a PhysicalObject given the object identifier.
     * 
     * @param id PhysicalObject ID
     * @return byte stream representing the PhysicalObject object
     */
    @GET
    @Path("/physical_object/{id}/core")
    @Produces(MediaType.APPLICATION_JSON)
    @OutputClass(value="PhysicalObject", list = true)
    public String getPhysicalObjectCore(@PathParam("id") Long objectId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getPhysicalObjectCore";
    	_logger.entering(CLS, methodName, new Object[] {objectId});
    	String result = null;
        PhysicalObject objectPojo = null;
        
        try
        {
        	objectPojo = PhysicalObjectDAO.get(getRequestULocale(), objectId, false);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(objectPojo != null)
        {
        	result = RestUtil.toJson(sec, httpHeaders, objectPojo);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(objectId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
    /**
     * Retrieve a group given the group identifier.
     * 
     * @param id Group ID
     * @return byte stream representing the Group object
     */
    @GET
    @Path("/group/{id}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @OutputClass(value="Group", list = true)
    public String getGroup(@PathParam("id") Long groupId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getGroup";
    	_logger.entering(CLS, methodName, new Object[] {groupId});
    	String result = null;
        Group groupPojo = null;
        
        try
        {
        	groupPojo = GroupDAO.get(getRequestULocale(), groupId, true);
        	if (_logger.isLoggable(Level.FINER))
        		_logger.fine("FactStore.getGroup(), after called GroupDAO.getGroupById(groupId, true), groupPojo = " + groupPojo);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(groupPojo != null)
        {
	        result = marshal(RestUtil.getResponseMediaType(httpHeaders), groupPojo);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(groupId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
    /**
     * Retrieve a group given the group identifier.
     * 
     * @param id Group ID
     * @return byte stream representing the Group object
     */
    @GET
    @Path("/group/{id}/core")
    @Produces(MediaType.APPLICATION_JSON)
    @OutputClass(value="Group", list = true)
    public String getGroupCore(@PathParam("id") Long groupId) 
        throws Exception, MarshalException, JAXBException
    {
    	String methodName = "getGroupCore";
    	_logger.entering(CLS, methodName, new Object[] {groupId});
    	String result = null;
        Group groupPojo = null;
        
        try
        {
        	groupPojo = GroupDAO.get(getRequestULocale(), groupId, false);
        }
        catch(DAOAuthorizationException e)
        {
        	throwException(CLS, methodName, HttpURLConnection.HTTP_FORBIDDEN, e.getReason(), e.getArgs());
        }
        catch(DAOException e)
        {
        	// Any error indicated by DAO is only logged as error
        	throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        if(groupPojo != null)
        {
        	result = RestUtil.toJson(sec, httpHeaders, groupPojo);
        }
        else
        {
			throwException(CLS, methodName, 
					HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.OBJECT_NOT_FOUND, 
					new Object[] {String.valueOf(groupId)});        	
        }
    	_logger.exiting(CLS, methodName, result);
        return result;
    }
    
	/**
	 * Update or Create a Party from data provided in the PUT request.
	 * 
	 * @param data
	 *            the form data containing a data value that is an XML or JSON
	 *            representation of a Party object. The elements must be
	 *            complete and correct.
	 * @return the Response containing the created Party or an appropriate
	 *         exception.
	 * @see com.ibm.fci.dao.party.pojo.Party
	 */
	@PUT
	@Path("/party")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response putParty(String data) {

		final String methodName = "putParty";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { data });

		// convert to Party object
		Party party = unmarshal(RestUtil.getInputMediaType(httpHeaders), data, Party.class);

		// The body is parsed before this try, so a body that does not parse leaves with the 400
		// from unmarshal and is not caught below. The Content-Language header supplies the locale.
		// The object returned by insertOrUpdate replaces the parsed one, so the response shows
		// what the DAO returned rather than what was sent.
		try {
			// creates or updates the Party
			party = PartyDAO.insertOrUpdate(RestUtil.getContentLanguage(httpHeaders), party);
		} 
		catch (final DAOAuthorizationException e) {
			// Authorization failures answer 403 and input failures 400, both keeping the DAO's
			// reason and arguments. Other DAO failures and any other exception answer a bare 500.
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_FORBIDDEN, e.getReason(),
					e.getArgs());
		} 
		catch (final DAOInputException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
					e.getArgs());
		} 
		catch (final DAOException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (Exception e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}

		// get the Response content based on the desired mediaType from the request headers
		final String result = marshal(RestUtil.getResponseMediaType(httpHeaders), party);
		_logger.exiting(CLS, methodName, result);

		return Response.ok(result).build();
	}


    /**
     * Update or Create an Account from data provided in the PUT request.
     * 
     * @param data the form data containing a data value that is
     *   an XML or JSON representation of a Account object.
     *   The elements must be complete and correct.
     * @return the Response containing the created Account or an 
     *         appropriate exception.
     * @see com.ibm.fci.dao.account.pojo.Account
     */
    @PUT
    @Path("/account")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putAccount(String data)
    {
        final String methodName = "putAccount";
        
        if(_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName, new Object[]{data});

        // convert to an Account object 
        Account account = unmarshal(RestUtil.getInputMediaType(httpHeaders),
										data, Account.class);

        // Same order as putParty: parse outside the try, then answer with the Account that
        // insertOrUpdate returned.
        try
        {
        	// creates or updates the Account
        	account = AccountDAO.insertOrUpdate(RestUtil.getContentLanguage(httpHeaders), account);
        }
        catch(final DAOAuthorizationException e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_FORBIDDEN, e.getReason(),
                    e.getArgs());
        }
        catch(final DAOInputException e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
                    e.getArgs());
        }
        catch(final DAOException e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    CFReason.INTERNAL_SERVER_ERROR);
        }
        catch(Exception e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    CFReason.INTERNAL_SERVER_ERROR);
        }

    	// get the Response content based on the desired mediaType from the request headers
        final String result = marshal(RestUtil.getResponseMediaType(httpHeaders), account);
        _logger.exiting(CLS, methodName, result);

        return Response.ok(result).build();
    }
    
	/**
	 * Update or Create a Transaction from data provided in the PUT request.
	 * 
	 * @param data
	 *            the form data containing a data value that is an XML or JSON
	 *            representation of a Transaction object. The elements must be
	 *            complete and correct.
	 * @return the Response containing the created Transaction or an appropriate
	 *         exception.
	 * @see com.ibm.fci.dao.transaction.pojo.Transaction
	 */
	@PUT
	@Path("/transaction")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response putTransaction(String data) {

		final String methodName = "putTransaction";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { data });

		// convert to Transaction object
		Transaction transaction = unmarshal(RestUtil.getInputMediaType(httpHeaders), data, Transaction.class);

		// Same order as putParty: parse outside the try, then answer with the Transaction that
		// insertOrUpdate returned.
		try {
			// creates or updates the Transaction
			transaction = TransactionDAO.insertOrUpdate(RestUtil.getContentLanguage(httpHeaders), transaction);
		} 
		catch (final DAOAuthorizationException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_FORBIDDEN, e.getReason(),
					e.getArgs());
		} 
		catch (final DAOInputException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
					e.getArgs());
		} 
		catch (final DAOException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (Exception e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}

		// get the Response content based on the desired mediaType from the request headers
		final String result = marshal(RestUtil.getResponseMediaType(httpHeaders), transaction);
		_logger.exiting(CLS, methodName, result);

		return Response.ok(result).build();
	}

	/**
	 * Update or Create an Event from data provided in the PUT request.
	 * 
	 * @param data
	 *            the form data containing a data value that is an XML or JSON
	 *            representation of an Event object. The elements must be
	 *            complete and correct.
	 * @return the Response containing the created Event or an appropriate
	 *         exception.
	 * @see com.ibm.fci.dao.event.pojo.Event
	 */
	@PUT
	@Path("/event")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response putEvent(String data) {

		final String methodName = "putEvent";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { data });

		// convert to Event object
		Event event = unmarshal(RestUtil.getInputMediaType(httpHeaders), data, Event.class);

		// Same order as putParty. The input clause comes first here, but the status each reason
		// gets is the same.
		try {
			// creates or updates the Event
			event = EventDAO.insertOrUpdate(RestUtil.getContentLanguage(httpHeaders), event);
		} 
		catch (final DAOInputException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
					e.getArgs());
		}
		catch (final DAOAuthorizationException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_FORBIDDEN, e.getReason(),
					e.getArgs());
		} 
		catch (final DAOException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (Exception e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}

		// get the Response content based on the desired mediaType from the request headers
		final String result = marshal(RestUtil.getResponseMediaType(httpHeaders), event);
		_logger.exiting(CLS, methodName, result);

		return Response.ok(result).build();
	}
	
	/**
	 * Update or Create a Physical Object from data provided in the PUT request.
	 * 
	 * @param data the form data containing a data value that is
	 *   an XML or JSON representation of a PhysicalObject object. 
	 *   The elements must be complete and correct.
	 * @return the Response containing the created PhysicalObject or an 
	 *         appropriate exception.
	 * @see com.ibm.fci.dao.object.pojo.PhysicalObject
	 */
	@PUT
	@Path("/physical_object")
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response putPhysicalObject(String data)
	{
	    final String methodName = "putPhysicalObject";
	    
	    if(_logger.isLoggable(Level.FINER))
	        _logger.entering(CLS, methodName, new Object[]{data});

	    // convert to Physical object 
	    PhysicalObject physicalObj = unmarshal(RestUtil.getInputMediaType(httpHeaders), data, PhysicalObject.class);

	    // Same order as putParty: parse outside the try, then answer with the PhysicalObject that
	    // insertOrUpdate returned.
	    try
	    {
	    	// creates or updates the Physical Object
	    	physicalObj = PhysicalObjectDAO.insertOrUpdate(RestUtil.getContentLanguage(httpHeaders), physicalObj);
	    }
	    catch(final DAOAuthorizationException e)
	    {
	        throwException(CLS, methodName,
	                HttpURLConnection.HTTP_FORBIDDEN, e.getReason(),
	                e.getArgs());
	    }
	    catch(final DAOInputException e)
	    {
	        throwException(CLS, methodName,
	                HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
	                e.getArgs());
	    }
	    catch(final DAOException e)
	    {
	        throwException(CLS, methodName,
	                HttpURLConnection.HTTP_INTERNAL_ERROR,
	                CFReason.INTERNAL_SERVER_ERROR);
	    }
        catch(Exception e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    CFReason.INTERNAL_SERVER_ERROR);
        }

	    // get the Response content based on the desired mediaType from the request headers
	    final String result = marshal(RestUtil.getResponseMediaType(httpHeaders), physicalObj);
	    _logger.exiting(CLS, methodName, result);

	    return Response.ok(result).build();
	}

    /**
     * Update or Create a Group from data provided in the PUT request.
     * 
     * @param data the form data containing a data value that is
     *   an XML or JSON representation of a Group object.
     *   The elements must be complete and correct.
     * @return the Response containing the created Group or an 
     *         appropriate exception.
     * @see com.ibm.fci.dao.group.pojo.Group
     */
    @PUT
    @Path("/group")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putGroup(String data)
    {
        final String methodName = "putGroup";
        
        if(_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName, new Object[]{data});

        // convert to a Group object 
        Group group = unmarshal(RestUtil.getInputMediaType(httpHeaders),
										data, Group.class);

        // Same order as putParty: parse outside the try, then answer with the Group that
        // insertOrUpdate returned.
        try
        {
        	// creates or updates the Group
        	group = GroupDAO.insertOrUpdate(RestUtil.getContentLanguage(httpHeaders), group);
        }
        catch(final DAOAuthorizationException e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_FORBIDDEN, e.getReason(),
                    e.getArgs());
        }
        catch(final DAOInputException e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
                    e.getArgs());
        }
        catch(final DAOException e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    CFReason.INTERNAL_SERVER_ERROR);
        }
        catch(Exception e)
        {
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    CFReason.INTERNAL_SERVER_ERROR);
        }

    	// get the Response content based on the desired mediaType from the request headers
        final String result = marshal(RestUtil.getResponseMediaType(httpHeaders), group);
        _logger.exiting(CLS, methodName, result);

        return Response.ok(result).build();
    }
    
	/**
	 * Create an Annotations from data provided in the POST request.
	 * 
	 * @param data
	 *            the form data containing a data value that is an XML or JSON
	 *            representation of an Annotations object. The elements must be
	 *            complete and correct.
	 * @param type
	 * @param objectId
	 * @return the serialized Annotations
	 * @see com.ibm.fci.dao.common.pojo.Annotations
	 */
	@POST
	@Path("/{type}/{objectId}/annotation")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public String postAnnotation(String data, @PathParam("type") String type,
			@PathParam("objectId") Long objectId) {
		// Log entries and errors from this method carry the name putAnnotation.
		final String methodName = "putAnnotation";

		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { data, type,
					objectId });
		}

		ObjectType oType = null;
		try {
			oType = ObjectType.fromValue(type);
		} catch (IllegalArgumentException e) {
			// type does not exist
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.UNKNOWN_OBJTYPE);
		}

		// A name that fromValue accepted is still refused when it contains "TYPE" in any letter
		// case, with the same reason as an unknown name.
		if (type.toUpperCase().indexOf("TYPE") != -1) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.UNKNOWN_OBJTYPE);
		}

		// Parsed after the type checks but before the existence check. For a missing object, a
		// malformed body therefore answers 400 rather than 404.
		final Annotations annotations = unmarshal(
				RestUtil.getInputMediaType(httpHeaders), data,
				Annotations.class);

		// validate the Business object
		try {
			boolean found = AnnotationDAO.validateBusinessObject(oType,
					objectId);

			if (!found) {
				throwException(CLS, methodName,
						HttpURLConnection.HTTP_NOT_FOUND,
						CFReason.OBJECT_NOT_FOUND, new Object[] { type,
								String.valueOf(objectId) });

			}
		} catch (DAOInputException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
					e.getArgs());
		} catch (DAOException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}

		// Runs only once the object is known to exist. The response marshals the same Annotations
		// instance that was passed to insert, not a fresh read.
		try {
			// insert the selected annotation for the respective business
			// object
			AnnotationDAO.insert(annotations, oType, objectId);
		} catch (final DAOInputException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
					e.getArgs());
		} catch (final DAOException e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}

		// get the Response content based on the desired mediaType from the
		// request headers
		final String result = marshal(
				RestUtil.getResponseMediaType(httpHeaders), annotations);
		_logger.exiting(CLS, methodName, result);

		return result;
	}

	/**
	 * Create a Document from data provided in the PUT request.
	 * 
	 * @param data
	 *            the form data containing a data value that is an XML or JSON
	 *            representation of a Document object.
	 * @return the Response containing the created Document or an appropriate
	 *         exception.
	 * @see com.ibm.fci.dao.folio.pojo.Document
	 * @see com.ibm.fci.dao.folios.DocumentDAO#create
	 */
	@PUT
	@Path("/documentref")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response putDocumentRef(String data) {

		final String methodName = "putDocumentRef";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { data });

		Response response = null;

		// Everything, parsing included, is inside this try, so every failure comes back as a
		// returned Response rather than a thrown one.
		try {
			// convert to Document object
			Document doc = unmarshal(RestUtil.getInputMediaType(httpHeaders), data, Document.class);

			// creates the Document
			Long id = documentDAO.create(doc, null);
			
			// reads the document back
			doc = documentDAO.get(id, null, false, null);

			// The document is read back by the id that create returned, with summary false. The
			// response therefore carries the full stored document, not the request body.
			MediaType mediaType = RestUtil.getResponseMediaType(httpHeaders);

			response = Response.ok(marshal(mediaType, doc)).type(mediaType).build();

		} catch (final DAOInputException e) {
			response = exceptionResponse(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(),
					e.getArgs());
		} catch (final DAOException e) {
			response = exceptionResponse(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		} catch(RestException e) {
			// A RestException from unmarshal or marshal is unwrapped to its own response. This
			// clause must stay ahead of catch(Exception), which would otherwise turn a 400 parse
			// error into a 500.
			response = e.getResponse();
		} catch (Exception e) {
			response = exceptionResponse(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, response);

		return response;
	}
    
	/**
	 * Determines whether two objects match.
	 * 
	 * @param objectId1 ID of the first object
	 * @param objectId2 ID of the second object
	 * @param objectType stereotype of the objects
	 * @param updateResolvedEntities whether resolved entities are updated
	 * @return the Response containing the match results
	 * @see com.ibm.fci.dao.match.pojo.MatchResultsPOJO
	 */
	@GET
	@Path("/match")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response isMatch(@QueryParam("objectId1") Long objectId1, @QueryParam("objectId2") Long objectId2,
			@QueryParam("objectStereotype") String objectType,
			@DefaultValue("false") @QueryParam("updateResolvedEntities") boolean updateResolvedEntities) {
		String methodName = "isMatch";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { objectId1, objectId2, objectType });
		MatchResultsPOJO mresult = null;
		try {
			// updateResolvedEntities is false when the query parameter is absent. A missing
			// objectId1 or objectId2 arrives as null and is passed on as is.
			mresult = MatchDAO.isMatch(objectId1, objectId2, objectType, updateResolvedEntities);
		} catch (DAOException e) {
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            // Any DAOException answers 400 with the DAO's reason and only its first argument, so
            // the exception must carry at least one argument.
            throwException(CLS, methodName,
                    HttpURLConnection.HTTP_BAD_REQUEST, e.getReason()
                    , new Object[] { e.getArgs()[0] });
		} catch(Exception e)
		{
            CFReason.INTERNAL_SERVER_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
    		// Any other exception answers 400 with JSON_ERROR and its message.
    		throwException(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.JSON_ERROR,
                    new Object[] { e.getLocalizedMessage() });
		}

		// The result is always JSON, whatever response type was asked for.
		return Response.ok(RestUtil.toJson(sec, httpHeaders, mresult)).build();
	}
    
	/**
	 * Screens the given values against the fact store.
	 * 
	 * @param context screening context
	 * @param values values to screen
	 * @param objectType object type to screen against
	 * @param fieldName field name to screen against
	 * @param style match style
	 * @param number maximum number of results
	 * @param offset offset of the first result
	 * @return the Response containing the screening results
	 * @throws Throwable
	 */
    @GET
    @Path("/screen")
    @Produces(MediaType.APPLICATION_JSON)
    public Response screen(@DefaultValue("") @QueryParam("context") String context,
    						@DefaultValue("") @QueryParam("values") String values,
    						@DefaultValue("") @QueryParam("objectType") String objectType,
    						@DefaultValue("") @QueryParam("fieldName") String fieldName,
    						@DefaultValue("SMART_MATCH") @QueryParam("style") String style,
    						@DefaultValue("20") @QueryParam("number") Long number,
    						@DefaultValue("0") @QueryParam("offset") Long offset) throws Throwable 
    {
    	String methodName = "screen";
		// values is never null here because of @DefaultValue, so values.toString() cannot throw.
		if(_logger.isLoggable(Level.FINER)) 		
			_logger.entering(CLS, methodName, new Object[] {context, values.toString(), objectType, fieldName, style, offset, number});
		Response response = null;
		
		try {
			// Defaults when parameters are absent: 20 results from offset 0 in SMART_MATCH style,
			// with empty strings for context, values, objectType and fieldName. A number or offset
			// that is not a valid long is refused by the framework before this method runs.
			EntitySearchResponse esResponse = EntitySearchController.screen(
												values, style, offset, number,
												context, fieldName, objectType,
												documentDAO, role, getRequestULocale());
			response = Response.ok(RestUtil.toJson(sec, httpHeaders, esResponse)).build();
		} catch (MetadataCacheException e) {
			// Unlike search(), failures here are returned as built responses rather than thrown.
			// Metadata cache failures and NumberFormatException answer 500, the latter with no
			// reason. DAO failures keep their reason. Any remaining CFException answers 400
			// LOGOBJ_INVALID_PARAM.
			response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.UNKNOWN_ERROR, new Object[0]);
		} catch (DAOException e1) {
			e1.getReason().log(e1.getArgs(), e1, _logger, CLS, methodName);
			response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, e1.getReason(), e1.getArgs());
		} catch(NumberFormatException e)
		{
			response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, null);
		} catch (DAOInputException e1) {
			e1.getReason().log(e1.getArgs(), e1, _logger, CLS, methodName);
			response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, e1.getReason(), e1.getArgs());
		} catch (CFException e) {
			response = exceptionResponse(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.LOGOBJ_INVALID_PARAM);
		}
		// Every listed clause sets response, so getStatus() sees a built response. Exceptions not
		// listed leave through throws Throwable before this line.
		_logger.exiting(CLS, methodName, response.getStatus());
		return response;
  
    }
    
    /**
     * Performs a factstore search
     * 
     * @param entitySearch EntitySearchRequest
     * @return EntitySearchResponse containing the reuslts
	 * @see com.ibm.fci.dao.entitysearch.pojo.EntitySearchRequest
     */
    private EntitySearchResponse search(EntitySearchRequest entitySearch) 
    {
    	// The error mapping matches screen(), except that failures are thrown as REST errors for
    	// entitySearch to pass on.
    	String methodName = "search";
    	EntitySearchResponse response = new EntitySearchResponse();
		try
		{			
			response = EntitySearchController.search(entitySearch, 
													documentDAO,
													role,
													getRequestULocale());
		} 
		catch(MetadataCacheException e)
		{
			throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.UNKNOWN_ERROR, new Object[0]);
		}
		catch(DAOException e1)
		{
			e1.getReason().log(e1.getArgs(), e1, _logger, CLS, methodName);
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR, e1.getReason(),
					e1.getArgs());										
		}
		catch(NumberFormatException e)
		{
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_INTERNAL_ERROR, null);
		}
		catch(DAOInputException e1)
		{
			e1.getReason().log(e1.getArgs(), e1, _logger, CLS, methodName);
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST,
					e1.getReason(), e1.getArgs());										
		}
		catch (CFException e) {
			// Built directly, not through throwException. It answers 400 LOGOBJ_INVALID_PARAM for
			// any CFException not matched above.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.LOGOBJ_INVALID_PARAM);
		}
		return response;
    }
    
    /**
     * Unmarshals XML or JSON data to an object of the given class, turning
     * parse errors into REST errors.
     * 
     * @param mediaType media type of the data
     * @param data serialized object
     * @param clazz class of the object
     * @return the unmarshalled object
     */
	private<T> T unmarshal(MediaType mediaType, String data, Class<T> clazz) 
    	throws RestException
    {
    	String methodName = "unmarshal";
    	T result = null;
    	// The caller decides the input format: the request Content-Type for PUT and POST bodies,
    	// fixed JSON for the search endpoints. Any other type answers 400 UNSUPPORTED_MEDIA_TYPE.
    	if(RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, mediaType))
        {
    		try
    		{
				result = CFXmlObject.unmarshal(data, clazz);
			} catch (JAXBException e) {
				// Builds the same cause-chain message as doGetObjectList, so XML errors read alike
				// for list and single-object bodies.
				StringBuilder sb = new StringBuilder(200);
				sb.append(e.getClass().getName()).append(": ");
				String s = e.getLocalizedMessage();
				if (!StringUtils.isBlank(s)) {
					sb.append(s);
				}
				Throwable chain = e.getLinkedException();
				while (chain != null) {
					if (sb.length() > 0) {
						sb.append(" ... ");
					}
					sb.append(chain.getClass().getName()).append(": ");
					sb.append(chain.getLocalizedMessage());
					if (chain instanceof JAXBException) {
						chain = ((JAXBException) chain).getLinkedException();
					}
					else if (chain instanceof SAXParseException) {
						chain = ((SAXParseException) chain).getException();
					}
					else {
						chain = chain.getCause();
					}
				}

				CFReason.XML_PARSING_ERROR.log(
						new Object[] {sb.toString()}, 
						e, 
						_logger, 
						CLS, "unmarshal");
				throwException(CLS, methodName,
						HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.XML_PARSING_ERROR,
						new Object[] { sb.toString() });
    		}
    		catch(Throwable e)
    		{
                CFReason.UNKNOWN_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
                        CFReason.INTERNAL_SERVER_ERROR);    			
    		}
        }
        else if(RestUtil.isEquivalent(MediaType.APPLICATION_JSON_TYPE, mediaType))
        {
        	// A fresh ObjectMapper with default settings is built on every call.
        	ObjectMapper mapper = new ObjectMapper();
        	try
        	{
				result = mapper.readValue(data, clazz);
			}
        	catch (JsonParseException e)
			{				
                // JsonParseException means bad JSON syntax, and JsonMappingException means valid
                // JSON that does not fit clazz. Both answer 400 with the parser's message.
                CFReason.JSON_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_BAD_REQUEST, 
                        CFReason.JSON_ERROR,
                        new Object[] { e.getLocalizedMessage() });    		
    		} 
        	catch (JsonMappingException e)
			{				
                CFReason.JSON_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_BAD_REQUEST, 
                        CFReason.JSON_ERROR,
                        new Object[] { e.getLocalizedMessage() });    		
    		}
    		catch(Throwable e)
    		{
                // Anything else thrown while parsing answers 500.
                CFReason.UNKNOWN_ERROR.log(
                		new Object[] {e.getLocalizedMessage()}, 
                		e, 
                		_logger, 
                		CLS, methodName);		            			                    			
        		throwException(CLS, methodName, 
                        HttpURLConnection.HTTP_INTERNAL_ERROR, 
                        CFReason.INTERNAL_SERVER_ERROR);    			
    		}
        }
        else
        {
        	throwException(CLS, methodName, 
        			HttpURLConnection.HTTP_BAD_REQUEST, 
        			CFReason.UNSUPPORTED_MEDIA_TYPE);
        }
    	return result;    	
    }

    /**
	 * Serializes a JAXB object to the media type requested by the JAX-RS
	 * framework
	 * 
	 * @param mediaType
	 * @param object
	 * @return String representing the serialized JAXB object
	 * @throws RestException
	 *             on error
	 */
	private String marshal(MediaType mediaType, Object object)
			throws RestException {
		String methodName = "marshal";

		// XML goes through CFXmlObject and JSON through RestUtil.toJson. Any other type answers
		// 400.
		if (RestUtil.isEquivalent(MediaType.APPLICATION_XML_TYPE, mediaType)) {
			try {
				return CFXmlObject.marshal(object);
			} catch (Throwable e) {
				// Error log the exception and location
				CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
				throwException(CLS, methodName,
						HttpURLConnection.HTTP_INTERNAL_ERROR,
						CFReason.INTERNAL_SERVER_ERROR);
				// The compiler needs a return statement on this path after throwException.
				return null;
			}
		} else if (RestUtil.isEquivalent(MediaType.APPLICATION_JSON_TYPE, mediaType)) {
			return RestUtil.toJson(sec, httpHeaders, object);
		} else {
			throwException(CLS, methodName,
					HttpURLConnection.HTTP_BAD_REQUEST,	CFReason.UNSUPPORTED_MEDIA_TYPE);
			return null;
		}
	}

	/**
     * Validates that the ObjectRefs in the list are of the right objecttype
     * and not blank
     * 
     * @param otype
     * @param refs
     * @throws RestException 
     */
    private void validateList(ObjectType otype, List<?> refs) 
        throws RestException
    {
    	String methodName = "validateList";
    	// Elements that are not ObjectRef are passed over without complaint.
    	for(Object obj : refs)
    	{
    		if (obj instanceof ObjectRef)
    		{
	    		ObjectRef ref = (ObjectRef)obj;
	    		// objectID is required. objectType is optional, but when present it must equal the
	    		// endpoint's type. For /party, a reference with only an objectID passes. A
	    		// reference with neither field fails with the argument
	    		// "[objectID=null,objectType=null]". The first bad reference ends the request with
	    		// 400 INVALID_REQUEST.
	    		if(ref.getObjectID() == null || (ref.getObjectType() != null && !otype.equals(ref.getObjectType())))
	    		{
	    			StringBuilder sb = new StringBuilder(200);
	    			sb.append("[objectID=").append(ref.getObjectID());
	    			sb.append(",objectType=").append(ref.getObjectType() != null ? ref.getObjectType().value() : null).append("]");
	    			throwException(CLS, methodName,
	    					HttpURLConnection.HTTP_BAD_REQUEST,
	    					CFReason.INVALID_REQUEST, new String[] { sb.toString() });
    			}
    		}
    	}
    }
}
