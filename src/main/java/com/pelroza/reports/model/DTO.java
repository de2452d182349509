/*
 * Holds one report's definition and request context and is bound to and from JSON by Jackson
 * through its accessors. That context covers the report type, the row, column and data field
 * layouts, the schema, filters, JQL, schedule and subscription settings, publication state and
 * timesheet options. Annotations split the directions. Schema, query fields, issues and share
 * users are read from input but never written out. ownerName and the last-published display are
 * written but not read. tableau and helpers are set only from code. The combined field list, the
 * query fields resolved against the schema, the type checks and determineTimesheetUsers are all
 * computed from these fields.
 */
package com.pelroza.reports.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.persistence.AioTeam;
import com.pelroza.reports.persistence.AioTeamMember;
import com.pelroza.reports.persistence.TeamPersistenceService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DTO {
	/**
	 * Drives the report-type checks isList through isTrend; when it is null, all of them return
	 * false.
	 */
	ReportType type;
	List<Field> schema;
	List<Field> row;
	List<Field> column;
	List<Field> data;
	List<String> queryFields;
	List<JsonNode> issues;
	String timezone;
	String startDate;
	String endDate;
	/**
	 * Cache for getAllFields; it stays null until first use and is rebuilt only when forced.
	 */
	List<Field> _all;
	Integer aioReportId;
	String name;
	FilterType filterType;
	String filterValue;
	List<JsonNode> shareUsers;
	List<JsonNode> subscribeUsers;
	JsonNode subscriptionForm;
	String readableSchedule;
	String cronExpression;
	/**
	 * Primitive, so it reads 0 when input JSON omits it.
	 */
	int ownerId;
	List<JsonNode> users;
	List<String> projects;
	String dateRange;
	List<String> issueTypes;
	List<String> subIssueTypes;
	boolean includeSubTasks;
	String trendField;
	List<String> trendValues;
	String trendInterval;
	boolean breakByIssueType;
	boolean showPercentages;
	boolean showCumulative;
	String trendOutputFormat;
	boolean quickTimesheet;
	String publishedLink;
	JsonNode publishedResults;
	boolean publish;
	Date nextSendDate;
	Date lastPublishedDate;
	String ownerName;
	String baseJql;
	String jql;
	String jiraBaseUrl;
	Integer legacyReportId;
	/**
	 * Boxed, so dashboard and canned can be null when absent from input, unlike the primitive
	 * flags.
	 */
	Boolean dashboard;
	Boolean canned;
	String category;
	boolean timeInStatus;
	boolean tableau;
	Integer days;
	String timesheetInterval;
	Map<String, Object> team;
	boolean grouped;
	/**
	 * Substituted for the logged-in-user placeholder in determineTimesheetUsers.
	 */
	String loggedInUserName;
	boolean includeNonWorklog;
	boolean timeEntry;
	Map<String, Integer> priorities;
	/**
	 * Starts as an empty list, so getHelpers returns non-null until setAverageHelpers replaces it.
	 */
	List<Field> helpers = Lists.newArrayList();
	
	public ReportType getType() {
		return type;
	}

	public void setType(ReportType type) {
		this.type = type;
	}

	@JsonIgnore
	public List<Field> getSchema() {
		return schema;
	}

	/**
	 * Paired with the ignored getter, so Jackson reads schema from input but omits it from output;
	 * getQueryFields resolves ids against it.
	 */
	@JsonProperty
	public void setSchema(List<Field> schema) {
		this.schema = schema;
	}

	public List<Field> getRow() {
		return row;
	}

	public void setRow(List<Field> row) {
		this.row = row;
	}

	public List<Field> getColumn() {
		return column;
	}

	public void setColumn(List<Field> column) {
		this.column = column;
	}

	public List<Field> getData() {
		return data;
	}

	public void setData(List<Field> data) {
		this.data = data;
	}

	/**
	 * Returns Field objects rather than the stored id strings, resolved through
	 * Fielder.idsToFields against the current schema, so the result changes when either one is
	 * replaced.
	 */
	@JsonIgnore
	public List<Field> getQueryFields() {
		return Fielder.idsToFields(queryFields, schema);
	}

	@JsonProperty
	public void setQueryFields(List<String> queryFields) {
		this.queryFields = queryFields;
	}

	@JsonIgnore
	public List<JsonNode> getIssues() {
		return issues;
	}

	@JsonProperty
	public void setIssues(List<JsonNode> issues) {
		this.issues = issues;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	/**
	 * Calls equals on the enum constant, so a null type yields false rather than throwing.
	 */
	@JsonIgnore
	public boolean isList() {
		return ReportType.list.equals(type);
	}

	@JsonIgnore
	public boolean isCrosstab() {
		return ReportType.matrix.equals(type);
	}
	
	public boolean isTimesheet() {
		return ReportType.timesheet.equals(type);
	}

	@JsonIgnore
	public boolean isPie() {
		return ReportType.pie.equals(type);
	}

	@JsonIgnore
	public boolean isBar() {
		return ReportType.bar.equals(type);
	}

	@JsonIgnore
	public boolean isLine() {
		return ReportType.line.equals(type);
	}

	@JsonIgnore
	public boolean isTrend() {
		return ReportType.trend.equals(type);
	}

	/**
	 * Reuses the cached list when one exists.
	 */
	@JsonIgnore
	public List<Field> getAllFields() {
		return getAllFields(false);
	}

	/**
	 * Concatenates row, column and data in that order, e.g. row [a], column [b] and data [c, d]
	 * give [a, b, c, d]; all three must be non-null or addAll throws. The list is cached in _all
	 * and returned as is. Later setRow, setColumn or setData calls are therefore not reflected
	 * unless force is true, and callers that modify it change the cache.
	 */
	@JsonIgnore
	public List<Field> getAllFields(boolean force) {
		if(_all == null || force) {
			_all = Lists.newArrayList();
			_all.addAll(getRow());
			_all.addAll(getColumn());
			_all.addAll(getData());
		}
		return _all;
	}

	public Integer getAioReportId() {
		return aioReportId;
	}

	public void setAioReportId(Integer aioReportId) {
		this.aioReportId = aioReportId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	public String getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	@JsonIgnore
	public List<JsonNode> getShareUsers() {
		return shareUsers;
	}

	@JsonProperty
	public void setShareUsers(List<JsonNode> shareUsers) {
		this.shareUsers = shareUsers;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public List<JsonNode> getUsers() {
		return users;
	}

	public void setUsers(List<JsonNode> users) {
		this.users = users;
	}

	public List<String> getProjects() {
		return projects;
	}

	public void setProjects(List<String> projects) {
		this.projects = projects;
	}

	public String getDateRange() {
		return dateRange;
	}

	public void setDateRange(String dateRange) {
		this.dateRange = dateRange;
	}

	public List<String> getIssueTypes() {
		return issueTypes;
	}

	public void setIssueTypes(List<String> issueTypes) {
		this.issueTypes = issueTypes;
	}

	public List<String> getSubIssueTypes() {
		return subIssueTypes;
	}

	public void setSubIssueTypes(List<String> subIssueTypes) {
		this.subIssueTypes = subIssueTypes;
	}


	public boolean isIncludeSubTasks() {
		return includeSubTasks;
	}


	public void setIncludeSubTasks(boolean includeSubTasks) {
		this.includeSubTasks = includeSubTasks;
	}


	public String getTrendField() {
		return trendField;
	}

	public void setTrendField(String trendField) {
		this.trendField = trendField;
	}

	public List<String> getTrendValues() {
		return trendValues;
	}

	public void setTrendValues(List<String> trendValues) {
		this.trendValues = trendValues;
	}

	public String getTrendInterval() {
		return trendInterval;
	}

	public void setTrendInterval(String trendInterval) {
		this.trendInterval = trendInterval;
	}

	public boolean isBreakByIssueType() {
		return breakByIssueType;
	}

	public void setBreakByIssueType(boolean breakByIssueType) {
		this.breakByIssueType = breakByIssueType;
	}

	public boolean isShowPercentages() {
		return showPercentages;
	}

	public void setShowPercentages(boolean showPercentages) {
		this.showPercentages = showPercentages;
	}

	public boolean isShowCumulative() {
		return showCumulative;
	}

	public void setShowCumulative(boolean showCumulative) {
		this.showCumulative = showCumulative;
	}

	public String getTrendOutputFormat() {
		return trendOutputFormat;
	}

	public void setTrendOutputFormat(String trendOutputFormat) {
		this.trendOutputFormat = trendOutputFormat;
	}

	public boolean isQuickTimesheet() {
		return quickTimesheet;
	}

	public void setQuickTimesheet(boolean quickTimesheet) {
		this.quickTimesheet = quickTimesheet;
	}

	public String getPublishedLink() {
		return publishedLink;
	}

	public void setPublishedLink(String publishedLink) {
		this.publishedLink = publishedLink;
	}

	public JsonNode getPublishedResults() {
		return publishedResults;
	}

	public void setPublishedResults(JsonNode publishedResults) {
		this.publishedResults = publishedResults;
	}

	public List<JsonNode> getSubscribeUsers() {
		return subscribeUsers;
	}

	public void setSubscribeUsers(List<JsonNode> subscribeUsers) {
		this.subscribeUsers = subscribeUsers;
	}

	public JsonNode getSubscriptionForm() {
		return subscriptionForm;
	}

	public void setSubscriptionForm(JsonNode subscriptionForm) {
		this.subscriptionForm = subscriptionForm;
	}

	public String getReadableSchedule() {
		return readableSchedule;
	}

	public void setReadableSchedule(String readableSchedule) {
		this.readableSchedule = readableSchedule;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public boolean isPublish() {
		return publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	public Date getNextSendDate() {
		return nextSendDate;
	}

	public void setNextSendDate(Date nextSendDate) {
		this.nextSendDate = nextSendDate;
	}

	/**
	 * Ignored on input, and the raw date has no getter, so it is exposed only through
	 * getLastPublishedDateDisplay.
	 */
	@JsonIgnore
	public void setLastPublishedDate(Date lastPublishedDate) {
		this.lastPublishedDate = lastPublishedDate;
	}
	
	/**
	 * Serialized as lastPublishedDateDisplay: abbreviated month, day and year, then "at" and a
	 * 12-hour time with an AM/PM marker.
	 */
	@JsonProperty
	public String getLastPublishedDateDisplay(){
		return DateUtils.format(lastPublishedDate, "MMM-dd-yyyy 'at' hh:mm a");
	}

	@JsonIgnore
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	/**
	 * Written to JSON output, while the ignored setter keeps input from setting it.
	 */
	@JsonProperty
	public String getOwnerName() {
		return ownerName;
	}

	public String getBaseJql() {
		return baseJql;
	}

	public void setBaseJql(String baseJql) {
		this.baseJql = baseJql;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	public String getJiraBaseUrl() {
		return jiraBaseUrl;
	}

	public void setJiraBaseUrl(String jiraBaseUrl) {
		this.jiraBaseUrl = jiraBaseUrl;
	}

	public Integer getLegacyReportId() {
		return legacyReportId;
	}

	public void setLegacyReportId(Integer legacyReportId) {
		this.legacyReportId = legacyReportId;
	}

	public Boolean getDashboard() {
		return dashboard;
	}

	public void setDashboard(Boolean dashboard) {
		this.dashboard = dashboard;
	}

	public Boolean getCanned() {
		return canned;
	}

	public void setCanned(Boolean canned) {
		this.canned = canned;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isTimeInStatus() {
		return timeInStatus;
	}

	public void setTimeInStatus(boolean timeInStatus) {
		this.timeInStatus = timeInStatus;
	}

	@JsonIgnore
	public boolean isTableau() {
		return tableau;
	}

	/**
	 * Both accessors are ignored, so tableau never appears in JSON and can only be set from code.
	 */
	@JsonIgnore
	public void setTableau(boolean tableau) {
		this.tableau = tableau;
	}

	public Integer getDays() {
		return days;
	}

	public void setDays(Integer days) {
		this.days = days;
	}

	/**
	 * Falls back to "daily" when the stored value is null, empty or whitespace, so callers never
	 * see a blank interval even though the field may hold one.
	 */
	public String getTimesheetInterval() {
		if(StringUtils.isBlank(timesheetInterval)) {
			return "daily";
		}
		return timesheetInterval;
	}

	public void setTimesheetInterval(String timesheetInterval) {
		this.timesheetInterval = timesheetInterval;
	}

	public Map<String, Object> getTeam() {
		return team;
	}

	public void setTeam(Map<String, Object> team) {
		this.team = team;
	}

	public String getLoggedInUserName() {
		return loggedInUserName;
	}

	public void setLoggedInUserName(String loggedInUserName) {
		this.loggedInUserName = loggedInUserName;
	}

	public boolean isIncludeNonWorklog() {
		return includeNonWorklog;
	}

	public void setIncludeNonWorklog(boolean includeNonWorklog) {
		this.includeNonWorklog = includeNonWorklog;
	}

	public boolean isTimeEntry() {
		return timeEntry;
	}

	public void setTimeEntry(boolean timeEntry) {
		this.timeEntry = timeEntry;
	}

	public Map<String, Integer> getPriorities() {
		return priorities;
	}

	public void setPriorities(Map<String, Integer> priorities) {
		this.priorities = priorities;
	}

	@JsonIgnore
	public List<Field> getHelpers() {
		return helpers;
	}
	
	/**
	 * Ignored by Jackson like getHelpers, so helpers are replaced only from code, under a name
	 * that differs from the field.
	 */
	@JsonIgnore
	public void setAverageHelpers(List<Field> averageHelpers) {
		this.helpers = averageHelpers;
	}

	/**
	 * Covers the fields from type through publishedResults except subIssueTypes; later fields such
	 * as jql, team and priorities are not included.
	 */
	@Override
	public String toString() {
		return "DTO [type=" + type + ", schema=" + schema + ", row=" + row + ", column=" + column + ", data=" + data
				+ ", queryFields=" + queryFields + ", issues=" + issues + ", timezone=" + timezone + ", startDate="
				+ startDate + ", endDate=" + endDate + ", aioReportId=" + aioReportId + ", name=" + name
				+ ", filterType=" + filterType + ", filterValue=" + filterValue + ", shareUsers=" + shareUsers
				+ ", subscribeUsers=" + subscribeUsers + ", subscriptionForm=" + subscriptionForm
				+ ", readableSchedule=" + readableSchedule + ", cronExpression=" + cronExpression + ", ownerId="
				+ ownerId + ", users=" + users + ", projects=" + projects + ", dateRange=" + dateRange + ", issueTypes="
				+ issueTypes + ", includeSubTasks=" + includeSubTasks + ", trendField=" + trendField + ", trendValues="
				+ trendValues + ", trendInterval=" + trendInterval + ", breakByIssueType=" + breakByIssueType
				+ ", showPercentages=" + showPercentages + ", showCumulative=" + showCumulative + ", trendOutputFormat="
				+ trendOutputFormat + ", quickTimesheet=" + quickTimesheet + ", publishedLink=" + publishedLink
				+ ", publishedResults=" + publishedResults + "]";
	}

	/**
	 * Resolves users into double-quoted usernames. A team entry expands to its members' usernames,
	 * the placeholder userkey becomes loggedInUserName, and any other entry contributes its
	 * username. For example, a team with members u1 and u2, a placeholder entry with
	 * loggedInUserName u3 and an entry with username u4 give u1, u2, u3 and u4, each in quotes. A
	 * null users list gives an empty list, and duplicates are kept.
	 */
	@JsonIgnore
	public List<String> determineTimesheetUsers() throws Exception {
		TeamPersistenceService tps = new TeamPersistenceService();
		List<JsonNode> users = getUsers();
		List<String> _users = Lists.newArrayList();
		if(users != null) {
			for(JsonNode _u:users) {
				// An entry counts as a team only when its type attribute is exactly "team";
				// anything else, including a missing type, is treated as a user.
				if("team".equals(JsonUtils.text(_u, "type"))) {
					String teamId = JsonUtils.text(_u, "teamId");
					AioTeam t = tps.findTeamById(teamId);
					// When the lookup returns null, the entry adds nothing rather than failing.
					if(t != null) {
						for(AioTeamMember tm:t.getMembers()) {
							_users.add("\""+tm.getUser().getUsername()+"\"");
						}
					}
				}
				else {
					String userkey = JsonUtils.text(_u, "userkey");
					if("aio_loggedin_userkey".equals(userkey)) {
						// If loggedInUserName is null, the entry becomes the quoted text "null",
						// because string concatenation prints null that way.
						_users.add("\""+loggedInUserName+"\"");
					}
					else{
						// An entry without a username attribute also yields the quoted text
						// "null", since JsonUtils.text returns null for it.
						_users.add("\""+JsonUtils.text(_u, "username")+"\"");
					}
				}
			}
		}
		return _users;
	}
}
