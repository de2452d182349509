/*
 * Active Objects entity holding create groups, time groups and preferences as unlimited-length
 * text, which AdminPersistenceService serializes and parses and then links to the user's tenant.
 */
package com.pelroza.reports.persistence;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * Model class holding the add-on group permissions and preferences.
 * 
 */
public interface AioPermissions extends Entity {

	@StringLength(StringLength.UNLIMITED)
	String getCreateGroups();

	@StringLength(StringLength.UNLIMITED)
	void setCreateGroups(String groups);

	@StringLength(StringLength.UNLIMITED)
	String getTimeGroups();

	@StringLength(StringLength.UNLIMITED)
	void setTimeGroups(String groups);

	@StringLength(StringLength.UNLIMITED)
	String getPreferences();

	@StringLength(StringLength.UNLIMITED)
	void setPreferences(String preferences);
}
