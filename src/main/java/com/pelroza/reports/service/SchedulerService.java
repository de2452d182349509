/*
 * Runs the periodic batch that sends every due scheduled report and then each user's daily
 * summary. Quartz calls execute for cloud and the Atlassian scheduler calls runJob for hosted;
 * both set platformType and call runBatch. runBatch rebuilds the service fields, finds the base
 * URL, and then runs runScheduledReports and runDailySummary with one shared batch start time.
 * Each schedule is reloaded, checked and claimed under a lock on this object, with status RUNNING
 * and a new next send date saved, before the report is built outside the lock. handleSuccess or
 * handleException then records the outcome that later eligibility checks read.
 */
package com.pelroza.reports.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.persistence.AioScheduledReport;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.AioUserPreferences;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.persistence.UserPreferencesPersistenceService;
import com.pelroza.reports.servlet.PlatformTypeEnum;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SchedulerService implements Job, JobRunner {

    /**
     * Like the other service fields, this is replaced with a new instance on every runBatch call
     * and is null until the first run.
     */
    ReportPersistenceService reportPersistenceService;
    OfflineReportService offlineReportService;
    EmailService emailService;

    /**
     * Set by the entry point before runBatch. It picks the persistence backend, turns on the
     * license check in eligible and turns on error emails in handleException.
     */
    PlatformTypeEnum platformType;

    TenantPersistenceService tenantPersistenceService;
    UserPersistenceService userPersistenceService;

    static Logger logger = Logger.getLogger(SchedulerService.class);

    /**
     * Injected through setAo and passed on only when the hosted persistence instance is created,
     * so it must be set before runJob is called.
     */
    ActiveObjects ao;

    /**
     * Any failure reaches Quartz as the JobExecutionException thrown by runBatch.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        this.platformType = PlatformTypeEnum.CLOUD;
        runBatch();
    }

    /**
     * A batch failure is printed and returned as a failed response carrying the exception message,
     * so no exception reaches the scheduler.
     */
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        try {
            this.platformType = PlatformTypeEnum.HOSTED;
            runBatch();

            return JobRunnerResponse.success();
        } catch (JobExecutionException e) {
            e.printStackTrace();
            return JobRunnerResponse.failed(e.getMessage());
        }
    }

    /**
     * Every exception, including one thrown while setting up persistence, is logged and rethrown
     * wrapped in a JobExecutionException.
     */
    private void runBatch() throws JobExecutionException {
        try {
            this.emailService = new EmailService();

            if (PlatformTypeEnum.CLOUD.equals(platformType))
                PersistenceService.createCloudInstance();
            else
                PersistenceService.createHostedInstance(ao);

            this.reportPersistenceService = new ReportPersistenceService();
            this.offlineReportService = new OfflineReportService();
            this.tenantPersistenceService = new TenantPersistenceService();
            this.userPersistenceService = new UserPersistenceService();

            // Taken once, so a schedule counts as due only if its next send date is not after this
            // instant, even while a long batch is still running.
            Date batchStartTime = new Date();

            String baseUrl = "", addOnKey = "";

            if (PlatformTypeEnum.CLOUD.equals(platformType))
                baseUrl = Utils.getEnvProperty("aio_jirareports_baseurl");
            else {
                // Hosted mode uses only the first tenant's base URL and add-on key. With no tenant
                // the batch returns without sending anything.
                AioTenant[] tenants = tenantPersistenceService.findAll();

                if (tenants == null || tenants.length <= 0)
                    return;

                AioTenant tenant = tenants[0];
                baseUrl = tenant.getBaseUrl();
                addOnKey = tenant.getAddOnKey();
            }

            // Scheduled reports run first so that schedules held back for the daily summary
            // already have today's lastSentDate when the summary window is checked.
            runScheduledReports(batchStartTime, baseUrl, addOnKey);
            runDailySummary(batchStartTime, baseUrl, addOnKey);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new JobExecutionException(e);
        }
    }

    /**
     * For each user with daily summary on, the user's current local time is compared with
     * summaryNextSendDate. When that date has passed, it is moved forward one day and saved before
     * the summary is built, so a failure later in the same iteration still leaves the date
     * advanced.
     */
    private void runDailySummary(Date batchStartTime, String baseUrl, String addOnKey) throws Exception {
        logger.debug("Daily Summary Start");

        UserPreferencesPersistenceService upps = new UserPreferencesPersistenceService();
        AioUserPreferences[] userPreferences = upps.findByDailySummary();

        // A failure for one user is logged and the loop goes on to the next user.
        for (AioUserPreferences p : userPreferences) {
            if (p.isDailySummary()) {
                try {
                    p = upps.findById(p.getID());
                    Date localDate = DateUtils.convertToLocal(new Date(), p.getUser().getTimeZone());
                    Date summaryNextSendDate = p.getSummaryNextSendDate();
                    // Example: a stored date of 08:00 today and a local time of 08:05 gives a next
                    // date of 08:00 tomorrow. Only one day is added per run, so a date several
                    // days overdue catches up one day per batch.
                    if (localDate.after(summaryNextSendDate)) {
                        Date nextSendDate = DateUtils.addDays(summaryNextSendDate, 1);
                        p.setSummaryNextSendDate(nextSendDate);
                        p = upps.save(p);

                        Date today = localDate;
                        DateUtils.setTimeFromDate(summaryNextSendDate, today);
                        summaryNextSendDate = today;

                        // Start at the beginning of the current local day, in UTC like the send dates
                        Date startDate = DateUtils.convertToUTC(DateUtils.removeTime(summaryNextSendDate), p.getUser().getTimeZone());
                        // End at the beginning of the next day
                        Date endDate = DateUtils.addDays(startDate, 1);
                        // A schedule goes into the summary if its next send date or its last sent
                        // date falls strictly inside the local day window, and it passes eligible
                        // in summary mode. That mode skips the due, recipient and RUNNING checks.
                        List<AioScheduledReport> myScheduledReports = userPersistenceService.getScheduledReports(p.getUser());
                        List<AioScheduledReport> srs = Lists.newArrayList();
                        for (AioScheduledReport sr : myScheduledReports) {
                            if (((sr.getNextSendDate().after(startDate) && sr.getNextSendDate().before(endDate))
                                    || (sr.getLastSentDate() != null && sr.getLastSentDate().after(startDate) && sr.getLastSentDate().before(endDate)))
                                    && eligible(sr, batchStartTime, true)) {
                                srs.add(sr);
                            }
                        }
                        // No summary is sent when nothing falls in the window. The summary flag is
                        // true and the report runs as this user.
                        if (srs.size() > 0)
                            offlineReportService.run(srs, platformType, null, baseUrl, addOnKey, true, p.getUser());
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        logger.debug("Daily Summary End");
    }

    /**
     * Each schedule is handled on its own, so one failure does not stop the others. The schedule
     * is reloaded after runSubscription because that method saved a changed copy, and
     * handleSuccess runs only when the schedule was eligible.
     */
    private void runScheduledReports(Date batchStartTime, String baseUrl, String addOnKey) throws SQLException {
        logger.debug("runScheduledReports Start");

        List<AioScheduledReport> reportSchedules = reportPersistenceService.getAllReportSchedules();
        if (reportSchedules != null) {
            logger.debug("Total schedules: " + reportSchedules.size());
            for (AioScheduledReport reportSchedule : reportSchedules) {
                try {
                    boolean result = runSubscription(batchStartTime, reportSchedule, baseUrl, addOnKey, false);
                    reportSchedule = reportPersistenceService.findReportSchedule(reportSchedule.getID());
                    if (result) {
                        handleSuccess(reportSchedule);
                    }
                } catch (Exception e) {
                    handleException(reportSchedule, e);
                }
            }
        }

        logger.debug("runScheduledReports End");
    }

    /**
     * lastSentDate is set even for schedules held back for the daily summary, and
     * runDailySummary's window reads it.
     */
    private void handleSuccess(AioScheduledReport reportSchedule) throws SQLException {
        reportSchedule.setLastSentDate(new Date());
        reportSchedule.setStatus("SUCCESS");
        reportSchedule.setFailureMessage(null);

        reportPersistenceService.save(reportSchedule);
    }

    /**
     * A FAILED status with a failure date blocks the schedule in eligible until its report is
     * modified after that date. On cloud an error email is also tried, and any failure in sending
     * it is ignored.
     */
    private void handleException(AioScheduledReport reportSchedule, Exception e) {
        try {
            reportSchedule = reportPersistenceService.findReportSchedule(reportSchedule.getID());
            logger.error(e.getMessage(), e);

            reportSchedule.setStatus("FAILED");
            reportSchedule.setLastFailedDate(new Date());

            String failureMessage = failureMessage(e);

            reportSchedule.setFailureMessage(failureMessage);

            reportPersistenceService.save(reportSchedule);

            if (PlatformTypeEnum.CLOUD.equals(platformType)) {
                try {
                    emailService.sendErrorEmail(e, "ReportScheduleId: " + reportSchedule.getID()
                            + ", Tenant: " + reportSchedule.getReport().getOwner().getTenant().getBaseUrl()
                            + ", failureMessage: " + failureMessage, null);
                } catch (Exception x) {}
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns true when the schedule was eligible and was either sent or held back for the daily
     * summary. The check and the claim happen under a lock on this instance. The next send date
     * comes from the cron expression evaluated at the owner's local current time and converted to
     * UTC. Because it starts from now and not from the old send date, missed occurrences are
     * skipped, not replayed.
     */
    private boolean runSubscription(Date batchStartTime, AioScheduledReport reportSchedule,
                                    String baseUrl, String addOnKey, boolean summary) throws Exception {
        boolean eligible = false;
        synchronized (this) {
            reportSchedule = reportPersistenceService.findReportSchedule(reportSchedule.getID());
            eligible = eligible(reportSchedule, batchStartTime, summary);
            if (eligible) {
                reportSchedule.setStatus("RUNNING");
                reportSchedule = reportPersistenceService.save(reportSchedule);

                CronExpression cron = new CronExpression(reportSchedule.getCronExpression());
                Date localDate = DateUtils.convertToLocal(new Date(),
                        reportSchedule.getReport().getOwner().getTimeZone());
                Date nextSendDate = DateUtils.convertToUTC(cron.getNextValidTimeAfter(localDate),
                        reportSchedule.getReport().getOwner().getTimeZone());
                reportSchedule.setNextSendDate(nextSendDate);

                reportSchedule = reportPersistenceService.save(reportSchedule);
            }
        }
        // When the owner has daily summary on and is the only recipient, nothing is sent here and
        // the report goes into that user's summary. Any exception in this check falls through to a
        // normal send.
        if (eligible) {
            try {
                if (reportSchedule.getReport().getOwner().getPreferences() != null
                        && reportSchedule.getReport().getOwner().getPreferences().isDailySummary()
                        && reportSchedule.getScheduledReportRecipient().length == 1
                        && reportSchedule.getScheduledReportRecipient()[0].getRecipient()
                            .equals(reportSchedule.getReport().getOwner()))
                    return true;
            } catch (Exception e) {

            }
            logger.debug("Running: " + reportSchedule.getID());
            offlineReportService.run(Lists.newArrayList(reportSchedule), platformType, null,
                    baseUrl, addOnKey, false, reportSchedule.getReport().getOwner());
            logger.debug("Done: " + reportSchedule.getID());
            return true;
        }

        return false;
    }

    /**
     * On cloud the tenant needs an active license or a trial end date still in the future. Outside
     * summary mode the schedule must also be due at batch start, have at least one recipient and
     * not be RUNNING. In any mode a FAILED schedule stays blocked unless its report was modified
     * after the last failure, and a null lastModified keeps it blocked.
     */
    private boolean eligible(AioScheduledReport reportSchedule, Date batchStartTime, boolean summary) throws Exception {
        AioTenant tenant = reportSchedule.getReport().getOwner().getTenant();

        if (PlatformTypeEnum.CLOUD.equals(platformType)) {
            boolean validLicense = tenant.getLicenseActive()
                    || (tenant.getTrialEnd() != null && tenant.getTrialEnd().after(new Date()));

            logger.debug(reportSchedule.getID() + ", " + reportSchedule.getNextSendDate() + ", "
                    + batchStartTime + ", ttr: "
                    + !reportSchedule.getNextSendDate().after(batchStartTime)
                    + ", active: " + validLicense + ", status: " + reportSchedule.getStatus()
                    + ", rc: " + (reportSchedule.getScheduledReportRecipient() == null ? 0 : reportSchedule.getScheduledReportRecipient().length)
                    + ", sen: " + tenant.getServiceEntitlementNumber());

            if (!validLicense) {
                return false;
            }
        }

        if (!summary) {
            if (reportSchedule.getNextSendDate().after(batchStartTime)) {
                return false;
            }

            if (reportSchedule.getScheduledReportRecipient() == null || reportSchedule.getScheduledReportRecipient().length == 0) {
                return false;
            }

            if ("RUNNING".equalsIgnoreCase(reportSchedule.getStatus()))
                return false;
        }

        if ("FAILED".equalsIgnoreCase(reportSchedule.getStatus())
                && (reportSchedule.getReport().getLastModified() == null
                    || reportSchedule.getReport().getLastModified().before(reportSchedule.getLastFailedDate())))
            return false;

        return true;
    }

    /**
     * Builds the text stored on a failed schedule. A blank message gives the exception class plus
     * "[Unknown error]". If the message parses as JSON with an errorMessages field, only that
     * array is kept, so {"errorMessages":["Bad JQL"]} becomes ['Bad JQL']. Any other message is
     * wrapped after the class, whose string form begins with "class ". Double quotes always become
     * single quotes.
     */
    private String failureMessage(Exception e) {
        try {
            String message = e.getMessage();
            boolean known = false;

            if (StringUtils.isBlank(message)) {
                return e.getClass() + " [Unknown error]";
            }

            if (StringUtils.indexOf(message, "errorMessages") > -1) {
                try {
                    JsonNode jiraError = JsonUtils.stringToJsonNode(message);
                    message = jiraError.get("errorMessages").toString();
                    known = true;
                } catch (Exception e1) {
                }
            }

            message = StringUtils.replace(message, "\"", "'");

            if (known) {
                return message;
            }

            return e.getClass() + " [" + message + "]";
        } catch (Exception x) {
            logger.error(x.getMessage(), x);
        }

        return e.getMessage();
    }

    /**
     * Accessors for the ActiveObjects handle used for hosted persistence.
     */
    public ActiveObjects getAo() {
        return ao;
    }

    public void setAo(ActiveObjects ao) {
        this.ao = ao;
    }
}
