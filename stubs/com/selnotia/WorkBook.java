// Stands in for the spreadsheet engine's public API (com.selnotia.WorkBook): a workbook kept as an
// Apache POI XSSF workbook, with charts (ChartShape) and a plain PDF rendering through Apache PDFBox.
package com.selnotia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkBook {
	XSSFWorkbook wb;
	int sheet;
	XSSFFont boldFont;
	List<ChartShape> charts = new ArrayList<>();

	public WorkBook() {
		wb = new XSSFWorkbook();
		newSheet();
	}

	public void readXLSX(InputStream in) throws IOException {
		wb = new XSSFWorkbook(in);
		in.close();
		sheet = 0;
		boldFont = null;
		charts.clear();
	}

	public int getNumSheets() {
		return wb.getNumberOfSheets();
	}

	/** Inserts count blank sheets at index; index equal to the count appends. */
	public void insertSheets(int index, int count) {
		for (int i = 0; i < count; i++)
			wb.setSheetOrder(newSheet().getSheetName(), index + i);
	}

	private XSSFSheet newSheet() {
		int n = wb.getNumberOfSheets() + 1;
		while (wb.getSheet("Sheet" + n) != null)
			n++;
		return wb.createSheet("Sheet" + n);
	}

	/** Copies values, styles, merged regions, hyperlinks, column widths and row heights of a sheet. */
	public void CopySheetFromBook(WorkBook src, int srcSheet, int dstSheet) {
		XSSFSheet from = src.wb.getSheetAt(srcSheet);
		XSSFSheet to = wb.getSheetAt(dstSheet);
		Map<Short, XSSFCellStyle> styles = new HashMap<>();
		int lastCol = 0;
		for (Row r : from) {
			XSSFRow row = to.createRow(r.getRowNum());
			if (((XSSFRow) r).getCTRow().getCustomHeight())
				row.setHeight(r.getHeight());
			for (Cell c : r) {
				XSSFCell cell = row.createCell(c.getColumnIndex());
				lastCol = Math.max(lastCol, c.getColumnIndex());
				switch (c.getCellType()) {
				case NUMERIC:
					cell.setCellValue(c.getNumericCellValue());
					break;
				case STRING:
					cell.setCellValue(c.getStringCellValue());
					break;
				case BOOLEAN:
					cell.setCellValue(c.getBooleanCellValue());
					break;
				case FORMULA:
					cell.setCellFormula(c.getCellFormula());
					break;
				default:
				}
				XSSFCellStyle style = styles.get(c.getCellStyle().getIndex());
				if (style == null) {
					style = wb.createCellStyle();
					style.cloneStyleFrom(c.getCellStyle());
					styles.put(c.getCellStyle().getIndex(), style);
				}
				cell.setCellStyle(style);
			}
		}
		for (CellRangeAddress region : from.getMergedRegions())
			to.addMergedRegion(region);
		for (XSSFHyperlink h : from.getHyperlinkList()) {
			XSSFHyperlink link = wb.getCreationHelper().createHyperlink(h.getType());
			link.setAddress(h.getAddress());
			link.setCellReference(h.getCellRef());
			if (h.getTooltip() != null)
				link.setTooltip(h.getTooltip());
			to.addHyperlink(link);
		}
		for (int c = 0; c <= lastCol; c++)
			to.setColumnWidth(c, from.getColumnWidth(c));
		if (wb.getSheetIndex(from.getSheetName()) < 0)
			wb.setSheetName(dstSheet, from.getSheetName());
	}

	/** Selects the sheet that later calls write to, and that opens first. */
	public void setSheet(int sheet) {
		this.sheet = sheet;
		wb.setActiveSheet(sheet);
		wb.setSelectedTab(sheet);
	}

	public void setSheetName(int sheet, String name) {
		wb.setSheetName(sheet, name);
	}

	private XSSFCell cell(int row, int col) {
		XSSFSheet s = wb.getSheetAt(sheet);
		XSSFRow r = s.getRow(row) == null ? s.createRow(row) : s.getRow(row);
		return r.getCell(col) == null ? r.createCell(col) : r.getCell(col);
	}

	public void setText(int row, int col, String text) {
		cell(row, col).setCellValue(text);
	}

	public void setNumber(int row, int col, double number) {
		cell(row, col).setCellValue(number);
	}

	public RangeStyle getRangeStyle(int row1, int col1, int row2, int col2) {
		return new RangeStyle();
	}

	public void setRangeStyle(RangeStyle style, int row1, int col1, int row2, int col2) {
		Map<String, Object> props = new HashMap<>();
		if (style.fontBold != null) {
			if (boldFont == null) {
				boldFont = wb.createFont();
				boldFont.setBold(true);
			}
			props.put(CellUtil.FONT, style.fontBold ? boldFont.getIndex() : 0);
		}
		if (style.wordWrap != null)
			props.put(CellUtil.WRAP_TEXT, style.wordWrap);
		for (int r = row1; r <= row2; r++)
			for (int c = col1; c <= col2; c++)
				CellUtil.setCellStyleProperties(cell(r, c), props);
	}

	/** A chart on the selected sheet, anchored from column left, row top to column right, row bottom. */
	public ChartShape addChart(int left, int top, int right, int bottom) {
		XSSFSheet s = wb.getSheetAt(sheet);
		XSSFDrawing drawing = s.createDrawingPatriarch();
		ChartShape chart = new ChartShape(s,
				drawing.createChart(drawing.createAnchor(0, 0, 0, 0, left, top, right, bottom)));
		charts.add(chart);
		return chart;
	}

	/** The last row (0-based) of the selected sheet. */
	public int getLastRow() {
		return wb.getSheetAt(sheet).getLastRowNum();
	}

	/** Type 1 is a URL, the only kind this stand-in links. */
	public void addHyperlink(int row1, int col1, int row2, int col2, String url, int type, String tip) {
		if (type != 1)
			throw new UnsupportedOperationException("hyperlink type " + type);
		for (int r = row1; r <= row2; r++)
			for (int c = col1; c <= col2; c++) {
				XSSFHyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
				link.setAddress(url);
				if (tip != null && !tip.isEmpty())
					link.setTooltip(tip);
				cell(r, c).setHyperlink(link);
			}
	}

	public void writeXLSX(OutputStream os) throws IOException {
		for (ChartShape chart : charts)
			chart.draw();
		wb.write(os);
	}

	/** Each sheet from a new page: its name, its cells as a table in reading order, then each chart's title and data. */
	public void exportPDF(OutputStream os) throws IOException {
		PDDocument doc = new PDDocument();
		try {
			Pdf pdf = new Pdf(doc);
			DataFormatter formatter = new DataFormatter();
			for (int s = 0; s < wb.getNumberOfSheets(); s++) {
				XSSFSheet sh = wb.getSheetAt(s);
				pdf.page();
				pdf.heading(sh.getSheetName(), 12);
				Map<String, CellRangeAddress> merged = new HashMap<>();
				for (CellRangeAddress region : sh.getMergedRegions())
					for (int r = region.getFirstRow(); r <= region.getLastRow(); r++)
						for (int c = region.getFirstColumn(); c <= region.getLastColumn(); c++)
							merged.put(r + ":" + c, region);
				int cols = 0;
				for (Row r : sh)
					cols = Math.max(cols, r.getLastCellNum());
				float[] widths = new float[cols];
				for (int c = 0; c < cols; c++)
					widths[c] = sh.getColumnWidth(c) / 256f * 6.5f;
				for (int r = 0; r <= sh.getLastRowNum(); r++) {
					List<Object[]> cells = new ArrayList<>();
					Row row = sh.getRow(r);
					for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
						CellRangeAddress region = merged.get(r + ":" + c);
						if (region != null && (region.getFirstRow() != r || region.getFirstColumn() != c))
							continue;
						Cell cell = row.getCell(c);
						if (cell == null)
							continue;
						boolean bold = wb.getFontAt(cell.getCellStyle().getFontIndex()).getBold();
						int span = region == null ? 1 : region.getLastColumn() - c + 1;
						// Text runs on over empty neighbours, as a spreadsheet shows it.
						while (region == null && c + span < cols && merged.get(r + ":" + (c + span)) == null
								&& (row.getCell(c + span) == null || formatter.formatCellValue(row.getCell(c + span)).isEmpty()))
							span++;
						cells.add(new Object[] { c, span, formatter.formatCellValue(cell), bold });
					}
					pdf.row(cells, widths);
				}
				for (ChartShape chart : charts) {
					if (chart.sheet != sh || chart.linkRange == null)
						continue;
					pdf.heading(chart.title == null ? "Chart" : chart.title, 11);
					List<List<String>> table = chart.table();
					float[] w = new float[table.get(0).size()];
					Arrays.fill(w, 90);
					for (int r = 0; r < table.size(); r++) {
						List<Object[]> cells = new ArrayList<>();
						for (int c = 0; c < table.get(r).size(); c++)
							cells.add(new Object[] { c, 1, table.get(r).get(c), r == 0 });
						pdf.row(cells, w);
					}
				}
			}
			pdf.close();
			doc.save(os);
		} finally {
			doc.close();
		}
	}

	/** Writes text rows onto landscape A4 pages, wrapping each cell's text to its column. */
	static class Pdf {
		static final float MARGIN = 30, SIZE = 8, LEADING = 10;
		final PDDocument doc;
		final PDRectangle box = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
		PDPageContentStream cs;
		float y;

		Pdf(PDDocument doc) {
			this.doc = doc;
		}

		void page() throws IOException {
			close();
			PDPage page = new PDPage(box);
			doc.addPage(page);
			cs = new PDPageContentStream(doc, page);
			y = box.getHeight() - MARGIN;
		}

		void close() throws IOException {
			if (cs != null)
				cs.close();
			cs = null;
		}

		void heading(String text, float size) throws IOException {
			y -= size;
			if (y < MARGIN)
				page();
			show(PDType1Font.HELVETICA_BOLD, size, MARGIN, y - size, clean(text, PDType1Font.HELVETICA_BOLD));
			y -= 2 * size;
		}

		void show(PDFont font, float size, float x, float y, String text) throws IOException {
			cs.beginText();
			cs.setFont(font, size);
			cs.newLineAtOffset(x, y);
			cs.showText(text);
			cs.endText();
		}

		/** cells: {column, span, text, bold}; widths are scaled down to fit the page. */
		void row(List<Object[]> cells, float[] widths) throws IOException {
			float total = 0;
			for (float w : widths)
				total += w;
			float scale = Math.min(1, (box.getWidth() - 2 * MARGIN) / Math.max(total, 1));
			List<List<String>> lines = new ArrayList<>();
			float[] xs = new float[cells.size()];
			int height = 1;
			for (int i = 0; i < cells.size(); i++) {
				Object[] cell = cells.get(i);
				int col = (Integer) cell[0];
				float x = MARGIN, w = 0;
				for (int c = 0; c < col + (Integer) cell[1] && c < widths.length; c++) {
					if (c < col)
						x += widths[c] * scale;
					else
						w += widths[c] * scale;
				}
				xs[i] = x;
				PDFont font = (Boolean) cell[3] ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
				lines.add(wrap(clean((String) cell[2], font), font, w - 4));
				height = Math.max(height, lines.get(i).size());
			}
			for (int l = 0; l < height; l++) {
				if (y - LEADING < MARGIN)
					page();
				y -= LEADING;
				for (int i = 0; i < cells.size(); i++)
					if (l < lines.get(i).size())
						show((Boolean) cells.get(i)[3] ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, SIZE,
								xs[i] + 2, y + 2, lines.get(i).get(l));
			}
			if (!cells.isEmpty()) {
				cs.moveTo(MARGIN, y);
				cs.lineTo(MARGIN + total * scale, y);
				cs.setLineWidth(0.3f);
				cs.stroke();
			}
		}

		/** Characters the standard font can't show become '?', control characters spaces. */
		static String clean(String text, PDFont font) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (char ch : text.toCharArray()) {
				if (ch == '\n') {
					sb.append(ch);
					continue;
				}
				try {
					font.encode(String.valueOf(Character.isISOControl(ch) ? ' ' : ch));
					sb.append(Character.isISOControl(ch) ? ' ' : ch);
				} catch (IllegalArgumentException e) {
					sb.append('?');
				}
			}
			return sb.toString();
		}

		static List<String> wrap(String text, PDFont font, float width) throws IOException {
			List<String> lines = new ArrayList<>();
			for (String para : text.split("\n", -1)) {
				StringBuilder line = new StringBuilder();
				for (String word : para.split("(?<= )")) {
					while (!word.isEmpty()) {
						if (font.getStringWidth(line + word) / 1000 * SIZE <= width) {
							line.append(word);
							word = "";
						} else if (line.length() > 0) {
							lines.add(line.toString());
							line.setLength(0);
						} else {
							int n = 1;
							while (n < word.length() && font.getStringWidth(word.substring(0, n + 1)) / 1000 * SIZE <= width)
								n++;
							lines.add(word.substring(0, n));
							word = word.substring(n);
						}
					}
				}
				lines.add(line.toString());
			}
			return lines;
		}
	}
}
