package com.pelroza.reports.connect;

class Context {
	JWTUser user;

	public JWTUser getUser() {
		return user;
	}

	public void setUser(JWTUser user) {
		this.user = user;
	}

}
