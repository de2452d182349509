/*
 * Exercises the cloud web app's BI connector and REST API over HTTP after real OAuth
 * authorization, with helpers that unwrap JSON responses and scrape values out of pages.
 * biConnector links a user, sets an access code and then drives the public connector actions with
 * the link taken from the connector page. restApiAndMigrationExport saves three reports and checks
 * each export format, the error messages and the migration listing. Each test authorizes its own
 * user, so neither depends on the other running first.
 */
package com.pelroza.reports.servlet;

import static com.pelroza.reports.CloudTestSupport.ajax;
import static com.pelroza.reports.CloudTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelroza.reports.CloudTestSupport;
import com.pelroza.reports.TestHttp;
import com.pelroza.reports.helper.JsonUtils;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** BI connector, REST API and the cloud side of the cloud-to-server move, through the web app. */
public class BiCloudTest {
	static final String USER = "bi-user";
	static final String REST = CloudTestSupport.BASE + "/aio/rest/";

	@BeforeClass
	public static void start() throws Exception {
		CloudTestSupport.start();
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// The failure message includes the regex and the full text; on success the first capture
		// group is returned.
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	static TestHttp.Result connector(String action, String link, String data) throws Exception {
		// Public connector calls carry no user, only the link query parameter, and the payload is
		// wrapped as {"data": ...}.
		return TestHttp.call("POST", CloudTestSupport.BASE + "/aio/public/ajax/" + action + "?link=" + link, "application/json",
				"{\"data\":" + data + "}", null);
	}

	/**
	 * Unwraps the "results" member of a response after requiring status 200.
	 */
	static JsonNode results(TestHttp.Result r) throws Exception {
		assertEquals(r.body(), 200, r.status);
		return JsonUtils.stringToJsonNode(r.body()).get("results");
	}

	static JsonNode json(TestHttp.Result r) throws Exception {
		assertEquals(r.body(), 200, r.status);
		return JsonUtils.stringToJsonNode(r.body());
	}

	/** A report saved through the designer's save action; returns its id. */
	static int save(String user, String type, String name, String rest) throws Exception {
		// Every saved report filters on project AL by JQL; rest supplies the remaining JSON
		// members without a leading comma.
		String def = "{\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"filterType\":\"jql\",\"filterValue\":\"project = AL\"," + rest + "}";
		return results(ajax("save", user, def)).get("aioReportId").asInt();
	}

	@Test
	public void biConnector() throws Exception {
		String first = get("/aio/view/tableau", USER).body();
		// Before authorization the page shows either the consumer key field or an authorize link.
		assertTrue(first, first.contains("id=\"consumerKey\"") || first.contains("id=\"authorizeUrl\""));
		CloudTestSupport.authorizeOAuth(USER);
		String url = find("id=\"connectorUrl\" href=\"([^\"]+)\"", get("/aio/view/tableau", USER).body());
		assertTrue(url, url.startsWith(CloudTestSupport.BASE + "/aio/public/tableauconnect?link="));
		// The link value is everything after "link=" in the connector URL, and it identifies the
		// user to the public actions.
		String link = url.substring(url.indexOf("link=") + 5);
		TestHttp.Result page = TestHttp.get(url);
		assertEquals(200, page.status);
		// The connector page names the linked user in parentheses.
		assertTrue(page.body(), page.body().contains("(" + USER + ")"));

		// Sets the access code that validateJql must then receive along with the link.
		results(ajax("tableauAccessCode", USER, "\"c0de\""));
		// validateJql answers with the number of issues the query matches, 2 for project BT.
		assertEquals(2, results(connector("validateJql", link, "{\"jql\":\"project = BT\",\"tableauAccessCode\":\"c0de\"}")).asInt());
		// A wrong access code and a missing one both fail with the same message.
		for (String code : new String[] { ",\"tableauAccessCode\":\"wrong\"", "" }) {
			TestHttp.Result bad = connector("validateJql", link, "{\"jql\":\"project = BT\"" + code + "}");
			assertEquals(500, bad.status);
			assertTrue(bad.body(), bad.body().contains("unable to validate this Web Data Connector URL with the given Access Code"));
		}
		// the tracker's 400 {"errorMessages": [...]} becomes InvalidJQLException with its first message
		TestHttp.Result bad = connector("validateJql", link, "{\"jql\":\"project = = BT\",\"tableauAccessCode\":\"c0de\"}");
		assertEquals(500, bad.status);
		assertTrue(bad.body(), bad.body().startsWith("Error in the JQL Query"));

		JsonNode schema = results(connector("tableau_schema", link, "{}"));
		Map<String, String> col = new java.util.HashMap<String, String>();
		for (JsonNode f : schema) {
			// Maps each field id to the column name the connector uses as the key in result rows.
			col.put(f.get("id").asText(), f.get("columnName").asText());
		}
		// Shared request prefix; each call appends its selected field ids and the closing brace.
		String body = "{\"jql\":\"project = AL\",\"start\":0,\"schema\":" + schema + ",\"selectedFieldIds\":";
		JsonNode issues = results(connector("tableau_issues", link, body + "[\"issuekey\",\"status\"]}"));
		// fetched is the index where the next page would start, so from 0 it shows all four AL
		// issues were read.
		assertEquals(4, issues.get("fetched").asInt());
		// Row 1 is the second issue; its key and status are read through the column names from the
		// schema.
		assertEquals("AL-2 Done", issues.at("/results/1/" + col.get("issuekey")).asText() + " " + issues.at("/results/1/" + col.get("status")).asText());
		JsonNode worklogs = results(connector("tableau_issue_worklogs", link, body + "[\"worklog_author.displayName\",\"worklog_timeSpentSeconds\"]}"));
		assertEquals("AL-2 Bob Baker 8.0", worklogs.at("/results/1/" + col.get("issuekey")).asText() + " "
				+ worklogs.at("/results/1/" + col.get("worklog_author.displayName")).asText() + " " + worklogs.at("/results/1/" + col.get("worklog_timeSpentSeconds")).asText());
		// the second page starts at the third issue, and fetched tells where the next one starts
		JsonNode history = results(connector("tableau_issue_history", link,
				body.replace("\"start\":0", "\"start\":2") + "[\"changelog_field_name\",\"changelog_field_current_value\"]}"));
		assertEquals(4, history.get("fetched").asInt());
		// Starting at index 2 covers the last two issues, which between them give five changelog
		// rows.
		assertEquals(5, history.get("results").size());
		// The first row belongs to AL-3, the issue at index 2.
		assertEquals("AL-3 priority High", history.at("/results/0/" + col.get("issuekey")).asText() + " "
				+ history.at("/results/0/" + col.get("changelog_field_name")).asText() + " " + history.at("/results/0/" + col.get("changelog_field_current_value")).asText());
	}

	@Test
	public void restApiAndMigrationExport() throws Exception {
		String user = "rest-user";
		CloudTestSupport.authorizeOAuth(user);
		String token = find("id=\"respApiToken\">([^<]+)<", get("/aio/view/rest", user).body());
		// Three reports: a plain list, a bar with a column field and two data fields, and a
		// monthly created-versus-resolved trend over a custom two-month range.
		int list = save(user, "list", "List", "\"row\":[{\"id\":\"issuekey\"},{\"id\":\"status\"}],\"column\":[],\"data\":[]");
		int bar = save(user, "bar", "Bar", "\"row\":[{\"id\":\"issuetype\"}],\"column\":[{\"id\":\"status\"}],\"data\":[{\"id\":\"aio_count\"},{\"id\":\"customfield_10013\"}]");
		int trend = save(user, "trend", "Trend", "\"row\":[{\"id\":\"aio_interval\"}],\"column\":[{\"id\":\"aio_event\"}],\"data\":[{\"id\":\"aio_total\"}],"
				+ "\"trendField\":\"created_resolved\",\"trendValues\":[\"Created\",\"Resolved\"],\"trendInterval\":\"monthly\",\"dateRange\":\"custom\","
				+ "\"startDate\":\"2024-02-01T00:00:00.000Z\",\"endDate\":\"2024-03-31T23:59:59.999Z\"");

		JsonNode mine = json(TestHttp.get(REST + "myReports?token=" + token)).get("myReports");
		assertEquals(3, mine.size());
		Map<String, String> bearer = Collections.singletonMap("Authorization", "Bearer " + token);
		// The token works either as a query parameter or as a bearer Authorization header, with
		// identical output.
		assertEquals(mine.toString(), json(TestHttp.call("GET", REST + "myReports", null, null, bearer)).get("myReports").toString());
		// Each listing entry carries a ready export URL that has no token in it.
		assertTrue(mine.toString(), mine.toString().contains(REST + "report/export?ID=" + list + "&format=excel"));

		String export = REST + "report/export?token=" + token + "&ID=";
		TestHttp.Result xlsx = TestHttp.get(export + list + "&format=excel");
		// An xlsx file is a zip archive, so it starts with "PK".
		assertEquals("PK", new String(xlsx.bytes, 0, 2));
		// without a format the export is the spreadsheet alone
		assertEquals(xlsx.bytes.length, TestHttp.get(export + list).bytes.length);
		assertEquals("%PDF", new String(TestHttp.get(export + list + "&format=pdf").bytes, 0, 4));
		JsonNode rows = json(TestHttp.get(export + list + "&format=json"));
		// C0 holds the key as an HTML link; the greedy regex drops everything up to the last
		// ">AL", leaving "AL-1</a>".
		assertEquals("AL-1</a> In Progress", rows.at("/data/0/C0").asText().replaceAll(".*>AL", "AL") + " " + rows.at("/data/0/C1").asText());
		assertTrue(TestHttp.get(export + list + "&format=html").body().contains("AL-1</a></td><td>In Progress</td></tr>"));
		// a chart with a column field (a column per data field and status) and a trend chart go through the JSON conversion
		JsonNode chart = json(TestHttp.get(export + bar + "&format=json"));
		// Columns are the row field, then one per data field and status: with three statuses, C1
		// to C3 are Count and C4 to C6 Story Points, so C6 is Story Points for To Do.
		assertEquals("Issue Type, Count: Done, Story Points: To Do", chart.at("/columnNames/C0").asText() + ", " + chart.at("/columnNames/C1").asText() + ", "
				+ chart.at("/columnNames/C6").asText());
		// Missing combinations read "-" and numbers come out as doubles.
		assertEquals("{\"C0\":\"Bug\",\"C1\":\"-\",\"C2\":\"-\",\"C3\":1.0,\"C4\":\"-\",\"C5\":\"-\",\"C6\":2.0}", chart.at("/data/0").toString());
		assertTrue(TestHttp.get(export + bar + "&format=html").body().contains("<tr><td>Story</td><td>1.0</td><td>-</td><td>-</td><td>5.0</td><td>-</td><td>-</td></tr>"));
		// Row 1 is the second monthly interval, with its created and resolved totals.
		assertEquals("{\"C0\":\"Mar-01 to Mar-31\",\"C1\":4.0,\"C2\":2.0}", json(TestHttp.get(export + trend + "&format=json")).at("/data/1").toString());
		assertTrue(TestHttp.get(export + trend + "&format=html").body().contains("<th>Interval</th><th>Created</th><th>Resolved</th>"));

		assertEquals("Invalid export format. Allowed values are excel, json and html.",
				json(TestHttp.get(export + list + "&format=csv")).get("message").asText());
		// Omitting ID gives a message of its own.
		assertEquals("Invalid report ID", json(TestHttp.get(REST + "report/export?format=json&token=" + token)).get("message").asText());
		// A truncated token is refused as invalid.
		assertEquals("Invalid token", json(TestHttp.get(REST + "myReports?token=" + token.substring(4))).get("message").asText());

		// migrateReports needs a token; a baseUrl alone is not enough.
		assertEquals("No access token provided", json(TestHttp.get(REST + "migrateReports?baseUrl=" + CloudTestSupport.trackerBaseUrl())).get("message").asText());
		// The migration listing returns the three saved reports with their definitions and owner.
		JsonNode reports = json(TestHttp.get(REST + "migrateReports?token=" + token)).get("tenantReports");
		assertEquals(3, reports.size());
		// Index 2 is the trend report, the third one saved, carrying its trend field and the
		// owner's user key.
		assertEquals("Trend created_resolved rest-user", reports.at("/2/name").asText() + " " + reports.at("/2/trendField").asText() + " "
				+ reports.at("/2/owner/userKey").asText());
	}
}
