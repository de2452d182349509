/*
 * Servlet filter for hosted requests that loads the current user's stored record and the
 * configured add-on key into request attributes before the rest of the chain runs. The constructor
 * prepares hosted persistence and keeps the UserManager and TemplateRenderer. init must run before
 * doFilter, because it reads the "addOnKey" init parameter and builds the user service and a
 * hosted ViewRenderer around the kept TemplateRenderer. Any failure during a request is turned
 * into an error page by that renderer.
 */
package com.pelroza.reports.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.pelroza.reports.exception.ExceptionHandler;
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

@SuppressWarnings("serial")
public class RequestPopulationFilterHosted implements Filter {
	
    private UserManager userManager;
    private ViewRenderer viewRenderer;
    private TemplateRenderer templateRenderer;
    private UserPersistenceService userService;
    private String addOnKey;
    
    public RequestPopulationFilterHosted(UserManager userManager, TemplateRenderer templateRenderer, ActiveObjects ao) throws Exception {
	
		// The hosted persistence instance is set up here, ahead of init, which is where the
		// UserPersistenceService is built.
		PersistenceService.createHostedInstance(ao);
      this.userManager = userManager;
      this.templateRenderer = templateRenderer;
    }
    
    public void init(final FilterConfig filterConfig) throws ServletException {
        try {
        	 // A missing init parameter leaves addOnKey null, and null is then what gets stored on
        	 // every request.
        	 addOnKey = filterConfig.getInitParameter("addOnKey");
            userService = new UserPersistenceService();
            // The hosted renderer draws templates through the TemplateRenderer kept by the
            // constructor.
            viewRenderer = new ViewRenderer(PlatformTypeEnum.HOSTED, templateRenderer);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            // There is no null check here: when no user is logged in, the dereference on the next
            // line throws inside the try, and the request ends on the error page.
            final UserProfile user = userManager.getRemoteUser();
            AioUser loggedInUser = userService.findByUserkey(user.getUserKey().getStringValue());
            request.setAttribute("loggedInUser", loggedInUser);
            // The add-on key from the filter configuration is set on each request, next to the
            // user, for use by later handlers.
            request.setAttribute("addOnKey", addOnKey);
            chain.doFilter(request, response);
        } catch (Exception e) {
            ExceptionHandler.showErrorPage(e, viewRenderer, (HttpServletRequest)request, (HttpServletResponse)response);
        }
    }

  
  public void destroy() {}
}
