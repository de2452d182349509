package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class contains all the H2 functions required for AIO reporting.
 */
public class H2Functions {

  /**
   * Extract the custom field value from a sprint field
   * @param sprintFieldId sprint field ID in Jira - used to prefix the values in the map
   * @param fieldId prefixed field ID to return value for
   * @param sprints sprint jira response - may contain multiple sprints
   * @param datamartID Used for caching
   * @return a string containing value for the fieldId provided
   * @throws ParseException
   */
  @H2Function
  public static String SprintFieldValue(String datamartID, String sprintFieldId, String fieldId, String sprints) throws ParseException {
    if (StringUtils.isNotBlank(sprints)) {
      String latestSprint = FindLatestSprint(sprints);
      if (StringUtils.isEmpty(latestSprint)) {
        return null;
      }
      // The text before the first "[" is the cache key within a datamart. The chosen sprint must
      // contain a "[", or this substring throws.
      String sprintHash = latestSprint.substring(0, latestSprint.indexOf("["));
      Map<String, String> sv;
      if (Cache.sprint.containsKey(datamartID) && Cache.sprint.get(datamartID).containsKey(sprintHash)) {
        sv = Cache.sprint.get(datamartID).get(sprintHash);
      } else {
        sv = Maps.newHashMap();
        // Searching from index 1 skips a "[" at position 0. The key=value list is then taken
        // between the next "[" and the last "]".
        String s = latestSprint.substring(latestSprint.indexOf("[", 1));
        s = s.substring(s.indexOf("[") + 1,s.lastIndexOf("]"));
        for (String p : s.split(",")) {
          String[] keyValue = p.split("=");
          // Pairs without exactly one "=" are dropped, so a value that contains "=" or "," is lost
          // or cut short.
          if (keyValue.length == 2) {
            // Keys are stored as sprintFieldId + "_" + key, so the fieldId passed in must carry
            // the same prefix.
            sv.put(sprintFieldId + "_" + keyValue[0], keyValue[1]);
          }
        }
        Map<String, Map<String,String>> sprint = Maps.newHashMap();
        sprint.put(sprintHash, sv);
        // This replaces the datamart's whole entry, so only the most recently parsed sprint is
        // kept per datamart, and a different sprint hash for the same datamart parses again.
        Cache.sprint.put(datamartID, sprint);
      }
      String fieldVal = sv.get(fieldId);
      // The literal "<null>" in the sprint text becomes SQL NULL.
      if ("<null>".equals(fieldVal)) {
        fieldVal = null;
      }
      return fieldVal;
    }
    return null;
  }

  /**
   * Sprints are separated by "~@~". The order of preference is any active sprint, then any future
   * sprint, then the latest parsable start date. When several sprints share a state, the last one
   * wins. The result is empty when none of these match.
   */
  private static String FindLatestSprint(String sprints) {
    boolean hasActiveSprint = false;
    boolean hasFutureSprint = false;
    String activeSprint = "";
    String futureSprint = "";
    String latestSprint = "";
    Date latestStartDate=null;
    String[] sprintsArr = sprints.split("~@~");

    // check if only one record
    if(sprintsArr.length == 1) {
      // A single record is returned without parsing, whatever its state.
      return sprintsArr[0];
    }

    for(String sprint: sprintsArr){
      String sprintData = sprint.substring(sprint.indexOf("[",1));
      sprintData = sprintData.substring(sprintData.indexOf("[") + 1,sprintData.lastIndexOf("]"));
      String[] keyValueArray = sprintData.split(",");
      for(String pair: keyValueArray){
        String[] keyValue = pair.split("=");
        String key=keyValue[0];
        if("state".equalsIgnoreCase(key)){
          // Each "state" pair must contain "=", otherwise indexing [1] throws.
          String state= keyValue[1];

          if("active".equalsIgnoreCase(state)){
            hasActiveSprint=true;
            activeSprint=sprint;
          }

          if("future".equalsIgnoreCase(state)){
            hasFutureSprint=true;
            futureSprint=sprint;
          }
        }

        if("startdate".equalsIgnoreCase(key)){
          String startDate= keyValue[1];
          try {
            Date startDateDt = DateUtils.sdfSprint.get().parse(startDate);
            // Only a strictly later date replaces the current one, so on equal start dates the
            // first sprint is kept.
            if(latestStartDate == null || startDateDt.after(latestStartDate)){
              latestStartDate=startDateDt;
              latestSprint=sprint;
            }
          } catch (ParseException e) {
            //do nothing
          }
        }

      }
    }

    if(hasActiveSprint){
      return activeSprint;
    }
    if(hasFutureSprint){
      return futureSprint;
    }
    return latestSprint;
  }


