/*
 * Turns any exception from a servlet into an error response. Ajax errors get a plain 500 body;
 * others get a rendered error page when a ViewRenderer is available. For the listed known types,
 * the user sees the exception's own message; otherwise a generic text. Errors not exempted are
 * logged. On the cloud platform they are also e-mailed, with the Connect context, a request dump
 * and any posted data.
 */
package com.pelroza.reports.exception;

import com.pelroza.reports.connect.AtlassianConnectContextParams;
import com.pelroza.reports.connect.ConnectUtils;
import com.pelroza.reports.service.EmailService;
import com.pelroza.reports.servlet.PlatformTypeEnum;
import com.pelroza.reports.servlet.ViewRenderer;

import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.OpenXML4JRuntimeException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class ExceptionHandler {
	static Logger logger = Logger.getLogger(ExceptionHandler.class);

	/**
	 * viewRenderer may be null; request and response must not be.
	 */
	public static void showErrorPage(Exception e, ViewRenderer viewRenderer, HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		try {
			String message = "The application has encountered an unknown error. Please try again later.";

			// An AjaxException is unwrapped, so classification uses the exception it carries.
			Exception rootException = e;
			if (e instanceof AjaxException) {
				rootException = ((AjaxException) e).getE();
			}

			if (knownException(rootException)) {
				// Uses e, not rootException. This still gives the root's text, because
				// AjaxException.getMessage delegates to the wrapped exception. Example: an
				// AjaxException wrapping ReportNotFoundException shows the report-not-found text.
				message = e.getMessage();
			}
			
			if (!exempted(rootException, request)) {
				logger.error(rootException.getMessage(), rootException);

				// E-mail goes out only for a non-null renderer on the CLOUD platform; other
				// platforms only log.
				if (viewRenderer != null && PlatformTypeEnum.CLOUD.equals(viewRenderer.getPlatformType())) {
					String prepend = "";
					String postData = null;
					try {
						AtlassianConnectContextParams atlassianConnectContextParams = ConnectUtils
								.extractAtlassianParamsFromRequest(request);
						prepend += atlassianConnectContextParams.toString();
						prepend += getRequestDump(request);
						if (e instanceof AjaxException) {
							postData = "\npostData:" + ((AjaxException) e).getPostData();
						}
					} catch (Exception e1) {
					}
					new EmailService().sendErrorEmail(rootException, prepend, postData);
					
				}
			}
			
			// Ajax callers always get status 500 with the bare message, even when a renderer
			// exists.
			if (e instanceof AjaxException) {
				response.setStatus(500);
				response.getOutputStream().print(message);
			} else if (viewRenderer != null) {
				viewRenderer.renderView(request, response, "/error", null, message);
			} else {
				// No view renderer, just print the message.
				response.setStatus(500);
				response.getOutputStream().print(message);
			}
		}

		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// The rethrown ServletException wraps the original e, not the failure that happened
			// while responding; that failure is only logged.
			throw new ServletException(e);
		}
	}

	// Exceptions that are neither logged nor e-mailed
	private static boolean exempted(Exception rootException, HttpServletRequest request) {
		// Matching is by class here, then by message text below. A null rootException fails every
		// instanceof test.
		if (rootException instanceof UserNotLoggedInException 
				|| rootException instanceof TenantNotFoundException 
				|| rootException instanceof ReportNotFoundException 
				|| rootException instanceof LicenseExpiredException
				|| rootException instanceof SessionExpiredException
				|| rootException instanceof OpenXML4JRuntimeException
				|| rootException instanceof ResourceNotFoundException) {
			
			return true;
			
		} else if (rootException != null && rootException.getMessage() != null 
				&& (rootException.getMessage().contains("Unrecognized token") 
						|| rootException.getMessage().contains("Unexpected end-of-input")
				|| rootException.getMessage().contains("Broken pipe")
				|| rootException.getMessage().contains("Unable to find resource"))) {
			return true;
		} else if (rootException == null || rootException.getMessage() == null){
			if (request.getHeader("referer") != null && request.getHeader("referer").startsWith("https://www.vendor.example/jr/aio/view/dashboard?dashboard") 
				&& rootException instanceof NullPointerException) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// Exceptions whose message can be shown to the user
	private static boolean knownException(Exception e) {
		// Every type here except MultipleTenantsFoundException, InvalidTableauURLException,
		// InvalidJQLException and InvalidAccessCodeException is also exempted. The four listed
		// ones are shown to the user and still logged.
		if (e instanceof LicenseExpiredException
				||e instanceof MultipleTenantsFoundException 
				|| e instanceof ReportNotFoundException
				|| e instanceof TenantNotFoundException 
				|| e instanceof UserNotLoggedInException
				|| e instanceof SessionExpiredException
				|| e instanceof InvalidTableauURLException
				|| e instanceof InvalidJQLException
				|| e instanceof InvalidAccessCodeException)
			return true;
		return false;
	}

	/**
	 * Builds text with the URL, query string, headers, method and parameters. For repeated headers
	 * or parameters, only the first value is included.
	 */
	private static String getRequestDump(HttpServletRequest request) {
		StringBuffer dump = new StringBuffer();
		dump.append("\nURL: " + request.getRequestURL() + "\n");
		dump.append("QueryString: " + request.getQueryString() + "\n");
		dump.append("Headers**************************************\n");
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			dump.append(headerName + ":" + request.getHeader(headerName) + "\n");
		}
		dump.append("Method :" + request.getMethod() + "\n");
		dump.append("Params**************************************\n");

		@SuppressWarnings("unchecked")
		Enumeration<String> params = request.getParameterNames();
		while (params.hasMoreElements()) {
			String paramName = params.nextElement();
			dump.append(paramName + ":" + request.getParameter(paramName) + "\n");
		}
		return dump.toString();
	}

}
