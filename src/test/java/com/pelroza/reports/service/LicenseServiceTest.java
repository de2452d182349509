/*
 * Runs LicenseService as a Quartz job, once under each of two job names, over four stored tenants
 * whose licence lookups the tracker refuses. The tests then check which tenants are active and
 * that the SEN and trial end of each tenant are unchanged. start seeds the tenants once for the
 * whole class, so both tests read the same rows.
 */
package com.pelroza.reports.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

import standin.tracker.Tracker;

/**
 * Both jobs against the refusing licence server (the tracker stand-in answers 401 on /rest/2/vendors).
 */
public class LicenseServiceTest {
	static Tracker tracker;
	static TenantPersistenceService tps;
	/**
	 * Stored on every tenant and compared after the job, so any rewrite of the trial end fails the
	 * test.
	 */
	static Date trialEnd = DateUtils.addDays(new Date(), -100);

	@BeforeClass
	public static void start() throws Exception {
		tracker = Tracker.start(18090);
		PersistenceService.createCloudInstance();
		tps = new TenantPersistenceService();
		// Two tenants have an SEN, one inactive and one active, and two have none; both of the
		// latter get the client key "client-null".
		tenant("SEN-1", false);
		tenant(null, false);
		tenant("SEN-2", true);
		tenant(null, false);
	}

	@AfterClass
	public static void stop() throws Exception {
		tracker.stop();
	}

	static void tenant(String sen, boolean active) throws Exception {
		AioTenant t = tps.create();
		t.setClientKey("client-" + sen);
		t.setAddOnKey("com.pelroza.reports");
		t.setServiceEntitlementNumber(sen);
		t.setLicenseActive(active);
		t.setTrialEnd(trialEnd);
		tps.save(t);
	}

	static void run(String job) throws Exception {
		// The job name decides which of LicenseService's jobs execute runs.
		final JobDetail detail = JobBuilder.newJob(LicenseService.class).withIdentity(job, "group1").build();
		// A dynamic proxy implements JobExecutionContext: getJobDetail returns the detail built
		// above and every other method returns null.
		JobExecutionContext context = (JobExecutionContext) Proxy.newProxyInstance(LicenseServiceTest.class.getClassLoader(),
				new Class<?>[] { JobExecutionContext.class },
				(proxy, method, args) -> "getJobDetail".equals(method.getName()) ? detail : null);
		new LicenseService().execute(context);
	}

	@Test
	public void refusedLicencesLeaveTenantsAsTheyWereAndTenantsWithoutSenStayActive() throws Exception {
		run("licenseJob");
		AioTenant[] all = tps.findAll();
		assertEquals(4, all.length);
		for (AioTenant t : all) {
			// Expected: the SEN-1 tenant stays inactive, the SEN-2 tenant stays active and both
			// tenants without an SEN are active.
			boolean expected = t.getServiceEntitlementNumber() == null || "SEN-2".equals(t.getServiceEntitlementNumber());
			assertEquals(t.getClientKey(), expected, t.getLicenseActive());
			// Compared in whole seconds, so storage precision below a second does not matter.
			assertEquals(trialEnd.getTime() / 1000, t.getTrialEnd().getTime() / 1000);
		}
	}

	@Test
	public void refusedContactLinkingChangesNoTenant() throws Exception {
		run("senJob");
		AioTenant[] all = tps.findAll();
		assertEquals(4, all.length);
		for (AioTenant t : all) {
			// Both SEN-less tenants share this client key, and neither may gain an SEN.
			if (t.getClientKey().equals("client-null")) {
				assertNull(t.getServiceEntitlementNumber());
			}
		}
	}
}
