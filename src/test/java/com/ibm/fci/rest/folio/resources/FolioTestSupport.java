package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.test.TestEnv;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * What the folio tests share: resources as the host would give them a request (user, role header,
 * JSON), folios to create, and SQL on the test database.
 */
public final class FolioTestSupport {

	/** The resource, for a request of the user in the role (the user holds the roles fci and admin). */
	public static <R extends AbstractResource> R request(R resource, final String user, String role) throws Exception {
		TestEnv.init();
		final Principal principal = () -> user;
		set(resource, "sec", Proxy.newProxyInstance(FolioTestSupport.class.getClassLoader(), new Class<?>[] { SecurityContext.class },
				(p, m, a) -> m.getName().equals("getUserPrincipal") ? principal : m.getName().equals("isUserInRole") ? Boolean.TRUE : null));
		set(resource, "httpRequest", Proxy.newProxyInstance(FolioTestSupport.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("isUserInRole") ? ("fci".equals(a[0]) || "admin".equals(a[0]))
						: m.getName().equals("getUserPrincipal") ? principal : m.getName().equals("getLocale") ? Locale.ENGLISH : null));
		set(resource, "httpHeaders", Proxy.newProxyInstance(FolioTestSupport.class.getClassLoader(), new Class<?>[] { HttpHeaders.class },
				(p, m, a) -> m.getName().equals("getAcceptableLanguages") ? Collections.singletonList(Locale.ENGLISH)
						: m.getName().equals("getAcceptableMediaTypes") ? Collections.singletonList(MediaType.APPLICATION_JSON_TYPE)
								: m.getName().equals("getMediaType") ? MediaType.APPLICATION_JSON_TYPE : null));
		set(resource, "role", role);
		return resource;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = AbstractResource.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** A new folio of the default context, with a score and a name. */
	public static Folio folio(String name) {
		Folio folio = new Folio();
		folio.setName(name);
		GenericType context = new GenericType();
		context.setStereotype("cfm_default");
		folio.setContext(context);
		folio.setScore(new BigDecimal("0.75"));
		return folio;
	}

	/** The first column of the first row of a query, or null. */
	public static Object queryValue(String sql) throws Exception {
		try (Connection c = TestEnv.dataSource().getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	public static void execute(String sql) throws Exception {
		try (Connection c = TestEnv.dataSource().getConnection(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
