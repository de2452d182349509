/*
 * Makes single HTTP requests with HttpURLConnection and returns the status, Location header,
 * content type and raw body in one Result. Redirects are not followed, so a test sees the 3xx
 * status and where it points. Error bodies are read too: for statuses of 400 and up, the body
 * comes from the error stream. form builds the URL-encoded body that post sends, and get and post
 * are shortcuts over call.
 */
package com.pelroza.reports;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP calls for the tests: no redirects followed, the body read whatever the status.
 */
public class TestHttp {

	public static class Result {
		public int status;
		/**
		 * Filled from the Location header; it is useful because redirects are returned as they are
		 * rather than followed.
		 */
		public String location;
		public String contentType;
		public byte[] bytes;

		/**
		 * Decodes the body as UTF-8 whatever charset the response declared.
		 */
		public String body() {
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Joins the pairs in the map's iteration order, encoding keys and values as UTF-8. For
	 * example, {"q": "a b&c"} becomes q=a+b%26c.
	 */
	public static String form(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/** method GET or POST; body (form-encoded or JSON, as contentType says) may be null; headers may be null. */
	public static Result call(String method, String url, String contentType, String body, Map<String, String> headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Turning redirects off is what lets location and a 3xx status reach the caller.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet())
				con.setRequestProperty(h.getKey(), h.getValue());
		if (body != null) {
			con.setDoOutput(true);
			// The content type is sent only when there is a body, so it is ignored for bodiless
			// calls.
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Result r = new Result();
		r.status = con.getResponseCode();
		r.location = con.getHeaderField("Location");
		r.contentType = con.getContentType();
		// For statuses of 400 and up the body is on the error stream, because reading the input
		// stream would throw. The error stream can be null, which leaves the body empty.
		InputStream in = r.status >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			// Reads until read returns -1 at end of stream.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
		}
		r.bytes = out.toByteArray();
		return r;
	}

	/**
	 * A GET with no body and no extra headers.
	 */
	public static Result get(String url) throws Exception {
		return call("GET", url, null, null, null);
	}

	/**
	 * Sends the map form-encoded as a POST body.
	 */
	public static Result post(String url, Map<String, String> params) throws Exception {
		return call("POST", url, "application/x-www-form-urlencoded", form(params), null);
	}
}
