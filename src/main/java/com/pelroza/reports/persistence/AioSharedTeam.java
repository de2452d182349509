package com.pelroza.reports.persistence;

import net.java.ao.Entity;

/**
 * Model class to encapsulate shared team metadata (association of a user with a team)
 * 
 */
public interface AioSharedTeam extends Entity {

	AioUser getUser();

	void setUser(AioUser user);

	AioTeam getTeam();

	void setTeam(AioTeam team);

	boolean isAuto();

	void setAuto(boolean auto);
}
