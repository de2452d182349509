package com.pelroza.reports.persistence;

import net.java.ao.Entity;

/**
 * Model class to encapsulate shared report metadata
 * 
 */
public interface AioSharedReport extends Entity {

	AioUser getUser();

	void setUser(AioUser user);

	AioTeam getTeam();

	void setTeam(AioTeam team);
	
	AioReport getReport();

	void setReport(AioReport report);
}