  /**
   * @param fieldId
   * @param fieldType Additional parameter to allow matching the type
   * @param value
   * @return
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   * @throws ParseException
   */
  @H2Function
  public static String HistoryValue(String fieldId, String fieldType, String value) throws JsonParseException, JsonMappingException, IOException, ParseException {
    // The short form uses no timezone and 8 business hours per day.
    return HistoryValue(fieldId, fieldType, value, null, 8);
  }

  /**
   * Used to fetch values from json entity, including the logic to derive number of hours between two states
   * @param fieldId
   * @param fieldType Additional parameter to allow matching the type
   * @param value
   * @param timezone
   * @param businessHrsPerDay
   * @return string value of the json string
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   * @throws ParseException
   */
  @H2Function
  public static String HistoryValue(String fieldId, String fieldType, String value, String timezone, double businessHrsPerDay) throws JsonParseException, JsonMappingException, IOException, ParseException {
    if (value == null) {
      return null;
    }
    JsonNode historyNode = JsonUtils.stringToJsonNode(value);
    String fieldTypeValue = historyNode.get("field").asText();
    // A blank fieldType matches any history entry. Otherwise the "field" value must match,
    // ignoring case.
    if ((StringUtils.isBlank(fieldType) || fieldType.equalsIgnoreCase(fieldTypeValue))) {
      if (fieldId.startsWith("time_")) {
        Date startDate = DateUtils.applyTimezone(historyNode.get("start").asText(),timezone);
        // An entry without "end" is still open, so it is measured up to now.
        Date endDate = DateUtils.applyTimezone(new Date(),timezone);
        if (historyNode.has("end")) {
          endDate = DateUtils.applyTimezone(historyNode.get("end").asText(),timezone);
        }
        // A fieldId that starts with "time_" but is not one of these four falls through and
        // returns null.
        if (fieldId.equals("time_hrs")) {
          return "" + DateUtils.hoursBetween(endDate, startDate);
        } else if (fieldId.equals("time_hrs_business")) {
          // For example, 2.5 business days at 8 hours per day gives 20.0.
          return "" + (DateUtils.businessDaysBetween(endDate, startDate) * businessHrsPerDay);
        } else if (fieldId.equals("time_days")){
          return "" + DateUtils.daysBetween(endDate, startDate);
        } else if (fieldId.equals("time_days_business")){
          return "" + DateUtils.businessDaysBetween(endDate, startDate);
        }
      } else if (historyNode.has(fieldId)) {
        if (JsonUtils.isJsonNull(historyNode.get(fieldId))) {
          return null;
        } else {
          return historyNode.get(fieldId).asText();
        }
      }
    }
    return null;
  }

  /**
   * Custom field has a prefix, because of which additional logic needs to be written to fetch values from the JSON structure
   * @param parentId
   * @param fieldId
   * @param value
   * @return
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   */
  @H2Function
  public static String DeepValue(String parentId, String fieldId, String value) throws JsonParseException, JsonMappingException, IOException {
    if (value == null) {
      return null;
    }
    // fieldId must start with parentId plus one separator character. For example, "assignee" and
    // "assignee.displayName" give the path "displayName".
    String path = fieldId.substring(parentId.length()+1);

    return pathValue(JsonUtils.stringToJsonNode(value), path);
  }

  /**
   * Specialized function to generate the date in h2 readable format
   * @param datetime
   * @param pattern
   * @return
   * @throws Exception
   */
  @H2Function
  public static String AIO_FORMATDATETIME(Timestamp datetime, String pattern) throws Exception {
    // A trailing " [...]" suffix is removed before formatting. For example, "yyyy-MM [Month]"
    // becomes "yyyy-MM". A null pattern skips this step.
    if (pattern != null && pattern.indexOf(" [") > -1 && pattern.endsWith("]")) {
      pattern = pattern.substring(0, pattern.indexOf(" ["));
    }
    if (datetime == null) {
      return null;
    } else if (StringUtils.isNotBlank(pattern) && !"null".equals(pattern)) {
      // "Quarter" is not a date pattern. It is matched case-insensitively and handled separately.
      if ("Quarter".equalsIgnoreCase(pattern)) {
        return DateUtils.getQuarterForDate(datetime);
      }
      DateFormat sdf = DateUtils.formatterForPattern(pattern);
      return sdf.format(datetime);
    } else {
      return datetime.toString();
    }
  }

