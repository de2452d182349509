/*
 * Drives hosted mode end to end through the example host that HostedTestSupport.start() brings up
 * once, with servlet paths under /plugins/servlet and requests made as a named host user. results
 * and assertPage mirror the cloud tests' helpers, and reports finds stored AioReport rows by name.
 * The tests cover views and the user row filled from the host's profile, the web-sudo step for the
 * access-groups page, report, team and settings actions, the create-report item following saved
 * groups, the upgrade of legacy Active Objects rows, importing a cloud export, and the batch job
 * registered with the host's scheduler.
 */
package com.pelroza.reports.servlet;

import static com.pelroza.reports.HostedTestSupport.ajax;
import static com.pelroza.reports.HostedTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.RunMode;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.pelroza.reports.HostedTestSupport;
import com.pelroza.reports.TestHttp;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.persistence.AioMetrics;
import com.pelroza.reports.persistence.AioReport;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.persistence.legacy.hosted.Report;
import com.pelroza.reports.persistence.legacy.hosted.SharedReport;
import com.pelroza.reports.persistence.legacy.hosted.User;
import com.pelroza.reports.model.ReportType;
import com.pelroza.reports.service.SchedulerService;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.HostActiveObjects;

/** Hosted mode through the example host as atlassian-plugin.xml joins the add-on. */
public class HostedPluginTest {
	/**
	 * Prefix of every view path as the host mounts the servlet.
	 */
	static final String VIEW = "/plugins/servlet/aio/view/";

	@BeforeClass
	public static void start() throws Exception {
		HostedTestSupport.start();
	}

	static JsonNode results(TestHttp.Result r) throws Exception {
		assertEquals(r.body(), 200, r.status);
		return JsonUtils.stringToJsonNode(r.body()).get("results");
	}

	static void assertPage(TestHttp.Result r, String what) {
		assertEquals(what, 200, r.status);
		assertFalse(what + ": " + r.body(), r.body().contains("<title>Error</title>"));
	}

	static AioReport[] reports(String name) throws Exception {
		// Matches on name alone, so each test gives its reports names no other test uses.
		return PersistenceService.getInstance().find(AioReport.class, "name = ?", name);
	}

	@Test
	public void viewsOpenAndUserComesFromHostProfile() throws Exception {
		// Without a user the saved view asks for login.
		assertTrue(get(VIEW + "saved", null).body().contains("Please login to JIRA"));
		for (String view : "saved dashboard-hosted sample teams admin_preferences my_preferences designer".split(" ")) {
			assertPage(get(VIEW + view, "alice"), view);
		}
		// Opening views as alice fills her user row from the host's profile: name, email and time
		// zone.
		AioUser alice = new UserPersistenceService().findByUserkey("alice");
		assertEquals("Alice Able", alice.getDisplayName());
		assertEquals("alice@localhost", alice.getEmailAddress());
		assertEquals("America/New_York", alice.getTimeZone());
		// the OAuth dance against the tracker paths the host serves: the /oauth callback view and the REST page's token
		HostedTestSupport.authorizeOAuth("alice");
	}

	@Test
	public void adminAccessGroupsAsksForWebSudo() throws Exception {
		// Without web sudo the access-groups page redirects to /websudo with the page as dest;
		// posting the admin's password redirects back to dest, and the page then opens.
		TestHttp.Result r = get(VIEW + "admin_access_groups", "admin");
		assertEquals(302, r.status);
		assertTrue(r.location, r.location.contains("/websudo?dest="));
		TestHttp.Result confirmed = HostedTestSupport.post("/websudo", "admin", ImmutableMap.of("password", "admin", "dest", VIEW + "admin_access_groups"));
		// Location is absolute, so BASE is stripped before comparing with the view path.
		assertEquals(VIEW + "admin_access_groups", confirmed.location.replace(HostedTestSupport.BASE, ""));
		assertPage(get(VIEW + "admin_access_groups", "admin"), "admin_access_groups");
	}

