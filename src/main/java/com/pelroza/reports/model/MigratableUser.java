/*
 * Copies the six profile fields of an AioUser into a plain bean, so the export serializes users
 * without the persistence type. The no-argument constructor and the setters let a deserializer
 * build one from the exported data.
 */
package com.pelroza.reports.model;

import com.pelroza.reports.persistence.AioUser;

/**
 * A flat copy of an AioUser for the cloud-to-server export.
 */
public class MigratableUser {
	private String userKey;
	private String username;
	private String displayName;
	private String emailAddress;
	private String timeZone;
	private String locale;

	public MigratableUser() {
	}

	/**
	 * Reads each value once here, so later changes to the AioUser are not seen. u must be
	 * non-null.
	 */
	public MigratableUser(AioUser u) {
		// The source getter is spelled getUserkey, with a lower-case k, while this bean's property
		// is userKey.
		userKey = u.getUserkey();
		username = u.getUsername();
		displayName = u.getDisplayName();
		emailAddress = u.getEmailAddress();
		timeZone = u.getTimeZone();
		locale = u.getLocale();
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
