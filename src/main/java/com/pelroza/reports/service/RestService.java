/*
 * Serves the report REST API. process reads the action from the request path and finds the user
 * from a Base64-encoded token. On the cloud platform it also checks the tenant licence. It then
 * sends the request to myReports, migrateReports or runReport, which all write into one shared out
 * map. Any failure is caught in one place and recorded under "message" and "result". The static
 * helpers turn chart results and grids into a map with "columnNames" keyed C0, C1, … and "data"
 * rows using the same keys; jsonToHtml renders that same shape as an HTML table.
 */
package com.pelroza.reports.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.exception.LicenseExpiredException;
import com.pelroza.reports.helper.HttpUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.Field;
import com.pelroza.reports.model.Grid;
import com.pelroza.reports.model.GridCell;
import com.pelroza.reports.model.HeaderRow;
import com.pelroza.reports.model.MigratableReport;
import com.pelroza.reports.persistence.AioReport;
import com.pelroza.reports.persistence.AioTenant;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.TenantPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.servlet.PlatformTypeEnum;
import com.nimbusds.jose.util.Base64;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.OpenXML4JRuntimeException;

public class RestService {

	static Logger logger = Logger.getLogger(RestService.class);
	private ReportPersistenceService reportPersistenceService;
	private UserPersistenceService userPersistenceService;
	private TenantPersistenceService tenantPersistenceService;

	/**
	 * Creates its own report, user and tenant persistence services; any exception from their
	 * constructors propagates out of this constructor.
	 */
	public RestService() throws Exception {
		reportPersistenceService = new ReportPersistenceService();
		userPersistenceService = new UserPersistenceService();
		tenantPersistenceService = new TenantPersistenceService();
	}

	public void myReports(Map<String, Object> out,
			UserPersistenceService userService, AioUser user,
			HttpServletRequest request, PlatformTypeEnum platformType) throws SQLException {
		// The saved reports come back as an array and are wrapped in a list, because
		// JsonReadyReports takes a List.
		out.put("myReports",
				JsonReadyReports(
						Lists.newArrayList(userService
								.getSavedReports(user)), request, platformType));
		out.put("reportsSharedWithMe",
				JsonReadyReports(userService.getSharedReports(user), request, platformType));
	}

	/**
	 * Collects every saved report of every user in each tenant that shares the caller's tenant
	 * base URL, so several tenant records can contribute. Users are looked up through this
	 * instance's own service, while their reports come from the userService argument.
	 */
	public void migrateReports(Map<String, Object> out,
			UserPersistenceService userService, AioUser user,
			HttpServletRequest request, PlatformTypeEnum platformType) throws SQLException {
		
		List<MigratableReport> reports = Lists.newArrayList();
		AioTenant[] ts = tenantPersistenceService.findByBaseUrl(user.getTenant().getBaseUrl());
		for(AioTenant t: ts) {
			AioUser[] users = userPersistenceService.findByTenant(t);
			for(AioUser u: users) {
				AioReport[] savedReports = userService
					.getSavedReports(u);
				for(AioReport r: savedReports) {
					MigratableReport rp = new MigratableReport(r);					
					reports.add(rp);
				}
			}
		}
		
		out.put("tenantReports", reports);
	}

	/**
	 * Builds one map per report with its ID, name, last-modified date, type and two export links.
	 * Example: with base URL B on HOSTED and report ID 5, excelExportUrl is
	 * B/plugins/servlet/aio/rest/report/export?ID=5&format=excel.
	 */
	private List<Map<String, Object>> JsonReadyReports(
			List<AioReport> reports, HttpServletRequest request, PlatformTypeEnum platformType) {
		List<Map<String, Object>> out = Lists.newArrayList();
		for (AioReport r : reports) {
			// The base URL is fetched again on each pass, so the hosted suffix is added only once
			// per report.
			String baseUrl = HttpUtils.getBaseUrl(request);
			if(PlatformTypeEnum.HOSTED.equals(platformType)) {
				baseUrl = baseUrl + "/plugins/servlet";
			}
			
			Map<String, Object> m = Maps.newHashMap();
			m.put("ID", r.getID());
			m.put("name", r.getName());
			m.put("lastModifiedDate", r.getLastModified());
			m.put("type", r.getType());
			m.put("excelExportUrl", baseUrl + "/aio/rest/report/export?ID="
					+ r.getID() + "&format=excel");
			m.put("jsonExportUrl", baseUrl + "/aio/rest/report/export?ID="
					+ r.getID() + "&format=json");
			out.add(m);
		}
		return out;
	}

