/*
 * Collects the cells of one table header row, starting empty and appending them in order.
 */
package com.pelroza.reports.model;

import com.google.common.collect.Lists;

import java.util.List;

public class HeaderRow {
	List<GridCell> headerCells = Lists.newArrayList();

	public List<GridCell> getHeaderCells() {
		return headerCells;
	}

	public void addHeaderCell(GridCell headerCell) {
		this.headerCells.add(headerCell);
	}

	@Override
	public String toString() {
		return "HeaderRow [headerCells=" + headerCells + "]";
	}

}
