// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler;

public final class JobRunnerResponse {
	private final boolean success;
	private final String message;

	private JobRunnerResponse(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public static JobRunnerResponse success() {
		return new JobRunnerResponse(true, null);
	}

	public static JobRunnerResponse failed(String message) {
		return new JobRunnerResponse(false, message);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
