/*
 * Stores, loads and guards saved reports, together with their shares, published snapshots and
 * email schedules, on top of the shared PersistenceService. Incoming DTOs are flattened into
 * AioReport rows by convertDtoToAioReport: field lists become JSON and other lists become
 * comma-joined strings. convertAioReportToDto rebuilds them and can also resolve stored fields
 * against a live field schema. Most public operations first load the report by id and check
 * access; missing and denied reports both surface as ReportNotFoundException. Every report write
 * goes through the private save, which renames duplicates among the owner's reports and stamps the
 * modification time.
 */
package com.pelroza.reports.persistence;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelroza.reports.exception.ReportNotFoundException;
import com.pelroza.reports.exception.UserNotLoggedInException;
import com.pelroza.reports.helper.DateUtils;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.ResourceLoader;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.LinkType;
import com.pelroza.reports.service.OfflineReportService;
import com.pelroza.reports.service.TrendReportingService;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;

public class ReportPersistenceService {

	/**
	 * Obtained once from PersistenceService.getInstance() in the constructor and used for every
	 * lookup, save and delete below.
	 */
	private final PersistenceService persistenceService;
	/**
	 * Filled lazily by getCannedReportCategories and then shared by all instances; it is a linked
	 * set, so categories come back in insertion order.
	 */
	private static Set<String> cannedReportCategories = null;

	public ReportPersistenceService() throws Exception {
		persistenceService = PersistenceService.getInstance();
	}

	/**
	 * A null report id creates a new report owned by loggedInUser; otherwise the existing report
	 * is updated, which requires write access. Either way the stored row is converted back with no
	 * schema, so field lists are returned as stored rather than resolved. populateCannedReports
	 * calls this with a null user.
	 */
	public DTO save(DTO dto, AioUser loggedInUser) throws Exception {

		AioReport saved = null;
		if (dto.getAioReportId() == null) {
			saved = this.create(dto, loggedInUser);
		} else {
			saved = update(dto, loggedInUser);
		}
		return convertAioReportToDto(saved, loggedInUser, null);

	}

	/**
	 * Loads the row by the DTO's id and copies all DTO values onto it before saving. A missing
	 * row, a report owned by someone else and a canned report all throw ReportNotFoundException,
	 * so callers can't tell these cases apart.
	 */
	private AioReport update(DTO dto, AioUser loggedInUser)
			throws SQLException, ReportNotFoundException,
			JsonProcessingException {

		AioReport aioReport = persistenceService.findById(AioReport.class,
				dto.getAioReportId());
		if (userHasWriteAccessToReport(loggedInUser, aioReport)) {
			convertDtoToAioReport(aioReport, dto);
			aioReport = save(aioReport);
			return aioReport;
		} else {
			throw new ReportNotFoundException();
		}
	}

	/**
	 * Write access needs an owner equal to the user and a non-canned report. A null report or an
	 * ownerless report gives false rather than an exception.
	 */
	private boolean userHasWriteAccessToReport(AioUser loggedInUser,
			AioReport aioReport) {
		return (aioReport != null && aioReport.getOwner() != null
				&& aioReport.getOwner().equals(loggedInUser) && !aioReport
					.isCanned());
	}

	/**
	 * Every report write passes through here, so the name is made unique and lastModified is set
	 * just before the row is persisted. The returned entity is whatever PersistenceService.save
	 * gives back.
	 */
	private AioReport save(AioReport aioReport) throws SQLException {
		aioReport.setName(determineName(aioReport));
		aioReport.setLastModified(new Date());
		return persistenceService.save(aioReport);
	}

	/**
	 * A fresh row is created, filled from the DTO, then given its owner. The owner must be set
	 * before save, because determineName reads the owner's reports for non-canned reports.
	 */
	private AioReport create(DTO dto, AioUser loggedInUser) throws SQLException,
			JsonProcessingException {
		AioReport aioReport = create();
		convertDtoToAioReport(aioReport, dto);
		aioReport.setOwner(loggedInUser);
		return save(aioReport);
	}

