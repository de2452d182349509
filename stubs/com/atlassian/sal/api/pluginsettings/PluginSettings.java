// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
	Object get(String key);

	Object put(String key, Object value);
}
