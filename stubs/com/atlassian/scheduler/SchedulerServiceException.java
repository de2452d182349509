// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
	public SchedulerServiceException(String message) {
		super(message);
	}
}
