/*
 * Active Objects entity for a delivery schedule of one report: a cron expression with a readable
 * form, a publish flag, last sent, next send and last failure dates, a status and failure message,
 * and a stored subscription form. Recipients are the AioSchedRepRcpt rows that reference it.
 */
package com.pelroza.reports.persistence;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;

/**
 * Model class to encapsulate scheduled report metadata
 * 
 */
public interface AioScheduledReport extends Entity {
	@OneToMany
	AioSchedRepRcpt[] getScheduledReportRecipient();

	AioReport getReport();

	void setReport(AioReport report);

	String getCronExpression();

	void setCronExpression(String cronExpression);

	String getReadableSchedule();

	void setReadableSchedule(String readableSchedule);

	boolean isPublish();

	void setPublish(boolean publish);

	Date getLastSentDate();

	void setLastSentDate(Date lastSentDate);

	Date getNextSendDate();

	void setNextSendDate(Date nextSendDate);

	Date getLastFailedDate();

	void setLastFailedDate(Date lastFailedDate);

	String getStatus();

	void setStatus(String status);

	@StringLength(StringLength.UNLIMITED)
	void setSubscriptionForm(String subscriptionForm);

	@StringLength(StringLength.UNLIMITED)
	String getSubscriptionForm();

	@StringLength(StringLength.UNLIMITED)
	void setFailureMessage(String failureMessage);

	String getFailureMessage();
}
