// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface Condition {
	void init(Map<String, String> params) throws PluginParseException;

	boolean shouldDisplay(Map<String, Object> context);
}
