// Stands in for the spreadsheet engine's public API (com.selnotia.ChartShape): a chart anchored on a
// sheet and linked to a cell range, drawn with Apache POI's XDDF charts when the workbook is written.
package com.selnotia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xddf.usermodel.text.UnderlineType;
import org.apache.poi.xddf.usermodel.text.XDDFTextRun;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;

public class ChartShape {
	static final short BAR = 0, LINE = 1, PIE = 6;
	final XSSFSheet sheet;
	final XSSFChart chart;
	short type = BAR;
	boolean stacked;
	Integer gapRatio;
	String linkRange;
	boolean seriesInRows;
	String[] axisTitles = new String[2];
	Boolean varyColors;
	Map<Integer, String> seriesNames = new HashMap<>();
	Map<Integer, ChartFormat> seriesFormats = new HashMap<>();
	ChartFormat titleFormat = new ChartFormat();
	String title;
	boolean drawn;

	ChartShape(XSSFSheet sheet, XSSFChart chart) {
		this.sheet = sheet;
		this.chart = chart;
	}

	/** 0 column bar, 1 line, 6 pie. */
	public void setChartType(short type) {
		this.type = type;
	}

	public void setPlotStacked(boolean stacked) {
		this.stacked = stacked;
	}

	/** A negative ratio overlaps the bars of a category by that percentage, a positive one is the gap width. */
	public void setBarGapRatio(int gapRatio) {
		this.gapRatio = gapRatio;
	}

	/** Areas joined by commas; the first line holds the categories and each further line one series, its name first. */
	public void setLinkRange(String ref, boolean seriesInRows) {
		this.linkRange = ref;
		this.seriesInRows = seriesInRows;
	}

	/** Axis 0 is the category axis, 1 the value axis. */
	public void setAxisTitle(short axis, int axisIndex, String title) {
		axisTitles[axis] = title;
	}

	public void setVaryColors(boolean varyColors) {
		this.varyColors = varyColors;
	}

	public void setSeriesName(int series, String name) {
		seriesNames.put(series, name);
	}

	public ChartFormat getSeriesFormat(int series) {
		ChartFormat format = seriesFormats.get(series);
		return format == null ? new ChartFormat() : format;
	}

	public void setSeriesFormat(int series, ChartFormat format) {
		seriesFormats.put(series, format);
	}

	public ChartFormat getTitleFormat() {
		return titleFormat;
	}

	public void setTitleFormat(ChartFormat format) {
		this.titleFormat = format;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The linked range cut into lines: columns, or rows when the series are in rows. */
	List<CellRangeAddress> lines() {
		List<CellRangeAddress> lines = new ArrayList<>();
		for (String area : linkRange.split(",")) {
			CellRangeAddress a = CellRangeAddress.valueOf(area.trim());
			if (seriesInRows) {
				for (int r = a.getFirstRow(); r <= a.getLastRow(); r++)
					lines.add(new CellRangeAddress(r, r, a.getFirstColumn(), a.getLastColumn()));
			} else {
				for (int c = a.getFirstColumn(); c <= a.getLastColumn(); c++)
					lines.add(new CellRangeAddress(a.getFirstRow(), a.getLastRow(), c, c));
			}
		}
		return lines;
	}

	/** A line without its first cell, the name. */
	CellRangeAddress body(CellRangeAddress line) {
		return seriesInRows ? new CellRangeAddress(line.getFirstRow(), line.getFirstRow(), line.getFirstColumn() + 1,
				line.getLastColumn())
				: new CellRangeAddress(line.getFirstRow() + 1, line.getLastRow(), line.getFirstColumn(),
						line.getFirstColumn());
	}

	String text(int row, int col) {
		Row r = sheet.getRow(row);
		Cell c = r == null ? null : r.getCell(col);
		return c == null ? "" : new DataFormatter().formatCellValue(c);
	}

	String seriesName(int series, CellRangeAddress line) {
		String name = seriesNames.get(series);
		return name != null ? name : text(line.getFirstRow(), line.getFirstColumn());
	}

	/** The chart's data as a table: a header row (category label, series names), then one row per category. */
	List<List<String>> table() {
		List<CellRangeAddress> lines = lines();
		List<List<String>> table = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			CellRangeAddress line = lines.get(i);
			List<String> values = new ArrayList<>();
			values.add(i == 0 ? text(line.getFirstRow(), line.getFirstColumn()) : seriesName(i - 1, line));
			for (Cell c : cells(body(line)))
				values.add(c == null ? "" : new DataFormatter().formatCellValue(c));
			for (int k = 0; k < values.size(); k++) {
				if (table.size() <= k)
					table.add(new ArrayList<String>());
				table.get(k).add(values.get(k));
			}
		}
		return table;
	}

