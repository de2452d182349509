package com.pelroza.reports.connect;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * HTTP GET against a REST service with HTTP Basic authentication.
 */
public class RestConnector implements Connector {
	static Logger logger = Logger.getLogger(RestConnector.class);

	private static final RestConnector instance = new RestConnector();

	public static RestConnector getInstance() {
		return instance;
	}

	/**
	 * Returns the body of a 2xx answer to a GET of the URL plus pathAndQuery; any other answer
	 * throws.
	 */
	public String get(ConnectionParams params, String pathAndQuery) throws IOException {
		HttpURLConnection c = open(params, pathAndQuery);
		try {
			int status = c.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("GET " + c.getURL() + " answered " + status);
			}
			try (InputStream in = c.getInputStream()) {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		} finally {
			c.disconnect();
		}
	}

	@Override
	public boolean isTargetReachable(ConnectionParams params) {
		try {
			connect(params);
			return true;
		} catch (Exception e) {
			logger.debug(e.getMessage());
			return false;
		}
	}

	/**
	 * Opens a connection to the URL with the credentials; throws when the server can't be reached.
	 */
	@Override
	public void connect(ConnectionParams params) throws Exception {
		HttpURLConnection c = open(params, "");
		try {
			c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	private HttpURLConnection open(ConnectionParams params, String pathAndQuery) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(params.getURL() + pathAndQuery).openConnection();
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		c.setRequestProperty("Accept", "application/json");
		if (params.getUsername() != null) {
			String credentials = params.getUsername() + ":" + (params.getPassword() == null ? "" : params.getPassword());
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return c;
	}
}
