/*
 * Holds a rendered report table as header rows, data rows and one footer row, all built from
 * GridCell objects. Every list starts empty. Header and data rows are appended one at a time in
 * display order, while the footer and the header list can be replaced whole.
 */
package com.pelroza.reports.model;

import com.google.common.collect.Lists;

import java.util.List;

public class Grid {

    List<HeaderRow> headerRows = Lists.newArrayList();
    /**
     * Each inner list is one table row; there is no setter, so rows only arrive through addDataRow
     * or the list that getDataRows returns.
     */
    List<List<GridCell>> dataRows = Lists.newArrayList();
    List<GridCell> footerRow = Lists.newArrayList();

    public List<HeaderRow> getHeaderRows() {
        return headerRows;
    }

    public void setHeaderRows(List<HeaderRow> headerRows) {
        this.headerRows = headerRows;
    }

    public void addHeaderRow(HeaderRow headerRow) {
        this.headerRows.add(headerRow);
    }

    public List<List<GridCell>> getDataRows() {
        return dataRows;
    }

    public void addDataRow(List<GridCell> gridDataRow) {
        this.dataRows.add(gridDataRow);
    }

    public List<GridCell> getFooterRow() {
        return footerRow;
    }

    public void setFooterRow(List<GridCell> footerRow) {
        this.footerRow = footerRow;
    }

    @Override
    public String toString() {
        // The footer row is left out of this text.
        return "Grid [headerRows=" + headerRows + ", dataRows=" + dataRows + "]";
    }

}
