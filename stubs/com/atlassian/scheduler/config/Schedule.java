// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
	private final long intervalInMillis;
	private final Date firstRunTime;

	private Schedule(long intervalInMillis, Date firstRunTime) {
		this.intervalInMillis = intervalInMillis;
		this.firstRunTime = firstRunTime;
	}

	public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
		return new Schedule(intervalInMillis, firstRunTime);
	}

	public long getIntervalInMillis() {
		return intervalInMillis;
	}

	public Date getFirstRunTime() {
		return firstRunTime;
	}
}
