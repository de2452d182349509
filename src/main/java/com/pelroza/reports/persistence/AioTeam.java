/*
 * Active Objects entity for a named team with an owner; members come from AioTeamMember rows,
 * shared reports through AioSharedReport, and users it is shared with through AioSharedTeam.
 */
package com.pelroza.reports.persistence;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;

/**
 * Model class to encapsulate team metadata
 * 
 */
public interface AioTeam extends Entity {

	AioUser getOwner();

	void setOwner(AioUser owner);

	String getName();

	void setName(String name);

	@OneToMany
	AioTeamMember[] getMembers();

	@ManyToMany(value = AioSharedReport.class)
	AioReport[] getSharedReports();

	@ManyToMany(value = AioSharedTeam.class)
	AioUser[] getSharedWithUsers();
}
