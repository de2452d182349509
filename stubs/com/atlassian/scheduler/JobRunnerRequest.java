// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler;

import java.util.Date;

public interface JobRunnerRequest {
	Date getStartTime();
}
