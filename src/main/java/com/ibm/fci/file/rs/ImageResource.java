/*
 * Serves the /images REST endpoints: two multipart uploads that store an attachment's bytes as an
 * icon or map icon image, a listing that returns images as JSON, and a download that writes one
 * image's raw bytes. All storage and lookup go through the ImageDataService held in ds. Uploads
 * store each image under a URI of the form
 * /ibm/fci/platform/file_service/images/<type>/<fileName>, and the download looks an image up by
 * the full request URI, so a stored image is found only when the request URI equals its stored
 * URI. The endpoints that build a Response mark it with the inherited noCache setting and turn
 * errors into HTTP status codes through handleException.
 */
package com.ibm.fci.file.rs;

import com.ibm.fci.image.Image;
import com.ibm.fci.image.ImageDataService;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.logger.FileLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.fci.rest.RestResource;
import com.ibm.icu.util.ULocale;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import io.swagger.annotations.Api;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The Class ImageResource.
 */
@Api(hidden=true)
@Path("/images")
public class ImageResource extends RestResource {

    /** Copyright notice. */
    public static final String COPYRIGHT = "\n\n" +
            "Licensed Materials - Property of IBM\n\n" +
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "IBM Corp.\n\n";

    /** Logger. */
    private static final ISSLogger logger = FileLogger.singleton();

    /** The data service. */
    private ImageDataService ds = null;

    /**
     * Initializes this class instance.
     * 
     */
    public ImageResource() {
        // Every instance works with the data service returned by ImageDataService.singleton().
        ds = ImageDataService.singleton();
    }

