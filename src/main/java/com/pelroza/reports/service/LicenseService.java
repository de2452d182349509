/*
 * Keeps tenant license state in step with the vendor's marketplace reporting API and runs as two
 * repeating Quartz jobs of this one class. The job key picks the work: the hourly licenseJob
 * re-reads each tenant's license to set its active flag or delete it, and the daily senJob fills
 * in blank service entitlement numbers from the contacts on cloud licenses. Each run builds a
 * fresh instance, whose constructor sets up the REST endpoint and persistence services that both
 * paths then share. Failures are logged, never rethrown to the scheduler.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.pelroza.reports.connect.ConnectionParams;
import com.pelroza.reports.connect.RestConnectionParams;
import com.pelroza.reports.connect.RestConnector;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Two runs of the same job key cannot overlap; a run that is still busy makes the next trigger
 * wait.
 */
@DisallowConcurrentExecution
public class LicenseService implements Job {
	static Logger logger = Logger.getLogger(LicenseService.class);

	RestConnector conn = RestConnector.getInstance();
	ConnectionParams rest = new RestConnectionParams();

	TenantPersistenceService tps;
	UserPersistenceService ups;

	/**
	 * Schedules both jobs under group1 with no initial delay, so each fires once at start and then
	 * every 24 hours (senJob) or every hour (licenseJob).
	 */
	public static void main(String[] args) throws SchedulerException {
		
		JobDetail job2 = JobBuilder.newJob(LicenseService.class).withIdentity("senJob", "group1").build();

		Trigger trigger2 = TriggerBuilder.newTrigger().withIdentity("senTrigger", "group1")
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(24).repeatForever()).build();

		Scheduler scheduler2 = new StdSchedulerFactory().getScheduler();
		scheduler2.start();
		scheduler2.scheduleJob(job2, trigger2);

		JobDetail job = JobBuilder.newJob(LicenseService.class).withIdentity("licenseJob", "group1").build();