	/**
	 * Validates the ID and format, loads the report for this user, runs it and returns the
	 * requested format. A blank format passes validation and is returned as is; process then
	 * treats it as excel.
	 */
	public String runReport(Map<String, Object> out,
			UserPersistenceService userService, AioUser user,
			HttpServletRequest request,
			HttpServletResponse response, PlatformTypeEnum platformType) throws Exception {
		if (StringUtils.isBlank(request.getParameter("ID"))) {
			// Putting the message in out before throwing tells process to keep this text and skip
			// the error email.
			out.put("message", "Invalid report ID");
			throw new Exception();
		}

		String format = request.getParameter("format");
		if (StringUtils.isNotBlank(format)
				&& !"excel".equals(format)
				&& !"json".equals(format)
				&& !"pdf".equals(format)
				&& !"html".equals(format)) {
			out.put("message",
					"Invalid export format. Allowed values are excel, json and html.");
			throw new Exception();
		}

		OfflineReportService ors = new OfflineReportService();
		// A non-numeric ID makes parseInt throw, and process then reports that exception's
		// message.
		AioReport aioReport = reportPersistenceService.findByID(Integer
				.parseInt(request.getParameter("ID")), user);

		// The last flag is true only for the json and html formats.
		Map<String, Object> map = ors.run(aioReport,
				"API: " + aioReport.getID(),
				"json".equals(format) || "html".equals(format), platformType, request);

		if ("json".equals(format)) {
			out.put("results", map.get("viewData"));

		} else if ("html".equals(format)) {
			Map<String, Object> results = (Map<String, Object>) map
					.get("viewData");
			out.put("results", jsonToHtml(results));

		} else {
			// This branch covers excel, pdf and a blank format: it builds the file from the DTO
			// and the serialized view data and streams it into the response.
			DTO dto = (DTO) map.get("dto");
			ExportService exportService = new ExportService();
			exportService.export(dto,
					JsonUtils.objectToJsonString(map.get("viewData")));
			HttpUtils
					.exportToResponse(response, exportService, dto, format);
		}

		return format;
	}

	/**
	 * Expects the columnNames/data shape built by the helpers below. Header cells follow the order
	 * of the columnNames values, and each row's cells follow that row map's own order.
	 */
	private static Object jsonToHtml(Map<String, Object> json) {
		Map<String, String> columnNames = (Map<String, String>) json
				.get("columnNames");
		List<Map<String, Object>> data = (List<Map<String, Object>>) json
				.get("data");
		StringBuffer out = new StringBuffer();
		out.append("<table>");
		out.append("<tr>");
		for (String columnName : columnNames.values()) {
			out.append("<th>").append(StringEscapeUtils.escapeHtml4(columnName)).append("</th>");
		}
		out.append("</tr>");
		for (Map<String, Object> row : data) {
			out.append("<tr>");
			for (Object value : row.values()) {
				out.append("<td>").append(value).append("</td>");
			}
			out.append("</tr>");
		}
		out.append("</table>");
		return out.toString();
	}

