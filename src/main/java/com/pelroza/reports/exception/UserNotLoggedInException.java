/*
 * Asks the user to log in to JIRA. Each constructor sets one field only. The addOnKey form leaves
 * published false, so its message names the add-on link. The published form leaves addOnKey null
 * and uses the published-report wording.
 */
package com.pelroza.reports.exception;

import com.pelroza.reports.helper.Constants;

public class UserNotLoggedInException extends AioException {
	private static final long serialVersionUID = -666709580008656028L;
	String addOnKey;
	boolean published;

	public UserNotLoggedInException(String addOnKey) {
		this.addOnKey = addOnKey;
	}

	public UserNotLoggedInException(boolean published) {
		this.published = published;
	}

	@Override
	public String getMessage() {
		if (published) {
			return "Please login to JIRA to view this published report";
		}
		return "Please login to JIRA to start using " + Constants.addOnLink(addOnKey) + " add-on";
	}
}