	/**
	 * Row, column, data and users are stored as JSON strings. Projects, issue types, sub-issue
	 * types and trend values are joined with commas and split on commas again when loaded. A null
	 * canned flag is stored as false. Owner, id, published fields and the schedule are not touched
	 * here.
	 */
	private void convertDtoToAioReport(AioReport aioReport, DTO dto)
			throws JsonProcessingException {
		aioReport.setType((dto.getType()));
		aioReport.setName(dto.getName());
		aioReport.setRow(JsonUtils.objectToJsonString(dto.getRow()));

		aioReport.setColumn(JsonUtils.objectToJsonString(dto.getColumn()));
		aioReport.setData(JsonUtils.objectToJsonString(dto.getData()));

		if ("custom".equalsIgnoreCase(dto.getDateRange())) {
			aioReport.setStartDate(dto.getStartDate());
			aioReport.setEndDate(dto.getEndDate());
		} else {
			aioReport.setStartDate(null);
			aioReport.setEndDate(null);
		}

		aioReport.setStartDate(dto.getStartDate());
		aioReport.setEndDate(dto.getEndDate());
		aioReport.setFilterType(dto.getFilterType());
		aioReport.setFilterValue(dto.getFilterValue());
		aioReport.setUsers(JsonUtils.objectToJsonString(dto.getUsers()));
		aioReport.setProjects(StringUtils.join(dto.getProjects(), ","));
		aioReport.setDateRange(dto.getDateRange());
		aioReport.setIssueTypes(StringUtils.join(dto.getIssueTypes(), ","));
		aioReport.setSubIssueTypes(StringUtils
				.join(dto.getSubIssueTypes(), ","));
		aioReport.setIncludeSubTasks(dto.isIncludeSubTasks());
		aioReport.setTrendField(dto.getTrendField());
		aioReport.setTrendValues(StringUtils.join(dto.getTrendValues(), ","));
		aioReport.setTrendInterval(dto.getTrendInterval());
		aioReport.setBreakByIssueType(dto.isBreakByIssueType());
		aioReport.setShowPercentages(dto.isShowPercentages());
		aioReport.setShowCumulative(dto.isShowCumulative());
		aioReport.setTrendOutputFormat(dto.getTrendOutputFormat());
		aioReport.setQuickTimesheet(dto.isQuickTimesheet());
		aioReport.setBaseJql(dto.getBaseJql());
		aioReport.setLegacyReportId(dto.getLegacyReportId());
		aioReport.setCanned((dto.getCanned() == null) ? false : dto.getCanned().booleanValue());
		aioReport.setCategory(dto.getCategory());
		aioReport.setTimeInStatus(dto.isTimeInStatus());
		aioReport.setDays(dto.getDays());
		aioReport.setTimesheetInterval(dto.getTimesheetInterval());
		aioReport.setIncludeNonWorklog(dto.isIncludeNonWorklog());
	}

	/**
	 * Canned reports keep their name unchanged. For other reports, the name is compared with each
	 * other report of the same owner; a report never clashes with itself, since rows with the same
	 * id are skipped. On a clash, a trailing number in parentheses is incremented, or " (1)" is
	 * appended when there is none. The scan then starts again over all reports.
	 */
	private String determineName(AioReport aioReport) {

		if ( aioReport.isCanned() ) {
			return aioReport.getName();
		}
		AioUser owner = aioReport.getOwner();
		AioReport[] ownerReports = owner.getReports();
		String originalName = aioReport.getName();
		String outName = originalName;
		int copyNumber = 1;
		boolean uniqueNameFound = false;

		// restart the scan over all owner reports whenever the name was changed
		nameSearch: while (!uniqueNameFound) {
			for (AioReport _report : ownerReports) {
				// Example: the owner has "Sales" and "Sales (1)" and saves another "Sales". There
				// is no ')' in the name, so substring throws and the name becomes "Sales (1)" with
				// copyNumber 2. The rescan clashes again, parses 1, bumps it to 2 and yields
				// "Sales (2)", which passes. A non-numeric suffix such as "Q (draft)" also fails
				// to parse and becomes "Q (draft) (1)".
				if (_report.getName().equals(outName)
						&& (aioReport.getID() != _report.getID())) {
					try {
						int end = outName.lastIndexOf(')');
						int start = outName.lastIndexOf('(') + 1;
						String number = outName.substring(start, end);
						copyNumber = Integer.parseInt(number);
						copyNumber++;
						outName = StringUtils.trim(outName.substring(0,
								start - 1))
								+ " (" + copyNumber + ")";
						continue nameSearch;
					} catch (Exception e) {
						outName = originalName + " (" + copyNumber + ")";
						copyNumber++;
						continue nameSearch;
					}
				}
			}
			uniqueNameFound = true;
		}

		return outName;
	}

