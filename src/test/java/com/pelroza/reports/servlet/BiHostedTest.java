/*
 * Tests the hosted deployment. restApi saves a report for a hosted user and fetches its JSON
 * export through the URL that the REST listing gives. cloudExportImportedInHostedMode runs this
 * class's main in a child JVM to produce a cloud migration export, then posts it to the hosted
 * migrate page and checks the imported reports. main and that test communicate only through the
 * child's output, where the export is printed on one line after "tenantReports=".
 */
package com.pelroza.reports.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.pelroza.reports.CloudTestSupport;
import com.pelroza.reports.HostedTestSupport;
import com.pelroza.reports.TestHttp;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.persistence.AioReport;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.UserPersistenceService;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The REST API through the example host, and a cloud export (migrateReports) imported in hosted mode. */
public class BiHostedTest {
	static final String AIO = HostedTestSupport.BASE + "/plugins/servlet/aio/";

	@BeforeClass
	public static void start() throws Exception {
		HostedTestSupport.start();
	}

	static JsonNode json(TestHttp.Result r) throws Exception {
		assertEquals(r.body(), 200, r.status);
		return JsonUtils.stringToJsonNode(r.body());
	}

	@Test
	public void restApi() throws Exception {
		HostedTestSupport.authorizeOAuth("bob");
		String page = HostedTestSupport.get("/plugins/servlet/aio/view/rest", "bob").body();
		// (?s) lets . span line breaks, so the whole page is replaced by the captured token.
		String token = page.replaceAll("(?s).*id=\"respApiToken\">([^<]+)<.*", "$1");
		String def = "{\"type\":\"list\",\"name\":\"Hosted list\",\"filterType\":\"jql\",\"filterValue\":\"project = BT\","
				+ "\"row\":[{\"id\":\"status\"},{\"id\":\"summary\"}],\"column\":[],\"data\":[]}";
		json(HostedTestSupport.ajax("save", "bob", def));
		// The listing's jsonExportUrl is complete except for the token, which is appended below.
		String url = json(TestHttp.get(AIO + "rest/myReports?token=" + token)).at("/myReports/0/jsonExportUrl").asText();
		assertTrue(url, url.startsWith(AIO + "rest/report/export?ID="));
		JsonNode rows = json(TestHttp.get(url + "&token=" + token)).get("data");
		// Project BT gives two rows, and the first row's status column reads Done.
		assertEquals(2, rows.size());
		assertEquals("Done", rows.at("/0/C0").asText());
	}

	/** The cloud side, run in its own JVM (the persistence is one mode per JVM): saves reports and prints migrateReports. */
	public static void main(String[] args) {
		// Any failure is printed and exits with status 1, which the parent test sees through
		// waitFor.
		try {
			CloudTestSupport.start();
			CloudTestSupport.ajax("save", "mover", "{\"type\":\"list\",\"name\":\"Moved list\",\"filterType\":\"jql\",\"filterValue\":\"project = AL\","
					+ "\"row\":[{\"id\":\"issuekey\"}],\"column\":[],\"data\":[]}");
			CloudTestSupport.ajax("save", "mover", "{\"type\":\"bar\",\"name\":\"Moved bar\",\"filterType\":\"jql\",\"filterValue\":\"\","
					+ "\"row\":[{\"id\":\"status\"}],\"column\":[],\"data\":[{\"id\":\"aio_count\"}]}");
			CloudTestSupport.authorizeOAuth("mover");
			String token = CloudTestSupport.get("/aio/view/rest", "mover").body().replaceAll("(?s).*id=\"respApiToken\">([^<]+)<.*", "$1");
			// The listing goes to standard output on one line, prefixed with "tenantReports=" for
			// the parent to extract.
			System.out.println("tenantReports=" + TestHttp.get(CloudTestSupport.BASE + "/aio/rest/migrateReports?token=" + token).body());
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
		// An explicit exit with 0 ends the child JVM and signals success to the parent.
		System.exit(0);
	}

	@Test
	public void cloudExportImportedInHostedMode() throws Exception {
		// The child uses the same java binary and classpath and runs this class's main.
		Process cloud = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), BiHostedTest.class.getName()).redirectErrorStream(true).start();
		// Error output is merged in, so a failing child's stack trace lands in the assertion
		// message; reading the stream to its end before waitFor keeps the child from blocking on a
		// full pipe.
		String out = IOUtils.toString(cloud.getInputStream(), "UTF-8");
		assertEquals(out, 0, cloud.waitFor());
		// Keeps the rest of the line after "tenantReports="; without that marker the whole output
		// remains and the next check fails.
		String tenantReports = out.replaceAll("(?s).*tenantReports=([^\n]*).*", "$1");
		assertTrue(tenantReports, tenantReports.contains("\"Moved bar\""));

		// The hosted admin posts the exported JSON to the migrate page.
		TestHttp.Result r = HostedTestSupport.post("/plugins/servlet/aio/view/migrate", "admin", ImmutableMap.of("tenantReports", tenantReports));
		assertEquals(r.body(), 200, r.status);
		// The imported reports belong to a hosted user with the cloud user key "mover".
		AioUser mover = new UserPersistenceService().findByUserkey("mover");
		AioReport[] reports = mover.getReports();
		// Sorting by name puts the bar report first and the list second.
		Arrays.sort(reports, (a, b) -> a.getName().compareTo(b.getName()));
		assertEquals("Moved bar bar, Moved list list", reports[0].getName() + " " + reports[0].getType() + ", " + reports[1].getName() + " " + reports[1].getType());
		// The list's row definition survives the move as JSON that still names the issuekey field.
		assertTrue(reports[1].getRow(), reports[1].getRow().contains("\"id\":\"issuekey\""));
	}
}
