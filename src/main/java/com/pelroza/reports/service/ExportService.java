/*
 * Turns report results into spreadsheet workbooks and writes them out as XLSX or PDF. A grid
 * report is parsed from JSON into header, data and footer rows and rendered into a POI XLSX
 * workbook held in wb, using named cell styles built for that workbook. A chart report is laid out
 * as a data table plus one or more charts on a new sheet of the WorkBook held in chartWb. The
 * export methods only fill this shared state, so writeFileToOutputStream must be called
 * afterwards. It writes wb when wb is set and chartWb otherwise, which is why the multi-report
 * export copies each grid into chartWb and then clears wb.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.Grid;
import com.pelroza.reports.model.GridCell;
import com.pelroza.reports.model.HeaderRow;
import com.selnotia.ChartFormat;
import com.selnotia.ChartShape;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Keeps state between calls: grid exports build a POI workbook in wb, chart exports and
 * multi-report exports build a SelnoTia workbook in chartWb. The styles map is keyed by the style
 * names that grid cells carry in their s value.
 */
public class ExportService {
	/**
	 * Set by exportGrid and reset to null by the multi-report export; whether it is null decides
	 * which workbook the output methods write.
	 */
	Workbook wb;
	/**
	 * Style name to CellStyle for the current wb only; it is cleared when a new grid workbook is
	 * made, and getDateStyle adds derived date styles on demand.
	 */
	Map<String, CellStyle> styles = Maps.newHashMap();
	/**
	 * Created on the first chart or multi-report export; each later chart export appends one sheet
	 * to it.
	 */
	WorkBook chartWb;
	/**
	 * Creation helper of the current wb, used to build hyperlinks for link cells and the banner.
	 */
	CreationHelper helper;
	static Logger logger = Logger.getLogger(ExportService.class);

	public void export(DTO dto, String data) throws Exception {
		if (Utils.isGrid(dto)) {
			exportGrid(dto, data);
		} else {
			exportAxisChart(dto, data);
		}
	}

	/**
	 * Report i becomes sheet i, so dtos and resultss must be the same length and in matching
	 * order. A grid is rendered with POI, written to XLSX bytes, re-read by SelnoTia and copied in
	 * at index i. A chart appends its own sheet to chartWb.
	 */
	public void export(List<DTO> dtos, List<String> resultss) throws Exception {
		for (int i = 0; i < dtos.size(); i++) {
			DTO dto = dtos.get(i);
			export(dto, resultss.get(i));
			// Only chart exports create chartWb, so it is still null here when the first reports
			// are grids.
			if (chartWb == null) {
				chartWb = new WorkBook();
			}
			if (Utils.isGrid(dto)) {
				// The grid just exported sits in wb; round-tripping it through XLSX bytes lets
				// WorkBook load it so it can be copied as a sheet.
				ByteArrayOutputStream boas = new ByteArrayOutputStream();
				wb.write(boas);
				ByteArrayInputStream bias = new ByteArrayInputStream(boas.toByteArray());
				WorkBook temp = new WorkBook();
				temp.readXLSX(bias);
				// A blank sheet is inserted at i only when the book has fewer than i+1 sheets;
				// when a sheet already exists at i, the copy overwrites it.
				if (chartWb.getNumSheets() < i + 1)
					chartWb.insertSheets(i, 1);
				chartWb.CopySheetFromBook(temp, 0, i);
			}
		}
		// Makes the first sheet active and drops wb so that the output methods write the combined
		// chartWb.
		chartWb.setSheet(0);
		wb = null;
	}

