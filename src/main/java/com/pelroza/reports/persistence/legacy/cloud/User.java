/*
 * A JPA entity for an account that belongs to a required Tenant. Report uses it as both owner and
 * share target. It stores login counters and dates, email address, time zone and keys, plus
 * byte-array and string credential values whose getters are JsonIgnore'd, so Jackson leaves them
 * out of output. It holds no logic beyond its accessors.
 */
package com.pelroza.reports.persistence.legacy.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "Users")
public class User implements Serializable {

	private static final long serialVersionUID = 1333107468927670027L;
	/**
	 * A primitive long, so an unsaved user reads 0 rather than null, unlike the Long id in Report.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column
	long id;

	/**
	 * The tenant is required because TENANT_ID is not nullable. It loads lazily and is left out of
	 * JSON.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TENANT_ID", nullable = false)
	@JsonIgnore
	Tenant tenant;

	String userkey;

	byte[] eu; // encrypted username - useraccountid

	Date lastLoginDate;

	String emailAddress;

	/**
	 * Wrapper counters that stay null until set; this class never increments them.
	 */
	Integer loginCount;

	Integer loginDaysCount;

	Date emailUpdateDate;

	byte[] ep; // encrypted password

	String OAuthTokenSecret;

	String addOnUserKey;

	String timezone;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Integer getLoginCount() {
		return loginCount;
	}

	public void setLoginCount(Integer loginCount) {
		this.loginCount = loginCount;
	}

	public Integer getLoginDaysCount() {
		return loginDaysCount;
	}

	public void setLoginDaysCount(Integer loginDaysCount) {
		this.loginDaysCount = loginDaysCount;
	}

	public Date getEmailUpdateDate() {
		return emailUpdateDate;
	}

	public void setEmailUpdateDate(Date emailUpdateDate) {
		this.emailUpdateDate = emailUpdateDate;
	}

	public String getUserkey() {
		return userkey;
	}

	public void setUserkey(String userkey) {
		this.userkey = userkey;
	}

	/**
	 * Both accessors are JsonIgnore'd, so Jackson neither writes nor reads this value.
	 */
	@JsonIgnore
	public byte[] getEp() {
		return ep;
	}

	@JsonIgnore
	public void setEp(byte[] ep) {
		this.ep = ep;
	}

	@JsonIgnore
	public byte[] getEu() {
		return eu;
	}

	@JsonIgnore
	public void setEu(byte[] eu) {
		this.eu = eu;
	}

	/**
	 * Only the getter is annotated. The stored column name follows the capitalised field name
	 * because JPA uses field access here.
	 */
	@JsonIgnore
	public String getOAuthTokenSecret() {
		return OAuthTokenSecret;
	}

	public void setOAuthTokenSecret(String oAuthTokenSecret) {
		OAuthTokenSecret = oAuthTokenSecret;
	}

	public String getAddOnUserKey() {
		return addOnUserKey;
	}

	public void setAddOnUserKey(String addOnUserKey) {
		this.addOnUserKey = addOnUserKey;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

}
