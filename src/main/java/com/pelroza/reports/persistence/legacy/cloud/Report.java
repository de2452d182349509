/*
 * A JPA entity that stores a saved report definition. It holds the user's chosen fields and row,
 * column and data selections as string collections, the query and filter settings, the date range
 * and the timesheet options. Each report needs an owning User and can be shared with more users
 * through a join table. It cascades to one PublishedReport and is the inverse side of its
 * ScheduledReport rows. Transient fields carry run-time values such as results, handle and fetch
 * flags, and are never stored. Getters marked JsonIgnore keep the associations, results and
 * lastModified out of JSON.
 */
package com.pelroza.reports.persistence.legacy.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelroza.reports.model.ReportType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

@Entity
public class Report implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	Long id;

	/**
	 * Required column of up to 2000 characters; a null name fails on insert.
	 */
	@Column(nullable = false, length = 2000)
	String name;

	/**
	 * Each element collection is stored in its own collection table and loaded lazily by default.
	 * Starting each list empty means a new report never returns null here, unless a setter later
	 * passes null.
	 */
	@ElementCollection(targetClass = String.class)
	List<String> fields = new ArrayList<String>();// fields chosen by user

	@ElementCollection(targetClass = String.class)
	List<String> row = new ArrayList<String>();// row chosen by user

	@ElementCollection(targetClass = String.class)
	List<String> col = new ArrayList<String>();// col chosen by user

	@ElementCollection(targetClass = String.class)
	List<String> data = new ArrayList<String>();// data chosen by user

	@ElementCollection(targetClass = String.class)
	List<String> queryFields = new ArrayList<String>();// fields required for
														// rest query

	@Transient
	boolean fetchEpic = false;// epic link is not a standard field, so it has
								// to be fetched separately
	@Transient
	boolean fetchWorklog = false;// we need to get worklog for issue that
									// occurred between period start date and end
									// date -specific to times report

	@Transient
	String epicLinkFieldId;

	/**
	 * Not persisted, like the other transient fields, so it must be set again after each load.
	 */
	@Transient
	String epicNameFieldId;

	/**
	 * Long text column of up to 20000 characters, enough for a large query string.
	 */
	@Column(length = 20000)
	String jql;

	/**
	 * The enum is stored by constant name, so renaming a ReportType constant leaves existing rows
	 * unreadable. The column is also required.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	ReportType type;

	@Column(length = 20000)
	String customFilter;

	String filterType;

	/**
	 * Holds computed output only for the current request; it is neither stored nor serialised,
	 * because its getter is JsonIgnore'd.
	 */
	@Transient
	Map<String, Object> results;

	String jiraFilterId;

	/**
	 * The dates are kept as plain strings and nothing here parses or checks them.
	 */
	String startDate;

	String endDate;

	@Column(length = 20000)
	String timesheetUsers;

	String dateRangeDesc;

	/**
	 * This is a primitive and defaults to false. The breakdown flags further down are Boolean
	 * wrappers and can be null, which means "not set".
	 */
	boolean timesheetIncludeIssueBreakdown;

	@Column(length = 20000)
	String timesheetProjects;

	/**
	 * Every report needs an owner before it is persisted, because OWNER_ID is not nullable. The
	 * owner is loaded lazily on first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "OWNER_ID", nullable = false)
	User owner;

	/**
	 * With CascadeType.ALL, persisting, merging or removing the report does the same to its
	 * PublishedReport. Set it through setPublishedReport so the back-reference is filled in.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "PUBLISHED_ID")
	PublishedReport publishedReport;

	/**
	 * Run-time identifier only; it is not stored.
	 */
	@Transient
	String handle;

	/**
	 * Set once when the object is built; nothing here refreshes it on change, so callers must set
	 * it when they modify the report.
	 */
	@Column(nullable = false)
	Date lastModified = new Date();

	/**
	 * Soft-delete flag: the row stays in the table, and callers decide whether to skip deleted
	 * reports.
	 */
	boolean deleted = false;

	String category;

	String viewFormat;

	String issueType;

	Boolean includeSubTask;

	Boolean showPercentage;

	Boolean timesheetIncludeProjectBreakdown;
	Boolean timesheetIncludeUserBreakdown;
	
	/**
	 * This is the inverse side: ScheduledReport.report owns the REPORT_ID column, so adding to
	 * this list alone writes no link. The list has no initializer, so it is null on a new, unsaved
	 * report.
	 */
	@OneToMany(mappedBy = "report")
	@JsonIgnore
	List<ScheduledReport> scheduledReports;
	/**
	 * Sharing is stored in REPORT_SHARE_USERS, with REPORT_ID and USER_ID pointing at the ID
	 * columns of both tables. There is no setter, so changes go through the list that the getter
	 * returns.
	 */
	@ManyToMany
	@JoinTable(name = "REPORT_SHARE_USERS",

	joinColumns = @JoinColumn(name = "REPORT_ID", referencedColumnName = "ID"), inverseJoinColumns = @JoinColumn(name = "USER_ID", referencedColumnName = "ID"))
	private List<User> sharedWithUsers = new ArrayList<User>();
	/**
	 * A wrapper that starts as false but can become null through the setter or from a null column.
	 */
	Boolean quickTimesheet=false;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public List<String> getRow() {
		return row;
	}

	public void setRow(List<String> row) {
		this.row = row;
	}

	/**
	 * The getter and setter expose the col field under the property name "column"; the stored
	 * column still follows the field name.
	 */
	public List<String> getColumn() {
		return col;
	}

	public void setColumn(List<String> column) {
		this.col = column;
	}

	public List<String> getData() {
		return data;
	}

	public void setData(List<String> data) {
		this.data = data;
	}

	public List<String> getQueryFields() {
		return queryFields;
	}

	public void setQueryFields(List<String> queryFields) {
		this.queryFields = queryFields;
	}

	public boolean isFetchEpic() {
		return fetchEpic;
	}

	public void setFetchEpic(boolean fetchEpic) {
		this.fetchEpic = fetchEpic;
	}

	public String getEpicLinkFieldId() {
		return epicLinkFieldId;
	}

	public void setEpicLinkFieldId(String epicLinkFieldId) {
		this.epicLinkFieldId = epicLinkFieldId;
	}

	public String getEpicNameFieldId() {
		return epicNameFieldId;
	}

	public void setEpicNameFieldId(String epicNameFieldId) {
		this.epicNameFieldId = epicNameFieldId;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	public ReportType getType() {
		return type;
	}

	public void setType(ReportType type) {
		this.type = type;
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

	public String getTimesheetUsers() {
		return timesheetUsers;
	}

	public void setTimesheetUsers(String timesheetUsers) {
		this.timesheetUsers = timesheetUsers;
	}

	public String getCustomFilter() {
		return customFilter;
	}

	public void setCustomFilter(String customFilter) {
		this.customFilter = customFilter;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getJiraFilterId() {
		return jiraFilterId;
	}

	public void setJiraFilterId(String jiraFilterId) {
		this.jiraFilterId = jiraFilterId;
	}

	public String getDateRangeDesc() {
		return dateRangeDesc;
	}

	public void setDateRangeDesc(String dateRangeDesc) {
		this.dateRangeDesc = dateRangeDesc;
	}

	public boolean isTimesheetIncludeIssueBreakdown() {
		return timesheetIncludeIssueBreakdown;
	}

	public void setTimesheetIncludeIssueBreakdown(
			boolean timesheetIncludeIssueBreakdown) {
		this.timesheetIncludeIssueBreakdown = timesheetIncludeIssueBreakdown;
	}

	public String getTimesheetProjects() {
		return timesheetProjects;
	}

	public void setTimesheetProjects(String timesheetProjects) {
		this.timesheetProjects = timesheetProjects;
	}

	@JsonIgnore
	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	@JsonIgnore
	public Map<String, Object> getResults() {
		return results;
	}

	public void setResults(Map<String, Object> results) {
		this.results = results;
	}

	@JsonIgnore
	public PublishedReport getPublishedReport() {
		return publishedReport;
	}

	/**
	 * Fills in the back-reference so both sides point at each other. Passing null clears only this
	 * side; the old PublishedReport keeps its link to this report.
	 */
	public void setPublishedReport(PublishedReport publishedReport) {
		this.publishedReport = publishedReport;
		if (publishedReport != null)
			publishedReport.setReport(this);

	}

	@JsonIgnore
	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getViewFormat() {
		return viewFormat;
	}

	public void setViewFormat(String viewFormat) {
		this.viewFormat = viewFormat;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	public Boolean getIncludeSubTask() {
		return includeSubTask;
	}

	public void setIncludeSubTask(Boolean includeSubTask) {
		this.includeSubTask = includeSubTask;
	}

	public Boolean getShowPercentage() {
		return showPercentage;
	}

	public void setShowPercentage(Boolean showPercentage) {
		this.showPercentage = showPercentage;
	}

	public Boolean getTimesheetIncludeProjectBreakdown() {
		return timesheetIncludeProjectBreakdown;
	}

	public void setTimesheetIncludeProjectBreakdown(
			Boolean timesheetIncludeProjectBreakdown) {
		this.timesheetIncludeProjectBreakdown = timesheetIncludeProjectBreakdown;
	}

	public Boolean getTimesheetIncludeUserBreakdown() {
		return timesheetIncludeUserBreakdown;
	}

	public void setTimesheetIncludeUserBreakdown(
			Boolean timesheetIncludeUserBreakdown) {
		this.timesheetIncludeUserBreakdown = timesheetIncludeUserBreakdown;
	}

	/**
	 * Builds a new list that holds only the schedules whose deleted flag is false. For example,
	 * three schedules with one deleted give a list of two. Changing the returned list does not
	 * change the association. Reading the lazy collection needs an open persistence context, and
	 * the field must not be null.
	 */
	public List<ScheduledReport> getScheduledReports() {
        List<ScheduledReport> active = new ArrayList<>();
        for (ScheduledReport sr : scheduledReports)
            if (!sr.getDeleted())
                active.add(sr);
        return active;

	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public Boolean getQuickTimesheet() {
		return quickTimesheet;
	}

	public void setQuickTimesheet(Boolean quickTimesheet) {
		this.quickTimesheet = quickTimesheet;
	}

	@JsonIgnore
	public List<User> getSharedWithUsers() {
		return sharedWithUsers;
	}
	
	/**
	 * Prints only basic values and the element collections; no association is touched. Printing
	 * the collections may still load them lazily.
	 */
	@Override
	public String toString() {
		return "Report [type=" + type + ", name=" + name + ", fields="
				+ fields + ", row=" + row + ", col=" + col + ", data=" + data
				+ ", queryFields=" + queryFields + ", jql=" + jql
				+ ", customFilter=" + customFilter + ", filterType="
				+ filterType + ", jiraFilterId=" + jiraFilterId
				+ ", startDate=" + startDate + ", endDate=" + endDate
				+ ", timesheetUsers=" + timesheetUsers + ", dateRangeDesc="
				+ dateRangeDesc + ", issueBreakdown="
				+ timesheetIncludeIssueBreakdown + ", projectBreakdown="
				+ timesheetIncludeProjectBreakdown + ", userBreakdown="
				+ timesheetIncludeUserBreakdown + ", timesheetProjects="
				+ timesheetProjects + ", viewFormat=" + viewFormat
				+ ", issueType=" + issueType + ", includeSubTask="
				+ includeSubTask + "]";
	}

	/**
	 * A transient UI flag, kept only in memory.
	 */
	@Transient
	private boolean enableSave;

	public boolean getEnableSave() {
		return enableSave;
	}

	public void setEnableSave(boolean b) {
		this.enableSave = b;
	}
	public boolean isFetchWorklog() {
		return fetchWorklog;
	}

	public void setFetchWorklog(boolean fetchWorklog) {
		this.fetchWorklog = fetchWorklog;
	}
	/**
	 * Transient: a query string built at run time, kept apart from the stored jql.
	 */
	@Transient
	private String timesheetJql;
	public String getTimesheetJql() {
		return timesheetJql;
	}

	public void setTimesheetJql(String timesheetJql) {
		this.timesheetJql = timesheetJql;
	}
	/**
	 * Unlike the transient fields around it, this one is persisted as a column of default length.
	 */
	private String subIssueTypes;
	public String getSubIssueTypes() {
		return subIssueTypes;
	}

	public void setSubIssueTypes(String subIssueTypes) {
		this.subIssueTypes = subIssueTypes;
	}

}
