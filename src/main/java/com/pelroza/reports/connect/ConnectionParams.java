/*
 * Contract for a target URL plus a username and password; setting the URL may throw a checked
 * exception.
 */
package com.pelroza.reports.connect;

public interface ConnectionParams {
	void setURL(String url) throws Exception;

	void setUsername(String username);

	void setPassword(String password);

	String getURL();

	String getUsername();

	String getPassword();

}
