package com.pelroza.reports.exception;

import java.net.MalformedURLException;

/**
 * MalformedURLException subtype whose message is "Local URL:" followed by the URL passed in.
 */
public class LocalURLException extends MalformedURLException {

	private String url;

	public LocalURLException(String url) {
		this.url = url;

	}

	@Override
	public String getMessage() {
		return "Local URL:" + url;
	}

}
