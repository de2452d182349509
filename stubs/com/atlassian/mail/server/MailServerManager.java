// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.mail.server;

public interface MailServerManager {
	SMTPMailServer getDefaultSMTPMailServer();
}
