// Stand-in for the tracker's part as the host of a cloud add-on: it reads the add-on's descriptor, posts the
// lifecycle callbacks (installed with its own base URL, a fresh client key and shared secret) and signs the
// iframe URLs of the descriptor's pages with an HS256 JWT (iss = clientKey, sub, iat, exp, qsh, context.user).
// Run (add-on and tracker stand-in running):
//   mvn exec:java -Dexec.mainClass=standin.tracker.CloudHost -Dexec.args="<descriptor URL> <user key> [tracker base URL]"
// Every URL it signs carries lic=none: the tenant is unpaid (its trial, then the licence message).
// The shared secret is kept in target/cloudhost.secret, so a later install is signed with it as the tracker does.
package standin.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

public class CloudHost {
	static final ObjectMapper mapper = new ObjectMapper();

	final JsonNode descriptor;
	final String trackerBaseUrl;
	final String clientKey;
	final String sharedSecret;

	public CloudHost(String descriptorUrl, String trackerBaseUrl) throws Exception {
		try (InputStream in = new URL(descriptorUrl).openStream()) {
			descriptor = mapper.readTree(in);
		}
		this.trackerBaseUrl = trackerBaseUrl;
		this.clientKey = "tracker:" + trackerBaseUrl;
		File secretFile = new File("target/cloudhost.secret");
		if (secretFile.exists()) {
			sharedSecret = new String(Files.readAllBytes(secretFile.toPath()), StandardCharsets.UTF_8).trim();
		} else {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			sharedSecret = Base64.getEncoder().encodeToString(random);
			secretFile.getParentFile().mkdirs();
			Files.write(secretFile.toPath(), sharedSecret.getBytes(StandardCharsets.UTF_8));
		}
	}

	public String getAddOnKey() {
		return descriptor.path("key").asText();
	}

	public String getAddOnBaseUrl() {
		return descriptor.path("baseUrl").asText();
	}

	public String getClientKey() {
		return clientKey;
	}

	/** Posts the lifecycle event (installed, enabled, disabled, uninstalled) as the tracker does; answers the status. */
	public int lifecycle(String event) throws Exception {
		ObjectNode body = mapper.createObjectNode();
		body.put("key", getAddOnKey());
		body.put("clientKey", clientKey);
		body.put("sharedSecret", sharedSecret);
		body.put("serverVersion", "1");
		body.put("pluginsVersion", "1");
		body.put("baseUrl", trackerBaseUrl);
		body.put("productType", "jira");
		body.put("description", "Tracker stand-in");
		body.put("serviceEntitlementNumber", "SEN-" + Math.abs(clientKey.hashCode()));
		body.put("eventType", event);
		String path = descriptor.path("lifecycle").path(event).asText();
		HttpURLConnection con = (HttpURLConnection) new URL(getAddOnBaseUrl() + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "JWT " + jwt("POST", path, new TreeMap<String, String>(), null));
		try (OutputStream out = con.getOutputStream()) {
			out.write(mapper.writeValueAsBytes(body));
		}
		int status = con.getResponseCode();
		IOUtils.closeQuietly(status >= 400 ? con.getErrorStream() : con.getInputStream());
		return status;
	}

	public int install() throws Exception {
		return lifecycle("installed");
	}

	/** The iframe URL of the add-on's path (a page or an ajax path) as the tracker opens it for a user (null: anonymous). */
	public String signedUrl(String method, String path, String userKey) throws Exception {
		String query = "";
		int q = path.indexOf('?');
		if (q >= 0) {
			query = path.substring(q + 1);
			path = path.substring(0, q);
		}
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.length() > 0) {
				int e = pair.indexOf('=');
				params.put(java.net.URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8"),
						e < 0 ? "" : java.net.URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
			}
		}
		params.put("xdm_e", trackerBaseUrl);
		params.put("xdm_c", "channel-" + getAddOnKey() + "__" + moduleKey(path));
		params.put("cp", "");
		params.put("lic", "none");
		params.put("tz", "UTC");
		params.put("loc", "en-US");
		if (userKey != null) {
			params.put("user_id", userKey);
			params.put("user_key", userKey);
		}
		return getAddOnBaseUrl() + path + "?" + canonicalQuery(params) + "&jwt=" + jwt(method, path, params, userKey);
	}

	String moduleKey(String path) {
		String first = null;
		for (JsonNode list : descriptor.path("modules")) {
			for (JsonNode module : list) {
				if (first == null) {
					first = module.path("key").asText();
				}
				if (path.equals(module.path("url").asText())) {
					return module.path("key").asText();
				}
			}
		}
		return first;
	}

	String jwt(String method, String path, Map<String, String> params, String userKey) throws Exception {
		String canonical = method.toUpperCase() + "&" + (path.isEmpty() ? "/" : path) + "&" + canonicalQuery(params);
		long now = System.currentTimeMillis();
		JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(clientKey).issueTime(new Date(now))
				.expirationTime(new Date(now + 15 * 60 * 1000L))
				.claim("qsh", Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8))));
		Map<String, Object> context = new LinkedHashMap<String, Object>();
		if (userKey != null) {
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			user.put("userKey", userKey);
			user.put("username", userKey);
			user.put("displayName", userKey);
			context.put("user", user);
			claims.subject(userKey);
		}
		claims.claim("context", context);
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims.build());
		jwt.sign(new MACSigner(sharedSecret.getBytes(StandardCharsets.UTF_8)));
		return jwt.serialize();
	}

	static String canonicalQuery(Map<String, String> sorted) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		return sb.toString();
	}

	static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: CloudHost <descriptor URL> <user key> [tracker base URL]");
			return;
		}
		CloudHost host = new CloudHost(args[0], args.length > 2 ? args[2] : "http://localhost:8090");
		System.out.println("installed: HTTP " + host.install());
		for (JsonNode list : host.descriptor.path("modules")) {
			for (JsonNode module : list) {
				System.out.println(module.path("key").asText() + ": " + host.signedUrl("GET", module.path("url").asText(), args[1]));
			}
		}
		System.out.println("ajax (put the action after /aio/ajax/): " + host.signedUrl("POST", "/aio/ajax/", args[1]));
	}
}
