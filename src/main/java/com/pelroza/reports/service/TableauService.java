/*
 * Answers Tableau connector requests for a user identified by a Base64-encoded Tableau key. After
 * resolving the user and building OAuth parameters, it either validates JQL through a count query,
 * builds a field schema from Jira's field list, or fetches one page of issue, worklog or history
 * rows. A fetch turns the posted schema and selected field IDs into a list-report DTO and fills it
 * through OfflineReportService. It then flattens the data with Normalizer and reads the rows back
 * from a temporary DBEngine mart that is dropped afterwards.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.exception.InvalidAccessCodeException;
import com.pelroza.reports.exception.InvalidJQLException;
import com.pelroza.reports.exception.InvalidTableauURLException;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.DataSet;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.OAuthParams;
import com.pelroza.reports.model.ReportType;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.servlet.PlatformTypeEnum;
import com.nimbusds.jose.util.Base64;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TableauService {

    public static String[] REMOVABLE_ATTRIBUTES = {"expand", "self", "avatarUrls", "iconUrl", "viewUrl", "searchUrl"};

    static Logger logger = Logger.getLogger(TableauService.class);

    /**
     * The access code is checked only when the user has one set. The issue count is returned on
     * success. A failure whose message has errorMessages becomes an InvalidJQLException with the
     * first message, and a failure with a blank message becomes a generic exception.
     */
    public Object validateJql(String jql, String tableauAccessCode, String tableauKey
            , PlatformTypeEnum platformType, HttpServletRequest request) throws Exception {
        AioUser user = fetchUser(tableauKey);

        if (StringUtils.isNotBlank(user.getTableauAccessCode())
                && !StringUtils.equals(user.getTableauAccessCode(), tableauAccessCode))
            throw new InvalidAccessCodeException();

        OAuthParams oAuthParams = OAuthParams.build(platformType, request, user, null);

        SearchService searchService = new SearchService();
        try {
            return searchService.size(oAuthParams, jql);
        } catch (Exception e) {
            if (StringUtils.isNotBlank(e.getMessage())) {
                if (e.getMessage().contains("errorMessages"))
                    throw new InvalidJQLException(JsonUtils.stringToJsonNode(e.getMessage())
                            .get("errorMessages").get(0).asText());
                else
                    throw e;
            }
            else
                throw new Exception("Unable to validate JQL. Please try again later.");
        }
    }

    /**
     * Reads Jira's full field list and lets TableauSchemaBuilder turn it into the user's Tableau
     * schema.
     */
    public List<Field> schema(String tableauKey, PlatformTypeEnum platformType, HttpServletRequest request)
            throws Exception {
        AioUser user = fetchUser(tableauKey);
        OAuthParams oAuthParams = OAuthParams.build(platformType, request, user, null);

        OAuthService authService = OAuthService.getInstance();
        String jiraFields = authService.get(oAuthParams, "/rest/api/latest/field");
        TableauSchemaBuilder schemaBuilder = new TableauSchemaBuilder();
        return schemaBuilder.build(JsonUtils.stringToJsonNode(jiraFields), user);
    }

    /**
     * The incoming key is Base64-decoded before the lookup. A key that matches no user gives an
     * InvalidTableauURLException.
     */
    public AioUser fetchUser(String tableauKey) throws Exception {
        UserPersistenceService ups = new UserPersistenceService();

        AioUser user = ups.findByTableauKey(new Base64(tableauKey).decodeToString());

        if (user == null)
            throw new InvalidTableauURLException();

        return user;
    }

    /**
     * The request body supplies jql (a JSON null or missing value becomes ""), selectedFieldIds,
     * schema and start. Selected IDs not found in the schema are dropped. Worklog mode keeps
     * worklog fields, while otherwise history or non-history fields are kept. In worklog and
     * history modes issuekey is added to the field list. Only reportable fields become rows.
     */
    private Object fetch(JsonNode postDataNode, String tableauKey, boolean worklog,
                         PlatformTypeEnum platformType, HttpServletRequest request, boolean history) throws Exception {
        String jql = JsonUtils.isJsonNull(postDataNode.get("jql")) ? "" : postDataNode.get("jql").asText();
        JsonNode idNodes = postDataNode.get("selectedFieldIds");
        JsonNode schema = postDataNode.get("schema");
        int start = postDataNode.get("start").asInt();
        AioUser user = fetchUser(tableauKey);
        OAuthParams oAuthParams = OAuthParams.build(platformType, request, user, null);

        List<Field> schemaFields = JsonUtils.stringToType(JsonUtils.objectToJsonString(schema), new TypeReference<List<Field>>() { });

        DTO dto = new DTO();
        dto.setSchema(schemaFields);
        dto.setType(ReportType.list);
        Collection<Field> fieldsToFetch = Lists.newArrayList();
        for (JsonNode idNode : idNodes) {
            Field f = Fielder.findInFields(idNode.asText(), schemaFields);
            if (f != null)
                fieldsToFetch.add(f);
        }
        if (worklog) {
            fieldsToFetch = Fielder.worklogFields(fieldsToFetch);
            fieldsToFetch.add(Fielder.findInFields("issuekey", schemaFields));
        }
        else {
            fieldsToFetch = Fielder.nonWorklogFields(fieldsToFetch);
            if (history) {
                fieldsToFetch = Fielder.historyFields(fieldsToFetch);
                fieldsToFetch.add(Fielder.findInFields("issuekey", schemaFields));
            } else
                fieldsToFetch = Fielder.nonHistoryFields(fieldsToFetch);
        }
        List<Field> reportable = Lists.newArrayList();
        for (Field f : fieldsToFetch) {
            if (f.isReportable())
                reportable.add(f);
        }
        dto.setRow(reportable);
        dto.setColumn(Lists.<Field>newArrayList());
        dto.setData(Lists.newArrayList());
        dto.setTimezone(user.getTimeZone());

        dto.setTableau(true);

        OfflineReportService offlineReportService = new OfflineReportService();
        Map<String, Object> out = Maps.newHashMap();
        try {
            int fetched = offlineReportService.fetchIssues(oAuthParams, dto, jql, false, start, "Tableau: " + user.getUsername());
            // The returned "fetched" value is the offset the caller should pass as start on its
            // next request.
            out.put("fetched", start + fetched);
        } catch (Exception e) {
            logger.debug("Tableau start: " + start);
            logger.error(e.getMessage(), e);
            // After a failed page the offset still moves ahead, by 10 in history mode and by
            // SearchService.PAGESIZE otherwise, with empty results, so the caller can go on past
            // that page.
            out.put("fetched", start + (history ? 10 : SearchService.PAGESIZE));
            out.put("results", Lists.newArrayList());
            return out;
        }

        DataSet dataSet = Normalizer.extract(dto, user);

        // The mart exists only for this request: it is created from the normalized data, queried
        // into row maps and then dropped.
        DBEngine dbEngine = DBEngine.getInstance();
        String datamartID = dbEngine.createMartNew(dataSet, dto);
        out.put("results", dbEngine.queryMartForMap(datamartID, dto));
        dbEngine.dropMart(datamartID);

        return out;
    }

    public Object issueWorklogs(JsonNode postDataNode, String tableauKey,
                                PlatformTypeEnum platformType, HttpServletRequest request) throws Exception {
        // Worklog mode, no history.
        return fetch(postDataNode, tableauKey, true, platformType, request, false);
    }

    public Object issueHistory(JsonNode postDataNode, String tableauKey,
                               PlatformTypeEnum platformType, HttpServletRequest request) throws Exception {
        // History mode without worklogs.
        return fetch(postDataNode, tableauKey, false, platformType, request, true);
    }

    public Object issues(JsonNode postDataNode, String tableauKey,
                         PlatformTypeEnum platformType, HttpServletRequest request) throws Exception {
        // Plain issue fields: neither worklog nor history.
        return fetch(postDataNode, tableauKey, false, platformType, request, false);
    }
}
