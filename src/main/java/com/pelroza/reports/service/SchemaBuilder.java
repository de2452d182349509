/*
 * Turns a JSON description of issue-tracker fields into a report schema. The input carries fields,
 * autocompletedata, priorities and an optional quickTimesheet flag; the output is a list of Field
 * objects plus filters, sample date formats, the operator map and priority ranks. build() copies
 * each input field into the instance list fields and then runs a fixed sequence of private steps
 * that append derived fields or modify existing ones, each looking up fields that earlier steps
 * added. The static queryFields() works on a DTO and turns a field selection into the set of field
 * ids to fetch, following dependsOn links, along with fetch flags. The static maps filled at class
 * load are lookup tables shared by every instance, while fields, filters and dateFormats are per
 * instance and are never cleared, so each build() call appends to whatever is already there.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelroza.reports.helper.Constants;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.FieldType;
import com.pelroza.reports.model.Filter;
import com.pelroza.reports.persistence.AdminPersistenceService;
import com.pelroza.reports.persistence.AioUser;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds build state in instance fields, so an instance is meant for one build() call;
 * queryFields() and derivedFieldId() are static and need no instance.
 */
public class SchemaBuilder {

	/**
	 * Schema under construction, in insertion order until build() sorts it; later steps find
	 * entries here by id or name, so a field must be added before any step that looks it up.
	 */
	List<Field> fields = Lists.newArrayList();
	/**
	 * Left empty by this class and filled by FilterService.filters() from the finished field list.
	 */
	List<Filter> filters = Lists.newArrayList();

	/**
	 * Linked map so the patterns keep the order in which dateFormats() adds them; each pattern
	 * maps to the current time rendered with it.
	 */
	private Map<String, String> dateFormats = Maps.newLinkedHashMap();

	/**
	 * Field id to replacement expression; values() applies these after all fields exist and marks
	 * each matched field raw.
	 */
	private static Map<String, String> values = Maps.newHashMap();
	/**
	 * Field id to display-name override, applied in newField() before the name is used for the
	 * reportable check.
	 */
	private static Map<String, String> names = Maps.newHashMap();
	/**
	 * Group name to field names that excluded() drops only when the field is in that group.
	 */
	private static Map<String, List<String>> groupExclusion = Maps.newHashMap();

	/**
	 * Ids whose values are treated as seconds: operations() and addDeepValueDerivedField() attach
	 * the operation "/3600", so 7200 becomes 2. The worklog entry matches the id that worklog()
	 * derives, derivedFieldId("worklog", "timeSpentSeconds"), and the two variance ids match those
	 * created in variance().
	 */
	private static List<String> convertToHour = Lists.newArrayList("timeoriginalestimate", "timeestimate", "timespent",
			"aggregatetimeoriginalestimate", "aggregatetimeestimate", "aggregatetimespent", "worklog_timeSpentSeconds",
			"aio_variance", "aio_aggregate_variance");

	static {
		// Drops "Approvals" and "Satisfaction" only inside "Service Desk", and "Rank" and "Epic
		// Color" only inside "Epic"; the same names in other groups are kept.
		groupExclusion.put("Service Desk", Lists.newArrayList("Approvals", "Satisfaction"));
		groupExclusion.put("Epic", Lists.newArrayList("Rank", "Epic Color"));

		// Gives DeepValue('issuelinks','issuelinks_outwardIssue.key||inwardIssue.key',
		// issuelinks), with the middle id built by derivedFieldId() so it follows the same
		// parent_suffix scheme as the other derived ids.
		String linkedIssuesExpression = "DeepValue('issuelinks','" + derivedFieldId("issuelinks", "outwardIssue.key||inwardIssue.key") + "', "
				+ "issuelinks" + ")";
		values.put("issuelinks", linkedIssuesExpression);
		// The linked-issue count reuses the whole linked-issues expression as its argument; this
		// key must match the id set in countLinkedIssues(), which sets no expression of its own.
		values.put("aio_count_linked_isseus", "AIO_NUM_CHARACTER(" + linkedIssuesExpression + ",';')");

		// Overrides keyed by raw id; newField() swaps these in, so "status" is shown as "Current
		// Status".
		names.put("aggregatetimeoriginalestimate", "Original Estimate (Incl. Sub-tasks)");
		names.put("aggregatetimeestimate", "Remaining Estimate (Incl. Sub-tasks)");
		names.put("aggregatetimespent", "Time Spent (Incl. Sub-tasks)");

		names.put("status", "Current Status");
		names.put("assignee", "Current Assignee");

	}

	/**
	 * Reads the request JSON, builds the fields, runs every derivation step, filters and sorts,
	 * and returns a map with the keys schema, dateFormats, filters, operatorMapFE and priorities.
	 * It throws if fields, priorities, autocompletedata or the business-hours preference is
	 * missing, because each of these is read without a null check.
	 */
	public Map<String, Object> build(JsonNode jsonNode, AioUser loggedInUser, AdminPersistenceService adminService) throws Exception {

		JsonNode jiraFields = jsonNode.get("fields");
		JsonNode jiraAutocompleteData = jsonNode.get("autocompletedata");

		JsonNode jirapriorities = jsonNode.get("priorities");
		Map<String, Integer> priorities= Maps.newHashMap();
		// Ranks priorities by input order, from the list size down to 1: for [Highest, High, Low]
		// the ranks are 3, 2 and 1. A repeated name keeps the later, lower rank because put
		// overwrites.
		int tp = jirapriorities.size();
		for (JsonNode priority : jirapriorities) {
			priorities.put(JsonUtils.text(priority,"name"), tp--);
		}

		// A missing key makes get() return null, and the resulting exception is caught, so the
		// flag stays false.
		boolean quickTimesheet = false;
		try {
			quickTimesheet = jsonNode.get("quickTimesheet").asBoolean();
		} catch (Exception e) {
		}

		// Stored now so that operators(), which runs after all fields exist, can match these
		// entries to fields by clause name.
		visibleFieldNames = Lists.newArrayList(jiraAutocompleteData.get("visibleFieldNames").iterator());

		// Keeps the input order; dropped fields never enter the list, so later lookups for them by
		// id or name find nothing.
		for (JsonNode f : jiraFields) {
			Field field = newField(f);
			if (excluded(field)) {
				continue;
			}
			fields.add(field);
		}
		// The preference value is a string parsed as a double, so a non-numeric value raises
		// NumberFormatException out of build(); it is used only in the history expressions.
		double businessHrsPerDay = Double.parseDouble((String) ((Map) adminService.getAddOnPreferences(loggedInUser)
				.get("businessHoursPerDay")).get("value"));

		// The order matters. countLinkedIssues() gets its expression only from values() later on,
		// progress() looks up the progress_percent field that its own call to
		// addDeepValueDerivedField() creates, operations() must see the worklog and variance
		// fields to add their hours suffix, and operators() must mark fields filterable before
		// FilterService reads them.
		count();
		percentage();
		total();
		totalPercent();
		countLinkedIssues();
		countLabels();
		age();
		updateAge();
		resolutionTime();
		parent();
		trendFields();
		sprint();
		storyPoints();
		worklog(quickTimesheet);
		project();
		statusCategory();
		variance();
		watchCount();
		progress();
		fixVersions();
		customerRequestType();
		sla();
		history(loggedInUser.getTimeZone(), businessHrsPerDay);
		values();
		dependencies();
		operators();
		operations();
		// Fills filters from the fields that operators() has made filterable.
		FilterService.filters(fields,filters);
		// Collections.sort is stable, so after the second sort fields are ordered by
		// GroupComparator and fields in the same group keep their FieldComparator order.
		Collections.sort(fields, new FieldComparator());
		Collections.sort(fields, new GroupComparator());
		// Computed last and kept apart from the schema; it uses the user's time zone, like
		// history().
		dateFormats(loggedInUser.getTimeZone());
		Map<String, Object> out = Maps.newHashMap();
		out.put("schema", fields);
		out.put("dateFormats", dateFormats);
		out.put("filters", filters);
		out.put("operatorMapFE", FilterService.operatorMapFE);
		out.put("priorities", priorities);
		return out;
	}

