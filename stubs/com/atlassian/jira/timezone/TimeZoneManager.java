// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
	TimeZone getLoggedInUserTimeZone();
}