	public void process(HttpServletRequest request,
			HttpServletResponse response, PlatformTypeEnum platformType, UserPersistenceService userService)
			throws IOException, JsonProcessingException {

		Map<String, Object> out = Maps.newHashMap();
		String format = "";
		boolean validAction = false;
		try {
			// A path of "/myReports" becomes "myReports"; if there is no path info the exception
			// is caught below.
			String action = request.getPathInfo().substring(1);
			
			String token = request.getParameter("token");
			if (StringUtils.isBlank(token)) {
				String auth = request.getHeader("Authorization");
				// The query parameter wins; the header is read only when it is blank, and its
				// first seven characters are dropped as the prefix.
				if (StringUtils.startsWith(auth, "Bearer")) {
					token = auth.substring(7);
				}
			}

			if (StringUtils.isBlank(token)) {
				out.put("message", "No access token provided");
				throw new Exception();
			}

			// The token is Base64-decoded before the user lookup.
			AioUser user = userService
					.findByRestApiToken(new Base64(token).decodeToString());
			if (user == null) {
				out.put("message", "Invalid token");
				throw new Exception();
			}
			 if(PlatformTypeEnum.CLOUD.equals(platformType)) {
				 AioTenant tenant = user.getTenant();
				 // A null licence flag counts as active. An inactive licence is refused only when
				 // the trial end is missing or already past.
				 boolean status = tenant.getLicenseActive() == null? true:tenant.getLicenseActive();
				 if(!status && (tenant.getTrialEnd() == null || 
					 tenant.getTrialEnd().before(new Date())))
					 throw new LicenseExpiredException(tenant.getAddOnKey());
			 }
			
			// The action checks are separate ifs, and validAction records whether any of them
			// matched.
			if ("migrateReports".equalsIgnoreCase(action)) {
				migrateReports(out, userService, user, request, platformType);
				validAction = true;
			}

			if ("myReports".equalsIgnoreCase(action)) {
				myReports(out, userService, user, request, platformType);
				validAction = true;
			}
				
			if ("report/export".equalsIgnoreCase(action)) {
				// format is set only after runReport returns, so a failed export leaves it empty
				// and the error map is printed as JSON.
				format = StringUtils.defaultIfBlank(runReport(out, userService, user, request, response, platformType), "excel");
				validAction = true;
			}

			if (!validAction) {
				out.put("message", "Invalid AIO Rest API endpoint: " + action);
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A message that is already set means a validation failure: it is kept and no email is
			// sent. Otherwise the exception's message is used and an error email is sent; a
			// failure while emailing is only printed.
			if (!out.containsKey("message")) {
				out.put("message", e.getMessage());
				try {
					if(!(e instanceof OpenXML4JRuntimeException)) { //email for all exception except this.
						new EmailService().sendErrorEmail(e,
								"Rest API: " + request.getQueryString(), "");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			// Added on every failure path, with or without a preset message.
			out.put("result", "Error");
		}

		// json writes only the results and html writes the table string. excel and pdf write
		// nothing, because the file has already been streamed. Anything else writes the whole out
		// map, including errors.
		if ("json".equals(format)) {
			response.getWriter().print(
					JsonUtils.objectToJsonString(out.get("results")));
		} else if ("html".equals(format)) {
			response.getWriter().print(out.get("results"));
		} else if ("excel".equals(format) || "pdf".equals(format)) {
		} else {
			response.getWriter().print(JsonUtils.objectToJsonString(out));
		}
	}

	/**
	 * Renames the DTO's fields in place to C0, C1, … and maps each result row by position.
	 * Example: fields Name and Count give columnNames {C0:Name, C1:Count}, and the row ["a",3]
	 * becomes {C0:"a", C1:3}. A row shorter than the field list throws.
	 */
	public static Object chartToJson(DTO dto, List<List<Object>> results) {
		Map<String, Object> out = Maps.newLinkedHashMap();
		Map<String, String> columnNames = Maps.newLinkedHashMap();
		List<String> lColumnNames = Lists.newArrayList();
		int _i = 0;
		for (Field field : dto.getAllFields()) {
			field.setColumnName("C" + _i);
			lColumnNames.add(field.getColumnName());
			columnNames.put(field.getColumnName(), field.getName());
			_i++;
		}

		List<Map<String, Object>> data = Lists.newArrayList();
		for (List<Object> row : results) {
			Map<String, Object> m = Maps.newLinkedHashMap();
			for (int i = 0; i < columnNames.size(); i++) {
				m.put(lColumnNames.get(i), row.get(i));
			}
			data.add(m);
		}

		out.put("columnNames", columnNames);
		out.put("data", data);
		return out;
	}

	public static Object gridToJson(DTO dto, Grid grid)
			throws JsonParseException, JsonMappingException,
			JsonProcessingException, IOException {
		// List reports are flattened from their single header row; all others are unpivoted as a
		// matrix.
		if (dto.isList()) {
			return toJsonList(grid);
		}

		return toJsonMatrix(dto, grid);
	}

	private static Object toJsonMatrix(DTO dto, Grid grid)
			throws JsonParseException, JsonMappingException,
			JsonProcessingException, IOException {
		Map<String, Object> jsonMap = Maps.newLinkedHashMap();

		// The JSON round trip gives a new DTO, so the column renaming below does not change the
		// caller's DTO.
		dto = JsonUtils.stringToType(JsonUtils.objectToJsonString(dto),
				new TypeReference<DTO>() {
				});

		Map<String, String> columnNames = Maps.newLinkedHashMap();
		int _i = 0;
		for (Field field : dto.getAllFields()) {
			field.setColumnName("C" + _i);
			columnNames.put(field.getColumnName(), field.getName());
			_i++;
		}
		jsonMap.put("columnNames", columnNames);

		int rowFieldCount = dto.getRow().size();
		int columnFieldCount = dto.getColumn().size();
		int dataFieldCount = dto.getData().size();

		// Row headers take one leading cell when there are zero or one row fields, and two when
		// there are more.
		int effectiveRowFieldCount = rowFieldCount > 1 ? 2 : 1;

		// This counts the cells in the last column-header row, minus the row-header cells, minus
		// one trailing cell. Example: 5 cells with one row field gives 5-1-1=3 flat records per
		// grid row.
		int flatRowsPerMatrixRow = grid.getHeaderRows()
				.get(columnFieldCount - 1).getHeaderCells().size()
				- effectiveRowFieldCount - 1;
		if (dto.isTimesheet()) {
			flatRowsPerMatrixRow = grid.getHeaderRows().get(0)
					.getHeaderCells().size() - 2;
		}
		List<Map<String, Object>> data = Lists.newArrayList();
		jsonMap.put("data", data);

		for (List<GridCell> dataRow : grid.getDataRows()) {
			// Each grid data row becomes flatRowsPerMatrixRow records; each record repeats the row
			// values, adds its column headers and adds its own data values.
			for (int i = 0; i < flatRowsPerMatrixRow; i++) {
				Map<String, Object> m = Maps.newLinkedHashMap();
				data.add(m);

				for (int j = 0; j < rowFieldCount; j++) {
					m.put(dto.getRow().get(j).getColumnName(), dataRow.get(j)
							.getV());
				}

				for (int j = 0; j < columnFieldCount; j++) {
					if (dto.isTimesheet()) {
						m.put(dto.getColumn().get(j).getColumnName(), grid
								.getHeaderRows().get(0).getHeaderCells()
								.get(1 + i).getV());
					} else {
						int headersSize = grid.getHeaderRows().get(j)
								.getHeaderCells().size()
								- effectiveRowFieldCount - 1;
						// oneValueCatersTo is how many consecutive records share one header at
						// this level. Example: 6 records and 4 cells at level 0 give headersSize 2
						// and oneValueCatersTo 3, so record 4 reads cell 1+4/3=2.
						int oneValueCatersTo = flatRowsPerMatrixRow
								/ headersSize;

						m.put(dto.getColumn().get(j).getColumnName(),
								grid.getHeaderRows().get(j).getHeaderCells()
										.get(effectiveRowFieldCount + i
												/ oneValueCatersTo).getV());
					}
				}

				for (int j = 0; j < dataFieldCount; j++) {
					m.put(dto.getData().get(j).getColumnName(),
							dataRow.get(rowFieldCount
									+ (i * dataFieldCount + j)).getV());
				}
			}
		}

		return jsonMap;
	}

	/**
	 * Fills the map only when the grid has exactly one header row; otherwise it returns an empty
	 * map. The footer is stored as a list holding one row.
	 */
	private static Object toJsonList(Grid grid) {
		Map<String, Object> jsonMap = Maps.newLinkedHashMap();

		if (grid.getHeaderRows().size() == 1) {
			Map<Object, Object> columnNames = Maps.newLinkedHashMap();
			jsonMap.put("columnNames", columnNames);

			HeaderRow headerRow = grid.getHeaderRows().get(0);

			int i = 0;
			for (GridCell gc : headerRow.getHeaderCells()) {
				columnNames.put("C" + i, gc.getV());
				i++;
			}

			List<Map<Object, Object>> dataVals = Lists.newArrayList();
			jsonMap.put("data", dataVals);

			for (List<GridCell> dataRow : grid.getDataRows()) {
				addListData(dataVals, dataRow);
			}

			// A fresh list keeps the footer row out of "data".
			dataVals = Lists.newArrayList();
			jsonMap.put("footer", dataVals);
			addListData(dataVals, grid.getFooterRow());
		}

		return jsonMap;
	}

	/**
	 * Appends one map to dataVals, keyed C0, C1, … in cell order.
	 */
	private static void addListData(List<Map<Object, Object>> dataVals,
			List<GridCell> dataRow) {
		Map<Object, Object> dataValRow = Maps.newLinkedHashMap();
		dataVals.add(dataValRow);
		int i = 0;
		for (GridCell gc : dataRow) {
			dataValRow.put("C" + i, gc.getV());
			i++;
		}
	}
}
