/*
 * Drives the report engine end to end through the cloud web application's ajax actions, with the
 * app running in this JVM. The schema is fetched once. Each test then builds a report definition
 * from schema fields and the issues of engine-data.json, sends queryFields and then processIssues,
 * and compares the returned grid or chart rows as text. The helpers share the static mapper, the
 * loaded data and the schema reply, so setUp must run before any of them. Dates in the data are
 * written relative to today, so date-based cases keep their expected results from run to run.
 */
package com.pelroza.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report engine through the ajax actions of the cloud web application: a designer's schema,
 * query fields, and processIssues for each report type on the issues of engine-data.json.
 */
public class ReportEngineTest {
	static final String USER = "engine-user";
	/**
	 * Besides reading replies, the mapper parses the lenient JSON that field specs and trendValues
	 * are written in, such as {groupBy:true} and ['Created','Resolved'].
	 */
	static final ObjectMapper M = new ObjectMapper();
	static {
		M.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		M.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
	}
	/**
	 * engine-data.json after date substitution. Its tracker node is the body of the schema call,
	 * and its issues node feeds every report.
	 */
	static JsonNode data;
	/**
	 * The schema action's results, holding the schema, filters and priorities nodes.
	 */
	static JsonNode schemaReply;

	@BeforeClass
	public static void setUp() throws Exception {
		// Starts the web app and the test tracker once per JVM; other test classes reuse them.
		CloudTestSupport.start();
		String text = IOUtils.toString(ReportEngineTest.class.getResourceAsStream("engine-data.json"), "UTF-8");
		// Dates are substituted in the raw text before parsing, so a placeholder may sit inside
		// any JSON string.
		data = M.readTree(withDates(text));
		schemaReply = results(ajax("schema", data.get("tracker")));
	}

