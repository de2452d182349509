/*
 * Holds shared string keys for a reporting add-on: Jira field ids and display names,
 * computed-column ids prefixed aio_, report group labels, CSS class names, REST paths and quarter
 * labels. It also holds a registry that maps add-on keys to display names. Every member is a
 * static constant except addOns, which the static block fills once when the class loads; addOnLink
 * and addOnName both read from that map.
 */
package com.pelroza.reports.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class Constants {
    /**
     * Two kinds of key are mixed here: lower-case ids such as issuekey or worklog, and spaced,
     * capitalised names such as Epic Name or Story Points, so a lookup must use the form its
     * source uses.
     */
    public static final String ISSUEKEY_FIELD_ID = "issuekey";
    public static final String EPIC_NAME = "Epic Name";
    public static final String EPIC_LINK = "Epic Link";
    public static final String SD_CUSTOMER_REQUEST_TYPE = "Customer Request Type";
    public static final String SPRINT = "Sprint";
    public static final String STORY_POINTS = "Story Points";
    public static final String WORKLOG_FIELD_ID = "worklog";
    public static final String FIXVERSIONS_FIELD_ID = "fixVersions";
    public static final String PROJECT_FIELD_ID = "project";
    public static final String PARENT_FIELD_ID = "parent";
    public static final String PROJECT_NAME_FIELD = "name";
    public static final String PROJECT_KEY_FIELD = "key";
    public static final String PROJECT_TYPE_FIELD = "projectType";
    public static final String PROJECT_DESC_FIELD = "projectDesc";
    public static final String PROJECT_LEAD_FIELD = "projectLead";
    public static final String ISSUELINKS_FIELD_ID = "issuelinks";
    public static final String SUBTASKS_FIELD_ID = "subtasks";
    /**
     * Ids with the aio_ prefix are computed columns rather than issue fields; DataMigrationUtils
     * maps the legacy names X_COUNT and age onto COUNT and AGE, and marks COUNT and PERCENTAGE as
     * aggregates.
     */
    public static final String COUNT = "aio_count";
    public static final String VARIANCE = "aio_variance";
    public static final String AGGREGATE_VARIANCE = "aio_aggregate_variance";
    public static final String AGE = "aio_age";
    public static final String UPDATE_AGE = "aio_update_age";
    public static final String AGE_BUSINESS = "aio_age_business";
    public static final String UPDATE_AGE_BUSINESS = "aio_update_age_business";
    public static final String WORKLOG_STARTED = "started";
    /**
     * These are dotted paths into the worklog author object, matching the worklog_author.name and
     * worklog_author.key targets in DataMigrationUtils.
     */
    public static final String WORKLOG_USERNAME = "author.name";
    public static final String WORKLOG_USERKEY = "author.key";
    public static final String WORKLOG_AIO_TEAM = "wlAioTeam";

    /**
     * The values of these two constants are the entry names themselves.
     */
    public static final String CONSUMER_KEY = "CONSUMER_KEY";
    public static final String CONSUMER_PRIVATE_KEY = "CONSUMER_PRIVATE_KEY";
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6VHbvCjXt6QUprqxOxxS2q/LGqpbdN+Sco0I7fp7PHFEYZwbXnUsRoyBkHE3S9IKLIIxDdQOHHYBSD8v5WKHS98AJ+OYLmWVz9fuYfKFDhO1zqxNRPGf1t48Gz2Bg+NKmvPwLBAMv1+3nQOBU9q9ZW3RdpyuRZ0FP2MYv4bnMJJeREbxlaLxvVpENXh4wugJzToNKlagraSSf9HxOdI09RR1r9tqVXuuu+jaVAOmsC8Atutxafy8L4yPeyU2aTkoyE9EEvyQSmw+25T3qMT9KyHHLTzk1cOXTsVUjd59R9WYtfOTh8aIMxykt4lUWptDujZycblikUQnzXU1mZQK1wIDAQAB";

    /**
     * BASE_URI ends with a slash so a resource name can be appended directly, while
     * ISSUE_SEARCH_URI spells out the full search path.
     */
    public static final String BASE_URI = "/rest/api/latest/";
    public static final String ISSUE_SEARCH_URI = "/rest/api/latest/search";

    /**
     * The list holds lower-case ids such as attachment alongside the display name Parent Link, so
     * a membership test matches either form.
     */
    public static final List<String> excluded = Lists.newArrayList("timetracking", "security", "thumbnail",
            "attachment", "aggregateprogress", "Parent Link");

    /**
     * These are placeholder text for a missing value and zero written as a string.
     */
    public static final String NULL_VALUE = "-";
    public static final String ZERO = "0";
    public static final String DEVELOPMENT = "DEV";

    /**
     * ISSUE_KEY_ID has the same value as ISSUEKEY_FIELD_ID, so either one matches the issuekey
     * field.
     */
    public static final String ISSUE_KEY_ID = "issuekey";
    public static final String ISSUE_TYPE_ID = "issuetype";

    // group names
    public static final String GROUP_SERVICE_DESK = "Service Desk";
    /**
     * GROUP_STORY_POINTS and GROUP_SPRINT share their values with STORY_POINTS and SPRINT above,
     * so a group label and a field name can compare equal.
     */
    public static final String GROUP_EPIC = "Epic";
    public static final String GROUP_STORY_POINTS = "Story Points";
    public static final String GROUP_COMMON = "Common";
    public static final String GROUP_TIME_TRACKING = "Time Tracking - Worklogs";
    public static final String GROUP_SPRINT = "Sprint";
    public static final String GROUP_CUSTOM = "Custom";
    public static final String GROUP_USERS = "Users";
    public static final String GROUP_DATES = "Dates";
    public static final String GROUP_FIX_VERSION = "Fix Version";
    public static final String GROUP_HISTORY = "History";
    public static final String GROUP_PROJECT = "Project";
    public static final String GROUP_OTHER = "Other";

    public static final String ISSUE_EFFORT = "Issue Effort";

    public static final String STYLE_TS_HEADER = "ts-header";
    public static final String STYLE_TS_WEEKEND = "ts-weekend";
    public static final String STYLE_TS_DATA = "ts-data";

    public static final String INTERVAL = "aio_interval";
    public static final String EVENT = "aio_event";
    public static final String TOTAL = "aio_total";
    public static final String TOTAL_PERCENT = "aio_total_percent";

    public static final String RESOLUTION_TIME = "aio_resolutiontime";
    public static final String RESOLUTION_TIME_BUSINESS = "aio_resolutiontime_business";

    public static final Object COMMENT_FIELD_ID = "comment";
    public static final String HISTORY_FIELD_ID = "changelog";
    public static final String PERCENTAGE = "aio_count_percent";

    public static final String GROUP_PARENT = "Parent Issue";

    /**
     * Each quarter label names its three months, from January through December.
     */
    public static final String Q1 = "Q1 (Jan-Mar)";
    public static final String Q2 = "Q2 (Apr-Jun)";
    public static final String Q3 = "Q3 (Jul-Sep)";
    public static final String Q4 = "Q4 (Oct-Dec)";

    public static final String AIO_GROUP_HEADER_STYLE = "aio-gh";
    public static final String AIO_TOTAL_STYLE = "aio-total";
    public static final String AIO_INDENT_STYLE = "aio-idt";

    public static final String COUNT_LINKED_ISSUES = "aio_count_linked_isseus";
    public static final String SP_PERCENT_COMPLETE = "sp_percent_complete";

    /**
     * The map is keyed by add-on key and filled once by the static block below; a lookup for any
     * key not put there returns null.
     */
    public static Map<String, String> addOns = Maps.newHashMap();

    static {
        addOns.put("com.pelroza.reports", "All-In-One Reports for JIRA");
        addOns.put("com.pelroza.timesheets", "All-In-One Timesheets for JIRA");
        addOns.put("com.pelroza.jira.tableau", "All-In-One Tableau Connector for JIRA");
    }

    /**
     * The registered name is wrapped in an HTML anchor that opens in a new tab, with the key
     * placed inside the listing URL; for an unregistered key, string concatenation turns the link
     * text into the word null.
     */
    public static String addOnLink(String addOnKey) {
        return "<a href='https://marketplace.atlassian.com/plugins/" + addOnKey + "/cloud/overview' target='_blank'>" +
                addOns.get(addOnKey) + "</a>";
    }

    /**
     * This returns null for a key that is not in addOns.
     */
    public static String addOnName(String addOnKey) {
        return addOns.get(addOnKey);
    }

}
