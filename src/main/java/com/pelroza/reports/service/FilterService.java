/*
 * Turns per-field filter definitions into SQL condition strings and builds the operator lists
 * offered for each filterable field. Stored filter values are JSON trees of rule groups and rules.
 * buildFilters parses them and fieldFilter walks each tree recursively. Each leaf becomes an
 * SQLFilter rendered by sqlFilterToString, which passes comparison operators on to
 * simpleCondition. The two static operator maps are filled once at class load and only read after
 * that.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.Filter;
import com.pelroza.reports.model.Operator;
import com.pelroza.reports.model.SQLFilter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FilterService {

	/**
	 * Maps front-end operator keys to their query symbols, e.g. "not_equal" to "!=".
	 */
	static Map<String, String> operatorMapFE = Maps.newLinkedHashMap();
	/**
	 * Reverse of operatorMapFE, built in the static block; it is one-to-one because no two symbols
	 * repeat, so "!=" maps back to "not_equal".
	 */
	static Map<String, String> operatorMapJIRA = Maps.newLinkedHashMap();

	static {
		operatorMapFE.put("equal", "=");
		operatorMapFE.put("not_equal", "!=");
		operatorMapFE.put("in", "in");
		operatorMapFE.put("not_in", "not in");
		operatorMapFE.put("less", "<");
		operatorMapFE.put("less_or_equal", "<=");
		operatorMapFE.put("greater", ">");
		operatorMapFE.put("greater_or_equal", ">=");
		operatorMapFE.put("contains", "~");
		operatorMapFE.put("not_contains", "!~");
		operatorMapFE.put("is_empty", "is");
		operatorMapFE.put("is_not_empty", "is not");
		operatorMapFE.put("between", "between");
		operatorMapFE.put("last_n", "in last N days");
		operatorMapFE.put("next_n", "in next N days");

		for (String key : operatorMapFE.keySet()) {
			operatorMapJIRA.put(operatorMapFE.get(key), key);
		}
	}

	/**
	 * Appends one Filter per filterable field that ends up with at least one operator, then sorts
	 * the whole list by Filter's natural order, including entries that were already in it.
	 */
	static void filters(List<Field> fields, List<Filter> filters) {
		for (Field field : fields) {
			if (!field.isFilterable()) {
				continue;
			}

			Filter filter = new Filter();
			filter.setId("filter_" + field.getId());
			filter.setLabel(field.getName());
			switch (field.getType()) {
			case VARCHAR:
				filter.setType("string");
				break;
			case NUMBER:
				filter.setType("double");
				break;
			case TIMESTAMP:
				filter.setType("date");
				break;
			default:
				filter.setType("string");
				break;
			}
			filter.setField(field.getClauseName());
			// Operator symbols with no entry in operatorMapJIRA are dropped; known ones are stored
			// as front-end keys.
			for (JsonNode operatorNode : field.getOperators()) {
				String operator = operatorNode.asText();
				if (operatorMapJIRA.containsKey(operator)) {
					operator = operatorMapJIRA.get(operator);
					// Numeric fields lose in and not_in; date fields also lose equal and
					// not_equal, and get the range operators added below.
					if ((field.isNumber() && isInOperator(operator)) || (field.isDate() && (isInOperator(operator) || isEqualOperator(operator)))) {
						continue;
					}
					filter.getOperators().add(operator);
				}
			}
			if (field.isDate()) {
				filter.getOperators().add("between");
				filter.getOperators().add("last_n");
				filter.getOperators().add("next_n");
			}
			// A missing auto node counts as false.
			filter.setAuto(field.getAuto() == null ? false : field.getAuto().asBoolean());
			filter.setUser(field.isUserType());

			if (filter.getOperators().size() > 0) {
				filters.add(filter);
			}
		}

		Collections.sort(filters);
	}

	public static List<String> nonAggregateFilters(DTO dto, Collection<Field> fields) throws Exception, ParseException, JsonParseException, JsonMappingException, IOException {
		return buildFilters(dto, fields, false);
	}

	public static List<String> aggregateFilters(DTO dto, Collection<Field> fields) throws Exception, ParseException, JsonParseException, JsonMappingException, IOException {
		return buildFilters(dto, fields, true);
	}

	/**
	 * A field is used only when its filter value is non-blank and its aggregate flag matches the
	 * requested mode. In non-aggregate mode it must also be a group-by field or pass notJqlFilter;
	 * in aggregate mode that check always passes. Fields whose JSON renders to a blank string add
	 * nothing.
	 */
	private static List<String> buildFilters(DTO dto, Collection<Field> fields, boolean aggregate) throws Exception, ParseException, JsonParseException, JsonMappingException, IOException {
		List<String> strFilters = Lists.newArrayList();

		for (Field f : fields) {
			if (StringUtils.isNotBlank(f.getFilterValue())) {
				boolean applyFilter = f.isGroupBy() || aggregate || notJqlFilter(dto, f);
				if (applyFilter && ((aggregate && f.isAggregate()) || (!aggregate && !f.isAggregate()))) {
					JsonNode filterNode = JsonUtils.stringToJsonNode(f.getFilterValue());
					String strFilter = fieldFilter(f, filterNode, dto.getTimezone());
					if (StringUtils.isNotBlank(strFilter)) {
						strFilters.add(strFilter);
					}
				}
			}
		}

		return strFilters;
	}

	/**
	 * True for a field named "Epic Name" in any case, a field missing from the schema, or a schema
	 * field that is not filterable.
	 */
	private static boolean notJqlFilter(DTO dto, Field f) {
		Field schemaField = Fielder.findInFields(f.getId(), dto.getSchema());
		return "Epic Name".equalsIgnoreCase(f.getName()) || schemaField == null || !schemaField.isFilterable();
	}

	/**
	 * Returns an empty list unless the report is a timesheet. Otherwise it adds a date-range
	 * condition on the worklog start field and, when users are given, an IN condition on the
	 * worklog author field.
	 */
	public static List<String> buildTimesheetFilters(DTO dto, List<String> users, Collection<Field> fields) throws ParseException, Exception {
		List<String> strFilters = Lists.newArrayList();

		if (dto.isTimesheet()) {
			SQLFilter sqlFilter = new SQLFilter();
			sqlFilter.setField(Fielder.findInFields(SchemaBuilder.derivedFieldId("worklog", "started"), fields));
			sqlFilter.setOperator(Operator.BETWEEN);
			sqlFilter.getValues().add(dto.getStartDate());
			sqlFilter.getValues().add(dto.getEndDate());
			String strFilter = sqlFilterToString(sqlFilter, dto.getTimezone());
			// Adding IS NULL keeps rows that have no worklog when non-worklog rows or time entries
			// are requested.
			if (dto.isIncludeNonWorklog() || dto.isTimeEntry()) {
				strFilter = "(" + strFilter + " OR " + sqlFilter.getField().getColumnName() + " IS NULL)";
			}
			if (StringUtils.isNotBlank(strFilter)) {
				strFilters.add(strFilter);
			}

			if (users.size() > 0) {
				sqlFilter = new SQLFilter();
				sqlFilter.setField(Fielder.findInFields(SchemaBuilder.derivedFieldId("worklog", "author.name"), fields));
				sqlFilter.setOperator(Operator.IN);
				// Users are joined with commas because the IN branch of sqlFilterToString splits
				// its single value on commas.
				sqlFilter.getValues().add(StringUtils.join(users, ","));
				strFilter = sqlFilterToString(sqlFilter, dto.getTimezone());
				if (dto.isIncludeNonWorklog() || dto.isTimeEntry()) {
					strFilter = "(" + strFilter + " OR " + sqlFilter.getField().getColumnName() + " IS NULL )";
				}
				if (StringUtils.isNotBlank(strFilter)) {
					strFilters.add(strFilter);
				}
			}
		}

		return strFilters;
	}

	/**
	 * A node with "rules" is a group: each child is rendered recursively and the non-blank results
	 * are joined with its condition. A node with "id" is a leaf rule. Any other node, or a group
	 * with no usable rules, gives "".
	 */
	private static String fieldFilter(Field field, JsonNode filterNode, String timeZone) throws ParseException {
		if (filterNode.has("rules")) {
			List<String> strFilters = Lists.newArrayList();
			JsonNode rulesNode = filterNode.get("rules");
			for (JsonNode ruleNode : rulesNode) {
				String strFilter = fieldFilter(field, ruleNode, timeZone);
				if (StringUtils.isNotBlank(strFilter)) {
					strFilters.add(strFilter);
				}
			}

			return Joiner.on(" " + sqlCondition(filterNode.get("condition").asText()) + " ").join(strFilters);
		} else if (filterNode.has("id")) {
			SQLFilter filter = new SQLFilter();
			filter.setField(field);
			// The operator is uppercased to match the enum, e.g. "not_equal" becomes NOT_EQUAL; an
			// unknown name makes valueOf throw IllegalArgumentException.
			filter.setOperator(Operator.valueOf(filterNode.get("operator").asText().toUpperCase()));
			if (filterNode.get("value").isArray()) {
				for (JsonNode n : filterNode.get("value")) {
					filter.getValues().add(n.asText());
				}
			} else {
				String val = filterNode.get("value").asText();
				String dblqt = "\"";
				// One pair of surrounding double quotes is stripped, so "\"abc\"" becomes abc.
				if (StringUtils.startsWith(val, dblqt) && StringUtils.endsWith(val, dblqt)) {
					val = StringUtils.removeEnd(StringUtils.removeStart(val, dblqt), dblqt);
				}
				filter.getValues().add(val);
			}

			if (filterNode.has("groupBy")) {
				if (filterNode.get("groupBy").asBoolean()) {
					filter.setGroupBy(true);
				}
			}
			return sqlFilterToString(filter, timeZone);
		}

		return "";
	}

	public static String sqlFilterToString(SQLFilter filter, String timeZone) throws ParseException {
		String strFilter = "";
		Field field = filter.getField();
		String lhs = Fielder.name(field);

		switch (filter.getOperator()) {
		case BETWEEN:
			strFilter = simpleCondition(filter, field, "BETWEEN");
			break;
		case IN:
		case NOT_IN:
			// The first value is split on commas, and each item loses one leading and one trailing
			// double quote, then single quote, before being escaped and wrapped in single quotes.
			// For example, a,"b" with NOT_IN gives lhs NOT IN ('a','b').
			String values = (String) filter.getValues().get(0);
			List<String> quotedValues = Lists.newArrayList();
			String[] valuesArr = values.split(",");
			for (String val : valuesArr) {
				val = StringUtils.removeStart(val, "\"");
				val = StringUtils.removeEnd(val, "\"");
				val = StringUtils.removeStart(val, "'");
				val = StringUtils.removeEnd(val, "'");
				quotedValues.add("'" + Utils.h2Escape(val) + "'");
			}
			// A value made only of commas splits into no items and leaves the filter empty.
			if (quotedValues.size() > 0) {
				strFilter = lhs + " " + StringUtils.replace(filter.getOperator().toString(), "_", " ") + " (" + Joiner.on(",").join(quotedValues) + ") ";
			}
			break;
		case CONTAINS:
			// Both sides are uppercased, so the LIKE match ignores case.
			strFilter = "UPPER(" + lhs + ") " + "LIKE '%" + Utils.h2Escape((String) filter.getValues().get(0)).toUpperCase() + "%' ";
			break;
		case NOT_CONTAINS:
			strFilter = "UPPER(" + lhs + ") NOT " + "LIKE '%" + Utils.h2Escape((String) filter.getValues().get(0)).toUpperCase() + "%' ";
			break;
		case EQUAL:
			strFilter = simpleCondition(filter, field, "=");
			break;
		case NOT_EQUAL:
			strFilter = simpleCondition(filter, field, "!=");
			break;
		case GREATER:
			strFilter = simpleCondition(filter, field, ">");
			break;
		case GREATER_OR_EQUAL:
			strFilter = simpleCondition(filter, field, ">=");
			break;
		case LESS:
			strFilter = simpleCondition(filter, field, "<");
			break;
		case LESS_OR_EQUAL:
			strFilter = simpleCondition(filter, field, "<=");
			break;
		case LAST_N:
			System.out.println(timeZone);
			// With N = 7, the range runs from seven days before today, in the given time zone,
			// through today. Both ends are inclusive and written as yyyy-MM-dd. A non-integer N
			// throws NumberFormatException.
			Date now = DateUtils.removeTime(DateUtils.applyTimezone(new Date(), timeZone));
			Date start = DateUtils.addDays(now, -1 * Integer.parseInt((String) filter.getValues().get(0)));
			strFilter = Fielder.name(field) + " BETWEEN '" + DateUtils.format(start, "yyyy-MM-dd") + "' AND '" + DateUtils.format(now, "yyyy-MM-dd") + "'";
			break;
		case NEXT_N:
			Date today = DateUtils.removeTime(DateUtils.applyTimezone(new Date(), timeZone));
			Date end = DateUtils.addDays(today, Integer.parseInt((String) filter.getValues().get(0)));
			strFilter = Fielder.name(field) + " BETWEEN '" + DateUtils.format(today, "yyyy-MM-dd") + "' AND '" + DateUtils.format(end, "yyyy-MM-dd") + "'";
			break;
		case IS_EMPTY:
			strFilter = lhs + " IS NULL";
			break;
		case IS_NOT_EMPTY:
			strFilter = lhs + " IS NOT NULL";
			break;
		default:
			break;
		}

		return strFilter;
	}

	/**
	 * Numbers go unquoted after validation, dates go as quoted timestamps, and everything else
	 * goes as a quoted, escaped string. Only the first value is used, except that BETWEEN on a
	 * date also reads the second.
	 */
	public static String simpleCondition(SQLFilter filter, Field field, String operator) throws ParseException {
		String strFilter;
		String lhs = Fielder.name(field);
		if (field.isNumber()) {
			strFilter = lhs + " " + operator + " " + numericValue((String) filter.getValues().get(0));
		} else if (field.isDate()) {
			// try the ISO pattern first, fall back to yyyy/MM/dd
			String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
			String rhs = null;
			// Group-by values are used as escaped raw text without date parsing.
			if (filter.isGroupBy()) {
				rhs = Utils.h2Escape((String) filter.getValues().get(0));
			} else {
				try {
					DateUtils.toDate((String) filter.getValues().get(0), pattern);
				} catch (ParseException pex) {
					pattern = "yyyy/MM/dd";
				}
				// The parsed date is written in Timestamp form, e.g. yyyy-mm-dd
				// hh:mm:ss.fffffffff.
				rhs = new Timestamp(DateUtils.toDate((String) filter.getValues().get(0), pattern).getTime()).toString();
			}
			strFilter = lhs + " " + operator + " '" + rhs + "'";
			if ("BETWEEN".equals(operator)) {
				// The second bound is parsed with the pattern chosen for the first. Under group-by
				// that is still the ISO pattern.
				strFilter += " AND '" + new Timestamp(DateUtils.toDate((String) filter.getValues().get(1), pattern).getTime()) + "'";
			}

		} else {
			strFilter = lhs + " " + operator + " '" + Utils.h2Escape((String) filter.getValues().get(0)) + "'";
		}

		return strFilter;
	}

	/**
	 * Accepts only AND or OR, ignoring case and surrounding whitespace; anything else, including
	 * null, throws IllegalArgumentException.
	 */
	private static String sqlCondition(String condition) {
		String upper = StringUtils.trimToEmpty(condition).toUpperCase();
		if (!"AND".equals(upper) && !"OR".equals(upper)) {
			throw new IllegalArgumentException("Unsupported filter condition: " + condition);
		}
		return upper;
	}

	private static String numericValue(String value) {
		String trimmed = StringUtils.trimToEmpty(value);
		// The BigDecimal is built only to reject non-numeric input such as "12a" or an empty
		// string with NumberFormatException; " 3.5 " returns "3.5".
		new BigDecimal(trimmed);
		return trimmed;
	}

	/**
	 * Compares against front-end keys, i.e. values after mapping through operatorMapJIRA.
	 */
	private static boolean isInOperator(String operator) {
		return operator.equalsIgnoreCase("in") || operator.equalsIgnoreCase("not_in");
	}

	private static boolean isEqualOperator(String operator) {
		return operator.equalsIgnoreCase("equal") || operator.equalsIgnoreCase("not_equal");
	}
}