	/**
	 * Writes the chart data as a table at the top left of the sheet, places the charts to its
	 * right, and adds a hyperlinked export-time line below the last used row. With column
	 * grouping, chartData holds one table per segment and dataFields describes each segment.
	 */
	private void exportAxisChart(DTO dto, String data) throws Exception {
		// The first chart writes to the last sheet of a newly created WorkBook; each later chart
		// appends a sheet at the end.
		if (this.chartWb == null) {
			this.chartWb = new WorkBook();
		} else {
			this.chartWb.insertSheets(this.chartWb.getNumSheets(), 1);
		}
		this.chartWb.setSheet(this.chartWb.getNumSheets() - 1);
		this.chartWb.setSheetName(this.chartWb.getNumSheets() - 1, sheetName(dto));
		JsonNode node = JsonUtils.stringToJsonNode(data);
		JsonNode dataFields = null;
		// Grouped results arrive as an object whose chartData holds the sections and whose
		// dataFields lists the segments; otherwise data is the bare table.
		if (node.has("chartData")) {
			data = node.get("chartData").toString();
			dataFields = node.get("dataFields");
		}
		List<List<Object>> chartData = JsonUtils.stringToType(data, new TypeReference<List<List<Object>>>() {
		});
		Field rowField = dto.getRow().get(0);
		List<Field> aggregateFields = dto.getData();
		// Grouped layout: each section gets a title row, a header row, its n data rows and five
		// blank rows, so it spans n+7 rows. addChart relies on this spacing: with equal-sized
		// sections, section 0's header is row 2 (1-based) and section 1's header is row n+9.
		if (dto.getColumn().size() > 0) {
			int rowNum = 0;
			int j = 0;
			for (List<Object> section : chartData) {
				this.chartWb.setText(rowNum++, 0, titleForChartWithSegment(dataFields, rowField, j));
				this.chartWb.setText(rowNum, 0, Fielder.fieldLabel(rowField));
				int i = 1;
				for (Field field : aggregateFields) {
					this.chartWb.setText(rowNum, i++, Fielder.fieldLabel(field));
				}
				setHeaderBold(rowNum - 1, 0, rowNum - 1, aggregateFields.size());
				setHeaderBold(rowNum, 0, rowNum, aggregateFields.size());
				rowNum++;
				for (Object rowObj : section) {
					List<Object> row = (List<Object>) rowObj;
					int colNum = 0;
					// A value that parses as a double is written as a number and any other value
					// as text; a null leaves the cell empty but still advances the column.
					for (Object val : row) {
						if (val != null)
							try {
								this.chartWb.setNumber(rowNum, colNum, Double.parseDouble(val.toString()));
							} catch (NumberFormatException nfe) {
								this.chartWb.setText(rowNum, colNum, val.toString());
							}
						colNum++;
					}
					rowNum++;
				}
				rowNum += 5;
				j++;
			}
		} else { // No grouping
			// Ungrouped layout: the header is in row 0, then one row per result, with row labels
			// in column 0 and aggregates in columns 1 to n.
			this.chartWb.setText(0, 0, Fielder.fieldLabel(rowField));
			int i = 1;
			for (Field field : aggregateFields) {
				this.chartWb.setText(0, i++, Fielder.fieldLabel(field));
			}
			i = 1;
			for (List<Object> row : chartData) {
				this.chartWb.setText(i++, 0, row.get(0).toString());
			}
			// Non-null aggregate values here must parse as doubles; nulls leave blank cells.
			for (int col = 0; col < aggregateFields.size(); col++) {
				for (int row = 0; row < chartData.size(); row++) {
					if (chartData.get(row).get(col + 1) != null)
						this.chartWb.setNumber(row + 1, col + 1,
								Double.parseDouble(chartData.get(row).get(col + 1).toString()));
				}
			}
			setHeaderBold(0, 0, 0, aggregateFields.size());
		}
		// Defaults are one chart of type 0x0 with label type 0x4. The branches below override them
		// by chart kind, and pie is checked last, so it wins over any earlier match.
		short chartShape = 0x0;
		short dataLabelType = 0x4;
		int repetitions = 1;
		if (dto.isBar() || (dto.isTrend() && "bar".equalsIgnoreCase(dto.getTrendOutputFormat()))) {
			chartShape = 0x0;
			dataLabelType = 0x1;
			repetitions = 1;
			// Grouped bar or line data gets one chart per segment listed in dataFields.
			if (dto.getColumn().size() > 0 && dataFields.size() > 1)
				repetitions = dataFields.size();
		}
		if (dto.isLine() || (dto.isTrend() && "line".equalsIgnoreCase(dto.getTrendOutputFormat()))) {
			chartShape = 0x1;
			dataLabelType = 0x1;
			repetitions = 1;
			if (dto.getColumn().size() > 0 && dataFields.size() > 1)
				repetitions = dataFields.size();
		}
		if (dto.isPie()) {
			chartShape = 0x6;
			dataLabelType = 0x4;
			// Each pie plots a single series, so there is one pie per aggregate field.
			repetitions = aggregateFields.size();
		}
		// Charts stack vertically 30 rows apart, starting two columns right of the table. For
		// example, with 3 aggregates, chart j=1 spans columns 5 to 17 and rows 32 to 61.
		for (int j = 0; j < repetitions; j++) {
			int left = aggregateFields.size() + 2;
			int top = 2 + (29 * j) + j;
			int right = left + 12;
			int bottom = top + 29;
			List<Field> seriesFields = Lists.newArrayList(aggregateFields);
			if (dto.isPie()) {
				seriesFields = Lists.newArrayList(aggregateFields.get(j));
			}
			List<List<Object>> view = chartData;
			// In grouped data, chart j plots only section j.
			if (dto.getColumn().size() > 0) {
				Object viewObj = chartData.get(j);
				view = (List<List<Object>>) viewObj;
			}
			ChartShape chart = addChart(view, rowField, seriesFields, chartShape, dataLabelType, left, top, right,
					bottom, dto.isPie(), j, aggregateFields.size(), dto);
			if (dto.isPie()) {
				chart.setTitle(Fielder.fieldLabel(rowField) + " - " + Fielder.fieldLabel(aggregateFields.get(j)));
			} else if (dto.getColumn().size() > 0) {
				chart.setTitle(titleForChartWithSegment(dataFields, rowField, j));
			} else {
				chart.setTitle(dto.getName());
			}
		}
		// The banner goes one row below the last used row, which already includes the charts'
		// placement.
		int lastRow = this.chartWb.getLastRow();
		this.chartWb.setText(lastRow + 1, 0, "Exported on " + DateUtils.format(new Date(), "MMM-dd-yyyy 'at' hh:mm a")
				+ " using All-In-One Reports for JIRA");
		this.chartWb.addHyperlink(lastRow + 1, 0, lastRow + 1, 0,
				"https://marketplace.atlassian.com/plugins/com.pelroza.reports", 1, "");
	}

