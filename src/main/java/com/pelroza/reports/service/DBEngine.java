/*
 * Builds report tables ("marts") in a named in-memory H2 database and answers report queries
 * against them. createMartNew loads the issue rows into a base table and joins worklog and history
 * child tables. It then runs the preProcess, applyFilters and postProcess stages, each of which
 * copies a SELECT result into a new table named after the previous one plus a suffix. It returns
 * the last table's id. The stages write new column names back into the DTO's Field objects, so the
 * queryMart* methods, which build their SELECTs from those names, must run after createMartNew on
 * the same DTO. dropMart rebuilds the suffixed names from the base id to remove them, and each
 * database helper opens and closes its own connection.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelroza.reports.helper.Fielder;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.model.CompositeCrosstabKey;
import com.pelroza.reports.model.CrosstabKey;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.DataSet;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.FieldType;
import com.pelroza.reports.model.LinkType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.h2.tools.Server;

/**
 * Singleton with a private constructor, reached through getInstance; all state lives in the H2
 * database plus the static mart counter.
 */
public class DBEngine {
	/**
	 * Shared counter read and post-incremented by datamartID(), so successive createMartNew calls
	 * get DM_0, DM_1, and so on.
	 */
	private static int datamartID = 0;

	private static DBEngine dbEngine;
	private static final String DB_DRIVER = "org.h2.Driver";
	private static final String DBNAME = "aio-db";

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
	 * without it the tables that one helper creates would disappear when that helper closes its
	 * connection.
	 */
	private static final String DB_CONNECTION = "jdbc:h2:mem:" + DBNAME + ";DB_CLOSE_DELAY=-1";
	private static final String DB_USER = "";
	private static final String DB_PASSWORD = "";
	static Logger logger = Logger.getLogger(DBEngine.class);

	/**
	 * Creates the instance on first call, which also runs the constructor's alias registration
	 * before any query can use the AIO_ functions.
	 */
	public static DBEngine getInstance() throws Exception {
		if (dbEngine == null) {
			dbEngine = new DBEngine();
		}
		return dbEngine;
	}

	/**
	 * Runs the buildSQL query for all DTO fields; each row becomes a map keyed by column label,
	 * and a blank SQL string yields an empty list without touching the database.
	 */
	public List<Map<String, Object>> queryMartForMap(String datamartID, DTO dto) throws Exception {
		StringBuffer sql = buildSQL(datamartID, dto, dto.getAllFields());
		if (StringUtils.isBlank(sql.toString())) {
			return Lists.newArrayList();
		}
		return queryForMap(sql.toString());
	}

	/**
	 * Same query as queryMartForMap, but each row is a list in SELECT order.
	 */
	public List<List<Object>> queryMartForList(String datamartID, DTO dto) throws Exception {
		StringBuffer sql = buildSQL(datamartID, dto, dto.getAllFields());
		if (StringUtils.isBlank(sql.toString())) {
			return Lists.newArrayList();
		}
		return queryForList(sql.toString());
	}

	/**
	 * Builds one total query over the mart. Group-by row fields add WHERE filters, and totalType
	 * "ROW" adds every row field to SELECT and GROUP BY while "COLUMN" adds the column fields to
	 * the aggregated set. Measures are aggregated; other fields are grouped, or become '-'
	 * placeholders in list mode.
	 */
	public List<List<Object>> queryMartForTotals(String datamartID, DTO dto, String totalType)
			throws JsonParseException, JsonMappingException, ParseException, IOException, Exception {
		StringBuffer sql = new StringBuffer();
		List<String> select = Lists.newArrayList();
		List<String> groupByFilters = Lists.newArrayList();
		List<Field> nonGroupByRowFields = Lists.newArrayList();
		for (Field f : dto.getRow()) {
			if (f.isGroupBy()) {
				groupByFilters.addAll(FilterService.nonAggregateFilters(dto, Lists.newArrayList(f)));
			} else {
				nonGroupByRowFields.add(f);
			}
		}

		List<Field> queryFields = Lists.newArrayList();
		List<String> groupByColumnNames = Lists.newArrayList();
		if (dto.isList()) {
			// Precondition: list mode needs at least one non-group-by row field, because
			// subList(1, 0) throws; the subList is a view of nonGroupByRowFields, not a copy.
			queryFields = nonGroupByRowFields.subList(1, nonGroupByRowFields.size()); // list view skips the first row field
		} else {
			if ("COLUMN".equals(totalType)) {
				queryFields.addAll(dto.getColumn());
			}
			queryFields.addAll(dto.getData());
		}

		// One total row per distinct row-key combination, since every row field is both selected
		// and grouped.
		if ("ROW".equals(totalType)) {
			for (Field f : dto.getRow()) {
				select.add(Fielder.name(f) + " " + f.getColumnName());
				groupByColumnNames.add(Fielder.name(f));
			}
		}

		for (Field f : queryFields) {
			if (f.isMeasure() && !Fielder.isPercentCompletion(f) && f.getBuckets().size() == 0) {
				// Blank aggregate functions and counts are totalled with SUM so group counts add
				// up; NVL turns the NULL of an empty SUM into 0.
				if (StringUtils.isBlank(f.getAggregateFunction()) || Fielder.isCount(f)) {
					select.add("NVL(SUM(" + Fielder.name(f) + "),0) " + f.getColumnName());
				} else {
					if ("AVG".equals(f.getAggregateFunction())) {
						// An average of group averages would be wrong, so the total is
						// SUM(h)/SUM(h/avg) over the _AVG_HLP helper column h. Example: groups
						// (h=10, avg=5) and (h=30, avg=10) give 40/(2+3)=8. The helper must be in
						// dto.getHelpers(), which createMartNew ensures through
						// Fielder.addHelpers.
						String helperId = f.getId() + "_AVG_HLP";
						String helperColumnName = Fielder.findInFields(helperId, dto.getHelpers()).getColumnName();
						select.add("NVL(ROUND((SUM(" + helperColumnName + ")/AIO_NONZERO(SUM(" + helperColumnName + "/AIO_NONZERO("
								+ f.getColumnName() + ")))),2),0) " + f.getColumnName());
					} else if (f.isPercent()) {
						// Percent totals are weighted by the _PCT_HLP helper:
						// agg(value*helper)/agg(helper). Example with SUM: values 50 and 100 with
						// helpers 2 and 1 give (100+100)/3 = 66.67 after ROUND to 2 places.
						String percentOver = Fielder.findInFields(f.getId() + "_PCT_HLP", dto.getHelpers()).getColumnName();
						select.add("NVL(ROUND(" + f.getAggregateFunction() + "(" + Fielder.name(f) + "*" + percentOver + ")/AIO_NONZERO("
								+ f.getAggregateFunction() + "(" + percentOver + ")),2),0) " + f.getColumnName());
					} else {
						select.add("NVL(ROUND(" + f.getAggregateFunction() + "(" + Fielder.name(f) + "),2),0) " + f.getColumnName());
					}
				}
			} else {
				// In list mode non-measures become the literal '-', so the total row keeps one
				// cell per list column without grouping by them.
				if (dto.isList()) {
					select.add("'-'");
				} else {
					select.add(Fielder.name(f) + " " + f.getColumnName());
					groupByColumnNames.add(Fielder.name(f));
				}
			}
		}

		// In list mode GROUP BY is left out, so the aggregates cover every row that passes
		// groupByFilters in a single total row.
		if (select.size() > 0) {
			sql.append("SELECT DISTINCT " + join(select) + from(datamartID));

			if (groupByFilters.size() > 0) {
				sql.append(" WHERE " + Joiner.on(" AND ").join(groupByFilters));
			}
			if (!dto.isList() && groupByColumnNames.size() > 0) {
				sql.append(" GROUP BY " + join(groupByColumnNames));
			}

			return queryForList(sql.toString());
		} else {
			return Lists.newArrayList();
		}
	}

