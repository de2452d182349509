/*
 * Carries the JSON body posted to the add-on on each lifecycle event. Jackson binds each property
 * to the field of the same name through the setters, skips unknown properties, and leaves any
 * absent property null, so any of these strings may be null on one event and set on another.
 */
package com.pelroza.reports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of the tracker's lifecycle callbacks (installed, enabled, disabled, uninstalled).
 * The add-on key arrives as "key".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TenantDTO {
	/**
	 * Set only by what the callback body carries; nothing here checks it against an installation
	 * already stored.
	 */
	String clientKey;
	/**
	 * The JSON name is key, not addOnKey. The annotation on the field renames the whole property,
	 * so reading binds key to addOnKey, and writing a TenantDTO also emits key.
	 */
	@JsonProperty("key")
	String addOnKey;
	/**
	 * Held as received from the body; no getter or setter transforms it.
	 */
	String sharedSecret;
	String serviceEntitlementNumber;
	String baseUrl;
	String description;
	String oauthClientId;
	String pluginsVersion;
	String productType;
	String publicKey;
	String serverVersion;

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public String getAddOnKey() {
		return addOnKey;
	}

	public void setAddOnKey(String addOnKey) {
		this.addOnKey = addOnKey;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	public String getServiceEntitlementNumber() {
		return serviceEntitlementNumber;
	}

	public void setServiceEntitlementNumber(String serviceEntitlementNumber) {
		this.serviceEntitlementNumber = serviceEntitlementNumber;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOauthClientId() {
		return oauthClientId;
	}

	public void setOauthClientId(String oauthClientId) {
		this.oauthClientId = oauthClientId;
	}

	public String getPluginsVersion() {
		return pluginsVersion;
	}

	public void setPluginsVersion(String pluginsVersion) {
		this.pluginsVersion = pluginsVersion;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}
}
