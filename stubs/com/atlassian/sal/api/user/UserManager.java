// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.sal.api.user;

public interface UserManager {
	UserProfile getRemoteUser();

	UserProfile getUserProfile(UserKey userKey);

	boolean isUserInGroup(UserKey userKey, String group);
}
