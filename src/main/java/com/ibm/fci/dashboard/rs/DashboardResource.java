package com.ibm.fci.dashboard.rs;

import com.ibm.fci.dashboard.AFDashboardResourceBO;
import com.ibm.fci.dashboard.BDDashboardAssessmentByFlowBO;
import com.ibm.fci.dashboard.BDDashboardResourceBO;
import com.ibm.fci.dashboard.CaseGenResourceBO;
import com.ibm.fci.dashboard.DashboardResourceJdbcUtils;
import com.ibm.fci.dashboard.DeploymentBO;
import com.ibm.fci.dashboard.FlowDetailDataBO;
import com.ibm.fci.dashboard.FraudAssessmentMetaDataBO;
import com.ibm.fci.dashboard.InvFeedbackResourceBO;
import com.ibm.fci.dashboard.SystemTypeBO;
import com.ibm.fci.logger.I18nLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.RestResource;

import io.swagger.annotations.Api;

import java.net.HttpURLConnection;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Api (hidden = true)
@Path("/flows")
public class DashboardResource extends RestResource {
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Financial Crimes Insight with Watson PID 5900-A0H\n\nNorthwind Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";
	
	private static final ISSLogger logger = I18nLogger.singleton();
	private DashboardResourceJdbcUtils dashboardDS = null;

	public DashboardResource() {
		super();
		// Every instance gets the same data-access object from the singleton, so calls from
		// parallel requests all go through that one object.
		dashboardDS = DashboardResourceJdbcUtils.singleton();
	}

