/*
 * Drives the reporting web app end to end for exports. start loads a small tracker schema once for
 * the class. run builds a report definition over three fixed issues and asks the server for its
 * query fields and computed results. export posts those results back to the export action and
 * opens the returned workbook. The cells, charts, texts and xml helpers flatten a sheet's grid and
 * its chart series into strings, so each test compares a whole layout in one assertion.
 * multiReportWorkbook and pdf call ExportService in-process through exportService, and pdf also
 * goes through the token-checked REST export.
 */
package com.pelroza.reports.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelroza.reports.CloudTestSupport;
import com.pelroza.reports.TestHttp;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/** Exports: the export ajax action, the multi-report workbook and PDF, opened with POI and PDFBox. */
public class ExportTest {
	static final String USER = "exporter";
	/**
	 * Lenient parsing lets TRACKER, ISSUES and issue() be written with single quotes and bare
	 * field names.
	 */
	static final ObjectMapper M = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
			.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
	/**
	 * The schema action turns these seven fields and two priorities into the schema and priorities
	 * that run copies into every report definition.
	 */
	static final String TRACKER = "{fields:[{id:'issuekey',name:'Key',custom:false,clauseNames:['key']},"
			+ "{id:'summary',name:'Summary',custom:false,schema:{type:'string'},clauseNames:['summary']},"
			+ "{id:'status',name:'Status',custom:false,schema:{type:'status'},clauseNames:['status']},"
			+ "{id:'priority',name:'Priority',custom:false,schema:{type:'priority'},clauseNames:['priority']},"
			+ "{id:'issuetype',name:'Issue Type',custom:false,schema:{type:'issuetype'},clauseNames:['type']},"
			+ "{id:'project',name:'Project',custom:false,schema:{type:'project'},clauseNames:['project']},"
			+ "{id:'created',name:'Created',custom:false,schema:{type:'datetime'},clauseNames:['created']}],"
			+ "autocompletedata:{visibleFieldNames:[]},priorities:[{name:'High'},{name:'Low'}]}";
	/**
	 * The three issues are two Open and one Done, and two High and one Low, so counting by status
	 * gives Done 1 and Open 2, and by priority High 2 and Low 1, which are the figures the
	 * assertions expect.
	 */
	static final String ISSUES = "[" + issue(1, "Open", "High", "2025-01-10") + "," + issue(2, "Open", "Low", "2025-02-11") + ","
			+ issue(3, "Done", "High", "2025-02-12") + "]";
	static JsonNode schema;

	static String issue(int n, String status, String priority, String created) {
		return "{key:'P-" + n + "',fields:{summary:'Issue " + n + "',status:{name:'" + status + "'},priority:{name:'" + priority
				+ "'},issuetype:{name:'Bug'},project:{key:'P',name:'Pilot'},created:'" + created + "T10:00:00.000+0000'}}";
	}

	@BeforeClass
	public static void start() throws Exception {
		CloudTestSupport.start();
		// The result holds the "schema" field list and "priorities" that run reads, so every test
		// relies on this having run first.
		schema = ajax("schema", M.readTree(TRACKER));
	}

	static JsonNode ajax(String action, Object data) throws Exception {
		TestHttp.Result r = CloudTestSupport.ajax(action, USER, M.writeValueAsString(data));
		// The response body is the assertion message, so a failing status shows the server's error
		// text.
		assertEquals(r.body(), 200, r.status);
		return M.readTree(r.body()).get("results");
	}

	/** processIssues' results (dto, viewData) for a report named "type row"; fields are ids separated by "|". */
	static JsonNode run(String type, String row, String column, String data) throws Exception {
		// The name is the type plus the raw row ids, e.g. "list issuekey|summary|created", which
		// the expected sheet names show coming out as list_issuekey_summary_created.
		ObjectNode r = M.createObjectNode().put("type", type).put("name", type + " " + row).put("jiraBaseUrl", "http://localhost:18090");
		r.set("schema", schema.get("schema"));
		r.set("priorities", schema.get("priorities"));
		r.set("issues", M.readTree(ISSUES));
		// Each of row, column and data becomes an array of full field objects picked by id from
		// the server-returned schema; an empty list such as "" splits to one empty id that matches
		// nothing, leaving the array empty.
		String[][] lists = { { "row", row }, { "column", column }, { "data", data } };
		for (String[] l : lists) {
			ArrayNode a = r.putArray(l[0]);
			for (String id : l[1].split("\\|"))
				for (JsonNode f : schema.get("schema"))
					if (f.get("id").asText().equals(id))
						a.add(f);
		}
		// The server derives queryFields from the definition built so far, and it has to be in
		// place before processIssues is called.
		r.set("queryFields", ajax("queryFields", r).get("queryFields"));
		return ajax("processIssues", r);
	}

