/*
 * Maps the published form of a report or scheduled report in the old cloud schema. Its own row
 * holds only a generated id; both links are inverse sides.
 */
package com.pelroza.reports.persistence.legacy.cloud;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

/**
 * The published form of a report or a scheduled report in the old cloud model.
 */
@Entity
public class PublishedReport implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	long id;

	/**
	 * mappedBy makes the Report's publishedReport column the owner of this link, so calling
	 * setReport alone stores nothing; the Report side must be set too.
	 */
	@OneToOne(mappedBy = "publishedReport")
	Report report;

	/**
	 * Same rule as report: the ScheduledReport side owns this link.
	 */
	@OneToOne(mappedBy = "publishedReport")
	ScheduledReport scheduledReport;

	public void setReport(Report report) {
		this.report = report;
	}

	public void setScheduledReport(ScheduledReport scheduledReport) {
		this.scheduledReport = scheduledReport;
	}
}