	/**
	 * Performs a GET operation for the resource Dashboard returned for specific StartTime and EndTime.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * @param startDate The start of the time range.
	 * @param endDate The end of the time range.
	 * 
	 * @return An AFDashboardResourceBO entity. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Produces("application/json")
	public Response get(@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage,
	        @QueryParam("startDate") long startDate,
	        @QueryParam("endDate") long endDate)
	{
		// Primitive long query parameters become 0 when absent, so a request without startDate or
		// endDate queries a range that starts or ends at 0. The runtime rejects a value that
		// cannot be parsed as a long before this method runs, so the catch below never sees that
		// case.
		final String methodName = "get";  //$NON-NLS-1$
		// Read once so that every trace guard in this call agrees, and so the string concatenation
		// is skipped when tracing is off.
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "startDate=" + Long.toString(startDate));
				logger.trace(this, methodName, "endDate=" + Long.toString(endDate));
			}

			AFDashboardResourceBO rslt = null; 
			// Both bounds are passed through as given. An endDate earlier than startDate is not
			// rejected here.
			rslt = dashboardDS.getForStartEndDate(startDate, endDate);
			// The body is serialized to a String here rather than by an entity provider. That way,
			// serialization errors land in the catch below and the trace can log the exact text
			// sent.
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				// Logs the entire serialized body, not just its status or size.
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			// Any failure, whether from data access or serialization, becomes a 500. The finally
			// block still runs after this return.
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			// Runs after either return, so every traceEntry is paired with a traceExit.
			logger.traceExit(this, methodName);
		}	        

	}
	
	/**
	 * Performs a GET operation for the resource systemtype.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * 
	 * @return A list of SystemTypeBO entities. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Path("/systemtype")
	@Produces("application/json")
	public Response getSystemType(@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage) {
		// Takes no query parameters, so nothing is validated. Only data access or serialization
		// can fail, and either failure yields a 500.
		final String methodName = "getSystemType";  //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			List<SystemTypeBO>rslt = null; 
			rslt = dashboardDS.getSystemTypeData();
			
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			logger.traceExit(this, methodName);
		}	        
		
	}
	
	/**
	 * Performs a GET operation for the resource Deployment Data.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * 
	 * @return A list of DeploymentBO entities. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Path("/deploymentdata")
	@Produces("application/json")
	public Response getDeploymentData(@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage) {
		// Same shape as getSystemType. There is no input to check, so the only error path is the
		// 500 from the catch.
		final String methodName = "getDeploymentData";  //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			List<DeploymentBO> rslt = null; 
			rslt = dashboardDS.getDeploymentData();
			
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			logger.traceExit(this, methodName);
		}	        
		
	}
	
	/**
	 * Performs a GET operation for the resource Fraud Assessment Meta Data.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * 
	 * @return List<FraudAssessmentMetaDataBO> entity. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Path("/fraudmetadata")
	@Produces("application/json")
	public Response getFraudAssessmentMetaData(@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage) {
		// Same shape as getSystemType. The result comes straight from the data-access object, with
		// no filtering here.
		final String methodName = "getFraudAssessmentMetaData";  //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			List<FraudAssessmentMetaDataBO> rslt = null; 
			rslt = dashboardDS.getFraudAssessmentData();
			
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			logger.traceExit(this, methodName);
		}	        
		
	}
	
	/**
	 * Performs a GET operation for the resource Dashboard returned for specific ElementId, StartTime and EndTime.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * @param elementId -- Element ID to get the details for
	 * @param startDate The start of the time range.
	 * @param endDate The end of the time range.
	 * 
	 * @return A list of FlowDetailDataBO entities. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Path("/flowdetaildata")
	@Produces("application/json")
	public Response getFlowDetails(@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage,
	        @QueryParam("elementId") int elementId,
	        @QueryParam("startDate") long startDate,
	        @QueryParam("endDate") long endDate)
	{
		// elementId is a primitive int, so an absent parameter reaches the data layer as 0. Absent
		// startDate and endDate likewise arrive as 0.
		final String methodName = "get";  //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "elementId=" + Integer.toString(elementId));
				logger.trace(this, methodName, "startDate=" + Long.toString(startDate));
				logger.trace(this, methodName, "endDate=" + Long.toString(endDate));
			}

			List<FlowDetailDataBO> rslt = null; 
			// elementId and the range are passed unchecked. Whether an unknown element yields an
			// empty list or an error is decided by the data layer.
			rslt = dashboardDS.getFlowDetailData(elementId, startDate, endDate);
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			logger.traceExit(this, methodName);
		}	        

	}
	
	/**
	 * Performs a GET operation for the resource Case Generation Data returned for specific StartTime and EndTime.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * @param startDate The start of the time range.
	 * @param endDate The end of the time range.
	 * 
	 * @return A list of CaseGenResourceBO entities. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Path("/casegendata")
	@Produces("application/json")
	public Response getCaseGenData(@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage,
	        @QueryParam("startDate") long startDate,
	        @QueryParam("endDate") long endDate)
	{
		// Absent startDate or endDate arrive as 0 because they are primitive longs. An unparsable
		// value is refused by the runtime before this method runs.
		final String methodName = "get";  //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "startDate=" + Long.toString(startDate));
				logger.trace(this, methodName, "endDate=" + Long.toString(endDate));
			}

			List<CaseGenResourceBO> rslt = null; 
			// The range is forwarded unchanged. Bound ordering and emptiness are left to the data
			// layer.
			rslt = dashboardDS.getCaseGenForStartEndDate(startDate, endDate);
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			logger.traceExit(this, methodName);
		}	        

	}
	
	
	/**
	 * Performs a GET operation for the resource Investigation Feedback Data returned for specific StartTime and EndTime.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * @param startDate The start of the time range.
	 * @param endDate The end of the time range.
	 * 
	 * @return A list of InvFeedbackResourceBO entities. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Path("/invfeedbackdata")
	@Produces("application/json")
	public Response getInvFeedbackData(@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage,
	        @QueryParam("startDate") long startDate,
	        @QueryParam("endDate") long endDate)
	{
		// Absent startDate or endDate arrive as 0 because they are primitive longs. An unparsable
		// value is refused by the runtime before this method runs.
		final String methodName = "get";  //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "startDate=" + Long.toString(startDate));
				logger.trace(this, methodName, "endDate=" + Long.toString(endDate));
			}

			List<InvFeedbackResourceBO> rslt = null; 
			// The range is forwarded unchanged. Any failure from the query surfaces as a 500
			// through the catch below.
			rslt = dashboardDS.getInvFeedbackForStartEndDate(startDate, endDate);
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			logger.traceExit(this, methodName);
		}	        

	}
	
	/**
	 * Performs a GET operation for the resource base data returned for a specific data source.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * @param datasource The data source to get the base data for.
	 * 
	 * @return A BDDashboardResourceBO entity. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Path("/basedata")
	@Produces("application/json")
	public Response getBaseData(@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage,
	        @QueryParam("datasource") String datasource)
	{
		// datasource is a String, so an absent parameter reaches the data layer as null rather
		// than being rejected here.
		final String methodName = "get";  //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, methodName, "datasource=" + datasource);
			}

			BDDashboardResourceBO rslt = null; 
			// The datasource value is passed as received. Any check on unknown names happens in
			// the data layer, and a failure there becomes a 500.
			rslt = dashboardDS.getBaseDataForDataSource(datasource);
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			logger.traceExit(this, methodName);
		}	        

	}
	
	/**
	 * Performs a GET operation for the resource base data assessment by flow.
	 * 
	 * @param sc The context of the security that called this operation of the REST service.
	 * @param acceptLanguage The name of the accepted language.
	 * 
	 * @return A BDDashboardAssessmentByFlowBO entity. (HTTP status code 200)
	 *         An error response. (HTTP status code 500)
	 */
	@GET
	@Path("/basedataAssessmentflow")
	@Produces("application/json")
	public Response getBaseDataAssessmentByFlow (@Context SecurityContext sc, 
	        @HeaderParam("Accept-Language") String acceptLanguage)
	{
		// Takes no query parameters. Accept-Language is only traced and does not change the result
		// here.
		final String methodName = "get";  //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		try {
			logger.traceEntry(this, methodName);

			if (isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
			}

			BDDashboardAssessmentByFlowBO rslt = null; 
			// Whatever this returns, including null, is serialized as is. There is no separate
			// not-found response.
			rslt = dashboardDS.getBaseDataAssessmentByFlow();
			response = Response.status(HttpURLConnection.HTTP_OK)
					.entity(jsonMapper.writeValueAsString(rslt))
					.cacheControl(noCache)
					.build();
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
			return response;

		}
		catch (Exception e) {
			return handleException(logger, methodName, e, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		finally {
			logger.traceExit(this, methodName);
		}	        

	}

}