		Trigger trigger = TriggerBuilder.newTrigger().withIdentity("licenseTrigger", "group1")
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(1).repeatForever()).build();

		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		scheduler.start();
		scheduler.scheduleJob(job, trigger);

	}

	/**
	 * The marketplace URL comes from MARKETPLACE_URL when set, otherwise the built-in default;
	 * credentials always come from the environment. The cloud persistence instance is created
	 * before the tenant and user services.
	 */
	public LicenseService() throws Exception {

		rest.setURL(Utils.hasEnvProperty("MARKETPLACE_URL") ? Utils.getEnvProperty("MARKETPLACE_URL") : "https://marketplace.atlassian.com");
		rest.setUsername(Utils.getEnvProperty("MARKETPLACE_USERNAME"));
		rest.setPassword(Utils.getEnvProperty("MARKETPLACE_PASSWORD"));

		PersistenceService.createCloudInstance();
		tps = new TenantPersistenceService();
		ups = new UserPersistenceService();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// JobKey.toString() yields "group.name", so only the hourly job matches here; any other
		// key, such as group1.senJob, links contacts.
		String key = context.getJobDetail().getKey().toString();
		if ("group1.licenseJob".equals(key)) {
			refreshLicenses();
		} else {
			linkContactsToLicenses();
		}
	}

	/**
	 * Lists every cloud license in one export call and, for each license with no tenant under the
	 * same add-on key and entitlement number, gives that number to the tenants of users whose
	 * email matches a contact. Any failure, such as a missing contact node, ends the whole pass at
	 * the catch below.
	 */
	private void linkContactsToLicenses() throws JobExecutionException {
		logger.debug("__________________________e2");
		try {
			String restpath = "/rest/2/vendors/" + Utils.getEnvProperty("MARKETPLACE_VENDOR_ID")
					+ "/reporting/licenses/export?accept=json&hosting=cloud";

			String url = restpath;
			logger.debug("e2: " + url);
			String response = conn.get(rest, url);
			JsonNode licNode = JsonUtils.stringToJsonNode(response);
			for (JsonNode lic : licNode) {
				String sen = lic.get("licenseId").asText();
				String addOnKey = lic.get("addonKey").asText();
				AioTenant[] t = tps.findByAddOnKeyAndServiceEntitlementNumber(addOnKey, sen);
				if (t.length == 0) {
					// The technical contact is tried first, so the billing contact's users only
					// affect tenants whose number is still blank after that step.
					String userEmail = lic.get("contactDetails").get("technicalContact").get("email").asText()
							.toLowerCase();
					if (StringUtils.isNotBlank(userEmail)) {

						AioUser[] users = ups.findByEmailAddress(userEmail);

						for (AioUser user : users) {
							// A tenant that already has a number is never overwritten, even when
							// several licenses name the same email.
							if (StringUtils.isBlank(user.getTenant().getServiceEntitlementNumber())) {
								logger.debug("e2: " + userEmail +", " + user.getTenant().getID() +", " + sen);
								user.getTenant().setServiceEntitlementNumber(sen);
								tps.save(user.getTenant());
							}
						}
					}

					userEmail = lic.get("contactDetails").get("billingContact").get("email").asText().toLowerCase();
					if (StringUtils.isNotBlank(userEmail)) {
						AioUser[] users = ups.findByEmailAddress(userEmail);

						for (AioUser user : users) {
							if (StringUtils.isBlank(user.getTenant().getServiceEntitlementNumber())) {
								logger.debug("e2: " + userEmail +", " + user.getTenant().getID() +", " + sen);
								user.getTenant().setServiceEntitlementNumber(sen);
								tps.save(user.getTenant());
							}
						}
					}
				}

			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.debug("__________________________e2 done");

	}

	/**
	 * For each tenant, finds its own license in the reporting API and decides whether to mark it
	 * active, inactive or delete it, then logs totals and a query for long-running evaluations.
	 */
	private void refreshLicenses() throws JobExecutionException {
		logger.debug("__________________________e1");
		try {
			String restpath = "/rest/2/vendors/" + Utils.getEnvProperty("MARKETPLACE_VENDOR_ID")
					+ "/reporting/licenses?hosting=cloud&limit=50";

			int count = 0;
			int i = 0;
			int countInactive = 0;
			int countNoSEN = 0;
			AioTenant[] allTenants = tps.findAll();
			Set<String> longRunningEvaluations = Sets.newTreeSet();
			for (AioTenant t : allTenants) {
				// Tenants with this base URL are left untouched and do not advance the progress
				// counter i.
				if ("https://vendor-instance.example".equals(t.getBaseUrl())) {
					continue;
				}
				i++;
				boolean active = false;
				boolean delete = false;
				String licenseId = t.getServiceEntitlementNumber();
				// A tenant without an entitlement number cannot be looked up, so it is kept
				// active.
				if (StringUtils.isBlank(licenseId)) {
					countNoSEN++;
					active = true;
				} else {
					try {
						// The text search can return other licenses, so each result is checked for
						// an exact id and add-on match below; if none matches, active stays false
						// and the tenant is saved as inactive.
						String path = restpath + "&text=" + licenseId + "&addon=" + t.getAddOnKey();

						String lic = conn.get(rest, path);
						JsonNode licNode = JsonUtils.stringToJsonNode(lic);

						if (licNode.has("licenses")) {
							JsonNode licenses = licNode.get("licenses");

							for (JsonNode license : licenses) {

								String licId = license.get("licenseId").asText();
								String addonKey = license.get("addonKey").asText();
								
								if (licenseId.equals(licId) && addonKey.equals(t.getAddOnKey())) {
									
									String status = license.get("status").asText();

									String strMaintEndDate = license.get("maintenanceEndDate").asText();
									Date maintenanceEndDate = DateUtils.toDate(strMaintEndDate, "yyyy-MM-dd");
									
									String strMaintStartDate = license.get("maintenanceStartDate").asText();
									Date maintenanceStartDate = DateUtils.toDate(strMaintStartDate, "yyyy-MM-dd");

									String licenseType = license.get("licenseType").asText();

									// not active: still counted as active up to 7 days after expiry;
									// deleted 60 days after expiry unless a trial is still running
									if (!"active".equals(status)) {

										// Pads columns to fixed widths; the last one is progress,
										// e.g. tenant 5 of 20 gives 5*100/20 = "25%".
										String log = licId + ", " + strMaintEndDate + ", "
												+ String.format("%1$10s", status) + ", "
												+ String.format("%1$10s", DateUtils.format(t.getTrialEnd(), "yyyy-MM-dd")) 
												+ ", " + String.format("%1$12s", t.getStatus()) 
												+ ", " + String.format("%1$50s", t.getBaseUrl())
												+ ", " + String.format("%1$4s", "" +  (i * 100 / allTenants.length)  + "%")
												;

										if (expired(maintenanceEndDate, t, 7)) {
											countInactive++;
											log += " ----";
										} else {
											active = true;
										}

										// Deletion needs both more than 60 days past expiry and no
										// trial still running; a null trial end counts as ended.
										if (expired(maintenanceEndDate, t, 60) &&
												(t.getTrialEnd() == null || t.getTrialEnd().before(new Date())) ) {
											delete = true;
											log += " ****";
											count++;
										}

										logger.debug("e1: " + log);

									} else { // status is active
										active = true;
									}
									// An evaluation spanning more than 90 days is forced inactive
									// whatever its status, and an active tenant gets its trial end
									// set to the maintenance end.
									if ("EVALUATION".equals(licenseType) &&
											DateUtils.daysBetween(maintenanceStartDate, maintenanceEndDate) > 90){
										
										longRunningEvaluations.add(licenseId);
										active = false;
										if (t.getLicenseActive()) {
											t.setTrialEnd(maintenanceEndDate);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// leave the tenant unchanged when its license can't be read
						continue;
					}
				}

				// Deletion takes precedence over the active flag; otherwise the flag is saved even
				// when unchanged.
				if (delete) {
					tps.delete(t);
				} else {
					t.setLicenseActive(active);
					tps.save(t);
				}

			}
			logger.debug("e1 Removed: " + count + ";Inactive: " + countInactive + "; Total: " + allTenants.length
					+ "; Percentage: " + (countInactive * 100 / allTenants.length) + "; No SEN: " + countNoSEN
					);
			
			logger.debug("e1 Long running evaluations: SELECT * FROM \"aioTenant\" where \"serviceEntitlementNumber\" in ('" 
					+ Joiner.on("','").join(longRunningEvaluations) + "')"
					+ " and \"lastAllowedDate\" is not null order by \"lastAllowedDate\" desc");
			

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.debug("__________________________e1 done");

	}

	/**
	 * True only when the end date is before now and DateUtils.daysBetween(now, end) exceeds the
	 * given number of days.
	 */
	private boolean expired(Date maintenanceEndDate, AioTenant t, int days) {
		Date now = new Date();		
		
		return (maintenanceEndDate.before(now) &&
				DateUtils.daysBetween(now, maintenanceEndDate) > days);
	}

}
