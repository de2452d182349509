/*
 * Builds the model map that the UI templates render from. The map holds the request, a date
 * formatter in the user's time zone, user fields escaped for JavaScript and an escaper, plus
 * platform-specific entries: resource path, base URLs, add-on key, suffix, name and URL prefix. It
 * reads request attributes set earlier by the authentication filters and HostedServlet, so the
 * user and trial entries are null when those steps did not run.
 */
package com.pelroza.reports.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.Constants;
import com.pelroza.reports.helper.HttpUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.persistence.AioUser;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ContextBuilder {
    /**
     * builds the context params to be passed to the UI
     * 
     * @param request
     * @param platformType
     * @return
     * @throws JsonProcessingException
     */
    public static Map<String, Object> buildContext(HttpServletRequest request, PlatformTypeEnum platformType) throws JsonProcessingException {
        Map<String, Object> context = Maps.newHashMap();
        context.put("request", request);

        // The pattern gives abbreviated month, day, year, 12-hour time, AM/PM marker and zone
        // name; it uses the JVM default zone unless a user is present.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a z");
        context.put("dateFormatter", dateFormatter);

        AioUser loggedInUser = (AioUser)request.getAttribute("loggedInUser");
        if (loggedInUser != null) {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
            TimeZone timeZone = TimeZone.getTimeZone(loggedInUser.getTimeZone());

            String _userkey = loggedInUser.getUserkey();
            // ECMAScript escaping lets the value sit inside a JavaScript string literal, for
            // example a double quote becomes a backslash followed by the quote.
            _userkey = StringEscapeUtils.escapeEcmaScript(_userkey);
            context.put("userkey", _userkey);

            String _username = loggedInUser.getUsername();
            _username = StringEscapeUtils.escapeEcmaScript(_username);
            context.put("username", _username);

            try{
                dateFormatter.setTimeZone(timeZone);
            } catch (Exception e){}
            
            // The raw offset is in milliseconds and does not include daylight-saving shifts.
            context.put("tzOffsetRaw", timeZone.getRawOffset());
        }
        // The user entry is set even when it is null, so templates can test for it.
        context.put("loggedInUser", loggedInUser);
        context.put("esc", new StringEscapeUtils()); // $esc.escapeHtml4(...) for user values in markup


        switch (platformType) {
        case CLOUD:
            // In the DEV environment resources come from the app's own context path; otherwise
            // they come from a fixed CDN path.
            if("DEV".equals(Utils.getEnvironment())){
                context.put("resourcePath", request.getContextPath());
            } else {
                context.put("resourcePath", "//cdn.example/jr");
            }
            context.put("cloud", true);
            context.put("baseUrl", HttpUtils.getBaseUrl(request));
            
            if(loggedInUser != null) {
                context.put("jiraBaseUrl", loggedInUser.getTenant().getBaseUrl());
                // Dots in the key become underscores, so a key "a.b.c" gives the suffix "_a_b_c".
                context.put("addOnSuffix", "_" + StringUtils.replace(loggedInUser.getTenant().getAddOnKey(), ".", "_"));
                context.put("addOnKey", loggedInUser.getTenant().getAddOnKey());
                context.put("addOnName", Constants.addOnName(loggedInUser.getTenant().getAddOnKey()));
            }
            
            // Both values are null unless the cloud authentication filter set them on this
            // request.
            context.put("showTrialMessage", request.getAttribute("showTrialMessage"));
            context.put("trialExpirationDays", request.getAttribute("trialExpirationDays"));
            context.put("src", request.getParameter("src"));
            context.put("addOnUrlPrefix", "/aio");
            break;

        case HOSTED:
        	// HostedServlet and the hosted authentication filter put this attribute on the request
        	// from their init parameter.
        	Object addOnKey = request.getAttribute("addOnKey");
            if (addOnKey == null) {
                // fall back to the default add-on key when none was set on the request
                addOnKey = "com.pelroza.reports";
            }
            addOnKey = addOnKey.toString();
            context.put("addOnSuffix", "_" + StringUtils.replace(addOnKey.toString(), ".", "_"));
            context.put("addOnKey", addOnKey.toString());
            context.put("addOnName", Constants.addOnName(addOnKey.toString()));
            // For a key "a.b" and context "/ctx", this gives
            // "/ctx/download/resources/a.b:aio-jira-reports-resources".
            context.put("resourcePath", request.getContextPath() + "/download/resources/" + addOnKey.toString() + ":aio-jira-reports-resources");
            context.put("cloud", false);
            context.put("baseUrl", HttpUtils.getBaseUrl(request) + "/plugins/servlet");
            context.put("jiraBaseUrl", HttpUtils.getBaseUrl(request));
            context.put("src", request.getParameter("src"));
            
            // Two add-on keys get their own URL prefix, and every other key shares "/aio".
            if ("com.pelroza.timesheets".equals(addOnKey.toString())) {
            	context.put("addOnUrlPrefix", "/aio-ts");
            } else if ("com.pelroza.jira.tableau".equals(addOnKey.toString())) {
            	context.put("addOnUrlPrefix", "/aio-tb");
            } else {
            	context.put("addOnUrlPrefix", "/aio");
            }
            break;
        }

        return context;
    }

}
