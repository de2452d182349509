/*
 * Holds the user from a JWT's context.user claim as three strings. Jackson fills it through the
 * setters and skips any other property in the claim, so extra claim fields never stop parsing; a
 * property that is absent stays null.
 */
package com.pelroza.reports.connect;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user of a JWT's context.user claim.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JWTUser {
	private String userKey;
	private String username;
	private String displayName;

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
}
