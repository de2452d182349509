/*
 * Wraps the rest of the filter chain for public AJAX endpoints, logging any exception it throws
 * and rendering an error page through ExceptionHandler. A cloud ViewRenderer is created only when
 * the "platformType" init parameter is exactly "CLOUD". Otherwise the renderer stays null and is
 * passed to showErrorPage as null.
 */
package com.pelroza.reports.servlet;

import com.pelroza.reports.exception.ExceptionHandler;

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

public class PublicAjaxExceptionFilterCloud implements Filter {

    static Logger logger = Logger.getLogger(PublicAjaxExceptionFilterCloud.class);

    private ViewRenderer viewRenderer;

    public PublicAjaxExceptionFilterCloud() throws Exception {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if ("CLOUD".equals(filterConfig.getInitParameter("platformType"))) {
        	try{
                viewRenderer = new ViewRenderer(PlatformTypeEnum.CLOUD, null);
        	} catch (Exception e){
        		// A failure to build the renderer is logged, but init still succeeds and the
        		// renderer remains null.
        		logger.error("Failed to create view renderer", e);
        	}
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            // All filtering work happens downstream; this filter only intercepts what the rest of
            // the chain throws.
            chain.doFilter(request, response);
        } catch (Exception e) {
	        logger.error(e.getMessage(), e);
            ExceptionHandler.showErrorPage(e, viewRenderer, (HttpServletRequest) request, (HttpServletResponse) response);
        }
    }

    @Override
    public void destroy() {
    }

}
