// Stand-in for the tracker's server as a plug-in host: reads atlassian-plugin.xml and does the host's part for the
// plug-in (services, constructor injection, servlets and filters under Jetty, upgrade tasks, lifecycle, web-items),
// and serves the tracker stand-in's REST and OAuth paths at its own base URL.
package standin.host;

import com.atlassian.mail.MailFactory;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.tracker.TrackerServlet;

public class ExampleHost {
	static Logger logger = Logger.getLogger(ExampleHost.class);
	static final String SERVLET_ROOT = "/plugins/servlet";

	private final Properties settings;
	private String pluginKey;
	private Server server;
	private HostActiveObjects ao;
	private HostUsers users;
	private HostScheduler scheduler;
	private HostServices.Settings pluginSettings;
	/** Host services and the plug-in's components, handed to constructors by type. */
	private final List<Object> services = new ArrayList<Object>();
	private final List<Object> components = new ArrayList<Object>();
	/** Plug-in servlets by path prefix under /plugins/servlet. */
	private final Map<String, HttpServlet> servlets = new HashMap<String, HttpServlet>();
	private final Map<String, Condition> webItems = new LinkedHashMap<String, Condition>();

	public ExampleHost(Properties settings) {
		this.settings = settings;
	}

	/** host.properties from the class path, each value overridden by the system property host.<name>. */
	public static Properties settings() throws IOException {
		Properties p = new Properties();
		try (InputStream in = ExampleHost.class.getResourceAsStream("host.properties")) {
			p.load(in);
		}
		for (String name : p.stringPropertyNames())
			p.setProperty(name, System.getProperty("host." + name, p.getProperty(name)));
		return p;
	}

	public static void main(String[] args) throws Exception {
		final ExampleHost host = new ExampleHost(settings());
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("Example host with " + host.pluginKey + " at " + host.getBaseUrl() + "/ (users: stubs/standin/host/users.txt)");
		host.server.join();
	}

	public String getBaseUrl() {
		return "http://localhost:" + settings.getProperty("port");
	}

	public HostActiveObjects getActiveObjects() {
		return ao;
	}

