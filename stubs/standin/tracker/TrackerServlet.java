// Stand-in for the issue tracker's server as the add-on calls it: its REST API (answers built from the
// class path resource standin/tracker/tracker-data.json), its OAuth 1.0a provider (RSA-SHA1 checks by
// net.oauth's oauth-provider), a small consumer form page in place of the application-link screen, and
// the vendor marketplace's licence API, which always refuses (401 on /rest/2/vendors/...).
// jql: evaluated by Jql on the data (see its header); a query it cannot read gets 400 {"errorMessages":[..],"errors":{}}.
// Dispatches on the request URI minus the context path: map it at /* or at /rest/* and /plugins/servlet/oauth/*.
package standin.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;
import net.oauth.signature.RSA_SHA1;

/**
 * Serves a fixed JSON snapshot, loaded once and never changed by any request. The OAuth dance,
 * consumers and tokens live only in static in-memory maps, which are lost when the JVM exits.
 */
public class TrackerServlet extends HttpServlet {
	public static final String OAUTH = "/plugins/servlet/oauth/";
	public static final String CONSUMER_FORM = OAUTH + "consumers";

	static final ObjectMapper mapper = new ObjectMapper();
	static final Map<String, OAuthConsumer> consumers = new ConcurrentHashMap<String, OAuthConsumer>();
	static final Map<String, OAuthAccessor> requestTokens = new ConcurrentHashMap<String, OAuthAccessor>();
	static final Map<String, OAuthAccessor> accessTokens = new ConcurrentHashMap<String, OAuthAccessor>();
	static final OAuthValidator validator = new SimpleOAuthValidator();
	static JsonNode data;

