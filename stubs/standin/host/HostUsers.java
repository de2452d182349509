// Stand-in for the tracker server's users, groups, time zones and web-sudo: users from users.txt, signed in with HTTP Basic.
package standin.host;

import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class HostUsers implements UserManager, TimeZoneManager, WebSudoManager {
	static final long WEB_SUDO_MILLIS = 10 * 60 * 1000L;

	static class User implements UserProfile {
		String name, password, fullName, email;
		TimeZone timeZone;
		Set<String> groups;

		public UserKey getUserKey() {
			return new UserKey(name);
		}

		public String getUsername() {
			return name;
		}

		public String getFullName() {
			return fullName;
		}

		public String getEmail() {
			return email;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final ThreadLocal<User> current = new ThreadLocal<User>();
	private final Map<String, Long> sudoUntil = new ConcurrentHashMap<String, Long>();
	private final boolean webSudo;

	public HostUsers(String resource, boolean webSudo) throws IOException {
		this.webSudo = webSudo;
		BufferedReader in = new BufferedReader(new InputStreamReader(HostUsers.class.getResourceAsStream(resource), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			User u = new User();
			u.name = f[0];
			u.password = f[1];
			u.fullName = f[2];
			u.email = f[3];
			u.timeZone = TimeZone.getTimeZone(f[4]);
			u.groups = new HashSet<String>(Arrays.asList(f[5].split(",")));
			users.put(u.name, u);
		}
		in.close();
	}

	/** The user whose name and password the request's Basic header carries; null when it carries none or a wrong one. */
	User signedIn(HttpServletRequest request) {
		String auth = request.getHeader("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		String[] np = new String(Base64.decodeBase64(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		User u = users.get(np[0]);
		return u != null && np.length == 2 && u.password.equals(np[1]) ? u : null;
	}

	/** Sets the remote user for the request; a wrong name or password gets 401, no Basic credentials an anonymous request. */
	Filter signInFilter() {
		return new Filter() {
			public void init(FilterConfig config) {
			}

			public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
				HttpServletRequest request = (HttpServletRequest) req;
				User u = signedIn(request);
				String auth = request.getHeader("Authorization");
				if (u == null && auth != null && auth.startsWith("Basic ")) {
					challenge((HttpServletResponse) resp);
					return;
				}
				current.set(u);
				try {
					chain.doFilter(req, resp);
				} finally {
					current.remove();
				}
			}

			public void destroy() {
			}
		};
	}

	static void challenge(HttpServletResponse response) throws IOException {
		response.setHeader("WWW-Authenticate", "Basic realm=\"Example host\"");
		response.sendError(401);
	}

	/** The web-sudo page's part: the signed-in user confirms the password. */
	boolean confirmPassword(String password) {
		User u = current.get();
		if (u == null || !u.password.equals(password))
			return false;
		sudoUntil.put(u.name, System.currentTimeMillis() + WEB_SUDO_MILLIS);
		return true;
	}

	public UserProfile getRemoteUser() {
		return current.get();
	}

	public UserProfile getUserProfile(UserKey userKey) {
		return userKey == null ? null : users.get(userKey.getStringValue());
	}

	public boolean isUserInGroup(UserKey userKey, String group) {
		User u = users.get(userKey.getStringValue());
		return u != null && u.groups.contains(group);
	}

	public TimeZone getLoggedInUserTimeZone() {
		User u = current.get();
		return u != null ? u.timeZone : TimeZone.getDefault();
	}

	public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
		User u = current.get();
		Long until = u == null ? null : sudoUntil.get(u.name);
		// The web-sudo window here runs a fixed ten minutes from the password confirmation and is
		// not extended by later protected requests, whereas the tracker's secure administrator
		// session lapses only after ten minutes of inactivity.
		if (webSudo && (until == null || until < System.currentTimeMillis()))
			throw new WebSudoSessionException("Web-sudo needed");
	}

	public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
		String dest = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		try {
			response.sendRedirect(request.getContextPath() + "/websudo?dest=" + URLEncoder.encode(dest, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
