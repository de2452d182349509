// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.mail.server;

import com.atlassian.mail.MailProtocol;

public interface SMTPMailServer {
	String getDefaultFrom();

	String getName();

	String getHostname();

	String getPort();

	String getUsername();

	String getPassword();

	boolean isTlsRequired();

	MailProtocol getMailProtocol();
}
