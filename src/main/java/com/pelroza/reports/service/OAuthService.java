/*
 * Handles the OAuth handshake with a Jira instance and turns its outcome into a status code for
 * the caller. initOAuth asks getAccessTokenStatus, which first fetches a request token to test the
 * consumer setup and then checks the user's stored token with a session call. OAuth problems
 * become "APP_LINK_NEEDED" or "AUTHORIZE_URL", and for those codes initOAuth fills the output map
 * with what the caller needs to create the link or send the user to authorize. Each call builds a
 * new client from the given params.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.pelroza.reports.helper.Constants;
import com.pelroza.reports.model.OAuthParams;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.AccessDeniedException;
import java.sql.SQLException;
import java.util.Map;

import net.oauth.OAuthProblemException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class OAuthService {
	static Logger logger = Logger.getLogger(OAuthService.class);

	static OAuthService oAuthService;

	private OAuthService() throws Exception {

	}

	/**
	 * Lazily creates a single shared instance on first call.
	 */
	public static OAuthService getInstance() throws Exception {
		if (oAuthService == null) {
			oAuthService = new OAuthService();
		}

		return oAuthService;
	}

	public String getAccessTokenStatus(OAuthParams oAuthParams) throws Exception {
		try {
			getRequestToken(oAuthParams);
		} catch (Exception e) {
			return processAuthException(e);
		}

		// With no stored token there is nothing to check, so the user must authorize first.
		if (StringUtils.isBlank(oAuthParams.getUser().getoAuthTokenStr())) {
			return "AUTHORIZE_URL";
		}

		// verify success
		try {
			// On success the status is whatever the session endpoint returns.
			return login(oAuthParams);
		} catch (Exception e) {
			return processAuthException(e);
		}
	}

	public String createAuthorizeUrl(OAuthParams oAuthParams) throws Exception {
		TokenSecretVerifierHolder requestToken = getRequestToken(oAuthParams);

		String authorizeUrl = createAuthClient(oAuthParams).getAuthorizeUrlForToken(requestToken.token);

		// update the user
		oAuthParams.getUser().setoAuthTokenSecret(requestToken.secret);

		return authorizeUrl;
	}

	private TokenSecretVerifierHolder getRequestToken(OAuthParams oAuthParams) throws Exception {
		AtlassianOAuthClient jiraoAuthClient = createAuthClient(oAuthParams);
		return jiraoAuthClient.getRequestToken();
	}

	private AtlassianOAuthClient createAuthClient(OAuthParams oAuthParams) throws Exception {
		return new AtlassianOAuthClient(oAuthParams);
	}

	public String processAuthException(Exception e) throws Exception {
		String message = null;

		// The checks run in this order with no early return, so a later match overrides an earlier
		// one; any exception matching none is rethrown unchanged.
		if (e.getCause() instanceof OAuthProblemException && "consumer_key_unknown".equals(e.getCause().getMessage())) {
			message = "APP_LINK_NEEDED";
		}

		if (e instanceof OAuthProblemException && "consumer_key_unknown".equals(e.getMessage())) {
			message = "APP_LINK_NEEDED";
		}

		if (e.getCause() instanceof OAuthProblemException && "token_rejected".equals(e.getCause().getMessage())) {
			message = "AUTHORIZE_URL";
		}

		if (e.getCause() instanceof OAuthProblemException && "signature_invalid".equals(e.getCause().getMessage())) {
			message = "APP_LINK_NEEDED";
		}

		if (e instanceof OAuthProblemException && "token_rejected".equals(e.getMessage())) {
			message = "AUTHORIZE_URL";
		}

		if (message == null) {
			throw e;
		}
		return message;
	}

	public String login(OAuthParams oAuthParams) throws Exception {
		return get(oAuthParams, "/rest/auth/latest/session");
	}

	public String get(OAuthParams oAuthParams, String url) throws Exception {

		try {
			return createAuthClient(oAuthParams).authenticatedGet(oAuthParams.getBaseUrl() + url,
					oAuthParams.getUser().getoAuthTokenStr());
		} catch (Exception e) {
			logger.error(e.getMessage()+": "+ url, e);
			throw e;
		}

	}

	public String post(OAuthParams oAuthParams, String url, String payload) throws Exception {

		return createAuthClient(oAuthParams).authenticatedPost(oAuthParams.getBaseUrl() + url,
				oAuthParams.getUser().getoAuthTokenStr(), payload);

	}

	public String createAccessToken(OAuthParams oAuthParams, String requestToken, String tokenSecret,
			String oauthVerifier) throws Exception {
		
		return createAuthClient(oAuthParams).swapRequestTokenForAccessToken(requestToken, tokenSecret, oauthVerifier);
	}
	
	public boolean initOAuth(OAuthParams oAuthParams, Map<String, Object> out) throws AccessDeniedException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, Exception, SQLException,
			JsonParseException, JsonMappingException, IOException {
		boolean valid = true;

		String accessTokenStatus = getAccessTokenStatus(oAuthParams);
		
		String origConsumerKey = oAuthParams.getConsumerKey();
		// When the first consumer key is not recognised, the status is retried with the
		// alternative key, which stays on the params for the rest of this call.
		if (accessTokenStatus.equals("APP_LINK_NEEDED")
				&& oAuthParams.getConsumerKey().equals("All-In-One JIRA Reports")) {

			// retry with the alternative consumer key
			oAuthParams.setConsumerKey("All-In-One Reports for JIRA");
			accessTokenStatus = getAccessTokenStatus(oAuthParams);
		}

		out.put("accessTokenStatus", accessTokenStatus);
		
		if (accessTokenStatus.equals("APP_LINK_NEEDED")) {
			out.put("addOnKey", oAuthParams.getAddOnKey());
			out.put("applicationName", Constants.addOnName(oAuthParams.getAddOnKey()));
			// The map gets the consumer key from before any retry, not the alternative one.
			out.put("consumerKey", origConsumerKey);
			out.put("publicKey", oAuthParams.getPublicKey());
			valid = false;
		} else if (accessTokenStatus.equals("AUTHORIZE_URL")) {
			String authorizeUrl = createAuthorizeUrl(oAuthParams);
			out.put("authorizeUrl", authorizeUrl);
			valid = false;
		}
		// False only for the two codes handled above; any other status counts as valid.
		return valid;
	}	

}
