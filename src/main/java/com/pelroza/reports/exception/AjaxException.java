/*
 * An IOException that wraps the exception raised while serving an Ajax request, together with the
 * posted data. Its message is the wrapped exception's message.
 */
package com.pelroza.reports.exception;

import java.io.IOException;

public class AjaxException extends IOException {

	private static final long serialVersionUID = 7317087576153789839L;
	Exception e;
	String postData;
	
	public AjaxException(Exception e, String postData) {
		this.e = e;
		this.postData = postData;
	}

	@Override
	public String getMessage() {
		return e.getMessage();
	}

	public Exception getE() {
		return e;
	}


	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}
	
}
