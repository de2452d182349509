/*
 * Jackson-bound holder for the user object nested in a JWT payload's context, ignoring unknown
 * fields.
 */
package com.pelroza.reports.connect;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class Context {
	JWTUser user;

	public JWTUser getUser() {
		return user;
	}

	public void setUser(JWTUser user) {
		this.user = user;
	}

}
