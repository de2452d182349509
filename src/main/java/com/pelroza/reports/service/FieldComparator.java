package com.pelroza.reports.service;

import com.pelroza.reports.model.Field;

import java.util.Comparator;

/**
 * Orders fields by name, ignoring case; fields without a name come first.
 */
public class FieldComparator implements Comparator<Field> {

	@Override
	public int compare(Field f1, Field f2) {
		String n1 = f1.getName();
		String n2 = f2.getName();
		if (n1 == null || n2 == null) {
			return n1 == null ? (n2 == null ? 0 : -1) : 1;
		}
		return n1.compareToIgnoreCase(n2);
	}
}
