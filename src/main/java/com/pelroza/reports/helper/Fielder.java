/*
 * Static helpers that look up, filter, copy and label report Field objects. Lookups by id ignore
 * case and return the first match or null. The filters build new lists and leave their input
 * alone, except removeHiddenFields, which removes in place. addHelpers and removeHelpers work as a
 * pair on a DTO's row and data lists: the first appends SUM copies with suffixed ids for averages
 * and percentages, and the second drops fields by those suffixes.
 */
package com.pelroza.reports.helper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Fielder {
    /**
     * removeHelpers recognises helper fields only by these id endings, so any field whose id ends
     * this way is removed with them.
     */
    public static final String _AVG_HLP = "_AVG_HLP";
    public static final String _PCT_HLP = "_PCT_HLP";

    public static String id(JsonNode json) {
        return JsonUtils.text(json, "id");
    }

    public static String name(JsonNode json) {
        return JsonUtils.text(json, "name");
    }

    /**
     * Compares ids ignoring case and returns the first match, or null when none matches.
     */
    public static Field findInFields(String fieldId, Collection<Field> fields) {
        for (Field field : fields) {
            if (field.getId().equalsIgnoreCase(fieldId)) {
                return field;
            }
        }
        return null;
    }

    public static boolean isArray(Field f) {
        return "array".equals(f.getJiraType());
    }

    public static boolean isSLA(Field f) {
        return "sla".equals(f.getJiraType());
    }

    /**
     * Keeps the order of fieldIds and skips ids not found in the schema; a duplicate id adds the
     * same Field twice.
     */
    public static List<Field> idsToFields(List<String> fieldIds, List<Field> schema) {
        List<Field> fields = Lists.newArrayList();
        for (String fieldId : fieldIds) {
            Field field = Fielder.findInFields(fieldId, schema);
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    public static Collection<Field> worklogFields(Collection<Field> fields) {
        List<Field> out = Lists.newArrayList();
        for (Field f : fields) {
            if (isWorklogField(f)) {
                out.add(f);
            }
        }
        return out;
    }

    public static Collection<Field> historyFields(Collection<Field> fields) {
        List<Field> out = Lists.newArrayList();
        for (Field f : fields) {
            if (isHistoryField(f)) {
                out.add(f);
            }
        }
        return out;
    }

    public static Collection<Field> nonWorklogFields(Collection<Field> fields) {
        List<Field> out = Lists.newArrayList();
        for (Field f : fields) {
            if (!isWorklogField(f)) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Matches the id "worklog" exactly or any id starting with "worklog_"; a null id gives false.
     */
    public static boolean isWorklogField(Field f) {
        return "worklog".equals(f.getId())
                || f.getId() != null && f.getId().startsWith("worklog_");
    }

    /**
     * Same rule as isWorklogField, applied to "changelog".
     */
    public static boolean isHistoryField(Field f) {
        return "changelog".equals(f.getId())
                || f.getId() != null && f.getId().startsWith("changelog_");
    }

    public static Collection<Field> nonNumericFields(Collection<Field> fields) {
        List<Field> out = Lists.newArrayList();
        for (Field f : fields) {
            if (!f.isNumber()) {
                out.add(f);
            }
        }
        return out;
    }

    public static Collection<Field> numericFields(Collection<Field> fields) {
        List<Field> out = Lists.newArrayList();
        for (Field f : fields) {
            if (f.isNumber()) {
                out.add(f);
            }
        }
        return out;
    }

    public static boolean isNonWorklogField(Field f) {
        return !isWorklogField(f);
    }

    public static boolean isNonHistoryField(Field f) {
        return !isHistoryField(f);
    }

    public static boolean isFilterField(Field f) {
        // A filter counts only when its value is non-blank and not the empty JSON object "{}".
        return StringUtils.isNotBlank(f.getFilterValue()) && !StringUtils.equals(f.getFilterValue(), "{}");
    }

    public static boolean containsField(Set<String> fieldIds, String fieldId) {
        for (String _fieldId : fieldIds) {
            // Membership test that ignores case, unlike Set.contains.
            if (_fieldId.equalsIgnoreCase(fieldId)) {
                return true;
            }
        }
        return false;
    }

    public static Field findInFieldsByName(String name, List<Field> fields) {
        for (Field field : fields) {
            // Exact, case-sensitive name match, unlike the id lookups.
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public static Collection<Field> nonHistoryFields(Collection<Field> fields) {
        List<Field> out = Lists.newArrayList();
        for (Field f : fields) {
            if (!isHistoryField(f)) {
                out.add(f);
            }
        }
        return out;
    }

    public static Field findByClauseNames(List<Field> fields, String visibileFieldName) {
        for (Field field : fields) {
            if (field.getClauseNames() != null) {
                for (JsonNode clauseName : field.getClauseNames()) {
                    // The visible name matches a clause name ignoring case, either as it is or
                    // wrapped in double quotes, so "\"My Field\"" matches the clause name my
                    // field.
                    if (visibileFieldName.toLowerCase().equals(clauseName.asText().toLowerCase())
                            || visibileFieldName.toLowerCase().equals("\"" + clauseName.asText().toLowerCase() + "\"")) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isCount(Field f) {
        // Only these two fixed ids count as count fields.
        return f.getId().equals("aio_count") || f.getId().equals("aio_count_percent");
    }

    public static boolean hasAggregateField(Collection<Field> fields) {
        for (Field f : fields) {
            if (f.isAggregate()) {
                return true;
            }
        }
        return false;
    }

    public static String name(Field field) {
        // The column name wins when set; otherwise dots in the id become underscores, e.g. "a.b.c"
        // gives "a_b_c".
        return StringUtils.isBlank(field.getColumnName()) ? field.getId().replaceAll("\\.", "_") : field.getColumnName();
    }

    public static Collection<Field> nonAggregateFields(Collection<Field> fields) {
        List<Field> out = Lists.newArrayList();
        for (Field f : fields) {
            if (!f.isAggregate()) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Removes through the iterator so the collection can change during the loop; the collection
     * must support removal.
     */
    public static void removeHiddenFields(Collection<Field> fields) {
        Iterator<Field> iterator = fields.iterator();

        while (iterator.hasNext()) {
            Field f = iterator.next();
            if (f.isHidden()) {
                iterator.remove();
            }
        }
    }

    public static boolean isPriority(Field f) {
        return "priority".equalsIgnoreCase(f.getId());
    }

    public static boolean isPercentCompletion(Field f) {
        return "progress_percent".equalsIgnoreCase(f.getId());
    }

    /**
     * Copies by writing the field to JSON and reading it back, so the result is a separate object
     * that addHelpers can change without touching the source field.
     */
    public static Field clone(Field f) throws JsonParseException, JsonMappingException,
            JsonProcessingException, IOException {
        return JsonUtils.stringToType(JsonUtils.objectToJsonString(f),
                new TypeReference<Field>() {
                });
    }

    public static void addHelpers(DTO dto) throws JsonParseException, JsonMappingException,
            JsonProcessingException, IOException {
        List<List<Field>> rowAndDataFields = Lists.newArrayList();
        rowAndDataFields.add(dto.getRow());
        rowAndDataFields.add(dto.getData());
        for (List<Field> fields : rowAndDataFields) {
            List<Field> helpers = Lists.newArrayList();

            for (Field f : fields) {
                // An AVG aggregate gets a SUM copy with its filter cleared, e.g. id "points" gets
                // the helper "points_AVG_HLP".
                if (f.isAggregate() && "AVG".equals(f.getAggregateFunction())) {
                    Field avg_hlp = clone(f);
                    helpers.add(avg_hlp);
                    avg_hlp.setAggregateFunction("SUM");
                    avg_hlp.setId(f.getId() + _AVG_HLP);
                    avg_hlp.setFilterValue(null);
                }

                // For a percentage other than the count ids, the helper copies the query field
                // named by percentOverId, not f itself, and sums it under f's id plus _PCT_HLP.
                if (f.isPercent() && !isCount(f)) {

                    Field percentOver = findInFields(f.getPercentOverId(),
                            dto.getQueryFields());
                    Field pct_hlp = clone(percentOver);
                    helpers.add(pct_hlp);

                    pct_hlp.setAggregateFunction("SUM");
                    pct_hlp.setId(f.getId() + _PCT_HLP);
                    pct_hlp.setFilterValue(null);
                }

            }

            // Helpers are collected during the loop and appended after it, because adding to
            // fields while iterating would throw ConcurrentModificationException; they are also
            // recorded in the DTO's helper list.
            fields.addAll(helpers);
            dto.getHelpers().addAll(helpers);
        }
    }

    /**
     * Strips fields whose id ends with either helper suffix from row and data; dto.getHelpers() is
     * left as it is.
     */
    public static void removeHelpers(DTO dto) throws JsonParseException, JsonMappingException,
            JsonProcessingException, IOException {
        List<List<Field>> rowAndDataFields = Lists.newArrayList();
        rowAndDataFields.add(dto.getRow());
        rowAndDataFields.add(dto.getData());
        for (List<Field> fields : rowAndDataFields) {
            List<Field> helpers = Lists.newArrayList();
            for (Field f : fields) {

                if (StringUtils.endsWith(f.getId(), _AVG_HLP)) {
                    helpers.add(f);
                }
                if (StringUtils.endsWith(f.getId(), _PCT_HLP)) {
                    helpers.add(f);
                }

            }

            // Removal waits until the scan ends, for the same reason as in addHelpers.
            fields.removeAll(helpers);
        }
    }

    public static String fieldLabel(Field f) {

        // An explicit label wins. Otherwise the name is prefixed with the aggregate display,
        // except for the count and total ids; e.g. display "Sum" and name "Points" give "Sum
        // [Points]".
        if (StringUtils.isBlank(f.getLabel())) {
            String name = f.getName();
            if (StringUtils.isNotBlank(f.getAggregateFunctionDisplay())
                    && !StringUtils.equals(f.getId(), "aio_count")
                    && !StringUtils.equals(f.getId(), "aio_total")
                    && !StringUtils.equals(f.getId(), "aio_count_percent")) {
                name = f.getAggregateFunctionDisplay() + " [" + name + "]";
            }

            return name;

        } else {
            return f.getLabel();
        }

    }
}
