package com.pelroza.reports.persistence;

import net.java.ao.Entity;

/**
 * Model class to encapsulate team member metadata
 * 
 */
public interface AioTeamMember extends Entity {

	AioUser getUser();

	void setUser(AioUser user);

	AioTeam getTeam();

	void setTeam(AioTeam team);
}
