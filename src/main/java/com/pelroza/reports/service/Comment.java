/*
 * Holds one issue comment whose creation time is kept as text, and orders comments by parsing that
 * text on every comparison.
 */
package com.pelroza.reports.service;

import com.pelroza.reports.helper.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * One issue comment. created is text in "MMM-dd-yyyy HH:mm:ss"; comments sort by that time.
 */
public class Comment implements Comparable<Comment> {
	static final String PATTERN = "MMM-dd-yyyy HH:mm:ss";

	private String author;
	private String created;
	private String body;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public int compareTo(Comment o) {
		// Both strings are parsed again on each compare. Any text that throws ParseException
		// becomes null, and null times sort first; for example, a garbled time precedes
		// "Jan-05-2024 10:00:00", and two garbled times tie.
		Date d1 = time(created);
		Date d2 = time(o.created);
		if (d1 == null || d2 == null) {
			return d1 == null ? (d2 == null ? 0 : -1) : 1;
		}
		return d1.compareTo(d2);
	}

	private static Date time(String created) {
		try {
			return DateUtils.toDate(created, PATTERN);
		} catch (ParseException e) {
			return null;
		}
	}
}