	/**
	 * Groups by the Fielder.name of each non-aggregate field; when every field is an aggregate it
	 * returns "", so the SELECT collapses to one row.
	 */
	private String groupBy(Collection<Field> fields) {
		Collection<String> nonAggregateColumnNames = Lists.newArrayList();
		for (Field f : fields) {
			if (!f.isAggregate()) {
				nonAggregateColumnNames.add(Fielder.name(f));
			}
		}

		if (nonAggregateColumnNames.size() > 0) {
			return " GROUP BY " + join(nonAggregateColumnNames);
		} else {
			return "";
		}
	}

	/**
	 * Each column field gets its own DISTINCT subquery from buildSQL. Listing them comma-separated
	 * after FROM cross-joins them, so the header keys are every combination of the distinct column
	 * values.
	 */
	public List<CrosstabKey> queryMartForCrosstabColumns(String datamartID, DTO dto) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ");

		List<String> subTables = Lists.newArrayList();
		List<String> columnNames = Lists.newArrayList();
		for (Field f : dto.getColumn()) {
			subTables.add("(" + buildSQL(datamartID, dto, Lists.newArrayList(f)) + ")");
			columnNames.add(f.getColumnName());
		}

		sql.append(join(subTables) + " ORDER BY " + join(columnNames) + " DESC");
		return queryToKey(sql.toString(), dto.getColumn());
	}

	/**
	 * Row keys are the DISTINCT row-field combinations, ordered by orderBy's rules.
	 */
	public List<CrosstabKey> queryMartForCrosstabRows(String datamartID, DTO dto) throws Exception {
		StringBuffer sql = buildSQL(datamartID, dto, dto.getRow());
		return queryToKey(sql.toString(), dto.getRow());
	}

	/**
	 * Reads every field once and files each result row's data values under its (column key, row
	 * key) pair.
	 */
	public Map<CompositeCrosstabKey, List<Object>> queryMartForCrosstabData(String datamartID, DTO dto) throws Exception {
		StringBuffer sql = buildSQL(datamartID, dto, dto.getAllFields());
		return queryToCompositeKey(sql.toString(), dto);
	}

	/**
	 * isTableau mode is a plain SELECT of stored column names, with dates rendered as 'yyyy-MM-dd
	 * HH:mm:ss' and no DISTINCT, filter or ordering. Otherwise it is a DISTINCT select with
	 * filters from group-by fields and an ORDER BY.
	 */
	private StringBuffer buildSQL(String datamartID, DTO dto, List<Field> fields) throws Exception {
		StringBuffer sql = new StringBuffer();
		List<String> select = Lists.newArrayList();
		if (dto.isTableau()) {
			for (Field f : fields) {
				if (f.isDate()) {
					select.add("AIO_FORMATDATETIME(" + Fielder.name(f) + ", 'yyyy-MM-dd HH:mm:ss') " + f.getColumnName());
				} else {
					select.add(f.getColumnName());
				}
			}
			sql.append("SELECT " + join(select) + from(datamartID));
		} else {
			List<String> groupByFilters = Lists.newArrayList();
			for (Field f : fields) {
				if (f.isGroupBy()) {
					groupByFilters.addAll(FilterService.nonAggregateFilters(dto, Lists.newArrayList(f)));
				}
				// Each field is selected under its current column name as alias, which queryToKey
				// later reads back.
				select.add(Fielder.name(f) + " " + f.getColumnName());
			}
			sql.append("SELECT DISTINCT " + join(select) + from(datamartID));
			if (groupByFilters.size() > 0) {
				sql.append(" WHERE " + Joiner.on(" AND ").join(groupByFilters));
			}
			// orderBy may return a new wrapping buffer instead of appending, so the returned value
			// must replace sql.
			sql = orderBy(sql, fields, dto.getPriorities());
		}
		return sql;
	}

	/**
	 * Pre-fills one empty slot per sorted field so each field's 1-based sortCounter picks its
	 * position. Example: A (counter 2, "up") and B (counter 1, "down") produce "B DESC,A ASC". A
	 * counter beyond the slot count lands in slot 0 and replaces what is there.
	 */
	private StringBuffer orderBy(StringBuffer sql, List<Field> fields, Map<String, Integer> priorities) {
		List<String> orderByClauses = Lists.newArrayList();
		for (Field f : fields) {
			if (StringUtils.isNotBlank(f.getSortDir()) && !"none".equals(f.getSortDir())) {
				orderByClauses.add("");
			}
		}

		boolean createWrapper = false;
		for (Field f : fields) {
			if (StringUtils.isNotBlank(f.getSortDir()) && !"none".equals(f.getSortDir())) {
				int index = f.getSortCounter() - 1;
				if (index >= orderByClauses.size()) {
					index = 0;
				}
				String exp = f.getColumnName();
				// Dates sort through AIO_TODATE with the field's pattern, links through AIO_UNLINK
				// and priority fields through AIO_PRIORITY with the priorities map as JSON, so
				// none of these sort as raw text.
				if (f.isDate()) {
					exp = "AIO_TODATE(" + f.getColumnName() + ",'" + escapeLiteral(f.getPattern()) + "')";
				} else if (f.isLink()) {
					exp = "AIO_UNLINK(" + f.getColumnName() + ")";
				} else if (Fielder.isPriority(f)) {
					try {
						// If the priorities map cannot be serialized, exp stays the plain column
						// name, so that field sorts by its raw value and does not force the
						// wrapper.
						exp = "AIO_PRIORITY(" + f.getColumnName() + ",'" + escapeLiteral(JsonUtils.objectToJsonString(priorities)) + "')";
					} catch (JsonProcessingException e) {

					}
				}
				// Any function-wrapped sort expression makes the query be wrapped as a derived
				// table, so the expression works on the aliased columns instead of being added to
				// the ORDER BY of the DISTINCT select itself.
				if (!exp.equalsIgnoreCase(f.getColumnName())) {
					createWrapper = true;
				}

				// "up" means ascending; any other non-blank value except "none" means descending.
				orderByClauses.set(index, exp + " " + (f.getSortDir().equals("up") ? "ASC" : "DESC"));
			}
		}

		// drop slots that were not filled
		Iterator<String> iterator = orderByClauses.iterator();
		while (iterator.hasNext()) {
			if (StringUtils.isBlank(iterator.next())) {
				iterator.remove();
			}
		}

		String orderByClause = "";
		if (orderByClauses.size() > 0) {
			orderByClause = join(orderByClauses);
		} else {
			// With no sort requested the first field sorts ascending; this needs fields to be
			// non-empty.
			orderByClause = fields.get(0).getColumnName() + " ASC";
		}

		if (createWrapper) {
			sql = new StringBuffer("SELECT * FROM (" + sql.toString() + ") ORDER BY " + orderByClause);
		} else {
			sql.append(" ORDER BY " + orderByClause);
		}
		return sql;
	}

	/**
	 * Uses reflection over the public methods of H2Functions, including inherited ones. Each
	 * method annotated with H2Function becomes an H2 alias of the same name pointing at
	 * Class.method. A failing CREATE ALIAS, for example for a name that already exists, is skipped
	 * and the loop goes on.
	 */
	private void createFunctionAliases() throws Exception {
		for (Method m : H2Functions.class.getMethods()) {
			if (m.isAnnotationPresent(H2Function.class)) {
				String sql = "CREATE ALIAS " + m.getName() + " FOR \"" + H2Functions.class.getName() + "." + m.getName() + "\"";
				try {
					execute(sql);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Runs one statement, usually DDL, on a fresh connection inside an explicit transaction; the
	 * connection is closed in every case by the finally block.
	 */
	private void execute(String sql) throws Exception {
		Connection connection = getConnection();
		Statement stmt = null;
		try {
			connection.setAutoCommit(false);
			stmt = connection.createStatement();
			stmt.execute(sql);
			stmt.close();
			connection.commit();
		} finally {
			connection.close();
		}
	}

	/**
	 * Values are read by column label, so AS aliases become the keys. The HashMap keeps no column
	 * order, and columns sharing a label end up as one entry.
	 */
	private List<Map<String, Object>> queryForMap(String sql) throws Exception {
		List<Map<String, Object>> out = Lists.newArrayList();
		Connection connection = getConnection();
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData metadata = rs.getMetaData();
			int numberOfColumns = metadata.getColumnCount();

			while (rs.next()) {
				Map<String, Object> row = Maps.newHashMap();
				for (int i = 0; i < numberOfColumns; i++) {
					String columnName = metadata.getColumnLabel(i + 1);
					row.put(columnName, rs.getObject(columnName));
				}
				out.add(row);
			}
			stmt.close();
		} finally {
			connection.close();
		}
		return out;
	}

	/**
	 * Each value is fetched by label, and JDBC's getObject(String) returns the first column with
	 * that label, so repeated labels repeat the first column's value.
	 */
	private List<List<Object>> queryForList(String sql) throws Exception {
		List<List<Object>> out = Lists.newArrayList();
		Connection connection = getConnection();
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData metadata = rs.getMetaData();
			int numberOfColumns = metadata.getColumnCount();

			while (rs.next()) {
				List<Object> row = Lists.newArrayList();
				for (int i = 0; i < numberOfColumns; i++) {
					String columnName = metadata.getColumnLabel(i + 1);
					row.add(rs.getObject(columnName));
				}
				out.add(row);
			}
			stmt.close();
		} finally {
			connection.close();
		}
		return out;
	}

	// connection stays open; closed by closeResultset
	private ResultSet query(String sql) throws Exception {
		Connection connection = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		stmt = connection.createStatement();
		rs = stmt.executeQuery(sql);
		return rs;
	}

	/**
	 * Binds each row's values by position 1..n, so every row must hold exactly as many values as
	 * the SQL has placeholders. The whole batch commits as one transaction.
	 */
	private void batchUpdate(String sql, List<List<Object>> batchList) throws Exception {
		Connection dbConnection = null;
		PreparedStatement preparedStatement = null;
		try {
			dbConnection = getConnection();
			preparedStatement = dbConnection.prepareStatement(sql);

			dbConnection.setAutoCommit(false);
			for (List<Object> row : batchList) {
				for (int j = 0; j < row.size(); j++) {
					Object val = row.get(j);
					preparedStatement.setObject(j + 1, val);
				}
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			dbConnection.commit();

		} finally {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
			if (dbConnection != null) {
				dbConnection.close();
			}
		}
	}

	/**
	 * Distinct value combinations of the given fields, under the same mode and ordering rules as
	 * buildSQL.
	 */
	List<List<Object>> queryMartForUniqueValues(String datamartID, DTO dto, List<Field> fields) throws Exception {
		StringBuffer sql = buildSQL(datamartID, dto, fields);
		return queryForList(sql.toString());
	}

	/**
	 * Base fields cannot be aggregated on a table joined to worklogs or history, because flatten
	 * gives one child row per entry. An issue with 3 worklogs appears 3 times, so a SUM over a
	 * base field would triple. hasMixedAgg therefore splits the work: base aggregates run on the
	 * base table alone, each child's aggregates run on their own joined table, and mergeMarts
	 * joins the results.
	 */
	public String createMartNew(DataSet dataset, DTO dto) throws Exception {
		boolean hasWorklog = false;
		boolean hasHistory = false;
		boolean hasMixedAgg = false;

		// Pre process to check fields in report
		Field worklogField = Fielder.findInFields("worklog", dto.getQueryFields());
		Field historyField = Fielder.findInFields("changelog", dto.getQueryFields());
		Field issueKeyField = Fielder.findInFields("issuekey", dto.getSchema());
		List<Field> allFields = dto.getAllFields();

		// Keep original column names for Tableau
		List<String> origColumnNames = Lists.newArrayList();
		// Column names are saved in allFields order and then cleared; preProcess gives them back
		// by position, so field order must not change in between.
		if (dto.isTableau()) {
			for (Field f : allFields) {
				origColumnNames.add(f.getColumnName());
			}

			// Remove Columnnames
			for (Field f : dto.getQueryFields()) {
				f.setColumnName("");
			}
		}

		if (worklogField != null) {
			hasWorklog = true;
		}
		if (historyField != null) {
			hasHistory = true;
		}
		for (Field f : allFields) { // intentionally all fields, including row,
									// column and data
			if (f.isAggregate() && Fielder.isNonWorklogField(f) && hasWorklog) {
				hasMixedAgg = true;
				break;
			}
			if (f.isAggregate() && Fielder.isNonHistoryField(f) && hasHistory) {
				hasMixedAgg = true;
				break;
			}
		}

		if (!dto.isTableau()) {
			Fielder.addHelpers(dto); // percent and avg are calculated later
										// using sub-aggregations, so we need to
										// add helpers now
			allFields = dto.getAllFields(true); // *with* helpers
		}

		String baseMartId = datamartID();
		String finalMartId = baseMartId;
		// Single path: base table, then one combined table joining every child, then the three
		// processing stages.
		if (!hasMixedAgg) {
			createBaseMart(baseMartId, dto, dataset, hasWorklog, hasHistory);
			finalMartId = createCombinedMart(baseMartId, dto, dataset, hasWorklog, hasHistory, issueKeyField, worklogField, historyField);
			finalMartId = processRawMart(finalMartId, dto, allFields, origColumnNames);
		} else {
			createBaseMart(baseMartId, dto, dataset, hasWorklog, hasHistory);
			// Base-only fields are processed on the base table, where each issue appears once;
			// passing null for origColumnNames assumes this path never runs in isTableau mode.
			Collection<Field> baseFields = dto.getAllFields();
			baseFields = Fielder.nonWorklogFields(baseFields);
			baseFields = Fielder.nonHistoryFields(baseFields);
			String finalBaseMartId = processRawMart(baseMartId, dto, baseFields, null);

			Collection<Field> nonAggrBaseFields = Fielder.nonAggregateFields(baseFields);
			// The JSON round trip gives Field objects built from a string, so the column renames
			// made during the worklog or history pass do not change the base pass's objects. The
			// clones come first in each child's field list so their final names line up with the
			// join in mergeMarts.
			Collection<Field> nonAggrBaseFieldsClone = JsonUtils.stringToType(JsonUtils.objectToJsonString(nonAggrBaseFields),
					new TypeReference<Collection<Field>>() {
					});

			if (hasWorklog) {
				String worklogDatamartID = createCombinedMart(baseMartId, dto, dataset, hasWorklog, false, issueKeyField, worklogField,
						null);
				Collection<Field> nonAggrBasePlusWlFields = Lists.newArrayList();
				nonAggrBasePlusWlFields.addAll(nonAggrBaseFieldsClone);
				Collection<Field> worklogFields = Fielder.worklogFields(allFields);
				nonAggrBasePlusWlFields.addAll(worklogFields);

				String finalWorklogMartId = processRawMart(worklogDatamartID, dto, nonAggrBasePlusWlFields, null);
				Fielder.removeHiddenFields(worklogFields); // now remove hidden before merging marts
				finalMartId = mergeMarts(finalBaseMartId, finalWorklogMartId, baseFields, worklogFields, nonAggrBaseFields);
				finalBaseMartId = finalMartId; // history, if any, merges into this mart
				// Worklog fields become part of baseFields so a following history merge carries
				// them over from the merged mart as A columns.
				baseFields.addAll(worklogFields);
			}
			if (hasHistory) {
				String historyDatamartID = createCombinedMart(baseMartId, dto, dataset, false, hasHistory, issueKeyField, null,
						historyField);
				Collection<Field> nonAggrBasePlusHsFields = Lists.newArrayList();
				nonAggrBasePlusHsFields.addAll(nonAggrBaseFieldsClone);
				Collection<Field> historyFields = Fielder.historyFields(allFields);
				nonAggrBasePlusHsFields.addAll(historyFields);

				String finalHistoryMartId = processRawMart(historyDatamartID, dto, nonAggrBasePlusHsFields, null);
				Fielder.removeHiddenFields(historyFields); // now remove hidden before merging marts
				// Joins on the same non-aggregate base fields; the merge name gains a second _MRG
				// suffix.
				finalMartId = mergeMarts(finalBaseMartId, finalHistoryMartId, baseFields, historyFields, nonAggrBaseFields);
			}
		}

		if (!dto.isTableau()) {
			Fielder.removeHelpers(dto); // remove helpers
			dto.getAllFields(true);
		}

		return finalMartId;
	}

	/**
	 * Renames each base field and then each child field to C0, C1, … in one sequence, so the
	 * merged table has unique names. Example: base x, y and child p give "A.x C0, A.y C1, B.p C2".
	 * The ON clause pairs the i-th non-aggregate base field with the child's column C<i>. The
	 * renamed Field objects are what later queries read.
	 */
	private String mergeMarts(String finalBaseMartId, String secondMartId, Collection<Field> baseFields, Collection<Field> wlOrHsFields, Collection<Field> nonAggrBaseFields) throws Exception {
		StringBuffer sql = new StringBuffer();
		Collection<Field> fields = Lists.newArrayList(); // Local field list
		List<String> colNames = Lists.newArrayList();

		int i = 0;
		for (Field f : baseFields) {
			String s = "A." + f.getColumnName();
			f.setColumnName("C" + i++);
			fields.add(f);
			colNames.add(s + " " + f.getColumnName());
		}

		for (Field f : wlOrHsFields) {
			String s = "B." + f.getColumnName();
			f.setColumnName("C" + i++);
			fields.add(f);
			colNames.add(s + " " + f.getColumnName());
		}

		sql.append("SELECT " + join(colNames) + " FROM " + finalBaseMartId + " A  JOIN " + secondMartId + " B ");
		if (nonAggrBaseFields.size() > 0) {
			List<String> joins = Lists.newArrayList();
			i = 0;
			for (Field f : nonAggrBaseFields) {
				joins.add("A." + f.getColumnName() + "=B.C" + i++);
			}
			sql.append(" ON " + join(" AND ", joins));
		}

		String combinedMartID = finalBaseMartId + "_MRG";
		createTable(combinedMartID, fields, false); // non-strict: dates stored as strings
		batchInsert(combinedMartID, fields, queryForList(sql.toString()));

		return combinedMartID;
	}

	// Function to create "from" table "Base+Worklog+History"
	private String createCombinedMart(String baseMartId, DTO dto, DataSet dataset, boolean hasWorklog, boolean hasHistory,
			Field issueKeyField, Field worklogField, Field historyField) throws Exception {
		StringBuffer sql = new StringBuffer();
		List<String> colNames = Lists.newArrayList();
		// Child fields are dropped when their flag is off, so the mixed path can build a
		// worklog-only and a history-only combined table from the same base.
		Collection<Field> fields = dto.getQueryFields();
		fields = hasWorklog ? fields : Fielder.nonWorklogFields(fields);
		fields = hasHistory ? fields : Fielder.nonHistoryFields(fields);
		for (Field f : fields) {
			if ("issuekey".equals(f.getId())) {
				// issuekey is qualified because the joined child tables also carry an issuekey
				// column, which would make the bare name ambiguous.
				colNames.add("A." + Fielder.name(f));
			} else {
				colNames.add(Fielder.name(f));
			}
		}
		sql.append("SELECT " + join(colNames) + " FROM " + baseMartId + " A ");

		// Form merge clause, left or inner join
		if (hasWorklog) {
			// A timesheet that neither includes issues without worklogs nor is a time-entry report
			// uses an inner join, which drops issues without any worklog; otherwise issues are
			// kept with NULL worklog columns.
			boolean innerJoin = dto.isTimesheet() && !dto.isIncludeNonWorklog() && !dto.isTimeEntry();
			String worklogDatamartID = createWorklogBaseMart(baseMartId, dto, dataset, issueKeyField, worklogField);
			sql.append((innerJoin ? " JOIN " : " LEFT OUTER JOIN ") + worklogDatamartID + " B ON A." + "issuekey" + "="
					+ "B." + "issuekey");
		}
		if (hasHistory) {
			String historyDatamartID = createHistoryBaseMart(baseMartId, dto, dataset, issueKeyField, historyField);
			sql.append(" LEFT OUTER JOIN " + historyDatamartID + " C ON A." + "issuekey" + "=" + "C." + "issuekey");
		}

		// Example: base DM_3 with both children gives DM_3_B_W_H_CB; the mixed path produces
		// DM_3_B_W_CB and DM_3_B_H_CB, which is why the flags are part of the name.
		String combinedMartID = baseMartId + "_B_" + (hasWorklog ? "W_" : "") + (hasHistory ? "H_" : "") + "CB";
		createTable(combinedMartID, fields, false); // non-strict: dates stored as strings
		batchInsert(combinedMartID, fields, queryForList(sql.toString()));
		return combinedMartID;
	}

	// Function to create base table
	private void createBaseMart(String baseMartId, DTO dto, DataSet dataset, boolean hasWorklog, boolean hasHistory) throws Exception {
		Collection<Field> fields = dto.getQueryFields();
		if (hasWorklog) {
			fields = Fielder.nonWorklogFields(fields);
		}
		if (hasHistory) {
			fields = Fielder.nonHistoryFields(fields);
		}
		createTable(baseMartId, fields, false); // non-strict: dates stored as strings
		batchInsert(baseMartId, fields, dataset.getIssues());
	}

	// Function to create Worklog table
	private String createWorklogBaseMart(String baseMartId, DTO dto, DataSet dataset, Field issueKeyField, Field worklogField)
			throws Exception {
		String worklogDatamartID = worklogDatamartID(baseMartId);
		Collection<Field> fields = Lists.newArrayList();
		fields.add(issueKeyField);
		fields.add(worklogField);

		createTable(worklogDatamartID, fields, false); // non-strict: dates stored as strings
		batchInsert(worklogDatamartID, fields, flatten(dataset.getWorklogs()));
		return worklogDatamartID;
	}

	// Function to create History table
	private String createHistoryBaseMart(String baseMartId, DTO dto, DataSet dataset, Field issueKeyField, Field historyField) throws Exception {
		String historyDatamartID = historyDatamartID(baseMartId);
		Collection<Field> fields = Lists.newArrayList();
		fields.add(issueKeyField);
		fields.add(historyField);

		createTable(historyDatamartID, fields, false); // non-strict: dates stored as strings
		batchInsert(historyDatamartID, fields, flatten(dataset.getHistory()));
		return historyDatamartID;
	}

	/**
	 * Chains the stage tables, for example DM_0_B_CB_DT, then _FL when filters exist, then _FN and
	 * _PC when percents exist. The copy lets preProcess append a field without changing the
	 * caller's collection.
	 */
	private String processRawMart(String datamartID, DTO dto, Collection<Field> fields, List<String> origColumnNames) throws Exception {
		List<Field> fieldsAsNewList = Lists.newArrayList(fields);
		datamartID = preProcess(datamartID, dto, fields, origColumnNames, fieldsAsNewList);

		// Tableau returns here
		if (dto.isTableau()) {
			return datamartID;
		}

		datamartID = applyFilters(datamartID, dto, fields, fieldsAsNewList);
		datamartID = postProcess(datamartID, dto, fields);

		return datamartID;
	}

	/**
	 * Copies the source into <id>_DT with every expression resolved and columns renamed. It adds
	 * the worklog author field when timesheet users exist but the report lacks it, because
	 * applyFilters builds the timesheet user filter from fieldsAsNewList.
	 */
	private String preProcess(String datamartID, DTO dto, Collection<Field> fields, List<String> origColumnNames,
			List<Field> fieldsAsNewList) throws Exception {
		boolean history = false;
		boolean aggregate = false;
		List<Field> hsGroupByFields = Lists.newArrayList();
		if (Fielder.historyFields(fields).size() > 0) { // if History field is
														// projected in report
			history = true;
		}
		if (dto.isTimesheet() && Fielder.worklogFields(fields).size() > 0) {
			List<String> timesheetUsers = dto.determineTimesheetUsers();
			if (timesheetUsers.size() > 0) {
				Field worklogAuthorField = Fielder.findInFields(SchemaBuilder.derivedFieldId("worklog", "author.name"), fields);
				if (worklogAuthorField == null) { // not in report
					worklogAuthorField = Fielder.findInFields(SchemaBuilder.derivedFieldId("worklog", "author.name"),
							dto.getSchema());
					fieldsAsNewList.add(worklogAuthorField); // change fieldsAsNewList by adding this item
				}
			}
		}

		int i = 0;
		List<String> colNames = Lists.newArrayList();
		for (Field f : fieldsAsNewList) { // fieldsAsNewList is changed above (a new field could be added)
			String exp = f.getExpression();
			
			if (f.isDate()) {
				if (Fielder.isWorklogField(f)) {
					// Worklog dates take each entry's author time zone through a DeepValue lookup;
					// other dates pass dto.getTimezone() as both zone arguments.
					exp = "AIO_APPLY_TIMEZONE(" + f.getExpression() + ",DeepValue('" + "worklog" + "','" + "worklog"
							+ "_author.timeZone'," + "worklog" + "), '" + escapeLiteral(dto.getTimezone()) + "')";
				} else {
					exp = "AIO_APPLY_TIMEZONE(" + f.getExpression() + ",'" + escapeLiteral(dto.getTimezone()) + "','"
							+ escapeLiteral(dto.getTimezone()) + "')";
				}
			}
			// Field expressions may refer to the current source table through this placeholder, so
			// it is replaced with the table being read.
			exp = StringUtils.replace(exp, "<<DATAMART_ID>>", datamartID); // Replaces
																			// datamartID

			// apply operation for Tableau
			if (dto.isTableau() && StringUtils.isNotBlank(f.getOperation())) {
				exp = "((" + exp + ")*1.0 " + f.getOperation() + ")";
			}

			// With history joined each issue has several rows, so measures are summed while every
			// other field becomes a GROUP BY key.
			if (history && f.isMeasure()) {
				exp = "SUM(CAST(" + exp + " AS DOUBLE))";
				aggregate = true;
			} else {
				hsGroupByFields.add(f);
			}
			// Columns become T0, T1, … by position, or in isTableau mode take back the saved names
			// by the same index.
			f.setColumnName(dto.isTableau() ? origColumnNames.get(i++) : "T" + (i++)); // T0, T1,
																						// t2...
			colNames.add(exp + " " + f.getColumnName());
		}

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT " + join(colNames) + " FROM " + datamartID);
		if (history && aggregate) {
			sql.append(groupBy(hsGroupByFields));
		}
		datamartID += "_DT";
		// strict=true stores date columns as TIMESTAMP so later filters and formatting work on
		// real timestamps.
		createTable(datamartID, fieldsAsNewList, true);
		batchInsert(datamartID, fieldsAsNewList, queryForList(sql.toString()));
		return datamartID;
	}

	/**
	 * Writes <id>_FL only when at least one filter exists; otherwise the id passes through
	 * unchanged. Only `fields` are selected, so the extra author column used for filtering does
	 * not go past this stage.
	 */
	private String applyFilters(String datamartID, DTO dto, Collection<Field> fields, List<Field> fieldsAsNewList) throws ParseException, Exception {
		List<String> strFilters = Lists.newArrayList(); // WHERE part
		if (dto.isTimesheet() && Fielder.worklogFields(fields).size() > 0) {
			// include only timesheet users' worklogs
			List<String> timesheetUsers = dto.determineTimesheetUsers();
			strFilters.addAll(FilterService.buildTimesheetFilters(dto, timesheetUsers, fieldsAsNewList));
		}
		strFilters.addAll(FilterService.nonAggregateFilters(dto, fieldsAsNewList));

		if (strFilters.size() > 0) {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT " + join(uniqNames(fields)) + " FROM " + datamartID);
			// Each filter is parenthesized, so "a OR b" and "c" join as "(a OR b) AND (c)" and
			// keep their own grouping.
			sql.append(" WHERE (" + Joiner.on(") AND (").join(strFilters) + ")");

			datamartID += "_FL";
			createTable(datamartID, fields, true);
			batchInsert(datamartID, fields, queryForList(sql.toString()));
		}

		return datamartID;
	}

	/**
	 * Hidden fields are removed from the shared field list and from the DTO's row list here.
	 * origFields keeps them, so aggregate HAVING filters and the filter-value reset still see
	 * them.
	 */
	private String postProcess(String datamartID, DTO dto, Collection<Field> fields) throws Exception {
		Collection<Field> origFields = Lists.newArrayList(fields);
		Fielder.removeHiddenFields(fields);
		Fielder.removeHiddenFields(dto.getRow());
		
		dto.getAllFields(true);

		List<String> colNames = Lists.newArrayList(); // SELECT part
		int i = 0;
		boolean hasPercent = false;
		// Wrapping order is link, date format, aggregate, operation, rounding, '-' default and
		// bucket. Example: numeric field X with SUM and operation "/60" becomes
		// "ROUND(((SUM(X))*1.0/60),2)".
		for (Field f : fields) {
			String exp = Fielder.name(f);
			f.setColumnName("C" + i++); // C0, C1, C2..
			if (Utils.isGrid(dto)) {
				LinkType linkType = LinkType.findByField(f);
				if (linkType != null) {
					exp = "AIO_LINK('" + escapeLiteral(linkType.getUrl()) + "'," + exp + ",'" + escapeLiteral(dto.getJiraBaseUrl()) + "',"
							+ linkType.isArray() + ")";
					f.setLink(true);
				}
			}
			if (f.isDate()) {
				exp = "AIO_FORMATDATETIME(" + exp + ",'" + escapeLiteral(f.getPattern()) + "')";
			}
			if (f.isAggregate()) {
				exp = f.getAggregateFunction() + "(" + exp + ")";
			}
			if (StringUtils.isNotBlank(f.getOperation())) {
				exp = "((" + exp + ")*1.0" + f.getOperation() + ")";
			}
			if (f.isNumber() && (f.isAggregate() || StringUtils.isNotBlank(f.getOperation()))) {
				exp = "ROUND(" + exp + ",2)";
			}
			// Non-numeric NULLs show as '-' except in isTableau mode, where NULL is kept.
			if (!f.isNumber() && !(dto.isTableau())) {
				exp = "NVL(" + exp + ",'" + "-" + "')";
			}
			if (f.isPercent()) {
				hasPercent = true;
			}
			if (f.getBuckets().size() > 0) {
				exp = "AIO_BUCKET(" + exp + ",'" + escapeLiteral(JsonUtils.objectToJsonString(f.getBuckets())) + "')";
			}
			colNames.add(exp + " " + f.getColumnName());
		}

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT " + join(colNames) + from(datamartID) + groupBy(fields));

		List<String> strFilters = FilterService.aggregateFilters(dto, origFields); // HAVING
		if (strFilters.size() > 0) {
			sql.append(" HAVING " + Joiner.on(" AND ").join(strFilters));
		}

		datamartID += "_FN";
		// Non-strict creation stores the formatted date strings as VARCHAR(50).
		createTable(datamartID, fields, false);
		batchInsert(datamartID, fields, queryForList(sql.toString()));

		// A count percent is its share of the column total over all of _FN: 5 out of a total of 20
		// gives 25. Other percents divide by the same row's _PCT_HLP helper: 3 over 12 gives 25.
		if (hasPercent) {
			colNames = Lists.newArrayList();
			for (Field f : fields) {
				if (f.isPercent()) {
					if (Fielder.isCount(f)) {
						colNames.add("((" + f.getColumnName() + "*100)/" + "(SELECT SUM(" + f.getColumnName() + ")  FROM " + datamartID
								+ "))");
					} else {
						String percentOverColName = Fielder.findInFields(f.getId() + "_PCT_HLP", dto.getHelpers()).getColumnName();
						colNames.add("((" + f.getColumnName() + "*100)/" + "AIO_NONZERO(" + percentOverColName + "))");
					}
				} else {
					colNames.add(f.getColumnName());
				}
			}

			sql = new StringBuffer();
			sql.append("SELECT " + join(colNames) + from(datamartID));
			datamartID += "_PC";
			createTable(datamartID, fields, false);
			batchInsert(datamartID, fields, queryForList(sql.toString()));
		}

		// Clears filter values on every original field so the DTO's Field objects carry no filters
		// past this run.
		for (Field f : origFields) // reset filter values
		{
			f.setFilterValue(null);
		}
		return datamartID;
	}

	/**
	 * Aliases come first so every later query can call them. The TCP server, which exposes the
	 * same named in-memory database, starts only in the DEV environment, and any failure while
	 * starting it is ignored.
	 */
	private DBEngine() throws Exception {
		createFunctionAliases();

		try {
			if (!"DEV".equals(Utils.getEnvironment())) {
				return; // the TCP server and its console are for development only
			}
			Server server = Server.createTcpServer().start();
			logger.debug("URL: jdbc:h2:" + server.getURL() + "/mem:" + DBNAME);
			logger.debug(
					"Start the H2 Console:\n$ cd lib; java -cp h2-1.4.192.jar org.h2.tools.Console -web -browser -webAllowOthers");
		} catch (Exception e) {

		}
	}

	/**
	 * Loading the driver class registers H2 with DriverManager; each call returns a new connection
	 * that the caller must close.
	 */
	private Connection getConnection() throws Exception {
		Connection dbConnection = null;
		Class.forName(DB_DRIVER);
		dbConnection = DriverManager.getConnection(DB_CONNECTION, DB_USER, DB_PASSWORD);
		return dbConnection;
	}

	/**
	 * Each list entry becomes one [issueKey, value] row; an issue with an empty list contributes
	 * no rows, and row order follows the map's key iteration.
	 */
	private List<List<Object>> flatten(Map<String, List<String>> records) {
		List<List<Object>> out = Lists.newArrayList();
		for (String issuekey : records.keySet()) {
			List<String> record = records.get(issuekey);
			for (String value : record) {
				List<Object> line = Lists.newArrayList();
				line.add(issuekey);
				line.add(value);
				out.add(line);
			}
		}
		return out;
	}

	/**
	 * Duplicate field names collapse to one column, so each row must hold one value per unique
	 * name. Rows go in chunks of 100, each committed separately: 250 rows give 0–99, 100–199 and
	 * 200–249, and an empty list executes nothing.
	 */
	private void batchInsert(String datamartID, Collection<Field> fields, List<List<Object>> fieldVals) throws Exception {
		StringBuffer sql = new StringBuffer();
		Set<String> uniqFieldNames = uniqNames(fields);
		sql.append("INSERT INTO " + datamartID + " (" + join(uniqFieldNames) + " ) VALUES (" + join(Collections.nCopies(uniqFieldNames.size(), "?")) + ")");

		int batchSize = 100;
		for (int j = 0; j < fieldVals.size(); j += batchSize) {
			List<List<Object>> batchList = fieldVals.subList(j, j + batchSize > fieldVals.size() ? fieldVals.size() : j + batchSize);
			batchUpdate(sql.toString(), batchList);
		}
	}

	/**
	 * The LinkedHashSet keeps field order and drops repeated "name type" definitions, matching the
	 * de-duplicated column list that batchInsert binds.
	 */
	private void createTable(String datamartID, Collection<Field> fields, boolean strict) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE " + datamartID + " (");
		Set<String> columns = Sets.newLinkedHashSet();
		for (Field field : fields) {
			columns.add(Fielder.name(field) + " " + dbtype(field, strict));
		}
		sql.append(join(columns));
		sql.append(")");
		execute(sql.toString());
	}

	/**
	 * Bucketed fields are forced to a long VARCHAR whatever their type. Numbers get (22,2), dates
	 * become TIMESTAMP when strict and VARCHAR(50) otherwise, and everything else gets (2000000)
	 * after its type's string form.
	 */
	private String dbtype(Field f, boolean strict) {
		FieldType type = f.getType();
		String length = "";
		if (f.getBuckets().size() > 0) {
			type = FieldType.VARCHAR;
			length = "(2000000)";
		}
		else if (f.isNumber()) {
			length = "(22,2)";
		}
		else if (f.isDate()) {
			if (strict) {
				type = FieldType.TIMESTAMP;
			} else {
				type = FieldType.VARCHAR;
				length = "(50)";
			}
		} else {
			length = "(2000000)";
		}
		return type + length;
	}


	/**
	 * De-duplicates names while keeping first-seen order, which createTable and batchInsert both
	 * rely on to line up columns and values.
	 */
	public Set<String> uniqNames(Collection<Field> fields) {
		return Sets.newLinkedHashSet(names(fields));
	}

	private List<String> names(Collection<Field> fields) {
		List<String> out = Lists.newArrayList();
		for (Field f : fields) {
			out.add(Fielder.name(f));
		}
		return out;
	}

	@SafeVarargs
	public static final String join(Collection<String>... collections) {
		return join(",", collections);
	}

	@SafeVarargs
	private static final String join(String joinOn, Collection<String>... collections) {
		if (joinOn == null) {
			joinOn = ",";
		}
		List<String> all = Lists.newArrayList();
		for (Collection<String> collection : collections) {
			all.addAll(collection);
		}
		return Joiner.on(joinOn).join(all);
	}

	/**
	 * The table is always aliased A; createCombinedMart's A.issuekey relies on the same alias it
	 * writes itself.
	 */
	private String from(String datamartID) {
		return "  FROM " + datamartID + " A ";
	}

	/**
	 * Doubles single quotes so the value stays inside a '...' SQL literal: it's becomes it''s; a
	 * null value comes back as null from StringUtils.replace.
	 */
	private static String escapeLiteral(String value) {
		return StringUtils.replace(value, "'", "''");
	}

	private String datamartID() {
		return "DM_" + (datamartID++);
	}

	private String worklogDatamartID(String datamartID) {
		return datamartID + "_WL";
	}

	private String historyDatamartID(String datamartID) {
		return datamartID + "_HS";
	}

	/**
	 * One key per result row, holding string values read by each field's column name in field
	 * order.
	 */
	private List<CrosstabKey> queryToKey(String sql, List<Field> fields) throws Exception {
		List<CrosstabKey> out = Lists.newArrayList();

		ResultSet rs = query(sql);
		while (rs.next()) {
			CrosstabKey key = new CrosstabKey();
			for (Field f : fields) {
				key.addValue(rs.getString(f.getColumnName()));
			}
			out.add(key);
		}
		closeResultset(rs);
		return out;
	}

	/**
	 * Keys combine the column values and then the row values, read by Fielder.name. A repeated key
	 * appends further values to the same list: 2 data fields over 2 rows with one key give 4
	 * values. Lookup relies on CompositeCrosstabKey's equals and hashCode.
	 */
	private Map<CompositeCrosstabKey, List<Object>> queryToCompositeKey(String sql, DTO dto) throws Exception {
		List<Field> row = dto.getRow();
		List<Field> column = dto.getColumn();
		List<Field> data = dto.getData();

		Map<CompositeCrosstabKey, List<Object>> dataTable = Maps.newHashMap();

		ResultSet rs = query(sql);
		while (rs.next()) {
			CompositeCrosstabKey compositeKey = new CompositeCrosstabKey();

			// Set column key
			CrosstabKey columnKey = new CrosstabKey();
			for (Field f : column) {
				columnKey.addValue(rs.getString(Fielder.name(f)));
			}
			compositeKey.setColumnKey(columnKey);

			// Set row key
			CrosstabKey rowKey = new CrosstabKey();
			for (Field f : row) {
				rowKey.addValue(rs.getString(Fielder.name(f)));
			}
			compositeKey.setRowKey(rowKey);

			// Set data value
			for (Field f : data) {
				List<Object> dataValues;
				if (dataTable.containsKey(compositeKey)) {
					dataValues = dataTable.get(compositeKey);
				} else {
					dataValues = Lists.newArrayList();
					dataTable.put(compositeKey, dataValues);
				}
				dataValues.add(rs.getObject(Fielder.name(f)));
			}
		}

		closeResultset(rs);
		return dataTable;
	}

	/**
	 * Statement and connection are fetched before anything is closed. Each close is tried
	 * separately, so one failure does not leave the others open.
	 */
	private void closeResultset(ResultSet rs) throws SQLException {
		Statement stmt = rs.getStatement();
		Connection conn = stmt.getConnection();
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
		}
		;
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
		}
		;
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
		}
		;
	}

	/**
	 * The base id is the text before the first "_" at or after index 3: DM_12_B_W_CB_DT_FN gives
	 * DM_12. Every known stage name is then dropped with IF EXISTS, so names that were never
	 * created are no-ops.
	 */
	public void dropMart(String finalDatamartID) {
		String baseMartId = finalDatamartID;
		try {
			baseMartId = StringUtils.substring(finalDatamartID, 0, StringUtils.indexOf(finalDatamartID, "_", 3));
		} catch (Exception e) {
		}
		;

		List<String> allTables = Lists.newArrayList();
		allTables.add(baseMartId);
		allTables.add(worklogDatamartID(baseMartId));
		allTables.add(historyDatamartID(baseMartId));
		allTables.add(baseMartId + "_B_" + "CB");
		allTables.add(baseMartId + "_B_W_" + "CB");
		allTables.add(baseMartId + "_B_H_" + "CB");
		allTables.add(baseMartId + "_B_W_H_" + "CB");

		// Iterates a snapshot because allTables grows inside the loop, which would otherwise break
		// the iteration.
		List<String> newList = Lists.newArrayList(allTables);
		for (String t : newList) {
			allTables.add(t + "_DT");
			allTables.add(t + "_DT_FN");
			allTables.add(t + "_DT_FN_PC");
			allTables.add(t + "_DT_FL_FN_PC");
			allTables.add(t + "_DT_FN_MRG");
			allTables.add(t + "_DT_FN_MRG_MRG");
			allTables.add(t + "_DT_FL");
			allTables.add(t + "_DT_FL_FN");
			allTables.add(t + "_DT_FL_FN_MRG");
			allTables.add(t + "_DT_FL_FN_MRG_MRG");
			allTables.add(t + "_DT_FN_PC_MRG");
			allTables.add(t + "_DT_FN_PC_MRG_MRG");
			allTables.add(t + "_DT_FL_FN_PC_MRG");
			allTables.add(t + "_DT_FL_FN_PC_MRG_MRG");
		}

		for (String t : allTables) {
			try {
				execute("DROP TABLE IF EXISTS " + t);
			} catch (Exception e) {
			}
		}
	}

}
