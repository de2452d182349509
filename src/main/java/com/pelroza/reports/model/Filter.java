/*
 * Describes one filter the browser's rule builder can offer: id, label, value type, field, allowed
 * operators and two flags. Filters order by label.
 */
package com.pelroza.reports.model;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A filter definition for the browser's rule builder. Filters sort by label.
 */
public class Filter implements Comparable<Filter> {
	String id;
	String label;
	String type;
	String field;
	/**
	 * Starts empty, and the list is live: callers add operators through getOperators.
	 */
	List<String> operators = Lists.newArrayList();
	boolean auto;
	boolean user;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public List<String> getOperators() {
		return operators;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public boolean isUser() {
		return user;
	}

	public void setUser(boolean user) {
		this.user = user;
	}

	/**
	 * Labels compare ignoring case, so "status" and "Status" tie. A null label sorts before any
	 * non-null one, and two nulls are equal; for example, null comes before "assignee", which
	 * comes before "Status".
	 */
	@Override
	public int compareTo(Filter o) {
		if (label == null || o.label == null) {
			return label == null ? (o.label == null ? 0 : -1) : 1;
		}
		return label.compareToIgnoreCase(o.label);
	}
}
