/*
 * Prepares the data for each view page from the request's path info and then renders it.
 * processRequest reads the "loggedInUser" attribute set by the request filters and checks the path
 * against a series of independent if blocks, filling a shared context map through the user,
 * report, admin, OAuth and Tableau services. Since the path is a single value, at most one block
 * adds data, and unknown paths render with an empty context. The ViewRenderer's platform type
 * chooses between hosted and cloud redirect URLs and link prefixes, and decides whether license
 * checks run. initVelocity builds the classpath-based Velocity engine that cloud renderers use.
 */
package com.pelroza.reports.servlet;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.exception.LicenseExpiredException;
import com.pelroza.reports.helper.HttpUtils;
import com.pelroza.reports.model.OAuthParams;
import com.pelroza.reports.persistence.AdminPersistenceService;
import com.pelroza.reports.persistence.AioReport;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.service.OAuthService;
import com.pelroza.reports.service.TableauService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class ViewServletUtils {

		static Logger logger = Logger.getLogger(ViewServletUtils.class);
    	
		public static void processRequest(HttpServletRequest request, HttpServletResponse response, 
				UserPersistenceService userService, ViewRenderer viewRenderer, ReportPersistenceService reportService, AdminPersistenceService adminService) 
						throws ResourceNotFoundException, ParseErrorException, Exception{
			Map<String,Object> context = Maps.newHashMap();
			// This is null unless a filter earlier in the chain stored the user under this
			// attribute name.
			AioUser loggedInUser = (AioUser)request.getAttribute("loggedInUser");
			String action = request.getPathInfo();
	
			if("/saved".equals(action)){
				ArrayList<AioReport> savedReports = Lists.newArrayList(userService.getSavedReports(loggedInUser));
				context.put("savedReports", savedReports);
				context.put("sharedReports", userService.getSharedReports(loggedInUser));
				// Scheduled reports are derived only from the user's own saved list, not from the
				// shared reports.
				context.put("scheduledReports", reportService.getScheduledReports(savedReports));
			}
			
			if("/oauth".equals(action)){
				// The callback first stores the access token built from the returned oauth_token
				// and oauth_verifier, and then picks where the page sends the user next.
				OAuthParams oAuthParams = OAuthParams.build(viewRenderer.getPlatformType(), request, loggedInUser, action);		
				userService.createAccessToken(oAuthParams, request.getParameter("oauth_token"),
						request.getParameter("oauth_verifier"));
				String _action = request.getParameter("action");
				if(PlatformTypeEnum.HOSTED.equals(viewRenderer.getPlatformType())){

					
					String redirectUrlPrefix = "";
					// In hosted mode the add-on key picks the servlet path: "com.pelroza.reports"
					// goes to "/plugins/servlet/aio/view/...", any other key to the "aio-ts" path
					// for rest, and for non-rest actions any key other than the two named ones
					// goes to the "aio-tb" tableau view.
					if("rest".equals(_action)){
						if("com.pelroza.reports".equals(oAuthParams.getAddOnKey())){
							redirectUrlPrefix = oAuthParams.getBaseUrl()+ "/plugins/servlet/aio/view/rest";
						} else {
							redirectUrlPrefix = oAuthParams.getBaseUrl()+ "/plugins/servlet/aio-ts/view/rest";
						}
					} else {
						if("com.pelroza.reports".equals(oAuthParams.getAddOnKey())){
							redirectUrlPrefix = oAuthParams.getBaseUrl()+ "/plugins/servlet/aio/view/saved";
						} else if("com.pelroza.timesheets".equals(oAuthParams.getAddOnKey())){
							redirectUrlPrefix = oAuthParams.getBaseUrl()+ "/plugins/servlet/aio-ts/view/saved";
						} else {
							redirectUrlPrefix = oAuthParams.getBaseUrl()+ "/plugins/servlet/aio-tb/view/tableau";
						}
					}
					context.put("redirectUrl", redirectUrlPrefix);
					
				} else {
					
					// In cloud mode the target is baseUrl + "/plugins/servlet/ac/" + addOnKey, and
					// the tableau add-on key takes precedence over the "rest" action.
					String redirectUrlPrefix = oAuthParams.getBaseUrl() + "/plugins/servlet/ac/" +oAuthParams.getAddOnKey();
					if("com.pelroza.jira.tableau".equals(oAuthParams.getAddOnKey())){
						context.put("redirectUrl", redirectUrlPrefix + "/jira-tableau-create");
					} else if("rest".equals(_action)){
						context.put("redirectUrl", redirectUrlPrefix + "/jira-reports-rest");
					}else {
						context.put("redirectUrl", redirectUrlPrefix + "/jira-reports-open");
					}
				}
			}
			
			// The "link" parameter is read for every action, but only the unsubscribe and
			// tableauconnect blocks use it.
			String tableauKey = request.getParameter("link");
			if("/unsubscribe".equals(action)){
				String reportName = userService.unsubscribe(tableauKey);
				context.put("reportName", reportName);
			}
			
			if("/dashboard".equals(action) || "/dashboard-hosted".equals(action)){
				ArrayList<AioReport> savedReports = Lists.newArrayList(userService.getSavedReports(loggedInUser));
				// The dashboard list combines the user's own saved reports and the reports shared
				// with them in one list.
				savedReports.addAll(userService.getSharedReports(loggedInUser));
				context.put("savedReports", savedReports);
				
			}
			
			if("/sample".equals(action)){
				// Canned reports are populated for the user before they are read, so the list
				// reflects that call.
				reportService.populateCannedReports(loggedInUser);
				ArrayList<AioReport> cannedReports = Lists.newArrayList(reportService.getCannedReports());
				ArrayList<String> cannedReportCategories = Lists.newArrayList(ReportPersistenceService.getCannedReportCategories());
				context.put("cannedReports", cannedReports);
				context.put("cannedReportCategories", cannedReportCategories);
			}
			
			if("/tableau".equals(action)){
				Map<String,Object> out = Maps.newHashMap();
				OAuthParams oAuthParams = OAuthParams.build(viewRenderer.getPlatformType(), request, loggedInUser, action);
				// initOAuth writes its details into out, which the view receives as "tableauInfo"
				// whether or not the check succeeds.
				boolean valid = OAuthService.getInstance().initOAuth(oAuthParams,out);
				
				context.put("oAuthValid", valid);
				context.put("tableauInfo", out);
				context.put("tableauRequest", true);
				
				if(valid){
					String contextPath = "/aio";
					if(PlatformTypeEnum.HOSTED.equals(viewRenderer.getPlatformType())){
						contextPath = "/plugins/servlet/aio-tb";
					}
					// Example: in hosted mode the connector URL is the request base URL +
					// "/plugins/servlet/aio-tb/public/tableauconnect?link=" + key; in cloud mode
					// "/aio" replaces the servlet path.
					String connectorUrl = new StringBuffer(HttpUtils.getBaseUrl(request)).
							append(contextPath+"/public/tableauconnect?link=").
							append(userService.createOrFindTableauConnectorKey(loggedInUser)).toString();
				context.put("connectorUrl", connectorUrl);
				}
			}
			
			if("/rest".equals(action)){
				Map<String,Object> out = Maps.newHashMap();
				OAuthParams oAuthParams = OAuthParams.build(viewRenderer.getPlatformType(), request, loggedInUser, action);
				boolean valid = OAuthService.getInstance().initOAuth(oAuthParams,out);
				
				context.put("oAuthValid", valid);
				context.put("restInfo", out);
				context.put("restRequest", true);
				
				if(valid){
					// The REST API token is created or looked up only after OAuth is valid.
					context.put("respApiToken", userService.createOrFindRestApiToken(loggedInUser));
				}
			}
			
			if("/tableauconnect".equals(action)){
				// The connector request identifies its user by the link key, replacing the
				// filter's attribute value.
				loggedInUser = new TableauService().fetchUser(tableauKey);
				if(PlatformTypeEnum.CLOUD.equals(viewRenderer.getPlatformType())) {
					AioTenant tenant = loggedInUser.getTenant();
					String sen = tenant.getServiceEntitlementNumber();
					boolean status = tenant.getLicenseActive();
					logger.debug(tenant.getAddOnKey() + ", " + sen+ ", " + status);

					// Access is refused only when the license is inactive and the trial has no end
					// date or has already ended; an inactive license with a trial ending tomorrow
					// still passes.
					if(!status && (tenant.getTrialEnd() == null || tenant.getTrialEnd().before(new Date()))){
						throw new LicenseExpiredException(tenant.getAddOnKey());
					}
		
				}
				// The user resolved from the key is put into the view context.
				context.put("loggedInUser", loggedInUser);
			}
			
			if ("/teams".equals(action)){
				context.put("myTeams", Lists.newArrayList(loggedInUser.getTeams()));
				context.put("sharedTeams", Lists.newArrayList(loggedInUser.getSharedTeams()));
			}
			
			if ("/admin_preferences".equals(action)){
				context.put("adminPreferences", adminService.getAddOnPreferences(loggedInUser));
			}
			
			if ("/my_preferences".equals(action)){
				context.put("myPreferences", userService.getMyPreferences(loggedInUser));
			}
			// Every action, including ones that added nothing, ends by rendering the view named by
			// the same path info.
			viewRenderer.render(request, response, context);
		}
    	
    	/**
    	 * This folder is the fixed prefix that ViewRenderer puts before each view name.
    	 */
    	static final String VIEW_FOLDER = "/views";    	

    	public static VelocityEngine initVelocity() throws Exception {
    		VelocityEngine velocityEngine = new VelocityEngine();
    		Properties properties = new Properties();
    		// Templates are loaded only from the classpath, so view paths such as
    		// "/views/saved.vm" resolve against the plugin's resources.
    		properties.setProperty("resource.loader", "classpath");
    		properties.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
    		// NullLogSystem discards Velocity's own log output.
    		properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
    		velocityEngine.init(properties);
    		return velocityEngine;
    	}
}
