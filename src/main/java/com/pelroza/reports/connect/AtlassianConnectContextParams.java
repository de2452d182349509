/*
 * Mutable bean that holds the context values an Atlassian Connect request carries. It is filled
 * through setters and printed whole by toString. Two setters derive extra state. setXdm_c also
 * fills aok, which has no setter of its own. setTrialExpirationDays stores a day count computed
 * from a Date, not the value passed in.
 */
package com.pelroza.reports.connect;

import com.pelroza.reports.helper.DateUtils;

import java.util.Date;

public class AtlassianConnectContextParams {
	private String lic;
	private String loc;
	private String tz;
	private String cp;
	private String xdm_e;
	private String xdm_c;
	private String user_id;
	private String user_key;
	private String jwt;
	/**
	 * Holds the day count DateUtils.daysBetweenNow returns for the trial end; it stays zero until
	 * setTrialExpirationDays is called.
	 */
	private int trialExpirationDays;
	private boolean showTrialMessage = false;
	private String aok;
	public String getLic() {
		return lic;
	}

	public void setLic(String lic) {
		this.lic = lic;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public String getTz() {
		return tz;
	}

	public void setTz(String tz) {
		this.tz = tz;
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getXdm_e() {
		return xdm_e;
	}

	public void setXdm_e(String xdm_e) {
		this.xdm_e = xdm_e;
		
	}

	public String getXdm_c() {
		return xdm_c;
	}

	public void setXdm_c(String xdm_c) {
		this.xdm_c = xdm_c;
		// The add-on key sits between the first "-" and "__"
		String addOnKey = xdm_c.substring(xdm_c.indexOf("-") + 1, xdm_c.indexOf("__"));
		this.aok = addOnKey;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_key() {
		return user_key;
	}

	public void setUser_key(String user_key) {
		this.user_key = user_key;
	}

	public String getJwt() {
		return jwt;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}

	@Override
	public String toString() {
		return "AtlassianConnectContextParams [lic=" + lic + ", loc=" + loc
				+ ", tz=" + tz + ", cp=" + cp + ", xdm_e=" + xdm_e
				+ ", xdm_c=" + xdm_c + ", user_id=" + user_id + ", user_key="
				+ user_key + ", jwt=" + jwt + ", trialExpirationDays="
				+ trialExpirationDays + ", showTrialMessage=" + showTrialMessage + ", aok=" + aok + "]";
	}

	public void setTrialExpirationDays(Date trialEnd) {
		// The long result is narrowed to int with a cast.
		this.trialExpirationDays = (int) DateUtils.daysBetweenNow(trialEnd);
	}

	public int getTrialExpirationDays() {
		return trialExpirationDays;
	}


	public void setShowTrialMessage(boolean showTrialMessage) {
		this.showTrialMessage = showTrialMessage;
	}

	public boolean isShowTrialMessage() {
		return showTrialMessage;
	}

	public String getAok() {
		return aok;
	}

	

}
