/*
 * Process-wide singleton that routes every create, read, count and delete to whichever backend is
 * set, a host-supplied ActiveObjects or a self-built EntityManager. Each operation checks em first
 * and ao second, so if both were set the ao result would replace the em one, and with neither set,
 * reads return null or 0. One of the two factory methods must run before getInstance, and
 * whichever runs first fixes the backend for the life of the process.
 */
package com.pelroza.reports.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.service.SchedulerService;

import java.sql.SQLException;

import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.builder.EntityManagerBuilder;

import org.apache.log4j.Logger;

/**
 * 
 * The class uses the host's ActiveObjects service when created as a hosted instance
 * and a standalone EntityManager configured from environment properties when
 * created as a cloud instance.
 */
public class PersistenceService 
{
	private ActiveObjects ao;
	private EntityManager em;
	private static PersistenceService persistenceService;
	private static Logger logger = Logger.getLogger(SchedulerService.class);
	/**
	 * Set to true by createHostedInstance and to false by createCloudInstance.
	 */
	private static boolean server = false;

	public ActiveObjects getAo() {
		return ao;
	}

	public void setAo(ActiveObjects ao) {
		this.ao = ao;
	}

	public EntityManager getEm() {
		return em;
	}

	public void setEm(EntityManager em) {
		this.em = em;
	}
	
	public <T extends Entity> T create(Class<T> type) throws SQLException
	{
		T entity = null;
		if(em != null)
			entity = em.create(type);
		if(ao != null)
			entity = ao.create(type);
		return entity;
	}
	
	public <T extends Entity> T findById(Class<T> type, Integer id) throws SQLException
	{
		T entity = null;
		if(em != null)
			entity = em.get(type, id);
		if(ao != null)
			entity = ao.get(type, id);
		return entity;
	}

	/**
	 * Writes the entity, flushes the backend's cached values, and then loads the row again by type
	 * and ID, so the caller gets a fresh instance instead of the one passed in.
	 */
	public <T extends Entity> T save(T entity) throws SQLException 
	{
		entity.save();
		
		if(em != null)
			em.flushAll();
		
		if(ao != null)
			ao.flushAll();
		
		return (T)findById(entity.getEntityType(), entity.getID());
	}

	/**
	 * Only the first successful call builds the EntityManager from the AIO_DB_* environment
	 * properties and migrates the schema for the listed entity types; later calls return the
	 * existing instance.
	 */
	public static PersistenceService createCloudInstance() throws Exception
	{
		if(persistenceService == null)
		{
			try
			{
				persistenceService = new PersistenceService();
				persistenceService.setEm(EntityManagerBuilder.url(Utils.getEnvProperty("AIO_DB_URL"))
						.username(Utils.getEnvProperty("AIO_DB_USERNAME"))
						.password(Utils.getEnvProperty("AIO_DB_PASSWORD"))
						.auto().build());
				persistenceService.getEm().migrate(AioReport.class, AioUser.class,
						AioTenant.class, AioSharedReport.class, AioScheduledReport.class,
						AioSchedRepRcpt.class, AioMetrics.class, AioTeam.class,
						AioTeamMember.class, AioPermissions.class, AioUserPreferences.class, AioSharedTeam.class);
				server = false;
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
				// Resetting to null before rethrowing lets a later call retry, instead of
				// getInstance handing out a half-built instance.
				persistenceService = null;
				throw e;
			}
		}
		return persistenceService;
	}

	/**
	 * If an instance already exists, the ao argument is ignored.
	 */
	public static PersistenceService createHostedInstance(ActiveObjects ao) throws Exception
	{
		if(persistenceService == null)
		{
			persistenceService = new PersistenceService();
			persistenceService.setAo(ao);
			server = true;
		}
		return persistenceService;
	}

	public static PersistenceService getInstance() throws Exception 
	{
		if(persistenceService == null)
		{
			throw new Exception("Persistence service not initialized");
		}
		return persistenceService;
	}

	public <T extends Entity> T[] find(Class<T> type) throws SQLException
	{
		T[] entities = null;
		if(em != null)
			entities = em.find(type);
		if(ao != null)
			entities = ao.find(type);
		return entities;
	}

	/**
	 * The EntityManager receives the criteria as written; ActiveObjects receives it rewritten by
	 * toAOColumnNames, so callers write camel-case names such as teamID.
	 */
	public <T extends Entity> T[] find(Class<T> type, String criteria,
			Object... parameters) throws SQLException 
	{
		T[] entities = null;
		if(em != null)
			entities = em.find(type, criteria, parameters);
		if(ao != null)
		{
			String _criteria = toAOColumnNames(criteria);
			entities = ao.find(type, _criteria, parameters);
		}
		return entities;
	}

	public <T extends Entity> int count(Class<T> type, String criteria, Object... parameters) throws SQLException 
	{
		int count = 0;
		if(em != null)
			count = em.count(type, criteria, parameters);
		if(ao != null)
		{
			String _criteria = toAOColumnNames(criteria);
			count = ao.count(type, _criteria, parameters);
		}
		return count;
	}

	/**
	 * Converts camel-case names in the criteria to upper-case, underscore-separated
	 * column names; consecutive capitals stay together, e.g. "teamID = ?" becomes "TEAM_ID = ?".
	 */
	public String toAOColumnNames(String criteria) 
	{
		String _criteria = "";
		int lastIndexOfUCL = Utils.lastIndexOfUCL(criteria);
		int prevIndex = -1;
		while(lastIndexOfUCL > -1)
		{
			// This capital sits directly before the previous one, so substring(1) drops the
			// underscore added on the last pass and keeps acronyms such as ID together.
			if(prevIndex == (lastIndexOfUCL + 1))
			{
				String upchar = criteria.substring(lastIndexOfUCL).toUpperCase();
				_criteria = "_"+upchar+_criteria.substring(1);
			}
			else
				_criteria = "_"+criteria.substring(lastIndexOfUCL).toUpperCase() + _criteria;
			criteria = criteria.substring(0, lastIndexOfUCL);
			prevIndex = lastIndexOfUCL;
			lastIndexOfUCL = Utils.lastIndexOfUCL(criteria);
		}
		// The text before the first capital gets no underscore; a criteria with no capitals is
		// simply upper-cased.
		_criteria = criteria.toUpperCase() + _criteria;
		return _criteria;
	}

	public <T extends Entity> void delete(T... entities) throws SQLException 
	{
		if(em != null)
			em.delete(entities);
		if(ao != null)
			ao.delete(entities);
	}

	public static boolean isServer() {
		return server;
	}

	public static void setServer(boolean server) {
		PersistenceService.server = server;
	}
	
	
}
