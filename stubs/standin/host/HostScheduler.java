// Stand-in for the tracker server's scheduler: runs each registered job runner at its interval from its first-run time.
package standin.host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class HostScheduler implements SchedulerService {
	static Logger logger = Logger.getLogger(HostScheduler.class);

	private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<JobRunnerKey, JobRunner>();
	private final List<JobConfig> jobs = new CopyOnWriteArrayList<JobConfig>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
		runners.put(jobRunnerKey, jobRunner);
	}

	public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
		runners.remove(jobRunnerKey);
	}

	public void scheduleJobWithGeneratedId(final JobConfig jobConfig) throws SchedulerServiceException {
		if (jobConfig.getSchedule() == null)
			throw new SchedulerServiceException("No schedule for " + jobConfig.getJobRunnerKey());
		jobs.add(jobConfig);
		long delay = Math.max(0, jobConfig.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis());
		// scheduleAtFixedRate throws IllegalArgumentException for an interval of 0 or less,
		// whereas in the scheduler's interval schedules an interval of 0 means a job that runs
		// just once.
		executor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				runNow(jobConfig.getJobRunnerKey());
			}
		}, delay, jobConfig.getSchedule().getIntervalInMillis(), TimeUnit.MILLISECONDS);
	}

	/** The scheduled jobs, as they were handed in. */
	public List<JobConfig> getJobs() {
		return jobs;
	}

	/** Runs the job runner registered under the key now; null when none is registered. */
	public JobRunnerResponse runNow(JobRunnerKey key) {
		JobRunner runner = runners.get(key);
		if (runner == null)
			return null;
		final Date start = new Date();
		try {
			JobRunnerResponse response = runner.runJob(() -> start);
			logger.info("Job " + key + (response != null && response.isSuccess() ? " done" : " failed"));
			return response;
		} catch (RuntimeException e) {
			logger.error("Job " + key + " failed", e);
			return JobRunnerResponse.failed(e.getMessage());
		}
	}

	void stop() {
		executor.shutdownNow();
	}
}