	/** The export action on a computed result, as the designer posts it back. */
	static XSSFWorkbook export(String type, String row, String column, String data) throws Exception {
		JsonNode out = run(type, row, column, data);
		Map<String, String> form = new HashMap<String, String>();
		// Posting dto and viewData as form fields reproduces what the designer sends, so the
		// export works from already-computed results.
		form.put("dto", out.get("dto").toString());
		form.put("data", out.get("viewData").toString());
		TestHttp.Result r = CloudTestSupport.post("/aio/ajax/export", USER, form);
		assertEquals(r.body(), 200, r.status);
		// startsWith lets a charset or other parameter follow the spreadsheet MIME type.
		assertTrue(r.contentType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
		return new XSSFWorkbook(new ByteArrayInputStream(r.bytes));
	}

	/** Sheet name, then each row's cell texts up to the export banner. */
	static String cells(Sheet sheet) {
		// The result starts with the sheet name, and each row adds " | " and its comma-joined cell
		// texts, e.g. "bar_status | Current Status,Count | Done,1 | Open,2".
		StringBuilder sb = new StringBuilder(sheet.getSheetName());
		for (Row row : sheet) {
			List<String> texts = new ArrayList<String>();
			for (Cell c : row)
				texts.add(new DataFormatter().formatCellValue(c));
			// Stops at the first row whose first cell begins with "Exported on", which keeps the
			// export's timestamp footer out of the comparison.
			if (texts.get(0).startsWith("Exported on"))
				break;
			sb.append(" | ").append(String.join(",", texts));
		}
		return sb.toString();
	}

	/** Each chart: title, kind, and per series its name and category=value points. */
	static String charts(Sheet sheet) {
		StringBuilder sb = new StringBuilder();
		// Each chart adds "title: kind", then per series " name[category=value,...]", then "; ",
		// e.g. "bar status: Bar Count[Done=1,Open=2]; ".
		for (XSSFChart chart : ((XSSFSheet) sheet).getDrawingPatriarch().getCharts()) {
			XDDFChartData data = chart.getChartSeries().get(0);
			// The kind is the chart data class's simple name with XDDF and ChartData removed, so
			// XDDFBarChartData gives Bar.
			sb.append(chart.getTitleText()).append(": ").append(data.getClass().getSimpleName().replaceAll("XDDF|ChartData", ""));
			// Series names are read from the chart XML in document order, one find per series;
			// when no further match exists the series prints as ?.
			Matcher names = Pattern.compile("<c:tx><c:v>([^<]*)</c:v>").matcher(chart.getCTChartSpace().xmlText());
			for (int i = 0; i < data.getSeriesCount(); i++) {
				XDDFChartData.Series s = data.getSeries(i);
				sb.append(names.find() ? " " + names.group(1) : " ?").append("[");
				// Categories and values are resolved through their sheet range references, so the
				// points shown are the cells the chart actually reads.
				List<String> categories = texts(sheet, s.getCategoryData().getDataRangeReference());
				List<String> values = texts(sheet, s.getValuesData().getDataRangeReference());
				// Points pair up by position, which needs the value range to be at least as long
				// as the category range.
				for (int p = 0; p < categories.size(); p++)
					sb.append(p > 0 ? "," : "").append(categories.get(p)).append('=').append(values.get(p));
				sb.append("]");
			}
			sb.append("; ");
		}
		return sb.toString();
	}

	/** The cell texts a chart's range reference points at. */
	static List<String> texts(Sheet sheet, String ref) {
		List<String> texts = new ArrayList<String>();
		// The reference must name this same sheet; everything up to "!" is then dropped and the
		// remaining range is walked cell by cell.
		assertTrue(ref, ref.startsWith(sheet.getSheetName() + "!"));
		for (CellAddress a : CellRangeAddress.valueOf(ref.substring(ref.indexOf('!') + 1)))
			texts.add(new DataFormatter().formatCellValue(sheet.getRow(a.getRow()).getCell(a.getColumn())));
		return texts;
	}

	/**
	 * Raw XML of the chart at the given index, used to check options such as value labels and
	 * grouping.
	 */
	static String xml(Sheet sheet, int chart) {
		return ((XSSFSheet) sheet).getDrawingPatriarch().getCharts().get(chart).getCTChartSpace().xmlText();
	}

	@Test
	public void exportActionForGrids() throws Exception {
		Sheet list = export("list", "issuekey|summary|created", "", "").getSheetAt(0);
		// A list grid ends with a Total row whose non-numeric columns show "-".
		assertEquals("list_issuekey_summary_created | Key,Summary,Created | P-1,Issue 1,Jan 10, 2025 | P-2,Issue 2,Feb 11, 2025"
				+ " | P-3,Issue 3,Feb 12, 2025 | Total,-,-", cells(list));
		assertEquals("http://localhost:18090/browse/P-1", list.getRow(1).getCell(0).getHyperlink().getAddress());
		assertTrue(DateUtil.isCellDateFormatted(list.getRow(1).getCell(2)));
		// The last row is the export banner that cells stops at.
		assertTrue(new DataFormatter().formatCellValue(list.getRow(list.getLastRowNum()).getCell(0)).startsWith("Exported on"));

		// Status rows against priority columns, counting issues: Open has one High and one Low,
		// giving a row total of 2 and a grand total of 3.
		Sheet crosstab = export("matrix", "status", "priority", "aio_count").getSheetAt(0);
		assertEquals("matrix_status | Priority,High,Low,Total | Current Status,Count,Count,Count | Done,1,-,1 | Open,1,1,2 | Total,2,1,3",
				cells(crosstab));
	}

	@Test
	public void exportActionForCharts() throws Exception {
		Sheet bar = export("bar", "status", "", "aio_count").getSheetAt(0);
		assertEquals("bar_status | Current Status,Count | Done,1 | Open,2", cells(bar));
		assertEquals("bar status: Bar Count[Done=1,Open=2]; ", charts(bar));
		// Bar charts carry value labels.
		assertTrue(xml(bar, 0).contains("<c:showVal val=\"true\"/>"));

		Sheet line = export("line", "priority", "", "aio_count").getSheetAt(0);
		assertEquals("line priority: Line Count[Low=1,High=2]; ", charts(line));

		Sheet pie = export("pie", "priority", "", "aio_count").getSheetAt(0);
		// The pie's title is built from the field names, "Priority - Count", not from the report
		// name.
		assertEquals("Priority - Count: Pie Count[Low=1,High=2]; ", charts(pie));
		assertTrue(xml(pie, 0).contains("<c:showPercent val=\"true\"/>"));

		// A column field splits the bars into one series per priority, stacked with full overlap;
		// Done has no Low issue, so that point reads "-".
		Sheet segmented = export("bar", "status", "priority", "aio_count").getSheetAt(0);
		assertEquals("bar_status | Current Status - Count,, | Current Status,High,Low | Done,1,- | Open,1,1", cells(segmented));
		assertEquals("Current Status - Count: Bar High[Done=1,Open=1] Low[Done=-,Open=1]; ", charts(segmented));
		assertTrue(xml(segmented, 0).contains("<c:grouping val=\"stacked\"/>") && xml(segmented, 0).contains("<c:overlap val=\"100\"/>"));
	}

	/**
	 * Computes each report through the server, then hands the DTOs and view data to a new
	 * ExportService; one report goes through the single-report export overload and several through
	 * the list overload.
	 */
	static ExportService exportService(String[]... reports) throws Exception {
		List<DTO> dtos = new ArrayList<DTO>();
		List<String> results = new ArrayList<String>();
		for (String[] r : reports) {
			JsonNode out = run(r[0], r[1], r[2], r[3]);
			// The anonymous TypeReference subclass carries the DTO type through to JsonUtils.
			dtos.add(JsonUtils.stringToType(out.get("dto").toString(), new TypeReference<DTO>() {
			}));
			results.add(out.get("viewData").toString());
		}
		ExportService exportService = new ExportService();
		if (dtos.size() == 1)
			exportService.export(dtos.get(0), results.get(0));
		else
			exportService.export(dtos, results);
		return exportService;
	}

	@Test
	public void multiReportWorkbook() throws Exception {
		// Two grids with date columns: each needs date styles of its own workbook.
		ExportService exportService = exportService(new String[] { "list", "issuekey|created", "", "" },
				new String[] { "pie", "status", "", "aio_count" }, new String[] { "list", "summary|created", "", "" },
				new String[] { "bar", "priority", "", "aio_count" });
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		exportService.writeFileToOutputStream(os, "xlsx");
		XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(os.toByteArray()));
		// One sheet per report, in the order the reports were given.
		assertEquals(4, wb.getNumberOfSheets());
		assertEquals("list_issuekey_created | Key,Created | P-1,Jan 10, 2025 | P-2,Feb 11, 2025 | P-3,Feb 12, 2025 | Total,-", cells(wb.getSheetAt(0)));
		assertEquals("http://localhost:18090/browse/P-1", wb.getSheetAt(0).getRow(1).getCell(0).getHyperlink().getAddress());
		assertEquals("Current Status - Count: Pie Count[Done=1,Open=2]; ", charts(wb.getSheetAt(1)));
		assertEquals("list_summary_created | Summary,Created | Issue 1,Jan 10, 2025 | Issue 2,Feb 11, 2025 | Issue 3,Feb 12, 2025 | Total,-",
				cells(wb.getSheetAt(2)));
		// Checks the date format on the later list as well, not only on the first sheet.
		assertTrue(DateUtil.isCellDateFormatted(wb.getSheetAt(2).getRow(1).getCell(1)));
		assertEquals("bar priority: Bar Count[Low=1,High=2]; ", charts(wb.getSheetAt(3)));
		// The first sheet is left as the active one.
		assertEquals(0, wb.getActiveSheetIndex());
	}

