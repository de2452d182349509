/*
 * Runs as a plugin upgrade task that copies legacy hosted users and reports into the Aio tables.
 * doUpgrade first makes sure an AioUser exists for each legacy user that has a Jira profile. It
 * then converts each non-canned, non-deleted legacy report into a DTO, saves it for its owner and
 * recreates its share links. A report already matched by legacy id is not converted again, so
 * rerunning the task dedupes instead of copying. getBuildNumber reports 3 only while legacy report
 * rows exist.
 */
package com.pelroza.reports.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.pelroza.reports.helper.DataMigrationUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.FilterType;
import com.pelroza.reports.persistence.AioReport;
import com.pelroza.reports.persistence.AioSharedReport;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.persistence.legacy.hosted.Report;
import com.pelroza.reports.persistence.legacy.hosted.User;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DataMigrationHosted implements PluginUpgradeTask {

    PluginSettings settings;
    ActiveObjects ao;
    UserManager userManager;
    private TimeZoneManager timeZoneManager;

    public DataMigrationHosted(PluginSettingsFactory pluginSettingsFactory, ActiveObjects ao, UserManager userManager, TimeZoneManager timeZoneManager) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.ao = ao;
        this.userManager = userManager;
        this.timeZoneManager = timeZoneManager;
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // The hosted persistence instance is created from the injected ActiveObjects before the
        // two services, which take no arguments.
        PersistenceService ps = PersistenceService.createHostedInstance(ao);
        UserPersistenceService ups = new UserPersistenceService();
        ReportPersistenceService rps = new ReportPersistenceService();
        // Users are migrated first, so owners and share targets that have profiles already exist
        // when reports are converted.
        migrateUsers(ups);
        migrateReports(ups, rps, ps);
        // Returns null rather than a list of messages.
        return null;
    }

    private void migrateUsers(UserPersistenceService ups) throws SQLException {
        // Legacy users without a matching profile get no AioUser, because findOrCreateUser returns
        // null for them.
        User[] legacyUsers = ao.find(User.class);
        for (User u : legacyUsers) {
            findOrCreateUser(ups, u.getUserkey());
        }
    }

    private void migrateReports(UserPersistenceService ups, ReportPersistenceService rps, PersistenceService ps) throws Exception {
        Report[] legacyReports = ao.find(Report.class);
        for (Report r : legacyReports) {
            // Each report has its own try, so one failing row is printed and skipped without
            // stopping the rest.
            try {
                //ignore canned reports
                if (r.getCanned() != null && r.getCanned()) {
                    continue;
                }
                //check if report is already migrated
                AioReport[] _alreadyMigrated = rps.findByLegacyId(r.getID());
                // For a live report, the first copy found is kept and every later copy is deleted.
                // For a deleted report, first starts false, so every copy is deleted. For example,
                // three copies of a live report leave one.
                if (_alreadyMigrated != null) {
                    boolean first = true;
                    if (r.isDeleted()) {
                        first = false;
                    }
                    for (AioReport _ar : _alreadyMigrated) {
                        if (first) {
                            first = false;
                        } else {
                            rps.delete(_ar.getID(), _ar.getOwner());
                        }
                    }
                    continue;
                }
                //if report is deleted skip it
                if (r.isDeleted()) {
                    continue;
                }
                //convert report
                DTO dto = new DTO();
                // From here, one legacy row fills one new DTO.
                dto.setType(r.getType());
                dto.setName(r.getName());
                dto.setRow(DataMigrationUtils.converStringToField(r.getRow()));
                dto.setColumn(DataMigrationUtils.converStringToField(r.getColumn()));
                dto.setData(DataMigrationUtils.converStringToField(r.getData()));
                dto.setStartDate(r.getStartDate());
                dto.setEndDate(r.getEndDate());
                // A blank value or "jirafilter" in any case becomes the jira type; any other value
                // must exactly match a FilterType constant name, or valueOf throws and the outer
                // catch skips the report.
                dto.setFilterType(StringUtils.isBlank(r.getFilterType()) || "jirafilter".equalsIgnoreCase(r.getFilterType()) ? FilterType.jira : FilterType.valueOf(r.getFilterType()));
                // Plain text replacement removes two fixed fragments; StringUtils.replace returns
                // null for null input.
                String jql = StringUtils.replace(r.getJql(), "(\"created\" >= startOfDay(-100d) and \"created\" < startOfDay()) AND", "");
                jql = StringUtils.replace(jql, "issuetype in (Bug, Defect)", "");
                if (FilterType.jira.equals(dto.getFilterType())) {
                    dto.setFilterValue(r.getJiraFilterId());
                }
                if (FilterType.jql.equals(dto.getFilterType())) {
                    dto.setFilterValue(jql);
                }
                // Custom filters become jql filters, with the cleaned JQL as their value.
                if (FilterType.custom.equals(dto.getFilterType())) {
                    dto.setFilterType(FilterType.jql);
                    dto.setFilterValue(jql);
                }
                // Users are kept as raw JsonNode objects; a blank column gives an empty list.
                if (StringUtils.isBlank(r.getTimesheetUsers())) {
                    dto.setUsers(Lists.newArrayList());
                } else {
                    dto.setUsers(JsonUtils.stringToType(r.getTimesheetUsers(), new TypeReference<List<JsonNode>>() {
                    }));
                }

                dto.setProjects(DataMigrationUtils.splitAndRemoveDoubleQuotes(r.getTimesheetProjects()));
                dto.setDateRange(DataMigrationUtils.convertDateRangeDesc(r.getDateRangeDesc()));
                dto.setIssueTypes(DataMigrationUtils.splitAndRemoveDoubleQuotes(r.getIssueType()));
                dto.setSubIssueTypes(DataMigrationUtils.splitAndRemoveDoubleQuotes(r.getSubIssueTypes()));
                dto.setIncludeSubTasks(r.getIncludeSubTask() == null ? false : r.getIncludeSubTask());
                // Trend DTOs reuse legacy columns: the row becomes the trend field, the
                // comma-split data the values, and the lower-cased column the interval. For
                // example, data "a,b" gives ["a", "b"]. includeSubTask doubles as
                // break-by-issue-type, and cumulative is on when issue breakdown was off.
                if (dto.isTrend()) {
                    dto.setTrendField(r.getRow());
                    dto.setTrendValues(Lists.newArrayList(r.getData().split(",")));
                    dto.setTrendInterval(r.getColumn().toLowerCase());
                    dto.setBreakByIssueType(r.getIncludeSubTask() == null ? false : r.getIncludeSubTask());
                    dto.setShowPercentages(r.getShowPercentage() == null ? false : r.getShowPercentage());
                    dto.setShowCumulative(!r.getTmIssueBreakdown());
                    dto.setTrendOutputFormat("line");
                }
                dto.setQuickTimesheet(r.getQuickTimesheet() == null ? false : r.getQuickTimesheet());
                dto.setBaseJql(jql);
                // Storing the legacy id is what lets findByLegacyId match this report on a later
                // run.
                dto.setLegacyReportId(r.getID());
                dto.setCanned(r.getCanned() == null ? false : r.getCanned());
                AioUser owner = findOrCreateUser(ups, r.getUserkey());
                // A report whose owner has no profile is not saved.
                if (owner != null) {
                    // The DTO returned by save carries the new report id, which the share rows
                    // below refer to.
                    dto = rps.save(dto, owner);
                    // Exceptions while sharing are dropped here, so the report saved above stays
                    // saved without some or all of its shares.
                    try {
                        if (r.getSharedWithUsers().length > 0) {
                            for (User u : r.getSharedWithUsers()) {
                                AioUser shareAioUser = findOrCreateUser(ups, u.getUserkey());
                                if (shareAioUser != null) {
                                    AioSharedReport sr = ps.create(AioSharedReport.class);
                                    // The saved report is looked up again by id for each share
                                    // row.
                                    sr.setReport(ps.findById(AioReport.class, dto.getAioReportId()));
                                    sr.setUser(shareAioUser);
                                    ps.save(sr);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the existing AioUser for the key; if none exists, it creates one from the Jira
     * profile with the time zone manager; if no profile exists either, it returns null.
     */
    public AioUser findOrCreateUser(UserPersistenceService ups, String userkey) throws SQLException {
        AioUser owner = ups.findByUserkey(userkey);
        if (owner == null) {
            UserProfile jiraUser = userManager.getUserProfile(new UserKey(userkey));
            if (jiraUser != null) {
                owner = ups.createUserForHosted(jiraUser, timeZoneManager);
            }
        }
        return owner;
    }

    @Override
    public int getBuildNumber() {
        // Returns 3 while any legacy report rows exist and 0 when there are none.
        if (ao.count(Report.class) > 0) {
            return 3;
        }
        return 0;
    }

    @Override
    public String getPluginKey() {
        return "com.pelroza.reports";
    }

    @Override
    public String getShortDescription() {
        return "Migrates AIO reports data to new format";
    }
}
