/*
 * Cloud REST servlet that hands GET requests to the shared RestService with the CLOUD platform
 * type and its user service. init sets up the cloud persistence instance and then builds the
 * services that doGet uses.
 */
package com.pelroza.reports.servlet;

import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.service.RestService;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class RestServletCloud extends HttpServlet {
  
	private static final long serialVersionUID = 2421495792157233074L;
	private UserPersistenceService userService;
	private RestService restService;
	/**
	 * The fixed platform type tells RestService which platform's behaviour to apply.
	 */
	private PlatformTypeEnum platformType = PlatformTypeEnum.CLOUD;
	
    @Override
	public void init(ServletConfig config) throws ServletException {
    	try {
			// Cloud persistence is created without an ActiveObjects handle, unlike the hosted
			// servlet.
			PersistenceService.createCloudInstance();
			userService = new UserPersistenceService();
	    	restService = new RestService();
	    	// super.init stores the config, so getServletConfig works later; it runs only if every
	    	// earlier step succeeds.
	    	super.init(config);
		} catch (Exception e) {
			// Wrapping the failure in ServletException keeps the container from putting the
			// servlet into service.
			throw new ServletException(e);
		}
	}
    
	@Override
	protected void doGet(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {
		// The whole request is handled in RestService; this servlet adds nothing to it.
		restService.process(request,response,platformType,userService);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
	}
}
