/*
 * Turns a list of issue-tracker field descriptors into an ordered report schema of Field objects,
 * and works out which source fields a chosen set of Fields needs fetched. build() first maps every
 * JSON descriptor to a Field, dropping excluded ones. It then appends synthetic and derived Fields
 * (parent, sprint, story points, worklog, history, project, status, watchers, fix versions,
 * request type, SLA), each reading its value from a parent Field through an expression string and
 * listing that parent in dependsOn. Finally it applies expression overrides, epic dependencies and
 * unit operations, sorts, and numbers the columns. The static queryFields() later walks those
 * dependsOn links to collect the ids to query and sets flags for the extra data to fetch.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelroza.reports.helper.Constants;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.FieldType;
import com.pelroza.reports.model.Filter;
import com.pelroza.reports.persistence.AioUser;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableauSchemaBuilder {

    /**
     * Accumulates across the whole build; it is never cleared, so a second build() call on the
     * same instance appends a second full set of Fields.
     */
    List<Field> fields = Lists.newArrayList();
    List<Filter> filters = Lists.newArrayList();
    /**
     * Expression overrides keyed by field id, applied by values() after all derived Fields exist;
     * a key with no matching Field is skipped.
     */
    private static Map<String, String> values = Maps.newHashMap();
    /**
     * Display-name overrides keyed by field id, applied in newField() before the name is used for
     * exclusion and reportability checks.
     */
    private static Map<String, String> names = Maps.newHashMap();
    /**
     * Names to drop only when the Field's computed group matches the key, so a name is excluded in
     * one group but kept in another.
     */
    private static Map<String, List<String>> groupExclusion;
    static {
        groupExclusion =  Maps.newHashMap();

        groupExclusion.put("Service Desk", Lists.newArrayList("Approvals", "Satisfaction"));
        groupExclusion.put("Epic", Lists.newArrayList("Rank", "Epic Color"));
        // Yields DeepValue('issuelinks','issuelinks_outwardIssue.key||inwardIssue.key',
        // issuelinks), built with the same derivedFieldId() joining rule as every other derived
        // id.
        values.put("issuelinks","DeepValue('issuelinks',"+ "'" +
                derivedFieldId("issuelinks","outwardIssue.key||inwardIssue.key")
                + "', issuelinks)");
        names.put("aggregatetimeoriginalestimate", "Original Estimate (Incl. Sub-tasks)");
        names.put("aggregatetimeestimate", "Remaining Estimate (Incl. Sub-tasks)");
        names.put("aggregatetimespent", "Time Spent (Incl. Sub-tasks)");
    }
    /**
     * Ids whose Fields get the "/3600" operation and an " (hrs)" name suffix in operations(); the
     * entries include raw ids and derived ids such as worklog_timeSpentSeconds and
     * changelog_status_time.
     */
    private static List<String> convertToHour = Lists.newArrayList
            ("timeoriginalestimate", "timeestimate", "timespent",
            "aggregatetimeoriginalestimate", "aggregatetimeestimate", "aggregatetimespent",
            "worklog_timeSpentSeconds",
            "changelog_status_time", "changelog_assignee_time");

    /**
     * Ids whose Fields get the "/86400" operation and a " (days)" suffix in operations(); both are
     * produced by history().
     */
    private static List<String> convertToDay = Lists.newArrayList("changelog_status_time_days",
            "changelog_assignee_time_days");

    /**
     * The steps run in a fixed order: every derived step looks up Fields added by the loop or by
     * earlier steps. values(), dependencies() and operations() run after all Fields exist, so the
     * expressions and operations they set replace any set earlier.
     */
    public List<Field> build(JsonNode jiraFields, AioUser user) throws ParseException {
        for (JsonNode f : jiraFields) {
            Field field = newField(f, false);
            // Exclusion must follow newField() because the group-based rule needs the group that
            // newField() computed.
            if (excluded(field)) continue;
            fields.add(field);
        }
        parent();
        sprint();
        storyPoints();
        worklog();
        // The user's time zone and an 8.0-hour business day are passed into every history
        // expression.
        history(user.getTimeZone(), 8.0);
        project();
        statusCategory();
        watchCount();
        fixVersions();
        customerRequestType();
        sla();

        values();
        dependencies();
        operations();
        // Collections.sort is stable, so after the second sort Fields that GroupComparator treats
        // as equal keep the order the FieldComparator pass gave them.
        Collections.sort(fields, new FieldComparator());
        Collections.sort(fields, new GroupComparator());
        // Column names are handed out after sorting, so C0, C1, … follow the final order;
        // re-sorting later would break that match.
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).setColumnName("C" + i);
        }
        return fields;
    }

    /**
     * A Field is dropped if its id or its name is in Constants.excluded, or if its name is listed
     * for its group. For example, a descriptor named "Epic Color" gets group "Epic" from group()
     * and is therefore removed.
     */
    private boolean excluded(Field field) {
        return Constants.excluded.contains(field.getId())
                || Constants.excluded.contains(field.getName())
                || (groupExclusion.containsKey(field.getGroup()) && groupExclusion.get(field.getGroup()).contains(field.getName()));
    }

    /**
     * Adds five synthetic Fields in group "Parent Issue". Only the key Field is raw; the other
     * four depend on it, so selecting any of them pulls "parent" into the query set through
     * dependsOnQueryFields().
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
        parent.setRaw(true);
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

    private void sprint() {
        // Sprint support is optional: nothing is added when no Field is named exactly "Sprint".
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
            for (List<Object> sf : sprint) {
                Field f = new Field();
                // With a sprint Field id of customfield_1 this gives customfield_1_name,
                // customfield_1_startDate and so on, one per tuple.
                String fieldId = sprintFieldId + "_" + sf.get(0);
                f.setId(fieldId);
                f.setName(sf.get(1).toString());
                f.setType((FieldType)sf.get(2));
                f.getDependsOn().add(Fielder.findInFields(sprintFieldId, fields));
                f.setGroup("Sprint");
                // The literal <<DATAMART_ID>> token is written into the expression unchanged, and
                // the derived id is passed so the function knows which sprint attribute to return.
                String exp = "SprintFieldValue("
                        + "'<<DATAMART_ID>>',"
                        + "'" + sprintFieldId + "',"
                        + "'" + fieldId + "',"
                        + sprintFieldId + ")";
                f.setExpression(exp);
                f.setDerived(true);
                fields.add(f);
            }


        }
    }

    private void storyPoints() {
        // Derived values depend on the resolution date and the story points field
        Field storyPointsField = Fielder.findInFieldsByName("Story Points", fields);
        if(storyPointsField != null) {
            String storyPointsFieldId = storyPointsField.getId();
            List<List<Object>> storyPoints = Lists.newArrayList();
            storyPoints.add(Lists.newArrayList("completed", "Story Points Completed", FieldType.NUMBER));
            storyPoints.add(Lists.newArrayList("remaining", "Story Points Remaining", FieldType.NUMBER));
            for (List<Object> sf : storyPoints) {
                Field f = new Field();
                // The suffix doubles as the mode argument in the expression below, e.g.
                // StoryPointsValue('<<DATAMART_ID>>','completed',X,resolutiondate) for id
                // X_completed.
                String fieldId = storyPointsFieldId + "_"+ sf.get(0);
                f.setId(fieldId);
                f.setName(sf.get(1).toString());
                f.setType((FieldType)sf.get(2));
                // This lookup may return null if resolutiondate was excluded;
                // dependsOnQueryFields() skips null entries.
                f.getDependsOn().add(Fielder.findInFields("resolutiondate", fields));
                f.getDependsOn().add(Fielder.findInFieldsByName("Story Points", fields));
                f.setGroup("Story Points");
                String exp = "StoryPointsValue("
                        + "'<<DATAMART_ID>>',"
                        + "'" + sf.get(0) + "',"
                        + storyPointsFieldId + ","
                        + "resolutiondate)";
                f.setExpression(exp);
                f.setDerived(true);
                fields.add(f);
            }
        }
    }

    private void worklog() {
        List<List<Object>> derivedFields = Lists.newArrayList();
        
        Field worklogField = Fielder.findInFields("worklog", fields);
        if (worklogField != null) {
            // The worklog Field itself gains an issuekey dependency, so any worklog column also
            // makes issuekey part of the query.
            worklogField.getDependsOn().add(Fielder.findInFields("issuekey", fields));
            derivedFields.add(Lists.newArrayList("author.displayName", "Time Entry User", FieldType.VARCHAR));
            derivedFields.add(Lists.newArrayList("author.name", "Time Entry Username", FieldType.VARCHAR));
            derivedFields.add(Lists.newArrayList("author.key", "Time Entry Userkey", FieldType.VARCHAR));
            derivedFields.add(Lists.newArrayList("started", "Time Entry Date", FieldType.TIMESTAMP));
            derivedFields.add(Lists.newArrayList("timeSpentSeconds", "Time Entry Hours", FieldType.NUMBER));
            derivedFields.add(Lists.newArrayList("id", "Worklog ID", FieldType.VARCHAR));
            derivedFields.add(Lists.newArrayList("comment", "Time Entry Description", FieldType.VARCHAR));
            addDeepValueDerivedField(derivedFields, worklogField, "Worklogs");
        }
    }
    
    /**
     * Unlike the other steps, this builds a synthetic "changelog" Field that does not come from
     * the input descriptors. It then derives 23 Fields from it. Each tuple holds the id suffix,
     * the display name, the type, the value kind passed to HistoryValue, and the tracked field
     * name, where "" means every field.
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
        // The raw changelog is not offered as a report column; only its derived Fields are.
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
        derivedFields.add(Lists.newArrayList("status_time_business", "Time in status (business hrs)", FieldType.NUMBER, "time_hrs_business", "status"));
        derivedFields.add(Lists.newArrayList("status_time_days", "Time in status (days)", FieldType.NUMBER, "time_days", "status"));
        derivedFields.add(Lists.newArrayList("status_time_days_business", "Time in status (business days)", FieldType.NUMBER, "time_days_business", "status"));
        derivedFields.add(Lists.newArrayList("status_order", "Status sequence", FieldType.VARCHAR, "order_field", "status"));
        derivedFields.add(Lists.newArrayList("status_order_combo", "Status with sequence", FieldType.VARCHAR, "order_combo", "status"));

        derivedFields.add(Lists.newArrayList("assignee", "History Assignee", FieldType.VARCHAR, "value", "assignee"));
        derivedFields.add(Lists.newArrayList("assignee_start", "Assignee start", FieldType.TIMESTAMP, "start", "assignee"));
        derivedFields.add(Lists.newArrayList("assignee_end", "Assignee end", FieldType.TIMESTAMP, "end", "assignee"));
        derivedFields.add(Lists.newArrayList("assignee_time", "Time with assignee (hrs)", FieldType.NUMBER, "time_hrs", "assignee"));
        derivedFields.add(Lists.newArrayList("assignee_time_business", "Time with assignee (business hrs)", FieldType.NUMBER, "time_hrs_business", "assignee"));
        derivedFields.add(Lists.newArrayList("assignee_time_days", "Time with assignee (days)", FieldType.NUMBER, "time_days", "assignee"));
        derivedFields.add(Lists.newArrayList("assignee_time_days_business", "Time with assignee (business days)", FieldType.NUMBER, "time_days_business", "assignee"));
        derivedFields.add(Lists.newArrayList("assignee_order", "Assignee sequence", FieldType.VARCHAR, "order_field", "assignee"));
        derivedFields.add(Lists.newArrayList("assignee_order_combo", "Assignee with sequence", FieldType.VARCHAR, "order_combo", "assignee"));

        for (List<Object> sf : derivedFields) {
            Field f = new Field();
            String parentId = historyField.getId();
            String derivedFieldId = derivedFieldId(parentId, sf.get(0).toString());
            f.setId(derivedFieldId);
            f.setName(sf.get(1).toString());
            f.setType((FieldType)sf.get(2));

            f.getDependsOn().add(historyField);
            // The prefix test also catches changelog_status and changelog_assignee themselves, so
            // the "History Status" and "History Assignee" Fields land in these groups rather than
            // in History.
            if(f.getId().startsWith("changelog_status")) {
                f.setGroup("Time in Status");
            } else if(f.getId().startsWith("changelog_assignee")) {
                f.setGroup("Time with Assignee");
            } else {
                f.setGroup(groupId);
            }

            //HistoryValue("value|start|end|time", "Status", changelog, "timezone", businessHrsPerDay);
            exp = "HistoryValue(" +
                    "'" + sf.get(3) + "',"+
                    "'" + sf.get(4) + "',"+
                    parentId + "," +
                    "'" + timezone + "',"+
                    businessHrsPerDay
                    + ")";

            f.setExpression(exp);
            f.setDerived(true);
            // Every numeric history Field (the eight time measures) defaults to averaging when
            // aggregated.
            if(f.isNumber()) {
                f.setAggregate(true);
                f.setAggregateFunction("AVG");
            }
            if(f.isDate()) {
                // History dates use a display pattern, while newField() and
                // addDeepValueDerivedField() use yyyy-MM-dd HH:mm:ss.SSS.
                f.setPattern("MMM dd, yyyy hh:mm a");
            }

            fields.add(f);
        }
    }

    private void project() {
        List<List<Object>> derivedFields = Lists.newArrayList();

        // The project Field is dereferenced without a null check, unlike the optional Fields
        // handled below.
        Field projectField = Fielder.findInFields("project", fields);
        String groupId = "Project";
        projectField.setRaw(true);
        projectField.setReportable(false);

        // The derived ids project_projectType, project_projectDesc and project_projectLead are the
        // same ids that queryFields() checks to set fetchProject.
        derivedFields.add(Lists.newArrayList("key", "Project Key", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("name", "Project Name", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("projectType", "Project Type", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("projectDesc", "Project Description", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("projectLead", "Project Lead", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("projectCategory.name", "Project Category", FieldType.VARCHAR));
        addDeepValueDerivedField(derivedFields, projectField, groupId);
    }

    private void statusCategory() {
        List<List<Object>> derivedFields = Lists.newArrayList();

        Field statusField = Fielder.findInFields("status", fields);
        String groupId = "Common";
        statusField.setRaw(true);
        // For the "status" Field this gives DeepValue('status','status_name',status), so the
        // status column shows an extracted value instead of the raw object.
        statusField.setExpression("DeepValue("
                        + "'" + statusField.getId() + "',"
                        + "'" + statusField.getId() + "_name',"
                        + statusField.getId() + ")");

        derivedFields.add(Lists.newArrayList("statusCategory.name", "Status Category", FieldType.VARCHAR));
        addDeepValueDerivedField(derivedFields, statusField, groupId);
    }

    private void watchCount() {
        List<List<Object>> derivedFields = Lists.newArrayList();
        Field watchField = Fielder.findInFields("watches", fields);
        if(watchField == null) return;

        String groupId = "Other";
        watchField.setRaw(true);
        watchField.setReportable(false);

        derivedFields.add(Lists.newArrayList("watchCount", "Watchers", FieldType.NUMBER));
        addDeepValueDerivedField(derivedFields, watchField, groupId);
    }

    private void fixVersions() {
        List<List<Object>> derivedFields = Lists.newArrayList();
        Field fixVersionsField = Fielder.findInFields("fixVersions", fields);
        if (fixVersionsField == null) return;

        String groupId = "Fix Version";
        fixVersionsField.setRaw(true);
        fixVersionsField.setReportable(false);

        // All six fix-version attributes, including the two dates and two flags, are typed
        // VARCHAR, so no date pattern is applied to them.
        derivedFields.add(Lists.newArrayList("name", "Fix Version Name", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("description", "Fix Version Description", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("releaseDate", "Fix Version Release Date", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("startDate", "Fix Version Start Date", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("archived", "Fix Version Archived", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("released", "Fix Version Released", FieldType.VARCHAR));

        addDeepValueDerivedField(derivedFields, fixVersionsField, groupId);
    }

    private void customerRequestType() {
        List<List<Object>> derivedFields = Lists.newArrayList();
        Field crtField = Fielder.findInFieldsByName("Customer Request Type", fields);
        if (crtField == null) return;

        // The source Field is renamed so that its derived "Customer Request Type" Field is the
        // only one carrying that name afterwards.
        crtField.setName("SD Request Type");

        String groupId = "Service Desk";
        crtField.setRaw(true);
        crtField.setReportable(false);

        derivedFields.add(Lists.newArrayList("requestType.name", "Customer Request Type", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("currentStatus.status", "Request Status", FieldType.VARCHAR));
        derivedFields.add(Lists.newArrayList("currentStatus.statusDate.friendly", "Request Status Date", FieldType.VARCHAR));

        addDeepValueDerivedField(derivedFields, crtField, groupId);
    }

    private void sla() {
        // Clones are collected here and added after the loop, because adding to fields while
        // iterating it with for-each would throw ConcurrentModificationException.
        List<Field> slaMillis = Lists.newArrayList();
        for(Field f: fields) {
            if(Fielder.isSLA(f)) {
                try {
                    // The SLA Field is switched to its 'friendly' form before cloning, so both
                    // clones start from that state and then get their own id, name, type and
                    // expression.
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

                    // For an SLA Field X this yields X_millis (the SLA value) and X_target_millis
                    // (the SLA target), both NUMBER and both dependent on X.
                    Field clone2 = Fielder.clone(f);
                    clone2.setId(clone2.getId() + "_target_millis");
                    clone2.setName(clone2.getName() + " Target (millis)");
                    clone2.setDerived(true);
                    clone2.getDependsOn().add(f);
                    clone2.setExpression("SLA_TARGET(" + f.getId() + ",'millis')");
                    clone2.setType(FieldType.NUMBER);
                    slaMillis.add(clone2);
                } catch (IOException e) {}
            }
        }
        fields.addAll(slaMillis);
    }

    private void values() {
        for(String key: values.keySet()) {
            Field f = Fielder.findInFields(key, fields);
            if(f!=null) {
                f.setExpression(values.get(key));
                f.setRaw(true);
            }
        }
    }

    /**
     * Any "Epic Name" Field gains a dependency on the "Epic Link" Field, so selecting Epic Name
     * also puts the Epic Link id into the query set.
     */
    private void dependencies() {
        for(Field f: fields) {
            if("Epic Name".equals(f.getName())) {
                Field epicLinkField = Fielder.findInFieldsByName("Epic Link", fields);
                if(epicLinkField != null) {
                    String epicLinkFieldId = epicLinkField.getId();
                    f.getDependsOn().add(Fielder.findInFields(epicLinkFieldId, fields));
                }
            }
        }
    }

    /**
     * build() always passes false for quickTimesheet, so the measure-to-VARCHAR branch runs only
     * for other callers.
     */
    private Field newField(JsonNode f, boolean quickTimesheet) {
        Field field = new Field();
        String id = Fielder.id(f);
        String name = Fielder.name(f);
        // The name override applies before reportable(name), so the checks see the overridden
        // name.
        if(names.containsKey(id)){
            name = names.get(id);
        }
        field.setId(id);
        field.setName(name);

        field.setJiraType(jiraType(f));
        field.setType(type(f));
        if (field.isDate()) {
            field.setPattern("yyyy-MM-dd HH:mm:ss.SSS");
        }
        field.setGroup(group(f));
        if(quickTimesheet && field.isMeasure() && "Custom".equals(field.getGroup())) {
            field.setType(FieldType.VARCHAR);
        }
        field.setReportable(reportable(name));
        field.setClauseNames(f.get("clauseNames"));
        return field;
    }

    /**
     * Each tuple is the attribute path, the display name and the type. For parent "fixVersions"
     * and path "name" the result has id fixVersions_name and expression
     * DeepValue('fixVersions','fixVersions_name',fixVersions).
     */
    private void addDeepValueDerivedField(List<List<Object>> derivedFields, Field parentField, String groupName) {
        for (List<Object> sf : derivedFields) {
            Field f = new Field();
            String parentId = parentField.getId();
            String fieldId = derivedFieldId(parentId, sf.get(0).toString());
            f.setId(fieldId);
            f.setName(sf.get(1).toString());
            f.setType((FieldType)sf.get(2));
            f.getDependsOn().add(parentField);
            f.setGroup(groupName);
            String exp = "DeepValue("
                    + "'" + parentId + "',"
                    + "'" + fieldId + "',"
                    + parentId + ")";

            f.setExpression(exp);
            f.setDerived(true);

            // These operations are provisional: operations() runs later in build() and sets its
            // own operation on every Field whose id is in these lists.
            if(convertToHour.contains(fieldId)) {
                f.setOperation("/86400");
            }
            if(convertToDay.contains(fieldId)) {
                f.setOperation("/3600");
            }

            if (f.isDate()) {
                f.setPattern("yyyy-MM-dd HH:mm:ss.SSS");
            }
            fields.add(f);
        }
    }

    /**
     * Only "number", "votes", "date" and "datetime" get non-text types; "sla", "array", "unknown"
     * and anything else become VARCHAR.
     */
    private FieldType type(JsonNode f) {
        String jiratype = jiraType(f);
        if(isNumber(jiratype)) return FieldType.NUMBER;
        if(isDate(jiratype)) return FieldType.TIMESTAMP;
        return FieldType.VARCHAR;
    }
    
    private boolean isDate(String jiratype) {
        return "date".equalsIgnoreCase(jiratype) || "datetime".equalsIgnoreCase(jiratype);
    }

    private boolean isNumber(String jiratype) {
        return "number".equalsIgnoreCase(jiratype) || "votes".equalsIgnoreCase(jiratype);
    }

    /**
     * Descriptors with no schema report "unknown". Two schema types are renamed: comments-page
     * becomes "array" and sd-servicelevelagreement becomes "sla". Any other type passes through
     * unchanged.
     */
    private String jiraType(JsonNode f) {
        if (f.has("schema")) {
            String jiratype = JsonUtils.text(f.get("schema"), "type");
            if("comments-page".equalsIgnoreCase(jiratype)) {
                return "array";
            }
            if("sd-servicelevelagreement".equalsIgnoreCase(jiratype)) {
                return "sla";
            }
            return jiratype;
        } else {
            return "unknown";
        }
    }

    /**
     * Collects ids in first-seen order without duplicates. It adds each non-derived selected
     * Field's own id plus, through dependsOnQueryFields(), every id reachable via dependsOn. It
     * then returns that set with flags for the extra data a query must fetch.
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
        // Epic Fields are looked up in the full schema, not the selection, so their ids are known
        // even when the user did not pick them.
        Field epicNameField = Fielder.findInFieldsByName("Epic Name", schema);
        if(epicNameField != null) {
            String epicNameFieldId = epicNameField.getId();
            out.put("epicNameFieldId", epicNameFieldId);
            out.put("fetchEpic", Fielder.containsField(queryFields, epicNameFieldId));
        }

        Field epicLinkField = Fielder.findInFieldsByName("Epic Link", schema);
        if(epicLinkField != null) {
            String epicLinkFieldId = epicLinkField.getId();
            out.put("epicLinkFieldId", epicLinkFieldId);
            // When both epic Fields exist, this put runs second, so fetchEpic reflects only the
            // Epic Link id.
            out.put("fetchEpic", Fielder.containsField(queryFields, epicLinkFieldId));
            // True when no Epic Name Field exists in the schema, or when it exists but was not
            // selected.
            out.put("epicLinkOnly", epicNameField == null || Fielder.findInFields(epicNameField.getId(), fields) == null);
        }

        Field projectTypeField = Fielder.findInFields(derivedFieldId("project", "projectType"), fields);
        Field projectDescField = Fielder.findInFields(derivedFieldId("project", "projectDesc"), fields);
        Field projectLeadField = Fielder.findInFields(derivedFieldId("project", "projectLead"), fields);
        out.put("fetchProject", projectTypeField != null || projectDescField != null || projectLeadField != null);

        // These three ids are added last and always, whatever was selected; the set ignores any
        // that are already present.
        queryFields.add("issuekey");
        queryFields.add("issuetype");
        queryFields.add("parent");

        out.put("queryFields", queryFields);
        // History Fields all depend on the changelog Field, so picking any of them sets
        // fetchHistory.
        out.put("fetchWorklog", Fielder.containsField(queryFields, "worklog"));
        out.put("fetchHistory", Fielder.containsField(queryFields, "changelog"));
        return out;
    }

    /**
     * Walks dependencies depth-first, so a dependency's own dependencies are added too. Null
     * entries come from lookups that found nothing and are skipped.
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
     * Joins with an underscore, e.g. ("project", "key") gives "project_key". The builder and
     * queryFields() both use it, so the ids they produce match.
     */
    public static String derivedFieldId(String parentId, String fieldId) {
        return parentId + "_"+ fieldId;
    }

    /**
     * The first matching rule wins. A date-typed field named "Epic Start" gets "Dates", not
     * "Epic", and so escapes the Epic group exclusions. Plugin key prefixes are tested before the
     * generic custom flag, so a custom plugin field is never grouped "Custom".
     */
    private String group(JsonNode f) {
        String jiratype = jiraType(f);
        if (isDate(jiratype)) return "Dates";
        if (isUser(jiratype)) return "Users";
        if (f.has("name") && JsonUtils.text(f, "name").startsWith("Epic")) return "Epic";
        if (f.has("name") && JsonUtils.text(f, "name").startsWith("Story Points")) return "Story Points";
        if (f.has("schema") && f.get("schema").has("custom") && JsonUtils.text(f.get("schema"), "custom").startsWith("com.thed.zephyr.je")) return "Zephyr";
        if (f.has("schema") && f.get("schema").has("custom") && JsonUtils.text(f.get("schema"), "custom").startsWith("com.atlassian.bonfire.plugin")) return "JIRA Capture";
        if (f.has("schema") && f.get("schema").has("custom") && JsonUtils.text(f.get("schema"), "custom").startsWith("com.atlassian.servicedesk")) return "Service Desk";
        if (f.has("schema") && f.get("schema").has("custom") && JsonUtils.text(f.get("schema"), "custom").startsWith("com.tempoplugin")) return "Tempo";
        if (f.has("custom") && f.get("custom").asBoolean()) return "Custom";
        if (isCore(f)) return "Common";
        // Reached only by non-core, non-custom Fields; the substring match covers both the plain
        // and the aggregate time ids.
        if (Fielder.id(f).contains("timeestimate") || Fielder.id(f).contains("timeoriginalestimate") || Fielder.id(f).contains("timespent")) return "Issue Effort";
        return "Other";
    }

    private boolean isCore(JsonNode f) {
        List<String> coreFields = Lists.newArrayList("issuekey",
                "summary", "description", "status", "priority",
                "issuetype", "labels", "resolution", "fixVersions", "project");
        return(coreFields.contains(Fielder.id(f)));
    }

    private boolean isUser(String jiratype) {
        return "user".equalsIgnoreCase(jiratype);
    }

    /**
     * Exact, case-sensitive match on the possibly overridden display name.
     */
    private boolean reportable(String name) {
        List<String> excluded = Lists.newArrayList("Sprint", "Log Work");
        return !excluded.contains(name);
    }

    /**
     * Runs last in build(), so each listed Field ends with this operation and exactly one unit
     * suffix. For example, timespent becomes "Time Spent (hrs)" with "/3600".
     */
    private void operations() {
        for(Field field: fields) {
            if(convertToHour.contains(field.getId())) {
                field.setOperation("/3600");
                field.setName(field.getName() + " (hrs)");
            }
            if(convertToDay.contains(field.getId())) {
                field.setOperation("/86400");
                field.setName(field.getName() + " (days)");
            }
        }
    }
}
