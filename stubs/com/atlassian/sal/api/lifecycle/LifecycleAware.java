// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
	void onStart();

	void onStop();
}
