/*
 * Active Objects entity for a saved report definition: its type, layout, filters, date window,
 * trend and timesheet settings, owner, publication state and schedules. Text properties that can
 * grow long are declared UNLIMITED so they are not held to the default column length. Sharing goes
 * through AioSharedReport rows that link the report to users and to teams, and schedules through
 * AioScheduledReport rows that point back to it.
 */
package com.pelroza.reports.persistence;

import com.pelroza.reports.model.FilterType;
import com.pelroza.reports.model.ReportType;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;

/**
 * Model class to encapsulate report metadata
 * 
 */
public interface AioReport extends Entity {
	ReportType getType();

	void setType(ReportType type);

	String getName();

	void setName(String name);

	/**
	 * Row, column and data layout text is unlimited in length.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getRow();

	@StringLength(StringLength.UNLIMITED)
	void setRow(String row);

	@StringLength(StringLength.UNLIMITED)
	String getColumn();

	@StringLength(StringLength.UNLIMITED)
	void setColumn(String column);

	@StringLength(StringLength.UNLIMITED)
	String getData();

	@StringLength(StringLength.UNLIMITED)
	void setData(String data);

	String getStartDate();

	void setStartDate(String startDate);

	String getEndDate();

	void setEndDate(String endDate);

	FilterType getFilterType();

	void setFilterType(FilterType filterType);

	@StringLength(StringLength.UNLIMITED)
	String getFilterValue();

	@StringLength(StringLength.UNLIMITED)
	void setFilterValue(String filter);

	AioUser getOwner();

	void setOwner(AioUser owner);

	Date getLastModified();

	void setLastModified(Date lastModified);

	/**
	 * Users and teams this report is shared with both resolve through the same AioSharedReport
	 * join entity, one side per reference it holds.
	 */
	@ManyToMany(value = AioSharedReport.class)
	AioUser[] getSharedWithUsers();

	@StringLength(StringLength.UNLIMITED)
	void setUsers(String user);

	String getUsers();

	@StringLength(StringLength.UNLIMITED)
	void setProjects(String project);

	String getProjects();

	void setDateRange(String dateRange);

	String getDateRange();

	@StringLength(StringLength.UNLIMITED)
	void setIssueTypes(String issueType);

	String getIssueTypes();

	@StringLength(StringLength.UNLIMITED)
	void setSubIssueTypes(String subIssueType);

	String getSubIssueTypes();

	void setIncludeSubTasks(boolean includeSubTasks);

	boolean getIncludeSubTasks();

	String getTrendField();

	void setTrendField(String trendField);

	@StringLength(StringLength.UNLIMITED)
	String getTrendValues();

	void setTrendValues(String trendValues);

	String getTrendInterval();

	void setTrendInterval(String trendPeriod);

	boolean isBreakByIssueType();

	void setBreakByIssueType(boolean breakByIssueType);

	boolean isShowPercentages();

	void setShowPercentages(boolean showPercentage);

	boolean isShowCumulative();

	void setShowCumulative(boolean showCumulative);

	String getTrendOutputFormat();

	void setTrendOutputFormat(String outputFormat);

	boolean isQuickTimesheet();

	void setQuickTimesheet(boolean quickTimesheet);

	String getPublishedLink();

	void setPublishedLink(String publishedLink);

	@StringLength(StringLength.UNLIMITED)
	String getPublishedResults();

	void setPublishedResults(String publishedResults);

	void setLastPublishedDate(Date lastPublishedDate);

	Date getLastPublishedDate();

	@StringLength(StringLength.UNLIMITED)
	String getBaseJql();

	@StringLength(StringLength.UNLIMITED)
	void setBaseJql(String baseJql);

	/**
	 * Integer rather than int, so the value can be null when no legacy id exists.
	 */
	Integer getLegacyReportId();

	void setLegacyReportId(Integer id);

	boolean isCanned();

	void setCanned(boolean canned);

	String getCategory();

	void setCategory(String category);

	boolean isTimeInStatus();

	void setTimeInStatus(boolean timeInStatus);

	/**
	 * Integer, so an unset day count reads as null and must be checked before unboxing.
	 */
	Integer getDays();

	void setDays(Integer days);

	void setTimesheetInterval(String timesheetInterval);

	String getTimesheetInterval();

	@ManyToMany(value = AioSharedReport.class)
	AioTeam[] getSharedWithTeams();

	boolean isIncludeNonWorklog();

	void setIncludeNonWorklog(boolean includeNonWorklog);

	/**
	 * Lists the AioScheduledReport rows whose getReport points to this report.
	 */
	@OneToMany
	AioScheduledReport[] getScheduledReports();
}
