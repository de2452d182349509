package com.pelroza.reports.model;

/**
 * This is an enum for supported report types (list, matrix, etc)
 * 
 */
public enum ReportType {
	list,
	matrix,
	timesheet,
	pie,
	line,
	bar,
	trend
}
