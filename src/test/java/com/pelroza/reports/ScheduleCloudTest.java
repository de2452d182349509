/*
 * Drives scheduled report mails end to end in cloud mode. Each test signs a user in through the
 * ajax actions, saves a list report, subscribes recipients and asks for an immediate run, then
 * calls the batch directly and checks what GreenMail received and what the stored schedule holds.
 * The class setup starts the mail server and the app once and pauses the named Quartz scheduler,
 * so mail goes out only when a test runs the batch. Mailboxes are emptied before each test, but
 * nothing here deletes users, reports or the tenant between tests. The static helpers for mail
 * parts, links and schedule lookup are reused by the hosted-mode test.
 */
package com.pelroza.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.icegreen.greenmail.util.GreenMail;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.persistence.AioScheduledReport;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.service.SchedulerService;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.TimeZone;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.impl.SchedulerRepository;

/** Scheduled reports in cloud mode: the ajax actions through the web app, the batch as Quartz runs it, mail through GreenMail. */
public class ScheduleCloudTest {
	/**
	 * One GreenMail server shared by every test in the class; it is started in start and stopped
	 * in stop.
	 */
	static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		smtp = TestMail.start();
		CloudTestSupport.start();
		PersistenceService.createCloudInstance();
		// the batch runs below as Quartz runs it, not on the app's timer
		SchedulerRepository.getInstance().lookup("ReportsScheduler").pauseAll();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@Before
	public void purge() throws Exception {
		// Each test counts received mails from zero, so mail from an earlier test's batch must not
		// be left over.
		smtp.purgeEmailFromAllMailboxes();
	}

	/**
	 * Fails with the response body as the message unless the status is 200, and returns the
	 * "results" node, which is null when the response has none.
	 */
	static JsonNode ajax(String action, String user, Object data) throws Exception {
		TestHttp.Result r = CloudTestSupport.ajax(action, user, JsonUtils.objectToJsonString(data));
		assertEquals(r.body(), 200, r.status);
		return JsonUtils.stringToJsonNode(r.body()).get("results");
	}

	static Map<String, String> user(String key) {
		return ImmutableMap.of("type", "user", "userkey", key, "username", key, "name", key, "emailAddress", key + "@example.test");
	}

	/** Signs in as key with an e-mail address, saves a list report on jql and subscribes recipients to it. */
	static int subscribedReport(String key, String name, String jql, String cron, Object... recipients) throws Exception {
		CloudTestSupport.authorizeOAuth(key);
		ajax("login", key, ImmutableMap.of("name", key, "displayName", key, "emailAddress", key + "@example.test", "timeZone", "UTC"));
		int id = ajax("save", key, JsonUtils.stringToJsonNode("{\"type\":\"list\",\"filterType\":\"jql\",\"row\":[{\"id\":\"issuekey\"},{\"id\":\"summary\"}],"
				+ "\"column\":[],\"data\":[],\"name\":\"" + name + "\",\"filterValue\":\"" + jql + "\"}")).get("aioReportId").asInt();
		Object[] users = new Object[recipients.length];
		// Plain strings become user entries, and anything else, such as a team entry map, is
		// passed through as given.
		for (int i = 0; i < users.length; i++)
			users[i] = recipients[i] instanceof String ? user((String) recipients[i]) : recipients[i];
		ajax("subscribe", key, ImmutableMap.builder().put("aioReportId", id).put("cronExpression", cron)
				.put("readableSchedule", "Daily at 6").put("publish", true).put("subscriptionForm", ImmutableMap.of("every", "day"))
				.put("subscribeUsers", Arrays.asList(users)).build());
		// runNow comes after subscribe, so the schedule already exists when the run is requested.
		ajax("runNow", key, id);
		return id;
	}

	/**
	 * Scans every stored schedule and returns the first whose report has this id, or null when
	 * there is none.
	 */
	static AioScheduledReport schedule(int reportId) throws Exception {
		for (AioScheduledReport s : new ReportPersistenceService().getAllReportSchedules())
			if (s.getReport().getID() == reportId)
				return s;
		return null;
	}

