/*
 * Runs saved reports outside an interactive request. For each report it logs in as the owner,
 * loads the Jira field schema, builds JQL from the report's filter and timesheet settings, then
 * fetches matching issues, enriches them and hands them to ReportingService. The scheduled entry
 * point exports the results to an xlsx workbook and emails it, either to each schedule's
 * recipients or as one combined summary mail. All enrichment steps in fetchIssues share one
 * OAuthParams and change the issue JsonNodes in place. The static JQL and date helpers write
 * computed start and end dates back into the DTO.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.FilterType;
import com.pelroza.reports.model.OAuthParams;
import com.pelroza.reports.persistence.AdminPersistenceService;
import com.pelroza.reports.persistence.AioReport;
import com.pelroza.reports.persistence.AioSchedRepRcpt;
import com.pelroza.reports.persistence.AioScheduledReport;
import com.pelroza.reports.persistence.AioTeamMember;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.servlet.PlatformTypeEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.springframework.stereotype.Service;

@Service
public class OfflineReportService {
    /**
     * Collaborators are built once in the constructor and shared by every call on this service;
     * authService comes from OAuthService.getInstance, and the others are new objects owned by
     * this instance.
     */
    OAuthService authService;
    UserPersistenceService userPersistenceService;
    ReportPersistenceService reportPersistenceService;
    SearchService searchService;
    ReportingService reportingService;
    EmailService emailService;
    TrendReportingService trendReportingService;
    TenantPersistenceService tenantPersistenceService;
    static Logger logger = Logger.getLogger(OfflineReportService.class);

    /**
     * Builds every collaborator eagerly, so an exception from any of them aborts construction of
     * the service.
     */
    public OfflineReportService() throws Exception{
        authService = OAuthService.getInstance();
        userPersistenceService = new UserPersistenceService();
        reportPersistenceService = new ReportPersistenceService();
        searchService = new SearchService();
        reportingService = new ReportingService();
        emailService = new EmailService();
        trendReportingService = new TrendReportingService();
        tenantPersistenceService = new TenantPersistenceService();
    }

    /*
     * Run Report from OfflineReportsService and send the report as email
     */
    public void run(List<AioScheduledReport> reportSchedules, PlatformTypeEnum platformType, HttpServletRequest request,
                    String baseUrl, String addOnKey, boolean summary, AioUser summaryRecipient) throws Exception{
        // dtos and resultss are parallel lists: position k of each belongs to the same successful
        // schedule. They are filled only in summary mode.
        List<DTO> dtos = Lists.newArrayList();
        List<String> resultss = Lists.newArrayList();
        String emailUrlPrefix = baseUrl;
        // Example: a hosted base URL with add-on key "com.pelroza.reports" gives baseUrl +
        // "/plugins/servlet/aio/public". Any other hosted key gets the aio-ts path, and any other
        // platform gets "/aio/public".
        if (PlatformTypeEnum.HOSTED.equals(platformType)) {
            if ("com.pelroza.reports".equals(addOnKey)) {
                emailUrlPrefix = baseUrl + "/plugins/servlet/aio/public";
            }
            else {
                emailUrlPrefix = baseUrl + "/plugins/servlet/aio-ts/public";
            }
        }
        else {
            emailUrlPrefix = baseUrl + "/aio/public";
        }

        for (AioScheduledReport reportSchedule : reportSchedules) {
            try {
                AioReport report = reportSchedule.getReport();
                String debugID = "Schedule: " + reportSchedule.getID();
                // The single-report run must return a map with "viewData" and "dto" entries;
                // viewData is serialized to JSON text, which is the form the exporter takes.
                Map<String, Object> out = run(report, debugID, false, platformType, request);
                String results = JsonUtils.objectToJsonString(out.get("viewData"));
                DTO dto = (DTO) out.get("dto");

                if (summary) {
                    resultss.add(results);
                    dtos.add(dto);
                }
                else {
                    emailSingleReport(reportSchedule, results, dto, emailUrlPrefix);
                }
            }
            catch (Exception e) {
                // In summary mode a failing schedule is skipped so the remaining ones can still
                // reach the summary. Otherwise the first failure ends the loop, and later
                // schedules are neither run nor emailed.
                if(summary) continue;
                else throw e;
            }
        }
        // No summary mail goes out when the schedule list was empty or every schedule failed.
        if(summary && dtos.size() > 0)
            emailSummaryReport(dtos,resultss,summaryRecipient);
    }

    /**
     * Exports every collected report into one workbook through the list form of
     * ExportService.export and mails the bytes as a single attachment.
     */
    private void emailSummaryReport(List<DTO> dtos,List<String> resultss, AioUser summaryRecipient) throws Exception {
        ExportService exportService = new ExportService();
        exportService.export(dtos,resultss);
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        exportService.writeFileToOutputStream(boas,"xlsx");
        byte[] byteArray = boas.toByteArray();
        // The file name is built from "Daily Summary" plus the current date in MMM-dd-yyyy form.
        String attachmentName = Utils.generateExportFileName("Daily Summary " + DateUtils.format(new Date(),"MMM-dd-yyyy"), "xlsx");
        // The recipient is passed as both sender and receiver. There is no unsubscribe link,
        // published link or URL prefix. A failure goes to the caller, which logs it.
        emailService.sendSubscriptionEmail(summaryRecipient, summaryRecipient, attachmentName, byteArray, null, null, false, null);
    }

    /**
     * Builds the xlsx once and sends the same byte array to every resolved recipient of the
     * schedule.
     */
    private void emailSingleReport(AioScheduledReport reportSchedule, String results, DTO dto, String emailUrlPrefix)  throws Exception{
        String format = "xlsx";
        AioReport report = reportSchedule.getReport();

        ExportService exportService = new ExportService();
        exportService.export(dto,results);

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        exportService.writeFileToOutputStream(boas,format);

        byte[] byteArray = boas.toByteArray();

        // When the schedule publishes, the results are stored first and the report is then
        // reloaded, so that the name and published link used below come from the stored record.
        if(reportSchedule.isPublish()){
            reportPersistenceService.publish(report.getID(), results, report.getOwner());
            report = reportPersistenceService.findByID(report.getID(),report.getOwner());
        }

        String attachmentName = Utils.generateExportFileName(report.getName(), format);

        // Each recipient entry expands to all members of its team when a team is set, or else to
        // its single recipient. Nothing is deduplicated, so a user reached through two entries
        // gets two emails.
        for (AioSchedRepRcpt sharedReportRecipient : reportSchedule.getScheduledReportRecipient()) {
            List<AioUser> recipients = Lists.newArrayList();

            if (sharedReportRecipient.getTeam() != null) {
                for (AioTeamMember tm : sharedReportRecipient.getTeam().getMembers()) {
                    recipients.add(tm.getUser());
                }
            }
            else {
                recipients.add(sharedReportRecipient.getRecipient());
            }
            for(AioUser recipient: recipients) {
                try {
                    // The owner is the only recipient who can be skipped, and only when their
                    // preferences exist and have daily summary enabled. Null preferences mean
                    // nobody is skipped.
                    if (reportSchedule.getReport().getOwner().getPreferences() != null && reportSchedule.getReport().getOwner().getPreferences().isDailySummary() && recipient.equals(reportSchedule.getReport().getOwner())) continue;
                    emailService.sendSubscriptionEmail(report.getOwner(), recipient, attachmentName, byteArray,
                                                       sharedReportRecipient.getUnsubscribeLink(), report.getPublishedLink(), reportSchedule.isPublish(), emailUrlPrefix);
                }
                catch (Exception e) {
                    // Send failures are logged per recipient and swallowed, so one bad address
                    // does not stop the remaining mails.
                    logger.error(e.getMessage(),e);
                    //TODO: Handle email error
                }
            }
        }
    }

    /**
     * Logs in as the report owner before any Jira call, because every later REST call reuses this
     * oAuthParams. The steps run in a fixed order: schema, DTO, JQL, issues, processing. Schema
     * fields are needed to convert the report, and the DTO is needed to build the JQL.
     */
    public Map<String, Object> run(AioReport report, String debugID, boolean jsonOnly, PlatformTypeEnum platformType, HttpServletRequest request) throws Exception,
                                                                                                                                                         ParseException, JsonParseException, JsonMappingException, IOException, JsonProcessingException {
        //TODO Check for the authentication i.e. if this is a valid requester
        AioUser user = report.getOwner();
        OAuthParams oAuthParams = OAuthParams.build(platformType, request, user, null);
        authService.login(oAuthParams);

        //Load the schema
        Map<String, Object> schemaMap = buildSchema(oAuthParams);
        // These unchecked casts require buildSchema's result to carry a List of Field under
        // "schema" and a String-to-Integer map under "priorities".
        List<Field> schema = (List<Field>) schemaMap.get("schema");
        Map<String, Integer> priorities = (Map<String, Integer>) schemaMap.get("priorities");

        //Load DTO
        DTO dto = reportPersistenceService.convertAioReportToDto(report, user, schema);
        dto.setSchema(schema);
        dto.setTimezone(user.getTimeZone());
        dto.setPriorities(priorities);

        // Cloud reports take the owner's tenant base URL. Other platforms use the first stored
        // tenant, so at least one tenant record must exist or the array index fails.
        if (PlatformTypeEnum.CLOUD.equals(platformType)) {
            dto.setJiraBaseUrl(user.getTenant().getBaseUrl());
        }
        else {
            dto.setJiraBaseUrl(tenantPersistenceService.findAll()[0].getBaseUrl());
        }

        //Build JQL
        String jql = buildJql(oAuthParams, dto);

        //If trend is set, compute more issues for trend maths
        if (dto.isTrend()) {
            //Compute grand total
            int grandTotal = searchService.size(oAuthParams, jql);
            // Trend mode never downloads issues. The grand total counts every match of the base
            // query, and each trend bucket then adds one synthetic issue that holds only its
            // counts.
            dto.setIssues(Lists.<JsonNode>newArrayList());

            //Compute via JQL strategy
            List<List<Object>> trendJqls = trendReportingService.trendJqls(dto);
            // Each entry holds the bucket's JQL at index 0 and, at index 1, a mutable map of field
            // values that becomes the synthetic issue's fields.
            for (List<Object> trendJql : trendJqls) {
                String _jql = trendJql.get(0).toString();
                Map<String, String> _issue = (Map<String, String>) trendJql.get(1);
                // The bucket condition is ANDed onto the base query in parentheses; with a blank
                // base the bucket JQL is used alone.
                if (StringUtils.isNotBlank(jql)) {
                    _jql = "(" + jql + ") and (" + _jql + ")";
                }
                int size = searchService.size(oAuthParams, _jql);
                Map<String, Map<String, String>> issue = Maps.newHashMap();

                // Example: a grand total of 200 and a bucket size of 50 store aio_total "50" and
                // aio_total_percent "25.0". Because the division is done in doubles, a grand total
                // of 0 gives "NaN" or "Infinity" instead of an exception.
                _issue.put("aio_total", "" + size);
                _issue.put("aio_total_percent", "" + (size * 100.00/(grandTotal*1.0)));
                issue.put("fields", _issue);
                // The map is turned into JSON text and parsed back to get a JsonNode shaped like a
                // real issue, with a "fields" object.
                dto.getIssues().add(JsonUtils.stringToJsonNode(JsonUtils.objectToJsonString(issue)));
            }
        }
        else {
            //Load Jira Issues
            fetchIssues(oAuthParams, dto, jql, true, 0, debugID);
        }

        //Process and Generate Output
        logger.debug("Processing");
        return reportingService.process(dto, jsonOnly, user);
    }


    /**
     * Searches Jira, then enriches the issues in a fixed order: epics, worklogs and project (each
     * only when the query field map asks for it), then versions, then history. The method replaces
     * the DTO's issues and returns how many were fetched. History runs last because it moves the
     * top-level changelog into fields.
     */
    public int fetchIssues(OAuthParams oAuthParams, DTO dto, String jql, boolean fetchAll, int start, String schedReportId) throws JsonProcessingException,
                                                                                                                                  Exception, IOException, JsonParseException, JsonMappingException, ParseException {
        //Get Epic Params
        Map<String, Object> queryFieldsMap = SchemaBuilder.queryFields(dto);
        // fetchEpic and epicLinkOnly default to false when their keys are absent.
        boolean fetchEpic = (queryFieldsMap.containsKey("fetchEpic")) && (Boolean) queryFieldsMap.get("fetchEpic");
        boolean epicLinkOnly = (queryFieldsMap.containsKey("epicLinkOnly")) && (Boolean) queryFieldsMap.get("epicLinkOnly");
        // fetchWorklog and fetchProject are unboxed directly, so SchemaBuilder.queryFields must
        // always supply both keys, or unboxing throws.
        boolean fetchWorklog = (Boolean) queryFieldsMap.get("fetchWorklog");
        boolean fetchProject = (Boolean) queryFieldsMap.get("fetchProject");
        Object epicNameFieldId = queryFieldsMap.get("epicNameFieldId");
        Object epicLinkFieldId = queryFieldsMap.get("epicLinkFieldId");
        Set<String> queryFields = (Set<String>) queryFieldsMap.get("queryFields");
        dto.setQueryFields(Lists.<String>newArrayList(queryFields));

        //Load fresh data from Jira
        List<JsonNode> issues = searchService.search(oAuthParams, queryFields, jql, fetchAll, start, schedReportId);
        // The timings start after the search, so the final log line covers enrichment only.
        // Integer division by 1000 logs whole seconds, so a step under one second shows 0.
        long pst = (new java.util.Date()).getTime();
        if (fetchEpic) {
            //Process Epic
            long st = (new java.util.Date()).getTime();
            logger.debug("Processing Epics (" + schedReportId + ")");
            processEpics(oAuthParams, epicNameFieldId, epicLinkFieldId, issues, schedReportId, epicLinkOnly);
            long et = (new java.util.Date()).getTime();
            logger.debug("Done. Took " + ((et-st)/1000) + " seconds");
        }
        if (fetchWorklog) {
            //Process Worklog
            long st = (new java.util.Date()).getTime();
            logger.debug("Processing Worklogs (" + schedReportId + ")");
            this.processWorklogs(oAuthParams, issues);
            long et = (new java.util.Date()).getTime();
            logger.debug("Done. Took " + ((et-st)/1000) + " seconds");
        }
        if (fetchProject) {
            //Process Project
            this.processProject(oAuthParams, issues);
        }
        //Process Versions
        long st = (new java.util.Date()).getTime();
        logger.debug("Processing Versions (" + schedReportId + ")");
        this.processVersions(oAuthParams, issues);
        long et = (new java.util.Date()).getTime();
        logger.debug("Done. Took " + ((et-st)/1000) + " seconds");

        //Process History
        st = (new java.util.Date()).getTime();
        logger.debug("Processing History (" + schedReportId + ")");
        this.processHistory(oAuthParams, issues);
        et = (new java.util.Date()).getTime();
        logger.debug("Done. Took " + ((et-st)/1000) + " seconds");

        long pet = (new java.util.Date()).getTime();

        logger.debug("Processing Done. Took " + ((pet-pst)/1000) + " seconds");

        // The enriched list replaces whatever issues the DTO held, including the empty list set in
        // trend mode.
        dto.setIssues(issues);

        return issues.size();
    }

    /**
     * Injects project type, description and lead into issue.fields.project
     * @param oAuthParams
     * @param issues
     * @throws Exception
     */
    private void processProject(OAuthParams oAuthParams, List<JsonNode> issues) throws Exception {
        // Makes one call for the project list and one more per project. The maps are filled before
        // any issue is touched, so each project is fetched once however many issues refer to it.
        String projects = authService.get(oAuthParams, "/rest/api/latest/project");
        JsonNode pNode = JsonUtils.stringToJsonNode(projects);
        Map<String, String> keyToTypeMap = Maps.newHashMap();
        Map<String, String> keyToDescMap = Maps.newHashMap();
        Map<String, String> keyToLeadMap = Maps.newHashMap();

        for (JsonNode project : pNode) {
            String projectKey = JsonUtils.text(project, "key");
            JsonNode p = JsonUtils.stringToJsonNode(authService.get(oAuthParams, "/rest/api/latest/project/" + projectKey));
            try {
                // Each property is read under its own catch, so a failure on one falls back to ""
                // without affecting the other two.
                keyToTypeMap.put(projectKey, JsonUtils.text(p, "projectTypeKey"));
            } catch(Exception e) {
                keyToTypeMap.put(projectKey, "");
            }

            try {
                keyToDescMap.put(projectKey, JsonUtils.text(p, "description"));
            } catch(Exception e) {
                keyToDescMap.put(projectKey, "");
            }

            try {
                // A project without a lead object makes get return null; the chained call then
                // throws, and the catch stores "".
                keyToLeadMap.put(projectKey, p.get("lead").get("name").asText());
            } catch(Exception e) {
                keyToLeadMap.put(projectKey, "");
            }
        }

        // Every issue must have a fields.project object. A key missing from the maps yields a null
        // value, which ObjectNode.put stores as JSON null.
        for (JsonNode issue : issues) {
            JsonNode ipNode = issue.get("fields").get("project");
            ((ObjectNode)ipNode).put("projectType", keyToTypeMap.get(JsonUtils.text(ipNode,"key")));
            ((ObjectNode)ipNode).put("projectDesc", keyToDescMap.get(JsonUtils.text(ipNode,"key")));
            ((ObjectNode)ipNode).put("projectLead", keyToLeadMap.get(JsonUtils.text(ipNode,"key")));
        }
    }


    /**
     * The filter types are checked in turn, and any other type leaves the base JQL empty. For a
     * Jira filter, a blank value or "-1" means no filter at all.
     */
    private String buildJql(OAuthParams oAuthParams, DTO dto) throws Exception {
        String jql = "";
        if (dto.getFilterType().equals(FilterType.jql)) {
            jql = dto.getFilterValue();
        }
        if (dto.getFilterType().equals(FilterType.jira)) {
            if (StringUtils.isBlank(dto.getFilterValue()) || "-1".equals(dto.getFilterValue())) {
                jql = "";
            }
            else {
                try {
                    String filter = authService.get(oAuthParams, "/rest/api/latest/filter/" + dto.getFilterValue());
                    jql = JsonUtils.text(JsonUtils.stringToJsonNode(filter), "jql");
                }
                catch (Exception e) {
                    // Any failure fetching the saved filter or reading its jql is replaced by this
                    // message naming the filter id; the original cause is not kept.
                    throw new Exception("JIRA Filter with id " + dto.getFilterValue() + " does not exist. Please update the report with correct filter.");
                }
            }
        }
        if (dto.getFilterType().equals(FilterType.custom)) {
            jql = dto.getBaseJql();
        }

        // Timesheet reports AND their extra conditions onto whatever base JQL the filter produced.
        if (dto.isTimesheet()) {
            jql = buildJqlForTimesheet(dto, jql);
        }

        return jql;
    }

    /**
     * Example: base "project = A" and timesheet clause "issuetype in ('Bug')" give "(project = A)
     * and (issuetype in ('Bug'))". A blank base returns the timesheet clause alone, even when that
     * is blank too.
     */
    public static String buildJqlForTimesheet(DTO dto, String jql) throws Exception {
        String timesheetJql = timesheetJql(dto);
        if (StringUtils.isBlank(jql)) {
            jql = timesheetJql;
        }
        else {
            if (!StringUtils.isBlank(timesheetJql)) {
                jql = "(" + jql + ") and (" + timesheetJql + ")";
            }
        }
        return jql;
    }

    /**
     * Calls setReportStartEndDates first, so the DTO's start and end dates are rewritten before
     * use. Each clause is appended only when its input is present, joined with " and ".
     */
    public static String timesheetJql(DTO dto) throws Exception {
        setReportStartEndDates(dto);

        String timesheetJql = "";

        if (!dto.isIncludeNonWorklog()) {
            // The worklog window is widened by one day on each side: a report covering day D to
            // day E queries worklogDate from D-1 to E+1.
            timesheetJql += "worklogDate >= " + DateUtils.format(DateUtils.addDays(DateUtils.jsToJava(dto.getStartDate()), -1), "yyyy-MM-dd") + " and worklogDate <=" + DateUtils.format(DateUtils.addDays(DateUtils.jsToJava(dto.getEndDate()), 1), "yyyy-MM-dd");
        }

        List<String> projects = dto.getProjects();
        if(projects != null && projects.size() > 0) {
            //Get all projects
            List<String> _projects = Lists.newArrayList();
            for (String _p : projects) {
                // Example: projects A and B become "project in ('A','B')".
                _projects.add("'" + _p + "'");
            }

            timesheetJql += (StringUtils.isBlank(timesheetJql) ? "" : " and ") + " project in (" + Joiner.on(",").join(_projects) + ")";
        }

        if (!dto.isIncludeNonWorklog()) {
            // The worklog author filter applies only when non-worklog issues are excluded, and the
            // user values are joined unquoted.
            List<String> users = dto.determineTimesheetUsers();
            if (users.size() > 0) {
                timesheetJql += (StringUtils.isBlank(timesheetJql) ? "" : " and ") + " worklogAuthor in (" + Joiner.on(",").join(users) + ")";
            }
        }

        List<String> issueTypes = dto.getIssueTypes();
        if (issueTypes != null && issueTypes.size() > 0) {
            List<String> _issueTypes = Lists.newArrayList();
            for (String _i : issueTypes) {
                _issueTypes.add("'" + _i + "'");
            }

            // Sub-task types are added only when main issue types were chosen, because this block
            // sits inside the issueTypes check.
            if (dto.isIncludeSubTasks() && dto.getSubIssueTypes() != null) {
                for (String _i : dto.getSubIssueTypes()) {
                    _issueTypes.add("'" + _i + "'");
                }
            }

            timesheetJql += (StringUtils.isBlank(timesheetJql) ? "" : " and ") + " issuetype in (" + Joiner.on(",").join(_issueTypes) + ")";
        }

        return timesheetJql;
    }


    /**
     * Does nothing when dateRange is blank, leaving the DTO's dates as they were. Otherwise "now"
     * is today in the DTO's timezone, and each keyword sets a start and end from it. Weeks run
     * Monday to Sunday.
     */
    public static void setReportStartEndDates(DTO dto) throws ParseException {
        if (StringUtils.isNotBlank(dto.getDateRange())) {
            String timezone = dto.getTimezone();
            LocalDate now = DateUtils.timezoneLocalDate(timezone);

            Date startDate = null;
            Date endDate = null;

            // Example: on a Wednesday, current_week spans this Monday to this Sunday, last_week
            // moves both one week back, and current_last_week spans last Monday to this Sunday.
            if ("current_week".equals(dto.getDateRange())) {
                startDate = now.withDayOfWeek(DateTimeConstants.MONDAY).toDate();
                endDate = now.withDayOfWeek(DateTimeConstants.SUNDAY).toDate();
            }

            if ("last_week".equals(dto.getDateRange())) {
                LocalDate lastweek = now.minusWeeks(1);
                startDate = lastweek.withDayOfWeek(DateTimeConstants.MONDAY).toDate();
                endDate = lastweek.withDayOfWeek(DateTimeConstants.SUNDAY).toDate();
            }

            if ("current_last_week".equals(dto.getDateRange())) {
                LocalDate lastweek = now.minusWeeks(1);
                startDate = lastweek.withDayOfWeek(DateTimeConstants.MONDAY).toDate();
                endDate = now.withDayOfWeek(DateTimeConstants.SUNDAY).toDate();
            }


            if ("current_month".equals(dto.getDateRange())) {
                startDate = now.withDayOfMonth(1).toDate();
                // The month end comes from the maximum day of the month, so it follows month
                // length: 28, 29, 30 or 31.
                endDate = now.dayOfMonth().withMaximumValue().toDate();
            }

            if ("last_month".equals(dto.getDateRange())) {
                LocalDate lastmonth = now.minusMonths(1);
                startDate = lastmonth.withDayOfMonth(1).toDate();
                endDate = lastmonth.dayOfMonth().withMaximumValue().toDate();
            }

            if ("custom".equals(dto.getDateRange())) {
                startDate = DateUtils.jsToJava(dto.getStartDate());
                endDate = DateUtils.jsToJava(dto.getEndDate());
            }

            // Today is excluded. With days = 7 and today T, the end is T-1 and the start is
            // T-1-7+1 = T-7, which gives seven full days.
            if ("last_n_days".equals(dto.getDateRange())) {
                endDate = DateUtils.addDays(now.toDate(), -1);
                startDate = DateUtils.addDays(endDate, -dto.getDays().intValue() + 1);
            }

            if ("today".equals(dto.getDateRange())) {
                endDate = DateUtils.addDays(now.toDate(), 0);
                startDate = DateUtils.addDays(endDate, 0);
            }

            if ("yesterday".equals(dto.getDateRange())) {
                endDate = DateUtils.addDays(now.toDate(), -1);
                startDate = DateUtils.addDays(endDate, 0);
            }

            // The three year-to-date ranges all start on January 1. ytd ends today, ytlm at the
            // end of last month and ytcm at the end of this month. In January, ytlm's end falls in
            // December of the previous year, before its start.
            if ("ytd".equals(dto.getDateRange())) {
                startDate = new LocalDate(now.getYear(), 1, 1).toDate();
                endDate = now.toDate();
            }

            if ("ytlm".equals(dto.getDateRange())) {
                startDate = new LocalDate(now.getYear(), 1, 1).toDate();
                LocalDate lastmonth = now.minusMonths(1);
                endDate = lastmonth.dayOfMonth().withMaximumValue().toDate();
            }

            if ("ytcm".equals(dto.getDateRange())) {
                startDate = new LocalDate(now.getYear(), 1, 1).toDate();
                endDate = now.dayOfMonth().withMaximumValue().toDate();
            }

            // The start goes through removeTime and the end through maxTime before both are
            // written back.
            startDate = DateUtils.removeTime(startDate);
            endDate = DateUtils.maxTime(endDate);


            // The dates are stored as strings in this pattern, with a quoted literal Z;
            // timesheetJql reads them back through DateUtils.jsToJava.
            dto.setStartDate(DateUtils.format(startDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            dto.setEndDate(DateUtils.format(endDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }
    }



    /**
     * Fetches fields, JQL autocomplete data and priorities, bundles them under those three keys,
     * and hands the bundle to SchemaBuilder.build with the logged-in user.
     */
    private Map<String, Object> buildSchema(OAuthParams oAuthParams) throws Exception {
        String jiraFields = authService.get(oAuthParams, "/rest/api/latest/field");
        String jiraAutocompleteData = authService.get(oAuthParams, "/rest/api/latest/jql/autocompletedata");
        String jiraPriorities = authService.get(oAuthParams, "/rest/api/latest/priority");

        Map<String, Object> schemaData = Maps.newHashMap();
        schemaData.put("fields", JsonUtils.stringToJsonNode(jiraFields));
        schemaData.put("autocompletedata", JsonUtils.stringToJsonNode(jiraAutocompleteData));
        schemaData.put("priorities", JsonUtils.stringToJsonNode(jiraPriorities));

        // The map is serialized to JSON text and parsed back, which yields a single JsonNode tree
        // for SchemaBuilder.
        String strSchemaData = JsonUtils.objectToJsonString(schemaData);

        SchemaBuilder schemaBuilder = new SchemaBuilder();
        return schemaBuilder.build(JsonUtils.<JsonNode>stringToType(strSchemaData, new TypeReference<JsonNode>(){}), oAuthParams.getUser(), new AdminPersistenceService());
    }


    /**
     * Find epics for issue. Make it quicker by caching epics and use pre-loaded data.
     * @param epicNameFieldId
     * @param epicLinkFieldId
     * @param issues
     * @param schedReportId
     * @throws JsonProcessingException
     * @throws IOException
     * @throws Exception
     */
    private void processEpics(OAuthParams oAuthParams, Object epicNameFieldId, Object epicLinkFieldId, List<JsonNode> issues, String schedReportId, boolean epicLinkOnly) throws JsonProcessingException,
                                                                                                                                                                          IOException, Exception {
        // Two caches live only for this call: epics maps an epic key to its name, and epicLinks
        // maps a parent issue key to that parent's epic link node.
        Map<String, String> epics = new HashMap<String, String>();
        Map<String, JsonNode> epicLinks = new HashMap<String, JsonNode>();
        int i = 0;
        for (JsonNode issue : issues) {
            i++;
            JsonNode epicLink = null;
            boolean isSubtask = issue.get("fields").get("issuetype").get("subtask").asBoolean();

            // A sub-task takes its epic from its parent. If the parent is itself an Epic, the
            // parent key is the link; otherwise the link comes from the cache or from fetching the
            // parent with only the epic link field.
            if(isSubtask) {
                try {
                    if(issue.get("fields").has("parent")) {
                        //Get the epic link info from the parent issue
                        JsonNode parentKey = issue.get("fields").get("parent").get("key");
                        if(issue.get("fields").get("parent").get("fields").get("issuetype").get("name").asText().equals("Epic")) {
                            epicLink = parentKey;
                        }
                        else if(epicLinks.containsKey(parentKey.asText())) {

                            epicLink = epicLinks.get(parentKey.asText());
                        }
                        else {
                            String parentIssue = authService.get(oAuthParams, "/rest/api/latest/issue/" + parentKey.asText() + "?fields="+epicLinkFieldId);
                            JsonNode epicLinkJsonNode = JsonUtils.stringToJsonNode(parentIssue).get("fields").get(epicLinkFieldId.toString());

                            // Only found links are cached, so every sub-task of a parent without
                            // an epic triggers another fetch of that parent.
                            if(epicLinkJsonNode != null) {
                                epicLink = epicLinkJsonNode;
                                epicLinks.put(parentKey.asText(), epicLink);
                            }
                        }
                    }
                }
                catch(Exception e) {
                    // Any failure leaves epicLink null, so the sub-task gets no epic. An error
                    // email carrying the issue JSON is sent unless the message mentions a 404 or
                    // nonce_used.
                    if (e.getMessage() == null || !(e.getMessage().contains("HTTP/1.1 404 Not Found") || e.getMessage().contains("nonce_used"))) {
                        emailService.sendErrorEmail(e, "", issue.toString());
                    }
                }
            }
            else {
                // For a non-sub-task, the epic link is read straight from its own fields.
                epicLink = issue.get("fields").get(epicLinkFieldId.toString());
            }

            if (JsonUtils.isNotJsonNull(epicLink)) {
                String strEpicLink = epicLink.asText();
                
                //Update the epic link so we can further do analysis
                if(isSubtask) {
                    // The resolved link is written into the sub-task's own fields, so later steps
                    // see sub-tasks and ordinary issues in the same shape.
                    ObjectNode epicNode = (ObjectNode)issue.path("fields");
                    epicNode.put(epicLinkFieldId.toString(), strEpicLink);
                }
                
                // With epicLinkOnly, only links are filled in and no epic names are fetched.
                if (!epicLinkOnly) {
                    String epicName = epics.get(strEpicLink);
                    // Each epic's name is fetched at most once. A failed fetch is cached too, as
                    // the key plus " (No Access)", so it is not retried for later issues.
                    if (epicName == null) {
                        try {
                            JsonNode epic = JsonUtils.stringToJsonNode(authService.get(oAuthParams, "/rest/api/latest/issue/" + strEpicLink + "?fields=" + epicNameFieldId.toString()));
                            epicName = epic.get("fields").get(epicNameFieldId.toString()).asText();
                        } catch (Exception e) {
                            epicName = strEpicLink + " (No Access)";
                        }
                        epics.put(strEpicLink, epicName);
                    }

                    ObjectNode epicNode = (ObjectNode) issue.path("fields");
                    epicNode.put(epicNameFieldId.toString(), epicName);
                }
            }
            // Logs progress every 100 issues; for example, i = 200 of 400 issues logs 50%.
            if(i % 100 == 0) logger.debug("processEpics (" + schedReportId + "): " + i + "/" + issues.size() + " (" + ((i*100)/issues.size()) + "%)");
        }
    }


    /**
     * Gives each issue a complete fields.worklog.worklogs array. The embedded worklog is used when
     * it holds every entry; otherwise the full list is fetched from the issue's worklog endpoint.
     */
    private void processWorklogs(OAuthParams oAuthParams, List<JsonNode> issues) throws JsonProcessingException, IOException, Exception {
        for (JsonNode issue : issues) {
            JsonNode worklogs = null;
            String worklogUrl = "/rest/api/latest/issue/" + issue.get("key").asText() + "/worklog";

            if (issue.has("fields")) {
                JsonNode workLogParentNode = issue.get("fields").get("worklog");
                if (JsonUtils.isJsonNull(workLogParentNode)) {
                    worklogs = JsonUtils.stringToJsonNode(authService.get(oAuthParams, worklogUrl));
                }
                else {
                    // Example: maxResults 20 and total 35 mean the embedded page is partial, so
                    // the full list is fetched; total 20 keeps the embedded node.
                    int max = workLogParentNode.get("maxResults").asInt();
                    int total = workLogParentNode.get("total").asInt();

                    if (total > max) {
                        worklogs = JsonUtils.stringToJsonNode(authService.get(oAuthParams, worklogUrl));
                    }
                    else {
                        worklogs = workLogParentNode;
                    }
                }
            }
            else {
                worklogs = JsonUtils.stringToJsonNode(authService.get(oAuthParams, worklogUrl));
            }

            if (!JsonUtils.isJsonNull(worklogs)) {
                if (issue.has("fields")) {
                    if (issue.get("fields").has("worklog")) {
                        // An existing worklog object keeps its other keys, such as total and
                        // maxResults; only its worklogs array is replaced.
                        ObjectNode workLogNode = (ObjectNode) issue.path("fields").path("worklog");
                        workLogNode.set("worklogs", worklogs.get("worklogs"));
                    }
                    else {
                        // A missing worklog object is created holding just the worklogs array,
                        // built by round-tripping a map through JSON text.
                        Map<String, JsonNode> jNode = Maps.newHashMap();
                        jNode.put("worklogs", worklogs.get("worklogs"));

                        ObjectNode fieldsNode = (ObjectNode) issue.path("fields");
                        fieldsNode.set("worklog", JsonUtils.stringToJsonNode(JsonUtils.objectToJsonString(jNode)));
                    }
                }
                else {
                    // An issue with no fields at all gets a new fields object containing only the
                    // worklog.
                    Map<String, JsonNode> jNode = Maps.newHashMap();
                    jNode.put("worklogs", worklogs.get("worklogs"));

                    Map<String, JsonNode> jNode2 = Maps.newHashMap();
                    jNode2.put("worklog", JsonUtils.stringToJsonNode(JsonUtils.objectToJsonString(jNode)));

                    ObjectNode issueNode = (ObjectNode) issue;
                    issueNode.set("fields", JsonUtils.stringToJsonNode(JsonUtils.objectToJsonString(jNode2)));
                }
            }
        }
    }


    /**
     * Adds a startDate to every fixVersion object in every issue, fetching each version id at most
     * once per call.
     */
    private void processVersions(OAuthParams oAuthParams, List<JsonNode> issues) throws JsonParseException, JsonMappingException, IOException, Exception {
        Map<String, String> versions = Maps.newHashMap();

        for (JsonNode issue : issues) {
            if (issue.get("fields").has("fixVersions") && issue.get("fields").get("fixVersions").size() > 0) {
                for (JsonNode fixVersion : issue.get("fields").get("fixVersions")) {
                    String versionId = fixVersion.get("id").asText();

                    // containsKey is used instead of a null check, so versions cached with a null
                    // startDate are not fetched again.
                    if (versions.containsKey(versionId)) {
                        ((ObjectNode) fixVersion).put("startDate", versions.get(versionId));
                    }
                    else {
                        JsonNode version = JsonUtils.stringToJsonNode(authService.get(oAuthParams, "/rest/api/latest/version/" + versionId));
                        String startDate = null;
                        // A missing or JSON-null startDate is stored as null, which puts JSON null
                        // on the fixVersion.
                        if (version.has("startDate") && JsonUtils.isNotJsonNull(version.get("startDate"))) {
                            startDate = version.get("startDate").asText();
                        }
                        versions.put(versionId, startDate);
                        ((ObjectNode) fixVersion).put("startDate", startDate);
                    }
                }
            }
        }
    }

    /**
     * Flattens each issue's changelog into one row per field change, stores the rows as a JSON
     * array at fields.changelog, and removes the top-level changelog. Issues without a changelog
     * are left unchanged.
     */
    private void processHistory(OAuthParams oAuthParams, List<JsonNode> issues) throws ParseException, IOException {
        String timezone = oAuthParams.getUser().getTimeZone();
        for(JsonNode issue : issues) {
            if(issue.has("changelog")) {
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                JsonNode hs = issue.get("changelog").get("histories");


                // overallOrder numbers rows across all fields from 1. tracker holds one map per
                // field name, with that field's own "order" counter and, under the field name, its
                // latest row.
                Integer overallOrder = 1;
                //track of movements
                Map<String, Map<String,Object>> tracker = new HashMap<String, Map<String,Object>>();

                //Process each item
                for(JsonNode h : hs) {
                    JsonNode items = h.get("items");
                    for(JsonNode item : items) {
                        boolean first = false;
                        String fName = item.get("field").asText();


                        //fromString and toString
                        Map<String,Object> startTracker;
                        // The first change seen for a field creates its tracker with order "1".
                        // Row end times are correct only when histories arrive oldest first.
                        if(tracker.containsKey(fName)) startTracker = tracker.get(fName);
                        else {
                            startTracker = new HashMap<String, Object>();
                            tracker.put(fName, startTracker);
                            startTracker.put("order", "1");
                            first = true;
                        }

                        String toString = "";
                        if(JsonUtils.isNotJsonNull(item.get("toString"))) {

                            toString = item.get("toString").asText();
                        }

                        String fromString = "";
                        if(JsonUtils.isNotJsonNull(item.get("fromString"))) {

                            fromString = item.get("fromString").asText();
                        }

                        // Before a field's first change, a row for its earlier value is added
                        // starting at the issue's creation time. Example: status changing from
                        // Open to Done gives an Open row from creation to the change, then a Done
                        // row.
                        if (first && StringUtils.isNotBlank(fromString)) {
                            overallOrder = addHistoryRow(timezone, rows,overallOrder, startTracker, h, fName, issue.get("fields").get("created").asText(), fromString, issue, "");
                        }
                        // The real change row records the prior value as "from"; the added
                        // first-value row above passes "" instead.
                        overallOrder = addHistoryRow(timezone, rows, overallOrder, startTracker, h, fName, h.get("created").asText(), toString, issue, fromString);
                    }
                }

                //Add history as flatted row
                ((ObjectNode)issue.path("fields")).set("changelog", JsonUtils.stringToJsonNode(JsonUtils.objectToJsonString(rows)));
                ((ObjectNode)issue).remove("changelog");
            }

        }


    }

    /**
     * Builds one history row and returns overallOrder + 1. The LinkedHashMap keeps keys in
     * insertion order when serialized. order_combo joins the per-field order and the value, for
     * example "2-Done".
     */
    public Integer addHistoryRow(String timezone, List<Map<String, String>> rows, Integer overallOrder, Map<String,Object> startTracker, JsonNode h, String fName, String start, String value, JsonNode issue, String from) throws ParseException {
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("id", h.get("id").asText());
        row.put("issuekey", issue.get("key").asText());
        row.put("start", start);
        row.put("value", value);
        row.put("order_field", startTracker.get("order").toString());
        row.put("field", fName);
        row.put("order", "" + overallOrder);
        row.put("order_combo", startTracker.get("order").toString() + "-" + value);
        row.put("from",from);

        // A history without an author gets an empty author string.
        if (h.has("author"))
            row.put("author", h.get("author").get("displayName").asText());
        else
            row.put("author", "");

        //Add it to the list
        rows.add(row);

        //Close the previous one
        if (startTracker.containsKey(fName)) {
            // Closes the field's previous row by setting its end to this history's created time. A
            // field's newest row gets no end key.
            Map<String, String> r = (Map<String, String>) startTracker.get(fName);
            r.put("end", h.get("created").asText());
        }


        //Update tracker
        startTracker.put(fName, row);
        // order starts as the String "1" and is later stored as an Integer, so toString plus
        // parseInt handles both types.
        startTracker.put("order", Integer.parseInt(startTracker.get("order").toString()) + 1);
        return ++overallOrder;
    }
}
