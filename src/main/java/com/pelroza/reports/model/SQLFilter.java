/*
 * Holds one parsed filter condition: the field it tests, the operator, its operand values and a
 * groupBy flag.
 */
package com.pelroza.reports.model;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * One parsed filter condition: a field, an operator and its values.
 */
public class SQLFilter {
	Field field;
	Operator operator;
	/**
	 * Starts empty; callers add operands through the list that getValues returns.
	 */
	List<Object> values = Lists.newArrayList();
	boolean groupBy;

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public List<Object> getValues() {
		return values;
	}

	public boolean isGroupBy() {
		return groupBy;
	}

	public void setGroupBy(boolean groupBy) {
		this.groupBy = groupBy;
	}
}
