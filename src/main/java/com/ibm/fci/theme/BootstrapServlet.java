package com.ibm.fci.theme;

import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeBootstrapLogger;
import com.ibm.fci.string.StringUtils;
import com.ibm.fci.sysprop.SyspropDataService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * This servlet is configured to listen to all queries to the processing theme web site. It checks the
 * caller's access and then forwards to the internal JSP which is aware of the general layout for the theme.
 * If the access check fails the caller is forwarded to the logout page.
 * 
 *
 */
@WebServlet("/*")
public class BootstrapServlet extends HttpServlet {
	
	public static final String COPYRIGHT = "\n\n" + 
			"Licensed Materials - Property of IBM\n\n" + 
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + 
			"(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"IBM Corp.\n\n";
	
	private static final long serialVersionUID = 1L;
	private static ISSLogger logger = ThemeBootstrapLogger.singleton();

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String fn = "doGet";
		boolean isTraceEnabled = logger.isTraceEnabled();

		try {
			logger.traceEntry(this, fn);
			
			// Access is checked before any forwarding; a DAOException from here sends the caller
			// to the logout page instead of the theme.
			SyspropDataService.singleton().checkAccess();

			String iocPage = null;
			String pathInfo = request.getPathInfo();
			// Drops the leading slash; a path of just "/" leaves iocPage null.
			if (pathInfo.length() > 1) {
			    iocPage = pathInfo.substring(1);
            }
			
			if (isTraceEnabled) {
			    logger.trace(this, fn, "iocPage="+iocPage);
			}

			// Check if it is the logout page
            String[] tokens = request.getContextPath().split("/");
            // Builds "/" plus the first non-empty context segment, e.g. "/theme" splits to ["",
            // "theme"] and gives "/theme/logout.jsp".
            String path = "/";
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].length() != 0) {
                    path += tokens[i];
                    break;
                }
            }
            String logoutPage = path + "/logout.jsp";
			if ("logout.jsp".equals(iocPage) || logoutPage.equals(iocPage)) {
				request.getRequestDispatcher(iocPage).forward(request, response);
				return;
			}
			// Set the IOC page into a request attribute and forward to the page builder JSP.
			request.setAttribute("iocPage", StringUtils.escapeXSSCharacters(iocPage));
			request.getRequestDispatcher("pageBuilder.jsp").forward(request, response);
            return;
		} catch (DAOException de) {
			// Only DAOException is turned into a logout; other exceptions propagate to the
			// container.
			request.getRequestDispatcher("logout.jsp").forward(request, response);
            return;
		} finally {
			// Runs on every exit, including the early returns after forwarding.
			logger.traceExit(this, fn);
		}
	}
}