	/** The HTML text ("text") and the attachments by file name of a mail. */
	static Map<String, Object> parts(Part p, Map<String, Object> out) throws Exception {
		// Walks nested multiparts depth first. A leaf with a file name is stored as raw bytes
		// under that name, and any other leaf is stored under "text", so a later text leaf
		// overwrites an earlier one.
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				parts(mp.getBodyPart(i), out);
		} else if (p.getFileName() != null)
			out.put(p.getFileName(), IOUtils.toByteArray(p.getInputStream()));
		else
			out.put("text", p.getContent().toString());
		return out;
	}

	static String link(String html, String prefix) {
		// The prefix must be followed by "?link=" and a token of lowercase hex digits and hyphens.
		// The whole matched URL is returned so it can be fetched as it stands.
		Matcher m = Pattern.compile(prefix + "\\?link=[0-9a-f-]+").matcher(html);
		assertTrue(html, m.find());
		return m.group();
	}

	@Test
	public void subscribeRunNowAndBatchMailEveryRecipient() throws Exception {
		// Saves a team whose only member is tim; the members list goes in as a JSON string inside
		// the map.
		ajax("saveTeam", "sam", ImmutableMap.of("team", ImmutableMap.of("name", "Team", "members", JsonUtils.objectToJsonString(Arrays.asList(user("tim"))))));
		// myTeams returns its results keyed by team id, so the first field name is the id of the
		// team just saved.
		String team = ajax("myTeams", "sam", null).fieldNames().next();
		// There are three recipient entries: two users and the one-member team.
		int id = subscribedReport("sam", "Open AL work", "project = AL", "0 0 6 * * ?", "sam", "bob", ImmutableMap.of("type", "team", "teamId", team));
		JsonNode out = ajax("scheduledReport?aioReportId=" + id, "sam", null);
		assertTrue(out.has("accessTokenStatus"));
		JsonNode schedule = out.get("schedule");
		assertEquals("0 0 6 * * ?", schedule.get("cronExpression").asText());
		assertTrue(schedule.get("publish").asBoolean());
		assertEquals(3, schedule.get("subscribeUsers").size());
		// After runNow, the next send date must not be later than now, so the batch that follows
		// finds the schedule due.
		assertFalse(new Date(schedule.get("nextSendDate").asLong()).after(new Date()));

		new SchedulerService().execute(null);

		MimeMessage[] mails = smtp.getReceivedMessages();
		// The two users and the team of one member give three mails.
		assertEquals(3, mails.length);
		String unsubscribeBob = null;
		for (MimeMessage m : mails) {
			Map<String, Object> p = parts(m, new LinkedHashMap<String, Object>());
			assertEquals("JIRA Report Subscription: Open_AL_work.xlsx", m.getSubject());
			// The attachment name is the report name with spaces replaced by underscores, so "Open
			// AL work" becomes Open_AL_work.xlsx.
			XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream((byte[]) p.get("Open_AL_work.xlsx")));
			// A last row number above zero means the sheet has at least one row after the first.
			assertTrue(wb.getSheetAt(0).getLastRowNum() > 0);
			String html = (String) p.get("text");
			link(html, CloudTestSupport.BASE + "/aio/public/published");
			// Each mail has one recipient, so only bob's mail supplies the unsubscribe link used
			// below.
			if ("bob@example.test".equals(m.getAllRecipients()[0].toString()))
				unsubscribeBob = link(html, CloudTestSupport.BASE + "/aio/public/unsubscribe");
		}
		AioScheduledReport s = schedule(id);
		assertEquals("SUCCESS", s.getStatus());
		// The owner signed in with time zone UTC, so 06:00 is checked in that zone against the
		// cron's hour field of 6.
		Calendar next = Calendar.getInstance(TimeZone.getTimeZone(s.getReport().getOwner().getTimeZone()));
		next.setTime(s.getNextSendDate());
		assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
		// The batch must move the schedule to its next 06:00 occurrence, which lies after now and
		// no more than one day (86,400,000 ms) ahead.
		assertTrue(s.getNextSendDate().after(new Date()) && s.getNextSendDate().getTime() <= System.currentTimeMillis() + 86400000L);

		// The unsubscribe link works without signing in, and the page it returns names the report.
		TestHttp.Result page = TestHttp.get(unsubscribeBob);
		assertEquals(200, page.status);
		assertTrue(page.body(), page.body().contains("Open AL work"));
		// Unsubscribing removes only bob's entry, so two of the three entries remain.
		assertEquals(2, ajax("scheduledReport?aioReportId=" + id, "sam", null).get("schedule").get("subscribeUsers").size());
	}

	@Test
	public void failingScheduleIsFailedWithTheTrackersMessageAndNotRetried() throws Exception {
		// "project = = AL" is not valid JQL, so the report's query fails when the batch runs it.
		int id = subscribedReport("fay", "Broken", "project = = AL", "0 0 6 * * ?", "fay");
		new SchedulerService().execute(null);
		AioScheduledReport s = schedule(id);
		assertEquals("FAILED", s.getStatus());
		assertTrue(s.getFailureMessage(), s.getFailureMessage().startsWith("['Error in the JQL Query"));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		// The failure goes to one mail for the vendor address rather than to the subscribed owner.
		assertEquals("info@vendor.example", mails[0].getAllRecipients()[0].toString());
		assertEquals("AIO Reports Error (test)", mails[0].getSubject());

		Date failed = s.getLastFailedDate();
		// Setting the next send date to the epoch makes the schedule due again. The unchanged
		// failed date and the mail count of one then show that a failed schedule is not run a
		// second time.
		s.setNextSendDate(new Date(0));
		new ReportPersistenceService().save(s);
		new SchedulerService().execute(null);
		assertEquals(failed, schedule(id).getLastFailedDate());
		assertEquals(1, smtp.getReceivedMessages().length);
	}

	@Test
	public void dailySummaryMailsOneWorkbookWithASheetPerReport() throws Exception {
		// This cron fires only at 06:00 on 1 January of 2099.
		subscribedReport("dan", "AL issues", "project = AL", "0 0 6 1 1 ? 2099", "dan");
		int id = subscribedReport("dan", "BT issues", "project = BT", "0 0 6 1 1 ? 2099", "dan");
		ajax("saveMyPreferences", "dan", ImmutableMap.of("dailySummary", true, "summaryTime", "12", "summaryAmPm", "pm", "customEmailTemplate", false));
		// The preferences page shows the first saved values (12 pm) before they are replaced with
		// midnight below.
		assertTrue(CloudTestSupport.get("/aio/view/my_preferences", "dan").body().contains("Daily summary: true 12 pm"));
		ajax("saveMyPreferences", "dan", ImmutableMap.of("dailySummary", true, "summaryTime", "0", "summaryAmPm", "am", "customEmailTemplate", false));
		// an owner whose day is not the server's: the summary holds the reports of the owner's day
		AioUser dan = schedule(id).getReport().getOwner();
		// When it is before noon UTC, Etc/GMT+12 (twelve hours behind UTC) keeps the owner on the
		// previous day; otherwise Etc/GMT-14 (fourteen hours ahead) moves the owner to the next
		// day. For example, at 09:00 UTC the owner's clock reads 21:00 on the day before.
		dan.setTimeZone(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12 ? "Etc/GMT+12" : "Etc/GMT-14");
		// A summary date one day in the past makes the owner's summary due for this batch run.
		dan.getPreferences().setSummaryNextSendDate(new Date(System.currentTimeMillis() - 86400000L));
		dan.getPreferences().save();
		dan.save();
		new SchedulerService().execute(null);
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertTrue(mails[0].getSubject(), mails[0].getSubject().startsWith("JIRA Report Subscription: Daily_Summary_"));
		Map<String, Object> p = parts(mails[0], new LinkedHashMap<String, Object>());
		// With the HTML body removed, only the attachment is left, whatever its dated file name
		// is.
		p.remove("text");
		XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream((byte[]) p.values().iterator().next()));
		// There is one sheet for each of the two reports the owner saved.
		assertEquals(2, wb.getNumberOfSheets());
	}

	@Test
	public void noMailWhenTheLicenceIsInactiveAndTheTrialOver() throws Exception {
		int id = subscribedReport("lee", "Unlicensed", "project = AL", "0 0 6 * * ?", "lee");
		TenantPersistenceService tps = new TenantPersistenceService();
		// This assumes the first tenant returned is the one the signed-in users belong to.
		AioTenant t = tps.findAll()[0];
		Date trialEnd = t.getTrialEnd();
		boolean active = t.getLicenseActive();
		t.setLicenseActive(false);
		// A trial that ended one minute ago, together with an inactive licence, leaves the tenant
		// with neither.
		t.setTrialEnd(new Date(System.currentTimeMillis() - 60000));
		tps.save(t);
		try {
			new SchedulerService().execute(null);
			assertEquals(0, smtp.getReceivedMessages().length);
			// A null status shows the batch never ran this schedule at all, rather than failing
			// it.
			assertNull(schedule(id).getStatus());
		} finally {
			// The tenant is restored even if an assertion fails, because later tests use the same
			// tenant.
			t.setLicenseActive(active);
			t.setTrialEnd(trialEnd);
			tps.save(t);
			// Resubscribing with an empty recipient list leaves this report's still-due schedule
			// with no one to mail in later batch runs.
			ajax("subscribe", "lee", ImmutableMap.of("aioReportId", id, "subscribeUsers", Arrays.asList()));
		}
	}
}
