/*
 * Keeps user records (AioUser) in a store shared through the PersistenceService singleton, and
 * reads each user's reports, scheduled reports and preferences. Users are created from a JWT, a
 * UserProfile, a MigratableUser or a JSON node. Each of these paths starts with blankUser, fills
 * in fields and ends in save. Single-key lookups return the first match, or null when nothing
 * matches. The Tableau key and the REST token are made as a random UUID on first request, saved,
 * and returned Base64-encoded. Preferences are turned into a map and read back from JSON using the
 * same key names.
 */
package com.pelroza.reports.persistence;

import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.connect.JWTUser;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.MigratableUser;
import com.pelroza.reports.model.OAuthParams;
import com.pelroza.reports.service.OAuthService;
import com.nimbusds.jose.util.Base64;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang3.StringUtils;

public class UserPersistenceService {

    /**
     * Both collaborators come from getInstance calls, so every instance of this class uses the
     * same persistence and OAuth objects.
     */
    private final PersistenceService persistenceService = PersistenceService.getInstance();
    private final OAuthService oAuthService = OAuthService.getInstance();

    public UserPersistenceService() throws Exception {
    }

    /**
     * Returns only the first of any matching rows, or null when there are none. The tenant must
     * not be null, because getID is called on it.
     */
    public AioUser findByUserkeyAndTenant( String userkey, AioTenant tenant ) throws SQLException {
        AioUser[] users = persistenceService.find( AioUser.class, "userkey = ? and tenantID = ?", userkey,
                tenant.getID() );
        if ( users == null || users.length == 0 ) {
            return ( null );
        }
        return ( users[0] );
    }

    public AioUser[] findByTenant( AioTenant tenant ) throws SQLException {
        return ( persistenceService.find( AioUser.class, "tenantID = ?", tenant.getID() ) );
    }

    /**
     * This search ignores the tenant, so a userkey that exists in two tenants gives whichever row
     * the store returns first.
     */
    public AioUser findByUserkey( String userKey ) throws SQLException {
        AioUser[] users = persistenceService.find( AioUser.class, "userkey = ?", userKey );
        if ( users == null || users.length == 0 ) {
            return ( null );
        }
        return ( users[0] );
    }

    /**
     * Refreshes identity fields from the JWT on every login and bumps the login-day count once
     * for each new login day.
     */
    public AioUser login( AioUser user, JWTUser jwtUser, String timeZone ) throws SQLException {
        // Reading the time once means the same instant is used for the day comparison and for the
        // stored last-login date.
        Date today = new Date();
        // On a first login the count starts at zero and the last-login date is cleared, so the
        // check below counts this login.
        if ( user.getLastLoginDate() == null || user.getLoginDaysCount() == null ) {
            user.setLoginDaysCount( 0 );
            user.setLastLoginDate( null );
        }
        // The identity fields are overwritten from the JWT on every login, whether or not they
        // changed.
        user.setUsername( jwtUser.getUsername() );
        user.setUserkey( jwtUser.getUserKey() );
        user.setDisplayName( jwtUser.getDisplayName() );
        // Example: a last login yesterday at 23:00 and a login today at 08:00 differ once the time
        // is removed, so the count rises by one. A second login later today matches the stored
        // day, so the count stays the same.
        if ( user.getLastLoginDate() == null
                || !DateUtils.removeTime( today ).equals( DateUtils.removeTime( user.getLastLoginDate() ) ) ) {
            user.setLoginDaysCount( user.getLoginDaysCount() + 1 );
        }
        user.setLastLoginDate( today );
        // A blank time zone keeps the stored value rather than clearing it.
        if ( StringUtils.isNotBlank( timeZone ) ) {
            user.setTimeZone( timeZone );
        }
        return ( save( user ) );
    }

    /**
     * The cloud path sets no email address; it is filled in later by other methods.
     */
    public AioUser createUserForCloud( JWTUser jwtUser, AioTenant tenant, String tz, String loc )
            throws SQLException {
        AioUser user = blankUser();
        user.setUserkey( jwtUser.getUserKey() );
        user.setUsername( jwtUser.getUsername() );
        user.setDisplayName( jwtUser.getDisplayName() );
        user.setTenant( tenant );
        user.setTimeZone( tz );
        user.setLocale( loc );
        return ( save( user ) );
    }

    /**
     * Creates the row in the store right away, before any field is set. Callers fill in the fields
     * and then call save.
     */
    public AioUser blankUser() throws SQLException {
        return persistenceService.create( AioUser.class );
    }

    public AioUser save( AioUser user ) throws SQLException {
        return ( persistenceService.save( user ) );
    }