	/** "{today+N}" in the data stands for the date N days from today. */
	static String withDates(String text) {
		// With today 2025-03-10, "{today-2}" becomes 2025-03-08. The sign is required, so a bare
		// "{today}" stays as written; Integer.parseInt accepts the leading plus of "+3".
		Matcher m = Pattern.compile("\\{today([+-]\\d+)\\}").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// appendReplacement treats $ and backslash specially, and ISO dates contain neither.
			m.appendReplacement(sb, day(Integer.parseInt(m.group(1))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static String day(int plus) {
		// ISO yyyy-MM-dd in the JVM's default time zone; day(-5) is five days ago.
		return LocalDate.now().plusDays(plus).toString();
	}

	static TestHttp.Result ajax(String action, Object data) throws Exception {
		// Every call runs as the one USER, so all tests share that user's state on the server.
		return CloudTestSupport.ajax(action, USER, M.writeValueAsString(data));
	}

	static JsonNode results(TestHttp.Result r) throws Exception {
		// Fails with the reply body as the message unless the status is 200. Answers the results
		// node, or null when the reply has none.
		assertEquals(r.body(), 200, r.status);
		return M.readTree(r.body()).get("results");
	}

	/** A schema field by id with JSON overrides, e.g. "status{groupBy:true}". */
	static ObjectNode field(String spec) throws Exception {
		// "status{groupBy:true}" gives the id status and the overrides {groupBy:true}; a bare
		// "issuekey" has no overrides.
		String id = spec.contains("{") ? spec.substring(0, spec.indexOf('{')) : spec;
		for (JsonNode f : schemaReply.get("schema")) {
			if (f.get("id").asText().equals(id)) {
				// Copied, so overrides never change the shared schemaReply.
				ObjectNode out = f.deepCopy();
				out.remove("aggregateFunctionDisplay"); // derived from aggregateFunction
				if (spec.contains("{")) {
					// setAll replaces properties of the same name and adds new ones.
					out.setAll((ObjectNode) M.readTree(spec.substring(spec.indexOf('{'))));
				}
				return out;
			}
		}
		throw new AssertionError("no field " + id);
	}

	/** A report definition; rows, columns and data are field specs separated by "|". */
	static ObjectNode report(String type, String row, String column, String dataFields) throws Exception {
		ObjectNode r = M.createObjectNode();
		r.put("type", type);
		r.put("name", "Issues");
		// The test tracker's address, started on port 18090 by CloudTestSupport.
		r.put("jiraBaseUrl", "http://localhost:18090");
		// Each report embeds the full schema, the priorities and every issue of the data;
		// processIssues computes its result from these.
		r.set("schema", schemaReply.get("schema"));
		r.set("priorities", schemaReply.get("priorities"));
		r.set("issues", data.get("issues"));
		String[][] lists = { { "row", row }, { "column", column }, { "data", dataFields } };
		for (String[] l : lists) {
			ArrayNode a = r.putArray(l[0]);
			// An empty list "" splits into one empty string, which the isEmpty check drops,
			// leaving an empty array.
			for (String spec : l[1].split("\\|")) {
				if (!spec.isEmpty()) {
					a.add(field(spec));
				}
			}
		}
		return r;
	}

	/** One filter rule on the field with that id, as the rule builder writes it. */
	static ObjectNode rule(ObjectNode report, String fieldId, String operator, Object value) throws Exception {
		Map<String, Object> rule = new HashMap<String, Object>();
		// A filter's id is the field id prefixed with filter_, as the filters listed by the schema
		// show.
		rule.put("id", "filter_" + fieldId);
		rule.put("operator", operator);
		rule.put("value", value);
		Map<String, Object> group = new HashMap<String, Object>();
		group.put("condition", "AND");
		group.put("rules", Collections.singletonList(rule));
		// A field named in several lists gets the filter on each copy. A fieldId not in the report
		// changes nothing, so the report runs unfiltered.
		for (String list : new String[] { "row", "column", "data" }) {
			for (JsonNode f : report.get(list)) {
				if (f.get("id").asText().equals(fieldId)) {
					((ObjectNode) f).put("filterValue", M.writeValueAsString(group));
				}
			}
		}
		return report;
	}

	/** queryFields, then processIssues, as the designer does; answers processIssues' results. */
	static JsonNode run(ObjectNode report) throws Exception {
		// processIssues needs the queryFields answer set on the report first.
		report.set("queryFields", results(ajax("queryFields", report)).get("queryFields"));
		return results(ajax("processIssues", report));
	}

	/** Cell values of grid rows, HTML links reduced to their text. */
	static List<List<String>> cells(JsonNode rows) {
		List<List<String>> out = new ArrayList<List<String>>();
		for (JsonNode row : rows) {
			List<String> line = new ArrayList<String>();
			// A header row is an object listing its cells under headerCells; a data row is itself
			// the array of cells.
			for (JsonNode cell : row.has("headerCells") ? row.get("headerCells") : row) {
				// A cell is either an object with v or a plain value. Tags are stripped, so an
				// issue link around P-1 compares as P-1.
				JsonNode v = cell.isObject() ? cell.get("v") : cell;
				// A missing or JSON-null value becomes null and prints as null in the row text.
				line.add(v == null || v.isNull() ? null : v.asText().replaceAll("<[^>]+>", ""));
			}
			out.add(line);
		}
		return out;
	}

	static String text(JsonNode rows) {
		return cells(rows).toString();
	}

	@Test
	public void schemaListsFieldsFiltersAndPriorities() throws Exception {
		// findValuesAsText collects every id anywhere in the schema tree.
		String ids = schemaReply.get("schema").findValuesAsText("id").toString();
		assertTrue(ids, ids.contains("aio_count") && ids.contains("aio_resolutiontime_business") && ids.contains("worklog_timeSpentSeconds"));
		Map<String, String> filters = new HashMap<String, String>();
		for (JsonNode f : schemaReply.get("filters")) {
			filters.put(f.get("id").asText(), f.get("type").asText() + f.get("operators") + f.get("user"));
		}
		// The TreeMap sorts by filter id so the expected text is stable. Each entry joins the
		// type, the operators array and the user flag.
		assertEquals("{filter_assignee=string[\"equal\",\"not_equal\",\"in\",\"not_in\",\"is_empty\",\"is_not_empty\"]true, "
				+ "filter_created=date[\"greater\",\"greater_or_equal\",\"less\",\"less_or_equal\",\"is_empty\",\"is_not_empty\",\"between\",\"last_n\",\"next_n\"]false, "
				+ "filter_status=string[\"equal\",\"not_equal\",\"in\",\"not_in\",\"is_empty\",\"is_not_empty\"]false}", new java.util.TreeMap<String, String>(filters).toString());
		assertEquals("3 2 1", schemaReply.at("/priorities/High") + " " + schemaReply.at("/priorities/Medium") + " " + schemaReply.at("/priorities/Low"));
	}

	@Test
	public void queryFieldsNamesWhatToFetch() throws Exception {
		// Derived fields pull in the tracker fields they need: project_name asks for project, and
		// aio_resolutiontime for created and resolutiondate. issuetype and parent appear though no
		// spec names them. The worklog aggregate sets fetchWorklog and leaves history off.
		JsonNode q = results(ajax("queryFields", report("list", "issuekey|project_name|aio_resolutiontime", "", "worklog_timeSpentSeconds")));
		assertEquals("[\"issuekey\",\"project\",\"created\",\"resolutiondate\",\"worklog\",\"issuetype\",\"parent\"]", q.get("queryFields").toString());
		assertEquals("true false", q.get("fetchWorklog") + " " + q.get("fetchHistory"));
	}

	@Test
	public void listHasGroupRowsSubtotalsSortingAndFooter() throws Exception {
		// Grouping on status drops it from the columns and turns each status into a heading row
		// carrying the group's sum, with - under Summary. Within Open, points sort down: 5.0, 3.0,
		// then the empty P-4.
		JsonNode grid = run(report("list", "status{groupBy:true}|issuekey|summary|customfield_10016{sortDir:'down',sortCounter:1}", "", "")).get("viewData");
		assertEquals("[[Key, Summary, Sum [Story Points]]]", text(grid.get("headerRows")));
		assertEquals("[[Current Status: Done, -, 8.0], [P-3, Add export, 8.0], [Current Status: Open, -, 8.0], "
				+ "[P-1, Login fails, 5.0], [P-2, Crash on save, 3.0], [P-4, Docs typo, null]]", text(grid.get("dataRows")));
		// The footer adds both group sums: 8.0 + 8.0 = 16.0.
		assertEquals("[[Total, -, 16.0]]", text(M.createArrayNode().add(grid.get("footerRow"))));
	}

	@Test
	public void crosstabWhoseRowKeysRepeatCollapsesIntoOneRow() throws Exception {
		// Open with High holds two issues, which collapse into one cell counted 2.0 with minimum
		// 5.0. The footer's High minimum is 5.0, the smaller of Done's 8.0 and Open's 5.0, not a
		// sum.
		JsonNode grid = run(report("matrix", "status", "priority", "aio_count|customfield_10016{aggregateFunction:'MIN'}")).get("viewData");
		assertEquals("[[Priority, High, Low, Total], [Current Status, Count, Min [Story Points], Count, Min [Story Points], Count, Min [Story Points]]]",
				text(grid.get("headerRows")));
		// A - marks a cell with no issues, such as Done with Low.
		assertEquals("[[Done, 1.0, 8.0, -, -, 1.0, 8.0], [Open, 2.0, 5.0, 1.0, 3.0, 3.0, 3.0]]", text(grid.get("dataRows")));
		assertEquals("[[Total, 3.0, 5.0, 1.0, 3.0, 4.0, 3.0]]", text(M.createArrayNode().add(grid.get("footerRow"))));
	}

	@Test
	public void pieAndLineChartRows() throws Exception {
		// Pie and line views are arrays of [label, value]. The line groups created dates into
		// months through the yyyy-MM pattern.
		assertEquals("[[\"Done\",1.0],[\"Open\",3.0]]", run(report("pie", "status", "", "aio_count")).get("viewData").toString());
		assertEquals("[[\"2025-01\",1.0],[\"2025-02\",2.0],[\"2025-03\",1.0]]",
				run(report("line", "created{pattern:'yyyy-MM'}", "", "aio_count")).get("viewData").toString());
	}

	@Test
	public void barWithColumnFieldGivesChartDataPerDataField() throws Exception {
		// chartData holds one series per data field: counts first, then story-point sums by issue
		// type and priority, with - where a type has no issue of that priority. A Task with empty
		// points sums to 0.0 even though it counts 1.0.
		JsonNode out = run(report("bar", "issuetype", "priority", "aio_count|customfield_10016")).get("viewData");
		assertEquals(2, out.get("dataFields").size());
		assertEquals("[[[\"Bug\",1.0,1.0],[\"Story\",1.0,\"-\"],[\"Task\",1.0,\"-\"]],[[\"Bug\",5.0,3.0],[\"Story\",8.0,\"-\"],[\"Task\",0.0,\"-\"]]]",
				out.get("chartData").toString());
	}

	@Test
	public void timesheetSumsWorklogHoursPerUserAndDayOfTheDateRange() throws Exception {
		// With one data field the grid has the row heading, seven day columns and a total. Ann's
		// hours add up as 2.0 + 0.5 = 2.5.
		ObjectNode r = report("timesheet", "worklog_author.displayName", "worklog_started", "worklog_timeSpentSeconds");
		r.put("dateRange", "last_n_days");
		r.put("days", 7);
		JsonNode grid = run(r).get("viewData");
		List<List<String>> rows = cells(grid.get("dataRows"));
		assertEquals("[Ann, -, -, -, -, -, 2.0, 0.5, 2.5]", rows.get(0).toString());
		assertEquals("[Bob, -, -, -, -, -, 1.0, -, 1.0]", rows.get(1).toString());
		assertEquals("[Total, -, -, -, -, -, 3.0, 0.5, 3.5]", cells(M.createArrayNode().add(grid.get("footerRow"))).get(0).toString());

		// with two data fields, each day's cells take that day's weekend style
		r = report("timesheet", "worklog_author.displayName", "worklog_started", "worklog_timeSpentSeconds|worklog_timeSpentSeconds");
		r.put("dateRange", "last_n_days");
		r.put("days", 7);
		grid = run(r).get("viewData");
		// The last header row has a first cell for the row field, then one cell per data column.
		// Seven days times two fields gives the 14 pairs checked.
		JsonNode days = grid.get("headerRows").get(grid.get("headerRows").size() - 1).get("headerCells");
		JsonNode ann = grid.get("dataRows").get(0);
		for (int i = 0; i < 14; i++) {
			assertEquals(days.get(i + 1).get("s").asText().contains("weekend"), ann.get(i + 1).get("s").asText().contains("weekend"));
		}
	}

	@Test
	public void trendJqlsForEachInterval() throws Exception {
		// trendJqls needs no schema or issues, only the trend field, its values, the interval and
		// the date range.
		ObjectNode r = M.createObjectNode();
		r.put("trendField", "created_resolved");
		r.set("trendValues", M.readTree("['Created','Resolved']"));
		r.put("startDate", "2023-12-30T00:00:00.000Z");
		r.put("endDate", "2025-01-02T23:59:59.999Z");
		// the second interval's query for the second trend value, and its interval label
		String[][] expect = { { "daily", "740", "(Resolved>='2023-12-31' and Resolved<'2024-01-01')", "001:Dec-31" },
				{ "weekly", "108", "(Resolved>='2024-01-01' and Resolved<'2024-01-08')", "001:Jan-01 to Jan-07" },
				{ "monthly", "28", "(Resolved>='2024-01-01' and Resolved<'2024-02-01')", "001:Jan-01 to Jan-31" },
				{ "yearly", "6", "(Resolved>='2024-01-01' and Resolved<'2025-01-01')", "001:Jan-01-2024 to Dec-31-2024" } };
		for (String[] e : expect) {
			r.put("trendInterval", e[0]);
			JsonNode jqls = results(ajax("trendJqls", r));
			// The range from 2023-12-30 to 2025-01-02 spans 370 days, and each interval gives one
			// query per trend value, so daily yields 740. Weekly gives 54 × 2 = 108, monthly 14 ×
			// 2 = 28 and yearly 3 × 2 = 6. Within each interval the entries alternate by value, so
			// index 3 is the second interval's Resolved entry: [jql, fields carrying aio_event and
			// aio_interval].
			assertEquals(e[0], Integer.parseInt(e[1]), jqls.size());
			assertEquals(e[0], e[2] + " Resolved " + e[3], jqls.get(3).get(0).asText() + " " + jqls.at("/3/1/aio_event").asText() + " "
					+ jqls.at("/3/1/aio_interval").asText());
		}
	}

	@Test
	public void trendCountsCreatedAndResolvedPerMonth() throws Exception {
		ObjectNode r = report("trend", "aio_interval", "aio_event", "aio_total");
		r.put("trendField", "created_resolved");
		r.set("trendValues", M.readTree("['Created','Resolved']"));
		r.put("trendInterval", "monthly");
		r.put("startDate", "2025-01-01T00:00:00.000Z");
		r.put("endDate", "2025-03-31T23:59:59.999Z");
		ArrayNode issues = r.putArray("issues");
		int[] counts = { 1, 0, 2, 0, 1, 1 }; // what the tracker answers to each query
		int i = 0;
		// Each query's field object, plus an aio_total, stands for one returned issue. Three
		// months times two values gives six queries, matching the six counts.
		for (JsonNode jql : results(ajax("trendJqls", r))) {
			issues.addObject().set("fields", ((ObjectNode) jql.get(1).deepCopy()).put("aio_total", counts[i++]));
		}
		JsonNode out = run(r).get("viewData");
		// Counts pair up per month as Created then Resolved: January 1 and 0, February 2 and 0,
		// March 1 and 1.
		assertEquals("[[[\"Jan-01 to Jan-31\",1.0,0.0],[\"Feb-01 to Feb-28\",2.0,0.0],[\"Mar-01 to Mar-31\",1.0,1.0]]]", out.get("chartData").toString());
	}

	@Test
	public void filterRulesOfEachOperator() throws Exception {
		// Each case lists the field, operator, value and expected keys. The duedate values depend
		// on the data's offsets from today. between takes a two-element range with slashes, for
		// example from five days ago to today.
		Object[][] cases = { { "summary", "equal", "Docs typo", "[P-4]" }, { "summary", "not_equal", "Docs typo", "[P-1, P-2, P-3]" },
				{ "summary", "in", "Docs typo,Add export", "[P-3, P-4]" }, { "summary", "not_in", "Docs typo,Add export", "[P-1, P-2]" },
				{ "summary", "contains", "SAVE", "[P-2]" }, { "summary", "not_contains", "save", "[P-1, P-3, P-4]" },
				{ "customfield_10016", "less", "5", "[P-2]" }, { "customfield_10016", "less_or_equal", "5", "[P-1, P-2]" },
				{ "customfield_10016", "greater", "5", "[P-3]" }, { "customfield_10016", "greater_or_equal", "5", "[P-1, P-3]" },
				{ "duedate", "is_empty", null, "[P-3, P-4]" }, { "duedate", "is_not_empty", null, "[P-1, P-2]" },
				{ "duedate", "between", new String[] { day(-5).replace('-', '/'), day(0).replace('-', '/') }, "[P-2]" },
				{ "duedate", "last_n", "7", "[P-2]" }, { "duedate", "next_n", "7", "[P-1]" } };
		for (Object[] c : cases) {
			// A fresh report for every case, since rule changes the report it is given and a rule
			// would otherwise carry over.
			JsonNode grid = run(rule(report("list", "issuekey|summary|customfield_10016|duedate", "", ""), (String) c[0], (String) c[1], c[2])).get("viewData");
			List<String> keys = new ArrayList<String>();
			for (List<String> row : cells(grid.get("dataRows"))) {
				keys.add(row.get(0));
			}
			assertEquals(c[0] + " " + c[1], c[3], keys.toString());
		}
	}

	@Test
	public void aggregateFilterKeepsGroupsWithCountAboveOne() throws Exception {
		// A rule on the aggregate aio_count filters groups after counting: Done has 1 and is
		// dropped, while Open has 3.
		assertEquals("[[\"Open\",3.0]]", run(rule(report("pie", "status", "", "aio_count"), "aio_count", "greater", "1")).get("viewData").toString());
	}

	@Test
	public void percentOfAFilteredReportLeavesNoMartTables() throws Exception {
		// With Done excluded, Open holds every remaining issue, so its percent is 100.0.
		assertEquals("[[\"Open\",100.0]]", run(rule(report("pie", "status{groupBy:true}", "", "aio_count{percent:true}"), "status", "not_equal", "Done")).get("viewData").toString());
		// IFEXISTS=TRUE opens the in-memory H2 database only if it already exists in this JVM,
		// where the web app runs. Any table name containing _PC fails the test.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:aio-db;IFEXISTS=TRUE", "", "");
				ResultSet tables = c.createStatement().executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
			while (tables.next()) {
				assertFalse(tables.getString(1), tables.getString(1).contains("_PC"));
			}
		}
	}

	@Test
	public void worklogAndHistoryAggregatesInOneReport() throws Exception {
		JsonNode grid = run(report("list", "issuekey|worklog_timeSpentSeconds|changelog_status_time_days", "", "")).get("viewData");
		// Worklog hours and status-time days come from different sources in one list; issues with
		// neither give null.
		assertEquals("[[P-1, 3.0, 2.0], [P-2, 1.5, 1.0], [P-3, null, null], [P-4, null, null]]", text(grid.get("dataRows")));
	}

	@Test
	public void exportOfAComputedResultIsASpreadsheet() throws Exception {
		JsonNode out = run(report("matrix", "status", "priority", "aio_count"));
		Map<String, String> form = new HashMap<String, String>();
		// The export takes back the computed dto and viewData as form fields.
		form.put("dto", out.get("dto").toString());
		form.put("data", out.get("viewData").toString());
		TestHttp.Result r = CloudTestSupport.post("/aio/ajax/export", USER, form);
		assertEquals(200, r.status);
		// The body begins with PK, the zip header that a spreadsheet package starts with.
		assertEquals("PK", new String(r.bytes, 0, 2, "ISO-8859-1"));
	}

	@Test
	public void badFilterConditionAnswersTheErrorWith500() throws Exception {
		ObjectNode r = rule(report("list", "issuekey|summary", "", ""), "summary", "equal", "x");
		ObjectNode summary = (ObjectNode) r.get("row").get(1);
		// Replacing the group condition AND with XOR gives the engine a condition it cannot
		// handle.
		summary.put("filterValue", summary.get("filterValue").asText().replace("AND", "XOR"));
		// queryFields still answers 200 here, since results checks the status, so the failure
		// comes from processIssues.
		r.set("queryFields", results(ajax("queryFields", r)).get("queryFields"));
		TestHttp.Result res = ajax("processIssues", r);
		assertEquals(500, res.status);
		// The reply carries a generic message, not the engine's error text.
		assertEquals("The application has encountered an unknown error. Please try again later.", res.body());
	}
}
