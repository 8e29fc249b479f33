/*
 * Serves read-only JSON lookups over GET for reference facts, fact sets, fact types and reference
 * dimensions, plus the logical objects they are attached to. Each endpoint logs entry, then wraps
 * one DAO call in an anonymous ReferenceFactHandler. That handler's execute turns a null DAO
 * result into a 404 NO_CONTENT, and run turns DAO and unexpected failures into 400 or 500.
 * Whatever run returns is wrapped in a 200 response after the exit log. Nothing is cached or
 * shared between requests apart from the constant class name.
 */
package com.ibm.fci.rest.referenceFact.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementLitePOJO;
import com.ibm.fci.dao.referenceFact.ReferenceDimensionDAO;
import com.ibm.fci.dao.referenceFact.ReferenceFactDAO;
import com.ibm.fci.dao.referenceFact.ReferenceFactTypeDAO;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceDimension;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFact;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;

/**
 * The Api annotation hides this resource from the generated API listing. Each GET path below is
 * relative to this resource's root path.
 */
@Api(hidden = true)
@Path("/")
public class ReferenceFactResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of ExampleCo\n\n" + "ExampleCo Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "ExampleCo Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright ExampleCo Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExampleCo Corp."
			+ "\n\n";
	/**
	 * Passed to the logger and to run so that log records and errors name this resource.
	 */
	private final static String CLS = ReferenceFactResource.class.getName();

	/**
	 * Get Reference Facts by ID
	 */
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceFact", list = true)
	public Response getReferenceFact(@PathParam("id") final Long referenceFactId) throws MarshalException, JAXBException, DAOException {
		// The same METHOD_NAME is captured by the anonymous handler and passed to run, so entry,
		// error and exit records share one name.
		final String METHOD_NAME = "getReferenceFact";
		_logger.entering(CLS, METHOD_NAME, new Object[] { String.valueOf(referenceFactId) });

		// run is given INVALID_REQUEST and the argument name referenceFactId. A DAOException
		// therefore becomes 400, while any other unexpected exception becomes 500 as
		// UNKNOWN_ERROR.
		ReferenceFact ret = new ReferenceFactHandler<ReferenceFact>() {
			@Override
			protected ReferenceFact execute() throws MarshalException, JAXBException, DAOException {
				// Unlike the set and type searches, which pass true, this lookup passes false to
				// the DAO.
				ReferenceFact refFact = ReferenceFactDAO.get(getRequestULocale(), referenceFactId, false);

				// A missing fact becomes 404 NO_CONTENT carrying the requested id as text. For
				// example, id 42 reports "42".
				if (refFact == null) {
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { String
							.valueOf(referenceFactId) });
				}

				return refFact;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "referenceFactId" });

		// Exit is logged only when run returned rather than threw. Its result, even null, is
		// wrapped in a 200 JSON response.
		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(ret).build();
	}

	/**
	 * Retrieve all of the Logical Objects tagged with 'Reference Fact'
	 */
	@GET
	@Path("/logicalObjects")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "MetadataElementLitePOJO", list = true)
	public Response getReferenceLogicalObjects() throws MarshalException, JAXBException, DAOException {
		final String METHOD_NAME = "getReferenceLogicalObjects";
		_logger.entering(CLS, METHOD_NAME, new Object[] {});

		// Run with INTERNAL_SERVER_ERROR and null args, so a DAOException takes run's 500 branch
		// rather than the 400 one.
		Collection<MetadataElementLitePOJO> metadataElements = new ReferenceFactHandler<Collection<MetadataElementLitePOJO>>() {
			@Override
			protected Collection<MetadataElementLitePOJO> execute() throws MarshalException, JAXBException, DAOException {
				// No locale is passed here, unlike every other lookup in this resource.
				Collection<MetadataElementLitePOJO> metadataElements = MetadataElementDAO.getMetadataElementsByReferenceFacts();

				// Only null maps to 404, here with an empty argument array. An empty collection is
				// not null and returns 200 with [].
				if (metadataElements == null) {
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] {});
				}

				return metadataElements;
			}
		}.run(CLS, METHOD_NAME, CFReason.INTERNAL_SERVER_ERROR, null);

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(metadataElements).build();
	}

	/**
	 * Retrieve all of the Reference Fact sets by logical objectId
	 */
	@GET
	@Path("/sets")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "GenericTypePOJO", list = true)
	public Response getReferenceFactSets(@QueryParam("logicalObjectId") final Long logicalObjectId) throws MarshalException, JAXBException,
			DAOException {
		final String METHOD_NAME = "getReferenceFactSets";
		_logger.entering(CLS, METHOD_NAME, new Object[] { String.valueOf(logicalObjectId) });

		// Run with INVALID_REQUEST and the name logicalObjectId, so DAO failures become 400.
		List<GenericTypePOJO> factSets = new ReferenceFactHandler<List<GenericTypePOJO>>() {
			@Override
			protected List<GenericTypePOJO> execute() throws MarshalException, JAXBException, DAOException {
				// logicalObjectId is an optional query parameter and is null when omitted. It is
				// passed to the DAO as is, and what null selects is decided there.
				List<GenericTypePOJO> sets = ReferenceFactTypeDAO.getSetsByFactMetadataElement(getRequestULocale(), logicalObjectId);

				// The 404 echoes the id as text. For example, ?logicalObjectId=7 reports "7", and
				// an omitted parameter reports "null".
				if (sets == null) {
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { String
							.valueOf(logicalObjectId) });
				}

				return sets;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "logicalObjectId" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(factSets).build();
	}

	/**
	 * Retrieve all of the Reference Fact types by logical objectId
	 */
	@GET
	@Path("/types")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "GenericTypePOJO", list = true)
	public Response getReferenceFactTypes(@QueryParam("logicalObjectId") final Long logicalObjectId) throws MarshalException, JAXBException,
			DAOException {
		final String METHOD_NAME = "getReferenceFactTypes";
		_logger.entering(CLS, METHOD_NAME, new Object[] { String.valueOf(logicalObjectId) });

		// Same flow as getReferenceFactSets: the same parameter, reason and error mapping. Only
		// the DAO method differs.
		List<GenericTypePOJO> factTypes = new ReferenceFactHandler<List<GenericTypePOJO>>() {
			@Override
			protected List<GenericTypePOJO> execute() throws MarshalException, JAXBException, DAOException {
				List<GenericTypePOJO> types = ReferenceFactTypeDAO.getTypesByFactMetadataElement(getRequestULocale(), logicalObjectId);

				if (types == null) {
					// A null list gives 404 with the id as text. An empty list returns 200 with
					// [].
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { String
							.valueOf(logicalObjectId) });
				}

				return types;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "logicalObjectId" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(factTypes).build();
	}

	/**
	 * Searches for reference facts by their set stereotype, including the
	 * embedded dimensions.
	 */
	@GET
	@Path("/set")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceFact", list = true)
	public Response getReferenceFactsBySet(@QueryParam("stereotype") final String setStereotype) throws MarshalException, JAXBException,
			DAOException {
		final String METHOD_NAME = "getReferenceFactsBySet";
		_logger.entering(CLS, METHOD_NAME, new Object[] { setStereotype });

		// Run with INVALID_REQUEST and the name setStereotype, so DAO failures become 400.
		List<ReferenceFact> refFacts = new ReferenceFactHandler<List<ReferenceFact>>() {
			@Override
			protected List<ReferenceFact> execute() throws MarshalException, JAXBException, DAOException {
				// The stereotype comes from the query string and is null when omitted. Like the
				// type search, this passes true to the DAO.
				List<ReferenceFact> facts = ReferenceFactDAO.getBySet(getRequestULocale(), setStereotype, true);

				if (facts == null) {
					// The 404 echoes the stereotype string itself, with no conversion as done for
					// numeric ids.
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { setStereotype });
				}

				return facts;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "setStereotype" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(refFacts).build();
	}

	/**
	 * Searches for a list of reference facts by their type stereotype,
	 * including the embedded dimensions.
	 */
	@GET
	@Path("/type")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceFact", list = true)
	public Response getReferenceFactsByType(@QueryParam("stereotype") final String typeStereotype) throws MarshalException, JAXBException,
			DAOException {
		final String METHOD_NAME = "getReferenceFactsByType";
		_logger.entering(CLS, METHOD_NAME, new Object[] { typeStereotype });

		// Mirrors getReferenceFactsBySet but calls getByType. A DAOException therefore maps to 400
		// with the name typeStereotype.
		List<ReferenceFact> refFacts = new ReferenceFactHandler<List<ReferenceFact>>() {
			@Override
			protected List<ReferenceFact> execute() throws MarshalException, JAXBException, DAOException {
				List<ReferenceFact> facts = ReferenceFactDAO.getByType(getRequestULocale(), typeStereotype, true);

				if (facts == null) {
					// Only a null list yields 404. An empty list is returned as 200 with [].
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { typeStereotype });
				}

				return facts;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "typeStereotype" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(refFacts).build();
	}

	/**
	 * A single dimension value by ID
	 */
	@GET
	@Path("/dimension/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceDimension", list = true)
	public Response getReferenceDimension(@PathParam("id") final Long dimensionValueId) throws MarshalException, JAXBException, DAOException {
		// This name differs from the Java method name, so log and error records for this endpoint
		// carry getReferenceDimensionValue.
		final String METHOD_NAME = "getReferenceDimensionValue";
		_logger.entering(CLS, METHOD_NAME, new Object[] { String.valueOf(dimensionValueId) });

		ReferenceDimension refDim = new ReferenceFactHandler<ReferenceDimension>() {
			@Override
			protected ReferenceDimension execute() throws MarshalException, JAXBException, DAOException {
				// longValue unboxes the id. If the id were null, the NullPointerException would
				// reach run's generic branch and become 500 UNKNOWN_ERROR, not 400.
				ReferenceDimension dimension = ReferenceDimensionDAO.get(getRequestULocale(), dimensionValueId.longValue());

				if (dimension == null) {
					// A missing dimension gives 404 with the id as text. For example, id 5 reports
					// "5".
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { String
							.valueOf(dimensionValueId) });
				}

				return dimension;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "dimensionValueId" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(refDim).build();
	}

	/**
	 * Searches for a dimension by its respective stereotype.
	 */
	@GET
	@Path("/dimension")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceDimension", list = true)
	public Response getReferenceDimensionStereotype(@QueryParam("stereotype") final String dimensionValueStereotype) throws MarshalException,
			JAXBException, DAOException {
		final String METHOD_NAME = "getReferenceDimensionStereotype";
		_logger.entering(CLS, METHOD_NAME, new Object[] { dimensionValueStereotype });

		// Run with INVALID_REQUEST and the name dimensionValueStereotype, so DAO failures become
		// 400.
		ReferenceDimension refDim = new ReferenceFactHandler<ReferenceDimension>() {
			@Override
			protected ReferenceDimension execute() throws MarshalException, JAXBException, DAOException {
				// This overload of get takes the stereotype string rather than a numeric id. A
				// missing query parameter arrives as null.
				ReferenceDimension dimension = ReferenceDimensionDAO.get(getRequestULocale(), dimensionValueStereotype);

				if (dimension == null) {
					// The 404 echoes the stereotype string unchanged.
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { dimensionValueStereotype });
				}

				return dimension;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "dimensionValueStereotype" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(refDim).build();
	}

	/**
	 * Find all reference dimensions that belong to a dimension type.
	 */
	@GET
	@Path("/dimension/type/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceDimension", list = true)
	public Response getReferenceDimensionsByType(@PathParam("id") final Long dimensionTypeId) throws MarshalException, JAXBException, DAOException {
		final String METHOD_NAME = "getReferenceDimensionsByType";
		// The Long is logged as the object itself rather than through String.valueOf, as the other
		// methods do.
		_logger.entering(CLS, METHOD_NAME, new Object[] { dimensionTypeId });

		// Run with INVALID_REQUEST and the name dimensionTypeId, so DAO failures become 400.
		List<ReferenceDimension> refDims = new ReferenceFactHandler<List<ReferenceDimension>>() {
			@Override
			protected List<ReferenceDimension> execute() throws MarshalException, JAXBException, DAOException {
				// longValue unboxes the type id. A null would raise a NullPointerException that
				// run maps to 500 UNKNOWN_ERROR.
				List<ReferenceDimension> dimensions = ReferenceDimensionDAO.getByType(getRequestULocale(), dimensionTypeId.longValue());

				if (dimensions == null) {
					// The 404 carries the Long object itself, not its text. An empty list is not
					// null and returns 200 with [].
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { dimensionTypeId });
				}

				return dimensions;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "dimensionTypeId" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(refDims).build();
	}

	/**
	 * Find all reference dimensions that belong to a dimension type, given the
	 * type's stereotype.
	 */
	@GET
	@Path("/dimension/type")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "ReferenceDimension", list = true)
	public Response getReferenceDimensionsByTypeStereotype(@QueryParam("stereotype") final String dimensionTypeStereotype)
			throws MarshalException, JAXBException, DAOException {
		final String METHOD_NAME = "getReferenceDimensionsByTypeStereotype";
		_logger.entering(CLS, METHOD_NAME, new Object[] { dimensionTypeStereotype });

		// Run with INVALID_REQUEST and the name dimensionTypeStereotype, so DAO failures become
		// 400.
		List<ReferenceDimension> refDims = new ReferenceFactHandler<List<ReferenceDimension>>() {
			@Override
			protected List<ReferenceDimension> execute() throws MarshalException, JAXBException, DAOException {
				// This getByType overload takes the type's stereotype string instead of its
				// numeric id, which the DAO resolves to a type.
				List<ReferenceDimension> dimensions = ReferenceDimensionDAO.getByType(getRequestULocale(), dimensionTypeStereotype);

				if (dimensions == null) {
					// Only a null list yields 404, echoing the stereotype. An empty list returns
					// 200 with [].
					throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_NOT_FOUND, CFReason.NO_CONTENT, new Object[] { dimensionTypeStereotype });
				}

				return dimensions;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "dimensionTypeStereotype" });

		// As in every endpoint here, exit is logged only when run returned normally.
		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(refDims).build();
	}
}
