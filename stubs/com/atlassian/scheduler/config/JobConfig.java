// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler.config;

public final class JobConfig {
	private final JobRunnerKey jobRunnerKey;
	private final Schedule schedule;
	private final RunMode runMode;

	private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule, RunMode runMode) {
		this.jobRunnerKey = jobRunnerKey;
		this.schedule = schedule;
		this.runMode = runMode;
	}

	public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
		// The schedule starts as null in this stub; the library's JobConfig starts with a
		// run-once-now schedule.
		return new JobConfig(jobRunnerKey, null, RunMode.RUN_ONCE_PER_CLUSTER);
	}

	public JobConfig withSchedule(Schedule schedule) {
		return new JobConfig(jobRunnerKey, schedule, runMode);
	}

	public JobConfig withRunMode(RunMode runMode) {
		return new JobConfig(jobRunnerKey, schedule, runMode);
	}

	public JobRunnerKey getJobRunnerKey() {
		return jobRunnerKey;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public RunMode getRunMode() {
		return runMode;
	}
}
