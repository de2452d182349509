/*
 * Stores a REST service's base URL and its HTTP Basic user name and password exactly as set, with
 * no checks. RestConnector appends a path to the URL and sends the Basic header only when the user
 * name is non-null.
 */
package com.pelroza.reports.connect;

/**
 * The address and HTTP Basic credentials of a REST service.
 */
public class RestConnectionParams implements ConnectionParams {
	private String url;
	private String username;
	private String password;

	@Override
	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		return password;
	}
}
