/*
 * Active Objects entity describing an installed tenant: identity and keys, product and version
 * data, lifecycle status, license and trial dates, usage dates, and a link to its AioPermissions
 * record. OAuthParams.build reads it and, on the hosted path, rewrites its base URL and add-on
 * key.
 */
package com.pelroza.reports.persistence;

import com.pelroza.reports.model.LifecycleEventType;

import java.util.Date;

import net.java.ao.Entity;

/**
 * Model class to encapsulate an installed tenant and its license and lifecycle data.
 * 
 */
public interface AioTenant extends Entity {
	String getClientKey();

	void setClientKey(String clientKey);

	LifecycleEventType getStatus();

	void setStatus(LifecycleEventType status);

	String getAddOnKey();

	void setAddOnKey(String addOnKey);

	String getPublicKey();

	void setPublicKey(String publicKey);

	String getSharedSecret();

	void setSharedSecret(String sharedSecret);

	String getServerVersion();

	void setServerVersion(String serverVersion);

	String getPluginsVersion();

	void setPluginsVersion(String pluginsVersion);

	String getBaseUrl();

	void setBaseUrl(String baseUrl);

	String getProductType();

	void setProductType(String productType);

	String getDescription();

	void setDescription(String description);

	String getServiceEntitlementNumber();

	void setServiceEntitlementNumber(String serviceEntitlementNumber);

	Date getTrialStarted();

	void setTrialStarted(Date trialStarted);

	Date getTrialEnd();

	void setTrialEnd(Date trialEnd);

	String getLicense();

	void setLicense(String license);

	Date getStatusDate();

	void setStatusDate(Date status);

	Date getInstallDate();

	void setInstallDate(Date installDate);

	Date getUninstallDate();

	void setUninstallDate(Date installDate);

	Date getLastUseDate();

	void setLastUseDate(Date lastUseDate);

	Date getLastAllowedDate();

	void setLastAllowedDate(Date lastAllowedDate);

	String getOauthClientId();

	void setOauthClientId(String oauthClientId);

	/**
	 * The getter returns Boolean while the setter takes boolean, so a value never written reads as
	 * null and must be checked before unboxing.
	 */
	Boolean getLicenseActive();

	void setLicenseActive(boolean licenseActive);

	/**
	 * Same Boolean getter and boolean setter pairing as the license active flag.
	 */
	Boolean getLicenseMismatch();

	void setLicenseMismatch(boolean licenseMismatch);

	/**
	 * AdminPersistenceService sets this after saving a permissions record, so tenants share the
	 * record they point to.
	 */
	AioPermissions getPermissions();

	void setPermissions(AioPermissions permissions);
}
