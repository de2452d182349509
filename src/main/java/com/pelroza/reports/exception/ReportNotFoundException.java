/*
 * Signals a report that cannot be displayed. The published flag picks the wording: links to
 * published reports get a link-expired text, and other reports get a deleted-or-no-permission
 * text.
 */
package com.pelroza.reports.exception;

public class ReportNotFoundException extends AioException {
	private static final long serialVersionUID = 2759862997206231268L;

	private boolean published;

	/**
	 * Defaults to the unpublished wording.
	 */
	public ReportNotFoundException() {
		this(false);
	}

	public ReportNotFoundException(boolean published) {
		this.published = published;
	}

	@Override
	public String getMessage() {
		if (published) {
			return "This report has either expired or the link is not correct. Please confirm the link with publisher.";
		} else {
			return "The report you're trying to view can't be displayed. It may have been deleted or you don't have permission to view it right now.";
		}
	}

}
