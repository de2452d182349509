/*
 * Copies a stored AioReport into a detached plain object holding the same report settings. Such an
 * object can be carried outside persistence, for example for migration. The copying constructor
 * runs createMe, which reads each value from the source through its getters and stores it through
 * this class's setters. The owner is the one value converted rather than copied: it is wrapped in
 * a new MigratableUser. The no-argument constructor leaves everything at Java defaults so the
 * properties can be set one by one. Apart from that wrapping, the class only stores and returns
 * values and does no validation or conversion.
 */
package com.pelroza.reports.model;

import com.pelroza.reports.persistence.AioReport;

import java.util.Date;

public class MigratableReport {

    private ReportType type;
    private String name;
    private String row;
    private String column;
    private String data;
    /**
     * Start and end dates are held as strings, exactly as the source report returns them, with no
     * parsing here.
     */
    private String startDate;
    private String endDate;
    private FilterType filterType;
    private String filterValue;
    /**
     * After a copy from AioReport this is never null, because createMe always builds a new
     * MigratableUser.
     */
    private MigratableUser owner;
    /**
     * Both Date fields keep the reference passed to their setters, not a copy, so changing that
     * Date later also changes what this object returns.
     */
    private Date lastModified;
    private String users;
    private String projects;
    private String dateRange;
    private String issueTypes;
    private String subIssueTypes;
    /**
     * Primitive booleans default to false when built with the no-argument constructor.
     */
    private boolean includeSubTasks;
    private String trendValues;
    private String trendInterval;
    private boolean breakByIssueType;
    private boolean showPercentages;
    private boolean showCumulative;
    private String trendOutputFormat;
    private boolean quickTimesheet;
    private String publishedLink;
    private Date lastPublishedDate;
    private String baseJql;
    private boolean canned;
    private String category;
    private boolean timeInStatus;
    /**
     * A boxed Integer, so it can be null when never set.
     */
    private Integer days;
    private String timesheetInterval;
    private boolean includeNonWorklog;
    private String trendField;

    /**
     * Leaves object fields null and booleans false until setters are called.
     */
    public MigratableReport() {
    }

    /**
     * Reads every value from the given report at once; a null report fails on its first getter
     * call.
     */
    public MigratableReport(AioReport r) {
        createMe(r);
    }