	/**
	 * Rebuilds a DTO from the stored row, the reverse of convertDtoToAioReport. With a null schema
	 * the field lists are parsed as stored; with a schema, each stored field is matched to a
	 * current schema field and merged. Blank comma-joined columns leave the DTO list at its
	 * default instead of setting an empty list. loggedInUser may be null, as for published links.
	 */
	public DTO convertAioReportToDto(AioReport aioReport, AioUser loggedInUser,
			List<Field> schema) throws Exception {

		DTO dto = new DTO();
		dto.setType(aioReport.getType());
		dto.setTrendOutputFormat(aioReport.getTrendOutputFormat());
		dto.setName(aioReport.getName());
		// The field lists are parsed with this partly filled DTO, which at this point already
		// carries the type, trend output format and name.
		if (schema == null) {
			dto.setRow(stringToFieldList(dto, aioReport.getRow()));
			dto.setColumn(stringToFieldList(dto, aioReport.getColumn()));
			dto.setData(stringToFieldList(dto, aioReport.getData()));
		} else {
			dto.setRow(stringToFieldList(dto, aioReport.getRow(), schema,
					dto.isTrend()));
			dto.setColumn(stringToFieldList(dto, aioReport.getColumn(), schema,
					dto.isTrend()));
			dto.setData(stringToFieldList(dto, aioReport.getData(), schema,
					dto.isTrend()));
		}
		dto.setStartDate(aioReport.getStartDate());
		dto.setEndDate(aioReport.getEndDate());
		dto.setDays(aioReport.getDays());
		dto.setFilterType(aioReport.getFilterType());
		dto.setFilterValue(aioReport.getFilterValue());
		dto.setAioReportId(aioReport.getID());
		if (loggedInUser != null) {
			dto.setLoggedInUserName(loggedInUser.getUsername());
		}
		if (aioReport.getOwner() != null) {
			dto.setOwnerId((aioReport.getOwner().getID()));
			dto.setOwnerName((aioReport.getOwner().getDisplayName()));
		}
		if (StringUtils.isNotBlank(aioReport.getUsers())) {
			dto.setUsers(JsonUtils.stringToType(aioReport.getUsers(),
					new TypeReference<List<JsonNode>>() {
					}));
		}
		if (StringUtils.isNotBlank(aioReport.getProjects())) {
			dto.setProjects(Lists.newArrayList(StringUtils.split(
					aioReport.getProjects(), ",")));
		}

		dto.setDateRange(aioReport.getDateRange());

		if (StringUtils.isNotBlank(aioReport.getIssueTypes())) {
			dto.setIssueTypes(Lists.newArrayList(StringUtils.split(
					aioReport.getIssueTypes(), ",")));
		}

		if (StringUtils.isNotBlank(aioReport.getSubIssueTypes())) {
			dto.setSubIssueTypes(Lists.newArrayList(StringUtils.split(
					aioReport.getSubIssueTypes(), ",")));
		}

		dto.setIncludeSubTasks(aioReport.getIncludeSubTasks());

		dto.setTrendField(aioReport.getTrendField());

		if (StringUtils.isNotBlank(aioReport.getTrendValues())) {
			dto.setTrendValues(Lists.newArrayList(StringUtils.split(
					aioReport.getTrendValues(), ",")));
		}

		dto.setTrendInterval(aioReport.getTrendInterval());
		dto.setBreakByIssueType(aioReport.isBreakByIssueType());
		dto.setShowPercentages(aioReport.isShowPercentages());
		dto.setShowCumulative(aioReport.isShowCumulative());
		dto.setQuickTimesheet(aioReport.isQuickTimesheet());
		dto.setPublishedLink(aioReport.getPublishedLink());

		// The publish time is passed through DateUtils.applyTimezone with the owner's time zone;
		// for an ownerless report a null zone is passed.
		if (aioReport.getLastPublishedDate() != null) {
			dto.setLastPublishedDate(DateUtils.applyTimezone(aioReport
					.getLastPublishedDate(), aioReport.getOwner() == null ? null : aioReport
					.getOwner().getTimeZone()));
		}

		dto.setBaseJql(aioReport.getBaseJql());
		dto.setIncludeNonWorklog(aioReport.isIncludeNonWorklog());

		// For timesheet reports, OfflineReportService builds the JQL from the base JQL and the DTO
		// as filled so far, so this runs after the filter fields are copied. Other reports keep
		// the base JQL unchanged.
		String jql = aioReport.getBaseJql();
		if (dto.isTimesheet()) {
			jql = OfflineReportService.buildJqlForTimesheet(dto, jql);
		}
		dto.setJql(jql);
		dto.setCanned(aioReport.isCanned());
		dto.setTimeInStatus(aioReport.isTimeInStatus());
		dto.setTimesheetInterval(aioReport.getTimesheetInterval());
		return dto;
	}

	/**
	 * Resolves each stored field against the current schema. Ids starting with "name:" are looked
	 * up by field name, and other ids directly. A match is kept only if it is reportable, or
	 * always in trend reports. It is copied through a JSON round trip, so the schema entry itself
	 * is not changed, and the saved per-report settings are then laid over the copy. Stored fields
	 * with no match are dropped.
	 */
	private List<Field> stringToFieldList(DTO dto, String fields,
			List<Field> schema, boolean isTrend) throws JsonParseException,
			JsonMappingException, IOException {
		List<Field> out = Lists.newArrayList();
		List<Field> _fields = stringToFieldList(dto, fields);
		if (_fields != null) {
			for (Field _f : _fields) {
				if (_f == null) {
					continue;
				}
				Field _fno = null;
				String fId = _f.getId();
				// Example: "name:Points" resolves the field named "Points". "name:Sprint_end"
				// finds the field named "Sprint", then looks up its id plus "_end", such as
				// "f42_end". The split is at the first underscore, so a field name that itself
				// contains an underscore is cut there.
				if (fId.startsWith("name:")) {
					fId = fId.substring(fId.indexOf(":") + 1);

					if (fId.indexOf("_") == -1) {
						String name = fId;
						_fno = Fielder.findInFieldsByName(name, schema);
					} else {
						// name with a suffix: resolve the base field by name, then look up id + suffix
						String name = fId.substring(fId.indexOf(":") + 1, fId
								.indexOf("_"));
						String suffix = fId.substring(fId.indexOf("_") + 1);
						Field f = Fielder.findInFieldsByName(name, schema);
						if (f != null) {
							fId = f.getId() + "_" + suffix;
							_fno = Fielder.findInFields(fId, schema);
						}
					}

				} else {
					_fno = Fielder.findInFields(fId, schema);
				}
				if (_fno != null && (_fno.isReportable() || isTrend)) {
					Field _fnc = JsonUtils.stringToType(JsonUtils
							.objectToJsonString(_fno),
							new TypeReference<Field>() {
							});
					if (_fnc != null) {
						// Only numeric fields take aggregation settings; a saved aggregate
						// function on its own is enough to mark the copy as aggregate.
						if (_fnc.isNumber()) {
							if (_f.isAggregate() || StringUtils.isNotBlank(_f.getAggregateFunction())) {
								_fnc.setAggregate(true);
							} else {
								_fnc.setAggregate(false);
							}
							_fnc.setAggregateFunction(_f.getAggregateFunction());
						}
						// Date fields without a saved pattern default to "MMM dd, yyyy".
						if (_fnc.isDate()) {
							if (StringUtils.isBlank(_f.getPattern())) {
								_fnc.setPattern("MMM dd, yyyy");
							} else {
								_fnc.setPattern(_f.getPattern());
							}
						}
						if (StringUtils.isNotBlank(_f.getFilterValue())) {
							_fnc.setFilterValue(_f.getFilterValue());
						}
						_fnc.setGroupBy(_f.isGroupBy());
						_fnc.setHidden(_f.isHidden());
						_fnc.setSortDir(_f.getSortDir());
						_fnc.setSortCounter(_f.getSortCounter());
						_fnc.setEpicRollUp(_f.isEpicRollUp());
						_fnc.setParentRollUp(_f.isParentRollUp());
						// A differing saved label replaces the schema label, even when the saved
						// label is null.
						if (!StringUtils.equals(_fnc.getLabel(), _f.getLabel())) {
							_fnc.setLabel(_f.getLabel());
						}
						// Buckets are never left null on the result; a missing list becomes an
						// empty one.
						if (_f.getBuckets() == null) {
							_fnc.setBuckets(Lists.newArrayList());
						} else {
							_fnc.setBuckets(_f.getBuckets());
						}
						out.add(_fnc);
					}
				}
			}
		}
		return out;
	}