	/**
	 * Reads the RangeStyle of the block, turns on bold and word wrap, and writes it back, so other
	 * style settings on the range are kept.
	 */
	private void setHeaderBold(int sr, int er, int sc, int ec) throws Exception {
		RangeStyle rangeStyle = this.chartWb.getRangeStyle(sr, er, sc, ec);
		rangeStyle.setFontBold(true);
		rangeStyle.setWordWrap(true);
		this.chartWb.setRangeStyle(rangeStyle, sr, er, sc, ec);
	}

	/**
	 * Builds segment j's title from the row field label, a dash, and the segment's label, falling
	 * back to its name when label is JSON null.
	 */
	private String titleForChartWithSegment(JsonNode dataFields, Field rowField, int j) {
		return Fielder.fieldLabel(rowField) + " - "
				+ (JsonUtils.isJsonNull(dataFields.get(j).get("label")) ? dataFields.get(j).get("name").asText()
						: dataFields.get(j).get("label").asText());
	}

	/**
	 * Adds the export-time line with a hyperlink one blank row below the last row of the first
	 * sheet, in the header style. The time is converted to the DTO's timezone.
	 */
	private void addBanner(Workbook wb, DTO dto) {
		Sheet sheet = wb.getSheetAt(0);
		Row row = sheet.createRow(sheet.getLastRowNum() + 2);
		Cell cell = row.createCell(0);
		cell.setCellValue("Exported on "
				+ DateUtils.format(DateUtils.convertToLocal(new Date(), dto.getTimezone()), "MMM-dd-yyyy 'at' hh:mm a")
				+ " using All-In-One Reports for JIRA");
		cell.setCellStyle(styles.get("header"));
		Hyperlink url_link = helper.createHyperlink(HyperlinkType.URL);
		url_link.setAddress("https://marketplace.atlassian.com/plugins/com.pelroza.reports");
		cell.setHyperlink(url_link);
	}