	List<Cell> cells(CellRangeAddress range) {
		List<Cell> cells = new ArrayList<>();
		for (int r = range.getFirstRow(); r <= range.getLastRow(); r++)
			for (int c = range.getFirstColumn(); c <= range.getLastColumn(); c++)
				cells.add(sheet.getRow(r) == null ? null : sheet.getRow(r).getCell(c));
		return cells;
	}

	/** Draws the chart into the sheet's drawing, once. */
	void draw() {
		if (drawn || linkRange == null)
			return;
		drawn = true;
		List<CellRangeAddress> lines = lines();
		XDDFDataSource<String> categories = XDDFDataSourcesFactory.fromStringCellRange(sheet, body(lines.get(0)));
		XDDFChartData data;
		if (type == PIE) {
			data = chart.createData(ChartTypes.PIE, null, null);
		} else {
			XDDFCategoryAxis x = chart.createCategoryAxis(AxisPosition.BOTTOM);
			XDDFValueAxis y = chart.createValueAxis(AxisPosition.LEFT);
			y.setCrosses(AxisCrosses.AUTO_ZERO);
			if (axisTitles[0] != null)
				x.setTitle(axisTitles[0]);
			if (axisTitles[1] != null)
				y.setTitle(axisTitles[1]);
			data = chart.createData(type == LINE ? ChartTypes.LINE : ChartTypes.BAR, x, y);
		}
		if (data instanceof XDDFBarChartData) {
			XDDFBarChartData bar = (XDDFBarChartData) data;
			bar.setBarDirection(BarDirection.COL);
			if (stacked)
				bar.setBarGrouping(BarGrouping.STACKED);
			if (gapRatio != null && gapRatio < 0)
				bar.setOverlap((byte) Math.min(-gapRatio, 100));
			else if (gapRatio != null)
				bar.setGapWidth(gapRatio);
		}
		if (varyColors != null)
			data.setVaryColors(varyColors);
		for (int i = 1; i < lines.size(); i++) {
			CellRangeAddress line = lines.get(i);
			XDDFChartData.Series series = data.addSeries(categories,
					XDDFDataSourcesFactory.fromNumericCellRange(sheet, body(line)));
			series.setTitle(seriesName(i - 1, line), seriesNames.containsKey(i - 1) ? null
					: new CellReference(sheet.getSheetName(), line.getFirstRow(), line.getFirstColumn(), true, true));
		}
		chart.plot(data);
		CTPlotArea plot = chart.getCTChart().getPlotArea();
		for (Map.Entry<Integer, ChartFormat> e : seriesFormats.entrySet()) {
			Short labels = e.getValue().dataLabelType;
			if (labels == null || e.getKey() >= lines.size() - 1)
				continue;
			int i = e.getKey();
			CTDLbls l = type == PIE ? plot.getPieChartArray(0).getSerArray(i).addNewDLbls()
					: type == LINE ? plot.getLineChartArray(0).getSerArray(i).addNewDLbls()
							: plot.getBarChartArray(0).getSerArray(i).addNewDLbls();
			l.addNewShowLegendKey().setVal(false);
			l.addNewShowVal().setVal((labels & 0x1) != 0);
			l.addNewShowCatName().setVal(false);
			l.addNewShowSerName().setVal(false);
			l.addNewShowPercent().setVal((labels & 0x4) != 0);
			l.addNewShowBubbleSize().setVal(false);
		}
		chart.getOrAddLegend().setPosition(LegendPosition.RIGHT);
		if (title != null) {
			chart.setTitleText(title);
			chart.setTitleOverlay(false);
			for (XDDFTextRun run : chart.getTitle().getBody().getParagraph(0).getTextRuns()) {
				if (titleFormat.fontSize != null)
					run.setFontSize(titleFormat.fontSize / 20.0);
				if (titleFormat.fontUnderline != null)
					run.setUnderline(titleFormat.fontUnderline ? UnderlineType.SINGLE : UnderlineType.NONE);
			}
		}
	}
}
