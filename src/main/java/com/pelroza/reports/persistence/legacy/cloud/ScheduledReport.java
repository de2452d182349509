/*
 * A JPA entity for one scheduled delivery of a Report: a cron expression, recipients, email
 * subject, body and sender, and form data. It records the last and next send dates, last failure
 * date, success, failure and retry counts, and a status and message. It owns the REPORT_ID foreign
 * key that Report.scheduledReports maps back to. Its deleted flag is what
 * Report.getScheduledReports filters on. An optional PublishedReport is cascaded from here, and
 * the setter links it back to this schedule.
 */
package com.pelroza.reports.persistence.legacy.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

@Entity
public class ScheduledReport implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@OrderBy
	Long id;

	/**
	 * This is the owning side of the report link: the value set here is what gets written to
	 * REPORT_ID. The getter and setter are JsonIgnore'd, so the report never passes through JSON.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "REPORT_ID")
	Report report;

	String cronExpression;

	/**
	 * All recipients sit in one text column of up to 200000 characters.
	 */
	@Column(length = 200000)
	String recipients;

	String readableSchedule;

	Date lastSentDate;

	Date nextSendDate;

	Date lastFailedDate;

	boolean publish;

	@Column(length = 500)
	String emailSubject;

	@Column(length = 5000)
	String emailBody;

	@Column(length = 20000)
	String formdata;

	String senderName;

	String senderEmail;

	/**
	 * The counters start at 0 but are Integer wrappers, so a loaded row can hold null. The getters
	 * turn null into 0; for example, a null failureCount reads as 0.
	 */
	Integer successCount = 0;
	Integer failureCount = 0;
	Integer retryCount = 0;

	/**
	 * The database rejects a second schedule with the same link value when the change is flushed.
	 */
	@Column(unique = true)
	String publishedlink;

	/**
	 * Transient, so it is never stored. It is a primitive, so it reads 0 until set, and it is
	 * separate from the id of the report association.
	 */
	@Transient
	long report_id;

	boolean deleted = false;

	String status;

	@Column(length = 20000)
	String message;

	/**
	 * Persisting or removing this schedule cascades to its PublishedReport; it reuses the same
	 * column name as Report.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "PUBLISHED_ID")
	PublishedReport publishedReport;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@JsonIgnore
	public Report getReport() {
		return report;
	}

	@JsonIgnore
	public void setReport(Report report) {
		this.report = report;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getReadableSchedule() {
		return readableSchedule;
	}

	public void setReadableSchedule(String readableSchedule) {
		this.readableSchedule = readableSchedule;
	}

	public Date getLastSentDate() {
		return lastSentDate;
	}

	public void setLastSentDate(Date lastSentDate) {
		this.lastSentDate = lastSentDate;
	}

	public Date getNextSendDate() {
		return nextSendDate;
	}

	public void setNextSendDate(Date nextSendDate) {
		this.nextSendDate = nextSendDate;
	}

	public boolean isPublish() {
		return publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public String getEmailBody() {
		return emailBody;
	}

	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

	public long getReport_id() {
		return report_id;
	}

	public void setReport_id(long report_id) {
		this.report_id = report_id;
	}

	public String getFormdata() {
		return formdata;
	}

	public void setFormdata(String formdata) {
		this.formdata = formdata;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getLastFailedDate() {
		return lastFailedDate;
	}

	public void setLastFailedDate(Date lastFailedDate) {
		this.lastFailedDate = lastFailedDate;
	}
	/**
	 * Unboxes safely: a null count from the database is returned as 0. The setter takes an int, so
	 * it cannot store null.
	 */
	public int getSuccessCount() {
		return successCount == null ? 0 : successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public int getFailureCount() {
		return failureCount == null ? 0 : failureCount;

	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;

	}

	/**
	 * Returns an Integer but never null. The setter does accept null, and the getter then still
	 * reads 0.
	 */
	public Integer getRetryCount() {
		return retryCount == null ? 0 : retryCount;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	@JsonIgnore
	public PublishedReport getPublishedReport() {
		return publishedReport;
	}

	/**
	 * Sets the reverse link on the PublishedReport so both sides agree; passing null clears only
	 * this side.
	 */
	public void setPublishedReport(PublishedReport publishedReport) {
		this.publishedReport = publishedReport;
		if (publishedReport != null)
			publishedReport.setScheduledReport(this);

	}

	public String getPublishedlink() {
		return publishedlink;
	}

	public void setPublishedlink(String publishedlink) {
		this.publishedlink = publishedlink;
	}

	/**
	 * Prints the transient report_id and not the report association, so no lazy load happens.
	 */
	@Override
	public String toString() {
		return "ScheduledReport [cronExpression=" + cronExpression
				+ ", recipients=" + recipients + ", formdata=" + formdata
				+ ", report_id=" + report_id + "]";
	}
}
