// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.mail;

public enum MailProtocol {
	SMTP("smtp"), SECURE_SMTP("smtps");

	private final String protocol;

	MailProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}
}
