package com.pelroza.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Each sample report of canned-reports.json, as the sample page lists it: copied by a user and run through the REST
 * export (OfflineReportService: schema, JQL and issues from the tracker stand-in), giving its grid.
 */
public class CannedReportsTest {
	static final String USER = "canned-user";

	@Test
	public void everyCannedReportGivesItsGrid() throws Exception {
		CloudTestSupport.start();
		CloudTestSupport.authorizeOAuth(USER);
		Matcher m = Pattern.compile("id=\"canned-(\\d+)\"").matcher(CloudTestSupport.get("/aio/view/sample", USER).body());
		int canned = 0;
		while (m.find()) {
			assertEquals(200, CloudTestSupport.ajax("copy", USER, m.group(1)).status);
			canned++;
		}
		Matcher t = Pattern.compile("id=\"respApiToken\">([^<]+)<").matcher(CloudTestSupport.get("/aio/view/rest", USER).body());
		assertTrue(t.find());
		ObjectMapper mapper = new ObjectMapper();
		JsonNode reports = mapper.readTree(TestHttp.get(CloudTestSupport.BASE + "/aio/rest/myReports?token=" + t.group(1)).body()).get("myReports");
		assertTrue(canned > 0);
		assertEquals(canned, reports.size());
		for (JsonNode r : reports) {
			String out = TestHttp.get(r.get("jsonExportUrl").asText() + "&token=" + t.group(1)).body();
			JsonNode grid = mapper.readTree(out);
			assertTrue(r.get("name") + ": " + out, grid.has("columnNames") && grid.get("data").isArray());
			// a copy is the user's own report, which the user may delete
			assertEquals(200, CloudTestSupport.ajax("delete", USER, r.get("ID").asText()).status);
		}
		assertEquals(0, mapper.readTree(TestHttp.get(CloudTestSupport.BASE + "/aio/rest/myReports?token=" + t.group(1)).body()).get("myReports").size());
	}
}