	@Test
	public void reportActions() throws Exception {
		String def = "{\"type\":\"list\",\"name\":\"H1\",\"filterType\":\"jql\",\"filterValue\":\"order by key\",\"row\":[{\"id\":\"issuekey\"}],\"column\":[],\"data\":[]}";
		int id = results(ajax("save", "alice", def)).get("aioReportId").asInt();
		String ref = "{\"aioReportId\":" + id + "}";
		assertEquals("H1", results(ajax("open", "alice", ref)).get("name").asText());
		results(ajax("copy", "alice", "" + id));
		assertTrue(get(VIEW + "saved", "alice").body().contains("H1 (1)"));

		get(VIEW + "saved", "bob");
		// bob opens a view first so that, as alice's row shows, he has a user row before he is
		// named in the share.
		results(ajax("share", "alice", "{\"aioReportId\":" + id + ",\"shareUsers\":[{\"userkey\":\"bob\",\"username\":\"bob\",\"name\":\"Bob Baker\",\"emailAddress\":\"bob@localhost\"}]}"));
		assertEquals("bob", results(ajax("shareUsers?aioReportId=" + id, "alice", "null")).get(0).get("userkey").asText());
		assertEquals("H1", results(ajax("open", "bob", ref)).get("name").asText());

		// Publish and its unsigned public endpoint behave as in cloud mode, under
		// /plugins/servlet.
		String link = results(ajax("publish", "alice", "{\"aioReportId\":" + id + ",\"data\":{\"rows\":[[\"A-1\"]]}}")).get("publishedLink").asText();
		String published = HostedTestSupport.BASE + "/plugins/servlet/aio/public/ajax/published?link=" + link;
		assertEquals("A-1", results(TestHttp.call("POST", published, "application/json", "", null)).get("publishedResults").get("rows").get(0).get(0).asText());
		results(ajax("unpublish", "alice", "" + id));
		assertEquals(500, TestHttp.call("POST", published, "application/json", "", null).status);

		results(ajax("delete", "alice", "" + id));
		assertEquals(500, ajax("open", "alice", ref).status);
	}

	@Test
	public void teamAndSettingsActions() throws Exception {
		// Members go as a JSON string inside the JSON; myTeams keys its reply by team id, and with
		// one team its first field is that id.
		results(ajax("saveTeam", "alice", "{\"team\":{\"name\":\"HT\",\"members\":\"[{\\\"userkey\\\":\\\"bob\\\",\\\"username\\\":\\\"bob\\\",\\\"name\\\":\\\"Bob\\\"}]\"}}"));
		JsonNode teams = results(ajax("myTeams", "alice", "null"));
		String teamId = teams.fieldNames().next();
		results(ajax("shareTeam", "alice", "{\"ID\":\"" + teamId + "\",\"users\":[{\"userkey\":\"admin\",\"username\":\"admin\",\"name\":\"Ada\"}]}"));
		assertEquals("admin", results(ajax("shareTeamUsers?aioTeamId=" + teamId, "alice", "null")).get(0).get("userkey").asText());
		assertTrue(get(VIEW + "teams", "admin").body().contains("HT"));
		results(ajax("deleteTeam", "alice", teamId));
		assertEquals(0, results(ajax("myTeams", "alice", "null")).size());

		// Admin preferences, personal email settings, the Tableau access code and a later login
		// each store what they are sent, read back from a page or the user row.
		results(ajax("saveAddOnPreferences", "admin", "{\"preferences\":[{\"key\":\"businessHoursPerDay\",\"val\":\"7.5\"}]}"));
		assertTrue(get(VIEW + "admin_preferences", "admin").body().contains("<td>7.5</td>"));
		results(ajax("saveMyPreferences", "admin", "{\"dailySummary\":false,\"customEmailTemplate\":true,\"emailSubject\":\"Weekly\",\"emailBody\":\"Hi\"}"));
		assertTrue(get(VIEW + "my_preferences", "admin").body().contains("Subject: Weekly"));
		results(ajax("tableauAccessCode", "admin", "\"code-h\""));
		assertEquals("code-h", new UserPersistenceService().findByUserkey("admin").getTableauAccessCode());
		assertFalse(results(ajax("checkSession", "admin", "null")).asBoolean());
		results(ajax("login", "admin", "{\"displayName\":\"Ada A\",\"name\":\"admin\",\"emailAddress\":\"ada@localhost\",\"timeZone\":\"UTC\"}"));
		assertEquals("ada@localhost", new UserPersistenceService().findByUserkey("admin").getEmailAddress());

		// no request metrics in hosted mode
		TestHttp.Result metered = TestHttp.call("POST", HostedTestSupport.BASE + "/plugins/servlet/aio/ajax/myTeams", "application/json",
				"{\"data\":null,\"metrics\":{\"st\":\"1000\",\"et\":\"1800\",\"pt\":\"300\",\"sz\":\"2\",\"path\":\"/x\"}}", HostedTestSupport.auth("admin"));
		// Neither the echoed metrics nor the AioMetrics table hold anything.
		assertEquals(0, JsonUtils.stringToJsonNode(metered.body()).get("metrics").size());
		assertEquals(0, PersistenceService.getInstance().find(AioMetrics.class).length);
	}

