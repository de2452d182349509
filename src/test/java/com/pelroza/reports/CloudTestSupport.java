package com.pelroza.reports;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import standin.tracker.CloudHost;
import standin.tracker.Tracker;

/**
 * The cloud web app as deployed: src/main/webapp (web.xml) at http://localhost:18080/jr on the test class path,
 * the tracker stand-in on 18090, the tenant installed by CloudHost. Once per JVM.
 */
public class CloudTestSupport {
	public static final String BASE = "http://localhost:18080/jr";

	static Tracker tracker;
	static Server server;
	public static CloudHost host;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		tracker = Tracker.start(18090);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(18080);
		server.addConnector(connector);
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/jr");
		webApp.setParentLoaderPriority(true);
		webApp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webApp);
		server.start();
		host = new CloudHost(BASE + "/atlassian-connect.json", tracker.getBaseUrl());
		if (host.install() != 200) {
			throw new IllegalStateException("install failed");
		}
	}

	public static String trackerBaseUrl() {
		return tracker.getBaseUrl();
	}

	/** The full signed URL (context params + jwt) for path, e.g. "/aio/view/saved"; a new tenant is in its trial. */
	public static String signed(String path, String userKey) throws Exception {
		return host.signedUrl("GET", path, userKey);
	}

	public static TestHttp.Result get(String path, String userKey) throws Exception {
		return TestHttp.get(signed(path, userKey));
	}

	public static TestHttp.Result post(String path, String userKey, Map<String, String> form) throws Exception {
		return TestHttp.post(host.signedUrl("POST", path, userKey), form);
	}

	/** An ajax action as the pages call it: POST {"data": data} to /aio/ajax/action (query may follow the action). */
	public static TestHttp.Result ajax(String action, String userKey, String data) throws Exception {
		return TestHttp.call("POST", host.signedUrl("POST", "/aio/ajax/" + action, userKey), "application/json",
				"{\"data\":" + data + "}", null);
	}

	/**
	 * The OAuth dance for a user: the add-on's consumer registered with the tracker (its key and the public key of
	 * CONSUMER_PRIVATE_KEY), the REST page's authorize link followed at the tracker, then the callback at /aio/view/oauth.
	 */
	public static void authorizeOAuth(String userKey) throws Exception {
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(System.getenv("CONSUMER_PRIVATE_KEY"))));
		byte[] publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()))
				.getEncoded();
		Tracker.registerConsumer(System.getenv("CONSUMER_KEY_com_pelroza_reports"), Base64.getEncoder().encodeToString(publicKey));
		String page = get("/aio/view/rest", userKey).body();
		Matcher m = Pattern.compile("id=\"authorizeUrl\" href=\"([^\"]+)\"").matcher(page);
		if (m.find()) {
			TestHttp.Result authorize = TestHttp.get(m.group(1).replace("&amp;", "&"));
			TestHttp.Result callback = TestHttp.get(authorize.location);
			if (callback.status != 200) {
				throw new IllegalStateException("OAuth callback: " + callback.status + " " + callback.body());
			}
			page = get("/aio/view/rest", userKey).body();
		}
		if (!page.contains("id=\"respApiToken\"")) {
			throw new IllegalStateException("OAuth not authorized: " + page);
		}
	}
}
