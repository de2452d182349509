/*
 * Active Objects entity recording one served request: the requesting user, server, base URL and
 * time zone, the path and request date, and long-valued transit time, processing time and data
 * size.
 */
package com.pelroza.reports.persistence;

import java.util.Date;

import net.java.ao.Entity;

/**
 * Model class to encapsulate metrics of a served request.
 * 
 */
public interface AioMetrics extends Entity {
	String getTimeZone();

	void setTimeZone(String timeZone);

	long getTransitTime();

	void setTransitTime(long transitTime);

	long getDataSizeKb();

	void setDataSizeKb(long dataSizeKb);

	String getPath();

	void setPath(String path);

	Date getRequestDate();

	void setRequestDate(Date requestDate);

	String getServer();

	void setServer(String server);

	String getBaseUrl();

	void setBaseUrl(String baseUrl);

	String getUsername();

	void setUsername(String username);

	long getProcessingTime();

	void setProcessingTime(long processingTime);
}
