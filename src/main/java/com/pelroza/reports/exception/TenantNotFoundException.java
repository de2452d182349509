/*
 * Signals that no valid subscription was found for the add-on named by addOnKey. Its HTML message
 * embeds the link Constants.addOnLink builds from that key. ExceptionHandler shows the message to
 * the user and does not log it.
 */
package com.pelroza.reports.exception;

import com.pelroza.reports.helper.Constants;

public class TenantNotFoundException extends AioException

{

	private static final long serialVersionUID = 3418503195673646397L;
	String addOnKey;

	public TenantNotFoundException(String addOnKey) {
		this.addOnKey = addOnKey;
	}

	@Override
	public String getMessage() {
		return "Sorry, we are not able to find a valid subscription for your account."
				+ "<br/><br/> Please contact your JIRA administrator and confirm that your organization has an active subscription for "
				+ Constants.addOnLink(addOnKey)
				+ " add-on. <br/><br/> Try again after un-installing and re-installing the add-on if this problem persists.";
	}

}
