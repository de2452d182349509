/*
 * Stores tenants, which are identified by a client key and an add-on key, and applies lifecycle
 * events to them. registerLifecycleEvent is the main path: it looks the tenant up, creates it on
 * first install, checks a signed Authorization header on reinstall before accepting a new shared
 * secret, and records the event as the tenant's status. delete removes a tenant along with its
 * users and the reports, schedules, shares and teams that belong to them.
 */
package com.pelroza.reports.persistence;

import com.pelroza.reports.connect.JWT;
import com.pelroza.reports.connect.JWTHandler;
import com.pelroza.reports.exception.MultipleTenantsFoundException;
import com.pelroza.reports.exception.TenantNotFoundException;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.model.LifecycleEventType;
import com.pelroza.reports.model.TenantDTO;

import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

public class TenantPersistenceService {
	private final PersistenceService persistenceService;

	private JWTHandler jwtHandler = new JWTHandler();

	public TenantPersistenceService() throws Exception {
		persistenceService = PersistenceService.getInstance();
	}

	/**
	 * Exactly one match is required: none throws TenantNotFoundException, and more than one throws
	 * MultipleTenantsFoundException.
	 */
	public AioTenant findByClientKeyAndAddOnKey(String clientKey, String addOnKey)
			throws SQLException, TenantNotFoundException, MultipleTenantsFoundException {
		AioTenant[] tenants = persistenceService.find(AioTenant.class, "clientKey = ? and addOnKey = ?",
				clientKey, addOnKey);
		if (tenants == null || tenants.length == 0)
			throw new TenantNotFoundException(addOnKey);
		else if (tenants.length > 1)
			throw new MultipleTenantsFoundException(clientKey, addOnKey);
		return tenants[0];
	}

	public AioTenant registerLifecycleEvent(LifecycleEventType lifecycleEvent,
			TenantDTO tenant, HttpServletRequest request) throws Exception {
		AioTenant savedTenant = null;
		// Only TenantNotFoundException is caught, so duplicate tenants still abort the call. An
		// unknown tenant is created only on INSTALLED; any other event for it returns null and
		// saves nothing.
		try {
			savedTenant = findByClientKeyAndAddOnKey(tenant.getClientKey(),
					tenant.getAddOnKey());
		} catch (TenantNotFoundException tnf) {
			savedTenant = null;
		}
		if (savedTenant == null) {
			// first save tenant information
			if (LifecycleEventType.INSTALLED.equals(lifecycleEvent)) {
				savedTenant = create(tenant);
				// create has already saved the new tenant; these trial and install dates are
				// written by the save at the end of the method.
				savedTenant.setTrialStarted(new Date());
				savedTenant.setTrialEnd(DateUtils.addDays(new Date(), 30));
				savedTenant.setInstallDate(new Date());
			}
		} else {
			if (LifecycleEventType.INSTALLED
					.equals(lifecycleEvent)) {
				// Verification uses the shared secret stored before this install, which is why it
				// runs before setSharedSecret.
				verifyInstallRequest(request, savedTenant);
				savedTenant.setSharedSecret(tenant.getSharedSecret());
			}
			savedTenant.setStatus(lifecycleEvent);
			savedTenant.setStatusDate(new Date());
			// A blank entitlement number in the event keeps the stored one.
			if (StringUtils.hasText(tenant.getServiceEntitlementNumber()))
				savedTenant.setServiceEntitlementNumber(tenant
						.getServiceEntitlementNumber());
		}
		if (savedTenant != null)
			savedTenant = save(savedTenant);
		return savedTenant;
	}

	/**
	 * Only the first header named Authorization, in any letter case, is checked. The token's
	 * issuer must equal the stored client key and its signature must validate with the stored
	 * shared secret; otherwise, including when no such header exists, an exception is thrown.
	 */
	private void verifyInstallRequest(HttpServletRequest request, AioTenant savedTenant)
			throws Exception {
		JWT jwt = null;
		boolean valid = false;
		Enumeration<String> hNames = request.getHeaderNames();
		while (hNames.hasMoreElements()) {
			String JWT = null;
			String hName = hNames.nextElement();
			if (hName.equalsIgnoreCase("Authorization")) {
				JWT = request.getHeader(hName);
				// Drops everything up to the first space, so "JWT abc" becomes "abc"; a value with
				// no space is used whole, because indexOf returns -1 and -1 + 1 is 0.
				JWT = JWT.substring(JWT.indexOf(" ") + 1);
				jwt = jwtHandler.toObject(JWT);
				if (jwt.getIss().equals(
						savedTenant.getClientKey()))
					valid = jwtHandler.validate(JWT,
							savedTenant.getSharedSecret());
				break;
			}
		}

		if (!valid)
			throw new Exception("Plugin Install request is not valid");
	}

