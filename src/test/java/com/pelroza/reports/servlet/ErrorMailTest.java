/*
 * Requests a cloud view with none of the tracker's signed parameters and checks both the error
 * page and the mail reporting it, read from a GreenMail SMTP server started before the app and
 * stopped after the class.
 */
package com.pelroza.reports.servlet;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.pelroza.reports.TestMail;
import com.pelroza.reports.CloudTestSupport;
import com.pelroza.reports.TestHttp;

import javax.mail.Multipart;
import javax.mail.Part;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A cloud page called without the tracker's parameters: the error page, and the error mail with the request's context. */
public class ErrorMailTest {
	static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		smtp = TestMail.start();
		CloudTestSupport.start();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@Test
	public void pageWithoutParametersShowsTheErrorPageAndMailsItsContext() throws Exception {
		TestHttp.Result r = TestHttp.get(CloudTestSupport.BASE + "/aio/view/saved");
		assertTrue(r.body(), r.body().contains("<title>Error</title>"));
		// Waits up to 10,000 ms for at least one message.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		String mail = text(smtp.getReceivedMessages()[0]);
		assertTrue(mail, mail.contains("AtlassianConnectContextParams [lic=null") && mail.contains("URL: " + CloudTestSupport.BASE + "/aio/view/saved"));
	}

	/**
	 * Flattens a message to text: multipart contents are walked depth first and their parts joined
	 * in order; any other content goes through toString.
	 */
	static String text(Part p) throws Exception {
		if (!(p.getContent() instanceof Multipart)) {
			return p.getContent().toString();
		}
		Multipart m = (Multipart) p.getContent();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < m.getCount(); i++) {
			s.append(text(m.getBodyPart(i)));
		}
		return s.toString();
	}
}