	@Test
	public void pdf() throws Exception {
		// The REST export with format=pdf: a saved grid run on the tracker's issues, written through a temporary xlsx.
		CloudTestSupport.authorizeOAuth(USER);
		// After OAuth authorization the REST page shows the API token, scraped here from its
		// markup.
		Matcher token = Pattern.compile("id=\"respApiToken\">([^<]+)<").matcher(CloudTestSupport.get("/aio/view/rest", USER).body());
		assertTrue(token.find());
		// This report filters by JQL instead of carrying embedded issues, so the PDF lists the
		// tracker's AL issues rather than the three local ones.
		ObjectNode r = M.createObjectNode().put("type", "list").put("name", "Rest list").put("filterType", "jql").put("filterValue", "order by key");
		r.putArray("row").add(M.createObjectNode().put("id", "issuekey")).add(M.createObjectNode().put("id", "summary"));
		r.putArray("column");
		r.putArray("data");
		// The save action returns aioReportId, which together with format=pdf and the token
		// selects the export.
		TestHttp.Result res = TestHttp.get(CloudTestSupport.BASE + "/aio/rest/report/export?format=pdf&ID=" + ajax("save", r).get("aioReportId").asInt()
				+ "&token=" + token.group(1));
		assertTrue(res.contentType, res.contentType.startsWith("application/pdf"));
		String grid = text(res.bytes);
		assertTrue(grid, grid.contains("Rest_list Key Summary AL-1 Checkout AL-2 Pay by card AL-3 Total rounds wrong"));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		exportService(new String[] { "pie", "priority", "", "aio_count" }).writeFileToOutputStream(os, "pdf");
		String chart = text(os.toByteArray());
		// A chart report's PDF holds its data grid followed by the banner, and separately the
		// chart text under its title.
		assertTrue(chart, chart.contains("pie_priority Priority Count Low 1 High 2 Exported on"));
		assertTrue(chart, chart.contains("Priority - Count Priority Count Low 1 High 2"));
	}

	static String text(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			// Collapsing whitespace turns line and cell breaks in the extracted text into single
			// spaces, so phrases can be matched across cells.
			return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
		}
	}
}
