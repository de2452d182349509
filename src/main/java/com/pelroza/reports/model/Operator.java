package com.pelroza.reports.model;

/**
 * This is an enum for supported operators in various conditions (e.g. filters, javascript api).
 * 
 */
public enum Operator {
	BETWEEN,
	IN,
	EQUAL,
	NOT_EQUAL,
	LESS,
	LESS_OR_EQUAL,
	GREATER,
	GREATER_OR_EQUAL,
	CONTAINS,
	NOT_CONTAINS,
	NOT_IN,
	/**
	 * Used as a special period operator for certain fields
	 */
	LAST_N,
	NEXT_N,
	IS_EMPTY,
	IS_NOT_EMPTY
}
