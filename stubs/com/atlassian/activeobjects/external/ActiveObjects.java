// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.activeobjects.external;

import net.java.ao.RawEntity;

public interface ActiveObjects {
	<T extends RawEntity<K>, K> T create(Class<T> type);

	<T extends RawEntity<K>, K> T get(Class<T> type, K key);

	<T extends RawEntity<K>, K> T[] find(Class<T> type);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

	<K> int count(Class<? extends RawEntity<K>> type);

	<K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

	void delete(RawEntity<?>... entities);

	void flushAll();
}
