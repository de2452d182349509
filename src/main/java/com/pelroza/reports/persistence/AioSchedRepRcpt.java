/*
 * Active Objects entity for one recipient of a scheduled report, holding a user and/or team, the
 * schedule, and a per-recipient unsubscribe link.
 */
package com.pelroza.reports.persistence;

import net.java.ao.Entity;

/**
 * Model class to encapsulate scheduled report recipient metadata
 * 
 */
public interface AioSchedRepRcpt extends Entity {
	AioUser getRecipient();

	void setRecipient(AioUser recipient);

	AioTeam getTeam();

	void setTeam(AioTeam team);

	AioScheduledReport getScheduledReport();

	void setScheduledReport(AioScheduledReport scheduledReport);
	
	String getUnsubscribeLink();
	
	void setUnsubscribeLink(String unsubscribeLink);
}
