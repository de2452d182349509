// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler;

public interface JobRunner {
	JobRunnerResponse runJob(JobRunnerRequest request);
}
