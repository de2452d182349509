/*
 * All parsing and serializing goes through one static ObjectMapper. The static block configures it
 * before first use to skip unknown JSON properties and to serialize objects that expose no
 * properties. text and the null checks treat a Java null and a JSON null node alike. stringToType
 * and stringToJsonNode return null for blank input instead of failing.
 */
package com.pelroza.reports.helper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class JsonUtils {

	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
	}

	/**
	 * Returns null when the node is missing or JSON null, the attribute is blank, or the key is
	 * absent; a key that is present but holds JSON null yields the text "null".
	 */
	public static String text(JsonNode json,String attribute) {
		if(json != null && !json.isNull() && !StringUtils.isBlank(attribute) && json.has(attribute)) {
			return json.get(attribute).asText();
		}
		return null;
	}

	public static <T> T stringToType(String content,TypeReference<T> valueTypeRef) throws IOException, JsonParseException, JsonMappingException {
		if(StringUtils.isNotBlank(content)) {
			return mapper.readValue(content, valueTypeRef);
		}
		return null;
	}

	public static String objectToJsonString(Object obj) throws JsonProcessingException {
		return mapper.writeValueAsString(obj);
	}

	public static <T> T jsonNodeToPojo(JsonNode node, Class<T> clazz) throws JsonProcessingException {
		return mapper.treeToValue(node, clazz);
	}

	public static JsonNode stringToJsonNode(String value) throws JsonParseException, JsonMappingException, IOException {
		return stringToType(value, new TypeReference<JsonNode>(){});
	}

	public static boolean notJsonNull(JsonNode node) {
		return !isJsonNull(node);
	}

	public static boolean isJsonNull(JsonNode node) {
		return node == null || node.isNull();
	}

	public static boolean isNotJsonNull(JsonNode node) {
		return !isJsonNull(node);
	}
}
