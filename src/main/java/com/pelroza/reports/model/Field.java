/*
 * Holds the description of one report field: its identity, display text, value type, aggregation,
 * filtering, sorting, bucketing and roll-up settings, read and written as JSON with unknown
 * properties skipped. Some setters derive extra state. setType recomputes the date, number and
 * measure flags, and setAggregateFunction recomputes the display label, so those values follow
 * whichever setter ran last. Some getters return fallbacks instead of stored values: an empty
 * operation and, when the expression is blank, the id. Identity for equals and hashCode rests on
 * the id alone, so two fields with the same id are treated as one in sets and maps.
 */
package com.pelroza.reports.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {

    private String id;
    private String name;
    private FieldType type;
    /**
     * Has no setter in this class; setType is the only method here that changes it, so it is true
     * exactly when the last type set was NUMBER.
     */
    private boolean measure;
    /**
     * Starts as an empty list and has no setter, so callers add dependencies through the live list
     * that getDependsOn returns.
     */
    private List<Field> dependsOn = Lists.newArrayList();
    private String jiraType;
    private boolean raw;
    private String columnName;
    /**
     * Like number below, this is written only by setType.
     */
    private boolean date;
    private boolean number;
    private boolean aggregate;
    private String operation;
    private String aggregateFunction;
    private String aggregateFunctionDisplay;
    private String pattern;
    private String expression;
    private boolean derived;
    private String group;
    /**
     * Defaults to true, so a field is reportable unless something turns it off.
     */
    private boolean reportable = true;
    private boolean link = false;
    /**
     * The fields marked JsonIgnore are left out of JSON in both directions and must be filled in
     * by code after deserialization.
     */
    @JsonIgnore
    private JsonNode clauseNames;
    @JsonIgnore
    private String clauseName;
    @JsonIgnore
    private JsonNode auto;
    private boolean filterable = false;
    @JsonIgnore
    private JsonNode operators;
    @JsonIgnore
    private boolean isUserType;
    private String filterValue;
    private boolean groupBy;
    private String label;
    private boolean hidden = false;
    private String sortDir;
    private Integer sortCounter;
    /**
     * Starts empty, but setBuckets stores whatever it is given, including null.
     */
    private List<Map<String, String>> buckets = Lists.newArrayList();
    private boolean percent;
    private String percentOverId;
    private boolean epicRollUp;
    private boolean parentRollUp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        // All three flags are cleared first, so switching type drops stale flags: NUMBER then
        // TIMESTAMP ends with date true and number and measure false. VARCHAR or null leaves all
        // three false.
        this.type = type;
        this.number = false;
        this.measure = false;
        this.date = false;
        if (FieldType.TIMESTAMP.equals(type)) {
            this.date = true;
        } else if (FieldType.NUMBER.equals(type)) {
            this.number = true;
            this.measure = true;
        }
    }

    public boolean isMeasure() {
        return measure;
    }

    public List<Field> getDependsOn() {
        return dependsOn;
    }

    public String getJiraType() {
        return jiraType;
    }

    public void setJiraType(String jiraType) {
        this.jiraType = jiraType;
    }

    public boolean isRaw() {
        return raw;
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isDate() {
        return date;
    }

    public boolean isNumber() {
        return number;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public String getOperation() {
        // Never returns null; a null, empty or whitespace-only operation reads as "".
        return StringUtils.isBlank(operation) ? "" : operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(String aggregateFunction) {
        // Matching is exact and case-sensitive: "AVG" gives "Average", but "avg", null or any
        // other code gives an empty display label.
        this.aggregateFunction = aggregateFunction;
        if ("SUM".equals(this.aggregateFunction)) {
            this.aggregateFunctionDisplay = "Sum";
        } else if ("AVG".equals(this.aggregateFunction)) {
            this.aggregateFunctionDisplay = "Average";
        } else if ("MAX".equals(this.aggregateFunction)) {
            this.aggregateFunctionDisplay = "Max";
        } else if ("MIN".equals(this.aggregateFunction)) {
            this.aggregateFunctionDisplay = "Min";
        } else {
            this.aggregateFunctionDisplay = "";
        }
    }

    /**
     * Stays null until setAggregateFunction has run at least once.
     */
    public String getAggregateFunctionDisplay() {
        return aggregateFunctionDisplay;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getExpression() {
        // Falls back to the id when the stored expression is blank, so with no expression and id
        // "status" this returns "status".
        return StringUtils.isBlank(expression) ? id : expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isDerived() {
        return derived;
    }

    public void setDerived(boolean derived) {
        this.derived = derived;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isReportable() {
        return reportable;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public JsonNode getClauseNames() {
        return clauseNames;
    }

    public void setClauseNames(JsonNode clauseNames) {
        this.clauseNames = clauseNames;
    }

    public String getClauseName() {
        return clauseName;
    }

    public void setClauseName(String clauseName) {
        this.clauseName = clauseName;
    }

    public JsonNode getAuto() {
        return auto;
    }

    public void setAuto(JsonNode auto) {
        this.auto = auto;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public void setFilterable(boolean filterable) {
        this.filterable = filterable;
    }

    public JsonNode getOperators() {
        return operators;
    }

    public void setOperators(JsonNode operators) {
        this.operators = operators;
    }

    public boolean isUserType() {
        return isUserType;
    }

    public void setUserType(boolean isUserType) {
        this.isUserType = isUserType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public boolean isGroupBy() {
        return groupBy;
    }

    public void setGroupBy(boolean groupBy) {
        this.groupBy = groupBy;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public Integer getSortCounter() {
        return sortCounter;
    }

    public void setSortCounter(Integer sortCounter) {
        this.sortCounter = sortCounter;
    }

    public List<Map<String, String>> getBuckets() {
        return buckets;
    }

    public void setBuckets(List<Map<String, String>> buckets) {
        this.buckets = buckets;
    }

    public boolean isPercent() {
        return percent;
    }

    public void setPercent(boolean percent) {
        this.percent = percent;
    }

    public String getPercentOverId() {
        return percentOverId;
    }

    public void setPercentOverId(String percentOverId) {
        this.percentOverId = percentOverId;
    }

    public boolean isEpicRollUp() {
        return epicRollUp;
    }

    public void setEpicRollUp(boolean epicRollUp) {
        this.epicRollUp = epicRollUp;
    }

    public boolean isParentRollUp() {
        return parentRollUp;
    }

    public void setParentRollUp(boolean parentRollUp) {
        this.parentRollUp = parentRollUp;
    }

    @Override
    public int hashCode() {
        // Only the id feeds the hash, which keeps it consistent with equals; a null id hashes to
        // 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes, so an instance of a subclass never equals a plain Field
        // even with the same id.
        if (getClass() != obj.getClass())
            return false;
        Field other = (Field) obj;
        // Two fields that both have a null id count as equal.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists only id, name and group, so two fields that print alike may still differ in every
        // other setting.
        return "Field [id=" + id + ", name=" + name + ", group=" + group + "]";
    }
}
