// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.scheduler.config;

public final class JobRunnerKey {
	private final String key;

	private JobRunnerKey(String key) {
		this.key = key;
	}

	public static JobRunnerKey of(String key) {
		return new JobRunnerKey(key);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JobRunnerKey && key.equals(((JobRunnerKey) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
