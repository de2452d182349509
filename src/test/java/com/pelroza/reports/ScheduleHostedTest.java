/*
 * Runs the same subscribe, run and mail flow in hosted mode. Ajax calls go through the example
 * host, and the batch is started by asking the host's scheduler to run the job runner registered
 * under the scheduler service's class name. The user's preferences turn on a custom subject and
 * body. Each mail is checked for that subject, the host's sender address, the escaped body, the
 * workbook attachment and the published and unsubscribe links, using the parsing helpers of the
 * cloud test. The stored schedule is then checked for its status and next send time, and
 * unsubscribing one recipient must leave one entry.
 */
package com.pelroza.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.scheduler.config.JobRunnerKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.persistence.AioScheduledReport;
import com.pelroza.reports.service.SchedulerService;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scheduled reports in hosted mode: the ajax actions through the example host, the batch as the host's scheduler runs
 * the registered job runner, mail through the host's default SMTP server (run with smtp_mail_host blank, see pom.xml).
 */
public class ScheduleHostedTest {
	/**
	 * Started once for the class and stopped after its last test.
	 */
	static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		smtp = TestMail.start();
		HostedTestSupport.start();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	/**
	 * Takes the request data as a raw JSON string, and callers pass "null" when there is none.
	 * Fails with the body as the message unless the status is 200.
	 */
	static JsonNode ajax(String action, String user, String data) throws Exception {
		TestHttp.Result r = HostedTestSupport.ajax(action, user, data);
		assertEquals(r.body(), 200, r.status);
		return JsonUtils.stringToJsonNode(r.body()).get("results");
	}

	@Test
	public void subscribeRunNowAndBatchMailThroughTheHostsServer() throws Exception {
		HostedTestSupport.authorizeOAuth("alice");
		// The body holds a line break and angle brackets, and the mail check further down expects
		// them as <br/> and as &lt; and &gt;.
		ajax("saveMyPreferences", "alice", "{\"dailySummary\":false,\"customEmailTemplate\":true,\"emailSubject\":\"Team numbers\",\"emailBody\":\"Hi all,\\nsee <attached>.\"}");
		int id = ajax("save", "alice", "{\"type\":\"list\",\"name\":\"BT work\",\"filterType\":\"jql\",\"filterValue\":\"project = BT\","
				+ "\"row\":[{\"id\":\"issuekey\"},{\"id\":\"summary\"}],\"column\":[],\"data\":[]}").get("aioReportId").asInt();
		ajax("subscribe", "alice", "{\"aioReportId\":" + id + ",\"cronExpression\":\"0 0 6 * * ?\",\"readableSchedule\":\"Daily at 6\",\"publish\":true,"
				+ "\"subscriptionForm\":{},\"subscribeUsers\":[{\"type\":\"user\",\"userkey\":\"alice\",\"username\":\"alice\",\"emailAddress\":\"alice@localhost\"},"
				+ "{\"type\":\"user\",\"userkey\":\"bob\",\"username\":\"bob\",\"emailAddress\":\"bob@localhost\"}]}");
		JsonNode schedule = ajax("scheduledReport?aioReportId=" + id, "alice", "null").get("schedule");
		assertEquals("0 0 6 * * ?", schedule.get("cronExpression").asText());
		assertEquals(2, schedule.get("subscribeUsers").size());
		ajax("runNow", "alice", "" + id);

		// The host's scheduler finds the job by the key made from the scheduler service's class
		// name and runs it at once. The returned result must report success.
		assertTrue(HostedTestSupport.host.getScheduler().runNow(JobRunnerKey.of(SchedulerService.class.getName())).isSuccess());

		// Waits up to ten seconds for two mails, one per recipient, before reading them.
		assertTrue(smtp.waitForIncomingEmail(10000, 2));
		String unsubscribe = null;
		for (MimeMessage m : smtp.getReceivedMessages()) {
			assertEquals("Team numbers", m.getSubject());
			// The sender is the host's configured address, not one set by the report.
			assertEquals("tracker@localhost", ((InternetAddress) m.getFrom()[0]).getAddress());
			Map<String, Object> p = ScheduleCloudTest.parts(m, new LinkedHashMap<String, Object>());
			assertTrue(new XSSFWorkbook(new ByteArrayInputStream((byte[]) p.get("BT_work.xlsx"))).getSheetAt(0).getLastRowNum() > 0);
			String html = (String) p.get("text");
			assertTrue(html, html.contains("<div>Hi all,<br/>see &lt;attached&gt;.</div>"));
			ScheduleCloudTest.link(html, HostedTestSupport.BASE + "/plugins/servlet/aio/public/published");
			if ("bob@localhost".equals(m.getAllRecipients()[0].toString()))
				unsubscribe = ScheduleCloudTest.link(html, HostedTestSupport.BASE + "/plugins/servlet/aio/public/unsubscribe");
		}
		AioScheduledReport s = ScheduleCloudTest.schedule(id);
		assertEquals("SUCCESS", s.getStatus());
		// The next send time is checked at hour 6 in America/New_York, the zone this test expects
		// for the hosted user, who never set one.
		Calendar next = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		next.setTime(s.getNextSendDate());
		assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
		assertTrue(s.getNextSendDate().after(new Date()) && s.getNextSendDate().getTime() <= System.currentTimeMillis() + 86400000L);

		TestHttp.Result page = TestHttp.get(unsubscribe);
		assertEquals(200, page.status);
		assertTrue(page.body(), page.body().contains("BT work"));
		// One of the two entries remains after bob unsubscribes.
		assertEquals(1, ajax("scheduledReport?aioReportId=" + id, "alice", "null").get("schedule").get("subscribeUsers").size());
	}
}
