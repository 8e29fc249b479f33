package com.ibm.fci.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.icu.util.ULocale;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Helpers of the REST services: the languages and media types of a request, and the JSON and error
 * bodies of the answers.
 */
public class RestUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	private static JAXBContext errorContext;

	/**
	 * The language of the request body (Content-Language), else the default locale.
	 */
	public static ULocale getContentLanguage(HttpHeaders httpHeaders) {
		Locale language = (httpHeaders == null) ? null : httpHeaders.getLanguage();
		return (language == null) ? ULocale.getDefault() : ULocale.forLocale(language);
	}

	/**
	 * The media type of the request body (Content-Type), JSON when none is given.
	 */
	public static MediaType getInputMediaType(HttpHeaders httpHeaders) {
		MediaType type = (httpHeaders == null) ? null : httpHeaders.getMediaType();
		return (type == null) ? MediaType.APPLICATION_JSON_TYPE : type;
	}

	/**
	 * The media type of the answer: the first accepted type that is JSON or XML, JSON for a
	 * wildcard or when the request accepts anything; else the first accepted type, which the
	 * services refuse or answer as JSON.
	 */
	public static MediaType getResponseMediaType(HttpHeaders httpHeaders) {
		List<MediaType> accepted = (httpHeaders == null) ? null : httpHeaders.getAcceptableMediaTypes();
		if (accepted == null || accepted.isEmpty()) {
			return MediaType.APPLICATION_JSON_TYPE;
		}
		for (MediaType type : accepted) {
			if (type.isWildcardType() || type.isWildcardSubtype()) {
				return MediaType.APPLICATION_JSON_TYPE;
			}
			if (isEquivalent(MediaType.APPLICATION_JSON_TYPE, type) || isEquivalent(MediaType.APPLICATION_XML_TYPE, type)) {
				return type;
			}
		}
		return accepted.get(0);
	}

	/**
	 * Same type and subtype, parameters such as charset ignored.
	 */
	public static boolean isEquivalent(MediaType type1, MediaType type2) {
		return type1 != null && type2 != null && type1.getType().equalsIgnoreCase(type2.getType())
				&& type1.getSubtype().equalsIgnoreCase(type2.getSubtype());
	}

	/**
	 * The object as JSON. A failure answers 500 (RestException).
	 */
	public static String toJson(SecurityContext sec, HttpHeaders httpHeaders, Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new RestException(sec, httpHeaders, 500, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		}
	}

	public static String toError(SecurityContext sec, HttpHeaders httpHeaders, int httpCode, CFReason reason) {
		return toError(sec, httpHeaders, getResponseMediaType(httpHeaders), httpCode, reason, (Object[]) null);
	}

	public static String toError(SecurityContext sec, HttpHeaders httpHeaders, int httpCode, CFReason reason, Exception e) {
		return toError(sec, httpHeaders, getResponseMediaType(httpHeaders), httpCode, reason, e);
	}

	public static String toError(SecurityContext sec, HttpHeaders httpHeaders, int httpCode, CFReason reason, Object[] args) {
		return toError(sec, httpHeaders, getResponseMediaType(httpHeaders), httpCode, reason, args);
	}

	public static String toError(SecurityContext sec, HttpHeaders httpHeaders, MediaType mediaType, int httpCode,
			CFReason reason) {
		return toError(sec, httpHeaders, mediaType, httpCode, reason, (Object[]) null);
	}

	/**
	 * The exception's message is the reason's argument.
	 */
	public static String toError(SecurityContext sec, HttpHeaders httpHeaders, MediaType mediaType, int httpCode,
			CFReason reason, Exception e) {
		return toError(sec, httpHeaders, mediaType, httpCode, reason, new Object[] { e.getLocalizedMessage() });
	}

	/**
	 * The error body (Error) in the given media type, XML or else JSON, with the reason's text in the
	 * first language the request accepts.
	 */
	public static String toError(SecurityContext sec, HttpHeaders httpHeaders, MediaType mediaType, int httpCode,
			CFReason reason, Object[] args) {
		List<Locale> locales = (httpHeaders == null) ? null : httpHeaders.getAcceptableLanguages();
		Error error = new Error(httpCode, reason.getCode(), reason.getLocalizedMessage(locales, args));
		if (isEquivalent(MediaType.APPLICATION_XML_TYPE, mediaType)) {
			try {
				StringWriter writer = new StringWriter();
				getErrorContext().createMarshaller().marshal(error, writer);
				return writer.toString();
			} catch (JAXBException e) {
				// answered as JSON below
			}
		}
		return toJson(sec, httpHeaders, error);
	}

	private static synchronized JAXBContext getErrorContext() throws JAXBException {
		if (errorContext == null) {
			errorContext = JAXBContext.newInstance(Error.class);
		}
		return errorContext;
	}
}
