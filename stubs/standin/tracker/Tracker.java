// Stand-in for the issue tracker as a running server: Jetty on localhost with TrackerServlet at /*.
// Start: mvn exec:java -Dexec.mainClass=standin.tracker.Tracker -Dexec.args=8090
// Consumers are registered on its page <base>/plugins/servlet/oauth/consumers (or by registerConsumer).
package standin.tracker;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Unlike a real tracker, it binds only to localhost and answers from fixed data. The servlet's
 * consumer and token maps are static, so they outlive stop() and are shared by every server in the
 * JVM.
 */
public class Tracker {
	Server server;
	int port;

	public static Tracker start(int port) throws Exception {
		Tracker tracker = new Tracker();
		tracker.server = new Server();
		ServerConnector connector = new ServerConnector(tracker.server);
		connector.setHost("localhost");
		connector.setPort(port);
		tracker.server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(TrackerServlet.class, "/*");
		tracker.server.setHandler(context);
		tracker.server.start();
		tracker.port = connector.getLocalPort();
		return tracker;
	}

	public String getBaseUrl() {
		return "http://localhost:" + port;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public static void registerConsumer(String consumerKey, String publicKeyBase64) {
		TrackerServlet.registerConsumer(consumerKey, publicKeyBase64);
	}

	public static void main(String[] args) throws Exception {
		Tracker tracker = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Tracker stand-in at " + tracker.getBaseUrl() + "; register OAuth consumers at "
				+ tracker.getBaseUrl() + TrackerServlet.CONSUMER_FORM);
		tracker.server.join();
	}
}
