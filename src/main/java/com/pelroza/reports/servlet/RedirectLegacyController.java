/*
 * Servlet that maps old URL paths onto newer view paths and answers every GET with a redirect that
 * keeps the original query string. Each known legacy path picks a target view, and the help pages
 * also switch to a shorter prefix.
 */
package com.pelroza.reports.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class RedirectLegacyController extends HttpServlet {
  
	private static final long serialVersionUID = 2421495792157233074L;

	@Override
	protected void doGet(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {
		String legacyPath = request.getPathInfo();
		String qs = request.getQueryString();
		
		// Unknown paths keep the empty path, so the redirect goes to the bare "/jr/aio/view/"
		// prefix.
		String path = "";
		String prefix = "/jr/aio/view/";
		// Each branch compares against a different literal, so at most one target view is chosen
		// per request.
		if("/report/start".equals(legacyPath) || "/report/interface".equals(legacyPath)){
			path = "designer";
		}
		if("/report/timesheet".equals(legacyPath)){
			path = "designer_timesheet";
		}
		if("/report/canned".equals(legacyPath)){
			path = "sample";
		}
		if("/report/saved".equals(legacyPath)){
			path = "saved";
		}
		if("/report/scheduled".equals(legacyPath)){
			path = "saved";
		}
		if("/dashboard/report".equals(legacyPath)){
			path = "dashboard";
		}
		if("/help".equals(legacyPath)){
			// Help targets use "/jr" plus a full "/aio/public/..." path instead of the view
			// prefix, giving "/jr/aio/public/aio-reports-help".
			prefix = "/jr";
			path = "/aio/public/aio-reports-help";
		}
		if("/dashboard".equals(legacyPath)){
			prefix = "/jr";
			path = "/aio/public/aio-reports-help-dashboard";
		}
		
		if("/dashboard".equals(legacyPath)){
			prefix = "/jr";
			path = "/aio/public/aio-reports-help-dashboard";
		}
		
		// Example: path "/report/saved" with query "a=1" redirects to "/jr/aio/view/saved?a=1";
		// with no query string, nothing is appended.
		response.sendRedirect(prefix+path+(qs != null ? "?"+qs : ""));
	}
  
}