    /**
     * Every value goes through a public setter, so logic later added to a setter also runs during
     * this copy. No setter here depends on another, so the order of calls does not matter.
     */
    private void createMe(AioReport r) {
        setBaseJql(r.getBaseJql());
        setBreakByIssueType(r.isBreakByIssueType());
        setCanned(r.isCanned());
        setCategory(r.getCategory());
        setColumn(r.getColumn());
        setData(r.getData());
        setDateRange(r.getDateRange());
        setDays(r.getDays());
        setEndDate(r.getEndDate());
        setFilterType(r.getFilterType());
        setFilterValue(r.getFilterValue());
        setIncludeNonWorklog(r.isIncludeNonWorklog());
        setIncludeSubTasks(r.getIncludeSubTasks());
        setIssueTypes(r.getIssueTypes());
        setLastModified(r.getLastModified());
        setLastPublishedDate(r.getLastPublishedDate());
        setName(r.getName());
        setProjects(r.getProjects());
        // The owner is passed through the MigratableUser constructor instead of being copied as
        // is, which is the one conversion in this method.
        setOwner(new MigratableUser(r.getOwner()));
        setPublishedLink(r.getPublishedLink());
        setQuickTimesheet(r.isQuickTimesheet());
        setRow(r.getRow());
        setShowCumulative(r.isShowCumulative());
        setShowPercentages(r.isShowPercentages());
        setStartDate(r.getStartDate());
        setSubIssueTypes(r.getSubIssueTypes());
        setTimeInStatus(r.isTimeInStatus());
        setTimesheetInterval(r.getTimesheetInterval());
        setTrendField(r.getTrendField());
        setTrendInterval(r.getTrendInterval());
        setTrendOutputFormat(r.getTrendOutputFormat());
        setTrendValues(r.getTrendValues());
        setType(r.getType());
        setUsers(r.getUsers());
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public void setProjects(String projects) {
        this.projects = projects;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public void setIssueTypes(String issueTypes) {
        this.issueTypes = issueTypes;
    }

    public void setSubIssueTypes(String subIssueTypes) {
        this.subIssueTypes = subIssueTypes;
    }

    public void setIncludeSubTasks(boolean includeSubTasks) {
        this.includeSubTasks = includeSubTasks;
    }

    public void setTrendField(String trendField) {
        this.trendField = trendField;
    }

    public void setTrendValues(String trendValues) {
        this.trendValues = trendValues;
    }

    public void setTrendInterval(String trendInterval) {
        this.trendInterval = trendInterval;
    }

    public void setBreakByIssueType(boolean breakByIssueType) {
        this.breakByIssueType = breakByIssueType;
    }

    public void setShowPercentages(boolean showPercentages) {
        this.showPercentages = showPercentages;
    }

    public void setShowCumulative(boolean showCumulative) {
        this.showCumulative = showCumulative;
    }

    public void setTrendOutputFormat(String trendOutputFormat) {
        this.trendOutputFormat = trendOutputFormat;
    }

    public void setQuickTimesheet(boolean quickTimesheet) {
        this.quickTimesheet = quickTimesheet;
    }

    public void setPublishedLink(String publishedLink) {
        this.publishedLink = publishedLink;
    }

    public void setLastPublishedDate(Date lastPublishedDate) {
        this.lastPublishedDate = lastPublishedDate;
    }

    public void setBaseJql(String baseJql) {
        this.baseJql = baseJql;
    }

    public void setCanned(boolean canned) {
        this.canned = canned;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTimeInStatus(boolean timeInStatus) {
        this.timeInStatus = timeInStatus;
    }

    /**
     * Stores null as given; nothing here substitutes a default day count.
     */
    public void setDays(Integer days) {
        this.days = days;
    }

    public void setTimesheetInterval(String timesheetInterval) {
        this.timesheetInterval = timesheetInterval;
    }

    public void setIncludeNonWorklog(boolean includeNonWorklog) {
        this.includeNonWorklog = includeNonWorklog;
    }

    /**
     * The getters below return stored values unchanged, with no defaults or fallbacks.
     */
    public ReportType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRow() {
        return row;
    }

    public String getColumn() {
        return column;
    }

    public String getData() {
        return data;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getUsers() {
        return users;
    }

    public String getProjects() {
        return projects;
    }

    public String getDateRange() {
        return dateRange;
    }

    public String getIssueTypes() {
        return issueTypes;
    }

    public String getSubIssueTypes() {
        return subIssueTypes;
    }

    public boolean isIncludeSubTasks() {
        return includeSubTasks;
    }

    public String getTrendValues() {
        return trendValues;
    }

    public String getTrendInterval() {
        return trendInterval;
    }

    public boolean isBreakByIssueType() {
        return breakByIssueType;
    }

    public boolean isShowPercentages() {
        return showPercentages;
    }

    public boolean isShowCumulative() {
        return showCumulative;
    }

    public String getTrendOutputFormat() {
        return trendOutputFormat;
    }

    public boolean isQuickTimesheet() {
        return quickTimesheet;
    }

    public String getPublishedLink() {
        return publishedLink;
    }

    public Date getLastPublishedDate() {
        return lastPublishedDate;
    }

    public String getBaseJql() {
        return baseJql;
    }

    public boolean isCanned() {
        return canned;
    }

    public String getCategory() {
        return category;
    }

    public boolean isTimeInStatus() {
        return timeInStatus;
    }

    public Integer getDays() {
        return days;
    }

    public String getTimesheetInterval() {
        return timesheetInterval;
    }

    public boolean isIncludeNonWorklog() {
        return includeNonWorklog;
    }

    public String getTrendField() {
        return trendField;
    }

    public MigratableUser getOwner() {
        return owner;
    }

    /**
     * Replaces the owner set by createMe, and may set it to null.
     */
    public void setOwner(MigratableUser owner) {
        this.owner = owner;
    }

}
