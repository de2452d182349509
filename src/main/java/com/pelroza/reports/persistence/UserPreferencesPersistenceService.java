/*
 * Reads and writes user preference rows through the shared PersistenceService singleton. It can
 * list the rows with the daily summary turned on, save a row, or load one by ID.
 */
package com.pelroza.reports.persistence;

import java.sql.SQLException;

public class UserPreferencesPersistenceService {

    private final PersistenceService persistenceService = PersistenceService.getInstance();

    public UserPreferencesPersistenceService() throws Exception {
    }

    public AioUserPreferences[] findByDailySummary() throws SQLException {
        // Returns only the rows whose dailySummary column is true.
        return ( persistenceService.find( AioUserPreferences.class, "dailySummary = ?", true ) );
    }

    public AioUserPreferences save( AioUserPreferences p ) throws SQLException {
        return ( persistenceService.save( p ) );
    }

    public AioUserPreferences findById( int id ) throws SQLException {
        return ( persistenceService.findById( AioUserPreferences.class, id ) );
    }

}
