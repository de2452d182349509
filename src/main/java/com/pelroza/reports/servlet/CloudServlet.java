/*
 * Serves the cloud app's pages and receives Connect lifecycle callbacks. GET requests are rendered
 * through ViewServletUtils with a cloud ViewRenderer and three persistence services built once in
 * the constructor. POST requests are acted on only when the servlet path ends in "/lifecycle". In
 * that case the path info names the event and the JSON body is mapped to a TenantDTO, then passed
 * to TenantPersistenceService. Exceptions from either method end on the ExceptionHandler error
 * page.
 */
package com.pelroza.reports.servlet;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.pelroza.reports.exception.ExceptionHandler;
import com.pelroza.reports.helper.HttpUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.LifecycleEventType;
import com.pelroza.reports.model.TenantDTO;
import com.pelroza.reports.persistence.AdminPersistenceService;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloudServlet extends HttpServlet {
   
	private static final long serialVersionUID = 2421495792157233074L;
	/**
	 * The platform is fixed, so this servlet always renders with the cloud layout.
	 */
	private final PlatformTypeEnum platformType = PlatformTypeEnum.CLOUD;

	private ViewRenderer viewRenderer;
    private UserPersistenceService userService;
    private ReportPersistenceService reportService;
    private AdminPersistenceService adminService;

    public CloudServlet() throws Exception {
    	viewRenderer = new ViewRenderer(platformType, null);
        userService = new UserPersistenceService();
        reportService = new ReportPersistenceService();
        adminService = new AdminPersistenceService();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
			ViewServletUtils.processRequest(request, response, userService, viewRenderer, reportService, adminService);
        } catch (Exception e) {
        	ExceptionHandler.showErrorPage(e, viewRenderer, request, response);
		}
    }
    
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// A POST to any other servlet path returns without this method writing anything to the
			// response.
			if(request.getServletPath().endsWith("/lifecycle")){
				// Stripping the leading slash turns a path info of "/foo" into "foo", which is
				// then upper-cased to "FOO" for the enum lookup.
				handleLifecycleEvent(request.getPathInfo().substring(1), request);
			}
		} catch (Exception e) {
			ExceptionHandler.showErrorPage(e, viewRenderer, request, response);
		}
	}

    private void handleLifecycleEvent(String lifecycleEvent, HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException, Exception{
    	// A name that matches no enum constant makes valueOf throw IllegalArgumentException, which
    	// ends on the error page.
    	LifecycleEventType lifecycleEventType = LifecycleEventType.valueOf(lifecycleEvent.toUpperCase());
    	// The request body is read as a string and then mapped to a TenantDTO before the event is
    	// registered.
    	registerLifecycleEvent(lifecycleEventType, JsonUtils.stringToType(HttpUtils.postData(request), new TypeReference<TenantDTO>() {}), request);
    }
    
	private AioTenant registerLifecycleEvent(LifecycleEventType lifecycleEvent, TenantDTO tenant, HttpServletRequest request) throws Exception {
		// A new TenantPersistenceService is created for each lifecycle event.
		return new TenantPersistenceService().registerLifecycleEvent(lifecycleEvent, tenant, request);
	}
}
