// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
	public PluginParseException(String message) {
		super(message);
	}
}