  /**
   * Function to return date given
   * @param strDate
   * @param pattern
   * @return
   * @throws Exception
   */
  @H2Function
  public static Date AIO_TODATE(String strDate, String pattern) throws Exception {
    // "-" is the placeholder for an empty cell and maps to NULL.
    if ("-".equals(strDate) || StringUtils.isBlank(strDate)) return null;
    return DateUtils.toDate(strDate, pattern);
  }

  /**
   * Function to unlink the url provided
   * @param href
   * @return
   * @throws Exception
   */
  @H2Function
  public static String AIO_UNLINK(String href) throws Exception {
    return Utils.getValueFromLink(href)[0];
  }

  /**
   * Given date time and timezone, return date time after applying the timezone.
   * When timezone is blank, defaultTimezone is used instead.
   *
   * @param strDate
   * @param timezone
   * @param defaultTimezone
   * @return
   * @throws Exception
   */
  @H2Function
  public static Date AIO_APPLY_TIMEZONE(String strDate, String timezone, String defaultTimezone) throws Exception {
    if (StringUtils.isBlank(timezone)) {
      timezone = defaultTimezone;
    }
    return DateUtils.applyTimezone(strDate, timezone);
  }


  private static String pathValue(JsonNode node, String path) {
    if (JsonUtils.notJsonNull(node)) {
      //This logic is in case entity (node) is an array - merges values
      if (node.isArray()) {
        List<String> out = Lists.newArrayList();
        for (JsonNode n : node) {
          String pathValue = pathValue(n, path);
          if (pathValue != null) {
            out.add(pathValue);
          }
        }
        // Null results are dropped, so an empty array, or one with no matches, yields "" rather
        // than null.
        return Joiner.on("; ").join(out);
      } else {
        //Multiple paths separated by || - values of each path are merged
        String[] pathComponents = path.split("\\|\\|");
        if (pathComponents.length > 1) {
          List<String> out = Lists.newArrayList();
          for (String pathComponent : pathComponents) {
            String pathValue = pathValue(node, pathComponent);
            if (pathValue != null) {
              out.add(pathValue);
            }
          }
          return Joiner.on("; ").join(out);
        } else {
          //If path is an object, then navigate deeper
          String[] pathElements = path.split("\\.");
          if (pathElements.length > 1) {
            // The path descends one level per call. An array met along the way fans out through
            // the branch above.
            return pathValue(node.get(pathElements[0]), path.substring(path.indexOf(".")+1));
          } else {
            return JsonUtils.text(node, path);
          }
        }
      }
    } else {
      return null;
    }
  }

  /**
   * Function to create separate columns for Story Points - Remaining and Completed
   * @param datamartID
   * @param storyPointsType
   * @param storyPoints
   * @param resolutionDate
   * @return
   * @throws ParseException
   */
  @H2Function
  public static Double StoryPointsValue(String datamartID, String storyPointsType, Double storyPoints, String resolutionDate) throws ParseException {
    if (storyPoints != null) {
      // Completed points count only once an issue is resolved, and remaining points only while it
      // is unresolved. Other types, and null points, give NULL. Type names must match exactly.
      if ("completed".equals(storyPointsType) || "sp_percent_complete".equals(storyPointsType)) {
        if (StringUtils.isBlank(resolutionDate)) {
          return 0.0;
        } else {
          return storyPoints;
        }
      } else if ("remaining".equals(storyPointsType)) {
        if (StringUtils.isBlank(resolutionDate)) {
          return storyPoints;
        } else {
          return 0.0;
        }
      }
    }
    return null;
  }


  /**
   * Function to calculate number of elapsed days for the date provided
   * @param created
   * @return
   * @throws ParseException
   */
  @H2Function
  public static Double AGE(String created) throws ParseException {
    return DateUtils.daysBetween(new Date(), DateUtils.sdfJiraLongDate.get().parse(created));
  }

  /**
   *
   * Function to calculate number of elapsed business days for the date provided
   * @param created
   * @return
   * @throws ParseException
   */
  @H2Function
  public static Double BUSINESS_AGE(String created) throws ParseException {
    return DateUtils.businessDaysBetween(new Date(), DateUtils.sdfJiraLongDate.get().parse(created));
  }

  /**
   *
   * Function to calculate number of elapsed days for updated date since now
   * @param updated
   * @return
   * @throws ParseException
   */
  @H2Function
  public static Double UPDATE_AGE(String updated) throws ParseException {
    return DateUtils.daysBetween(new Date(), DateUtils.sdfJiraLongDate.get().parse(updated));
  }

