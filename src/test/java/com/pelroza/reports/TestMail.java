package com.pelroza.reports;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The SMTP server of the tests: GreenMail on the port and with the user that the pom's surefire settings and
 * the example host's host.properties name.
 */
public class TestMail {

	public static GreenMail start() {
		GreenMail smtp = new GreenMail(new ServerSetup(13025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("reports", "reports", "secret");
		smtp.start();
		return smtp;
	}
}