	/**
	 * Creates one chart in the given cell box and links it to the table through an absolute
	 * A1-style range. Ungrouped, the range runs from A1 to the last aggregate column over the
	 * header plus chartData.size() rows; for example, 2 aggregates and 4 rows give $A$1:$C$5.
	 * Grouped, it starts at section seriesIndex's header row per the n+7 spacing. Pie links column
	 * A and the single aggregate column, joined with a comma.
	 */
	private ChartShape addChart(List<List<Object>> chartData, Field rowField, List<Field> aggregateFields,
			short chartShape, short dataLabelType, int left, int top, int right, int bottom, boolean isPie,
			int seriesIndex, int aggregateFieldsSize, DTO dto) throws Exception {
		ChartShape chart = this.chartWb.addChart(left, top, right, bottom);
		chart.setChartType(chartShape);
		if (dto.isBar() && dto.getColumn().size() > 0) {
			chart.setPlotStacked(true);
			chart.setBarGapRatio(-100);
		}
		String linkRange = "$A$1:$" + getExcelColumnName(aggregateFieldsSize + 1) + "$" + (chartData.size() + 1);
		if (dto.getColumn().size() > 0) {
			int topLeft = (seriesIndex * (chartData.size() + 7)) + 2;
			linkRange = "$A$" + topLeft + ":$" + getExcelColumnName(aggregateFieldsSize + 1) + "$"
					+ (topLeft + chartData.size());
		}
		if (isPie) {
			linkRange = "$A$1:$A$" + (chartData.size() + 1) + ",$" + getExcelColumnName(seriesIndex + 2) + "$1:$"
					+ getExcelColumnName(seriesIndex + 2) + "$" + (chartData.size() + 1);
		}
		chart.setLinkRange(linkRange, false);
		chart.setAxisTitle((short) 0, 0, Fielder.fieldLabel(rowField));
		if (aggregateFields.size() == 1)
			chart.setAxisTitle((short) 1, 0, Fielder.fieldLabel(aggregateFields.get(0)));
		int i = 0;
		chart.setVaryColors(true);
		// Series are named and labelled in aggregateFields order, which matches the column order
		// of the linked range.
		for (Field field : aggregateFields) {
			chart.setSeriesName(i, Fielder.fieldLabel(field));
			ChartFormat seriesFormat = chart.getSeriesFormat(i);
			seriesFormat.setDataLabelType(dataLabelType);
			chart.setSeriesFormat(i, seriesFormat);
			i++;
		}
		ChartFormat titleformat = chart.getTitleFormat();
		titleformat.setFontSize(280);
		titleformat.setFontUnderline(true);
		chart.setTitleFormat(titleformat);
		return chart;
	}

