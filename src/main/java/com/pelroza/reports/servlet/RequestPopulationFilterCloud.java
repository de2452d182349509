/*
 * Servlet filter for cloud (Atlassian Connect) requests that resolves the calling user from the
 * request's JWT and publishes it as the "loggedInUser" attribute. init builds the tenant and user
 * services and a cloud ViewRenderer. doFilter then extracts the Connect parameters, decodes the
 * JWT, finds the tenant by the token issuer and the add-on key, and finds the user by user key
 * within that tenant. Any failure in that sequence or later in the chain is shown as an error page
 * through the ViewRenderer built in init.
 */
package com.pelroza.reports.servlet;

import com.pelroza.reports.connect.AtlassianConnectContextParams;
import com.pelroza.reports.connect.ConnectUtils;
import com.pelroza.reports.connect.JWT;
import com.pelroza.reports.connect.JWTHandler;
import com.pelroza.reports.exception.ExceptionHandler;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.TenantPersistenceService;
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
public class RequestPopulationFilterCloud implements Filter {
  
	/**
	 * A single handler is created with the filter and used by every request.
	 */
	private JWTHandler jwtHandler = new JWTHandler();
	
	private TenantPersistenceService tenantService;
    private ViewRenderer viewRenderer;
    private UserPersistenceService userService;
    
    /**
     * Failures while building the services or the renderer are wrapped in ServletException, so the
     * filter does not start.
     */
    public void init(final FilterConfig filterConfig) throws ServletException {
        try {
            tenantService = new TenantPersistenceService();
            userService = new UserPersistenceService();
            // The cloud renderer needs no TemplateRenderer because it builds its own Velocity
            // engine.
            viewRenderer = new ViewRenderer(PlatformTypeEnum.CLOUD, null);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
			AtlassianConnectContextParams contextParams = ConnectUtils.extractAtlassianParamsFromRequest((HttpServletRequest)request);
			JWT jwt = jwtHandler.toObject(contextParams.getJwt());
			// The issuer claim serves as the tenant's client key; appending "" turns a null add-on
			// key into the string "null" rather than passing null.
			AioTenant tenant = tenantService.findByClientKeyAndAddOnKey(jwt.getIss(),contextParams.getAok()+"");
			// The user lookup is scoped to the tenant found above, so the same user key under
			// another tenant does not match.
			AioUser loggedInUser = userService.findByUserkeyAndTenant(jwt.getUser().getUserKey(), tenant);
            request.setAttribute("loggedInUser", loggedInUser);
            chain.doFilter(request, response);
        } catch (Exception e) {
            // Unlike the hosted public filter, this catch does not log the exception before
            // rendering the error page.
            ExceptionHandler.showErrorPage(e, viewRenderer, (HttpServletRequest)request, (HttpServletResponse)response);
        }
    }

  
    public void destroy() {
    
    }
}
