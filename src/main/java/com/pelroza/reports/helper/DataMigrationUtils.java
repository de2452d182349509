/*
 * Converts stored field lists from an older string format into Field objects for reports.
 * converStringToField strips suffixes from each id in a fixed order. A date granularity suffix
 * comes off first and sets a format pattern; a _SUM or _AVG suffix comes off next and marks an
 * aggregate; finally the remaining id is renamed through aioFieldMap. Both maps are filled in the
 * static block. The other helpers turn comma-separated filter values and date range labels into
 * their new forms.
 */
package com.pelroza.reports.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.model.Field;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataMigrationUtils {
    /**
     * This maps a date suffix, without its underscore, to a date format pattern; for example,
     * MONTH gives MMM-yy.
     */
    static Map<String, String> datePatternMap = Maps.newHashMap();
    /**
     * This maps legacy field ids to their current ids, such as X_COUNT to aio_count and project to
     * project_name.
     */
    static Map<String, String> aioFieldMap = Maps.newHashMap();

    static {
        datePatternMap.put("LONGDATE" , "MM/dd/yy HH:mm:ss");
        datePatternMap.put("YEAR" , "yyyy");
        datePatternMap.put("MONTH" , "MMM-yy");
        datePatternMap.put("WEEK" ,"w");

        aioFieldMap.put("X_PERCENT" , "aio_count_percent");
        aioFieldMap.put("X_COUNT" , "aio_count");
        aioFieldMap.put("age" , "aio_age");
        aioFieldMap.put("resolutiontime" , "aio_resolutiontime");
        aioFieldMap.put("watches" , "watches_watchCount");
        aioFieldMap.put("fixVersions" , "fixVersions_name");
        aioFieldMap.put("project" , "project_name");
        aioFieldMap.put("project_category" , "project_projectCategory.name");

        aioFieldMap.put("worklog_author" , "worklog_author.displayName");
        aioFieldMap.put("worklog_author_username" , "worklog_author.name");
        aioFieldMap.put("worklog_author_userkey" , "worklog_author.key");

    }

    public static List<Field> converStringToField(List<String> fieldIds) {
        List<Field> out = Lists.newArrayList();

        String fieldId;
        // fieldId is reassigned each time a suffix is removed, while f collects the pattern and
        // aggregate settings found along the way.
        for (String f1 : fieldIds) {
            fieldId = f1;
            Field f = new Field();
            //is date
            if (isDate(fieldId)) {
                // The pattern key is the text after the last underscore, so created_MONTH gives
                // MONTH and pattern MMM-yy, and the id becomes created. TIME, HOUR and MINUTE pass
                // isDate but have no map entry, so such entries are skipped and produce no Field.
                String pattern = getPattern(fieldId.substring(fieldId.lastIndexOf("_") + 1));
                if (StringUtils.isBlank(pattern))
                    continue;
                f.setPattern(pattern);
                fieldId = fieldId.substring(0, fieldId.lastIndexOf("_"));
            }

            // This check runs on the id left after any date suffix is cut: timespent_SUM becomes
            // id timespent with function SUM, and age_AVG becomes age, which the renaming step
            // below turns into aio_age.
            if (isAggregate(fieldId)) {
                String aggFunc = fieldId.substring(fieldId.lastIndexOf("_") + 1);
                f.setAggregateFunction(aggFunc);
                f.setAggregate(true);
                fieldId = fieldId.substring(0, fieldId.lastIndexOf("_"));
            }

            // Renaming runs last, so ids that carried suffixes are mapped too; X_COUNT becomes
            // aio_count with function COUNT, and X_PERCENT becomes aio_count_percent, marked
            // aggregate with an empty function name.
            if (aioFieldMap.containsKey(fieldId)) {
                fieldId = aioFieldMap.get(fieldId);

                if (Constants.COUNT.equals(fieldId)) {
                    f.setAggregate(true);
                    f.setAggregateFunction("COUNT");
                }
                if (Constants.PERCENTAGE.equals(fieldId)) {
                    f.setAggregate(true);
                    f.setAggregateFunction("");
                }
            }

            f.setId(fieldId);
            out.add(f);
        }

        return out;
    }

    public static boolean isAggregate(String fieldId) {
        return fieldId.endsWith("_SUM") || fieldId.endsWith("_AVG");
    }

    public static String getPattern(String pattern) {
        return datePatternMap.get(pattern);
    }

    public static boolean isDate(String fieldId) {
        return fieldId.endsWith("_LONGDATE") || fieldId.endsWith("_YEAR") || fieldId.endsWith("_MONTH")
                || fieldId.endsWith("_WEEK") || fieldId.endsWith("_TIME") || fieldId.endsWith("_HOUR") || fieldId.endsWith("_MINUTE");
    }

    /**
     * A null string gives null rather than an empty list; pieces are not trimmed, so any space
     * after a comma stays part of the next id.
     */
    public static List<Field> converStringToField(String fields) {
        if (fields != null) {
            return converStringToField(Lists.newArrayList(fields.split(",")));
        }
        return null;
    }

    /**
     * Blank input gives null. Every double quote is removed and pieces equal to All are dropped,
     * so "A","All",B yields A and B; the test is exact, so All with surrounding spaces is kept.
     */
    public static List<String> splitAndRemoveDoubleQuotes(String in) {
        if (StringUtils.isBlank(in)) {
            return null;
        }
        List<String> out = Lists.newArrayList();

        String[] _in = in.split(",");
        for (String _s : _in) {
            String _stripped = _s.replaceAll("\"", "");
            if (!_stripped.equals("All")) {
                out.add(_stripped);
            }
        }

        return out;
    }

    /**
     * Labels are matched exactly and case-sensitively, and any label not listed here returns null,
     * just as blank input does.
     */
    public static String convertDateRangeDesc(String dateRangeDesc) {
        if (StringUtils.isBlank(dateRangeDesc)) {
            return null;
        }
        if (dateRangeDesc.equals("Custom")) {
            return "custom";
        } else if (dateRangeDesc.equals("This Week")) {
            return "current_week";
        } else if (dateRangeDesc.equals("Last Month")) {
            return "last_month";
        } else if (dateRangeDesc.equals("This Month")) {
            return "current_month";
        } else if (dateRangeDesc.equals("Last Week")) {
            return "last_week";
        }
        return null;
    }


}
