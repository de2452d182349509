package com.pelroza.reports.service;

import com.google.common.collect.Maps;
import com.pelroza.reports.model.Field;

import java.util.Comparator;
import java.util.Map;

/**
 * Ranks fields by group name.
 */
public class GroupComparator implements Comparator<Field> {
	Map<String, Integer> groupOrder = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);

	public GroupComparator() {
		int i = 0;
		groupOrder.put("Common", i++);
		groupOrder.put("Users", i++);
		groupOrder.put("Dates", i++);
		groupOrder.put("Time Tracking - Worklogs", i++);
		groupOrder.put("Worklogs", i++);
		groupOrder.put("Parent Issue", i++);
		groupOrder.put("Sprint", i++);
		groupOrder.put("Epic", i++);
		groupOrder.put("Project", i++);
		groupOrder.put("Fix Version", i++);
		groupOrder.put("Service Desk", i++);
		groupOrder.put("Issue Effort", i++);
		groupOrder.put("Story Points", i++);
		groupOrder.put("Custom", i++);
		groupOrder.put("History", i++);
		groupOrder.put("Other", i++);
	}

	@Override
	public int compare(Field f1, Field f2) {
		// known groups in their listed order, unknown groups after them
		String grp1 = f1.getGroup();
		String grp2 = f2.getGroup();

		// Equality and the ranking lookup both ignore case, so a case variant of a listed
		// name ranks as that name.
		if (grp1.equalsIgnoreCase(grp2)) {
			return 0;
		} else {
			if (groupOrder.containsKey(grp1) && groupOrder.containsKey(grp2)) {
				// Ranks run from 0 to 15, so the subtraction cannot overflow.
				return groupOrder.get(grp1) - groupOrder.get(grp2);
			} else if (groupOrder.containsKey(grp1)) {
				return -1;
			} else if (groupOrder.containsKey(grp2)) {
				return 1;
			}
		}
		return 0;
	}

}
