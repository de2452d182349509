/*
 * Drives the cloud web app end to end over HTTP after CloudTestSupport.start() has brought it up
 * once for the class. A CloudHost, acting as the tracker and installed against the app's
 * atlassian-connect.json, signs each request for the user key a test names. The helpers install
 * such a host, look up its tenant row, unwrap the "results" member of AJAX replies and reject
 * pages that render the error title. The tests cover install and lifecycle callbacks, the trial
 * and licence gate, the views, the report, team and settings actions, request metrics, the Quartz
 * scheduler and redirects from old paths.
 */
package com.pelroza.reports.servlet;

import static com.pelroza.reports.CloudTestSupport.ajax;
import static com.pelroza.reports.CloudTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelroza.reports.CloudTestSupport;
import com.pelroza.reports.TestHttp;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.LifecycleEventType;
import com.pelroza.reports.persistence.AioMetrics;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.service.SchedulerService;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

import standin.tracker.CloudHost;

/** Cloud mode through the web app as web.xml joins it. */
public class CloudAppTest {
	/**
	 * Add-on key that, with a host's client key, finds the tenant row.
	 */
	static final String ADDON = "com.pelroza.reports";

	@BeforeClass
	public static void start() throws Exception {
		CloudTestSupport.start();
	}

	/**
	 * Installs a new host and requires the install to answer 200; the trackerPath suffix gives
	 * each caller its own tracker base URL, which lifecycle checks is stored on the tenant.
	 */
	static CloudHost host(String trackerPath) throws Exception {
		CloudHost host = new CloudHost(CloudTestSupport.BASE + "/atlassian-connect.json", CloudTestSupport.trackerBaseUrl() + trackerPath);
		assertEquals(200, host.install());
		return host;
	}

	static AioTenant tenant(CloudHost host) throws Exception {
		// Called again after each lifecycle event so the assertion reads the stored status, not
		// the earlier object t.
		return new TenantPersistenceService().findByClientKeyAndAddOnKey(host.getClientKey(), ADDON);
	}

	static JsonNode results(TestHttp.Result r) throws Exception {
		// The reply body is the failure message, so a non-200 shows the server's reply; the
		// returned node is an object, array or boolean depending on the action.
		assertEquals(r.body(), 200, r.status);
		return JsonUtils.stringToJsonNode(r.body()).get("results");
	}

	/**
	 * A 200 alone is not enough: the body must also lack the error page's title.
	 */
	static void assertPage(TestHttp.Result r, String what) {
		assertEquals(what, 200, r.status);
		assertFalse(what + ": " + r.body(), r.body().contains("<title>Error</title>"));
	}

	@Test
	public void lifecycle() throws Exception {
		CloudHost host = host("/lifecycle");
		AioTenant t = tenant(host);
		assertEquals(CloudTestSupport.trackerBaseUrl() + "/lifecycle", t.getBaseUrl());
		// A fresh install must grant a trial ending more than 29 days after this check.
		assertTrue(t.getTrialEnd().after(DateUtils.addDays(new Date(), 29)));
		// Each event name upper-cased names a LifecycleEventType constant ("disabled" → DISABLED),
		// and the stored status must follow every callback in this order, ending at UNINSTALLED.
		for (String event : new String[] { "disabled", "enabled", "installed", "uninstalled" }) {
			assertEquals(200, host.lifecycle(event));
			assertEquals(LifecycleEventType.valueOf(event.toUpperCase()), tenant(host).getStatus());
		}
	}

	@Test
	public void licenceAndTrialGate() throws Exception {
		CloudHost host = host("/expired");
		// Inside the trial a signed request opens the saved view and creates a user row for the
		// key.
		assertPage(TestHttp.get(host.signedUrl("GET", "/aio/view/saved", "trial-user")), "trial");
		assertNotNull(new UserPersistenceService().findByUserkeyAndTenant("trial-user", tenant(host)));

		assertTrue(TestHttp.get(host.signedUrl("GET", "/aio/view/saved", null)).body().contains("Please login to JIRA to start using"));

		AioTenant t = tenant(host);
		// Moving the trial end to yesterday and saving it makes the same request fail the licence
		// check.
		t.setTrialEnd(DateUtils.addDays(new Date(), -1));
		new TenantPersistenceService().save(t);
		assertTrue(TestHttp.get(host.signedUrl("GET", "/aio/view/saved", "trial-user")).body().contains("unable to detect an active license"));
	}

