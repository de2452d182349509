package com.pelroza.reports.service;

import com.pelroza.reports.model.OAuthParams;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthServiceProvider;
import net.oauth.http.HttpMessage;
import net.oauth.signature.RSA_SHA1;

import org.apache.commons.io.IOUtils;

/**
 * Three-legged OAuth 1.0a (RSA-SHA1) client for the tracker's REST API. An OAuth problem answered by the
 * tracker (oauth_problem) is thrown with an OAuthProblemException as the cause and the problem as the message,
 * a 404 as an exception with the status line ("HTTP/1.1 404 Not Found"), and any other failed answer as an
 * exception whose message is the body.
 */
public class AtlassianOAuthClient {

	static final String SERVLET_BASE_URL = "/plugins/servlet/oauth";

	OAuthAccessor accessor;

	public AtlassianOAuthClient(OAuthParams oAuthParams) {
		String base = oAuthParams.getBaseUrl() + SERVLET_BASE_URL;
		OAuthServiceProvider provider = new OAuthServiceProvider(base + "/request-token", base + "/authorize", base + "/access-token");
		OAuthConsumer consumer = new OAuthConsumer(oAuthParams.getCallbackUrl(), oAuthParams.getConsumerKey(), null, provider);
		consumer.setProperty(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.RSA_SHA1);
		consumer.setProperty(RSA_SHA1.PRIVATE_KEY, oAuthParams.getConsumerPrivateKey());
		accessor = new OAuthAccessor(consumer);
	}

	public TokenSecretVerifierHolder getRequestToken() throws Exception {
		String callback = accessor.consumer.callbackURL == null ? "oob" : accessor.consumer.callbackURL;
		Map<String, String> answer = OAuth.newMap(OAuth.decodeForm(send(OAuthMessage.POST,
				accessor.consumer.serviceProvider.requestTokenURL, OAuth.newList(OAuth.OAUTH_CALLBACK, callback), null)));
		TokenSecretVerifierHolder holder = new TokenSecretVerifierHolder();
		holder.token = answer.get(OAuth.OAUTH_TOKEN);
		holder.secret = answer.get(OAuth.OAUTH_TOKEN_SECRET);
		return holder;
	}

	public String getAuthorizeUrlForToken(String requestToken) throws Exception {
		return OAuth.addParameters(accessor.consumer.serviceProvider.userAuthorizationURL, OAuth.OAUTH_TOKEN, requestToken);
	}

	public String swapRequestTokenForAccessToken(String requestToken, String tokenSecret, String verifier) throws Exception {
		accessor.requestToken = requestToken;
		accessor.tokenSecret = tokenSecret;
		Map<String, String> answer = OAuth.newMap(OAuth.decodeForm(send(OAuthMessage.POST, accessor.consumer.serviceProvider.accessTokenURL,
				OAuth.newList(OAuth.OAUTH_TOKEN, requestToken, OAuth.OAUTH_VERIFIER, verifier), null)));
		return answer.get(OAuth.OAUTH_TOKEN);
	}

	public String authenticatedGet(String url, String accessToken) throws Exception {
		accessor.accessToken = accessToken;
		return send(OAuthMessage.GET, url, null, null);
	}

	public String authenticatedPost(String url, String accessToken, String jsonBody) throws Exception {
		accessor.accessToken = accessToken;
		return send(OAuthMessage.POST, url, null, jsonBody);
	}

	/**
	 * Signs the request and sends it with the OAuth parameters in the Authorization header; answers the body of
	 * a 2xx response. (net.oauth's URLConnectionClient drops the body of an error answer, which the callers read.)
	 */
	private String send(String method, String url, List<OAuth.Parameter> parameters, String jsonBody) throws Exception {
		OAuthMessage request = accessor.newRequestMessage(method, url, parameters);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Authorization", request.getAuthorizationHeader(null));
		con.setRequestProperty("Accept", "application/json");
		if (jsonBody != null) {
			con.setDoOutput(true);
			con.setRequestProperty(HttpMessage.CONTENT_TYPE, "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
		String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		if (status / 100 == 2) {
			return body;
		}
		String problem = null;
		String authenticate = con.getHeaderField("WWW-Authenticate");
		if (authenticate != null) {
			problem = OAuth.newMap(OAuthMessage.decodeAuthorization(authenticate)).get(OAuthProblemException.OAUTH_PROBLEM);
		}
		if (problem == null && body.contains(OAuthProblemException.OAUTH_PROBLEM + "=")) {
			problem = OAuth.newMap(OAuth.decodeForm(body)).get(OAuthProblemException.OAUTH_PROBLEM);
		}
		if (problem != null) {
			OAuthProblemException e = new OAuthProblemException(problem);
			e.setParameter(HttpMessage.STATUS_CODE, status);
			e.setParameter(OAuthProblemException.URL, url);
			throw new Exception(problem, e);
		}
		if (status == 404) {
			// the status line, e.g. "HTTP/1.1 404 Not Found"
			throw new Exception(con.getHeaderField(0));
		}
		throw new Exception(body);
	}
}
