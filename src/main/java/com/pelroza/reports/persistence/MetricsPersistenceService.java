/*
 * Lets callers create an AioMetrics row, fill it in, and then persist it with save.
 */
package com.pelroza.reports.persistence;

import java.sql.SQLException;

public class MetricsPersistenceService 
{	
	private final PersistenceService persistenceService;
	
	public MetricsPersistenceService() throws Exception
	{
		persistenceService = PersistenceService.getInstance();
	}
	
	public AioMetrics createStub() throws SQLException
	{
		return persistenceService.create(AioMetrics.class);
	}

	public AioMetrics save(AioMetrics aioMetrics) throws SQLException 
	{
		// Returns the re-read copy from PersistenceService.save, so callers should use the
		// returned object afterwards.
		return persistenceService.save(aioMetrics);
	}	
}
