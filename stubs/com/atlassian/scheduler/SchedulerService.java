// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface SchedulerService {
	void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);

	void unregisterJobRunner(JobRunnerKey jobRunnerKey);

	void scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException;
}
