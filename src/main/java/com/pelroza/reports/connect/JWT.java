/*
 * Jackson binding target for the claims of a JWT payload. Unknown claims are ignored. Each claim
 * named in the example is held as a String field, including the exp and iat timestamps. The nested
 * context object maps to Context, which in turn holds the JWTUser.
 */
package com.pelroza.reports.connect;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JWT {
	/*
	 * Payload of an Atlassian Connect JWT, for example:
		{
		  "exp": "1405701502",
		  "sub": "admin",
		  "context": {
		    "user": {
		      "userKey": "admin",
		      "username": "admin",
		      "displayName": "Administrator"
		    }
		  },
		  "iss": "com.atlassian.plugins.atlassian-connect-plugin",
		  "qsh": "2255fa020a618075e10590536181676230a3916aa0d6b114a64a0c1c2feaf2ab",
		  "iat": "1405701142"
		}
	 * */
	 
	private String exp;
	private String sub;
	private Context context;
	private String iss;
	private String qsh;
	private String iat;

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getIss() {
		return iss;
	}

	public void setIss(String iss) {
		this.iss = iss;
	}

	public String getQsh() {
		return qsh;
	}

	public void setQsh(String qsh) {
		this.qsh = qsh;
	}

	public String getIat() {
		return iat;
	}

	public void setIat(String iat) {
		this.iat = iat;
	}

	/**
	 * Shortcut to context.user. If the payload carried no context, getContext() returns null and
	 * this call throws NullPointerException.
	 */
	public JWTUser getUser() {

		return getContext().getUser();
	}

}
