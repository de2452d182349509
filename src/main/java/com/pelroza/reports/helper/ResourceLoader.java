/*
 * Reads classpath resources, resolving each path from the classpath root by prefixing "/". load
 * collects a resource's lines into a list and throws FileNotFoundException when it is absent. The
 * other two methods return the stream or URL directly, or null when it is missing.
 */
package com.pelroza.reports.helper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ResourceLoader {

	public static List<String> load(String path) throws FileNotFoundException, IOException {
		List<String> out = new ArrayList<String>();
		InputStream in = getClasspathResourceInputStream(path);
		if (in == null) throw new FileNotFoundException(path);
		// Decodes with the platform default charset.
		BufferedReader bf = new BufferedReader(new InputStreamReader(in));
		try {
			String line = "";
			while((line = bf.readLine()) != null) out.add(line);
		} finally {
			bf.close();
		}
		return out;
	}

	public static InputStream getClasspathResourceInputStream(String path) {
		return ResourceLoader.class.getResourceAsStream("/" + path);
	}

	public static URL getClasspathResourceURL(String path) {
		return ResourceLoader.class.getResource("/" + path);
	}
}
