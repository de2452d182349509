/*
 * Manages teams owned by a user: creating or renaming them, replacing their member lists, sharing
 * them with other users, and deleting them together with dependent rows. Ownership is checked
 * through findTeamById(AioUser, Object). Users named in request JSON are found or created by
 * UserPersistenceService before membership or share rows are written. Shares made by shareTeam are
 * stored with auto=false, so it can replace them without touching shares created with auto=true.
 */
package com.pelroza.reports.persistence;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class TeamPersistenceService 
{
	private final PersistenceService persistenceService;
	
	public TeamPersistenceService() throws Exception
	{
		persistenceService = PersistenceService.getInstance();
	}
	
	/**
	 * The team map must hold "name" and "members" (a JSON array string) and may hold "teamId";
	 * with no ID, a new team owned by loggedInUser is created, otherwise the caller must own the
	 * team.
	 */
	public void createOrUpdate(DTO dto, AioUser loggedInUser) throws Exception
	{
		Map<String, Object> team = dto.getTeam();
		UserPersistenceService ups = new UserPersistenceService();
		Object teamId = team.get("teamId");
		AioTeam aioTeam = null;
		if(teamId == null)
		{
			aioTeam = persistenceService.create(AioTeam.class);
			aioTeam.setOwner(loggedInUser);
		}
		else
		{
			// All existing members are deleted next, so the request's member list replaces the old
			// membership instead of adding to it.
			aioTeam = findTeamById(loggedInUser, teamId);
			//now delete old members of this team
			persistenceService.delete(aioTeam.getMembers());
		}
		aioTeam.setName(team.get("name").toString());
		// The team is saved before the loop so that member rows reference a persisted team that
		// has an ID.
		aioTeam = save(aioTeam);
		JsonNode members = JsonUtils.stringToJsonNode(team.get("members").toString());
		for (JsonNode member : members) 
		{
			AioUser _aioUser = ups.findOrCreateAioUser(loggedInUser, member);
			
			AioTeamMember tm = persistenceService.create(AioTeamMember.class);
			tm.setTeam(aioTeam);
			tm.setUser(_aioUser);
			tm = persistenceService.save(tm);
		}
	}

	public AioTeam findTeamById(AioUser loggedInUser, Object teamId)
			throws SQLException, Exception {
		// teamId may be any object whose toString is a decimal integer, such as 7 or "7"; anything
		// else throws NumberFormatException.
		AioTeam aioTeam = persistenceService.findById(AioTeam.class, Integer.parseInt(teamId.toString()));
		if(!loggedInUser.equals(aioTeam.getOwner()))
			throw new Exception("You do not have permission to modify this team");
		return aioTeam;
	}

	private AioTeam save(AioTeam aioTeam)
			throws SQLException {
		return persistenceService.save(aioTeam);
	}

	/**
	 * An owner deletes the team's members, team shares, report shares and schedule recipients
	 * before the team row itself. Anyone else only removes their own AioSharedTeam row, and the
	 * team stays.
	 */
	public void delete(String teamId, AioUser loggedInUser) throws SQLException, Exception {
		AioTeam aioTeam = findTeamById(teamId);
		if(aioTeam.getOwner().equals(loggedInUser))
		{
			persistenceService.delete(aioTeam.getMembers());
			persistenceService.delete(persistenceService.find(AioSharedTeam.class, "teamID = ?" , aioTeam.getID()));
			persistenceService.delete(persistenceService.find(AioSharedReport.class, "teamID = ?" , aioTeam.getID()));
			persistenceService.delete(persistenceService.find(AioSchedRepRcpt.class, "teamID = ?" , aioTeam.getID()));
			persistenceService.delete(new AioTeam[]{aioTeam});
		}
		else
		{
			//let the user delete the shared team
			persistenceService.delete(persistenceService.find(AioSharedTeam.class, "teamID = ? and userID = ?" , aioTeam.getID(), loggedInUser.getID()));
		}
	}

	public AioTeam findTeamById(String teamId) throws NumberFormatException,
			SQLException {
		return persistenceService.findById(AioTeam.class, Integer.parseInt(teamId));
	}

	public List<AioTeam> getUserTeams(AioUser user) 
	{
		// Owned teams come first in the list, followed by the teams shared with the user.
		List<AioTeam> teams = Lists.newArrayList(user.getTeams());
		teams.addAll(Lists.newArrayList(user.getSharedTeams()));
		return teams;
	}

	public void shareTeam(JsonNode shareData, AioUser loggedInUser) throws Exception 
	{
		UserPersistenceService ups = new UserPersistenceService();
		int teamId = Integer.parseInt(JsonUtils.text(shareData, "ID"));
		findTeamById(loggedInUser, teamId);
		// Only auto=false shares are cleared before "users" is applied again; auto shares survive,
		// and shareTeamWithUser then skips any user who already holds one.
		persistenceService.delete(manualTeamShares(teamId));
		for (JsonNode user : shareData.get("users")) 
		{
			AioUser _aioUser = ups.findOrCreateAioUser(loggedInUser, user);
			shareTeamWithUser(_aioUser, teamId, false, loggedInUser);
		}
	}

	private AioSharedTeam[] manualTeamShares(int teamId) throws SQLException 
	{
		return persistenceService.find(AioSharedTeam.class, 
				"teamID = ? and auto = ?", teamId, false);
	}

	public List<Map<String, String>> shareTeamUsers(String teamId,
			AioUser loggedInUser) throws NumberFormatException, SQLException 
	{
		AioTeam aioTeam = findTeamById(teamId);
		// A non-owner gets a SecurityException; each entry has type "user" and the user's userkey.
		if(!loggedInUser.equals(aioTeam.getOwner()))
			throw new SecurityException("You do not have permission to view this team");
		List<Map<String, String>> users = Lists.newArrayList();
		for (AioUser aioUser : aioTeam.getSharedWithUsers()) 
		{
			Map<String, String> m = Maps.newHashMap();
			m.put("type", "user");
			m.put("userkey", aioUser.getUserkey());
			users.add(m);
		}
		return users;
	}

	public void shareTeamWithUser(AioUser user, int teamId, boolean auto,
			AioUser loggedInUser) throws SQLException {
		// Sharing with yourself does nothing, and the existence check keeps this method from
		// adding a second share row for the same team and user.
		if(user.equals(loggedInUser))
			return;
		if(persistenceService.find(AioSharedTeam.class, "teamID = ? and userID = ?" , teamId, user.getID()).length == 0)
		{
			AioSharedTeam sr = persistenceService.create(AioSharedTeam.class);
			sr.setTeam(findTeamById(""+teamId));
			sr.setUser(user);
			sr.setAuto(auto);
			sr = persistenceService.save(sr);
		}
	}
}