	private void exportGrid(DTO dto, String data) throws IOException {
		// Each grid gets a fresh workbook, helper and styles. Named styles are re-created for it by
		// createStyles, date styles by getDateStyle.
		wb = new XSSFWorkbook();
		styles.clear();
		helper = wb.getCreationHelper();
		Font hlinkfont = createStyles(wb, dto);
		Grid grid = JsonUtils.stringToType(data, new TypeReference<Grid>() {
		});
		// The sheet name comes from sheetName, so it holds only letters, digits and underscores.
		Sheet sheet = wb.createSheet(sheetName(dto));

		// Header rows come first; setCellValueStyleWidth returns the last column a cell spans, so
		// a merged cell pushes later cells past its span.
		int rowNum = 0;
		for (HeaderRow headerRow : grid.getHeaderRows()) {
			int cellNum = 0;
			Row xlHeaderRow = sheet.createRow(rowNum);
			// Only for timesheets, the first header row is twice the default height, to fit the
			// wrapped text of the ts-header style.
			if (dto.isTimesheet() && rowNum == 0)
				xlHeaderRow.setHeightInPoints(2 * sheet.getDefaultRowHeightInPoints());
			for (GridCell cell : headerRow.getHeaderCells()) {
				Cell xlCell = xlHeaderRow.createCell(cellNum);
				cellNum = setCellValueStyleWidth(cell, xlCell, true, false, null, false, sheet, rowNum, cellNum,
						hlinkfont, false);
				cellNum++;
			}
			rowNum++;
		}

		Map<Integer, String> dateIndex = Maps.newHashMap();
		List<Integer> linkIndex = Lists.newArrayList();
		int fieldIndex = 0;
		List<Integer> groupByIndex = Lists.newArrayList();
		boolean hasGroupBy = false;
		for (Field f : dto.getRow()) {
			if (f.isGroupBy()) {
				groupByIndex.add(fieldIndex);
				hasGroupBy = true;
			}
			fieldIndex++;
		}
		// Data rows have no column for group-by row fields, so a field's grid column is its
		// position minus the group-by fields before it. For example, fields [A, G(group-by), B, C]
		// map to 0, 1, 1, 2; B is put after G, so B's date entry wins. Group-by fields never
		// become link columns.
		fieldIndex = 0;
		for (Field f : dto.getRow()) {
			int groupIndex = hasGroupBy ? (fieldIndex - numberOfGroupByFieldsBefore(groupByIndex, fieldIndex))
					: fieldIndex;
			if (f.isDate()) {
				dateIndex.put(groupIndex, f.getPattern());
			} else {
				dateIndex.put(groupIndex, null);
			}
			if (!f.isGroupBy() && f.isLink()) {
				linkIndex.add(groupIndex);
			}
			fieldIndex++;
		}

		for (List<GridCell> dataRow : grid.getDataRows()) {
			int cellNum = 0;
			// A row is a group header when its first cell's style contains aio-gh; such rows get
			// no hyperlinks and their values pass through AIO_UNLINK.
			boolean groupHeaderRow = StringUtils.isNotBlank(dataRow.get(0).getS())
					&& dataRow.get(0).getS().contains("aio-gh") ? true : false;
			Row xlDataRow = sheet.createRow(rowNum);
			for (GridCell cell : dataRow) {
				// Date handling applies only to columns whose field has a non-null pattern.
				boolean isDate = dateIndex.containsKey(cellNum) && dateIndex.get(cellNum) != null;
				boolean isLink = groupHeaderRow ? false : linkIndex.contains(cellNum);
				Cell xlCell = xlDataRow.createCell(cellNum);
				cellNum = setCellValueStyleWidth(cell, xlCell, false, isDate, dateIndex.get(cellNum), isLink, sheet,
						rowNum, cellNum, hlinkfont, groupHeaderRow);
				cellNum++;
			}
			rowNum++;
		}
		// The footer row goes directly after the data rows.
		int cellNum = 0;
		Row xlDataRow = sheet.createRow(rowNum);
		for (GridCell cell : grid.getFooterRow()) {
			Cell xlCell = xlDataRow.createCell(cellNum);
			cellNum = setCellValueStyleWidth(cell, xlCell, false, false, null, false, sheet, rowNum, cellNum, hlinkfont,
					false);
			cellNum++;
		}

		// Columns, counted from the first row's physical cells, are auto-sized and capped at 50
		// characters (widths are in 1/256 of a character); for example, an auto width of 14000
		// becomes 12800. Any failure on a column is swallowed, so sizing does not stop the export.
		for (int i = 0; i < sheet.getRow(0).getPhysicalNumberOfCells(); i++) {
			try {
				sheet.autoSizeColumn(i);
				int w = sheet.getColumnWidth(i);
				if (w > 256 * 50)
					sheet.setColumnWidth(i, 256 * 50);
			} catch (Exception e) {
			}
		}
		addBanner(wb, dto);
	}

	/**
	 * Replaces every non-alphanumeric character with an underscore and cuts names longer than 30
	 * characters to their first 29; for example, "Q1 / Sales" becomes "Q1___Sales".
	 */
	private String sheetName(DTO dto) {
		String sheetName = dto.getName();
		sheetName = sheetName.replaceAll("[^A-Za-z0-9]", "_");
		if (sheetName.length() > 30) {
			sheetName = sheetName.substring(0, 29);
		}
		return sheetName;
	}

	/**
	 * Counts the group-by positions strictly below fieldIndex; for example, group-bys at [0, 2]
	 * with fieldIndex 3 give 2.
	 */
	private int numberOfGroupByFieldsBefore(List<Integer> groupByIndex, int fieldIndex) {
		int out = 0;
		for (Integer groupByPos : groupByIndex) {
			if (groupByPos < fieldIndex) {
				out++;
			}
		}
		return out;
	}