	@Test
	public void everyViewOpens() throws Exception {
		for (String view : "designer designer_timesheet saved dashboard dashboard-hosted teams my_preferences admin_preferences admin_access_groups tableau rest".split(" ")) {
			assertPage(get("/aio/view/" + view, "viewer"), view);
		}
		// Captures the report definition the timesheet designer embeds in its dto textarea (the
		// text up to the first '<') and saves it back; the && keeps group(1) from being called
		// when find() fails.
		Matcher dto = Pattern.compile("<textarea id=\"dto\"[^>]*>([^<]+)</textarea>").matcher(get("/aio/view/designer_timesheet", "viewer").body());
		assertTrue(dto.find() && results(ajax("save", "viewer", dto.group(1))).has("aioReportId"));
		// a user's name is shown as text, as it is
		assertTrue(get("/aio/view/designer", "o'b<i>").body().contains("User: o'b&lt;i&gt;. "));
		TestHttp.Result sample = get("/aio/view/sample", "viewer");
		assertPage(sample, "sample");
		assertTrue(sample.body().contains("Time logged by user"));
		// Public pages are fetched unsigned; link=none gives the published and unsubscribe pages a
		// link value, and they must still render.
		for (String view : "aio-reports-help aio-reports-help-dashboard published?link=none unsubscribe?link=none".split(" ")) {
			assertPage(TestHttp.get(CloudTestSupport.BASE + "/aio/public/" + view), view);
		}
		// oauth (the callback) and tableauconnect (the connector page the tableau page links to)
		CloudTestSupport.authorizeOAuth("viewer");
		// The tableau page links to the connector page; that href is fetched unsigned and must
		// name the user.
		Matcher m = Pattern.compile("id=\"connectorUrl\" href=\"([^\"]+)\"").matcher(get("/aio/view/tableau", "viewer").body());
		assertTrue(m.find());
		TestHttp.Result connect = TestHttp.get(m.group(1));
		assertPage(connect, "tableauconnect");
		assertTrue(connect.body().contains("viewer"));
	}

	@Test
	public void reportActions() throws Exception {
		String def = "{\"type\":\"list\",\"name\":\"R1\",\"filterType\":\"jql\",\"filterValue\":\"order by key\",\"row\":[{\"id\":\"issuekey\"}],\"column\":[],\"data\":[]}";
		int id = results(ajax("save", "owner", def)).get("aioReportId").asInt();
		String ref = "{\"aioReportId\":" + id + "}";
		assertEquals("R1", results(ajax("open", "owner", ref)).get("name").asText());

		// copy takes the bare id as its body; the copy is listed with " (1)" after the name.
		results(ajax("copy", "owner", "" + id));
		assertTrue(get("/aio/view/saved", "owner").body().contains("R1 (1)"));

		// After sharing, reader is the first share user and can open the report by id.
		results(ajax("share", "owner", "{\"aioReportId\":" + id
				+ ",\"shareUsers\":[{\"userkey\":\"reader\",\"username\":\"reader\",\"name\":\"Reader\",\"emailAddress\":\"reader@example.com\"}]}"));
		assertEquals("reader", results(ajax("shareUsers?aioReportId=" + id, "owner", "null")).get(0).get("userkey").asText());
		assertEquals("R1", results(ajax("open", "reader", ref)).get("name").asText());

		// Publishing stores the given data snapshot; the public endpoint returns it unsigned for
		// an empty body, so rows[0][0] is "A-1". Once unpublished, the same link answers 500, as
		// does opening the report after delete.
		String link = results(ajax("publish", "owner", "{\"aioReportId\":" + id + ",\"data\":{\"rows\":[[\"A-1\"]]}}")).get("publishedLink").asText();
		String published = CloudTestSupport.BASE + "/aio/public/ajax/published?link=" + link;
		assertEquals("A-1", results(TestHttp.call("POST", published, "application/json", "", null)).get("publishedResults").get("rows").get(0).get(0).asText());
		results(ajax("unpublish", "owner", "" + id));
		assertEquals(500, TestHttp.call("POST", published, "application/json", "", null).status);

		results(ajax("delete", "owner", "" + id));
		assertEquals(500, ajax("open", "owner", ref).status);
	}

	@Test
	public void teamActions() throws Exception {
		// Team members go as a JSON string inside the JSON, hence the double escaping.
		results(ajax("saveTeam", "lead", "{\"team\":{\"name\":\"T1\",\"members\":\"[{\\\"userkey\\\":\\\"member\\\",\\\"username\\\":\\\"member\\\",\\\"name\\\":\\\"Member\\\"}]\"}}"));
		JsonNode teams = results(ajax("myTeams", "lead", "null"));
		// myTeams returns an object keyed by team id; with one team saved, its first field name is
		// that id.
		String teamId = teams.fieldNames().next();
		assertEquals("member", teams.get(teamId).get("members").get(0).get("userkey").asText());

		// shareTeam takes the id as "ID" and the users as "users"; the shared user then sees the
		// team name on the teams page.
		results(ajax("shareTeam", "lead", "{\"ID\":\"" + teamId + "\",\"users\":[{\"userkey\":\"peer\",\"username\":\"peer\",\"name\":\"Peer\"}]}"));
		assertEquals("peer", results(ajax("shareTeamUsers?aioTeamId=" + teamId, "lead", "null")).get(0).get("userkey").asText());
		assertTrue(get("/aio/view/teams", "peer").body().contains("T1"));

		results(ajax("deleteTeam", "lead", teamId));
		// Zero teams left assumes lead owns no team from another test.
		assertEquals(0, results(ajax("myTeams", "lead", "null")).size());
	}

