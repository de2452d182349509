/*
 * Turns the issues held in a DTO into a DataSet: one row per issue with its query-field values in
 * field order, plus worklogs and change history kept apart, keyed by issue key. When the derived
 * worklog team field is among all fields, each member of the logged-in user's teams is mapped to
 * their team names so that worklog extraction can label entries with them.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.DataSet;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.persistence.AioTeam;
import com.pelroza.reports.persistence.AioTeamMember;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.TeamPersistenceService;

import java.util.List;
import java.util.Map;

public class Normalizer {

	public static DataSet extract(DTO dto, AioUser loggedInUser) throws Exception {
		
		DataSet dataSet = new DataSet();
		
		List<List<Object>> data = Lists.newArrayList();
		Map<String, List<String>> worklogs = Maps.newHashMap();
		Map<String, List<String>> history = Maps.newHashMap();

		List<Field> fields = dto.getQueryFields();
		Field worklogAioTeamField = Fielder.findInFields(SchemaBuilder.derivedFieldId("worklog", "wlAioTeam"), dto.getAllFields());
		boolean hasWlAioTeam = false;
		Map<String, String> userToTeamMapping = Maps.newHashMap();
		if(worklogAioTeamField != null){
			hasWlAioTeam = true;
			List<AioTeam> myTeams = new TeamPersistenceService().getUserTeams(loggedInUser);
			for(AioTeam team : myTeams){
				for(AioTeamMember tm: team.getMembers()){
					String username = tm.getUser().getUsername();
					
					String teamName = team.getName();
					// A user in several teams gets a joined name, e.g. "Alpha" then "Beta" gives
					// "Alpha, Beta".
					if(userToTeamMapping.containsKey(username)){
						teamName = userToTeamMapping.get(username) + ", " + teamName;
					}
					userToTeamMapping.put(username, teamName);
				}
			}
		}				
		
		for(JsonNode issue : dto.getIssues()){
			// Issues without a fields node add no row at all.
			if(issue.has("fields")){
				JsonNode fieldVals = issue.get("fields");
				List<Object> line = Lists.newArrayList();
				for(Field field: fields){
					Object val = null;								
					if("issuekey".equalsIgnoreCase(field.getId())){
						val = JsonUtils.text(issue, "key"); 
					}
					else if("worklog".equalsIgnoreCase(field.getId())){
						// Worklog and changelog go to their own maps and the continue skips
						// line.add, so a row holds one entry per query field except these.
						worklogs.put(JsonUtils.text(issue, "key"), ValueExtractor.worklogs(field, fieldVals, hasWlAioTeam, userToTeamMapping, dto.isTimeEntry()));
						continue;
					}
					else if("changelog".equalsIgnoreCase(field.getId())){
						history.put(JsonUtils.text(issue,"key"), ValueExtractor.history(field, fieldVals));
						continue;
					}
					else {
						if(field.isRaw()){
							// Raw fields keep their JSON text; a missing or JSON-null value stays
							// null.
							JsonNode rawValue =  fieldVals.get(field.getId());
							if(rawValue != null && !rawValue.isNull()){
								val = rawValue.toString();
							}						
						}
						else{
							try {
								val = ValueExtractor.value(field, fieldVals, dto.getTimezone());
							} catch (Exception e) {
								// a value that can't be extracted is left empty
							}
						}
					}

					line.add(val);
				}
				data.add(line);
			}
		}
		
		dataSet.setIssues(data);
		dataSet.setWorklogs(worklogs);
		dataSet.setHistory(history);
		return dataSet;
	}
	
}
