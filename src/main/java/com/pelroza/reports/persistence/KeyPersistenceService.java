/*
 * Stores and reads a single AioKey row with a private and public key pair through the shared
 * PersistenceService, which must already be initialized or the constructor throws.
 */
package com.pelroza.reports.persistence;

import java.sql.SQLException;

public class KeyPersistenceService 
{
	private final PersistenceService persistenceService;
	
	public KeyPersistenceService() throws Exception
	{
		persistenceService = PersistenceService.getInstance();
	}
	
	public boolean hasKey() throws SQLException
	{
		// True only for exactly one row; zero rows and several rows both give false.
		return persistenceService.find(AioKey.class).length == 1;
	}

	public AioKey getKey() throws SQLException 
	{
		// Throws ArrayIndexOutOfBoundsException when no row exists, so call hasKey first; with
		// several rows the first one found is returned.
		return persistenceService.find(AioKey.class)[0];
	}

	public AioKey create(String privateKey, String publicKey) throws SQLException 
	{
		AioKey aioKey = persistenceService.create(AioKey.class);
		aioKey.setPrivateKey(privateKey);
		aioKey.setPublicKey(publicKey);
		return persistenceService.save(aioKey);
	}	
}
