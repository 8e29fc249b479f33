/*
 * Calls the theme servlet's doGet with a request built as a dynamic proxy, which records the
 * attributes set on it and the path passed to getRequestDispatcher. It then checks the forward
 * target and the page name taken from the path info.
 */
package com.ibm.fci.theme;

import static org.junit.Assert.assertEquals;

import com.ibm.fci.test.TestEnv;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The theme servlet forwards a page request to the page builder with the page's name.
 */
public class BootstrapServletTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	public void forwardsToThePageBuilder() throws Exception {
		final Map<String, Object> seen = new HashMap<String, Object>();
		// Answers only the path info, the context path, setAttribute and getRequestDispatcher; any
		// other method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getPathInfo":
						return "/fci.Investigator";
					case "getContextPath":
						return "";
					case "setAttribute":
						seen.put((String) a[0], a[1]);
						return null;
					case "getRequestDispatcher":
						seen.put("forward", a[0]);
						// Every method of this dispatcher returns null, so the forward does
						// nothing.
						return (RequestDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
								new Class<?>[] { RequestDispatcher.class }, (d, dm, da) -> null);
					default:
						return null;
					}
				});
		// A null response only works while doGet never touches the response on this path.
		new BootstrapServlet().doGet(request, null);
		assertEquals("pageBuilder.jsp", seen.get("forward"));
		assertEquals("fci.Investigator", seen.get("iocPage"));
	}
}