	/**
	 * Copies every DTO field onto a new row, marks the license active, and saves it.
	 */
	private AioTenant create(TenantDTO tenant) throws SQLException {
		AioTenant newTenant = this.create();
		newTenant.setAddOnKey(tenant.getAddOnKey());
		newTenant.setBaseUrl(tenant.getBaseUrl());
		newTenant.setClientKey(tenant.getClientKey());
		newTenant.setDescription(tenant.getDescription());
		newTenant.setOauthClientId(tenant.getOauthClientId());
		newTenant.setPluginsVersion(tenant.getPluginsVersion());
		newTenant.setProductType(tenant.getProductType());
		newTenant.setPublicKey(tenant.getPublicKey());
		newTenant.setServerVersion(tenant.getServerVersion());
		newTenant.setServiceEntitlementNumber(tenant
				.getServiceEntitlementNumber());
		newTenant.setSharedSecret(tenant.getSharedSecret());
		newTenant.setLicenseActive(true);
		return this.save(newTenant);
	}

	public AioTenant create() throws SQLException {
		return persistenceService.create(AioTenant.class);
	}

	public AioTenant save(AioTenant tenant) throws SQLException {
		return persistenceService.save(tenant);
	}

	public int count() throws SQLException {
		// Counts by loading every tenant row.
		return persistenceService.find(AioTenant.class).length;
	}

	public void deleteAll() throws SQLException {
		// Removes tenant rows only; unlike delete(AioTenant), it removes no users or reports.
		persistenceService.delete(persistenceService.find(AioTenant.class));
	}

	public AioTenant[] findByAddOnKeyAndServiceEntitlementNumber(String addOnKey, String sen) throws SQLException
	{
		return persistenceService.find(AioTenant.class, "addOnKey = ? and serviceEntitlementNumber = ?", addOnKey, sen);
	}

	/**
	 * Deletes bottom-up for each user: report shares, schedule recipients, schedules and reports,
	 * then team members, owned teams and the user's team shares, and finally the users and the
	 * tenant. Each child is removed before the row it references.
	 */
	public void delete(AioTenant t) throws SQLException {
		AioUser[] users = persistenceService.find(AioUser.class, "tenantID = ?" , t.getID());
		for (AioUser user : users) {
			for(AioReport report: user.getReports())
			{
				//delete report shares and schedules
				persistenceService.delete(persistenceService.find(AioSharedReport.class, "reportID = ?" , report.getID()));
				AioScheduledReport[] schReps = persistenceService.find(AioScheduledReport.class, "reportID = ?" , report.getID());
				for (AioScheduledReport schRep : schReps) 
				{
					// Recipients are deleted before their schedule, and schedules before their
					// report.
					persistenceService.delete(persistenceService.find(AioSchedRepRcpt.class, "scheduledReportID = ?" , schRep.getID()));
				}
				persistenceService.delete(schReps);
			}
			//delete all the reports of this user
			persistenceService.delete(user.getReports());		
			for (AioTeam team : user.getTeams()) 
			{
				persistenceService.delete(team.getMembers());			
			}
			persistenceService.delete(user.getTeams());
			persistenceService.delete(persistenceService.find(AioSharedTeam.class, "userID = ?" , user.getID()));
		}
		persistenceService.delete(users);
		persistenceService.delete(new AioTenant[] {t});
	}

	public AioTenant[] findAll() throws SQLException {
		return persistenceService.find(AioTenant.class);
	}

	public AioTenant[] findByBaseUrl(String baseUrl) throws SQLException {
		// More than one tenant can share a base URL, so this returns an array.
		return persistenceService.find(AioTenant.class, "baseUrl = ?", baseUrl);
	}
}
