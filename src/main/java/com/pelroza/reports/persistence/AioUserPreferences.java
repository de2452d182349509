/*
 * ActiveObjects entity holding one user's settings for a daily summary email, linked back to the
 * AioUser whose @OneToOne getter reads it.
 */
package com.pelroza.reports.persistence;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface AioUserPreferences extends Entity 
{
	public AioUser getUser();
	public void setUser(AioUser user);
	
	public boolean isDailySummary();
	public void setDailySummary(boolean dailySummary);
	
	public Date getSummaryNextSendDate();
	public void setSummaryNextSendDate(Date summaryNextSendDate);
	
	public boolean isCustomEmailTemplate();
	public void setCustomEmailTemplate(boolean customEmailTemplate);
	
	public String getEmailSubject();
	public void setEmailSubject(String subject);
	
	/**
	 * UNLIMITED lets the body exceed the default string column length; the getter and the setter
	 * both carry it.
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getEmailBody();
	@StringLength(StringLength.UNLIMITED)
	public void setEmailBody(String emailBody);
}
