/*
 * Holds query results: issues as a list of value lists, and worklogs and history as maps from a
 * string key to a list of strings, with plain accessors and no logic.
 */
package com.pelroza.reports.model;

import java.util.List;
import java.util.Map;

public class DataSet {

	List<List<Object>> issues;
	Map<String,List<String>> worklogs;
	Map<String,List<String>> history;
	public List<List<Object>> getIssues() {
		return issues;
	}
	public void setIssues(List<List<Object>> issues) {
		this.issues = issues;
	}
	public Map<String, List<String>> getWorklogs() {
		return worklogs;
	}
	public void setWorklogs(Map<String, List<String>> worklogs) {
		this.worklogs = worklogs;
	}
	public Map<String, List<String>> getHistory() {
		return history;
	}
	public void setHistory(Map<String, List<String>> history) {
		this.history = history;
	}
}