	/** The consumer as the application-link screen takes it: its key and its RSA public key (base64 X.509, PEM lines allowed). */
	public static void registerConsumer(String consumerKey, String publicKeyBase64) {
		String key = publicKeyBase64.replaceAll("-----[A-Z ]+-----|\\s", "");
		try {
			KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an RSA public key: " + e.getMessage());
		}
		OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, null, null);
		consumer.setProperty(RSA_SHA1.PUBLIC_KEY, key);
		consumers.put(consumerKey, consumer);
	}

	static synchronized JsonNode data() throws IOException {
		if (data == null) {
			try (InputStream in = TrackerServlet.class.getResourceAsStream("tracker-data.json")) {
				data = mapper.readTree(in);
			}
		}
		return data;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String path = req.getRequestURI().substring(req.getContextPath().length());
		try {
			if (path.startsWith("/rest/2/vendors/")) {
				resp.setStatus(401);
				resp.setContentType("application/json");
				resp.getWriter().write("{\"message\":\"Unauthorized\"}");
			} else if (path.equals(CONSUMER_FORM)) {
				consumerForm(req, resp);
			} else if (path.startsWith(OAUTH)) {
				oauth(path.substring(OAUTH.length()), req, resp);
			} else if (path.startsWith("/rest/")) {
				// Every REST path here needs an OAuth access token, the session path included.
				// Jira also accepts basic auth, session cookies and, where its permissions allow,
				// anonymous calls.
				checkAccess(req);
				Object answer = rest(path, req);
				if (answer == null) {
					notFound(resp);
				} else {
					resp.setContentType("application/json;charset=UTF-8");
					mapper.writeValue(resp.getOutputStream(), answer);
				}
			} else {
				notFound(resp);
			}
		} catch (OAuthProblemException e) {
			OAuthServlet.handleException(resp, e, "standin-tracker", true);
		} catch (Jql.JqlException e) {
			resp.setStatus(400);
			resp.setContentType("application/json;charset=UTF-8");
			ObjectNode err = mapper.createObjectNode();
			err.putArray("errorMessages").add(e.getMessage());
			err.putObject("errors");
			mapper.writeValue(resp.getOutputStream(), err);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Jira answers an unknown issue or resource with a JSON errorMessages body, but this stub
	 * sends plain text.
	 */
	static void notFound(HttpServletResponse resp) throws IOException {
		resp.setStatus(404);
		resp.setContentType("text/plain");
		resp.getWriter().write("Not Found");
	}

	/** Checks consumer and signature; with a token, also that the token is one of the given store. */
	static OAuthAccessor verify(OAuthMessage message, Map<String, OAuthAccessor> tokens) throws Exception {
		message.requireParameters(OAuth.OAUTH_CONSUMER_KEY);
		OAuthConsumer consumer = consumers.get(message.getConsumerKey());
		if (consumer == null)
			throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
		validator.validateMessage(message, new OAuthAccessor(consumer));
		if (tokens == null)
			return null;
		OAuthAccessor accessor = message.getToken() == null ? null : tokens.get(message.getToken());
		if (accessor == null || accessor.consumer != consumer)
			throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
		return accessor;
	}

	static void checkAccess(HttpServletRequest req) throws Exception {
		verify(OAuthServlet.getMessage(req, null), accessTokens);
	}

	void oauth(String step, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		if ("authorize".equals(step)) {
			// the user approves at once
			OAuthAccessor accessor = requestTokens.get(String.valueOf(req.getParameter("oauth_token")));
			if (accessor == null) {
				resp.sendError(400, "Unknown request token");
				return;
			}
			String verifier = UUID.randomUUID().toString().replace("-", "");
			accessor.setProperty(OAuth.OAUTH_VERIFIER, verifier);
			String callback = (String) accessor.getProperty(OAuth.OAUTH_CALLBACK);
			if (callback == null || "oob".equals(callback)) {
				resp.setContentType("text/plain");
				resp.getWriter().write("Access approved. Verification code: " + verifier);
			} else {
				resp.sendRedirect(OAuth.addParameters(callback, OAuth.OAUTH_TOKEN, accessor.requestToken, OAuth.OAUTH_VERIFIER, verifier));
			}
			return;
		}
		OAuthMessage message = OAuthServlet.getMessage(req, null);
		String token = UUID.randomUUID().toString().replace("-", ""), secret = UUID.randomUUID().toString().replace("-", "");
		if ("request-token".equals(step)) {
			verify(message, null);
			OAuthAccessor accessor = new OAuthAccessor(consumers.get(message.getConsumerKey()));
			accessor.requestToken = token;
			accessor.tokenSecret = secret;
			accessor.setProperty(OAuth.OAUTH_CALLBACK, message.getParameter(OAuth.OAUTH_CALLBACK));
			requestTokens.put(token, accessor);
			sendForm(resp, OAuth.OAUTH_TOKEN, token, OAuth.OAUTH_TOKEN_SECRET, secret, "oauth_callback_confirmed", "true");
		} else if ("access-token".equals(step)) {
			OAuthAccessor accessor = verify(message, requestTokens);
			Object verifier = accessor.getProperty(OAuth.OAUTH_VERIFIER);
			if (verifier == null || !verifier.equals(message.getParameter(OAuth.OAUTH_VERIFIER)))
				throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
			requestTokens.remove(accessor.requestToken);
			accessor.accessToken = token;
			accessor.tokenSecret = secret;
			accessTokens.put(token, accessor);
			sendForm(resp, OAuth.OAUTH_TOKEN, token, OAuth.OAUTH_TOKEN_SECRET, secret);
		} else {
			notFound(resp);
		}
	}

	static void sendForm(HttpServletResponse resp, String... nameValues) throws IOException {
		resp.setContentType("application/x-www-form-urlencoded");
		resp.getWriter().write(OAuth.formEncode(OAuth.newList(nameValues)));
	}

	void consumerForm(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String message = "";
		if ("POST".equals(req.getMethod())) {
			try {
				registerConsumer(req.getParameter("consumerKey").trim(), req.getParameter("publicKey"));
				message = "Registered consumer " + esc(req.getParameter("consumerKey").trim()) + ".";
			} catch (Exception e) {
				resp.setStatus(400);
				message = "Not registered: " + esc(String.valueOf(e.getMessage()));
			}
		}
		StringBuilder page = new StringBuilder("<html><head><title>Incoming authentication</title></head><body>")
				.append("<h1>Incoming authentication (OAuth consumers)</h1><p>").append(message).append("</p><ul>");
		for (String key : consumers.keySet())
			page.append("<li>").append(esc(key)).append("</li>");
		page.append("</ul><form method=\"post\"><p>Consumer key<br><input name=\"consumerKey\" size=\"60\"></p>")
				.append("<p>Public key<br><textarea name=\"publicKey\" rows=\"8\" cols=\"70\"></textarea></p>")
				.append("<p><input type=\"submit\" value=\"Save\"></p></form></body></html>");
		resp.setContentType("text/html;charset=UTF-8");
		resp.getWriter().write(page.toString());
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The REST answer for path, or null for 404. */
	Object rest(String path, HttpServletRequest req) throws Exception {
		// The HTTP method is never checked, so a POST or PUT to an issue or project returns the
		// stored record, and POST to the issue collection gives 404. Jira would create or update
		// these instead.
		JsonNode d = data();
		if (path.equals("/rest/auth/latest/session") || path.equals("/rest/auth/1/session"))
			return d.get("session");
		if (!path.matches("^/rest/api/(latest|2)/.+"))
			return null;
		String[] p = path.replaceFirst("^/rest/api/(latest|2)/", "").split("/");
		if (p.length == 1 && "search".equals(p[0])) {
			JsonNode q = "POST".equals(req.getMethod()) ? mapper.readTree(req.getInputStream()) : mapper.createObjectNode()
					.put("jql", req.getParameter("jql")).put("fields", req.getParameter("fields"))
					.put("expand", req.getParameter("expand")).put("startAt", req.getParameter("startAt"))
					.put("maxResults", req.getParameter("maxResults"));
			return search(q);
		}
		if (p.length == 1 && "field".equals(p[0]))
			return d.get("fields");
		if (p.length == 2 && "jql".equals(p[0]) && "autocompletedata".equals(p[1]))
			return autocompleteData(d.get("fields"));
		if (p.length == 1 && "priority".equals(p[0]))
			return d.get("priorities");
		if (p.length == 2 && "filter".equals(p[0]))
			return find(d.get("filters"), "id", p[1]);
		if (p.length == 1 && "project".equals(p[0]))
			return d.get("projects");
		if (p.length == 2 && "project".equals(p[0]))
			return find(d.get("projects"), "key", p[1]) != null ? find(d.get("projects"), "key", p[1]) : find(d.get("projects"), "id", p[1]);
		if (p.length == 2 && "version".equals(p[0]))
			return find(d.get("versions"), "id", p[1]);
		if (p.length >= 2 && "issue".equals(p[0])) {
			JsonNode issue = find(d.get("issues"), "key", p[1]) != null ? find(d.get("issues"), "key", p[1]) : find(d.get("issues"), "id", p[1]);
			if (issue == null)
				return null;
			if (p.length == 2)
				return issueAnswer(issue, fieldList(req.getParameter("fields")), expandList(req.getParameter("expand")));
			if (p.length == 3 && "worklog".equals(p[2])) {
				// The whole worklog list comes back at once. The startAt and maxResults parameters
				// that Jira pages worklogs by are ignored.
				ArrayNode worklogs = (ArrayNode) issue.path("fields").path("worklog").path("worklogs");
				ObjectNode out = mapper.createObjectNode().put("startAt", 0).put("maxResults", worklogs.size()).put("total", worklogs.size());
				out.set("worklogs", worklogs);
				return out;
			}
		}
		return null;
	}

	static JsonNode find(JsonNode list, String prop, String value) {
		for (JsonNode n : list)
			if (n.path(prop).asText().equals(value))
				return n;
		return null;
	}

	static List<String> fieldList(String fields) {
		return fields == null ? null : Arrays.asList(fields.split(","));
	}

	static List<String> expandList(String expand) {
		return expand == null ? new ArrayList<String>() : Arrays.asList(expand.split(","));
	}

	static List<String> strings(JsonNode n) {
		if (n == null || n.isNull())
			return null;
		if (!n.isArray())
			return fieldList(n.asText());
		List<String> out = new ArrayList<String>();
		for (JsonNode s : n)
			out.add(s.asText());
		return out;
	}

	ObjectNode search(JsonNode q) throws Exception {
		List<JsonNode> found = Jql.filter(q.path("jql").asText(""), data().get("fields"), data().get("issues"));
		int startAt = q.path("startAt").asInt(0);
		int maxResults = q.hasNonNull("maxResults") ? q.get("maxResults").asInt() : 50;
		List<String> fields = strings(q.get("fields"));
		List<String> expand = strings(q.get("expand"));
		ObjectNode out = mapper.createObjectNode().put("startAt", startAt).put("maxResults", maxResults).put("total", found.size());
		ArrayNode issues = out.putArray("issues");
		for (int i = startAt; i < found.size() && i < startAt + maxResults; i++)
			issues.add(issueAnswer(found.get(i), fields, expand));
		return out;
	}

	/** The issue with fields restricted to the requested ids (all when none are asked or *all), and the changelog when expanded. */
	ObjectNode issueAnswer(JsonNode issue, List<String> fields, List<String> expand) {
		ObjectNode out = mapper.createObjectNode();
		out.put("id", issue.path("id").asText()).put("key", issue.path("key").asText());
		ObjectNode f = out.putObject("fields");
		// Here *navigable returns every field, whereas Jira limits it to navigable fields. A name
		// with a leading minus, which Jira reads as an exclusion, is taken here as a literal field
		// id.
		boolean all = fields == null || fields.isEmpty() || fields.contains("*all") || fields.contains("*navigable");
		java.util.Iterator<Map.Entry<String, JsonNode>> it = issue.path("fields").fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> e = it.next();
			if (all || fields.contains(e.getKey()))
				f.set(e.getKey(), e.getValue());
		}
		// Only the changelog expansion is honoured. Jira also fills others, such as
		// renderedFields, names and schema.
		if (expand != null && expand.contains("changelog")) {
			JsonNode histories = issue.path("changelog").path("histories");
			out.putObject("changelog").put("startAt", 0).put("maxResults", histories.size()).put("total", histories.size()).set("histories", histories);
		}
		return out;
	}

	/** JQL clause names of the fields, their operators by type, and a class name per type (users as ApplicationUser). */
	static ObjectNode autocompleteData(JsonNode fields) {
		ObjectNode out = mapper.createObjectNode();
		ArrayNode visible = out.putArray("visibleFieldNames");
		for (JsonNode f : fields) {
			if (f.path("clauseNames").size() == 0)
				continue;
			String type = f.path("schema").path("type").asText("");
			boolean ordered = type.equals("number") || type.equals("date") || type.equals("datetime");
			boolean text = type.equals("string") && !f.path("schema").has("custom");
			ObjectNode v = visible.addObject().put("value", f.get("clauseNames").get(0).asText()).put("displayName", f.path("name").asText())
					.put("orderable", "true").put("searchable", "true").put("auto", ordered || text ? "false" : "true");
			if (f.path("custom").asBoolean())
				v.put("cfid", "cf[" + f.get("id").asText().replace("customfield_", "") + "]");
			ArrayNode ops = v.putArray("operators");
			for (String o : (text ? "~,!~,is,is not" : ordered ? "=,!=,>,>=,<,<=,is,is not,in,not in" : "=,!=,is,is not,in,not in").split(","))
				ops.add(o);
			String item = type.equals("array") ? f.path("schema").path("items").asText() : type;
			v.putArray("types").add(item.equals("user") ? "com.atlassian.jira.user.ApplicationUser"
					: ordered ? (type.equals("number") ? "java.lang.Number" : "java.util.Date") : "java.lang.String");
		}
		return out;
	}
}