  /**
   *
   * Function to calculate number of elapsed business days for the updated date given
   * @param updated
   * @return
   * @throws ParseException
   */
  @H2Function
  public static Double BUSINESS_UPDATE_AGE(String updated) throws ParseException {
    return DateUtils.businessDaysBetween(new Date(), DateUtils.sdfJiraLongDate.get().parse(updated));
  }

  /**
   *
   * Function to get number of days between creation and resolution of the issue
   * @param resolutiondate
   * @param created
   * @return
   * @throws ParseException
   */
  @H2Function
  public static Double RESOLUTIONTIME(String resolutiondate, String created) throws ParseException {
    // An unresolved issue has no resolution time, so NULL is returned rather than an age.
    if (StringUtils.isBlank(resolutiondate)) {
      return null;
    }
    return DateUtils.daysBetween(DateUtils.sdfJiraLongDate.get().parse(resolutiondate), DateUtils.sdfJiraLongDate.get().parse(created));
  }

  /**
   *
   * Function to get number of business days between creation and resolution of the issue
   * @param resolutiondate
   * @param created
   * @return
   * @throws ParseException
   */
  @H2Function
  public static Double BUSINESS_RESOLUTIONTIME(String resolutiondate, String created) throws ParseException {
    if (StringUtils.isBlank(resolutiondate)) {
      return null;
    }
    return DateUtils.businessDaysBetween(DateUtils.sdfJiraLongDate.get().parse(resolutiondate), DateUtils.sdfJiraLongDate.get().parse(created));
  }

  /**
   * Function to calculate the variance between the original estimate and the remaining estimate plus time spent
   * @param timeoriginalestimate
   * @param timeestimate
   * @param timespent
   * @return
   * @throws ParseException
   */
  @H2Function
  public static Long AIO_VARIANCE(Long timeoriginalestimate, Long timeestimate, Long timespent) throws ParseException {
    // Missing estimates count as 0.
    if (timeoriginalestimate == null) {
      timeoriginalestimate = 0l;
    }
    if (timeestimate == null) {
      timeestimate = 0l;
    }
    if (timespent == null) {
      timespent = 0l;
    }
    // The result equals spent + remaining - original. For example, original 10, remaining 4 and
    // spent 8 give 2, meaning 2 over the estimate. A negative value means under the estimate.
    return - (timeoriginalestimate - timeestimate - timespent);
  }

  /**
   * Function generate a href link with url and value
   * @param url
   * @param value
   * @param baseUrl
   * @return
   * @throws ParseException
   */
  @H2Function
  public static String AIO_LINK(String url, String value, String baseUrl) throws ParseException {
    return AIO_LINK(url, value, baseUrl, false);
  }

  /**
   * H2 function to be used to generate a link. This is a static link which will be sent out as a HTML to be rendered directly.
   * @param url
   * @param value
   * @param baseUrl
   * @param array
   * @return
   * @throws ParseException
   */
  @H2Function
  public static String AIO_LINK(String url, String value, String baseUrl, boolean array) throws ParseException {
    // A blank value renders as "-" with no link.
    if (StringUtils.isBlank(value)) {
      return "-";
    } else {
      String link = value;
      if (array) {
        // In array mode the link is a comma-separated list inside parentheses. Semicolons and new
        // lines become commas in the link, while new lines in the shown value become "; ".
        if (StringUtils.indexOf(link, ";") > -1) {
          link = StringUtils.replace(link, ";", ",");
        }
        //convert new lines to , in link and to ; in value
        if (StringUtils.indexOf(link, "\n") > -1) {
          link = StringUtils.replace(link, "\n", ",");
          value = StringUtils.replace(value, "\n", "; ");
        }
        return "<a href=\"" + baseUrl + url + "(" + StringEscapeUtils.escapeHtml4(link) + ")\" target=\"_blank\">" + StringEscapeUtils.escapeHtml4(value) + "</a>";
      } else {
        // A single value that contains a space is wrapped in single quotes in the link.
        if (StringUtils.indexOf(link, " ") > -1) {
          link = "'" + link + "'";
        }
        return "<a href=\"" + baseUrl + url + StringEscapeUtils.escapeHtml4(link) + "\" target=\"_blank\">" + StringEscapeUtils.escapeHtml4(value) + "</a>";
      }
    }
  }

