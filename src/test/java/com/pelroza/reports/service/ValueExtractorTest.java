/*
 * Calls ValueExtractor.value on hand-built issue JSON with UTC as the zone. Comments listed out of
 * order must come out sorted by creation time across a year boundary. An array-typed field must
 * yield its name whether the issue holds a bare object or one nested under the field id.
 */
package com.pelroza.reports.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.Field;

import org.junit.Test;

public class ValueExtractorTest {

	@Test
	public void commentsComeOutInTimeOrderAcrossMonthsAndYears() throws Exception {
		// Listed as April, December, January; in time order they run December, January, April.
		String issue = "{\"comment\":{\"comments\":["
				+ comment("April", "2026-04-02T10:00:00.000+0000") + ","
				+ comment("December", "2025-12-20T10:00:00.000+0000") + ","
				+ comment("January", "2026-01-15T10:00:00.000+0000") + "]}}";
		Field field = new Field();
		field.setId("comment");
		String out = ValueExtractor.value(field, JsonUtils.stringToJsonNode(issue), "UTC");
		int dec = out.indexOf("December"), jan = out.indexOf("January"), apr = out.indexOf("April");
		assertTrue(out, dec >= 0 && dec < jan && jan < apr);
	}

	@Test
	public void arrayFieldHeldInAnObjectGivesTheFieldsValue() throws Exception {
		Field field = new Field();
		field.setId("components");
		field.setJiraType("array");
		// The two shapes of the components value, each expected to give "Core"; the value itself
		// is the failure message.
		for (String value : new String[] { "{\"name\":\"Core\"}", "{\"components\":{\"name\":\"Core\"}}" }) {
			assertEquals(value, "Core", ValueExtractor.value(field, JsonUtils.stringToJsonNode("{\"key\":\"AL-1\",\"components\":" + value + "}"), "UTC"));
		}
	}

	static String comment(String body, String created) {
		return "{\"author\":{\"displayName\":\"Ann\"},\"created\":\"" + created + "\",\"body\":\"" + body + "\"}";
	}
}