	/**
	 * For a cell spanning w>1 columns, merges columns cellNum to cellNum+w-1 on this row, borders
	 * the region, and returns the last merged column, so the caller's cellNum++ lands on the next
	 * free column. For example, cellNum 2 and w 3 merge columns 2 to 4 and return 4; when w is 1
	 * or less, cellNum comes back unchanged.
	 */
	private int mergeCells(Sheet sheet, int rowNum, int cellNum, GridCell cell) {
		if (cell.getW() > 1) {
			int lastCol = cellNum + cell.getW() - 1;
			CellRangeAddress region = new CellRangeAddress(rowNum, rowNum, cellNum, lastCol);
			addBorder(region, sheet);
			sheet.addMergedRegion(region);
			cellNum = lastCol;
		}
		return cellNum;
	}

	/**
	 * Writes one cell's value, applies its style, merges it by width, and returns the last column
	 * it occupies. A null value becomes an empty string in headers and "-" elsewhere.
	 */
	private int setCellValueStyleWidth(GridCell cell, Cell xlCell, boolean header, boolean isDate, String pattern,
			boolean isLink, Sheet sheet, int rowNum, int cellNum, Font hlinkfont, boolean groupHeader) {
		Object objVal = cell.getV();
		if (objVal == null) {
			if (header)
				xlCell.setCellValue("");
			else
				xlCell.setCellValue("-");
		} else {
			String val = objVal.toString();
			try {
				// Numeric strings become numbers unless the column is a date column.
				if (!isDate && NumberUtils.isNumber(val)) {
					xlCell.setCellValue(Double.parseDouble(val));
				} else if (isDate) {
					// In a date column, all-digit values are stored as plain numbers and Quarter
					// values as text, and both clear isDate so no date format is applied; any
					// other value is parsed with the field's pattern.
					if (StringUtils.isNumeric(val)) {
						xlCell.setCellValue(Double.parseDouble(val));
						isDate = false;
					} else if ("Quarter".equalsIgnoreCase(pattern)) {
						xlCell.setCellValue(val);
						isDate = false;
					} else {
						xlCell.setCellValue(DateUtils.toDate(val, pattern));
					}
				} else if (isLink) {
					String[] linkParts = Utils.getValueFromLink(val);
					xlCell.setCellValue(linkParts[0]);
					Hyperlink url_link = helper.createHyperlink(HyperlinkType.URL);
					url_link.setAddress(StringUtils.replace(linkParts[1], " ", "%20"));
					xlCell.setHyperlink(url_link);
				} else if (groupHeader) {
					xlCell.setCellValue(H2Functions.AIO_UNLINK(val));
				} else {
					xlCell.setCellValue(val);
				}
			} catch (Exception e) {
				isDate = false;
				try {
					xlCell.setCellValue(val);
				} catch (IllegalArgumentException iae) {
					if (iae.getMessage().contains("The maximum length of cell contents")) {
						xlCell.setCellValue(StringUtils.substring(val, 0, 32766));
					}
				}
			}
		}

		// Style precedence is the cell's own s name, then header for header cells, then cell; a
		// date cell then swaps in a copy of that style carrying the date format.
		String cellStyle = "cell";
		if (StringUtils.isNotBlank(cell.getS()))
			cellStyle = cell.getS();
		else if (header)
			cellStyle = "header";
		xlCell.setCellStyle(styles.get(cellStyle));
		if (isDate)
			xlCell.setCellStyle(
					getDateStyle(cellStyle, DateUtils.getExcelDatePatternForJavaDatePattern(pattern)));
		// Link cells get the underlined blue font returned by createStyles.
		if (isLink)
			CellUtil.setFont(xlCell, hlinkfont);
		return mergeCells(sheet, rowNum, cellNum, cell);
	}