	/**
	 * Parses the stored JSON array of fields. For grid reports, each field that
	 * LinkType.findByField recognises is flagged as a link; for other reports the fields are
	 * returned exactly as parsed.
	 */
	public List<Field> stringToFieldList(DTO dto, String fields)
			throws IOException, JsonParseException, JsonMappingException {
		List<Field> _fields = JsonUtils.stringToType(fields,
				new TypeReference<List<Field>>() {
				});

		if (Utils.isGrid(dto)) {
			for (Field f : _fields) {
				LinkType linkType = LinkType.findByField(f);
				if (linkType != null) {
					f.setLink(true);
				}
			}
		}
		return _fields;
	}

	/**
	 * Dashboard requests without a report id find the report by legacy id and use it only when
	 * exactly one row matches; zero or several matches leave it null. The read-access check then
	 * turns both a missing and a denied report into ReportNotFoundException.
	 */
	public DTO open(DTO dto, AioUser loggedInUser, List<Field> schema)
			throws Exception {
		AioReport aioReport = null;
		Integer aioReportId = dto.getAioReportId();
		if (dto.getAioReportId() == null && dto.getDashboard()) {
			AioReport[] aioReports = persistenceService.find(AioReport.class,
					"legacyReportId = ?", dto.getLegacyReportId());
			if (aioReports != null && aioReports.length == 1) {
				aioReport = aioReports[0];
			}
		} else {
			aioReport = persistenceService.findById(AioReport.class,
					aioReportId);
		}
		if (!userHasReadAccessToReport(loggedInUser, aioReport)) {
			throw new ReportNotFoundException();
		}
		return convertAioReportToDto(aioReport, loggedInUser, schema);

	}

	/**
	 * Read access means write access, an explicit share with the user or with one of the user's
	 * teams, or a canned report. Canned reports are readable by anyone, including a null user.
	 */
	private boolean userHasReadAccessToReport(AioUser loggedInUser,
			AioReport aioReport) {
		return aioReport != null
				&& (userHasWriteAccessToReport(loggedInUser, aioReport)
						|| reportIsSharedWithUser(aioReport, loggedInUser) || aioReport
						.isCanned());
	}