	/**
	 * A field is dropped if its id or its name is in Constants.excluded, or if its name is
	 * excluded for its own group. For example, "Rank" is dropped in group "Epic" but kept in
	 * "Other".
	 */
	private boolean excluded(Field field) {
		if (Constants.excluded.contains(field.getId()) || Constants.excluded.contains(field.getName())) {
			return true;
		}
		if (groupExclusion.containsKey(field.getGroup()) && groupExclusion.get(field.getGroup()).contains(field.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * The constant expression "1" under COUNT yields one per row. The dependency on issuekey makes
	 * queryFields() fetch the key even when only the count is selected.
	 */
	private void count() {
		Field count = new Field();
		count.setId("aio_count");
		count.setName("Count");
		count.setType(FieldType.NUMBER);
		count.setExpression("1");
		count.setAggregateFunction("COUNT");
		count.setAggregate(true);
		count.setGroup("Common");
		count.setDerived(true);
		count.getDependsOn().add(Fielder.findInFields("issuekey", fields));
		fields.add(count);

	}

	/**
	 * Same counting setup as count(), but flagged as a percent whose base id is its own id.
	 */
	private void percentage() {
		Field count = new Field();
		count.setId("aio_count_percent");
		count.setName("Count percent");
		count.setType(FieldType.NUMBER);
		count.setExpression("1");
		count.setPercent(true);
		count.setPercentOverId("aio_count_percent");
		count.setAggregateFunction("COUNT");
		count.setAggregate(true);
		count.setGroup("Common");
		count.setDerived(true);
		count.getDependsOn().add(Fielder.findInFields("issuekey", fields));
		fields.add(count);

	}

	/**
	 * The dependency on issuelinks pulls that field into queries; the expression comes from the
	 * static values map via values(), so this id must stay identical to that map key.
	 */
	private void countLinkedIssues() {
		Field linkedIssues = Fielder.findInFields("issuelinks", fields);
		Field countLinkedIssues = new Field();
		countLinkedIssues.setId("aio_count_linked_isseus");
		countLinkedIssues.setName("Count of Linked Issues");
		countLinkedIssues.setType(FieldType.NUMBER);
		countLinkedIssues.setGroup("Other");
		countLinkedIssues.setDerived(true);
		countLinkedIssues.getDependsOn().add(linkedIssues);
		countLinkedIssues.setAggregate(false);
		fields.add(countLinkedIssues);

	}

	/**
	 * The Java escapes put a real newline character between the quotes in the expression, so
	 * labels are counted using a newline separator rather than ';' as for linked issues.
	 */
	private void countLabels() {
		Field labels = Fielder.findInFields("labels", fields);
		Field countLabels = new Field();
		countLabels.setId("aio_count_labels");
		countLabels.setName("Count of Labels");
		countLabels.setType(FieldType.NUMBER);
		countLabels.setGroup("Other");
		countLabels.setDerived(true);
		countLabels.getDependsOn().add(labels);
		countLabels.setAggregate(false);
		countLabels.setExpression("AIO_NUM_CHARACTER(labels,\'\n\')");
		fields.add(countLabels);

	}

	/**
	 * Adds two averaged ages from created, one by calendar days and one by business days; both
	 * depend on created so it is fetched.
	 */
	private void age() {
		Field age = new Field();
		age.setId("aio_age");
		age.setName("Age (Calendar days since creation)");
		age.setType(FieldType.NUMBER);
		age.setExpression("AGE(created)");
		age.setGroup("Common");
		age.setDerived(true);
		age.getDependsOn().add(Fielder.findInFields("created", fields));
		age.setAggregate(true);
		age.setAggregateFunction("AVG");
		fields.add(age);

		Field businessAge = new Field();
		businessAge.setId("aio_age_business");
		businessAge.setName("Age (Business days since creation)");
		businessAge.setType(FieldType.NUMBER);
		businessAge.setExpression("BUSINESS_AGE(created)");
		businessAge.setGroup("Common");
		businessAge.setDerived(true);
		businessAge.getDependsOn().add(Fielder.findInFields("created", fields));
		businessAge.setAggregate(true);
		businessAge.setAggregateFunction("AVG");
		fields.add(businessAge);

	}

	/**
	 * Same pattern as age() but based on updated.
	 */
	private void updateAge() {
		Field age = new Field();
		age.setId("aio_update_age");
		age.setName("Calendar days since last update");
		age.setType(FieldType.NUMBER);
		age.setExpression("UPDATE_AGE(updated)");
		age.setGroup("Common");
		age.setDerived(true);
		age.getDependsOn().add(Fielder.findInFields("updated", fields));
		age.setAggregate(true);
		age.setAggregateFunction("AVG");
		fields.add(age);

		Field businessAge = new Field();
		businessAge.setId("aio_update_age_business");
		businessAge.setName("Business days since last update");
		businessAge.setType(FieldType.NUMBER);
		businessAge.setExpression("BUSINESS_UPDATE_AGE(updated)");
		businessAge.setGroup("Common");
		businessAge.setDerived(true);
		businessAge.getDependsOn().add(Fielder.findInFields("updated", fields));
		businessAge.setAggregate(true);
		businessAge.setAggregateFunction("AVG");
		fields.add(businessAge);

	}

	/**
	 * Depends on both created and resolutiondate because the expression reads both; each of the
	 * two variants averages when aggregated.
	 */
	private void resolutionTime() {
		Field resolutionTime = new Field();
		resolutionTime.setId("aio_resolutiontime");
		resolutionTime.setName("Days to Resolve (Calendar)");
		resolutionTime.setType(FieldType.NUMBER);
		resolutionTime.setExpression("RESOLUTIONTIME(resolutiondate, created)");
		resolutionTime.setGroup("Common");
		resolutionTime.setDerived(true);
		resolutionTime.getDependsOn().add(Fielder.findInFields("created", fields));
		resolutionTime.getDependsOn().add(Fielder.findInFields("resolutiondate", fields));
		resolutionTime.setAggregate(true);
		resolutionTime.setAggregateFunction("AVG");
		fields.add(resolutionTime);

		Field resolutionTimeBuisness = new Field();
		resolutionTimeBuisness.setId(Constants.RESOLUTION_TIME_BUSINESS);
		resolutionTimeBuisness.setName("Days to Resolve (Business)");
		resolutionTimeBuisness.setType(FieldType.NUMBER);
		resolutionTimeBuisness.setExpression("BUSINESS_RESOLUTIONTIME(resolutiondate, created)");
		resolutionTimeBuisness.setGroup("Common");
		resolutionTimeBuisness.setDerived(true);
		resolutionTimeBuisness.getDependsOn().add(Fielder.findInFields("created", fields));
		resolutionTimeBuisness.getDependsOn().add(Fielder.findInFields("resolutiondate", fields));
		resolutionTimeBuisness.setAggregate(true);
		resolutionTimeBuisness.setAggregateFunction("AVG");
		fields.add(resolutionTimeBuisness);

	}

	/**
	 * Not derived, has no expression and is hidden from reports; it has no dependencies, so
	 * queryFields() adds only its own id for it.
	 */
	private void total() {
		Field total = new Field();
		total.setId("aio_total");
		total.setName("Total");
		total.setType(FieldType.NUMBER);
		total.setAggregateFunction("SUM");
		total.setAggregate(true);
		total.setGroup("Common");
		total.setDerived(false);
		total.setReportable(false);
		fields.add(total);

	}

	/**
	 * Same as total() under a different id; both are summed and not reportable.
	 */
	private void totalPercent() {
		Field totalPercent = new Field();
		totalPercent.setId("aio_total_percent");
		totalPercent.setName("Percent");
		totalPercent.setType(FieldType.NUMBER);
		totalPercent.setAggregateFunction("SUM");
		totalPercent.setAggregate(true);
		totalPercent.setGroup("Common");
		totalPercent.setDerived(false);
		totalPercent.setReportable(false);
		fields.add(totalPercent);

	}

	/**
	 * Builds the parent key field plus four fields that read other attributes of the parent. These
	 * are not marked derived, so queryFields() adds their ids as they are, and their dependency on
	 * the parent field also adds "parent".
	 */
	private void parent() {
		Field parent = new Field();
		parent.setId("parent");
		parent.setName("Parent Issue Key");
		parent.setType(FieldType.VARCHAR);
		parent.setExpression("ParentValue(parent, 'key')"); 
		parent.setAggregate(false); 
		parent.setGroup("Parent Issue");
		parent.setDerived(false);
		parent.setRaw(true); // only on parent issue
		fields.add(parent);

		Field parentSummary = new Field();
		parentSummary.setId("parent.summary");
		parentSummary.setName("Parent Issue Summary");
		parentSummary.setType(FieldType.VARCHAR);
		parentSummary.setExpression("ParentValue(parent, 'summary')");
		parentSummary.setAggregate(false);
		parentSummary.setGroup("Parent Issue");
		parentSummary.setDerived(false);
		parentSummary.getDependsOn().add(parent);
		fields.add(parentSummary);

		Field parentStatus = new Field();
		parentStatus.setId("parent.status");
		parentStatus.setName("Parent Issue Status");
		parentStatus.setType(FieldType.VARCHAR);
		parentStatus.setExpression("ParentValue(parent, 'status')");
		parentStatus.setAggregate(false);
		parentStatus.setGroup("Parent Issue");
		parentStatus.setDerived(false);
		parentStatus.getDependsOn().add(parent);
		fields.add(parentStatus);

		Field parentPriority = new Field();
		parentPriority.setId("parent.priority");
		parentPriority.setName("Parent Issue Priority");
		parentPriority.setType(FieldType.VARCHAR);
		parentPriority.setExpression("ParentValue(parent, 'priority')");
		parentPriority.setAggregate(false);
		parentPriority.setGroup("Parent Issue");
		parentPriority.setDerived(false);
		parentPriority.getDependsOn().add(parent);
		fields.add(parentPriority);

		Field parentIssueType = new Field();
		parentIssueType.setId("parent.issuetype");
		parentIssueType.setName("Parent Issue Type");
		parentIssueType.setType(FieldType.VARCHAR);
		parentIssueType.setExpression("ParentValue(parent, 'issuetype')");
		parentIssueType.setAggregate(false);
		parentIssueType.setGroup("Parent Issue");
		parentIssueType.setDerived(false);
		parentIssueType.getDependsOn().add(parent);
		fields.add(parentIssueType);

	}

	/**
	 * Adds the hidden trend fields Interval and Event. Event depends on created and resolutiondate
	 * so those dates are fetched when trends are used.
	 */
	private void trendFields() {
		Field interval = new Field();
		interval.setId("aio_interval");
		interval.setName("Interval");
		interval.setType(FieldType.VARCHAR);
		interval.setGroup("Common");
		interval.setReportable(false);
		interval.getDependsOn().add(Fielder.findInFields("issuekey", fields));
		fields.add(interval);

		Field trendEvent = new Field();
		trendEvent.setId("aio_event");
		trendEvent.setName("Event");
		trendEvent.setType(FieldType.VARCHAR);
		trendEvent.setGroup("Common");
		trendEvent.setReportable(false);
		trendEvent.getDependsOn().add(Fielder.findInFields("created", fields));
		trendEvent.getDependsOn().add(Fielder.findInFields("resolutiondate", fields));
		fields.add(trendEvent);

	}

	/**
	 * Finds the sprint field by display name, since its id is not fixed. Each row is [suffix,
	 * name, type], and a derived id joins the base id and the suffix, so base id "s" with suffix
	 * "startDate" gives "s_startDate". The expression passes both the base id and the full derived
	 * id.
	 */
	private void sprint() {
		Field sprintField = Fielder.findInFieldsByName("Sprint", fields);
		if (sprintField != null) {
			String sprintFieldId = sprintField.getId();
			List<List<Object>> sprint = Lists.newArrayList();
			sprint.add(Lists.newArrayList("name", "Sprint Name", FieldType.VARCHAR));
			sprint.add(Lists.newArrayList("startDate", "Sprint Start Date", FieldType.TIMESTAMP));
			sprint.add(Lists.newArrayList("endDate", "Sprint End Date", FieldType.TIMESTAMP));
			sprint.add(Lists.newArrayList("completeDate", "Sprint Complete Date", FieldType.TIMESTAMP));
			sprint.add(Lists.newArrayList("state", "Sprint State", FieldType.VARCHAR));
			sprint.add(Lists.newArrayList("sequence", "Sprint Sequence", FieldType.VARCHAR));
			sprint.add(Lists.newArrayList("id", "Sprint Id", FieldType.VARCHAR));

			// Date rows get a date-only pattern; all sprint sub-fields go into group "Sprint" and
			// depend on the base sprint field.
			for (List<Object> sf : sprint) {
				Field f = new Field();
				String fieldId = sprintFieldId + "_" + sf.get(0);
				f.setId(fieldId);
				f.setName(sf.get(1).toString());
				f.setType((FieldType) sf.get(2));
				f.getDependsOn().add(Fielder.findInFields(sprintFieldId, fields));
				f.setGroup("Sprint");
				String exp = "SprintFieldValue('<<DATAMART_ID>>','" + sprintFieldId + "','" + fieldId + "'," + sprintFieldId + ")";
				f.setExpression(exp);
				f.setDerived(true);
				if (f.isDate()) {
					f.setPattern("MMM dd, yyyy");
				}
				fields.add(f);
			}
		}
	}

	/**
	 * Adds completed, remaining and percent sub-fields from the field named "Story Points". Unlike
	 * sprint(), the expression receives the bare suffix such as 'completed' rather than the full
	 * derived id. It also depends on resolutiondate, which the expression reads.
	 */
	private void storyPoints() {
		Field storyPointsField = Fielder.findInFieldsByName("Story Points", fields);
		if (storyPointsField != null) {
			String storyPointsFieldId = storyPointsField.getId();
			List<List<Object>> storyPoints = Lists.newArrayList();
			storyPoints.add(Lists.newArrayList("completed", "Story Points Completed", FieldType.NUMBER));
			storyPoints.add(Lists.newArrayList("remaining", "Story Points Remaining", FieldType.NUMBER));
			storyPoints.add(Lists.newArrayList("sp_percent_complete", "Story Points Percent Completion", FieldType.NUMBER));

			for (List<Object> sf : storyPoints) {
				Field f = new Field();
				String fieldId = storyPointsFieldId + "_" + sf.get(0);
				f.setId(fieldId);
				f.setName(sf.get(1).toString());
				f.setType((FieldType) sf.get(2));
				f.getDependsOn().add(Fielder.findInFields("resolutiondate", fields));
				f.getDependsOn().add(storyPointsField);
				f.setGroup("Story Points");
				String exp = "StoryPointsValue('<<DATAMART_ID>>','" + sf.get(0) + "'," + storyPointsFieldId + ",resolutiondate)";
				f.setExpression(exp);
				f.setDerived(true);
				// All three rows are NUMBER, so all sum when aggregated; the percent row also gets
				// the base story points id as its percent base.
				if (f.isNumber()) {
					f.setAggregate(true);
					f.setAggregateFunction("SUM");
				}
				if ("sp_percent_complete".equals(sf.get(0))) {
					f.setPercent(true);
					f.setPercentOverId(storyPointsField.getId());
				}
				fields.add(f);
			}
		}
	}

	/**
	 * Adds worklog entry fields under "Time Tracking - Worklogs" only when a worklog field exists.
	 * The base worklog field gains an issuekey dependency so keys are fetched with worklogs, and
	 * quickTimesheet is passed on to hide numeric measures.
	 */
	private void worklog(boolean quickTimesheet) {
		List<List<Object>> derivedFields = Lists.newArrayList();
		Field worklogField = Fielder.findInFields("worklog", fields);
		if (worklogField != null) {
			worklogField.getDependsOn().add(Fielder.findInFields("issuekey", fields));
			derivedFields.add(Lists.newArrayList("author.displayName", "Time Entry User", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("author.name", "Time Entry Username", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("author.key", "Time Entry Userkey", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("started", "Time Entry Date", FieldType.TIMESTAMP));
			derivedFields.add(Lists.newArrayList("timeSpentSeconds", "Time Entry Hours", FieldType.NUMBER));
			derivedFields.add(Lists.newArrayList("id", "Worklog ID", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("comment", "Time Entry Description", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("wlAioTeam", "Time Entry AIO Team", FieldType.VARCHAR));
			addDeepValueDerivedField(derivedFields, worklogField, "Time Tracking - Worklogs", quickTimesheet);
		}
	}

	/**
	 * Unlike the optional steps, this has no null check, so the input must contain a "project"
	 * field that excluded() keeps. The base field becomes raw and hidden, and its attributes
	 * become derived fields such as project_key; queryFields() checks for three of these ids to
	 * decide fetchProject.
	 */
	private void project() {

		List<List<Object>> derivedFields = Lists.newArrayList();
		Field projectField = Fielder.findInFields("project", fields);
		String groupId = "Project";
		projectField.setRaw(true);
		projectField.setReportable(false);
		derivedFields.add(Lists.newArrayList("key", "Project Key", FieldType.VARCHAR));
		derivedFields.add(Lists.newArrayList("name", "Project Name", FieldType.VARCHAR));
		derivedFields.add(Lists.newArrayList("projectType", "Project Type", FieldType.VARCHAR));
		derivedFields.add(Lists.newArrayList("projectDesc", "Project Description", FieldType.VARCHAR));
		derivedFields.add(Lists.newArrayList("projectLead", "Project Lead", FieldType.VARCHAR));
		derivedFields.add(Lists.newArrayList("projectCategory.name", "Project Category", FieldType.VARCHAR));
		addDeepValueDerivedField(derivedFields, projectField, groupId);
	}

	/**
	 * Replaces the status expression with a DeepValue lookup of status_name on itself, then adds
	 * status_statusCategory.name in group "Common". Like project(), this needs a "status" field to
	 * be present.
	 */
	private void statusCategory() {

		List<List<Object>> derivedFields = Lists.newArrayList();
		Field statusField = Fielder.findInFields("status", fields);
		String groupId = "Common";
		statusField.setRaw(true);
		statusField
				.setExpression("DeepValue('" + statusField.getId() + "','" + statusField.getId() + "_name',"
						+ statusField.getId()
						+ ")");
		derivedFields.add(Lists.newArrayList("statusCategory.name", "Current Status Category", FieldType.VARCHAR));
		addDeepValueDerivedField(derivedFields, statusField, groupId);
	}

	/**
	 * Creates two summed variance fields, one from the issue's own effort fields and one from the
	 * aggregate ones. Both ids are in convertToHour, so operations() later divides them by 3600
	 * and appends " (hrs)".
	 */
	private void variance() {
		Field variance = new Field();
		variance.setId("aio_variance");
		variance.setName("Effort Variance");
		variance.setType(FieldType.NUMBER);
		variance.setExpression("AIO_VARIANCE(timeoriginalestimate, timeestimate, timespent)");
		variance.setGroup("Issue Effort");
		variance.setDerived(true);
		variance.getDependsOn().add(Fielder.findInFields("timeoriginalestimate", fields));
		variance.getDependsOn().add(Fielder.findInFields("timeestimate", fields));
		variance.getDependsOn().add(Fielder.findInFields("timespent", fields));
		variance.setAggregate(true);
		variance.setAggregateFunction("SUM");
		fields.add(variance);
		
		Field aggregateVariance = new Field();
		aggregateVariance.setId("aio_aggregate_variance");
		aggregateVariance.setName("Effort Variance (Incl. Sub-tasks)");
		aggregateVariance.setType(FieldType.NUMBER);
		aggregateVariance.setExpression("AIO_VARIANCE(aggregatetimeoriginalestimate, aggregatetimeestimate, aggregatetimespent)");
		aggregateVariance.setGroup("Issue Effort");
		aggregateVariance.setDerived(true);
		aggregateVariance.getDependsOn().add(Fielder.findInFields("aggregatetimeoriginalestimate", fields));
		aggregateVariance.getDependsOn().add(Fielder.findInFields("aggregatetimeestimate", fields));
		aggregateVariance.getDependsOn().add(Fielder.findInFields("aggregatetimespent", fields));
		aggregateVariance.setAggregate(true);
		aggregateVariance.setAggregateFunction("SUM");
		fields.add(aggregateVariance);
	}

	/**
	 * Exposes only the watcher count as a summed number and hides the raw watches field.
	 */
	private void watchCount() {
		List<List<Object>> derivedFields = Lists.newArrayList();
		Field watchField = Fielder.findInFields("watches", fields);
		if (watchField != null) {
			String groupId = "Other";
			watchField.setRaw(true);
			watchField.setReportable(false);
			derivedFields.add(Lists.newArrayList("watchCount", "Watchers", FieldType.NUMBER));
			addDeepValueDerivedField(derivedFields, watchField, groupId);
		}
	}

	/**
	 * After the derived percent field is added, it is looked up again by id and its aggregation is
	 * cleared, undoing the SUM that addDeepValueDerivedField() gives every NUMBER field.
	 */
	private void progress() {
		List<List<Object>> derivedFields = Lists.newArrayList();
		Field progressField = Fielder.findInFields("progress", fields);
		if (progressField != null) {

			String groupId = "Other";
			progressField.setRaw(true);
			progressField.setReportable(false);
			
			derivedFields.add(Lists.newArrayList("percent", "Percent Completion", FieldType.NUMBER));
			addDeepValueDerivedField(derivedFields, progressField, groupId);
			progressField = Fielder.findInFields("progress_percent", fields);
			progressField.setAggregate(false);
			progressField.setAggregateFunction(null);
		}
	}

	/**
	 * The release and start dates get the date-only pattern, and archived and released are kept as
	 * text; the raw fixVersions field is hidden.
	 */
	private void fixVersions() {
		List<List<Object>> derivedFields = Lists.newArrayList();
		Field fixVersionsField = Fielder.findInFields("fixVersions", fields);

		if (fixVersionsField != null) {
			String groupId = "Fix Version";
			fixVersionsField.setRaw(true);
			fixVersionsField.setReportable(false);
			derivedFields.add(Lists.newArrayList("name", "Fix Version Name", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("description", "Fix Version Description", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("releaseDate", "Fix Version Release Date", FieldType.TIMESTAMP));
			derivedFields.add(Lists.newArrayList("startDate", "Fix Version Start Date", FieldType.TIMESTAMP));
			derivedFields.add(Lists.newArrayList("archived", "Fix Version Archived", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("released", "Fix Version Released", FieldType.VARCHAR));
			addDeepValueDerivedField(derivedFields, fixVersionsField, groupId);
		}
	}

	/**
	 * The base field is renamed first so that its old name, "Customer Request Type", can be reused
	 * by the derived request-type name field.
	 */
	private void customerRequestType() {
		List<List<Object>> derivedFields = Lists.newArrayList();
		Field crtField = Fielder.findInFieldsByName("Customer Request Type", fields);

		if (crtField != null) {
			crtField.setName("SD Request Type");
			String groupId = "Service Desk";
			crtField.setRaw(true);
			crtField.setReportable(false);
			derivedFields.add(Lists.newArrayList("requestType.name", "Customer Request Type", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("currentStatus.status", "Request Status", FieldType.VARCHAR));
			derivedFields.add(Lists.newArrayList("currentStatus.statusDate.friendly", "Request Status Date", FieldType.VARCHAR));

			addDeepValueDerivedField(derivedFields, crtField, groupId);
		}
	}

	/**
	 * For each SLA field, the base is switched to the friendly value, and two numeric clones are
	 * collected for the elapsed and target milliseconds. The clones go into a separate list and
	 * are added after the loop, because adding to fields while iterating over it would throw
	 * ConcurrentModificationException. If Fielder.clone throws IOException, the remaining clones
	 * for that field are skipped, but the base keeps its new expression.
	 */
	private void sla() {
		List<Field> slaMillis = Lists.newArrayList();
		for (Field f : fields) {
			if (Fielder.isSLA(f)) {
				try {
					f.setRaw(true);
					f.setExpression("SLA_VALUE(" + f.getId() + ",'friendly')");

					Field clone = Fielder.clone(f);
					clone.setId(clone.getId() + "_millis");
					clone.setName(clone.getName() + " (millis)");
					clone.setDerived(true);
					clone.getDependsOn().add(f);
					clone.setExpression("SLA_VALUE(" + f.getId() + ",'millis')");
					clone.setType(FieldType.NUMBER);
					slaMillis.add(clone);

					Field clone2 = Fielder.clone(f);
					clone2.setId(clone2.getId() + "_target_millis");
					clone2.setName(clone2.getName() + " Target (millis)");
					clone2.setDerived(true);
					clone2.getDependsOn().add(f);
					clone2.setExpression("SLA_TARGET(" + f.getId() + ",'millis')");
					clone2.setType(FieldType.NUMBER);
					slaMillis.add(clone2);

				} catch (IOException e) {
				}
			}
		}
		fields.addAll(slaMillis);
	}

	/**
	 * Adds a hidden changelog field that depends on issuekey and created, plus derived history
	 * fields. Each row is [suffix, name, type, history attribute, tracked field], and an empty
	 * tracked field means general history rows.
	 */
	private void history(String timezone, double businessHrsPerDay) {
		List<List<Object>> derivedFields = Lists.newArrayList();

		String groupId = "History";

		Field historyField = new Field();
		String fieldId = "changelog";
		historyField.setId(fieldId);
		historyField.setName("History");
		historyField.setType(FieldType.VARCHAR);
		historyField.setGroup(groupId);
		String exp = "Changelog(" + fieldId + ")";
		historyField.setExpression(exp);
		historyField.getDependsOn().add(Fielder.findInFields("issuekey", fields));
		historyField.getDependsOn().add(Fielder.findInFields("created", fields));

		historyField.setReportable(false);
		fields.add(historyField);

		derivedFields.add(Lists.newArrayList("field_name", "History Field", FieldType.VARCHAR, "field", ""));
		derivedFields.add(Lists.newArrayList("field_current_value", "History New Value", FieldType.VARCHAR, "value", ""));
		derivedFields.add(Lists.newArrayList("field_current_value_start", "History Value Start", FieldType.TIMESTAMP, "start", ""));
		derivedFields.add(Lists.newArrayList("field_current_value_end", "History Value End", FieldType.TIMESTAMP, "end", ""));
		derivedFields.add(Lists.newArrayList("change_author", "History Author", FieldType.VARCHAR, "author", ""));
		derivedFields.add(Lists.newArrayList("field_old_value", "History Old Value", FieldType.VARCHAR, "from", ""));
		derivedFields.add(Lists.newArrayList("order", "Sequence", FieldType.VARCHAR, "order", ""));
		derivedFields.add(Lists.newArrayList("status", "History Status", FieldType.VARCHAR, "value", "status"));
		derivedFields.add(Lists.newArrayList("status_start", "Status start", FieldType.TIMESTAMP, "start", "status"));
		derivedFields.add(Lists.newArrayList("status_end", "Status end", FieldType.TIMESTAMP, "end", "status"));
		derivedFields.add(Lists.newArrayList("status_time", "Time in status (hrs)", FieldType.NUMBER, "time_hrs", "status"));
		derivedFields
			.add(Lists.newArrayList("status_time_business", "Time in status (business hrs)", FieldType.NUMBER, "time_hrs_business", "status"));
		derivedFields.add(Lists.newArrayList("status_time_days", "Time in status (days)", FieldType.NUMBER, "time_days", "status"));
		derivedFields.add(Lists.newArrayList("status_time_days_business", "Time in status (business days)", FieldType.NUMBER,
			"time_days_business", "status"));
		derivedFields.add(Lists.newArrayList("status_order", "Status sequence", FieldType.VARCHAR, "order_field", "status"));
		derivedFields.add(Lists.newArrayList("status_order_combo", "Status with sequence", FieldType.VARCHAR, "order_combo", "status"));

		derivedFields.add(Lists.newArrayList("assignee", "History Assignee", FieldType.VARCHAR, "value", "assignee"));
		derivedFields.add(Lists.newArrayList("assignee_start", "Assignee start", FieldType.TIMESTAMP, "start", "assignee"));
		derivedFields.add(Lists.newArrayList("assignee_end", "Assignee end", FieldType.TIMESTAMP, "end", "assignee"));
		derivedFields.add(Lists.newArrayList("assignee_time", "Time with assignee (hrs)", FieldType.NUMBER, "time_hrs", "assignee"));
		derivedFields.add(Lists.newArrayList("assignee_time_business", "Time with assignee (business hrs)", FieldType.NUMBER,
			"time_hrs_business", "assignee"));
		derivedFields.add(Lists.newArrayList("assignee_time_days", "Time with assignee (days)", FieldType.NUMBER, "time_days", "assignee"));
		derivedFields.add(Lists.newArrayList("assignee_time_days_business", "Time with assignee (business days)", FieldType.NUMBER,
			"time_days_business", "assignee"));
		derivedFields.add(Lists.newArrayList("assignee_order", "Assignee sequence", FieldType.VARCHAR, "order_field", "assignee"));
		derivedFields.add(Lists.newArrayList("assignee_order_combo", "Assignee with sequence", FieldType.VARCHAR, "order_combo", "assignee"));

		// The group is chosen by id prefix: "status_time" becomes "changelog_status_time" and goes
		// to "Time in Status", while "field_name" stays in "History".
		for (List<Object> sf : derivedFields) {
			Field f = new Field();
			String parentId = historyField.getId();
			fieldId = derivedFieldId(parentId, sf.get(0).toString());
			f.setId(fieldId);
			f.setName(sf.get(1).toString());
			f.setType((FieldType) sf.get(2));
			f.getDependsOn().add(historyField);
			if (f.getId().startsWith("changelog_status")) {
				f.setGroup("Time in Status");
			} else if (f.getId().startsWith("changelog_assignee")) {
				f.setGroup("Time with Assignee");
			} else {
				f.setGroup(groupId);
			}
			// Rendered with Java's double formatting, so 8 business hours gives
			// HistoryValue('time_hrs','status',changelog,'<tz>',8.0); the time zone is quoted as
			// given.
			exp = "HistoryValue('" + sf.get(3) + "','" + sf.get(4) + "'," + parentId + ",'" + timezone + "'," + businessHrsPerDay + ")";
			f.setExpression(exp);
			f.setDerived(true);
			// Numeric history values average rather than sum, and dates get a pattern that
			// includes the time of day.
			if (f.isNumber()) {
				f.setAggregate(true);
				f.setAggregateFunction("AVG");
			}
			if (f.isDate()) {
				f.setPattern("MMM dd, yyyy hh:mm a");
			}
			fields.add(f);
		}

	}

	/**
	 * Applies the static expressions only to fields that exist at this point, so this must run
	 * after every field they target has been added.
	 */
	private void values() {
		for (String key : values.keySet()) {
			Field f = Fielder.findInFields(key, fields);
			if (f != null) {
				f.setExpression(values.get(key));
				f.setRaw(true);
			}
		}
	}

	/**
	 * Each field named "Epic Name" gets a dependency on the field named "Epic Link", so selecting
	 * the epic name also fetches the link; nothing is added when no Epic Link field exists.
	 */
	private void dependencies() {
		for (Field f : fields) {
			if ("Epic Name".equals(f.getName())) {
				Field epicLinkField = Fielder.findInFieldsByName("Epic Link", fields);
				if (epicLinkField != null) {
					String epicLinkFieldId = epicLinkField.getId();
					f.getDependsOn().add(Fielder.findInFields(epicLinkFieldId, fields));
				}
			}
		}
	}

	/**
	 * Entries from autocompletedata; each has value, operators, auto and types.
	 */
	private List<JsonNode> visibleFieldNames;

	/**
	 * For each visible entry whose value matches a field's clause names, the field becomes
	 * filterable with that clause name, operators and auto data. An entry's types must be present,
	 * because the loop iterates it without a null check; any type equal, ignoring case, to the
	 * user class name marks the field as a user field.
	 */
	private void operators() {
		Set<String> allOperators = Sets.newTreeSet();
		for (JsonNode f : visibleFieldNames) {
			String visibileFieldName = JsonUtils.text(f,"value");
			Field field = Fielder.findByClauseNames(fields,visibileFieldName);
			if (field != null) {
				field.setOperators(f.get("operators"));
				for (JsonNode o : field.getOperators()) {
					allOperators.add(o.asText());
				}
				field.setClauseName(visibileFieldName);
				field.setClauseNames(null);
				field.setFilterable(true);
				field.setAuto(f.get("auto"));
				JsonNode types = f.get("types");
				for (JsonNode type : types) {
					if(type.asText().equalsIgnoreCase("com.atlassian.jira.user.ApplicationUser")){
						field.setUserType(true);
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds a schema field from one input node: the id and name come via Fielder, the name may be
	 * overridden from the names map, and type and group are derived from schema.type. The
	 * clauseNames are kept for operators(). Numbers default to SUM and dates to a date-only
	 * pattern.
	 */
	private Field newField(JsonNode f) {
		Field field = new Field();
		String id = Fielder.id(f);
		String name = Fielder.name(f);
		if (names.containsKey(id)) {
			name = names.get(id);
		}
		field.setId(id);
		field.setName(name);
		field.setJiraType(jiraType(f));
		field.setType(type(f));
		if (field.isDate()) {
			field.setPattern("MMM dd, yyyy");
		}
		field.setGroup(group(f));
		field.setReportable(reportable(name));
		if (field.isNumber()) {
			field.setAggregate(true);
			field.setAggregateFunction("SUM");
		}
		field.setClauseNames(f.get("clauseNames"));
		return field;
	}

	/**
	 * Used by all callers except worklog(), so only worklog fields can be hidden by the
	 * quickTimesheet flag.
	 */
	private void addDeepValueDerivedField(List<List<Object>> derivedFields, Field parentField, String groupName) {
		addDeepValueDerivedField(derivedFields, parentField, groupName, false);
	}

	/**
	 * For each [suffix, name, type] row, creates parentId_suffix with the expression
	 * DeepValue('parent','parent_suffix',parent): base "project" with suffix "key" gives
	 * project_key and DeepValue('project','project_key',project). Ids in convertToHour get the
	 * "/3600" operation. With quickTimesheet, measure fields in the worklog group are hidden from
	 * reports.
	 */
	private void addDeepValueDerivedField(List<List<Object>> derivedFields, Field parentField, String groupName, boolean quickTimesheet) {
		for (List<Object> sf : derivedFields) {
			Field f = new Field();
			String parentId = parentField.getId();
			String fieldId = derivedFieldId(parentId, sf.get(0).toString());
			f.setId(fieldId);
			f.setName(sf.get(1).toString());
			f.setType((FieldType) sf.get(2));
			f.getDependsOn().add(parentField);
			f.setGroup(groupName);
			String exp = "DeepValue('" + parentId + "','" + fieldId + "'," + parentId + ")";
			f.setExpression(exp);
			f.setDerived(true);
			if (convertToHour.contains(fieldId)) {
				f.setOperation("/3600");
			}
			if (f.isNumber()) {
				f.setAggregate(true);
				f.setAggregateFunction("SUM");
			}
			if (f.isDate()) {
				f.setPattern("MMM dd, yyyy");
			}
			if (quickTimesheet && f.isMeasure() && "Time Tracking - Worklogs".equals(f.getGroup())) {
				f.setReportable(false);
			}
			fields.add(f);
		}
	}

	/**
	 * Only number or votes map to NUMBER, and date or datetime to TIMESTAMP; everything else,
	 * including sla, array, user and unknown, is VARCHAR.
	 */
	private FieldType type(JsonNode f) {
		String jiratype = jiraType(f);
		if (isNumber(jiratype)) {
			return FieldType.NUMBER;
		} else if (isDate(jiratype)) {
			return FieldType.TIMESTAMP;
		} else {
			return FieldType.VARCHAR;
		}

	}

	private boolean isDate(String jiratype) {
		return "date".equalsIgnoreCase(jiratype) || "datetime".equalsIgnoreCase(jiratype);
	}

	private boolean isNumber(String jiratype) {
		return "number".equalsIgnoreCase(jiratype) || "votes".equalsIgnoreCase(jiratype);
	}

	/**
	 * Reads schema.type and renames comments-page to array and the service-desk SLA type to sla; a
	 * node without schema gives "unknown", which type() treats as VARCHAR.
	 */
	private String jiraType(JsonNode f) {
		if (f.has("schema")) {
			String jiratype = JsonUtils.text(f.get("schema"), "type");
			if ("comments-page".equalsIgnoreCase(jiratype)) {
				return "array";
			} else if ("sd-servicelevelagreement".equalsIgnoreCase(jiratype)) {
				return "sla";
			} else {
				return jiratype;
			}

		} else {
			return "unknown";
		}
	}

	/**
	 * Builds the fetch plan for a report. Ids of non-derived selected fields are added along with
	 * every id reachable through dependsOn, in insertion order. Name lookups for epic fields use
	 * the full schema, while id lookups use the selected fields.
	 */
	public static Map<String, Object> queryFields(DTO dto) throws JsonProcessingException {

		List<Field> fields = dto.getAllFields();
		List<Field> schema = dto.getSchema();
		Map<String, Object> out = Maps.newHashMap();
		Set<String> queryFields = Sets.newLinkedHashSet();

		for (Field field : fields) {
			if (!field.isDerived()) {
				queryFields.add(field.getId());
			}
			dependsOnQueryFields(queryFields, field);
		}

		Field epicNameField = Fielder.findInFieldsByName("Epic Name", schema);
		if (epicNameField != null) {
			String epicNameFieldId = epicNameField.getId();
			out.put("epicNameFieldId", epicNameFieldId);
			// When an Epic Link field exists, its own fetchEpic value is written later and
			// overwrites this one, because put replaces the earlier entry.
			boolean hasEpicName = Fielder.containsField(queryFields,epicNameFieldId);
			out.put("fetchEpic", hasEpicName);
			if (hasEpicName) {
				out.put("epicRollUp", Fielder.findInFields(epicNameFieldId, fields).isEpicRollUp());
			}
		}

		Field epicLinkField = Fielder.findInFieldsByName("Epic Link", schema);
		if (epicLinkField != null) {
			String epicLinkFieldId = epicLinkField.getId();
			out.put("epicLinkFieldId", epicLinkFieldId);
			out.put("fetchEpic", Fielder.containsField(queryFields,epicLinkFieldId));
			// other epic fields (e.g. epic color) may be present without the epic name
			out.put("epicLinkOnly", epicNameField == null || Fielder.findInFields(epicNameField.getId(), fields) == null);
		}

		// fetchProject is true if any of the three derived project fields whose attributes are
		// fetched separately is selected; the ids are built with derivedFieldId() so they match
		// the ones project() creates.
		Field projectTypeField = Fielder.findInFields(derivedFieldId("project", "projectType"), fields);
		Field projectDescField = Fielder.findInFields(derivedFieldId("project", "projectDesc"), fields);
		Field projectLeadField = Fielder.findInFields(derivedFieldId("project", "projectLead"), fields);
		out.put("fetchProject", projectTypeField != null || projectDescField != null || projectLeadField != null);

		Field parent = Fielder.findInFields("parent", fields);
		boolean isParentRollup = false;
		if (parent != null) {
			isParentRollup = parent.isParentRollUp();
			// On parent roll-up, priority, status and summary are added so that the parent values
			// can be read; adding priority twice has no effect in a set.
			if (isParentRollup) {
				queryFields.add("priority");
				queryFields.add("status");
				queryFields.add("summary");
				queryFields.add("priority");
			}
		}
		out.put("parentRollUp", isParentRollup);

		// These three ids are added to every plan, whatever was selected.
		queryFields.add("issuekey");
		queryFields.add("issuetype");
		queryFields.add("parent");

		out.put("queryFields", queryFields);
		// Both flags are taken from the final set, so a worklog or changelog id reached only
		// through a dependency also sets them.
		out.put("fetchWorklog", Fielder.containsField(queryFields,"worklog"));
		out.put("fetchHistory", Fielder.containsField(queryFields,"changelog"));
		return out;
	}

	/**
	 * Depth-first walk that adds every non-null dependency id at any depth. Because there is no
	 * visited check, dependsOn links must not form a loop, or the recursion never ends.
	 */
	private static void dependsOnQueryFields(Set<String> queryFields, Field field) {
		if (field.getDependsOn() != null) {
			for (Field dependency : field.getDependsOn()) {
				if (dependency == null) {
					continue;
				}
				queryFields.add(dependency.getId());
				dependsOnQueryFields(queryFields, dependency);
			}
		}
	}

	/**
	 * Renders the current time in the given time zone with each pattern so that callers can show a
	 * sample of every format. Patterns are passed to the formatter exactly as written, including
	 * the bracketed ones and "Quarter".
	 */
	public void dateFormats(String timezone) throws Exception {
		Collection<String> df = Lists.newArrayList("MMM dd, yyyy", "MMMM dd, yyyy", "M/d", "M/d/yy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MMM", "dd/MM", "dd/MM/yy",
			"dd-MMM-yy", "MM-yyyy", "MMM-yy", "MM/dd/yy hh:mm:ss aaa", "MM/dd/yy HH:mm:ss", "dd/MM/yy hh:mm:ss aaa", "dd/MM/yy HH:mm:ss", "MM",
			"dd [day of month]", "u [day of week]", "EEE [day of week]", "Quarter", "yyyy", "w [week of year]", "W [week of month]");
		for (String f : df) {
			Date dt = new Date();
			dateFormats.put(f, H2Functions.AIO_FORMATDATETIME(new Timestamp(DateUtils.applyTimezone(dt, timezone).getTime()), f));
		}
	}

	/**
	 * The single rule for derived ids, shared by the build steps and queryFields(): "project" and
	 * "key" give "project_key".
	 */
	public static String derivedFieldId(String parentId, String fieldId) {
		return parentId + "_" + fieldId;
	}

	/**
	 * The first matching branch wins, so a date field named "Epic Start" goes to "Dates", not
	 * "Epic". The custom-plugin prefixes are checked before the generic custom flag. The effort
	 * check uses contains, so "aggregatetimespent" also lands in "Issue Effort" unless an earlier
	 * branch matched.
	 */
	private String group(JsonNode f) {
		String jiratype = jiraType(f);
		if (isDate(jiratype)) {
			return "Dates";
		} else if (isUser(jiratype)) {
			return "Users";
		} else if (f.has("name") && JsonUtils.text(f,"name").startsWith("Epic")) {
			return "Epic";
		} else if (f.has("name") && JsonUtils.text(f,"name").startsWith("Story Points")) {
			return "Story Points";
		} else if (f.has("schema") && f.get("schema").has("custom") && JsonUtils.text(f.get("schema"),"custom").startsWith("com.thed.zephyr.je")) {
			return "Zephyr";
		} else if (f.has("schema") && f.get("schema").has("custom") && JsonUtils.text(f.get("schema"),"custom").startsWith("com.atlassian.bonfire.plugin")) {
			return "JIRA Capture";
		} else if (f.has("schema") && f.get("schema").has("custom") && JsonUtils.text(f.get("schema"),"custom").startsWith("com.atlassian.servicedesk")) {
			return "Service Desk";
		} else if (f.has("schema") && f.get("schema").has("custom") && JsonUtils.text(f.get("schema"),"custom").startsWith("com.tempoplugin")) {
			return "Tempo";
		} else if (f.has("custom") && f.get("custom").asBoolean()) {
			return "Custom";
		} else if (isCore(f)) {
			return "Common";
		} else if (Fielder.id(f).contains("timeestimate") || Fielder.id(f).contains("timeoriginalestimate") || Fielder.id(f).contains("timespent")) {
			return "Issue Effort";
		} else {
			return "Other";
		}
	}

	/**
	 * Compared against the field id, not the name.
	 */
	private boolean isCore(JsonNode f) {
		List<String> coreFields = Lists.newArrayList("issuekey", "summary", "description", "status", "priority", "issuetype", "labels", "resolution",
			"fixVersions", "project");
		return coreFields.contains(Fielder.id(f));
	}

	private boolean isUser(String jiratype) {
		return "user".equalsIgnoreCase(jiratype);
	}

	/**
	 * Checked against the name after any override from the names map.
	 */
	private boolean reportable(String name) {
		// fields with too many nested items, e.g. each sprint is further divided into started, ended etc
		List<String> excluded = Lists.newArrayList("Sprint", "Log Work");
		return !excluded.contains(name);
	}

	/**
	 * Must run after every field exists, so that derived fields such as aio_variance are included.
	 * Each matching field gets "/3600" and the name suffix " (hrs)": "Time Spent (Incl.
	 * Sub-tasks)" becomes "Time Spent (Incl. Sub-tasks) (hrs)".
	 */
	private void operations() {
		for (Field field : fields) {
			if (convertToHour.contains(field.getId())) {
				field.setOperation("/3600");
				field.setName(field.getName() + " (hrs)");
			}
		}
	}

}
