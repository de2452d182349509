/*
 * Signals that no active license was found for the add-on named by addOnKey. Its message is HTML
 * with line breaks, and it embeds the link Constants.addOnLink builds from addOnKey.
 * ExceptionHandler shows this message to the user but neither logs nor e-mails it.
 */
package com.pelroza.reports.exception;

import com.pelroza.reports.helper.Constants;

public class LicenseExpiredException extends AioException {
	private static final long serialVersionUID = -666709580008656028L;
	String addOnKey;

	public LicenseExpiredException(String addOnKey) {
		this.addOnKey = addOnKey;
	}

	@Override
	public String getMessage() {

		return "Sorry, we are unable to detect an active license for your account. "
				+ "Please make sure that you have an active subscription to "
				+ Constants.addOnLink(addOnKey)
				+ " add-on from atlassian marketplace. "
				+ "<br/><br/>If you were using a trial version, then your trial period may have expired. "
				+ "Please contact your JIRA administrator to renew the license "
				+ "or try again after un-installing and re-installing the add-on if this problem persists."
				+ "<br/><br/>Please feel free to contact us at info@vendor.example in case of any questions.";
	}
}