	/**
	 * Direct user shares are checked first, then each member of each shared team, using
	 * AioUser.equals.
	 */
	private boolean reportIsSharedWithUser(AioReport aioReport,
			AioUser loggedInUser) {
		if (aioReport != null) {
			for (AioUser aioUser : aioReport.getSharedWithUsers()) {
				if (aioUser.equals(loggedInUser)) {
					return true;
				}
			}
			for (AioTeam aioTeam : aioReport.getSharedWithTeams()) {
				for (AioTeamMember tm : aioTeam.getMembers()) {
					if (tm.getUser().equals(loggedInUser)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Replaces all shares of the report with those in dto.getShareUsers(). The open call enforces
	 * read access and supplies the saved users list; the second check then demands ownership. Team
	 * ids found in that users list are collected. Afterwards, each user the report is now shared
	 * with, directly or through a team, is also given those teams.
	 */
	public void share(DTO dto, AioUser loggedInUser) throws Exception {
		DTO openedDto = open(dto, loggedInUser, null);
		if (!userHasWriteAccessToReport(loggedInUser, persistenceService
				.findById(AioReport.class, dto.getAioReportId()))) {
			throw new ReportNotFoundException();
		}
		List<Integer> teamsToBeShared = Lists.newArrayList();
		if (openedDto.getUsers() != null) {
			for (JsonNode n : openedDto.getUsers()) {
				if ("team".equals(JsonUtils.text(n, "type"))) {
					teamsToBeShared.add(Integer.parseInt(JsonUtils.text(n,
							"teamId")));
				}
			}
		}

		UserPersistenceService ups = new UserPersistenceService();
		TeamPersistenceService teamPersistenceService = new TeamPersistenceService();
		// Existing shares are deleted before new ones are created, so an empty share list removes
		// all sharing.
		persistenceService.delete(reportShares(dto.getAioReportId()));
		Set<AioUser> allUsers = Sets.newHashSet();
		for (JsonNode user : dto.getShareUsers()) {
			AioSharedReport sr = persistenceService
					.create(AioSharedReport.class);
			sr.setReport(persistenceService.findById(AioReport.class, dto
					.getAioReportId()));
			// A team entry shares with the team and adds its current members to allUsers. An entry
			// with an email address is resolved or created as a user, and the sharer's own entry
			// is skipped.
			if ("team".equals(JsonUtils.text(user, "type"))) {
				AioTeam aioTeam = teamPersistenceService.findTeamById(JsonUtils
						.text(user, "teamId"));
				sr.setTeam(aioTeam);
				for (AioTeamMember atm : aioTeam.getMembers()) {
					allUsers.add(atm.getUser());
				}
			} else if (StringUtils.isNotBlank(JsonUtils.text(user,
					"emailAddress"))) {
				AioUser _aioUser = ups.findOrCreateAioUser(loggedInUser, user);
				if (_aioUser.equals(loggedInUser)) {
					continue;
				}

				sr.setUser(_aioUser);
				allUsers.add(_aioUser);
			}
			sr = persistenceService.save(sr);
		}

		TeamPersistenceService tps = new TeamPersistenceService();
		// Each collected user gets each team from the report's users list, with loggedInUser
		// passed as the one sharing. With no team entries, this loop does nothing.
		for (AioUser u : allUsers) {
			for (int t : teamsToBeShared) {
				tps.shareTeamWithUser(u, t, true, loggedInUser);
			}
		}
	}

	/**
	 * All share rows for the report, both direct and team shares.
	 */
	private AioSharedReport[] reportShares(int reportId) throws SQLException {
		return persistenceService.find(AioSharedReport.class, "reportID = ?",
				reportId);
	}

	/**
	 * Recipient rows are keyed by the schedule's id, not the report's.
	 */
	private AioSchedRepRcpt[] reportSubscriptions(int reportId)
			throws SQLException {
		return persistenceService.find(AioSchedRepRcpt.class,
				"scheduledReportID = ?", reportId);
	}

	/**
	 * Lists the current shares for anyone with read access. Users appear as maps with type "user"
	 * and a userkey, and teams with type "team" and teamId as a string, the same keys share reads
	 * for team entries.
	 */
	public List<Map<String, String>> shareUsers(int reportId,
			AioUser loggedInUser) throws ReportNotFoundException, SQLException {
		AioReport aioReport = persistenceService.findById(AioReport.class,
				reportId);
		if (userHasReadAccessToReport(loggedInUser, aioReport)) {

			List<Map<String, String>> users = Lists.newArrayList();
			for (AioUser aioUser : aioReport.getSharedWithUsers()) {
				Map<String, String> m = Maps.newHashMap();
				m.put("type", "user");
				m.put("userkey", aioUser.getUserkey());
				users.add(m);
			}

			for (AioTeam aioTeam : aioReport.getSharedWithTeams()) {
				Map<String, String> m = Maps.newHashMap();
				m.put("type", "team");
				m.put("teamId", "" + aioTeam.getID());
				users.add(m);
			}
			return users;
		} else {
			throw new ReportNotFoundException();
		}

	}

	/**
	 * Canned reports can't be deleted and raise SQLException. The owner deletes the report along
	 * with its shares, its schedule and the schedule's recipients. A user with only read access
	 * just removes their own direct share row, if any. Anyone else, or a missing report, is
	 * ignored without error.
	 */
	public void delete(int reportId, AioUser loggedInUser) throws SQLException {
		AioReport aioReport = persistenceService.findById(AioReport.class,
				reportId);
		if (aioReport != null) {
			if (aioReport.isCanned()) {
				throw new SQLException("Cannot delete canned reports");
			} else if (userHasWriteAccessToReport(loggedInUser, aioReport)) {
				// Shares and the schedule are deleted first, then the report row itself.
				persistenceService.delete(reportShares(reportId));
				deleteScheduledReport(findScheduledReportForAioReport(reportId));
				persistenceService.delete(aioReport);
			} else if (userHasReadAccessToReport(loggedInUser, aioReport)) {
				persistenceService.delete(persistenceService.find(
						AioSharedReport.class, "reportID = ? and userID = ?",
						reportId, loggedInUser.getID()));
			}
		}
	}

	/**
	 * Copies through the DTO form so the same conversions apply both ways. The copy is never
	 * canned and is owned by the copier. Save gives it a distinct name, such as "Sales (1)" when
	 * the owner already has "Sales". The published link and schedule are not carried over.
	 */
	public AioReport copy(int reportId, AioUser loggedInUser) throws Exception {
		AioReport aioReport = persistenceService.findById(AioReport.class,
				reportId);
		if (userHasReadAccessToReport(loggedInUser, aioReport)) {
			AioReport _aioReport = this.create();
			DTO dto = convertAioReportToDto(aioReport, loggedInUser, null);
			convertDtoToAioReport(_aioReport, dto);
			_aioReport.setCanned(false);
			_aioReport.setOwner(loggedInUser);
			return save(_aioReport);
		} else {
			throw new ReportNotFoundException();
		}
	}

	/**
	 * Only the owner may do this: it sets the schedule's next send date to now and clears its
	 * failure message and status.
	 */
	public AioReport runNow(int reportId, AioUser loggedInUser)
			throws SQLException, ReportNotFoundException, ParseException,
			IOException {
		AioReport aioReport = persistenceService.findById(AioReport.class,
				reportId);
		if (userHasWriteAccessToReport(loggedInUser, aioReport)) {

			AioScheduledReport aioScheduledReport = findScheduledReportForAioReport(reportId);
			aioScheduledReport.setNextSendDate(new Date());

			// reset
			aioScheduledReport.setFailureMessage(null);
			aioScheduledReport.setStatus(null);
			save(aioScheduledReport);
			return aioReport;
		} else {
			throw new ReportNotFoundException();
		}
	}

	/**
	 * Stores the given results as the published snapshot, stamped with the current time. The link
	 * is a random UUID created once and kept on republish, so an existing link keeps working until
	 * unpublish clears it.
	 */
	public DTO publish(int reportId, String publishedResults,
			AioUser loggedInUser) throws Exception {
		AioReport aioReport = persistenceService.findById(AioReport.class,
				reportId);
		if (userHasWriteAccessToReport(loggedInUser, aioReport)) {
			aioReport.setPublishedResults(publishedResults);
			aioReport.setLastPublishedDate(new Date());
			if (StringUtils.isBlank(aioReport.getPublishedLink())) {
				aioReport.setPublishedLink(UUID.randomUUID().toString());
			}

			return convertAioReportToDto(save(aioReport), loggedInUser, null);
		} else {
			throw new ReportNotFoundException();
		}
	}

	/**
	 * Lookup by published link with no ownership or share check. When
	 * PersistenceService.isServer() is true and the owner's "publishedReportAccess" preference
	 * value is "true", a login is required. If several reports carry the link, the first is used.
	 * Trend reports have their trend values turned into data before the stored snapshot is
	 * attached.
	 */
	public DTO findPublishedResultsByLink(String publishedLink,
			Object loggedInUser) throws Exception {
		AioReport[] aioReport = persistenceService.find(AioReport.class,
				"publishedLink = ?", publishedLink);
		if (aioReport != null && aioReport.length != 0) {

			if (PersistenceService.isServer()) {
				AdminPersistenceService aps = new AdminPersistenceService();

				if ("true".equals(aps
						.getAddOnPreferences(aioReport[0].getOwner()).get(
								"publishedReportAccess").get("value"))) {
					if (loggedInUser == null) {
						throw new UserNotLoggedInException(true);
					}
				}
			}

			// Converted with a null user and schema, so field lists come back as stored and no
			// logged-in name is set.
			DTO dto = convertAioReportToDto(aioReport[0], null, null);
			if (dto.isTrend()) {
				TrendReportingService.trendValuesToData(dto);
			}
			dto.setPublishedResults(JsonUtils
					.stringToJsonNode(aioReport[0].getPublishedResults()));
			return dto;
		} else {
			throw new ReportNotFoundException(true);
		}
	}

	/**
	 * Clears the snapshot and link, so the old link no longer finds the report; lastPublishedDate
	 * is kept.
	 */
	public void unpublish(int reportId, AioUser loggedInUser)
			throws ReportNotFoundException, SQLException {
		AioReport aioReport = persistenceService.findById(AioReport.class,
				reportId);
		if (userHasWriteAccessToReport(loggedInUser, aioReport)) {

			aioReport.setPublishedResults(null);
			aioReport.setPublishedLink(null);

			save(aioReport);

		} else {
			throw new ReportNotFoundException();
		}
	}

	/**
	 * Loads every schedule and orders them by ascending id.
	 */
	public List<AioScheduledReport> getAllReportSchedules() throws SQLException {
		AioScheduledReport[] schedules = persistenceService
				.find(AioScheduledReport.class);
		List<AioScheduledReport> lSchedules = Lists.newArrayList(schedules);
		Collections.sort(lSchedules, new Comparator<AioScheduledReport>() {
			@Override
			public int compare(AioScheduledReport o1, AioScheduledReport o2) {
				return o1.getID() - o2.getID();
			}
		});
		return lSchedules;
	}

	/**
	 * Saves the schedule as it is; unlike the report save, it doesn't rename or stamp anything.
	 */
	public AioScheduledReport save(AioScheduledReport reportSchedule)
			throws SQLException {
		return persistenceService.save(reportSchedule);
	}

	/**
	 * Creates, updates or removes the report's schedule. A null or empty subscriber list deletes
	 * any existing schedule, or does nothing if none exists. Otherwise the schedule fields are
	 * set, the next send time is computed and the status is reset. All recipient rows are then
	 * replaced by ones built from dto.getSubscribeUsers(), each with its own random unsubscribe
	 * link.
	 */
	public void subscribe(DTO dto, AioUser loggedInUser) throws Exception {

		AioReport aioReport = persistenceService.findById(AioReport.class, dto
				.getAioReportId());

		if (userHasWriteAccessToReport(loggedInUser, aioReport)) {
			AioScheduledReport aioScheduledReport = findScheduledReportForAioReport(dto
					.getAioReportId());

			if (aioScheduledReport == null) {
				if (dto.getSubscribeUsers() == null || dto.getSubscribeUsers().size() == 0) {
					return;
				}
				aioScheduledReport = persistenceService
						.create(AioScheduledReport.class);
			} else {
				if (dto.getSubscribeUsers() == null || dto.getSubscribeUsers().size() == 0) {
					deleteScheduledReport(aioScheduledReport);
					return;
				}
			}
			aioScheduledReport.setCronExpression(dto.getCronExpression());
			aioScheduledReport.setReadableSchedule(dto.getReadableSchedule());
			aioScheduledReport.setPublish(dto.isPublish());
			aioScheduledReport.setReport(aioReport);
			aioScheduledReport.setSubscriptionForm(JsonUtils
					.objectToJsonString(dto.getSubscriptionForm()));
			// The current time goes through DateUtils.convertToLocal with the user's zone. The
			// cron's next valid time after that is found, and the result goes through
			// DateUtils.convertToUTC before it is stored as the next send date.
			CronExpression cron = new CronExpression(dto.getCronExpression());
			aioScheduledReport
					.setNextSendDate(DateUtils.convertToUTC(cron
							.getNextValidTimeAfter(DateUtils
									.convertToLocal(new Date(), loggedInUser
											.getTimeZone())), loggedInUser
							.getTimeZone()));

			aioScheduledReport.setStatus(null);
			aioScheduledReport = persistenceService.save(aioScheduledReport);

			UserPersistenceService ups = new UserPersistenceService();
			TeamPersistenceService teamPersistenceService = new TeamPersistenceService();

			// Recipients are replaced wholesale: old rows are deleted before new ones are saved
			// against the saved schedule's id.
			persistenceService.delete(reportSubscriptions(aioScheduledReport
					.getID()));
			for (JsonNode user : dto.getSubscribeUsers()) {
				AioSchedRepRcpt srr = persistenceService
						.create(AioSchedRepRcpt.class);
				// Any entry whose type isn't "team" is treated as a user and resolved or created
				// by UserPersistenceService.
				if ("team".equals(JsonUtils.text(user, "type"))) {
					srr.setTeam(teamPersistenceService.findTeamById(JsonUtils
							.text(user, "teamId")));
				} else {
					AioUser _aioUser = ups.findOrCreateAioUser(loggedInUser,
							user);
					srr.setRecipient(_aioUser);
				}
				srr.setScheduledReport(aioScheduledReport);
				srr.setUnsubscribeLink(UUID.randomUUID().toString());
				persistenceService.save(srr);
			}
		}
	}

	/**
	 * Recipients are deleted before the schedule they point to. A null schedule is ignored, so
	 * callers can pass a lookup result straight in.
	 */
	private void deleteScheduledReport(AioScheduledReport aioScheduledReport) throws SQLException {
		if ( aioScheduledReport != null ) {
			persistenceService.delete(aioScheduledReport.getScheduledReportRecipient());
			persistenceService.delete(aioScheduledReport);
		}
	}

	/**
	 * Returns the schedule in DTO form for the owner, or null when there is no schedule or the
	 * user lacks write access. Recipients become maps with a type plus a userkey or teamId; a
	 * recipient with neither becomes an empty map. The maps pass through JSON to become the
	 * JsonNode list that subscribe accepts.
	 */
	public DTO scheduledReport(int reportId, AioUser loggedInUser)
			throws SQLException, JsonParseException, JsonMappingException,
			IOException {
		AioReport aioReport = persistenceService.findById(AioReport.class,
				reportId);

		if (userHasWriteAccessToReport(loggedInUser, aioReport)) {
			AioScheduledReport aioScheduledReport = findScheduledReportForAioReport(reportId);
			if (aioScheduledReport == null) {
				return null;
			}
			DTO dto = new DTO();
			dto.setCronExpression(aioScheduledReport.getCronExpression());
			dto.setReadableSchedule(aioScheduledReport.getReadableSchedule());
			dto.setPublish(aioScheduledReport.isPublish());
			dto.setSubscriptionForm(JsonUtils.stringToJsonNode(aioScheduledReport.getSubscriptionForm()));

			List<Map<String, String>> users = Lists.newArrayList();
			for (AioSchedRepRcpt _user : aioScheduledReport
					.getScheduledReportRecipient()) {
				Map<String, String> m = Maps.newHashMap();
				if (_user.getRecipient() != null) {
					m.put("type", "user");
					m.put("userkey", _user.getRecipient().getUserkey());
				} else if (_user.getTeam() != null) {
					m.put("type", "team");
					m.put("teamId", "" + _user.getTeam().getID());
				}
				users.add(m);
			}
			dto.setSubscribeUsers(JsonUtils.stringToType(JsonUtils
					.objectToJsonString(users),
					new TypeReference<List<JsonNode>>() {
					}));

			dto.setNextSendDate(aioScheduledReport.getNextSendDate());

			return dto;
		} else {
			return null;
		}
	}

	/**
	 * Only the first matching row is used; no match gives null.
	 */
	private AioScheduledReport findScheduledReportForAioReport(int reportId)
			throws SQLException {
		AioScheduledReport[] scheduledReports = persistenceService.find(
				AioScheduledReport.class, "reportID = ?", reportId);
		if (scheduledReports != null && scheduledReports.length != 0) {
			return scheduledReports[0];
		}
		return null;
	}

	/**
	 * Maps each report id to its schedule, leaving out reports without one; this runs one query
	 * per report.
	 */
	public Map<Integer, AioScheduledReport> getScheduledReports(
			ArrayList<AioReport> savedReports) throws SQLException {
		Map<Integer, AioScheduledReport> out = Maps.newHashMap();
		for (AioReport _r : savedReports) {
			AioScheduledReport _sr = findScheduledReportForAioReport(_r.getID());
			if (_sr != null) {
				out.put(_r.getID(), _sr);
			}
		}
		return out;
	}

	/**
	 * Counts by loading all report rows.
	 */
	public int count() throws SQLException {
		return persistenceService.find(AioReport.class).length;
	}

	/**
	 * Deletes every report, canned ones included, with their shares and schedules, regardless of
	 * ownership.
	 */
	public void deleteAll() throws SQLException {
		AioReport[] aioReports = persistenceService.find(AioReport.class);
		for (AioReport r : aioReports) {
			persistenceService.delete(reportShares(r.getID()));
			deleteScheduledReport(findScheduledReportForAioReport(r.getID()));
			persistenceService.delete(r);
		}
	}

	/**
	 * Deletes only the canned report rows themselves; their shares and schedules are not removed
	 * here.
	 */
	public void deleteAllCanned() throws SQLException {
		persistenceService.delete(findCannedReports());
	}

	private AioReport[] findCannedReports() throws SQLException {
		return persistenceService.find(AioReport.class, "canned = ?", true);
	}

	public List<AioReport> getCannedReports() throws SQLException {
		return Lists.newArrayList(persistenceService.find(AioReport.class,
				"canned = ? ", true));
	}

	/**
	 * A fixed category list built on the first call. The returned set is the shared static
	 * instance, so a change made by one caller is seen by all later callers.
	 */
	public static Set<String> getCannedReportCategories() throws SQLException {
		if (cannedReportCategories == null) {
			cannedReportCategories = Sets.newLinkedHashSet();
			cannedReportCategories.add("Agile Management");
			cannedReportCategories.add("Time Tracking");
			cannedReportCategories.add("Performance Measurement");
			cannedReportCategories.add("Project and Portfolio Management");
			cannedReportCategories.add("Trends over Time");
			cannedReportCategories.add("Other");
		}
		return cannedReportCategories;
	}

	/**
	 * Seeds canned reports from the classpath file canned-reports.json only when no canned report
	 * exists, so running it again does nothing. Unknown JSON properties are ignored. Each entry is
	 * saved with a null owner, so it must have canned set and no report id; otherwise
	 * determineName or the write-access check would run against a missing owner.
	 */
	public void populateCannedReports(AioUser loggedInUser) throws Exception {
		if (persistenceService.count(AioReport.class, "canned = ?", true) == 0) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			List<DTO> cannedReports = mapper.readValue(ResourceLoader
					.getClasspathResourceInputStream("canned-reports.json"),
					new TypeReference<List<DTO>>() {
					});
			for (DTO dto : cannedReports) {
				save(dto, null);
			}
		}
	}

	/**
	 * Returns null rather than an empty array when nothing matches, and does no access check.
	 */
	public AioReport[] findByLegacyId(int legacyReportId) throws SQLException {
		AioReport[] ra = persistenceService.find(AioReport.class,
				"legacyReportId = ? ", legacyReportId);
		if (ra != null && ra.length > 0) {
			return ra;
		} else {
			return null;
		}
	}

	/**
	 * Plain lookup by schedule id, with no access check.
	 */
	public AioScheduledReport findReportSchedule(int id) throws SQLException {
		return persistenceService.findById(AioScheduledReport.class, id);
	}

	/**
	 * Returns the entity only when the user may read it; both a missing and a denied report throw
	 * ReportNotFoundException.
	 */
	public AioReport findByID(int id, AioUser user) throws SQLException,
			ReportNotFoundException {
		AioReport report = persistenceService.findById(AioReport.class, id);
		if (userHasReadAccessToReport(user, report)) {
			return report;
		} else {
			throw new ReportNotFoundException();
		}
	}

	/**
	 * Obtains a new, empty report entity from PersistenceService; create(DTO, AioUser) and copy
	 * fill it and then save it.
	 */
	public AioReport create() throws SQLException {
		return persistenceService.create(AioReport.class);
	}

}