	/**
	 * Returns a clone of originalStyle with the given Excel date format, created once per workbook
	 * and cached in styles under the style name, an underscore and the pattern.
	 */
	private CellStyle getDateStyle(String originalStyle, String xlDatePattern) {
		String combinedDatePattern = originalStyle + "_" + xlDatePattern;
		if (this.styles.containsKey(combinedDatePattern)) {
			return this.styles.get(combinedDatePattern);
		}
		CellStyle combined = wb.createCellStyle();
		combined.cloneStyleFrom(styles.get(originalStyle));
		DataFormat df = wb.createDataFormat();
		combined.setDataFormat(df.getFormat(xlDatePattern));
		this.styles.put(combinedDatePattern, combined);
		return combined;

	}

	/**
	 * Registers the timesheet, weekend, total, header, plain cell and group-header styles, plus
	 * ten indexed levels each for totals, group headers and indentation, and returns the hyperlink
	 * font. Every style here except the indentation levels gets thin black borders.
	 */
	private Font createStyles(Workbook wb, DTO dto) {
		CellStyle style;
		Font headerFont;
		final short grey = IndexedColors.GREY_25_PERCENT.getIndex();

		Font tsHeaderFont = wb.createFont();
		tsHeaderFont.setBold(true);
		tsHeaderFont.setFontHeightInPoints((short) 10);
		style = wb.createCellStyle();
		style.setFont(tsHeaderFont);
		if (dto.isTimesheet())
			style.setWrapText(true);
		else
			style.setWrapText(false);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setFillForegroundColor(grey);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		addBorder(style);
		styles.put("ts-header", style);

		Font tsDataFont = wb.createFont();
		tsDataFont.setFontHeightInPoints((short) 10);
		style = wb.createCellStyle();
		style.setFont(tsDataFont);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setWrapText(false);
		addBorder(style);
		styles.put("ts-data", style);

		Font weekendHeaderFont = wb.createFont();
		weekendHeaderFont.setBold(true);
		weekendHeaderFont.setFontHeightInPoints((short) 10);
		style = wb.createCellStyle();
		style.setFont(weekendHeaderFont);
		style.setFillForegroundColor(grey);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setWrapText(true);
		style.setAlignment(HorizontalAlignment.CENTER);
		addBorder(style);
		styles.put(ReportingService.styleWeekendHeader(), style);

		Font weekendDataFont = wb.createFont();
		weekendDataFont.setFontHeightInPoints((short) 10);
		style = wb.createCellStyle();
		style.setFont(weekendDataFont);
		style.setFillForegroundColor(grey);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setWrapText(false);
		addBorder(style);
		styles.put(ReportingService.styleWeekendData(), style);

		Font totalFont = wb.createFont();
		totalFont.setBold(true);
		style = wb.createCellStyle();
		style.setFont(totalFont);
		style.setFillForegroundColor(grey);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		if (dto.isTimesheet())
			style.setAlignment(HorizontalAlignment.CENTER);
		style.setWrapText(false);
		addBorder(style);
		styles.put("aio-total", style);

		headerFont = wb.createFont();
		headerFont.setBold(true);
		style = wb.createCellStyle();
		style.setFont(headerFont);
		style.setWrapText(false);
		style.setVerticalAlignment(VerticalAlignment.TOP);
		style.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		addBorder(style);
		styles.put("header", style);
		style = wb.createCellStyle();
		addBorder(style);
		style.setWrapText(true);
		style.setVerticalAlignment(VerticalAlignment.TOP);
		styles.put("cell", style);
		style = wb.createCellStyle();
		addBorder(style);
		style.setWrapText(true);
		style.setVerticalAlignment(VerticalAlignment.TOP);
		style.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styles.put("aio-gh", style);
		// At level i, the fill colour index is LIGHT_TURQUOISE's index plus i. The total style and
		// the group-header style share that fill; the group-header copy is left-aligned, indented
		// by i and uses the header font. Keys are class lists built with Utils.indexedStyle, so a
		// cell's s must match them exactly to be styled.
		for (short i = 0; i < 10; i++) {
			style = wb.createCellStyle();
			addBorder(style);
			style.setWrapText(true);
			style.setVerticalAlignment(VerticalAlignment.TOP);
			style.setFillForegroundColor((short) (IndexedColors.LIGHT_TURQUOISE.getIndex() + i));
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			if (dto.isTimesheet())
				style.setAlignment(HorizontalAlignment.CENTER);
			style.setFont(totalFont);
			styles.put("aio-total " + Utils.indexedStyle("aio-gh", i) + " " + Utils.indexedStyle("X", i), style);
			CellStyle newCellStyle = wb.createCellStyle();
			newCellStyle.cloneStyleFrom(style);
			newCellStyle.setIndention(i);
			newCellStyle.setAlignment(HorizontalAlignment.LEFT);
			newCellStyle.setFont(headerFont);
			styles.put("aio-gh " + Utils.indexedStyle("aio-gh", i) + " " + Utils.indexedStyle("aio-idt", i),
					newCellStyle);
		}
		// Indentation-only styles for levels 0 to 9, with no border or fill.
		for (int i = 0; i < 10; i++) {
			style = wb.createCellStyle();
			style.setIndention((short) (i));
			styles.put(Utils.indexedStyle("aio-idt", i), style);
		}
		Font hlinkfont = wb.createFont();
		hlinkfont.setUnderline(Font.U_SINGLE);
		hlinkfont.setColor(IndexedColors.BLUE.getIndex());
		return hlinkfont;
	}