    /**
     * Stores the first uploaded attachment that carries a file name as an icon image.
     */
    @POST
    @Path("/icon")
    @Consumes("multipart/form-data")
    @Produces( {"text/html", "application/json" })
    public Response uploadIconImage(@Context SecurityContext sc,
            @HeaderParam("Accept-Language") String acceptLanguage,
            @QueryParam("locale") String locale,
            List<IAttachment> attachments) {
        // Stores the first attachment that has a non-blank file name and a readable stream.
        // fileName and stream are reset for each attachment, so a name never carries over to a
        // later attachment that lacks a filename parameter.
        String methodName = "uploadIconImage";
        logger.traceEntry(this, methodName);
        Response response = null;
        // The locale comes from the security context, the locale query parameter and the
        // Accept-Language header, and it is handed to ds.create.
        ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
        String fileName = null;
        InputStream stream = null;
        Iterator<IAttachment> it = attachments.iterator();
        while (it.hasNext()) {
            IAttachment attachment = it.next();
            if (attachment == null)
                continue;
            DataHandler dataHandler = attachment.getDataHandler();
            MultivaluedMap<String, String> map = attachment.getHeaders();
            String formElementName = null;
            fileName = null;
            stream = null;
            // Example: "form-data; name=\"file\"; filename=\"logo.png\"" splits into three parts,
            // and only the part starting with filename sets fileName, here to logo.png with the
            // quotes removed.
            String[] contentDisposition = map.getFirst("Content-Disposition").split(";");
            for (String part : contentDisposition) {
                // The limit of 2 keeps any '=' inside the value, so filename="a=b.png" yields
                // a=b.png.
                String[] names = part.split("=", 2);
                if (names.length > 1) {
                    formElementName = names[1].trim().replaceAll("\"", "");
                    // A part such as filename*=... also starts with "filename", and since later
                    // parts overwrite earlier ones, the last matching part wins.
                    if (part.trim().startsWith("filename"))
                        fileName = formElementName;
                }
            }
            try {
                if (fileName != null) {
                    try {
                        // The stream is opened only for an attachment that named a file, so an
                        // attachment without a filename leaves stream null.
                        stream = dataHandler.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // When fileName is null, stream is also null, so the first test short-circuits and
                // trim is never called on null; a blank name moves on to the next attachment.
                if (stream == null || fileName.trim().length() <= 0) {
                    continue;
                } else {
                    break;
                }
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
                continue;
            }

        }

        try {
            // If the loop ran out without a break, fileName and stream hold the last attachment's
            // values, so they are checked again here; an empty list leaves both null and gives
            // 400.
            if (stream == null || fileName == null || fileName.trim().length() <= 0) {
                return Response.status(HttpServletResponse.SC_BAD_REQUEST).cacheControl(noCache).build();
            }
            // The whole image is read into memory before it is stored.
            byte[] bytes = IOUtils.toByteArray(stream);
            // The stored URI uses the name exactly as it appeared in the header, without the
            // re-decoding applied to the image name below.
            String uri="/ibm/fci/platform/file_service/images/icon/"+fileName;
            // The header text is turned back into ISO-8859-1 bytes and decoded as UTF-8, so a name
            // sent as the UTF-8 bytes C3 A9 and read as "Ã©" becomes "é".
            Image image = new Image(new String(fileName.getBytes("iso-8859-1"), "UTF-8"), "icon",uri, bytes);
            // The JSON response is written from the object that create returns, not from the one
            // passed in.
            image = (Image) ds.create(uLocale, sc.getUserPrincipal(), image);
            response = Response.status(HttpServletResponse.SC_OK).
                    entity(jsonMapper.writeValueAsString(image)).
                    cacheControl(noCache).
                    build();
        } catch (BadRequestException e) {
            // A BadRequestException from the data service maps to 400; any other failure maps to
            // 500.
            return handleException(logger, methodName, e, HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            return handleException(logger, methodName, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // Runs on the early 400 return too, so the chosen stream is closed on every path.
            IOUtils.closeQuietly(stream);
            logger.traceExit(this, methodName);
        }
        return response;
    }


    /**
     * Stores the first uploaded attachment that carries a file name as a map icon image.
     */
    @POST
    @Path("/mapicon")
    @Consumes("multipart/form-data")
    @Produces( {"text/html", "application/json" })
    public Response uploadMapIconImage(@Context SecurityContext sc,
            @HeaderParam("Accept-Language") String acceptLanguage,
            @QueryParam("locale") String locale,
            List<IAttachment> attachments) {
        // Follows the same steps as uploadIconImage; only the stored type and the URI segment
        // differ.
        String methodName = "uploadMapIconImage";
        logger.traceEntry(this, methodName);
        Response response = null;
        ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
        String fileName = null;
        InputStream stream = null;
        Iterator<IAttachment> it = attachments.iterator();
        while (it.hasNext()) {
            IAttachment attachment = it.next();
            if (attachment == null)
                continue;
            DataHandler dataHandler = attachment.getDataHandler();
            MultivaluedMap<String, String> map = attachment.getHeaders();
            String formElementName = null;
            fileName = null;
            stream = null;
            String[] contentDisposition = map.getFirst("Content-Disposition").split(";");
            for (String part : contentDisposition) {
                String[] names = part.split("=", 2);
                if (names.length > 1) {
                    // The part starting with filename supplies fileName; other parameters only set
                    // formElementName.
                    formElementName = names[1].trim().replaceAll("\"", "");
                    if (part.trim().startsWith("filename"))
                        fileName = formElementName;
                }
            }
            try {

                if (fileName != null) {
                    try {
                        stream = dataHandler.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Blank or unreadable attachments are skipped; the first usable one ends the loop.
                if (stream == null || fileName.trim().length() <= 0) {
                    continue;
                }
                else {
                    break;
                }
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
                continue;
            }
        }
        try {
            // The check is repeated because the loop can end without finding a usable attachment.
            if (stream == null || fileName == null || fileName.trim().length() <= 0) {
                return Response.status(HttpServletResponse.SC_BAD_REQUEST).cacheControl(noCache).build();
            }
            byte[] bytes = IOUtils.toByteArray(stream);
            // Images stored here get the mapicon segment, so getImage finds them under
            // .../images/mapicon/<fileName>.
            String uri="/ibm/fci/platform/file_service/images/mapicon/"+fileName;
            // The same ISO-8859-1 to UTF-8 re-decoding as in uploadIconImage is applied to the
            // image name.
            Image image = new Image(new String(fileName.getBytes("iso-8859-1"), "UTF-8"), "mapicon",uri, bytes);
            image = (Image) ds.create(uLocale, sc.getUserPrincipal(), image);
            response = Response.status(HttpServletResponse.SC_OK).
                    entity(jsonMapper.writeValueAsString(image)).
                    cacheControl(noCache).
                    build();
        } catch (BadRequestException e) {
            return handleException(logger, methodName, e, HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            return handleException(logger, methodName, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            IOUtils.closeQuietly(stream);
            logger.traceExit(this, methodName);
        }
        return response;
    }


    /**
     * Gets the images, all of them or only those of the given type.
     *
     * @param sc the security context
     * @param acceptLanguage locale language passed in header
     * @param locale the locale
     * @param type the image type, or null for all images
     * @return JSON HTTP response
     */
    @GET
    @Produces("application/json")
    public Response get(
            @Context SecurityContext sc,
            @HeaderParam("Accept-Language") String acceptLanguage,
            @QueryParam("locale") String locale,
            @QueryParam("type") String type) {
        String methodName = "get";
        boolean isTraceEnabled = logger.isTraceEnabled();
        Response response = null;
        try {
            logger.traceEntry(this, methodName);
            // Sets the inherited mapper's serialization config to leave out fields whose value is
            // null, so unset Image fields do not appear in the listed JSON.
            jsonMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
            ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
            List<IData> list = null;
            // Without a type every image is returned; otherwise a query Image with only its type
            // set selects the matching ones.
            if (type == null) {
                list = ds.get(uLocale, sc.getUserPrincipal());
            } else {
                Image image = new Image();
                image.type=type;
                list = ds.get(uLocale, sc.getUserPrincipal(), image);
            }
            response = Response.status(HttpServletResponse.SC_OK).
                    entity(jsonMapper.writeValueAsString(list)).
                    cacheControl(noCache).
                    build();
            // The response entity is logged only when trace is enabled, since it holds the whole
            // serialized list.
            if (isTraceEnabled) logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
        } catch (Exception e) {
            // Any failure, including a failed lookup, is returned as 500.
            return handleException(logger, methodName, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            logger.traceExit(this, methodName);
        }
        return response;
    }

    /**
     * Gets image
     * 
     * @param response
     * @param request
     * @param type
     * @param filename
     * @throws Exception on error
     */
    @GET
    @Path("/{type}/{filename}")
    public void  getImage(@Context HttpServletResponse response, @Context HttpServletRequest request,
            @PathParam("type") String type, @PathParam("filename") String filename) throws Exception {
        String methodName = "getImage";
        // The query is created before the try so that the NotFoundException handler can report its
        // URI.
        Image query = new Image();
        try {
            logger.traceEntry(this, methodName);
            // The full request URI is the lookup key, and the type and filename path parameters
            // are not read; the type "all" is passed along with it.
            query.setUri(request.getRequestURI());
            query.setType("all");
            Image image = ds.getImageFile(query);
            javax.imageio.stream.ImageInputStream iis = null;
            String contentType = "application/octet-stream";
            try
            {
                // The stream wraps an in-memory copy of the stored bytes, so probing the format
                // does not consume what is written later.
                iis = ImageIO.createImageInputStream(new ByteArrayInputStream(image.getImage()));
                // The format is detected from the image bytes, not from the file name. Formats
                // other than png, jpeg and gif are sent as application/octet-stream.
                Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
                if (iter.hasNext())
                {
                    ImageReader ir = iter.next();
                    // The first reader that ImageIO offers for these bytes decides the format
                    // name.
                    ir.setInput(iis);
                    String formatName = ir.getFormatName();//获得文件类型
                    if("png".equalsIgnoreCase(formatName)) {
                        contentType = "image/png";//设置Content-Type类型
                    } else if("jpeg".equalsIgnoreCase(formatName)) {
                        contentType = "image/jpeg";//设置Content-Type类型
                    } else if("gif".equalsIgnoreCase(formatName)) {
                        contentType = "image/gif";//设置Content-Type类型
                    }
                }
            } finally {
                // A failure while closing the probe stream is ignored so it cannot stop the image
                // from being sent.
                if(iis != null)  {
                    try {
                        iis.close();
                    } catch (Throwable t) {
                    }
                }
            }

            response.setContentType(contentType);
            // nosniff tells the browser to use the declared Content-Type instead of guessing one
            // from the bytes.
            response.setHeader("X-Content-Type-Options", "nosniff");
            OutputStream os = response.getOutputStream();
            // The same stored byte array that was probed is written in full to the servlet output.
            os.write(image.getImage());
            os.flush();
        } catch (NotFoundException e) {
            // A missing image becomes FileNotFoundException carrying the looked-up URI; other
            // exceptions propagate unchanged.
            throw new FileNotFoundException(query.getUri());
        } finally {
            logger.traceExit(this, methodName);
        }

    }

}
