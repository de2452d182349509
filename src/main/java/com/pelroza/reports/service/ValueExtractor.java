/*
 * Turns fields of an issue JSON node into display text or lists of JSON strings. value dispatches
 * on the node's shape: scalars give their text, objects and array elements go through
 * getObjectValue, whose key order picks the property that stands for an object, and the comment
 * field goes to commentValue. worklogs and history instead return each element serialized as JSON.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pelroza.reports.helper.Constants;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.Field;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ValueExtractor {

    /**
     * Returns null when JsonUtils.isNotJsonNull rejects the node, and throws when a node passes
     * that check but is neither a scalar, an object nor an array.
     */
    public static String value(Field field, JsonNode issue, String timezone) throws Exception {
        String fieldName = field.getId();
        if (field.getId().equals(Constants.COMMENT_FIELD_ID)) {
            return commentValue(issue, timezone);
        }
        JsonNode valueNode = issue.get(fieldName);
        if (JsonUtils.isNotJsonNull(valueNode)) {
            if (valueNode.isValueNode()) {
                return valueNode.asText();
            }
            if (valueNode.isContainerNode()) {
                if (valueNode.isObject()) {
                    // Objects of fields that Fielder.isArray marks as arrays are read as wrappers
                    // around a list.
                    if (Fielder.isArray(field)) {
                        return getArrayValue(fieldName, valueNode, field);
                    }
                    return getObjectValue(valueNode, fieldName);
                } else if (valueNode.isArray()) {
                    return getArrayValues(valueNode, fieldName, field);
                }
            }
            throw new Exception("Unable to determine value: [" + fieldName + "][" + issue + "]");
        }
        

        return null;

    }

    /**
     * The first present key wins, in the order displayName, value, name, key, body, then a key
     * named like the field; {"value":"Hardware","child":{"value":"Disk"}} gives "Hardware - Disk".
     */
    private static String getObjectValue(JsonNode valueNode, String fieldName) throws Exception {

        if (valueNode.has("displayName")) {
            return valueNode.get("displayName").asText();
        } else if (valueNode.has("value")) {
            String out = valueNode.get("value").asText();
            
                if (valueNode.has("child")) {
                    String child = valueNode.get("child").get("value").asText();
                    out = out + " - " + child;
                }

            return out;
        } else if (valueNode.has("name")) {
            return valueNode.get("name").asText();
        } else if (valueNode.has("key")) {
            return valueNode.get("key").asText();
        } else if (valueNode.has("body")) {
            return valueNode.get("body").asText();
        } else if (valueNode.has(fieldName)) {
            return valueNode.get(fieldName).asText();
        }

        // With none of those keys, the node's own text is used, or its JSON form if asText throws.
        try {
            return valueNode.asText();
        } catch (Exception e) {
            return valueNode.toString();

        }

    }

    /**
     * Looks for the list under the field id plus s, then under the plain id, so field version
     * reads {"versions":[...]}. Without either key the wrapper is read as one object, and a scalar
     * child gives null.
     */
    private static String getArrayValue(String fieldName, JsonNode valueNode, Field field) throws Exception {
        JsonNode childNode = null;
        if (valueNode.has(fieldName + "s")) {
            childNode = valueNode.get(fieldName + "s");
        } else if (valueNode.has(fieldName)) {
            childNode = valueNode.get(fieldName);
        }

        if (childNode == null) {
            return getObjectValue(valueNode, fieldName);
        }
        if (childNode.isNull()) {
            return null;
        } else if (childNode.isObject()) {
            return getObjectValue(childNode, fieldName);
        } else if (childNode.isArray()) {
            return getArrayValues(childNode, fieldName, field);
        }
        return null;
    }

    /**
     * Elements are joined by newlines and Sprint fields by ~@~; an empty array gives null, not an
     * empty string.
     */
    private static String getArrayValues(JsonNode valueNode, String fieldName, Field field) throws Exception {
        List<String> arr = new ArrayList<>();
        Iterator<JsonNode> nodes = valueNode.elements();
        while (nodes.hasNext()) {
            arr.add(getObjectValue(nodes.next(), fieldName));
        }

        if (arr.size() > 0) {
            if ("Sprint".equalsIgnoreCase(field.getName())) {
                return Joiner.on("~@~").join(arr);
            }

            return Joiner.on("\n").join(arr);
        }
        return null;
    }

    /**
     * The field and its worklogs property are read without null checks, so both must be present.
     */
    public static List<String> worklogs(Field field, JsonNode issue, boolean hasWlAioTeam, Map<String, String> userToTeamMapping, boolean timeEntry) {
        String fieldName = field.getId();
        JsonNode valueNode = issue.get(fieldName);
        JsonNode workLogsNode = valueNode.get("worklogs");
        List<String> workLogs = Lists.newArrayList();
        for (JsonNode worklog : workLogsNode) {
            if (hasWlAioTeam) {
                String teamName = "";
                if (worklog.has("author") && worklog.get("author").has("name")) {
                    String authorKey = worklog.get("author").get("name").asText();
                    teamName = userToTeamMapping.get(authorKey);
                }

                // An author with no name or no team mapping gets "-"; the team is written into the
                // caller's worklog node itself, not a copy.
                teamName = (StringUtils.isBlank(teamName)) ? "-" : teamName;
                ((ObjectNode) worklog).put("wlAioTeam", teamName);
            }
            workLogs.add(worklog.toString());
        }
        // timeEntry appends one empty JSON object after the real entries.
        if (timeEntry) {
            workLogs.add("{}");
        }
        return workLogs;
    }

    public static List<String> history(Field field, JsonNode issue) {
        String fieldName = field.getId();
        JsonNode historyNode = issue.get(fieldName);
        List<String> history = Lists.newArrayList();
        for (JsonNode h : historyNode) {
            history.add(h.toString());

        }

        return history;
    }

    /**
     * Returns an empty string when the comment or comments property is absent; each comment's
     * created time is shifted into the given timezone before formatting.
     */
    private static String commentValue(JsonNode node, String timezone) throws ParseException {
        StringBuffer out = new StringBuffer();
        JsonNode comment = node.get("comment");
        if (comment != null) {
            JsonNode comments = comment.get("comments");
            if (comments != null) {

                List<Comment> sortedComments = Lists.newArrayList();

                for (JsonNode commentNode : comments) {
                    String author = commentNode.get("author").get("displayName").asText();
                    String created = DateUtils.format(DateUtils.applyTimezone(commentNode.get("created").asText(), timezone), "MMM-dd-yyyy HH:mm:ss");
                    String body = commentNode.get("body").asText();

                    Comment c = new Comment();
                    c.setAuthor(author);
                    c.setCreated(created);
                    c.setBody(body);

                    sortedComments.add(c);

                }

                // Sorting uses Comment's natural order, over the already formatted fields.
                Collections.sort(sortedComments);

                for (Comment c : sortedComments) {
                    // The author is padded to 40 characters and the date to 25, followed by a
                    // 70-dash rule, the body and a blank line; rightPad never truncates, so a long
                    // author name pushes the date right.
                    out.append(StringUtils.rightPad(c.getAuthor(), 40, " ") + StringUtils.rightPad(c.getCreated(), 25, " ") + "\n" + StringUtils.rightPad("-", 70, "-") + "\n" + c.getBody() + "\n\n");
                }

            }
        }

        return out.toString();
    }

}