	private void addBorder(CellStyle style) {
		style.setBorderRight(BorderStyle.THIN);
		style.setRightBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderLeft(BorderStyle.THIN);
		style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderTop(BorderStyle.THIN);
		style.setTopBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderBottom(BorderStyle.THIN);
		style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
	}

	/**
	 * Draws thin black borders on every edge of a merged region so it matches the bordered cell
	 * styles.
	 */
	private void addBorder(CellRangeAddress region, Sheet sheet) {
		RegionUtil.setBorderLeft(BorderStyle.THIN, region, sheet);
		RegionUtil.setLeftBorderColor(IndexedColors.BLACK.getIndex(), region, sheet);
		RegionUtil.setBorderBottom(BorderStyle.THIN, region, sheet);
		RegionUtil.setBottomBorderColor(IndexedColors.BLACK.getIndex(), region, sheet);
		RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet);
		RegionUtil.setRightBorderColor(IndexedColors.BLACK.getIndex(), region, sheet);
		RegionUtil.setBorderTop(BorderStyle.THIN, region, sheet);
		RegionUtil.setTopBorderColor(IndexedColors.BLACK.getIndex(), region, sheet);
	}

	/**
	 * Converts a 1-based column number to Excel letters in bijective base 26. For example, 28
	 * gives num 27 → "B", then 27/26-1=0 → "A", and reversed "AB"; zero or a negative number gives
	 * an empty string.
	 */
	private static String getExcelColumnName(int number) {
		final StringBuilder sb = new StringBuilder();
		int num = number - 1;
		while (num >= 0) {
			final int numChar = (num % 26) + 65;
			sb.append((char) numChar);
			num = (num / 26) - 1;
		}
		return sb.reverse().toString();
	}

	/**
	 * Writes whichever workbook the last export left: format "pdf" selects PDF and any other value
	 * selects XLSX.
	 */
	public void writeFileToOutputStream(OutputStream os, String format) throws Exception {
		if ("pdf".equals(format)) {
			exportPDF(os);
		} else {
			exportXLSX(os);
		}
		os.flush();
	}

	private void exportXLSX(OutputStream os) throws Exception {
		// wb takes precedence when set; the multi-report export clears it so that chartWb is
		// written instead.
		if (wb != null) {
			wb.write(os);
		} else {
			chartWb.writeXLSX(os);
		}
		os.flush();
	}

	private void exportPDF(OutputStream os) throws Exception {
		if (wb != null) {
			// A POI workbook is exported to PDF via a temporary XLSX file in the working
			// directory, which SelnoTia reads and converts. The file is deleted afterwards.
			String fname = "aio_export_" + System.currentTimeMillis() + ".xlsx";
			File tempFile = new File(fname);
			try {
				try (FileOutputStream fout = new FileOutputStream(tempFile)) {
					wb.write(fout);
				}
				WorkBook tempWb = new WorkBook();
				try (FileInputStream fin = new FileInputStream(tempFile)) {
					tempWb.readXLSX(fin);
				}
				tempWb.exportPDF(os);
				os.flush();
			} finally {
				tempFile.delete();
			}
		} else {
			chartWb.exportPDF(os);
			os.flush();
		}

	}
}
