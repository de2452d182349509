/*
 * Serves the server-hosted app's pages and a single data-migration action. GET puts the configured
 * add-on key on the request and delegates rendering to ViewServletUtils with a hosted ViewRenderer
 * and persistence services created in the constructor. POST acts only when the path info is
 * exactly "/migrate", passing the "tenantReports" parameter to CloudToServerMigrationService.
 * Exceptions end on the ExceptionHandler error page.
 */
package com.pelroza.reports.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.pelroza.reports.exception.ExceptionHandler;
import com.pelroza.reports.persistence.AdminPersistenceService;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.service.CloudToServerMigrationService;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostedServlet extends HttpServlet {
   
	private static final long serialVersionUID = 2421495792157233074L;

    private final PlatformTypeEnum platformType = PlatformTypeEnum.HOSTED;

    private ViewRenderer viewRenderer;
    private UserPersistenceService userService;
    private ReportPersistenceService reportService;
    private AdminPersistenceService adminService;

	private String addOnKey;

    public HostedServlet(TemplateRenderer templateRenderer, ActiveObjects ao) throws Exception {
        viewRenderer = new ViewRenderer(platformType, templateRenderer);
        // The renderer is built first, and the hosted persistence instance is created before the
        // persistence services.
        PersistenceService.createHostedInstance(ao);
        userService = new UserPersistenceService();
        reportService = new ReportPersistenceService();
        adminService = new AdminPersistenceService();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
    	// The key is null when the init parameter is absent; super.init stores the config so
    	// getServletConfig still works.
    	addOnKey = config.getInitParameter("addOnKey");
        super.init(config);
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
        	// The key is set on every GET so that ContextBuilder's hosted branch can build add-on
        	// names and paths from it.
        	request.setAttribute("addOnKey", addOnKey);
            ViewServletUtils.processRequest(request, response, userService, viewRenderer, reportService, adminService);
        } catch (Exception e) {
        	ExceptionHandler.showErrorPage(e, viewRenderer, request, response);
		}
    }
    
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String action = request.getPathInfo();
			
			// Only an exact path info match triggers migration; every other POST returns without
			// writing a response.
			if("/migrate".equals(action)) {
			
				//Migrating only on server	
				CloudToServerMigrationService migrationService = new CloudToServerMigrationService();
				migrationService.migrate(request.getParameter("tenantReports"));
			}
		} catch (Exception e) {
			ExceptionHandler.showErrorPage(e, viewRenderer, request, response);
		}
	}

}
