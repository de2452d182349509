/*
 * Checked exception whose fixed message tells the user that JIRA requires a CAPTCHA answer first.
 */
package com.pelroza.reports.exception;

public class CaptchaRequiredException extends Exception {

	@Override
	public String getMessage() {
		return "Sorry, your JIRA userid is required to answer a CAPTCHA question correctly. Please login to your JIRA in a new window and then try again.";
	}

	
}
