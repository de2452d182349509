// Stand-in for the tracker server's template renderer, plug-in settings and mail server settings.
package standin.host;

import com.atlassian.mail.MailProtocol;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class HostServices {

	/** Velocity over the plug-in's class path. */
	static class Renderer implements TemplateRenderer {
		private final VelocityEngine engine = new VelocityEngine();

		Renderer() {
			Properties p = new Properties();
			p.setProperty("resource.loader", "classpath");
			p.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
			engine.init(p);
		}

		public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
			engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
			writer.flush();
		}
	}

	/** Global plug-in settings, kept in a properties file in the host's data folder. */
	static class Settings implements PluginSettingsFactory, PluginSettings {
		private final File file;
		private final Properties values = new Properties();

		Settings(File file) throws IOException {
			this.file = file;
			if (file.exists())
				try (FileReader in = new FileReader(file)) {
					values.load(in);
				}
		}

		public PluginSettings createGlobalSettings() {
			return this;
		}

		public synchronized Object get(String key) {
			return values.getProperty(key);
		}

		public synchronized Object put(String key, Object value) {
			// In this stub any value is stored as its toString() text and get gives back a String,
			// unlike the plug-in settings contract, which keeps String, List, Map and Properties
			// values as they are and rejects other types with IllegalArgumentException.
			Object old = value == null ? values.remove(key) : values.setProperty(key, value.toString());
			try (FileWriter out = new FileWriter(file)) {
				values.store(out, "plug-in settings");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return old;
		}
	}

	/** The host's default SMTP server, from the host settings mail.*. */
	static class Mail implements MailServerManager, SMTPMailServer {
		private final Properties settings;

		Mail(Properties settings) {
			this.settings = settings;
		}

		public SMTPMailServer getDefaultSMTPMailServer() {
			return settings.getProperty("mail.host", "").isEmpty() ? null : this;
		}

		public String getDefaultFrom() {
			return settings.getProperty("mail.from");
		}

		public String getName() {
			return settings.getProperty("mail.name");
		}

		public String getHostname() {
			return settings.getProperty("mail.host");
		}

		public String getPort() {
			return settings.getProperty("mail.port");
		}

		public String getUsername() {
			return settings.getProperty("mail.username");
		}

		public String getPassword() {
			return settings.getProperty("mail.password");
		}

		public boolean isTlsRequired() {
			return Boolean.parseBoolean(settings.getProperty("mail.tls"));
		}

		public MailProtocol getMailProtocol() {
			return MailProtocol.SMTP;
		}
	}
}
