// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

public class MailFactory {
	private static MailServerManager serverManager;

	public static MailServerManager getServerManager() {
		return serverManager;
	}

	/** The host hands in its mail server manager at start-up. */
	public static void setServerManager(MailServerManager manager) {
		serverManager = manager;
	}
}
