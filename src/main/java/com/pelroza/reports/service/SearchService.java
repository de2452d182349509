/*
 * Sends JQL searches to the Jira REST search endpoint through the shared OAuthService. search
 * loops over pages of issues and builds each request body with buildSearchJson, while size sends a
 * zero-result request and reads only the total.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.model.OAuthParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SearchService {

    /**
     * PAGESIZE is the default page size. TableauService also uses it to skip ahead after a failed
     * fetch.
     */
    public static int PAGESIZE = 100, PAGESIZE_Sizing = 10;

    static Logger logger = Logger.getLogger(SearchService.class);

    OAuthService authService;

    public SearchService() throws Exception{
        authService = OAuthService.getInstance();
    }

    /**
     * Each request starts at the running offset, which then grows by the number of issues
     * returned. Only when fetchAll is true does it loop on until that offset reaches the reported
     * total. Example: with start 0, a total of 250 and pages of 100, requests go out at 0, 100 and
     * 200. Only the issues are returned, not the total.
     */
    public List<JsonNode> search(OAuthParams oAuthParams, Set<String> queryFields, String jql, boolean fetchAll,
                                 int start, String schedReportID) throws Exception {
        int total = 0, fetched = start;
        List<JsonNode> results = new ArrayList<JsonNode>();
        do {
            String searchJson = buildSearchJson(queryFields, jql, fetched, PAGESIZE);
            String response = authService.post(oAuthParams, "/rest/api/latest/search", searchJson);
            JsonNode json = JsonUtils.stringToJsonNode(response);
            JsonNode issuesFetched = json.get("issues");
            fetched += issuesFetched.size();
            Utils.addAll(results, issuesFetched.elements());
            total = json.get("total").asInt();
            // The check keeps the progress percentage from dividing by zero when the search
            // matches nothing.
            if (total > 0)
                logger.debug("Progress (" + schedReportID + "): " + fetched + "/" + total + " ("
                        + ((fetched * 100) / total) + "%)");
        } while (fetchAll && fetched < total);

        return results;
    }

    private String buildSearchJson(Set<String> fieldIds, String jql, int startAt, int pageSize)
    throws JsonProcessingException {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("startAt", startAt);
        map.put("maxResults", pageSize);

        // Asking for the changelog caps the page at 10 issues whatever pageSize was given. search
        // still stays in step because it advances by the count actually returned.
        if (fieldIds.contains("changelog")) {
            map.put("expand", new String[]{"changelog"});
            map.put("maxResults", 10);
        }
        else {
            map.put("expand", new String[]{""});
        }

        if (StringUtils.hasLength(jql)) {
            // Doubled backslashes in the JQL are collapsed to single ones before it is sent.
            jql = jql.replace("\\\\", "\\");
            map.put("jql", jql);
        }

        map.put("fields", fieldIds);

        return JsonUtils.objectToJsonString(map);
    }

    /**
     * With maxResults 0 the response carries only the match count. TableauService uses this to
     * validate JQL.
     */
    public int size(OAuthParams oAuthParams, String jql) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("startAt", 0);
        map.put("maxResults", 0);
        map.put("expand", new String[]{""});

        if (StringUtils.hasLength(jql)) {
            jql = jql.replace("\\\\", "\\");
            map.put("jql", jql);
        }

        String searchJson = JsonUtils.objectToJsonString(map);

        String response = authService.post(oAuthParams, "/rest/api/latest/search", searchJson);
        JsonNode json = JsonUtils.stringToJsonNode(response);

        return json.get("total").asInt();
    }
}
