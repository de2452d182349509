/*
 * Turns a report request (DTO) into view data. process extracts a data set, builds a temporary
 * data mart from it, renders that mart as a flat table, crosstab grid, timesheet, chart rows or
 * trend output, and drops the mart in a finally block. createOutput picks the renderer from the
 * DTO's flags, and a later matching flag overwrites the result of an earlier one. Grid builders
 * all write header rows first, then, for each sorted group-by combination, group rows with totals
 * followed by that group's data rows, then a footer total. Grouping works by setting and resetting
 * filter values on the shared group-by Field objects before each mart query, so call order
 * matters; several methods also replace the DTO's data list in place.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.model.CompositeCrosstabKey;
import com.pelroza.reports.model.CrosstabKey;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.DataSet;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.Grid;
import com.pelroza.reports.model.GridCell;
import com.pelroza.reports.model.HeaderRow;
import com.pelroza.reports.persistence.AioUser;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ReportingService {

	/**
	 * A single engine instance from getInstance; the create, query and drop calls for every mart
	 * go through it.
	 */
	DBEngine dbEngine = DBEngine.getInstance();
	
	static Logger logger = Logger.getLogger(ReportingService.class);

	public ReportingService() throws Exception {
		super();
	}
	
	
	/**
	 * Trend reports get their query fields replaced before extraction so the extracted data set
	 * includes them. The map returned holds the DTO, possibly changed during rendering, under
	 * "dto" and the rendered output under "viewData".
	 */
	public Map<String, Object> process(DTO dto, boolean jsonOnly, AioUser loggedInUser) throws Exception{
		if(dto.isTrend()) {
			dto.setQueryFields(new TrendReportingService().getQueryFields(dto));
		}
		DataSet dataSet = Normalizer.extract(dto, loggedInUser);				
		
		try {
			// Any failure while setting the start and end dates is swallowed, so rendering
			// continues with whatever dates the DTO already holds.
			OfflineReportService.setReportStartEndDates(dto);
			
		} catch (Exception e) {
			
		}
		
		// If createMartNew throws, the try below is never entered and nothing is dropped.
		String datamartID = dbEngine.createMartNew(dataSet, dto);
		try {
			Object output = createOutput(datamartID, dto, jsonOnly);
			
			Map<String, Object> out = Maps.newHashMap();
			out.put("dto", dto);
			out.put("viewData", output);
			return out;
		} finally {
			// Runs even when rendering throws, so each mart created here is dropped once.
			dbEngine.dropMart(datamartID);
		}
	}
	
	
	/**
	 * With jsonOnly, row grouping is switched off first so grids come out without group rows. If
	 * no output flag matches, the DTO itself is the value of out.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object createOutput(String datamartID, DTO dto, boolean jsonOnly) throws Exception {
		if(jsonOnly) {
			removeGrouping(dto);
		}
		
		Object out = dto;
		
		if(dto.isList())
			out = createTable(datamartID, dto);
		
		if(dto.isCrosstab()) {
			out = createMatrix(datamartID, dto);
		}
		
		if(dto.isTimesheet()) {
			out = createTimesheet(datamartID, dto);
		}
		
		if(dto.isBar() || dto.isLine() || dto.isPie()) {
			// Each data field is rendered as its own matrix: the data list is narrowed to that one
			// field, and convertGridToChart then overwrites it with the grid's column header
			// names. After the loop dto.getData() therefore holds the last grid's column labels,
			// while the original fields survive in dataFields. For example, data fields Hours and
			// Cost give two grids and a chartData of size 2.
			if(dto.getColumn().size() > 0) {//in case of crosstab
				List<Object> chartData = Lists.newArrayList();
				List<Field> dataFields = dto.getData();
				for (Field dataField : dataFields) {
					dto.setData(Lists.newArrayList(dataField));//iterate and compute data one by one
					Grid grid = createMatrix(datamartID, dto);
					chartData.add(convertGridToChart(dto, grid));
				}
				Map<String, Object> chartOutput = Maps.newHashMap();
				chartOutput.put("dataFields", dataFields);
				chartOutput.put("chartData", chartData);
				out = chartOutput;
				
			} else {//chart - No Column
				out = createChart(datamartID, dto);
			}
		}
		
		if(dto.isTrend()) {
			Grid grid = createTrendMatrix(datamartID, dto);
			
			//for tables, keep only the part of each interval header after the first ':'
			if("table".equalsIgnoreCase(dto.getTrendOutputFormat())) {
				// The first header cell is the label and is skipped. For example, "a:b" becomes
				// "b"; a value with no ':' is kept whole, because indexOf returns -1 and substring
				// then starts at 0.
				HeaderRow intervalHeader = grid.getHeaderRows().get(0);
				
				boolean first = true;
				for (GridCell cell : intervalHeader.getHeaderCells()) {
					if(first){
						first = false;
						continue;
					}
					String _interval = cell.getV().toString();
					cell.setV( _interval.substring(_interval.indexOf(":") + 1) );
				}
				out = grid;
				
			} else {
				// A snapshot of the data fields, taken before convertTrendGridToChart passes the
				// DTO to trendValuesToData.
				List<Field> dataFields = Lists.newArrayList();				
				dataFields.addAll(dto.getData());
				
				List<Object> chartData = Lists.newArrayList();
				chartData.add(convertTrendGridToChart(dto, grid));
				
				Map<String, Object> chartOutput = Maps.newHashMap();
				chartOutput.put("dataFields", dataFields);
				chartOutput.put("chartData", chartData);
				out = chartOutput;
			}
		}
		
		//convert to JSON if needed
		if(jsonOnly) {
			// Grid output goes through gridToJson. Chart rows go to chartToJson: a chart with a
			// column field or a trend chart has one list of rows per data field, set side by side.
			if(out instanceof Grid) {
				return RestService.gridToJson(dto, (Grid)out);
			}else if(out instanceof Map) {
				// Flattens the chart slices into one table. Slice i contributes one column per
				// current data field, named "slice: series" when there is more than one slice.
				// With slices Hours and Cost and series A and B, the columns are "Hours: A",
				// "Hours: B", "Cost: A" and "Cost: B". Rows from slice 0 are copied, and each
				// later slice appends its values, without the first row-label value, to the row at
				// the same position. Rows are matched by position, so every slice needs the same
				// rows in the same order.
				List<Field> dataFields = (List<Field>) ((Map) out).get("dataFields");
				List<List<List<Object>>> chartData = (List) ((Map) out).get("chartData");
				DTO table = new DTO();
				table.setRow(dto.getRow());
				table.setColumn(Lists.<Field>newArrayList());
				table.setData(Lists.<Field>newArrayList());
				List<List<Object>> rows = Lists.newArrayList();
				for (int i = 0; i < chartData.size(); i++) {
					for (Field series : dto.getData()) {
						Field f = new Field();
						f.setName(chartData.size() > 1 ? dataFields.get(i).getName() + ": " + series.getName() : series.getName());
						table.getData().add(f);
					}
					for (int r = 0; r < chartData.get(i).size(); r++) {
						List<Object> row = chartData.get(i).get(r);
						if (i == 0) rows.add(Lists.newArrayList(row));
						else rows.get(r).addAll(row.subList(1, row.size()));
					}
				}
				return RestService.chartToJson(table, rows);
			}else {
				// What remains is the row list from createChart.
				return RestService.chartToJson(dto, (List)out);
			}
		}
		
		return out;
	}

	
	
	/**
	 * The header row labels every non-group-by field. Footer totals are queried last, after
	 * addTableGrandTotal clears the group filters, so they span the whole mart.
	 */
	private Grid createTable(String datamartID, DTO dto) throws Exception{
		
		Grid grid = new Grid();
		List<Field> groupByFields = findGroupByFields(dto);
		
		//headers
			HeaderRow headerRow = new HeaderRow();
			for (Field f : dto.getAllFields()) {
				if(f.isGroupBy()) continue;
				
				GridCell headerCell = new GridCell();
				headerCell.setV(Fielder.fieldLabel(f));
				headerRow.addHeaderCell(headerCell);
			}

		grid.addHeaderRow(headerRow);
		
		if(groupByFields.size() > 0) {
			List<List<Object>> groupByValues = findAndSortGroupByValues(datamartID, dto, groupByFields);
			List<Object> previousGroupByValue = null;
			for (List<Object> groupByValue : groupByValues) {				
				addTableGroup(datamartID, dto, grid, groupByFields, groupByValue, previousGroupByValue);			
				// Runs after addTableGroup has set every group-by filter to this combination, so
				// the row query is limited to the group.
				addTableDataRows(datamartID, dto, grid, groupByFields.size());
				previousGroupByValue = groupByValue;
			}
		} else {
			addTableDataRows(datamartID, dto, grid, groupByFields.size());
		}
		
		addTableGrandTotal(datamartID, dto, grid, groupByFields);
		
		return grid;
	}
	
	
	
	/**
	 * Column keys come from the mart, sorted by the column fields. Row keys are left null here, so
	 * createMergedMatrix queries them itself.
	 */
	private Grid createMatrix(String datamartID, DTO dto) throws Exception{
		
		List<CrosstabKey> columnKeys = dbEngine.queryMartForCrosstabColumns(datamartID, dto);
		Collections.sort(columnKeys, new CrosstabKeyComparator(dto.getColumn()));
		
		return createMergedMatrix(datamartID, dto, columnKeys);
	}

	
	/**
	 * Makes one column key per date in the range, formatted with the first column field's pattern,
	 * so timesheet columns exist even for dates with no data. The LinkedHashSet keeps the
	 * first-seen order and drops dates that format to the same text; a day-of-week-only pattern,
	 * for instance, collapses fourteen dates into seven keys.
	 */
	private Grid createTimesheet(String datamartID, DTO dto) throws Exception{		
		String startDate = dto.getStartDate();
		String endDate = dto.getEndDate();
		Set<Date> allDates = DateUtils.datesBetween(startDate, endDate);
		Set<CrosstabKey> columnKeys = Sets.newLinkedHashSet();
		for (Date date : allDates) {
			CrosstabKey columnKey = new CrosstabKey();
			columnKey.addValue(DateUtils.format(date, dto.getColumn().get(0).getPattern()));
			columnKeys.add(columnKey);			
		}		
		return createMergedMatrix(datamartID, dto, Lists.newArrayList(columnKeys));
	}


	/**
	 * Rows are sorted by the first row field, honouring the DTO's priorities.
	 */
	private List<List<Object>> createChart(String datamartID, DTO dto) throws Exception{
		List<List<Object>> results = dbEngine.queryMartForList(datamartID, dto);
		Field rowField = dto.getRow().get(0);
		Collections.sort(results, new FieldValueComparator(rowField, dto.getPriorities()));
		
		return results;
	}
	
	

	private Grid createMergedMatrix(String datamartID, DTO dto, List<CrosstabKey> columnKeys) throws Exception{
		return createMergedMatrix(datamartID, dto, columnKeys, null);
	}
	
	/**
	 * A null rowKeys means the row keys are queried from the mart. Under grouping they are queried
	 * again for each group, after the filters are set, so every group lists only its own rows;
	 * explicit row keys, as trend reports pass, are reused unchanged for every group.
	 * addMatrixHeader fills timesheetDays, and createSingleMatrix reads it, so the header has to
	 * be built first.
	 */
	private Grid createMergedMatrix(String datamartID, DTO dto, List<CrosstabKey> columnKeys, List<CrosstabKey> rowKeys) throws Exception{
		boolean queryRowKeys = rowKeys == null;
		List<Field> groupByFields = findGroupByFields(dto);
				
		Grid grid = new Grid();
		List<Boolean> timesheetDays = Lists.newArrayList();
		addMatrixHeader(dto, grid, columnKeys, timesheetDays, groupByFields.size());
					
		if(groupByFields.size() > 0) {
			List<List<Object>> groupByValues = findAndSortGroupByValues(datamartID, dto, groupByFields);
			List<Object> previousGroupByValue = null;
			
			for (List<Object> groupByValue : groupByValues) {				
				addMatrixGroup(datamartID, dto, grid, groupByFields, columnKeys, groupByValue, previousGroupByValue);			
				
				if(queryRowKeys)
					rowKeys = dbEngine.queryMartForCrosstabRows(datamartID, dto);
				
				createSingleMatrix(datamartID, dto, grid, columnKeys, rowKeys, groupByFields, timesheetDays);				
				previousGroupByValue = groupByValue;
			}
		} else {
			if(queryRowKeys)
				rowKeys = dbEngine.queryMartForCrosstabRows(datamartID, dto);
			
			createSingleMatrix(datamartID, dto, grid, columnKeys, rowKeys, groupByFields, timesheetDays);
		}
		
		if(Utils.isGrid(dto)) {
			addMatrixGrandTotal(datamartID, dto, grid, groupByFields, columnKeys);
		}
		
		return grid;
	}
	
	
	/**
	 * Appends one grid row per row key: the visible row-header values, then for each column key
	 * one cell per data field looked up by the composite key, then the row totals when the DTO is
	 * a grid. A null value becomes 0.0; any other value is parsed from its text by Double.valueOf,
	 * which throws NumberFormatException on non-numeric text.
	 */
	private Grid createSingleMatrix(String datamartID, DTO dto, Grid grid, List<CrosstabKey> columnKeys, List<CrosstabKey> rowKeys, List<Field> groupByFields, List<Boolean> timesheetDays) throws Exception, ParseException {
		//values
			Map<CompositeCrosstabKey, List<Object>> dataTable = dbEngine.queryMartForCrosstabData(datamartID, dto);
			
		Map<CrosstabKey, List<Object>> totalsData = null;
		
		if(Utils.isGrid(dto)) {
			//row totals
			List<List<Object>> rowTotals = dbEngine.queryMartForTotals(datamartID, dto, "ROW");
			
			//process row totals
			totalsData = totalsToKey(rowTotals, dto.getRow().size(), dto.getData().size());
		}
		
		for (CrosstabKey rowKey : rowKeys) {
			List<GridCell> dataRow = Lists.newArrayList();
			boolean first = true;
			
			//row header
			int index = 0;
			// Row-key values line up with dto.getRow(), so index skips group-by positions. The
			// first visible cell is indented one level past the groups; with 2 group fields that
			// is indexedStyle("aio-idt", 3).
			for (String value : rowKey.values()) {
				if(dto.getRow().get(index).isGroupBy()) {
					index++;
					continue;
				}
				
				GridCell rowValCell = new GridCell(value); 
				if(groupByFields.size() > 0 && first) {
					rowValCell.setS(Utils.indexedStyle("aio-idt", groupByFields.size()+1));	
					first = false;
				}
				dataRow.add(rowValCell);
				index++;
			}
	
			index = 0;
			for (CrosstabKey columnKey : columnKeys) {
				CompositeCrosstabKey cck = new CompositeCrosstabKey();
				cck.setColumnKey(columnKey);
				cck.setRowKey(rowKey);
				
				List<GridCell> values = Lists.newArrayList();
				
				if(dataTable.containsKey(cck)) {
					for (Object obj : dataTable.get(cck)) {						
						Double doubleValue = obj == null ? 0.0 : Double.valueOf(obj.toString());
						values.add(new GridCell(doubleValue));
					}
				} else {
					// A key missing from the data table still gets one "-" per data field, so
					// every row keeps the same width as the header.
					for(int i = 0; i < dto.getData().size(); i++) {
						values.add(new GridCell("-"));
					}
				}
				
				//styling
				if(dto.isTimesheet()) {
					for (GridCell cell : values) {
						// index counts column keys; the flags hold one per key and data field.
						if(timesheetDays.get(index * dto.getData().size())) {
							cell.setS(styleWeekendData());
						} else {
							cell.setS("ts-data");
						}
					}
				}
				
				index++;				
				dataRow.addAll(values);
			}
	
			if(Utils.isGrid(dto)) {
				
				// totalsData is set under the same isGrid condition, so it is not null here. A row
				// key with no totals entry gets no total cells and ends up shorter than the
				// header.
				if(totalsData.containsKey(rowKey)) {
					for (Object rowTotal : totalsData.get(rowKey)) {
						GridCell c = new GridCell(rowTotal);
						c.setS("aio-total");
						dataRow.add(c);
					}
				}
			}
			
			grid.addDataRow(dataRow);
		}		
		
		return grid;
	}
	
	
	/**
	 * keys1 holds one key per interval; keys2 holds the trend values, each paired with every issue
	 * type when the data is broken down by type. Values Open and Closed with types Bug and Task
	 * give Open/Bug, Open/Task, Closed/Bug and Closed/Task. Intervals become the columns when the
	 * column field id is aio_interval; otherwise the two key sets swap roles. The sort reorders
	 * the DTO's own issue-type list.
	 */
	private Grid createTrendMatrix(String datamartID, DTO dto) throws Exception{
		Field columnField = dto.getColumn().get(0);
		List<CrosstabKey> keys1 = Lists.newArrayList();//for date of aio_interval
		List<CrosstabKey> keys2 = Lists.newArrayList();//for trend values, optionally broken down by issue type
		
		TrendReportingService trs = new TrendReportingService();
		List<String> intervals = trs.getIntervals(dto);		
		for (String interval : intervals) {
			CrosstabKey columnKey = new CrosstabKey();
			columnKey.addValue(interval);
			keys1.add(columnKey);
		}
		
		if(dto.isBreakByIssueType()) {
			List<String> issueTypes = dto.getIssueTypes();
			Collections.sort(issueTypes);			
			for (String value : dto.getTrendValues()) {
				for(String issueType : issueTypes) {
					CrosstabKey columnKey = new CrosstabKey();
					columnKey.addValue(value);
					columnKey.addValue(issueType);
					keys2.add(columnKey);
				}
			}
		} else {
			for (String value : dto.getTrendValues()) {
				CrosstabKey columnKey = new CrosstabKey();
				columnKey.addValue(value);
				keys2.add(columnKey);
			}
		}
		
		if(columnField.getId().equals("aio_interval")) {
			return createMergedMatrix(datamartID, dto, keys1, keys2);
		} else {
			return createMergedMatrix(datamartID, dto, keys2, keys1);
		}
		
	}
	
	private List<List<Object>> convertTrendGridToChart(DTO dto, Grid grid) {
		TrendReportingService.trendValuesToData(dto);		
		return convertMatrixToChart(dto, grid);
	}
	
	
	private List<List<Object>> convertGridToChart(DTO dto, Grid grid) {
		matrixColumnValuesToData(dto, grid);		
		return convertMatrixToChart(dto, grid);
	}
	
	/**
	 * Only data rows are converted; header and footer rows are left out. Rows are sorted on their
	 * full first value, and only afterwards is that value cut to the text after the first ':', so
	 * the order follows the uncut labels.
	 */
	private List<List<Object>> convertMatrixToChart(DTO dto, Grid grid) {
		List<List<Object>> out = Lists.newArrayList();
		for (List<GridCell> dataRow : grid.getDataRows()) {
			List<Object> row = Lists.newArrayList();
			for (GridCell cell : dataRow) {
				row.add(cell.getV());
			}
			out.add(row);
		}
		Field rowField = dto.getRow().get(0);
		Collections.sort(out, new FieldValueComparator(rowField, dto.getPriorities()));
		
		for (List<Object> row : out) {
			String _interval = row.get(0).toString();
			row.set(0, _interval.substring(_interval.indexOf(":") + 1));
		}
		
		return out;
	}

	
	
	/**
	 * Sets a filter for each group level i. A group row with its totals is emitted from the first
	 * level whose value differs from the previous combination, and at every deeper level after it
	 * (doNotCheck). Previous [X, 1] and current [X, 2] emit only level 1; previous [X, 2] and
	 * current [Y, 1] emit both levels. The filters are cleared first and set one level at a time,
	 * so the totals query at level i is filtered on levels 0 through i only.
	 */
	private void addTableGroup(String datamartID, DTO dto, Grid grid, List<Field> groupByFields, List<Object> groupByValue, List<Object> previousGroupByValue) throws Exception{
		resetGroupByFieldsFilter(groupByFields);
		boolean doNotCheck = false;
		
		for (int i = 0; i < groupByFields.size(); i++) {
			Field groupByField = groupByFields.get(i);
			setFilterForGroupByField(groupByField, groupByValue.get(i).toString());
			
			if( doNotCheck || 
					previousGroupByValue == null || 
					! previousGroupByValue.get(i).equals( groupByValue.get(i) ) ) 
			{
				doNotCheck = true;
				
				List<GridCell> gridDataRow = Lists.newArrayList();
				
				//add group row
				GridCell dataCell = new GridCell(groupByField.getName() + ": " + groupByValue.get(i));
				// The style classes are indexed by group depth, so each nesting level can be
				// styled apart.
				dataCell.setS("aio-gh " + Utils.indexedStyle("aio-gh", i) + " " + Utils.indexedStyle("aio-idt", i));

				gridDataRow.add(dataCell);
				grid.addDataRow(gridDataRow);
				
				//add group totals
				List<List<Object>> results = dbEngine.queryMartForTotals(datamartID, dto, null);
				for (List<Object> rowData : results) {
					for (Object obj : rowData) {
						dataCell = new GridCell(obj);
						dataCell.setS("aio-total " + Utils.indexedStyle("aio-gh", i) + " " + Utils.indexedStyle("X", i));
						gridDataRow.add(dataCell);					
					}
				}
			
			}
		}		
	}

	
	
	/**
	 * Follows addTableGroup, but the group label spans the visible row-header columns and the
	 * totals come from matrixColumnTotal. Afterwards every cell still without a style gets the
	 * level's total style, which leaves the label's own style in place.
	 */
	private void addMatrixGroup(String datamartID, DTO dto, Grid grid, List<Field> groupByFields, List<CrosstabKey> columnKeys, List<Object> groupByValue, List<Object> previousGroupByValue) throws Exception{
		resetGroupByFieldsFilter(groupByFields);
		boolean doNotCheck = false;
		
		for (int i = 0; i < groupByFields.size(); i++) {
			Field groupByField = groupByFields.get(i);
			setFilterForGroupByField(groupByField, groupByValue.get(i).toString());
			
			if( doNotCheck || 
					previousGroupByValue == null || 
					! previousGroupByValue.get(i).equals( groupByValue.get(i) ) ) 
			{
				doNotCheck = true;
				
				List<GridCell> gridDataRow = Lists.newArrayList();
				
				//add group row
				GridCell dataCell = new GridCell(groupByField.getName() + ": " + groupByValue.get(i));
				dataCell.setW(dto.getRow().size() - groupByFields.size());
				dataCell.setS("aio-gh " + Utils.indexedStyle("aio-gh", i) + " " + Utils.indexedStyle("aio-idt", i));

				gridDataRow.add(dataCell);
				grid.addDataRow(gridDataRow);
				
				//add group totals
					matrixColumnTotal(datamartID, dto, columnKeys, gridDataRow);
				
				for (GridCell c : gridDataRow) {
					if(StringUtils.isBlank(c.getS())) {
						c.setS("aio-total " + Utils.indexedStyle("aio-gh", i) + " " + Utils.indexedStyle("X", i));
					}
				}
				
			}
		}		
	}

	

	/**
	 * One grid row per result map, read by column name for each non-group-by field; a column
	 * missing from the map yields a cell holding null. The first cell is indented by the group
	 * count.
	 */
	private void addTableDataRows(String datamartID, DTO dto, Grid grid, int countOfGroupFields) throws Exception{
		//data
		List<Map<String, Object>> results = dbEngine.queryMartForMap(datamartID, dto);
		for (Map<String, Object> rowData : results) {
			List<GridCell> gridDataRow = Lists.newArrayList();
			
			boolean first = true;
			
			for (Field f : dto.getAllFields()) {
				if(f.isGroupBy()) continue;
				
				GridCell dataCell = new GridCell(rowData.get(f.getColumnName()));
				
				if(countOfGroupFields > 0 && first) {
					dataCell.setS(Utils.indexedStyle("aio-idt", countOfGroupFields));	
					first = false;
				}
				
				gridDataRow.add(dataCell);
			}

			grid.addDataRow(gridDataRow);
		}
	}
	
	
	
	/**
	 * Filters are cleared so the totals cover the whole mart. "Total" fills the first cell, and
	 * every value of every result row follows in order.
	 */
	private void addTableGrandTotal(String datamartID, DTO dto, Grid grid, List<Field> groupByFields) throws Exception{
		resetGroupByFieldsFilter(groupByFields);

		List<GridCell> grandTotalRow = Lists.newArrayList();
		GridCell total = new GridCell("Total");

		grandTotalRow.add(total);
		List<List<Object>> results = dbEngine.queryMartForTotals(datamartID, dto, null);
		for (List<Object> rowData : results) {
			for (Object obj : rowData) {
				GridCell dataCell = new GridCell(obj);
				grandTotalRow.add(dataCell);
			}
		}
		for (GridCell c : grandTotalRow) {
			c.setS("aio-total");
		}
		grid.setFooterRow(grandTotalRow);
	}
	
	
	
	/**
	 * The "Total" label spans the visible row-header columns, so the totals line up under the data
	 * columns.
	 */
	private void addMatrixGrandTotal(String datamartID, DTO dto, Grid grid, List<Field> groupByFields, List<CrosstabKey> columnKeys) throws Exception{
		resetGroupByFieldsFilter(groupByFields);

		List<GridCell> grandTotalRow = Lists.newArrayList();
		GridCell total = new GridCell("Total");
		total.setW(dto.getRow().size() - groupByFields.size());
		grandTotalRow.add(total);
		
			matrixColumnTotal(datamartID, dto, columnKeys, grandTotalRow);
			
		for (GridCell c : grandTotalRow) {
			c.setS("aio-total");
		}
		grid.setFooterRow(grandTotalRow);
	}



	/**
	 * Appends, for each column key in header order, one cell per data field from the "COLUMN"
	 * totals, using "-" per field when a key has no totals. It then appends every value from the
	 * "GROUP" query as the overall total columns. The cell order has to match addMatrixHeader's
	 * column keys times data fields, followed by the total headers.
	 */
	private void matrixColumnTotal(String datamartID, DTO dto, List<CrosstabKey> columnKeys, List<GridCell> gridDataRow)
			throws JsonParseException, JsonMappingException, ParseException, IOException, Exception {
		//column totals
		List<List<Object>> results = dbEngine.queryMartForTotals(datamartID, dto, "COLUMN");
		
		//process column totals
		Map<CrosstabKey, List<Object>> totalsData = totalsToKey(results, dto.getColumn().size(), dto.getData().size());
		
		for (CrosstabKey colKey : columnKeys) {
			List<Object> totals = null;
			if(totalsData.containsKey(colKey)) {
				totals = totalsData.get(colKey);
			} else {
				totals = Lists.newArrayList(Collections.nCopies(dto.getData().size(), "-"));
			}
			
			for(int valueIndex = 0; valueIndex < dto.getData().size(); valueIndex++) {
				GridCell cell = new GridCell(totals.get(valueIndex));
				gridDataRow.add(cell);
			}
		}
		
		//grid row total
		results = dbEngine.queryMartForTotals(datamartID, dto, "GROUP");
		
		for (List<Object> totalRow : results) {
			for (Object obj : totalRow) {
				GridCell cell = new GridCell(obj);
				gridDataRow.add(cell);
			}
		}
	}



	/**
	 * In each result row, the first keySize values, as text with nulls kept, form the key, and the
	 * next dataSize values are appended to that key's list. With keySize 1 and dataSize 2, the row
	 * [A, 5, 7] maps A to [5, 7], and a second row [A, 1, 2] extends it to [5, 7, 1, 2]. When
	 * dataSize is 0, no key is stored.
	 */
	private Map<CrosstabKey, List<Object>> totalsToKey(List<List<Object>> results, int keySize,
			int dataSize) throws JsonParseException, JsonMappingException, ParseException, IOException, Exception {
		
		Map<CrosstabKey, List<Object>> totalsData = Maps.newHashMap();
		
		for (List<Object> resultsRow : results) {
			CrosstabKey key = new CrosstabKey();
			for(int keyIndex = 0; keyIndex < keySize; keyIndex++) {
				key.addValue(resultsRow.get(keyIndex) == null ? null : resultsRow.get(keyIndex).toString());
			}
						
			for(int dataIndex = 0; dataIndex < dataSize; dataIndex++) {
				List<Object> dataValues;
				
				if(totalsData.containsKey(key)) {
					dataValues = totalsData.get(key);
				} else {
					dataValues = Lists.newArrayList();
					totalsData.put(key, dataValues);
				}
				dataValues.add(resultsRow.get(keySize + dataIndex));
			}
		}
		
		return totalsData;
	}
	
	
	/**
	 * Sorts once per field, from the last field to the first. Collections.sort is stable, so the
	 * final order is by the first field, then the second among ties, and so on. A sort direction
	 * of "down" reverses a field's order.
	 */
	private List<List<Object>> findAndSortGroupByValues(String datamartID, DTO dto, List<Field> groupByFields) throws Exception{
		List<List<Object>> groupByValues = dbEngine.queryMartForUniqueValues(datamartID, dto, groupByFields);
		for(int i = groupByFields.size()-1; i >= 0; i--) {
			Field _f = groupByFields.get(i);
			
			int dir = "down".equals(_f.getSortDir()) ? -1 : 1;
			Collections.sort(groupByValues, new FieldValueComparator(_f, i, dir, dto.getPriorities()));
		}		
				
		return groupByValues;
	}

	
	
	/**
	 * Builds one header row per column field, then a final row of row-field and data-field labels.
	 * Consecutive column keys with equal values at level i share one cell of width reps times the
	 * data-field count. Keys (A,x), (A,y), (B,x) with 2 data fields give A width 4 and B width 2
	 * on level 0, so the keys must arrive sorted for equal values to merge.
	 */
	private void addMatrixHeader(DTO dto, Grid grid, List<CrosstabKey> columnKeys, List<Boolean> timesheetDays, int countOfGroupByFields) throws ParseException {
		//headers
		for(int i = 0; i < dto.getColumn().size(); i++) {
			HeaderRow headerRow = new HeaderRow();
			
			GridCell headerCell = new GridCell();
			
			if(dto.isTimesheet()) {
				headerCell.setV("Timesheet Period: " + DateUtils.convertFormat(dto.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM dd, yyyy") + " to " + DateUtils.convertFormat(dto.getEndDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM dd, yyyy") );
				headerCell.setW(dto.getRow().size() - countOfGroupByFields);
				headerCell.setS("aio-total");
				
			} else {//add column-label header cell
				
				// A spacer covers the visible row-header columns beyond the one the label takes; 3
				// visible row fields give a spacer of width 2.
				if(dto.getRow().size() - countOfGroupByFields > 1) {
					GridCell cell = new GridCell();
					cell.setW(dto.getRow().size() - countOfGroupByFields - 1);
					headerRow.addHeaderCell(cell);
				}
				headerCell.setV(Fielder.fieldLabel(dto.getColumn().get(i)));
				
			}
			headerRow.addHeaderCell(headerCell);
			
			//add column header cells
			String previousValue = null;
			int reps = 0;
			for(CrosstabKey colKey : columnKeys) {
				String value = colKey.getValue(i);				
				
				if(previousValue == null || !value.equals(previousValue)) {
					reps = 0;
					
					if(dto.isTimesheet()) {
						headerCell = new GridCell(DateUtils.getTimesheetDate(value, dto.getColumn().get(0).getPattern(), dto.getStartDate()));
						
						if(DateUtils.isWeekend(DateUtils.getTimesheetDay(value, dto.getColumn().get(0).getPattern(), dto.getEndDate(), dto.getStartDate()))) {
							headerCell.setS(styleWeekendHeader());
						} else {
							headerCell.setS("ts-header");
						}
						
					} else {
						headerCell = new GridCell(value);
					}
					previousValue = value;
					headerRow.addHeaderCell(headerCell);
				}
				reps++;
				headerCell.setW(reps * dto.getData().size());
			}
			
			//if grid, put additional Total header
			if(Utils.isGrid(dto)) {
				// Only the last column header row carries the "Total" text; the rows above get
				// blank cells of the same width.
				GridCell totalHeader = new GridCell(i == dto.getColumn().size() - 1 ? "Total" : "");
				totalHeader.setW(dto.getData().size());
				totalHeader.setS("aio-total");
				headerRow.addHeaderCell(totalHeader);
			}
			
			grid.addHeaderRow(headerRow);
		}
		
		
		HeaderRow headerRow = new HeaderRow();
		//add row-label header cells
		for(Field f : dto.getRow()) {
			if(f.isGroupBy()) continue;
			headerRow.addHeaderCell(new GridCell(Fielder.fieldLabel(f)));	
		}
		
		//add data-label header cells			
		for(CrosstabKey colKey : columnKeys) {
			for(Field f : dto.getData()) {
				// Adds one weekend flag per column key and data field, matching the index *
				// data-size lookup in createSingleMatrix.
				if(dto.isTimesheet()) {
					String day = DateUtils.getTimesheetDay(colKey.getValue(0), dto.getColumn().get(0).getPattern(), dto.getEndDate(), dto.getStartDate());
					
					
					GridCell headerCell = new GridCell(day);
					
					if(DateUtils.isWeekend(day)) {
						timesheetDays.add(true);
						headerCell.setS(styleWeekendHeader());
					} else {
						timesheetDays.add(false);
						headerCell.setS("ts-header");
					}
					headerRow.addHeaderCell(headerCell);
					
				} else {
					headerRow.addHeaderCell(new GridCell(Fielder.fieldLabel(f)));					
				}				
			}
		}

		//add total field header cell
		for(Field f : dto.getData()) {			
			GridCell headerCell = new GridCell(Fielder.fieldLabel(f));
			if(dto.isTimesheet()) {
				headerCell.setV("Hours");
			}
			
			headerCell.setS("aio-total");
			headerRow.addHeaderCell(headerCell);
		}
		grid.addHeaderRow(headerRow);
	}
	
	
	/**
	 * Clears the filter value on each group-by field so the next query is not limited to a group.
	 */
	private void resetGroupByFieldsFilter(List<Field> groupByFields) {
		for (Field groupByField : groupByFields) {
			groupByField.setFilterValue(null);
		}
	}
	
	
	/**
	 * Row fields come before column fields, and this order sets both the nesting levels and the
	 * positions within each groupByValue list.
	 */
	private List<Field> findGroupByFields(DTO dto){
		List<Field> groupByFields = Lists.newArrayList();
		
		for(Field f : dto.getRow()) {
			if(f.isGroupBy()) {
				groupByFields.add(f);
			}
		}
		for(Field f : dto.getColumn()) {
			if(f.isGroupBy()) {
				groupByFields.add(f);
			}
		}
		return groupByFields;
	}
	
	
	/**
	 * Stores, as the field's filter value, a JSON AND rule set holding one equality rule on
	 * "filter_" plus the field id, marked groupBy; any earlier filter on the field is replaced.
	 * Callers pass the value's text.
	 */
	private void setFilterForGroupByField(Field groupByField, String groupByValue) throws JsonProcessingException {
		Map<String, Object> filter = Maps.newHashMap();
		filter.put("condition", "AND");
		List<Object> rules = Lists.newArrayList();
		
		Map<String, Object> m = Maps.newHashMap();
		m.put("id", "filter_" + groupByField.getId());
		m.put("operator", "equal");
		m.put("value", groupByValue);
		m.put("groupBy", true);
		
		rules.add(m);		
		
		filter.put("rules", rules);
		
		groupByField.setFilterValue(JsonUtils.objectToJsonString(filter));
	}
	
	
	/**
	 * Replaces the DTO's data fields with one field named after each cell of the first header row,
	 * skipping the first cell.
	 */
	private void matrixColumnValuesToData(DTO dto, Grid grid) {
		dto.getData().clear();
		List<GridCell> headerCells = grid.getHeaderRows().get(0).getHeaderCells();
		for (int i = 1 ; i < headerCells.size() ; i++) {
			Field f = new Field();
			f.setName(headerCells.get(i).getV().toString());
			dto.getData().add(f);
		}
	}
	
	
	/**
	 * Clears the group-by flag on row fields only; column fields keep theirs.
	 */
	private void removeGrouping(DTO dto) {
		for (Field f : dto.getRow()) {
			f.setGroupBy(false);	
		}
	}
	
	
	/**
	 * Weekend data cells keep the base "ts-data" class and add the weekend class.
	 */
	public static String styleWeekendData() {
		return "ts-data ts-weekend";
	}

	/**
	 * Weekend header cells keep the base "ts-header" class and add the weekend class.
	 */
	public static String styleWeekendHeader() {
		return "ts-header ts-weekend";
	}
	
	
}
