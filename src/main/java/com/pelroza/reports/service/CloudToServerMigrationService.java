/*
 * Imports reports exported from another tenant. A JSON document is mapped to lists of
 * MigratableReport, and each entry becomes a new AioReport whose settings are copied field by
 * field. The owner is matched by user key or created from the exported owner data. Both
 * persistence services are built in the constructor, and the shared PersistenceService instance
 * saves each report once it is filled in.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.MigratableReport;
import com.pelroza.reports.persistence.AioReport;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class CloudToServerMigrationService {

    ReportPersistenceService reportPersistenceService;
    UserPersistenceService userPersistenceService;
    PersistenceService persistenceService = PersistenceService.getInstance();

    public CloudToServerMigrationService() throws Exception {
        reportPersistenceService = new ReportPersistenceService();
        userPersistenceService = new UserPersistenceService();
    }

    public void migrate(String tenantReports) throws JsonParseException, JsonMappingException, IOException, SQLException {
        // The anonymous TypeReference keeps the full generic type at runtime, so Jackson builds
        // MigratableReport objects instead of plain maps.
        Map<String, List<MigratableReport>> map = JsonUtils.stringToType(tenantReports, new TypeReference<Map<String, List<MigratableReport>>>() {
        });
        // Only the list under the tenantReports key is migrated; any other keys in the object are
        // ignored.
        List<MigratableReport> mrs = map.get("tenantReports");
        for (MigratableReport mr : mrs) {
            // Matching by user key means several reports with the same owner share one AioUser,
            // and only the first of them creates it.
            AioUser u = userPersistenceService.findByUserkey(mr.getOwner().getUserKey());
            if (u == null) {
                u = userPersistenceService.createUserForHosted(mr.getOwner());
            }
            // Each entry gets a new report with no check for an earlier copy, so migrating the
            // same input twice yields two of each report.
            AioReport r = reportPersistenceService.create();
            r.setBaseJql(mr.getBaseJql());
            r.setBreakByIssueType(mr.isBreakByIssueType());
            r.setCanned(mr.isCanned());
            r.setCategory(mr.getCategory());
            r.setColumn(mr.getColumn());
            r.setData(mr.getData());
            r.setDateRange(mr.getDateRange());
            r.setDays(mr.getDays());
            r.setEndDate(mr.getEndDate());
            r.setFilterType(mr.getFilterType());
            r.setFilterValue(mr.getFilterValue());
            r.setIncludeNonWorklog(mr.isIncludeNonWorklog());
            r.setIncludeSubTasks(mr.isIncludeSubTasks());
            r.setIssueTypes(mr.getIssueTypes());
            r.setLastModified(mr.getLastModified());
            r.setLastPublishedDate(mr.getLastPublishedDate());
            r.setName(mr.getName());
            // The owner is the local AioUser found or created above, not the exported owner
            // object.
            r.setOwner(u);
            r.setProjects(mr.getProjects());
            r.setPublishedLink(mr.getPublishedLink());
            r.setQuickTimesheet(mr.isQuickTimesheet());
            r.setRow(mr.getRow());
            r.setShowCumulative(mr.isShowCumulative());
            r.setShowPercentages(mr.isShowPercentages());
            r.setStartDate(mr.getStartDate());
            r.setSubIssueTypes(mr.getSubIssueTypes());
            r.setTimeInStatus(mr.isTimeInStatus());
            r.setTimesheetInterval(mr.getTimesheetInterval());
            r.setTrendField(mr.getTrendField());
            r.setTrendInterval(mr.getTrendInterval());
            r.setTrendOutputFormat(mr.getTrendOutputFormat());
            r.setTrendValues(mr.getTrendValues());
            r.setType(mr.getType());
            r.setUsers(mr.getUsers());
            // Saving inside the loop means an exception on a later entry leaves the earlier
            // entries already saved.
            persistenceService.save(r);
        }
    }
}