  /**
   * Function to fetch the keys and values from the parent field.
   * @param parent
   * @param fieldName
   * @return
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   */
  @H2Function
  public static String ParentValue(String parent, String fieldName) throws JsonParseException, JsonMappingException, IOException {
    if (StringUtils.isNotBlank(parent)) {
      JsonNode parentNode = JsonUtils.stringToJsonNode(parent);
      // "key" is read from the top level. Every other field is read under "fields", using the
      // object's "name" when it has one.
      if ("key".equals(fieldName)) {
        return parentNode.get("key").asText();
      } else {
        parentNode = parentNode.get("fields");
        if (parentNode.has(fieldName)) {
          if (parentNode.get(fieldName).has("name")) {
            return parentNode.get(fieldName).get("name").asText();
          } else {
            return parentNode.get(fieldName).asText();
          }
        }
      }
    }
    return null;
  }

  /**
   *
   * Function to replace values with priority
   * @param priority
   * @param pMap
   * @return
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   */
  @H2Function
  public static Integer AIO_PRIORITY(String priority, String pMap) throws JsonParseException, JsonMappingException, IOException {
    if (StringUtils.isNotBlank(priority)) {
      // pMap is a JSON object mapping priority names to numbers. It is parsed on every call. A
      // priority that is not in the map gives NULL.
      Map<String, Integer> typeMap = JsonUtils.stringToType(pMap, new TypeReference<Map<String, Integer>>() {
      });
      return typeMap.get(priority);
    } else {
      return null;
    }
  }

  /**
   *
   * Function to replace 0 with 1. This will help avoid divide by zero errors
   * @param value
   * @return
   */
  @H2Function
  public static double AIO_NONZERO(double value){
    // Only an exact 0 is replaced. Tiny non-zero values pass through unchanged.
    if (value == 0) {
      return 1;
    } else {
      return value;
    }
  }

  /**
   * Function to get the number of parts the character splits a string into (occurrences plus one)
   * @param value
   * @param character
   * @return
   */
  @H2Function
  public static int AIO_NUM_CHARACTER(String value, String character) {
    // Blank and "-" count as no parts. Otherwise, for example, "a;b;c" with ";" gives 3.
    if (StringUtils.isBlank(value) || StringUtils.equals(value, "-")) {
      return 0;
    } else {
      return StringUtils.countMatches(value, character) + 1;
    }
  }

  /**
   *
   * Function to bucket a numeric value based on buckets description
   * @param value
   * @param buckets
   * @return
   * @throws Exception
   */
  @H2Function
  public static String AIO_BUCKET(String value, String buckets) throws Exception {
    JsonNode bucketsNode = JsonUtils.stringToJsonNode(buckets);
    // value must be numeric, or this throws NumberFormatException.
    double bucketValue = Double.parseDouble(value);
    String label="No range (" + value + ")";
    for(JsonNode range: bucketsNode) {
      // Ranges are start-inclusive and end-exclusive. For example, with [0,5) and [5,10), 5 falls
      // in the second range. When ranges overlap, the last match wins.
      if(bucketValue >= range.get("start").asDouble() && bucketValue < range.get("end").asDouble()) {
        label= range.get("label").asText();
      }
    }
    return label;
  }


  /**
   * Function to get SLA remaining time.
   */
  @H2Function
  public static String SLA_VALUE(String value, String pattern) throws Exception {
    JsonNode node = JsonUtils.stringToJsonNode(value);
    if (node == null || node.isNull()) {
      return null;
    }
    JsonNode valNode = slaValueNode(node);
    if (valNode == null || valNode.isNull()) {
      return null;
    }
    // pattern selects the sub-field of remainingTime to return.
    return valNode.get("remainingTime").get(pattern).asText();
  }

  /**
   * Function to get SLA target
   * @param value
   * @param pattern
   * @return
   * @throws Exception
   */
  @H2Function
  public static String SLA_TARGET(String value, String pattern) throws Exception {
    JsonNode node = JsonUtils.stringToJsonNode(value);
    if (node == null || node.isNull()) {
      return null;
    }
    JsonNode valNode = slaValueNode(node);
    if (valNode == null || valNode.isNull()) {
      return null;
    }
    // pattern selects the sub-field of goalDuration to return.
    return valNode.get("goalDuration").get(pattern).asText();
  }

  private static JsonNode slaValueNode(JsonNode node) {
    JsonNode valNode = null;
    // An ongoing cycle takes precedence. If it exists without remainingTime, the completed cycles
    // are not consulted and the result is null.
    if (node.has("ongoingCycle")) {
      if (node.get("ongoingCycle").has("remainingTime")) {
        valNode = node.get("ongoingCycle");
      }
    } else if (node.has("completedCycles")) {
      // An empty completedCycles array leaves valNode null.
      JsonNode cycles = node.get("completedCycles");
      // the last completed cycle is used
      for (JsonNode n : cycles) {
        valNode = n;
      }
    }
    return valNode;
  }
}