    public AioUser createUserForHosted( UserProfile user, TimeZoneManager timeZoneManager )
            throws SQLException {
        AioUser aioUser = blankUser();
        aioUser.setUserkey( user.getUserKey().getStringValue() );
        aioUser.setUsername( user.getUsername() );
        aioUser.setDisplayName( user.getFullName() );
        aioUser.setEmailAddress( user.getEmail() );
        aioUser.setTimeZone( timeZoneManager.getLoggedInUserTimeZone().getID() );
        return ( save( aioUser ) );
    }

    /**
     * The reports are read from a copy of the user loaded by ID, not from the object passed in.
     */
    public AioReport[] getSavedReports( AioUser loggedInUser ) throws SQLException {
        return ( persistenceService.findById( AioUser.class, loggedInUser.getID() ).getReports() );
    }

    /**
     * The JSON key "name" goes into the display name here, while the login method below maps
     * "name" to the username. The tenant is copied only when the logged-in user has one; otherwise
     * the new user is left without a tenant.
     */
    public AioUser createUser( JsonNode user, AioUser loggedInUser ) throws SQLException {
        AioUser aioUser = blankUser();
        aioUser.setUserkey( JsonUtils.text( user, "userkey" ) );
        aioUser.setDisplayName( JsonUtils.text( user, "name" ) );
        aioUser.setTimeZone( JsonUtils.text( user, "tz" ) );
        aioUser.setEmailAddress( JsonUtils.text( user, "emailAddress" ) );
        aioUser.setUsername( JsonUtils.text( user, "username" ) );
        if ( loggedInUser.getTenant() != null ) {
            aioUser.setTenant( loggedInUser.getTenant() );
        }
        return save( aioUser );

    }

    public List<AioReport> getSharedReports( AioUser loggedInUser ) {
        List<AioReport> sharedReports = Lists.newArrayList();
        // Direct shares come first, followed by the shares of each team the user belongs to.
        List<AioReport> allSharedReports = Lists.newArrayList( loggedInUser.getSharedReports() );
        for ( AioTeam aioTeam : loggedInUser.getMemberOfTeams() ) {
            allSharedReports.addAll( Lists.newArrayList( aioTeam.getSharedReports() ) );
        }
        // A report shared both directly and through a team, or through two teams, is listed once.
        for ( AioReport report : allSharedReports ) {
            // Reports the user owns are skipped even if they were shared back to them. The
            // contains check scans the list, so the cost grows with the square of the number of
            // reports.
            if ( report.getOwner().equals( loggedInUser ) || sharedReports.contains( report ) )
                continue;
            sharedReports.add( report );
        }
        return ( sharedReports );
    }

    /**
     * The stored token secret is combined with the callback token and verifier. If OAuthService
     * throws, the user is neither changed nor saved.
     */
    public void createAccessToken( OAuthParams oAuthParams, String oauth_token, String oauth_verifier )
            throws Exception {
        String accessToken =
                oAuthService
                        .createAccessToken( oAuthParams, oauth_token, oAuthParams.getUser().getoAuthTokenSecret(),
                                oauth_verifier );
        oAuthParams.getUser().setoAuthTokenStr( accessToken );
        save( oAuthParams.getUser() );
    }

    public String unsubscribe( String unsubscribeLink ) throws SQLException {
        // Every recipient record with this link is deleted. The name returned is taken from the
        // first record's report.
        AioSchedRepRcpt[] records =
                persistenceService.find( AioSchedRepRcpt.class, "unsubscribeLink = ?", unsubscribeLink );
        if ( records != null && records.length > 0 ) {
            String name = records[0].getScheduledReport().getReport().getName();
            persistenceService.delete( records );
            return name;
        }
        // When no record matches, nothing is deleted and the fixed word "the" is returned in place
        // of a report name.
        return "the";
    }

    public int count() throws SQLException {
        // Loads every user row only to count them.
        return ( persistenceService.find( AioUser.class ).length );
    }

    /**
     * A save happens only for a field that changed; StringUtils.equals treats two nulls as equal.
     * If both fields change, two saves happen, and the second save works on the object returned by
     * the first.
     */
    public AioUser updateUserEmailAddressAndUsername( JsonNode user, AioUser aioUser ) throws SQLException {
        String emailAddress = JsonUtils.text( user, "emailAddress" );
        if ( !StringUtils.equals( emailAddress, aioUser.getEmailAddress() ) ) {
            aioUser.setEmailAddress( emailAddress );
            aioUser = save( aioUser );
        }
        String username = JsonUtils.text( user, "username" );
        if ( !StringUtils.equals( username, aioUser.getUsername() ) ) {
            aioUser.setUsername( username );
            aioUser = save( aioUser );
        }
        return ( aioUser );
    }

    public void deleteAll() throws SQLException {
        // Deletes the users of every tenant, not just one.
        persistenceService.delete( persistenceService.find( AioUser.class ) );
    }

