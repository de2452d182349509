/*
 * MalformedURLException subtype whose fixed message is "Empty URL".
 */
package com.pelroza.reports.exception;

import java.net.MalformedURLException;

public class EmptyURLException extends MalformedURLException {

	@Override
	public String getMessage() {
		return "Empty URL";
	}

}
