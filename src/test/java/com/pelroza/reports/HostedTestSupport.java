package com.pelroza.reports;

import java.io.File;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import standin.host.ExampleHost;
import standin.tracker.Tracker;

/**
 * The example host with the add-on (src/main/resources/atlassian-plugin.xml) at http://localhost:18081, serving the
 * tracker stand-in's paths too; a fresh data folder target/hosted-test. Once per JVM. Users from
 * stubs/standin/host/users.txt sign in with HTTP Basic (their password is their name).
 */
public class HostedTestSupport {
	public static final String BASE = "http://localhost:18081";
	public static ExampleHost host;

	public static synchronized void start() throws Exception {
		if (host != null) {
			return;
		}
		FileUtils.deleteDirectory(new File("target/hosted-test"));
		System.setProperty("host.data", "target/hosted-test");
		System.setProperty("host.port", "18081");
		host = new ExampleHost(ExampleHost.settings());
		host.start();
	}

	public static Map<String, String> auth(String user) {
		return Collections.singletonMap("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
	}

	/** path from the host's root, e.g. "/plugins/servlet/aio/view/saved"; user null for an anonymous call. */
	public static TestHttp.Result get(String path, String user) throws Exception {
		return TestHttp.call("GET", BASE + path, null, null, user == null ? null : auth(user));
	}

	public static TestHttp.Result post(String path, String user, Map<String, String> form) throws Exception {
		return TestHttp.call("POST", BASE + path, "application/x-www-form-urlencoded", TestHttp.form(form), user == null ? null : auth(user));
	}

	/** An ajax action as the pages call it: POST {"data": data} to /plugins/servlet/aio/ajax/action (a query may follow). */
	public static TestHttp.Result ajax(String action, String user, String data) throws Exception {
		return TestHttp.call("POST", BASE + "/plugins/servlet/aio/ajax/" + action, "application/json", "{\"data\":" + data + "}", auth(user));
	}

	/**
	 * The OAuth dance for a user: the add-on's consumer key and public key from its REST page registered with the
	 * tracker, the authorize link followed at the tracker, then the callback at /plugins/servlet/aio/view/oauth.
	 */
	public static void authorizeOAuth(String user) throws Exception {
		String page = get("/plugins/servlet/aio/view/rest", user).body();
		Matcher key = Pattern.compile("id=\"consumerKey\">([^<]+)<").matcher(page);
		Matcher publicKey = Pattern.compile("id=\"publicKey\">([^<]+)<").matcher(page);
		if (key.find() && publicKey.find()) {
			Tracker.registerConsumer(key.group(1), publicKey.group(1));
			page = get("/plugins/servlet/aio/view/rest", user).body();
		}
		Matcher m = Pattern.compile("id=\"authorizeUrl\" href=\"([^\"]+)\"").matcher(page);
		if (m.find()) {
			TestHttp.Result authorize = TestHttp.get(m.group(1).replace("&amp;", "&"));
			TestHttp.Result callback = TestHttp.call("GET", authorize.location, null, null, auth(user));
			if (callback.status != 200) {
				throw new IllegalStateException("OAuth callback: " + callback.status + " " + callback.body());
			}
			page = get("/plugins/servlet/aio/view/rest", user).body();
		}
		if (!page.contains("id=\"respApiToken\"")) {
			throw new IllegalStateException("OAuth not authorized: " + page);
		}
	}
}
