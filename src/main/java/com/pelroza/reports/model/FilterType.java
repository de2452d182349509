/*
 * Lists the ways a report's issue filter can be given.
 */
package com.pelroza.reports.model;

public enum FilterType {

    jql, jira, custom
}
