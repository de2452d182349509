/*
 * Maps the legacy table that holds one saved report per row, which the hosted upgrade task reads
 * and converts into the new report format. Long settings are kept as text columns: serialized
 * field lists, JQL, and user and project lists. Sharing is a many-to-many link to User that goes
 * through SharedReport rows.
 */
package com.pelroza.reports.persistence.legacy.hosted;

import com.pelroza.reports.model.ReportType;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * With no columns named, Preload has Active Objects load every column with the row, so the many
 * getters called during one conversion read values already fetched.
 */
@Preload
public interface Report extends Entity {

    /**
     * Wrapper Boolean flags can read back as null; the migration treats null as false for the
     * flags it uses.
     */
    public Boolean getTmProjectBreakdown();

    public void setTmProjectBreakdown(Boolean tmProjectBreakdown);

    public Boolean getTmUserBreakdown();

    public void setTmUserBreakdown(Boolean tmUserBreakdown);

    public String getName();

    public void setName(String name);

    /**
     * UNLIMITED maps the column to an unbounded text type; the migration parses row, column and
     * data into field lists.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getFields();

    @StringLength(StringLength.UNLIMITED)
    public void setFields(String fields);

    @StringLength(StringLength.UNLIMITED)
    public String getRow();

    @StringLength(StringLength.UNLIMITED)
    public void setRow(String row);

    @StringLength(StringLength.UNLIMITED)
    public String getColumn();

    @StringLength(StringLength.UNLIMITED)
    public void setColumn(String column);

    @StringLength(StringLength.UNLIMITED)
    public String getData();

    @StringLength(StringLength.UNLIMITED)
    public void setData(String data);

    /**
     * The migration strips two fixed clauses from this JQL before reusing it as filter value and
     * base JQL.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getJql();

    @StringLength(StringLength.UNLIMITED)
    public void setJql(String jql);

    @StringLength(StringLength.UNLIMITED)
    public String getSubIssueTypes();

    @StringLength(StringLength.UNLIMITED)
    public void setSubIssueTypes(String subIssueTypes);

    public ReportType getType();

    public void setType(ReportType type);

    public String getStartDate();

    public void setStartDate(String startDate);

    public String getEndDate();

    public void setEndDate(String endDate);

    /**
     * Holds a JSON array text that the migration parses when it is not blank.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getTimesheetUsers();

    @StringLength(StringLength.UNLIMITED)
    public void setTimesheetUsers(String timesheetUsers);

    @StringLength(StringLength.UNLIMITED)
    public String getCustomFilter();

    @StringLength(StringLength.UNLIMITED)
    public void setCustomFilter(String customFilter);

    public String getFilterType();

    public void setFilterType(String filterType);

    public String getJiraFilterId();

    public void setJiraFilterId(String jiraFilterId);

    public String getDateRangeDesc();

    public void setDateRangeDesc(String dateRangeDesc);

    /**
     * Primitive boolean, so it cannot come back null; the migration negates it directly to set the
     * cumulative trend flag.
     */
    public boolean getTmIssueBreakdown();

    public void setTmIssueBreakdown(boolean tmIssueBreakdown);

    /**
     * Passed to the migration's split helper to become the project list.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getTimesheetProjects();

    @StringLength(StringLength.UNLIMITED)
    public void setTimesheetProjects(String timesheetProjects);

    public String getLastModified();

    public void setLastModified(String lastModified);

    /**
     * Soft-delete flag: the migration does not convert deleted rows and removes any copies already
     * made from them.
     */
    public boolean isDeleted();

    public void setDeleted(boolean deleted);

    public String getViewFormat();

    public void setViewFormat(String viewFormat);

    public String getCategory();

    public void setCategory(String category);

    public String getIssueType();

    public void setIssueType(String issueType);

    public Boolean getIncludeSubTask();

    public void setIncludeSubTask(Boolean includeSubTask);

    public Boolean getShowPercentage();

    public void setShowPercentage(Boolean showPercentage);

    /**
     * Owner key; if no user profile matches it, the migration does not save the report.
     */
    public String getUserkey();

    public void setUserkey(String userkey);

    /**
     * The migration skips canned reports entirely.
     */
    public Boolean getCanned();

    public void setCanned(Boolean canned);

    public String getPublishedLink();

    public void setPublishedLink(String publishedLink);

    @StringLength(StringLength.UNLIMITED)
    public String getPublishedResults();

    public void setPublishedResults(String publishedResults);

    /**
     * Each SharedReport row pairs one report with one user.
     */
    @ManyToMany(SharedReport.class)
    public User[] getSharedWithUsers();

    public Boolean getQuickTimesheet();

    public void setQuickTimesheet(Boolean quickTimesheet);
   
}
