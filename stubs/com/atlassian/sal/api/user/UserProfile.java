// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.sal.api.user;

public interface UserProfile {
	UserKey getUserKey();

	String getUsername();

	String getFullName();

	String getEmail();
}