	@Test
	public void settingsActions() throws Exception {
		// login stores the profile fields on the user row under the shared host's tenant.
		results(ajax("login", "admin", "{\"displayName\":\"Admin\",\"name\":\"admin\",\"emailAddress\":\"admin@example.com\",\"timeZone\":\"UTC\"}"));
		AioTenant tenant = tenant(CloudTestSupport.host);
		assertEquals("admin@example.com", new UserPersistenceService().findByUserkeyAndTenant("admin", tenant).getEmailAddress());

		results(ajax("savePermissions", "admin", "{\"aio_access_create\":[\"jira-users\"],\"aio_access_other_time\":[\"leads\"]}"));
		assertEquals("leads", results(ajax("getPermissions", "admin", "null")).get("aio_access_other_time").get(0).asText());

		// Add-on preferences are key/val pairs; the admin page shows the value in a table cell.
		results(ajax("saveAddOnPreferences", "admin", "{\"preferences\":[{\"key\":\"businessHoursPerDay\",\"val\":\"6.5\"}]}"));
		assertTrue(get("/aio/view/admin_preferences", "admin").body().contains("<td>6.5</td>"));

		results(ajax("saveMyPreferences", "admin", "{\"dailySummary\":false,\"customEmailTemplate\":true,\"emailSubject\":\"Weekly\",\"emailBody\":\"Hi\"}"));
		assertTrue(get("/aio/view/my_preferences", "admin").body().contains("Subject: Weekly"));

		results(ajax("tableauAccessCode", "admin", "\"code-1\""));
		assertEquals("code-1", new UserPersistenceService().findByUserkeyAndTenant("admin", tenant).getTableauAccessCode());

		assertFalse(results(ajax("checkSession", "admin", "null")).asBoolean());
	}

	@Test
	public void requestMetricsStored() throws Exception {
		// A signed POST whose body wraps the call's data with a metrics object; the reply echoes
		// the metrics with the path the app served, prefixed with /jr.
		TestHttp.Result r = TestHttp.call("POST", CloudTestSupport.host.signedUrl("POST", "/aio/ajax/myTeams", "metered"), "application/json",
				"{\"data\":null,\"metrics\":{\"st\":\"1000\",\"et\":\"1800\",\"pt\":\"300\",\"sz\":\"2\",\"path\":\"/aio/ajax/myTeams\"}}", null);
		assertEquals("/jr/aio/ajax/myTeams", JsonUtils.stringToJsonNode(r.body()).get("metrics").get("path").asText());
		AioMetrics[] stored = PersistenceService.getInstance().find(AioMetrics.class, "username = ?", "metered");
		assertEquals(1, stored.length);
		// One row is stored for the user; the expected 500 equals 1800 − 1000 − 300 from the et,
		// st and pt values sent.
		assertEquals(500L, stored[0].getTransitTime());
	}

	@Test
	public void schedulerStartsWithTheApp() throws Exception {
		// Quartz hands back the scheduler already registered under this name in the JVM, so this
		// checks the one the app started.
		Scheduler scheduler = new StdSchedulerFactory().getScheduler("ReportsScheduler");
		assertTrue(scheduler.isStarted());
		// The first trigger of job "batch" must be a SimpleTrigger running SchedulerService every
		// 300000 ms, i.e. 5 minutes.
		SimpleTrigger trigger = (SimpleTrigger) scheduler.getTriggersOfJob(JobKey.jobKey("batch")).get(0);
		assertEquals(SchedulerService.class, scheduler.getJobDetail(trigger.getJobKey()).getJobClass());
		assertEquals(300000L, trigger.getRepeatInterval());
	}

	@Test
	public void legacyRedirects() throws Exception {
		// Each old path must answer 302 to its new path under /jr; only the ending of Location is
		// compared, and the jwt query must carry over.
		String[][] cases = { { "/report/start", "/jr/aio/view/designer" }, { "/report/timesheet", "/jr/aio/view/designer_timesheet" },
				{ "/report/canned", "/jr/aio/view/sample" }, { "/report/saved", "/jr/aio/view/saved" }, { "/dashboard/report", "/jr/aio/view/dashboard" },
				{ "/help", "/jr/aio/public/aio-reports-help" }, { "/dashboard", "/jr/aio/public/aio-reports-help-dashboard" } };
		for (String[] c : cases) {
			TestHttp.Result r = TestHttp.get(CloudTestSupport.BASE + c[0] + "?jwt=x");
			assertEquals(c[0], 302, r.status);
			assertTrue(c[0] + " -> " + r.location, r.location.endsWith(c[1] + "?jwt=x"));
		}
	}
}
