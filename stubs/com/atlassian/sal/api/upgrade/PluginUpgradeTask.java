// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

public interface PluginUpgradeTask {
	int getBuildNumber();

	String getShortDescription();

	Collection<Message> doUpgrade() throws Exception;

	String getPluginKey();
}
