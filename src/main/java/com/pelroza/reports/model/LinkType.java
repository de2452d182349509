/*
 * Maps the report fields that render as hyperlinks to the URL path each link uses, and marks the
 * fields whose value holds several items. findByField picks the constant for a given Field. It
 * matches on the id first and falls back to the name, returning null when neither matches.
 */
package com.pelroza.reports.model;

import com.pelroza.reports.service.SchemaBuilder;

public enum LinkType {

    ISSUE("issuekey", "/browse/"),
    PROJECT(SchemaBuilder.derivedFieldId("project", "key"), "/projects/"),
    PROJECT_NAME(SchemaBuilder.derivedFieldId("project", "name"), "/issues/?jql=project="),
    PARENT("parent", "/browse/"),
    /**
     * The third argument marks multi-valued fields; the two-argument constructor sets it to false.
     */
    ISSUELINKS("issuelinks", "/issues/?jql=issuekey in ", true),
    SUBTASKS("subtasks", "/issues/?jql=issuekey in ", true),
    EPIC_LINK("Epic Link", "/browse/");

    private String fieldId;
    private String url;
    private boolean array = false;
    LinkType(String fieldId, String url) {
        this(fieldId, url, false);
    }

    LinkType(String fieldId, String url, boolean array) {
        this.fieldId = fieldId;
        this.url = url;
        this.array = array;
    }

    public String getUrl() {
        return url;
    }

    public String getFieldId() {
        return fieldId;
    }

    public boolean isArray() {
        return array;
    }

    /**
     * Changes the shared enum constant itself, so the new value is seen everywhere that constant
     * is used for the life of the JVM.
     */
    public void setArray(boolean array) {
        this.array = array;
    }

    /**
     * Every id is checked before any name, so a field whose id matches one constant and whose name
     * matches another resolves by id. A null field throws NullPointerException.
     */
    public static LinkType findByField(Field field) {
        for (LinkType olt : LinkType.values()) {
            if (olt.getFieldId().equals(field.getId())) {
                return olt;
            }
        }
        for (LinkType olt : LinkType.values()) {
            if (olt.getFieldId().equals(field.getName())) {
                return olt;
            }
        }
        return null;
    }

}