    public AioUser findById( int id ) throws SQLException {
        return persistenceService.findById( AioUser.class, id );
    }

    public AioUser findByEmailAddressAndTenant( String email, AioTenant tenant ) throws SQLException {
        // A blank email or a null tenant returns null without running a query. The email is
        // trimmed but its case is kept, unlike in findByEmailAddress.
        if ( StringUtils.isBlank( email ) || tenant == null ) {
            return ( null );
        }

        email = email.trim();
        AioUser[] users =
                persistenceService.find( AioUser.class, "emailAddress = ? and tenantID = ?", email,
                        tenant.getID() );
        if ( users == null || users.length == 0 ) {
            return ( null );
        }
        return ( users[0] );
    }

    /**
     * The key is made and saved only when it is blank, so later calls return the same encoded
     * value.
     */
    public String createOrFindTableauConnectorKey( AioUser loggedInUser ) throws SQLException,
            EncoderException {
        if ( StringUtils.isBlank( loggedInUser.getTableauKey() ) ) {
            loggedInUser.setTableauKey( UUID.randomUUID().toString() );
            loggedInUser = save( loggedInUser );
        }
        return Base64.encode( loggedInUser.getTableauKey() ).toString();
    }

    public AioUser findByTableauKey( String tableauKey ) throws SQLException {
        AioUser[] users = persistenceService.find( AioUser.class, "tableauKey = ?", tableauKey );
        if ( users == null || users.length == 0 ) {
            return ( null );
        }
        return ( users[0] );
    }

    /**
     * The lookup is limited to the tenant only when the logged-in user has one. A found user gets
     * their email and username refreshed; otherwise a new user is created from the same node.
     */
    public AioUser findOrCreateAioUser( AioUser loggedInUser, JsonNode user ) throws SQLException {
        String userkey = JsonUtils.text( user, "userkey" );
        AioUser aioUser = null;
        if ( loggedInUser.getTenant() == null ) {
            aioUser = findByUserkey( userkey );
        } else {
            aioUser = findByUserkeyAndTenant( userkey, loggedInUser.getTenant() );
        }
        if ( aioUser == null ) {
            aioUser = createUser( user, loggedInUser );
        } else {
            aioUser = updateUserEmailAddressAndUsername( user, aioUser );
        }
        return ( aioUser );

    }

    /**
     * This JSON uses the keys "displayName", "emailAddress", "name" and "timeZone", where "name"
     * becomes the username. Any failure, including a parse error, is rethrown wrapped in a
     * RuntimeException. If the save fails, the new field values remain on the object in memory.
     */
    public void login( AioUser loggedInUser, String postData ) {
        try {
            JsonNode user = JsonUtils.stringToJsonNode( postData );

            loggedInUser.setDisplayName( JsonUtils.text( user, "displayName" ) );
            loggedInUser.setEmailAddress( JsonUtils.text( user, "emailAddress" ) );
            loggedInUser.setUsername( JsonUtils.text( user, "name" ) );
            loggedInUser.setTimeZone( JsonUtils.text( user, "timeZone" ) );
            save( loggedInUser );
        } catch ( Exception exc ) {
            throw new RuntimeException( exc );
        }
    }

    public AioUser findByRestApiToken( String token ) throws SQLException {
        AioUser[] users = persistenceService.find( AioUser.class, "restApiToken = ?", token );
        if ( users == null || users.length == 0 ) {
            return ( null );
        }
        return ( users[0] );
    }

    /**
     * Follows the same steps as the Tableau key, but with its own field.
     */
    public Object createOrFindRestApiToken( AioUser loggedInUser ) throws SQLException {
        if ( StringUtils.isBlank( loggedInUser.getRestApiToken() ) ) {
            loggedInUser.setRestApiToken( UUID.randomUUID().toString() );
            loggedInUser = save( loggedInUser );
        }
        return Base64.encode( loggedInUser.getRestApiToken() ).toString();

    }

    /**
     * Removes one leading and one trailing double quote, so a quoted string such as "abc" is
     * stored as abc. Text without quotes is stored as it is.
     */
    public void saveTableauAccessCode( AioUser loggedInUser, String postData ) throws SQLException {
        loggedInUser.setTableauAccessCode( StringUtils.removeEnd(
                StringUtils.removeStart( postData, "\"" ), "\"" ) );
        save( loggedInUser );
    }

    public AioUser[] findAll() throws SQLException {
        return ( persistenceService.find( AioUser.class ) );
    }

    /**
     * Flattens the scheduled reports of every report the user owns into one list.
     */
    public List<AioScheduledReport> getScheduledReports( AioUser user ) throws SQLException {
        List<AioScheduledReport> userScheduledReports = Lists.newArrayList();
        for ( AioReport r : user.getReports() ) {
            for ( AioScheduledReport sr : r.getScheduledReports() ) {
                userScheduledReports.add( sr );
            }
        }
        return userScheduledReports;
    }

