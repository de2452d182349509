/*
 * Turns a trend report request into pairs of a query string and a row map, one pair per time
 * bucket and trend value, and also per issue type when breaking by issue type. trendJqls first
 * calls OfflineReportService.setReportStartEndDates, then splits the range with buckets, and
 * trendJql and trendIssue build each pair. getIntervals and getQueryFields give the labels and row
 * keys those maps use. Each bucket map holds startDate and an exclusive endDate.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TrendReportingService {

    public List<List<Object>> trendJqls(DTO dto) throws ParseException, JsonParseException, JsonMappingException, IOException {
        OfflineReportService.setReportStartEndDates(dto);
        List<List<Object>> out = Lists.newArrayList();

        List<Map<String, Date>> buckets = buckets(dto);

        // Counts buckets, not rows, so all rows of one bucket share an interval label.
        int i = 0;

        for (Map<String, Date> bucket : buckets) {
            for (String trendValue : dto.getTrendValues()) {
                if (dto.isBreakByIssueType()) {
                    for (String issueType : dto.getIssueTypes()) {
                        out.add(Lists.newArrayList(new Object[]{trendJql(trendValue, bucket, issueType, dto), trendIssue(dto, trendValue, bucket, i, issueType)}));
                    }
                } else {
                    out.add(Lists.newArrayList(new Object[]{trendJql(trendValue, bucket, null, dto), trendIssue(dto, trendValue, bucket, i, null)}));
                }
            }
           i++;
        }

        return out;
    }

    private Map<String,Object> trendIssue(DTO dto, String trendValue, Map<String, Date> bucket, int i, String issueType) throws JsonParseException, JsonMappingException, IOException {
        Map<String, Object> issue = Maps.newHashMap();
        if (dto.getTrendField().equals("created_resolved")) {
            issue.put("aio_event", trendValue);
        } else if (dto.getTrendField().equals("status")) {
            // Status becomes the JSON object {"name": value}, and the value is JSON-escaped first
            // so a quote in the name still parses.
            issue.put(dto.getTrendField(), JsonUtils.stringToJsonNode("{\"name\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(trendValue)) + "\"}"));
        } else {
            issue.put(dto.getTrendField(), trendValue);
        }
        
        String interval = interval(dto.getTrendInterval(), bucket, i);
        issue.put("aio_interval", interval);
        
        if (StringUtils.isNotBlank(issueType)) {
            issue.put("issuetype", issueType);
        }
        
        return issue;
    }

    /**
     * The index prefix keeps labels in bucket order when sorted as text: bucket 7 gives "007:",
     * while indices of 1000 and above keep four digits.
     */
    private String interval(String interval, Map<String, Date> bucket, int i) {
        String intervalStartDate = "";
        String intervalEndDate = "";

        String sortHelper = StringUtils.leftPad("" + i, 3, "0") + ":";

        if ("yearly".equalsIgnoreCase(interval)) {
            intervalStartDate = DateUtils.format(bucket.get("startDate"), "MMM-dd-yyyy");
            // The bucket end is exclusive, so the label shows the day before it; a weekly bucket
            // ending on a Monday shows the Sunday.
            intervalEndDate = DateUtils.format(DateUtils.addDays(bucket.get("endDate"), -1), "MMM-dd-yyyy");
        } else {
            intervalStartDate = DateUtils.format(bucket.get("startDate"), "MMM-dd");
            intervalEndDate = DateUtils.format(DateUtils.addDays(bucket.get("endDate"), -1), "MMM-dd");
        }

        if ("daily".equalsIgnoreCase(interval)) {
            return sortHelper + intervalStartDate;
        } else {
            return sortHelper + intervalStartDate + " to " + intervalEndDate;
        }

    }

    /**
     * With cumulative on, every bucket's range begins at the report start instead of its own
     * start, so each bucket counts all issues up to its end.
     */
    private String trendJql(String trendValue, Map<String, Date> bucket, String issueType, DTO dto) throws ParseException {
        StringBuffer jql = new StringBuffer();

        String trendField = dto.getTrendField();
        String intervalStartDate = DateUtils.format(bucket.get("startDate"), "yyyy-MM-dd");
        String intervalEndDate = DateUtils.format(bucket.get("endDate"), "yyyy-MM-dd");
        String reportStartDate = DateUtils.format(DateUtils.jsToJava(dto.getStartDate()), "yyyy-MM-dd");

        // Here the trend value is itself a date field name, queried as a half-open range, such as
        // (created>='start' and created<'end') when the value is created.
        if (!trendField.equalsIgnoreCase("status") && !trendField.equalsIgnoreCase("priority") && !trendField.equalsIgnoreCase("resolution")) {
            jql.append("(" + trendValue + ">='");
            if (dto.isShowCumulative()) {
                jql.append(reportStartDate);
            } else {
                jql.append(intervalStartDate);
            }
            jql.append("' and " + trendValue + "<'" + intervalEndDate + "')");
        } else {
            // Status, priority and resolution match issues that held the escaped value at any time
            // during the range.
            jql.append("(" + trendField + " was '" + jqlString(trendValue) + "' during ('");
            if (dto.isShowCumulative()) {
                jql.append(reportStartDate);
            } else {
                jql.append(intervalStartDate);
            }
            jql.append("','" + intervalEndDate + "'))");
        }

        if (StringUtils.isNotBlank(issueType)) {
            jql.append(" and issuetype='" + jqlString(issueType) + "'");
        }

        return jql.toString();
    }   

    /**
     * Escapes backslashes and single quotes in one pass, so the backslashes it inserts are not
     * escaped again: it's becomes it\'s.
     */
    private static String jqlString(String value) {
        return StringUtils.replaceEach(value, new String[]{"\\", "'"}, new String[]{"\\\\", "\\'"});
    }
    
    /**
     * The first bucket starts at the report start and may be partial; later ones start on day,
     * Monday, month or year boundaries.
     */
    private List<Map<String, Date>> buckets(DTO dto) throws ParseException {
        List<Map<String, Date>> buckets = Lists.newArrayList();
        Date startDate = DateUtils.jsToJava(dto.getStartDate());
        Date endDate = DateUtils.jsToJava(dto.getEndDate());
        Date today = new Date();
        if (endDate.after(today)) {
            endDate = today;
        }
        String interval = dto.getTrendInterval();

        // One day past the clamped end is the exclusive bound of the range, so the end day itself
        // is included.
        Date compareDate = DateUtils.addDays(endDate, 1);

        // Only the four named intervals move the calendar forward, and that step is what advances
        // startDate toward the bound.
        while (startDate.before(compareDate)) {
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            Date intervalEndDate = null;

            if ("daily".equalsIgnoreCase(interval)) {
                c.add(Calendar.DAY_OF_MONTH, 1);

            }

            if ("weekly".equalsIgnoreCase(interval)) {
                // Calendar numbers Sunday 1 to Saturday 7. Sunday moves 1 day and other days move
                // 9 minus their number, so Wednesday (4) moves 5 and each step lands on the next
                // Monday.
                if (c.get(Calendar.DAY_OF_WEEK) == 1) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    c.add(Calendar.DAY_OF_MONTH, (9 - c.get(Calendar.DAY_OF_WEEK)));
                }
            }

            // Lands on the 1st of the next month, so a start on the 15th gives a partial first
            // bucket.
            if ("monthly".equalsIgnoreCase(interval)) {
                c.add(Calendar.MONTH, 1);
                c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
            }

            if ("yearly".equalsIgnoreCase(interval)) {
                c.add(Calendar.YEAR, 1);
                c.set(Calendar.DAY_OF_YEAR, c.getActualMinimum(Calendar.DAY_OF_YEAR));
            }

            intervalEndDate = c.getTime();
            // A step past the range end is cut to the exclusive bound, which makes the last bucket
            // short and ends the loop.
            if (intervalEndDate.after(endDate)) {
                intervalEndDate = compareDate;
            }

            Map<String, Date> m = Maps.newHashMap();
            m.put("startDate", startDate);
            m.put("endDate", intervalEndDate);

            startDate = intervalEndDate;
            buckets.add(m);

        }

        return buckets;
    }

    /**
     * Gives the same labels, in bucket order, that trendJqls stores under aio_interval, but does
     * not call setReportStartEndDates first.
     */
    public List<String> getIntervals(DTO dto) throws ParseException {
        List<Map<String, Date>> buckets = buckets(dto);
        List<String> intervals = Lists.newArrayList();
        
        int i = 0;

        for (Map<String, Date> bucket : buckets) {
            intervals.add(interval(dto.getTrendInterval(), bucket, i));
            i++;
        }
        
        return intervals;
    }

    /**
     * Matches the keys trendIssue sets, plus aio_total and aio_total_percent, which this class
     * does not fill.
     */
    public List<String> getQueryFields(DTO dto) {
        List<String> queryFields = Lists.newArrayList();

        if (dto.getTrendField().equals("created_resolved")) {
            queryFields.add("aio_event");
        } else {
            queryFields.add(dto.getTrendField());
        }

        if (dto.isBreakByIssueType()) {
            queryFields.add("issuetype");
        }
        
        queryFields.add("aio_interval");
        
        queryFields.add("aio_total");
        queryFields.add("aio_total_percent");
      

        return queryFields;
    }
    
    /**
     * Clears the request's data fields and adds one Field named after each trend value.
     */
    public static void trendValuesToData(DTO dto) {
        dto.getData().clear();
        for (String trendValue : dto.getTrendValues()) {
            Field f = new Field();
            f.setName(trendValue);
            
            dto.getData().add(f);
        }
    }

}
