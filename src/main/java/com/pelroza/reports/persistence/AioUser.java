/*
 * ActiveObjects entity for a user: each get/set pair is a persisted column, and the annotated
 * getters expose relationships that the library resolves from other tables rather than from
 * columns on this one. A user belongs to one AioTenant and owns reports and teams. Shared reports,
 * scheduled reports, the teams a user belongs to and the teams shared with them are reached
 * through the join entities named in the @ManyToMany annotations.
 */
package com.pelroza.reports.persistence;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.OneToOne;

public interface AioUser extends Entity 
{
	public String getUserkey();
	public void setUserkey(String userkey);
	
	public AioTenant getTenant();
	public void setTenant(AioTenant tenant);

	public Date getLastLoginDate();
	public void setLastLoginDate(Date lastLoginDate);
	
	public String getEmailAddress();
	public void setEmailAddress(String emailAddress);
	
	public Integer getLoginDaysCount();
	public void setLoginDaysCount(Integer daysCount);
	
	public String getTimeZone();
	public void setTimeZone(String timeZone);
	
	public String getoAuthTokenSecret();
	public void setoAuthTokenSecret(String tokenSecret);
	
	public String getDisplayName();
	public void setDisplayName(String displayName);
	
	public String getUsername();
	public void setUsername(String username);
	
	public String getLocale();
	public void setLocale(String locale);
	
	/**
	 * There is no setter: the reports come from AioReport rows that point back at this user.
	 */
	@OneToMany
	public AioReport[] getReports();
	
	/**
	 * To share or unshare, create or delete AioSharedReport join rows; this getter only reads
	 * them.
	 */
	@ManyToMany(AioSharedReport.class)
	public AioReport[] getSharedReports();
	
	@ManyToMany(AioSchedRepRcpt.class)
	public AioScheduledReport[] getScheduledReports();
		
	public String getTableauKey();
	public void setTableauKey(String tblKey);

	@OneToMany
	public AioTeam[] getTeams();

	@ManyToMany(AioTeamMember.class)
	public AioTeam[] getMemberOfTeams();
	
	public String getRestApiToken();
	public void setRestApiToken(String restApiToken);
	
	public String getTableauAccessCode();
	public void setTableauAccessCode(String tableauAccessCode);
	
	public String getoAuthTokenStr();
	public void setoAuthTokenStr(String oAuthTokenStr);
	
	@OneToOne
	public AioUserPreferences getPreferences();
	
	@ManyToMany(AioSharedTeam.class)
	public AioTeam[] getSharedTeams();
}
