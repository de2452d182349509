/*
 * Checked exception with a fixed session-expired message; ExceptionHandler shows it without
 * logging it.
 */
package com.pelroza.reports.exception;

public class SessionExpiredException extends AioException {
	
	private static final long serialVersionUID = 5613790077116318064L;

	public SessionExpiredException() {
	}

	@Override
	public String getMessage() {
		return "Your sesion has expired due to inactivity. Please close this window and re-run the report.";

	}
}
