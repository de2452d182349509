package com.pelroza.reports.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelroza.reports.CloudTestSupport;
import com.pelroza.reports.model.OAuthParams;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.servlet.PlatformTypeEnum;

import org.junit.Test;

/**
 * The OAuth dance of the cloud web app against the tracker stand-in, and how the tracker's OAuth problems map
 * to what the /rest page offers.
 */
public class OAuthServiceTest {

	@Test
	public void danceAndProblems() throws Exception {
		CloudTestSupport.start();
		// consumer_key_unknown: the page asks for the application link, showing the consumer key
		String page = CloudTestSupport.get("/aio/view/rest", "oauth-user").body();
		assertTrue(page, page.contains("APP_LINK_NEEDED") && page.contains(System.getenv("CONSUMER_KEY_com_pelroza_reports")));

		// request token, authorize, callback page, stored access token
		CloudTestSupport.authorizeOAuth("oauth-user");
		AioUser user = new UserPersistenceService().findByUserkey("oauth-user");
		OAuthParams params = OAuthParams.build(PlatformTypeEnum.CLOUD, null, user, null);
		assertEquals(4, new SearchService().size(params, "project = AL"));

		// token_rejected: a token the tracker doesn't know sends the user to authorize again
		user.setoAuthTokenStr("revoked");
		new UserPersistenceService().save(user);
		page = CloudTestSupport.get("/aio/view/rest", "oauth-user").body();
		assertTrue(page, page.contains("AUTHORIZE_URL") && page.contains("id=\"authorizeUrl\""));
	}
}
