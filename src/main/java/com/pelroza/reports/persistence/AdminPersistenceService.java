package com.pelroza.reports.persistence;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.JsonUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a mediator between the add-on admin configuration (group permissions and preferences) stored in Active Objects and the
 * presentation layer.
 * 
 */
public class AdminPersistenceService {

	private final PersistenceService persistenceService;
	private final Map<String, Map<String, String>> defaultPreferences = Maps.newTreeMap();

	public AdminPersistenceService() throws Exception {
		persistenceService = PersistenceService.getInstance();
		Map<String, String> m = Maps.newHashMap();
		m.put("type", "number");
		m.put("label", "Business hours in a day");
		m.put("value", "8");
		defaultPreferences.put("businessHoursPerDay", m);
		if (PersistenceService.isServer()) {
			m = Maps.newHashMap();
			m.put("type", "checkbox");
			m.put("label", "Restrict published reports access to Active JIRA Users only");
			m.put("value", "false");
			defaultPreferences.put("publishedReportAccess", m);
		}
	}

	/**
	 * Persist JIRA group permissions for use of the add-on.
	 * 
	 * @param loggedInUser
	 * @param postData
	 * @throws SQLException
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public void saveAddOnPermissions(AioUser loggedInUser, String postData) throws SQLException, JsonParseException, JsonMappingException, IOException {
		AioPermissions permissions = getAddOnPermissions(loggedInUser);
		if (permissions == null) {
			permissions = persistenceService.create(AioPermissions.class);
		}
		JsonNode pNode = JsonUtils.stringToJsonNode(postData);
		permissions.setCreateGroups(JsonUtils.objectToJsonString(pNode.get("aio_access_create")));
		permissions.setTimeGroups(JsonUtils.objectToJsonString(pNode.get("aio_access_other_time")));
		permissions = persistenceService.save(permissions);
		AioTenant tenant = loggedInUser.getTenant();
		if (tenant != null) {
			tenant.setPermissions(permissions);
			persistenceService.save(tenant);
		}
	}

	/**
	 * Return JIRA permissions JSON for each group (e.g. who is allowed to create reports).
	 * 
	 * @param loggedInUser
	 * @return
	 * @throws SQLException
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public Map<String, JsonNode> fetchAddOnPermissions(AioUser loggedInUser) throws SQLException, JsonParseException, JsonMappingException, IOException {
		AioPermissions permissions = getAddOnPermissions(loggedInUser);
		Map<String, JsonNode> pNode = Maps.newHashMap();
		if (permissions != null) {
			if (permissions.getCreateGroups() != null) {
				pNode.put("aio_access_create", JsonUtils.stringToJsonNode(permissions.getCreateGroups()));
			}
			if (permissions.getTimeGroups() != null) {
				pNode.put("aio_access_other_time", JsonUtils.stringToJsonNode(permissions.getTimeGroups()));
			}
		}
		return pNode;
	}

	/**
	 * Returns the tenant's permissions, or the first stored permissions when the user has no tenant.
	 */
	public AioPermissions getAddOnPermissions(AioUser loggedInUser) throws SQLException {
		if (loggedInUser == null) {
			return null;
		}
		AioPermissions permissions = null;
		AioTenant tenant = loggedInUser.getTenant();
		if (tenant == null) {
			AioPermissions[] permissionsArr = persistenceService.find(AioPermissions.class);
			if (permissionsArr.length > 0) {
				permissions = permissionsArr[0];
			}
		} else {
			permissions = tenant.getPermissions();
		}
		return permissions;
	}

	/**
	 * Returns the stored preferences, completed with any default preference that is missing.
	 */
	public Map<String, Map<String, String>> getAddOnPreferences(AioUser loggedInUser) throws SQLException, IOException {
		AioPermissions permissions = getAddOnPermissions(loggedInUser);
		// Without a permissions record the defaults are copied, as for a blank record.
		String preferences = permissions == null ? null : permissions.getPreferences();
		if (StringUtils.isBlank(preferences)) {
			preferences = JsonUtils.objectToJsonString(defaultPreferences);
		} else {
			Map<String, Map<String, String>> addOnPreferences = JsonUtils.stringToType(preferences, new TypeReference<Map<String, Map<String, String>>>() {
			});
			for (final String defaultPreferenceKey : defaultPreferences.keySet()) {
				if (!addOnPreferences.containsKey(defaultPreferenceKey)) {
					addOnPreferences.put(defaultPreferenceKey, defaultPreferences.get(defaultPreferenceKey));
				}
			}
			preferences = JsonUtils.objectToJsonString(addOnPreferences);
		}
		return JsonUtils.stringToType(preferences, new TypeReference<Map<String, Map<String, String>>>() {
		});
	}

	/**
	 * Persists preferences for this add-on.
	 * 
	 * @param loggedInUser
	 * @param postData
	 * @throws SQLException
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public void saveAddOnPreferences(AioUser loggedInUser, String postData) throws SQLException, JsonParseException, JsonMappingException,
			IOException {
		AioPermissions permissions = getAddOnPermissions(loggedInUser);
		if (permissions == null) {
			permissions = persistenceService.create(AioPermissions.class);
		}
		JsonNode pNode = JsonUtils.stringToJsonNode(postData).get("preferences");
		Map<String, Map<String, String>> preferences = getAddOnPreferences(loggedInUser);

		for (JsonNode preference : pNode) {
			preferences.get(preference.get("key").asText()).put("value", preference.get("val").asText());
		}
		permissions.setPreferences(JsonUtils.objectToJsonString(preferences));
		permissions = persistenceService.save(permissions);
		AioTenant tenant = loggedInUser.getTenant();
		if (tenant != null) {
			tenant.setPermissions(permissions);
			persistenceService.save(tenant);
		}
	}
}
