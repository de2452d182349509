/*
 * Static helpers: environment lookups where a blank value counts as unset, two-decimal rounding,
 * quote escaping for H2 string literals, splitting an anchor tag into text and href, export file
 * naming, and a grid check on DTO report types.
 */
package com.pelroza.reports.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelroza.reports.model.DTO;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Utils {

	public static String getEnvironment() {
		try {
			return getEnvProperty("JIRA_REPORTS_ENV");
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	public static String getEnvProperty(String propertyName) throws Exception {
		String propertyValue = System.getenv().get(propertyName);
		if(StringUtils.isBlank(propertyValue))
			throw new Exception("Unknown environment (Set "+propertyName+" variable): " + propertyValue);
		return propertyValue;
	}

	public static Double round(double diff) {
		// Casting the long from Math.round before dividing keeps the division in floating point:
		// 1.2367 becomes 123.67, rounds to 124, then gives 1.24.
		return (double) Math.round(diff * 100) / 100;
	}

	public static void addAll(List<JsonNode> results, Iterator<JsonNode> elements) {
		while(elements.hasNext()) {
			results.add(elements.next());
		}
	}

	public static String h2Escape(String str) {
		if(StringUtils.isBlank(str))
			return str;
		return StringUtils.replace(str, "'", "''");
	}

	public static String[] getValueFromLink(String val) {
		String[] out = new String[2];
		int startIdx = val.indexOf("\"");
		int endIdx = val.indexOf("\" target=\"");
		if(startIdx > -1 && endIdx > -1) {
			// For pre<a href="u" target="_b">text</a> the link is u and the value is "pre" plus
			// "text", the text between the first ">" and the next "<"; val must be non-null.
			String link = val.substring(startIdx+1, endIdx);
			String value = StringUtils.substringBetween(val, ">", "<");
			String prefix = StringUtils.substring(val,0,val.indexOf("<"));
			value = prefix + value ;
			out[0] = value;
			out[1] = link;
		}
		else {
			out[0] = val;
			out[1] = val;
		}
		return out;
	}

	public static int lastIndexOfUCL(String str) {
		int i = str.length()-1;
		while(i >= 0) {
			if(Character.isUpperCase(str.charAt(i))) {
				return i;
			}
			i--;
		}
		return -1;
	}

	public static String generateExportFileName(String name, String format) {
		String fileName = "AIO Report";
		if(StringUtils.isNotBlank(name)) {
			fileName = name;
		}
		// Every character outside A-Z, a-z and 0-9 becomes an underscore, e.g. "Sprint 5: Q&A"
		// with "pdf" gives "Sprint_5__Q_A.pdf"; a blank name gives "AIO_Report.pdf".
		fileName = fileName.replaceAll("[^A-Za-z0-9]", "_");
		return fileName+"."+format;
	}

	public static String consumerKeyEnvVariableName(String addOnKey) {
		String addOnSuffix = "_"+StringUtils.replace(addOnKey, ".", "_");
		return "CONSUMER_KEY"+addOnSuffix;
	}

	public static boolean hasEnvProperty(String prop) {
		try {
			Utils.getEnvProperty(prop);
			return true;
		}
		catch(Exception ex) {
			return false;
		}
	}
	
	public static String indexedStyle(String style,int i) {
		return style+"-"+i;
	}

	public static boolean isGrid(DTO dto) {
		// && binds tighter than ||, so the "table" output format only matters for trend reports;
		// list, matrix and timesheet reports are grids regardless.
		return (dto.isList() || dto.isCrosstab() || dto.isTimesheet() || dto.isTrend() && "table".equals(dto.getTrendOutputFormat()));
	}
}
