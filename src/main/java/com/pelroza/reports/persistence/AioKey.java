/*
 * Active Objects entity storing one RSA key pair as unlimited-length text, written by
 * OAuthParams.generateKey and read in its hosted build.
 */
package com.pelroza.reports.persistence;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * Model class for holding the OAuth key pair.
 * 
 */
public interface AioKey extends Entity {
	
	@StringLength(StringLength.UNLIMITED)
	String getPrivateKey();
	
	@StringLength(StringLength.UNLIMITED)
	void setPrivateKey(String key);
	
	@StringLength(StringLength.UNLIMITED)
	String getPublicKey();
	
	@StringLength(StringLength.UNLIMITED)
	void setPublicKey(String key);
}
