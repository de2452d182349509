package com.pelroza.reports.model;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * An ordered tuple of values, one per row or column field. Equal tuples are equal keys.
 */
public class CrosstabKey {
	List<String> values = Lists.newArrayList();

	public void addValue(String value) {
		values.add(value);
	}

	public String getValue(int index) {
		return values.get(index);
	}

	public Iterable<String> values() {
		return values;
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CrosstabKey && values.equals(((CrosstabKey) obj).values);
	}

	@Override
	public String toString() {
		return "CrosstabKey " + values;
	}
}
