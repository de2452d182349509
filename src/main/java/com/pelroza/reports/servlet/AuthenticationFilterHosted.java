/*
 * Authenticates requests to the server-hosted app through the platform's UserManager and maps the
 * remote user to a stored app user. Anonymous requests are rejected. The admin access-groups page
 * additionally requires a websudo session. Otherwise the user is found or created by user key and
 * put on the request with the add-on key before the chain continues. Exceptions are turned into an
 * error page by ExceptionHandler.
 */
package com.pelroza.reports.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.pelroza.reports.exception.ExceptionHandler;
import com.pelroza.reports.exception.UserNotLoggedInException;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilterHosted implements Filter {

	private UserManager userManager;
	private String addOnKey;

	private ViewRenderer viewRenderer;
	private TemplateRenderer templateRenderer;
	private UserPersistenceService userService;
	private TimeZoneManager timeZoneManager;
	private final WebSudoManager webSudoManager;

	public AuthenticationFilterHosted(UserManager userManager, TemplateRenderer templateRenderer, ActiveObjects ao, TimeZoneManager timeZoneManager, WebSudoManager webSudoManager) throws Exception {
		// The hosted persistence instance is created from ActiveObjects before the user service is
		// built.
		PersistenceService.createHostedInstance(ao);
		this.userManager = userManager;
		this.templateRenderer = templateRenderer;
		this.timeZoneManager = timeZoneManager;
		this.userService = new UserPersistenceService();
		this.webSudoManager = webSudoManager;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The key comes from the filter's init parameter and is null when the parameter is not
		// configured.
		addOnKey = filterConfig.getInitParameter("addOnKey");
		try {
			viewRenderer = new ViewRenderer(PlatformTypeEnum.HOSTED, templateRenderer);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			AioUser loggedInUser = null;

			UserProfile user = userManager.getRemoteUser();

			if (user == null) {
				throw new UserNotLoggedInException(addOnKey);
			}

			String action = ((HttpServletRequest) request).getPathInfo();
			// Only paths ending in this suffix need websudo; all other paths skip straight to the
			// user lookup.
			if(action.endsWith("/view/admin_access_groups")) {
				try {
					// This throws WebSudoSessionException when the current session has no websudo
					// authentication.
					webSudoManager.willExecuteWebSudoRequest((HttpServletRequest)request);
				} catch (WebSudoSessionException wes) {
					// The request stops here and the chain is not called, because the response is
					// handed to the platform's websudo enforcement.
					webSudoManager.enforceWebSudoProtection((HttpServletRequest)request, (HttpServletResponse) response);
					return;
				}
			}

			// Unlike the cloud filter, the lookup uses the user key alone, with no tenant.
			loggedInUser = userService.findByUserkey(user.getUserKey().getStringValue());

			if (loggedInUser == null) {
				loggedInUser = userService.createUserForHosted(user, timeZoneManager);
			}

			request.setAttribute("loggedInUser", loggedInUser);
			// ContextBuilder's hosted branch reads this attribute and falls back to a default key
			// when it is null.
			request.setAttribute("addOnKey", addOnKey);

			chain.doFilter(request, response);
		} catch (Exception e) {
			ExceptionHandler.showErrorPage(e, viewRenderer, (HttpServletRequest) request, (HttpServletResponse) response);
		}
	}

	@Override
	public void destroy() {
	}
}
