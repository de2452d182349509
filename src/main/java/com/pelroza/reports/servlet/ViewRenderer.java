/*
 * Renders Velocity view templates from the view folder into the HTML response, in one of two ways
 * depending on the platform. The cloud type uses its own classpath Velocity engine built at
 * construction, and the hosted type uses the supplied TemplateRenderer. Every render merges a base
 * context built from the request with an optional message and the caller's entries, adds the
 * current server time, and rejects view names that contain a ".." path segment. render takes the
 * view name from the request path info, and the renderView overloads take it as an argument.
 */
package com.pelroza.reports.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class ViewRenderer {
	
	private VelocityEngine velocityEngine;
	private TemplateRenderer templateRenderer;
	private PlatformTypeEnum platformType;
	
    public ViewRenderer(PlatformTypeEnum platformType, TemplateRenderer templateRenderer) throws Exception {
    	this.templateRenderer = templateRenderer;
    	this.platformType = platformType;
    	// Only the cloud type gets a Velocity engine; a hosted renderer keeps it null and relies
    	// on templateRenderer instead.
    	if(PlatformTypeEnum.CLOUD.equals(platformType)){
            velocityEngine = ViewServletUtils.initVelocity();
    	}
	}

	public void render(HttpServletRequest request, HttpServletResponse response, Map<String,Object> context) 
			throws ResourceNotFoundException, ParseErrorException, Exception {
		// The path info becomes the view name, so "/saved" renders "/views/saved.vm".
		String viewName = request.getPathInfo();
        renderView(request, response, viewName, context);
	}

	public void renderView(HttpServletRequest request, HttpServletResponse response, String viewName, Map<String,Object> context) 
			throws Exception, IOException {
		// A null message means no "message" entry is added.
		renderView(request, response, viewName, context, null);
	}

	public void renderView(HttpServletRequest request, HttpServletResponse response, String viewName, Map<String,Object> context, String message) 
			throws ResourceNotFoundException, ParseErrorException, Exception {
		
		Map<String,Object> _context = ContextBuilder.buildContext(request, platformType); 
		// A blank message such as "  " is ignored, so no empty notice is shown.
		if(StringUtils.isNotBlank(message)){
			_context.put("message", message);
		}
		// Caller entries are merged after the base context and message, so they replace keys of
		// the same name, including "message".
		if(context != null){
			_context.putAll(context);
		}
		
		// Example: VIEW_FOLDER "/views" plus view "/teams" plus ".vm" gives "/views/teams.vm".
		String templatePath = ViewServletUtils.VIEW_FOLDER + viewName + ".vm";
		// The check runs before the content type is set, so a rejected name throws
		// ResourceNotFoundException without touching the response.
		if(!isWithinViewFolder(viewName)){
			throw new ResourceNotFoundException("Unable to find resource '" + templatePath + "'");
		}
    	response.setContentType("text/html;charset=UTF-8");
    	
		// There is no default case, so a platform type other than CLOUD or HOSTED sets the content
		// type and writes no body.
		switch (platformType) {
			case CLOUD:
				Template template = velocityEngine.getTemplate(templatePath);
				VelocityContext velocityContext = buildVelocityContext(_context);
				// The server time is added after the copy, so it replaces any "serverTime" the
				// caller supplied; the hosted branch does the same.
				velocityContext.put("serverTime", new Date().getTime());
	            StringWriter writer = new StringWriter();
	            // The template is merged into a buffer first, and the result is printed to the
	            // response in one call.
	            template.merge(velocityContext, writer);
	            response.getWriter().print(writer.toString());
				break;
			case HOSTED:
				_context.put("serverTime", new Date().getTime());
				templateRenderer.render(templatePath, _context, response.getWriter());
				break;
		}
	}

	/**
	 * A null name passes the check and is left for later steps to handle.
	 */
	private static boolean isWithinViewFolder(String viewName) {
		if(viewName == null){
			return true;
		}
		// Splitting on "/" or "\" checks each segment: "/a/../b" yields "..", so it is rejected,
		// while "/a..b" has no such segment and passes.
		for (String segment : viewName.split("[/\\\\]")) {
			// Trimming means a segment written with spaces, such as " .. ", is rejected as well.
			if("..".equals(segment.trim())){
				return false;
			}
		}
		return true;
	}

	/**
	 * The map entries are copied one by one into a new VelocityContext, so later puts on it do not
	 * change the caller's map.
	 */
	private static VelocityContext buildVelocityContext(Map<String, Object> context) {
	    VelocityContext velocityContext = new VelocityContext();
        for (String key : context.keySet()) {
            velocityContext.put(key, context.get(key));
        }
	    return velocityContext;
	}

	public PlatformTypeEnum getPlatformType() {
		return platformType;
	}
	

}
