/*
 * Hooks the plugin's scheduler service into the platform scheduler for the life of the host
 * application. On start it registers that service as a job runner, keyed by its class name, and
 * schedules a repeating job. On stop it unregisters the runner under the same key.
 */
package com.pelroza.reports.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

public class BatchTriggerHosted implements LifecycleAware {
	private final SchedulerService schedulerService;
	private final com.pelroza.reports.service.SchedulerService aioSchedulerService;

	public BatchTriggerHosted(SchedulerService schedulerService, com.pelroza.reports.service.SchedulerService aioSchedulerService, ActiveObjects ao) {
		this.schedulerService = schedulerService;
		this.aioSchedulerService = aioSchedulerService;
		// ActiveObjects is handed to the service here, before the runner can be invoked by the
		// scheduler.
		aioSchedulerService.setAo(ao);
	}

	// Triggered on JIRA startup
	public void onStart() {
		JobRunnerKey jobRunnerKey = JobRunnerKey.of(com.pelroza.reports.service.SchedulerService.class.getName());
		schedulerService.registerJobRunner(jobRunnerKey, aioSchedulerService);

		// The job repeats every 300000 ms (5 minutes), first runs 30000 ms (30 seconds) after
		// startup, and runs locally on the node that scheduled it.
		JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKey).withSchedule(Schedule.forInterval(300000L, new Date(System.currentTimeMillis() + 30000L))).withRunMode(RunMode.RUN_LOCALLY);

		try {
			// A generated ID means each call to onStart schedules a new job rather than replacing
			// an earlier one.
			schedulerService.scheduleJobWithGeneratedId(jobConfig);
		} catch (SchedulerServiceException e) {
			e.printStackTrace();
		}
	}

	// Triggered when JIRA is shutting down
	public void onStop() {
		// The key is rebuilt from the same class name used in onStart, so it matches the
		// registered runner.
		schedulerService.unregisterJobRunner(JobRunnerKey.of(com.pelroza.reports.service.SchedulerService.class.getName()));
	}
}
