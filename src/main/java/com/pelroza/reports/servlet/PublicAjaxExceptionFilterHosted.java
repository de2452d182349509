/*
 * Servlet filter for hosted public AJAX requests that exposes the current user to downstream code
 * and turns any failure into an error page. The constructor prepares the hosted persistence layer
 * from the given ActiveObjects and builds the user service. doFilter then asks the SAL UserManager
 * for the remote user, looks up the matching stored user record, stores it as the "loggedInUser"
 * request attribute and passes the request on. Exceptions from that lookup or from anything later
 * in the chain are logged and rendered through ExceptionHandler.
 */
package com.pelroza.reports.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.pelroza.reports.exception.ExceptionHandler;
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

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class PublicAjaxExceptionFilterHosted implements Filter {
	
	static Logger logger = Logger.getLogger(PublicAjaxExceptionFilterHosted.class);
	private ViewRenderer viewRenderer;
    private UserManager userManager;
    private UserPersistenceService userService;
    
    /**
     * The hosted persistence instance is created from the ActiveObjects handle first, and only
     * then is the UserPersistenceService constructed.
     */
    public PublicAjaxExceptionFilterHosted(UserManager userManager, ActiveObjects ao) throws Exception {
		System.out.println(userManager);
		PersistenceService.createHostedInstance(ao);
      this.userManager = userManager;
      this.userService = new UserPersistenceService();
    }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            // An anonymous request has no remote user, so getRemoteUser returns null and the else
            // branch is taken.
            final UserProfile user = userManager.getRemoteUser();
            if (user != null) {
                request.setAttribute("loggedInUser", userService.findByUserkey(user.getUserKey().getStringValue()));
            } else {
                // The attribute is written explicitly as null, so downstream code finds the key
                // set to null for anonymous callers.
                request.setAttribute("loggedInUser", null);
            }
            // The chain call sits inside the try, so an exception thrown by any later filter or
            // servlet is caught below as well.
            chain.doFilter(request, response);
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
            ExceptionHandler.showErrorPage(e, viewRenderer, (HttpServletRequest)request, (HttpServletResponse)response);
        }
    }

  
  public void destroy() {}
  
  public void init(final FilterConfig filterConfig) throws ServletException {}
}
