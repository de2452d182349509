// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler.config;

public enum RunMode {
	RUN_ONCE_PER_CLUSTER, RUN_LOCALLY
}
