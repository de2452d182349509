/*
 * Decides whether the current server user sees a create option, based on the add-on's
 * create-groups setting. Anonymous users are refused. When there is no permissions record or its
 * create-groups JSON parses to null, everyone is allowed. Otherwise the user needs membership in
 * one of the listed groups. An empty list or any exception during the check gives false.
 */
package com.pelroza.reports.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.persistence.AdminPersistenceService;
import com.pelroza.reports.persistence.AioPermissions;
import com.pelroza.reports.persistence.PersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;

import java.util.Map;

public class GroupCanCreatePermission implements Condition {
    private AdminPersistenceService pps;
    private UserPersistenceService ups;
    private UserManager userManager;

    public GroupCanCreatePermission(UserManager userManager, ActiveObjects ao) throws Exception {
        // The hosted persistence instance is created before the two persistence services are
        // built.
        PersistenceService.createHostedInstance(ao);
        pps = new AdminPersistenceService();
        ups = new UserPersistenceService();
        this.userManager = userManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        try {
        	if (userManager.getRemoteUser() == null){
        		return false;
        	}
        	
            // getRemoteUser is called a second time here after the null check above.
            UserKey userKey = userManager.getRemoteUser().getUserKey();
            
            // Permissions are looked up through the stored app user found by the user's key.
            AioPermissions p = pps.getAddOnPermissions(ups.findByUserkey(userKey.getStringValue()));
            if (p == null) {
                return true;
            }
            JsonNode createGroups = JsonUtils.stringToJsonNode(p.getCreateGroups());
            if (createGroups == null) {
                return true;
            }
            for (JsonNode grp : createGroups) {
                // Each JSON element is read as text and checked as a group name; the first match
                // allows access.
                if (userManager.isUserInGroup(userKey, grp.asText())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