	public HostScheduler getScheduler() {
		return scheduler;
	}

	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(ExampleHost.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
		pluginKey = plugin.getAttribute("key");
		File data = new File(settings.getProperty("data"));
		data.mkdirs();

		ao = new HostActiveObjects(entityManager(new File(data, "ao").getAbsolutePath()));
		List<Class<? extends RawEntity<?>>> entities = new ArrayList<Class<? extends RawEntity<?>>>();
		for (Element module : children(plugin, "ao"))
			for (Element entity : children(module, "entity"))
				entities.add((Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
		ao.getEntityManager().migrate(entities.toArray(new Class[0]));

		users = new HostUsers("users.txt", Boolean.parseBoolean(settings.getProperty("websudo")));
		scheduler = new HostScheduler();
		pluginSettings = new HostServices.Settings(new File(data, "plugin-settings.properties"));
		MailFactory.setServerManager(new HostServices.Mail(settings));
		Collections.addAll(services, ao, new HostServices.Renderer(), users, pluginSettings, scheduler);
		for (Element e : children(plugin, "component")) {
			Object component = create(e.getAttribute("class"));
			components.add(component);
			services.add(component);
		}
		upgrade();

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addFilter(new FilterHolder(users.signInFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		// Filters are added in document order, after the host's sign-in filter, and run only on
		// plain requests. A servlet-filter module's location and weight attributes and its
		// dispatcher elements are never read here, though the plug-in framework uses them to place
		// a filter in the chain and to choose the dispatches it sees.
		for (Element e : children(plugin, "servlet-filter")) {
			FilterHolder holder = new FilterHolder((Filter) create(e.getAttribute("class")));
			holder.setName(e.getAttribute("key"));
			holder.setInitParameters(initParams(e));
			FilterMapping mapping = new FilterMapping();
			mapping.setFilterName(holder.getName());
			mapping.setPathSpecs(texts(e, "url-pattern").toArray(new String[0]));
			mapping.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
			context.getServletHandler().addFilter(holder, mapping);
		}
		for (Element e : children(plugin, "servlet")) {
			HttpServlet servlet = (HttpServlet) create(e.getAttribute("class"));
			servlet.init(config(e.getAttribute("key"), initParams(e), context.getServletContext()));
			for (String pattern : texts(e, "url-pattern"))
				servlets.put(pattern.endsWith("/*") ? pattern.substring(0, pattern.length() - 2) : pattern, servlet);
		}
		context.addServlet(new ServletHolder(new Dispatcher()), SERVLET_ROOT + "/*");
		ServletHolder tracker = new ServletHolder(new TrackerServlet());
		context.addServlet(tracker, "/rest/*");
		context.addServlet(tracker, SERVLET_ROOT + "/oauth/*");
		context.addServlet(new ServletHolder(new HostPage()), "/");

		// Web-items are listed in document order, and their section and weight attributes are
		// ignored. The plug-in framework uses these attributes to place each item in a section and
		// to order it there.
		for (Element e : children(plugin, "web-item")) {
			Condition condition = null;
			// Each direct condition child replaces the one before, so only the last is kept. Its
			// invert attribute is not read, and neither is a conditions element that groups
			// several, though the plug-in framework supports both.
			for (Element c : children(e, "condition")) {
				condition = (Condition) create(c.getAttribute("class"));
				Map<String, String> params = new HashMap<String, String>();
				for (Element p : children(c, "param"))
					params.put(p.getAttribute("name"), p.getAttribute("value"));
				condition.init(params);
			}
			webItems.put("<a id=\"" + e.getAttribute("key") + "\" href=\"" + StringEscapeUtils.escapeHtml4(texts(e, "link").get(0)) + "\">"
					+ StringEscapeUtils.escapeHtml4(texts(e, "label").get(0)) + "</a>", condition);
		}

		server = new Server(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port"))));
		server.setHandler(context);
		server.start();
		for (Object c : components)
			if (c instanceof LifecycleAware)
				((LifecycleAware) c).onStart();
	}

	public void stop() {
		try {
			for (Object c : components)
				if (c instanceof LifecycleAware)
					((LifecycleAware) c).onStop();
			scheduler.stop();
			server.stop();
			for (HttpServlet s : servlets.values())
				s.destroy();
			ao.getEntityManager().getProvider().dispose();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/** Runs the plug-in's upgrade tasks whose build number is above the one stored, lowest first. */
	public void upgrade() throws Exception {
		PluginSettings stored = pluginSettings.createGlobalSettings();
		String key = pluginKey + ":build";
		int build = stored.get(key) == null ? 0 : Integer.parseInt(stored.get(key).toString());
		Map<Integer, PluginUpgradeTask> tasks = new TreeMap<Integer, PluginUpgradeTask>();
		for (Object c : components)
			if (c instanceof PluginUpgradeTask && pluginKey.equals(((PluginUpgradeTask) c).getPluginKey()))
				tasks.put(((PluginUpgradeTask) c).getBuildNumber(), (PluginUpgradeTask) c);
		for (Map.Entry<Integer, PluginUpgradeTask> t : tasks.entrySet()) {
			if (t.getKey() <= build)
				continue;
			logger.info("Upgrade task " + t.getKey() + ": " + t.getValue().getShortDescription());
			t.getValue().doUpgrade();
			build = t.getKey();
			stored.put(key, String.valueOf(build));
		}
	}

	/** Upper-case, underscore-separated table and column names, tables prefixed per plug-in. */
	private EntityManager entityManager(String file) {
		final String prefix = "AO_" + DigestUtils.md5Hex(pluginKey).substring(26).toUpperCase() + "_";
		return EntityManagerBuilder.url("jdbc:h2:file:" + file).username("sa").password("sa").auto()
				.tableNameConverter(new AtlassianTableNameConverter(name -> prefix + name))
				.fieldNameConverter(new AtlassianFieldNameConverter())
				.sequenceNameConverter(new AtlassianSequenceNameConverter())
				.triggerNameConverter(new AtlassianTriggerNameConverter())
				.indexNameConverter(new AtlassianIndexNameConverter())
				.uniqueNameConverter(new AtlassianUniqueNameConverter()).build();
	}

	/** Creates the class with its widest public constructor, handing it the services its parameters ask for. */
	private Object create(String className) throws Exception {
		Constructor<?> widest = null;
		for (Constructor<?> c : Class.forName(className).getConstructors())
			if (widest == null || c.getParameterCount() > widest.getParameterCount())
				widest = c;
		Class<?>[] types = widest.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			for (Object s : services)
				if (args[i] == null && types[i].isInstance(s))
					args[i] = s;
			if (args[i] == null)
				throw new IllegalStateException(className + ": no host service for " + types[i].getName());
		}
		return widest.newInstance(args);
	}

	private static ServletConfig config(final String name, final Map<String, String> params, final ServletContext context) {
		return new ServletConfig() {
			public String getServletName() {
				return name;
			}

			public ServletContext getServletContext() {
				return context;
			}

			public String getInitParameter(String n) {
				return params.get(n);
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(params.keySet());
			}
		};
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getNodeName()))
				list.add((Element) n);
		return list;
	}

	private static List<String> texts(Element parent, String name) {
		List<String> list = new ArrayList<String>();
		for (Element e : children(parent, name))
			list.add(e.getTextContent().trim());
		return list;
	}

	private static Map<String, String> initParams(Element parent) {
		Map<String, String> params = new HashMap<String, String>();
		for (Element p : children(parent, "init-param"))
			params.put(texts(p, "param-name").get(0), texts(p, "param-value").get(0));
		return params;
	}

	/** Hands each request under /plugins/servlet to the plug-in servlet with the longest matching pattern. */
	class Dispatcher extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String path = request.getPathInfo() == null ? "" : request.getPathInfo();
			String best = null;
			for (String prefix : servlets.keySet())
				if ((path.equals(prefix) || path.startsWith(prefix + "/")) && (best == null || prefix.length() > best.length()))
					best = prefix;
			if (best == null) {
				response.sendError(404);
				return;
			}
			final String servletPath = SERVLET_ROOT + best;
			final String pathInfo = path.length() > best.length() ? path.substring(best.length()) : null;
			servlets.get(best).service(new HttpServletRequestWrapper(request) {
				public String getServletPath() {
					return servletPath;
				}

				public String getPathInfo() {
					return pathInfo;
				}
			}, response);
		}
	}

	/** The host's own pages: "/" lists the web-items the signed-in user may see, "/websudo" asks for the password again. */
	class HostPage extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
			if (!"/".equals(path) && !"/websudo".equals(path)) {
				response.sendError(404);
				return;
			}
			if (users.getRemoteUser() == null) {
				HostUsers.challenge(response);
				return;
			}
			String dest = request.getParameter("dest");
			if ("/websudo".equals(path) && "POST".equals(request.getMethod()) && users.confirmPassword(request.getParameter("password"))) {
				response.sendRedirect(dest != null && dest.startsWith("/") ? dest : "/");
				return;
			}
			response.setContentType("text/html;charset=UTF-8");
			StringBuilder html = new StringBuilder("<html><body><p>Signed in as ")
					.append(StringEscapeUtils.escapeHtml4(users.getRemoteUser().getFullName())).append("</p>");
			if ("/websudo".equals(path)) {
				html.append("<form method=\"post\"><input type=\"hidden\" name=\"dest\" value=\"")
						.append(StringEscapeUtils.escapeHtml4(dest == null ? "/" : dest))
						.append("\">Confirm your password: <input type=\"password\" name=\"password\"><input type=\"submit\"></form>");
			} else {
				html.append("<ul>");
				// Every condition here gets a new empty context map, whereas the tracker's server
				// hands conditions a map that describes the request, such as the current user.
				for (Map.Entry<String, Condition> item : webItems.entrySet())
					if (item.getValue() == null || item.getValue().shouldDisplay(new HashMap<String, Object>()))
						html.append("<li>").append(item.getKey()).append("</li>");
				html.append("</ul>");
			}
			response.getWriter().print(html.append("</body></html>"));
		}
	}
}