    public AioUser[] findByEmailAddress( String email ) throws SQLException {
        // A blank email returns null, while a search with no match returns whatever find gives, so
        // callers must handle both.
        if ( StringUtils.isBlank( email ) ) {
            return ( null );
        }

        // compared against the lower-cased column, so the value must be lower case too
        email = email.trim().toLowerCase();
        AioUser[] users =
                persistenceService.find( AioUser.class, "lower(\"emailAddress\") = ?", email );
        return users;
    }

    /**
     * The migration path sets no tenant.
     */
    public AioUser createUserForHosted( MigratableUser mu ) throws SQLException {
        AioUser aioUser = blankUser();
        aioUser.setUserkey( mu.getUserKey() );
        aioUser.setUsername( mu.getUsername() );
        aioUser.setDisplayName( mu.getDisplayName() );
        aioUser.setEmailAddress( mu.getEmailAddress() );
        aioUser.setTimeZone( mu.getTimeZone() );
        aioUser.setLocale( mu.getLocale() );
        return ( save( aioUser ) );
    }

    /**
     * The map uses the same keys that setMyPreferences reads, so the result can be posted back.
     * The summary time keys appear only when the daily summary is on.
     */
    public Map<String, Object> getMyPreferences( AioUser loggedInUser ) {
        Map<String, Object> m = Maps.newHashMap();
        AioUserPreferences aup = loggedInUser.getPreferences();
        if ( aup == null ) {
            m.put( "dailySummary", false );
            m.put( "customEmailTemplate", false );
            m.put( "emailSubject", "" );
            m.put( "emailBody", "" );
        } else {
            m.put( "dailySummary", aup.isDailySummary() );
            if ( aup.isDailySummary() ) {
                Calendar c = Calendar.getInstance();
                // When the daily summary is on, a next send date must be stored; otherwise setTime
                // is given null.
                c.setTime( aup.getSummaryNextSendDate() );
                int h = c.get( Calendar.HOUR_OF_DAY );
                // Splits the 24-hour hour into a 12-hour value and a marker: 15 gives "3" and
                // "pm", 12 gives "12" and "pm", 0 gives "12" and "am".
                if ( h >= 12 ) {
                    m.put( "summaryAmPm", "pm" );
                    m.put( "summaryTime", "" + ( h > 12 ? h - 12 : h ) );
                } else {
                    m.put( "summaryAmPm", "am" );
                    m.put( "summaryTime", "" + ( h == 0 ? 12 : h ) );
                }
            }
            m.put( "customEmailTemplate", aup.isCustomEmailTemplate() );
            if ( aup.isCustomEmailTemplate() ) {
                m.put( "emailSubject", aup.getEmailSubject() );
                m.put( "emailBody", aup.getEmailBody() );
            } else {
                m.put( "emailSubject", "" );
                m.put( "emailBody", "" );
            }
        }
        return ( m );
    }

    public void setMyPreferences( AioUser loggedInUser, String postData ) throws SQLException,
            JsonParseException, JsonMappingException, IOException {
        // A missing preferences row is created, linked to the user and saved first, so the final
        // save updates that row.
        AioUserPreferences aup = loggedInUser.getPreferences();
        if ( aup == null ) {
            aup = persistenceService.create( AioUserPreferences.class );
            aup.setUser( loggedInUser );
            aup = persistenceService.save( aup );
        }
        JsonNode pNode = JsonUtils.stringToJsonNode( postData );

        // Both boolean keys must be present: Jackson's get returns null for a missing key, and
        // asBoolean then throws.
        aup.setDailySummary( pNode.get( "dailySummary" ).asBoolean() );
        if ( aup.isDailySummary() ) {
            // The date is built from the same 12-hour time and am/pm pair that getMyPreferences
            // produces. Turning the summary off leaves the old send date in place.
            aup.setSummaryNextSendDate( DateUtils.dateWithTime( JsonUtils.text( pNode, "summaryTime" ),
                    JsonUtils.text( pNode, "summaryAmPm" ) ) );
        }
        aup.setCustomEmailTemplate( pNode.get( "customEmailTemplate" ).asBoolean() );
        // Turning the custom template off keeps the old subject and body stored, though
        // getMyPreferences then reports them as empty.
        if ( aup.isCustomEmailTemplate() ) {
            aup.setEmailSubject( JsonUtils.text( pNode, "emailSubject" ) );
            aup.setEmailBody( JsonUtils.text( pNode, "emailBody" ) );
        }
        aup = persistenceService.save( aup );
    }

}