	@Test
	public void createReportItemFollowsSavedGroups() throws Exception {
		get(VIEW + "saved", "admin");
		// With no create group saved yet, bob gets the create-report item on the host's root page.
		assertTrue(get("/", "bob").body().contains("id=\"createReport\""));
		// Once create is limited to report-creators, alice keeps the item and bob loses it but
		// keeps the reports item, so the host's groups must hold alice and not bob.
		results(ajax("savePermissions", "admin", "{\"aio_access_create\":[\"report-creators\"]}"));
		assertEquals("report-creators", results(ajax("getPermissions", "admin", "null")).get("aio_access_create").get(0).asText());
		assertTrue(get("/", "alice").body().contains("id=\"createReport\""));
		String bobs = get("/", "bob").body();
		assertFalse(bobs.contains("id=\"createReport\""));
		assertTrue(bobs.contains("id=\"reports\""));
	}

	@Test
	public void upgradeCopiesLegacyRows() throws Exception {
		// A first upgrade with no legacy rows copies no report.
		HostedTestSupport.host.upgrade();
		assertEquals(0, reports("Legacy L").length);

		// Writes legacy users admin and bob, a list report owned by admin, and a share of it to
		// bob through the host's Active Objects.
		HostActiveObjects ao = HostedTestSupport.host.getActiveObjects();
		User owner = ao.create(User.class);
		owner.setUserkey("admin");
		owner.save();
		User reader = ao.create(User.class);
		reader.setUserkey("bob");
		reader.save();
		Report legacy = ao.create(Report.class);
		legacy.setName("Legacy L");
		legacy.setType(ReportType.list);
		legacy.setUserkey("admin");
		legacy.setFilterType("jql");
		legacy.setJql("project = A");
		legacy.setRow("issuekey");
		legacy.setColumn("status");
		legacy.setData("timespent_SUM");
		legacy.save();
		SharedReport share = ao.create(SharedReport.class);
		share.setReport(legacy);
		share.setUser(reader);
		share.save();

		// The second upgrade yields one copy, with admin as owner, the legacy JQL as base JQL and
		// the share as one of bob's shared reports.
		HostedTestSupport.host.upgrade();
		AioReport[] copied = reports("Legacy L");
		assertEquals(1, copied.length);
		assertEquals("admin", copied[0].getOwner().getUserkey());
		assertEquals("project = A", copied[0].getBaseJql());
		assertTrue(Arrays.asList(new UserPersistenceService().findByUserkey("bob").getSharedReports()).contains(copied[0]));
	}

	@Test
	public void cloudExportImport() throws Exception {
		// A cloud export: tenantReports holds reports whose row is itself a JSON string and whose
		// owner carries the user's profile fields.
		String tenantReports = "{\"tenantReports\":[{\"type\":\"list\",\"name\":\"From cloud\",\"filterType\":\"jql\",\"filterValue\":\"order by key\","
				+ "\"row\":\"[{\\\"id\\\":\\\"issuekey\\\"}]\",\"owner\":{\"userKey\":\"carol\",\"username\":\"carol\",\"displayName\":\"Carol\","
				+ "\"emailAddress\":\"carol@localhost\",\"timeZone\":\"UTC\"}}]}";
		// Posted as a form field to the migrate view; the imported report's owner carries carol's
		// key and display name from the export.
		TestHttp.Result r = HostedTestSupport.post(VIEW + "migrate", "admin", ImmutableMap.of("tenantReports", tenantReports));
		assertEquals(r.body(), 200, r.status);
		AioReport[] imported = reports("From cloud");
		assertEquals(1, imported.length);
		assertEquals("carol", imported[0].getOwner().getUserkey());
		assertEquals("Carol", imported[0].getOwner().getDisplayName());
	}

	@Test
	public void batchTriggerSchedulesTheBatch() throws Exception {
		// The host scheduler's first job must run SchedulerService by class name every 300000 ms
		// (5 minutes), in RUN_LOCALLY mode rather than the RUN_ONCE_PER_CLUSTER that
		// forJobRunnerKey starts with, and a manual run must succeed.
		JobConfig job = HostedTestSupport.host.getScheduler().getJobs().get(0);
		assertEquals(SchedulerService.class.getName(), job.getJobRunnerKey().toString());
		assertEquals(300000L, job.getSchedule().getIntervalInMillis());
		assertEquals(RunMode.RUN_LOCALLY, job.getRunMode());
		assertTrue(HostedTestSupport.host.getScheduler().runNow(job.getJobRunnerKey()).isSuccess());
	}
}
