package com.pelroza.reports.connect;

/**
 * Contract to test whether a target is reachable, then connect to it.
 */
public interface Connector {
	boolean isTargetReachable(ConnectionParams connectionParams);

	void connect(ConnectionParams connectionParams) throws Exception;

}
