/*
 * Dispatches report, team, admin and Tableau AJAX calls to persistence and service classes,
 * choosing the handler from the request's path info and wrapping each JSON result with timing
 * metrics in a single response object. Every non-export call reads a JSON body whose "data" member
 * is handed to the handler as a JSON string and whose "metrics" member may be recorded for cloud
 * deployments. The processIssues and published handlers leave the last result in the HTTP session
 * under "data" and "dto", and export and checkSession read that session state back. The platform
 * type and add-on key come from servlet init parameters, so init must run before any request is
 * handled.
 */
package com.pelroza.reports.servlet;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelroza.reports.exception.AjaxException;
import com.pelroza.reports.exception.ReportNotFoundException;
import com.pelroza.reports.helper.HttpUtils;
import com.pelroza.reports.helper.JsonUtils;
import com.pelroza.reports.helper.ResourceLoader;
import com.pelroza.reports.helper.Utils;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.model.OAuthParams;
import com.pelroza.reports.persistence.AdminPersistenceService;
import com.pelroza.reports.persistence.AioMetrics;
import com.pelroza.reports.persistence.AioTeam;
import com.pelroza.reports.persistence.AioTeamMember;
import com.pelroza.reports.persistence.AioUser;
import com.pelroza.reports.persistence.MetricsPersistenceService;
import com.pelroza.reports.persistence.ReportPersistenceService;
import com.pelroza.reports.persistence.TeamPersistenceService;
import com.pelroza.reports.persistence.UserPersistenceService;
import com.pelroza.reports.service.ExportService;
import com.pelroza.reports.service.OAuthService;
import com.pelroza.reports.service.ReportingService;
import com.pelroza.reports.service.SchemaBuilder;
import com.pelroza.reports.service.TableauService;
import com.pelroza.reports.service.TrendReportingService;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AjaxServlet extends HttpServlet
{
	private static final long serialVersionUID = 2421495792157233074L;

	static Logger logger = Logger.getLogger(AjaxServlet.class);

	/**
	 * Set once in init from the "platformType" init parameter; it stays null when that parameter
	 * is neither CLOUD nor HOSTED, and then no metrics are produced and no add-on key is exposed
	 * to the request.
	 */
	private PlatformTypeEnum platformType;
	/**
	 * Read only for HOSTED deployments; for CLOUD it keeps its null default.
	 */
	private String addOnKey = null;

	public AjaxServlet() throws Exception
	{
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		// The two checks are independent, so an unrecognised value leaves both fields untouched
		// rather than failing startup.
		if ("CLOUD".equals(config.getInitParameter("platformType")))
		{
			this.platformType = PlatformTypeEnum.CLOUD;
		}
		if ("HOSTED".equals(config.getInitParameter("platformType")))
		{
			this.platformType = PlatformTypeEnum.HOSTED;
			this.addOnKey = config.getInitParameter("addOnKey");
		}
		super.init(config);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET and POST share one handler, so every action can be called with either method.
		try
		{
			processRequest(request, response);
		}
		catch (AjaxException ae)
		{
			// Rethrown unchanged so the post data already attached inside processRequest is kept.
			throw ae;
		}
		catch(Exception e)
		{
			// Reached only for failures that happen before processRequest's own try block, such as
			// reading the path info, so no post data is known yet and null is passed.
			throw new AjaxException(e, null);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			processRequest(request, response);
		}
		catch (AjaxException ae)
		{
			throw ae;
		}
		catch(Exception e)
		{
			throw new AjaxException(e, null);
		}		
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Wall-clock milliseconds, subtracted from the end time to report server processing time
		// as "pt".
		long startTime = new Date().getTime();
		request.setCharacterEncoding("UTF-8");
		// The path info after the servlet mapping names the action, so a request to ".../save" has
		// path info "/save" and yields the action "save".
		String action = request.getPathInfo().substring(1);
		Object out = null;

		AioUser loggedInUser = (AioUser) request.getAttribute("loggedInUser");
		if (PlatformTypeEnum.HOSTED.equals(this.platformType))
		{
			// Makes the configured add-on key visible to the services called below through the
			// request.
			request.setAttribute("addOnKey", this.addOnKey);
		}

		String postData = null;
		try
		{
			if ("export".equals(action))
			{				
				// Export writes a spreadsheet straight to the response, so it skips the JSON
				// envelope and the metrics entirely.
				export(request, response);
			}
			else
			{				
				response.setContentType("application/json; charset=utf-8");

				postData = HttpUtils.postData(request);
				JsonNode postDataNode = JsonUtils.stringToJsonNode(postData);

				JsonNode metrics = null;
				if (JsonUtils.isNotJsonNull(postDataNode))
				{
					// From here on postData holds only the serialized "data" member, so the
					// handlers never see the envelope. If the body is JSON null, postData stays as
					// the raw body and metrics stays null. For example, a body of
					// {"data":42,"metrics":{...}} passes "42" to handlers such as delete.
					postData = JsonUtils.objectToJsonString(postDataNode.get("data"));
					metrics = postDataNode.get("metrics");
				}
				
				// Each action string is distinct, so at most one branch below matches; an unknown
				// action leaves out as null and still returns an envelope with "results": null.
				if ("schema".equals(action)) { out = schema(postData, loggedInUser, request); }
				if ("queryFields".equals(action)) { out = queryFields(postData, loggedInUser, request); }
				if ("processIssues".equals(action)) { out = processIssues(postData, loggedInUser, request); }
				if ("save".equals(action)) { out = save(postData, loggedInUser, request); }
				if ("open".equals(action)) { out = open(postData, loggedInUser, request); }				
				// Void actions report completion with the fixed success map; any failure skips it
				// and surfaces as an AjaxException instead.
				if ("share".equals(action)) { share(postData, loggedInUser, request); out = successMessage(); }
				if ("shareUsers".equals(action)) { out = shareUsers(request.getParameter("aioReportId"), loggedInUser); }
				if ("shareTeam".equals(action)) { shareTeam(postData, loggedInUser, request); out = successMessage(); }
				if ("shareTeamUsers".equals(action)) { out = shareTeamUsers(request.getParameter("aioTeamId"), loggedInUser); }
				if ("subscribe".equals(action)) { subscribe(postData, loggedInUser, request); out = successMessage(); }
				if ("scheduledReport".equals(action)) { out = scheduledReport(request.getParameter("aioReportId"), loggedInUser, request); }
				if ("delete".equals(action)) { delete(postData, loggedInUser); out = successMessage(); }
				if ("unpublish".equals(action)) { unpublish(postData, loggedInUser); out = successMessage(); }
				if ("copy".equals(action)) { copy(postData, loggedInUser); out = successMessage(); }
				if ("runNow".equals(action)) { runNow(postData, loggedInUser); out = successMessage(); }
				
				if ("trendJqls".equals(action)) { out = trendJqls(postData, loggedInUser, request); }
								
				if ("publish".equals(action)) { out = publish(postData, loggedInUser); }
				if ("published".equals(action)) { out = published(request); }

				if ("validateJql".equals(action)) { out = validateJql(postData, request); }
				if ("tableau_schema".equals(action)) { out = tableauSchema(request); }
				if ("tableau_issues".equals(action)) { out = tableauIssues(postData, request); }
				if ("tableau_issue_worklogs".equals(action)) { out = tableauIssueWorklogs(postData, request); }
				if ("tableau_issue_history".equals(action)) { out = tableauIssueHistory(postData, request); }
				
				if ("saveTeam".equals(action)) { saveTeam(postData, loggedInUser, request); out = successMessage(); }
				if ("deleteTeam".equals(action)) { deleteTeam(postData, loggedInUser); out = successMessage(); }
								
				if ("login".equals(action)) { login(postData, loggedInUser); out = successMessage(); }
				if ("savePermissions".equals(action)) { savePermissions(postData, loggedInUser); out = successMessage(); }
				if ("saveAddOnPreferences".equals(action)) { saveAddOnPreferences(postData, loggedInUser); out = successMessage(); }
				if ("saveMyPreferences".equals(action)) { saveMyPreferences(postData, loggedInUser); out = successMessage(); }
				if ("getPermissions".equals(action)) { out = getPermissions(loggedInUser); }
				if ("tableauAccessCode".equals(action)) { saveTableauAccessCode(postData, loggedInUser); out = successMessage(); }
				
				// Answers true only after processIssues or published has stored results in the
				// session, which tells the client whether an export can use session data.
				if ("checkSession".equals(action)) { out = (request.getSession().getAttribute("data") != null); }
				
				if ("myTeams".equals(action)) { out = myTeamsJson(loggedInUser); }
											
				long endTime = new Date().getTime();

			    Map<String, Object> outMap = Maps.newHashMap();
			    outMap.put("results", out);
			    // The metrics map is empty for non-cloud platforms, but the "metrics" key is
			    // always present in the envelope.
			    outMap.put("metrics", calculateMetrics(startTime, endTime, request, postData, metrics, loggedInUser, this.platformType));

				response.getWriter().print(JsonUtils.objectToJsonString(outMap));
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			// Any handler failure is logged and rethrown with the post data, so the error carries
			// the request content that caused it.
			throw new AjaxException(e, postData);
		}
	}

	private void saveTableauAccessCode(String postData, AioUser loggedInUser) throws SQLException, Exception
	{
		UserPersistenceService uas = new UserPersistenceService();
		uas.saveTableauAccessCode(loggedInUser, postData);
	}

	private void saveAddOnPreferences(String postData, AioUser loggedInUser) throws JsonParseException, JsonMappingException, SQLException, IOException, Exception
	{
		AdminPersistenceService aps = new AdminPersistenceService();
		aps.saveAddOnPreferences(loggedInUser, postData);
	}

	private void saveMyPreferences(String postData, AioUser loggedInUser) throws JsonParseException, JsonMappingException, SQLException, IOException, Exception
	{
		UserPersistenceService uas = new UserPersistenceService();
		uas.setMyPreferences(loggedInUser, postData);
	}

	private void login(String postData, AioUser loggedInUser) throws JsonParseException, JsonMappingException, IOException, Exception
	{
		UserPersistenceService uas = new UserPersistenceService();
		uas.login(loggedInUser, postData);
	}
	
	private void savePermissions(String postData, AioUser loggedInUser) throws JsonParseException, JsonMappingException, IOException, Exception
	{
		AdminPersistenceService aps = new AdminPersistenceService();
		aps.saveAddOnPermissions(loggedInUser, postData);
	}

	private Map<String, JsonNode> getPermissions(AioUser loggedInUser) throws JsonParseException, JsonMappingException, IOException, Exception
	{
		AdminPersistenceService aps = new AdminPersistenceService();
		return aps.fetchAddOnPermissions(loggedInUser);
	}

	private DTO published(HttpServletRequest request) throws JsonParseException, JsonMappingException, ReportNotFoundException, SQLException, ParseException, IOException, Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		// The published report is looked up by the "link" query parameter rather than by the post
		// body.
		DTO dto = rs.findPublishedResultsByLink(request.getParameter("link"), request.getAttribute("loggedInUser"));
		// Storing the results in the session lets a later export request build its spreadsheet
		// without resending the data.
		request.getSession().setAttribute("data", JsonUtils.objectToJsonString(dto.getPublishedResults()));
		request.getSession().setAttribute("dto", dto);		
		return dto;
	}
	
	private Object publish(String postData, AioUser loggedInUser) throws NumberFormatException, ReportNotFoundException, SQLException, Exception
	{
		Map<String, Object> params = JsonUtils.stringToType(postData, new TypeReference<Map<String, Object>>() {});
		ReportPersistenceService rs = new ReportPersistenceService();
		// The body must carry "aioReportId", whose string form must parse as an integer, and its
		// "data" member is stored as a JSON string.
		return rs.publish(Integer.parseInt(params.get("aioReportId").toString()), JsonUtils.objectToJsonString(params.get("data")), loggedInUser);
	}

	private Object trendJqls(String postData, AioUser loggedInUser, HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException, ParseException
	{
		TrendReportingService trs = new TrendReportingService();
		return trs.trendJqls(postDataToDTO(postData, loggedInUser, request));
	}

	/**
	 * Session data takes priority over request parameters, so an export after processIssues or
	 * published uses the stored results even if parameters are also sent.
	 */
	private void export(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String data = null;
		DTO dto = null;
		
		if (request.getSession().getAttribute("data") == null)
		{
			data = request.getParameter("data");
			// Without session data the caller must send both the "data" and "dto" parameters, the
			// latter as DTO JSON.
			dto = JsonUtils.stringToType(request.getParameter("dto"), new TypeReference<DTO>() {});
		}
		else
		{
			data = (String) request.getSession().getAttribute("data");
			dto = (DTO) request.getSession().getAttribute("dto");
		}
							
		ExportService exportService = new ExportService();
		exportService.export(dto, data);
		// The workbook is produced in xlsx format and written to the response by the helper, not
		// returned as JSON.
		HttpUtils.exportToResponse(response, exportService, dto, "xlsx");
	}

	/**
	 * The id arrives as the serialized "data" value, so that value must render as plain digits for
	 * parseInt; otherwise a NumberFormatException fails the request.
	 */
	private void delete(String aioReportId, AioUser loggedInUser) throws NumberFormatException, Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		rs.delete(Integer.parseInt(aioReportId), loggedInUser);
	}

	/**
	 * Unlike report deletion, the team id is passed on as a string without integer parsing.
	 */
	private void deleteTeam(String teamId, AioUser loggedInUser) throws NumberFormatException, Exception
	{
		TeamPersistenceService rs = new TeamPersistenceService();
		rs.delete(teamId, loggedInUser);
	}

	private void unpublish(String aioReportId, AioUser loggedInUser) throws NumberFormatException, ReportNotFoundException, SQLException, Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		rs.unpublish(Integer.parseInt(aioReportId), loggedInUser);
	}

	private void copy(String aioReportId, AioUser loggedInUser) throws NumberFormatException, Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		rs.copy(Integer.parseInt(aioReportId), loggedInUser);
	}

	private void runNow(String aioReportId, AioUser loggedInUser) throws NumberFormatException, Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		rs.runNow(Integer.parseInt(aioReportId), loggedInUser);
	}
	
	/**
	 * Takes the report id from the "aioReportId" query parameter, not from the post body.
	 */
	private List<Map<String, String>> shareUsers(String aioReportId, AioUser loggedInUser) throws NumberFormatException, ReportNotFoundException, SQLException, Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		return rs.shareUsers(Integer.parseInt(aioReportId), loggedInUser);
	}

	private List<Map<String, String>> shareTeamUsers(String teamId, AioUser loggedInUser) throws NumberFormatException, ReportNotFoundException, SQLException, Exception
	{
		TeamPersistenceService rs = new TeamPersistenceService();
		return rs.shareTeamUsers(teamId, loggedInUser);
	}
	
	private void share(String postData, AioUser loggedInUser, HttpServletRequest request) throws JsonParseException, JsonMappingException, ReportNotFoundException, SQLException, IOException, Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		rs.share(postDataToDTO(postData, loggedInUser, request), loggedInUser);
	}

	/**
	 * The team share request is passed on as a raw JSON tree, not bound to a DTO.
	 */
	private void shareTeam(String postData, AioUser loggedInUser, HttpServletRequest request) throws JsonParseException, JsonMappingException, ReportNotFoundException, SQLException, IOException, Exception
	{
		TeamPersistenceService rs = new TeamPersistenceService();
		rs.shareTeam(JsonUtils.stringToJsonNode(postData), loggedInUser);
	}

	private void saveTeam(String postData, AioUser loggedInUser, HttpServletRequest request) throws JsonParseException, JsonMappingException, ReportNotFoundException, SQLException, IOException, Exception
	{
		TeamPersistenceService rs = new TeamPersistenceService();
		rs.createOrUpdate(postDataToDTO(postData, loggedInUser, request), loggedInUser);
	}

	/**
	 * initOAuth fills the output map with whatever OAuth state it produces; the stored schedule is
	 * looked up and added under "schedule" only when initOAuth returns true.
	 */
	private Map<String, Object> scheduledReport(String aioReportId, AioUser loggedInUser, HttpServletRequest request) throws NumberFormatException, ReportNotFoundException, SQLException, Exception
	{
		Map<String, Object> out = Maps.newHashMap();
		boolean valid = OAuthService.getInstance().initOAuth(OAuthParams.build(this.platformType, request, loggedInUser, null), out);
		if (valid)
		{
			ReportPersistenceService rs = new ReportPersistenceService();
			out.put("schedule", rs.scheduledReport(Integer.parseInt(aioReportId), loggedInUser));
		}
		return out;
	}

	private void subscribe(String postData, AioUser loggedInUser, HttpServletRequest request) throws JsonParseException, JsonMappingException, ReportNotFoundException, SQLException, IOException, Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		rs.subscribe(postDataToDTO(postData, loggedInUser, request), loggedInUser);
	}

	/**
	 * The schema carried inside the posted DTO is passed separately so the persistence layer can
	 * open the report against it.
	 */
	private DTO open(String postData, AioUser loggedInUser, HttpServletRequest request) throws Exception
	{
		DTO dto = postDataToDTO(postData, loggedInUser, request);
		ReportPersistenceService rs = new ReportPersistenceService();
		return rs.open(dto, loggedInUser, dto.getSchema());
	}

	private Object save(String postData, AioUser loggedInUser, HttpServletRequest request) throws Exception
	{
		ReportPersistenceService rs = new ReportPersistenceService();
		return rs.save(postDataToDTO(postData, loggedInUser, request), loggedInUser);
	}
	
	private Map<String, Object> schema(String postData, AioUser loggedInUser, HttpServletRequest request) throws Exception
	{
		SchemaBuilder sc =  new SchemaBuilder();
		return sc.build(JsonUtils.stringToType(postData, new TypeReference<JsonNode>() {}), loggedInUser, new AdminPersistenceService());
	}

	private Map<String, Object> queryFields(String postData, AioUser loggedInUser, HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException
	{
		return SchemaBuilder.queryFields(postDataToDTO(postData, loggedInUser, request));
	}
	
	/**
	 * The false flag and the user are passed straight to the reporting service; its result map
	 * must contain "viewData" and "dto", which are cached in the session for export and
	 * checkSession.
	 */
	private Map<String, Object> processIssues(String postData, AioUser loggedInUser, HttpServletRequest request) throws Exception
	{
		ReportingService rs = new ReportingService();
		Map<String, Object> map = rs.process(postDataToDTO(postData, loggedInUser, request), false, loggedInUser);		

		request.getSession().setAttribute("data", JsonUtils.objectToJsonString(map.get("viewData")));
		request.getSession().setAttribute("dto", map.get("dto"));
		
		return map;
	}

    /**
     * In the DEV environment the given data is ignored and the classpath resource "postdata" is
     * returned as UTF-8 text instead; every other environment returns the input unchanged.
     */
    public String debugPostData(String postData) throws IOException
    {
        String out = null;
        if ("DEV".equals(Utils.getEnvironment()))
        {
            out = IOUtils.toString(ResourceLoader.getClasspathResourceInputStream("postdata"), "UTF-8");
        }
        else
        {
        	out = postData;
        }
        return out;
    }

	/**
	 * The JQL defaults to an empty string, and the access code stays null unless the body holds a
	 * non-null "tableauAccessCode". Both are checked together with the "link" query parameter by
	 * the Tableau service.
	 */
	private Object validateJql(String postData, HttpServletRequest request) throws Exception
	{
		String jql = "";
		String tableauAccessCode = null;
		JsonNode postDataNode = JsonUtils.stringToJsonNode(postData);
		if (JsonUtils.isNotJsonNull(postDataNode.get("jql")))
		{
			jql = postDataNode.get("jql").asText();
		}
		if (postDataNode.has("tableauAccessCode"))
		{
			if (JsonUtils.isNotJsonNull(postDataNode.get("tableauAccessCode")))
			{
				tableauAccessCode = postDataNode.get("tableauAccessCode").asText();
			}
		}
		TableauService ts = new TableauService();		
		return ts.validateJql(jql, tableauAccessCode, request.getParameter("link"), this.platformType, request);
	}
	
	/**
	 * All Tableau handlers identify their data source by the "link" query parameter and pass the
	 * platform type on so the service can treat cloud and hosted callers differently.
	 */
	private Object tableauSchema(HttpServletRequest request) throws Exception
	{
		TableauService ts = new TableauService();		
		return ts.schema(request.getParameter("link"), this.platformType, request);
	}

	private Object tableauIssues(String postData, HttpServletRequest request) throws Exception
	{
		TableauService ts = new TableauService();		
		return ts.issues(JsonUtils.stringToJsonNode(postData), request.getParameter("link"), this.platformType, request);
	}

	private Object tableauIssueWorklogs(String postData, HttpServletRequest request) throws Exception
	{
		TableauService ts = new TableauService();		
		return ts.issueWorklogs(JsonUtils.stringToJsonNode(postData), request.getParameter("link"), this.platformType, request);
	}

	private Object tableauIssueHistory(String postData, HttpServletRequest request) throws Exception
	{
		TableauService ts = new TableauService();		
		return ts.issueHistory(JsonUtils.stringToJsonNode(postData), request.getParameter("link"), this.platformType, request);
	}
		
	/**
	 * Builds a map keyed by team ID, each value holding the team name and a list of username and
	 * userkey pairs for its members. For example, team 7 with one member gives {7: {"name": ...,
	 * "members": [{"username": ..., "userkey": ...}]}}. A repeated team ID would overwrite the
	 * earlier entry.
	 */
	private Map<Integer, Map<String, Object>> myTeamsJson(AioUser loggedInUser) throws Exception
	{
		Map<Integer, Map<String, Object>> teamsById = Maps.newHashMap();
		
		TeamPersistenceService ps = new TeamPersistenceService();
		List<AioTeam> teams = ps.getUserTeams(loggedInUser);
		
		for (AioTeam team : teams)
		{
			Map<String, Object> teamMap = Maps.newHashMap();
			
			teamMap.put("name", team.getName());
			
			List<Map<String, String>> memberKeys = Lists.newArrayList();
			for (AioTeamMember teamMember : team.getMembers())
			{
				Map<String, String> member = Maps.newHashMap();
				
				member.put("username", teamMember.getUser().getUsername());
				member.put("userkey", teamMember.getUser().getUserkey());				
				
				memberKeys.add(member);
			}
			teamMap.put("members", memberKeys);			
			
			teamsById.put(team.getID(), teamMap);
		}
		
		return teamsById;
	}
	
	/**
	 * Binds the posted JSON to a DTO and overrides its timezone with the logged-in user's, so
	 * report dates follow the user rather than the client. Without a user the timezone from the
	 * body is kept.
	 */
	private DTO postDataToDTO(String postData, AioUser loggedInUser, HttpServletRequest request) throws IOException, JsonParseException, JsonMappingException
	{		
		DTO dto = JsonUtils.stringToType(postData, new TypeReference<DTO>() { });
		if (loggedInUser != null)
		{
			dto.setTimezone(loggedInUser.getTimeZone());
		}

		// The debug line dereferences the user, tenant and issue list; any exception there, such
		// as a null user or issue list, is swallowed so logging can never fail the request.
		try
		{
			logger.debug(loggedInUser.getTenant().getBaseUrl() + ", " + loggedInUser.getUserkey() + ", " + loggedInUser.getTenant().getAddOnKey() + ", " + loggedInUser.getTenant().getLicense() + ", " + dto.getAioReportId() + ", " + dto.getIssues().size() + ", " + loggedInUser.getTimeZone());
		}
		catch(Exception e){}

		return dto;
	}

	/**
	 * Returns an empty map unless the platform is CLOUD. Any exception while collecting metrics is
	 * swallowed so the real result is still returned.
	 */
	private Map<String, Object> calculateMetrics(long startTime, long endTime, HttpServletRequest request, String postData, JsonNode metrics, AioUser loggedInUser, PlatformTypeEnum platformType)
	{
		Map<String, Object> out = Maps.newHashMap();
				
		if (PlatformTypeEnum.CLOUD.equals(platformType))
		{
			try		
			{
				if (metrics != null)
				{					
					// Client-supplied timings are stored only when the request envelope contained
					// a "metrics" member.
					logMetrics(postData, loggedInUser, request, metrics);
				}

				out.put("path", request.getRequestURI());
				out.put("st", request.getParameter("_")); // browser start time 
				out.put("pt", endTime - startTime); // processing time
				
				if (StringUtils.isNotBlank(postData))
				{
					// Size in whole kilobytes by integer division of the default-charset byte
					// count, so 2500 bytes gives 2 and anything under 1000 bytes gives 0. It
					// measures the "data" part only, since postData was replaced earlier.
					out.put("sz", postData.getBytes().length / 1000);
				}
			}
			catch(Exception e){}
		}
		
		return out;
	}

	/**
	 * Persists one metrics record from the client's "st", "et", "pt", "sz" and "path" values plus
	 * server-side context. Transit time is the round trip minus processing: st=1000, et=1500 and
	 * pt=120 give 380. Any failure, such as a missing field, a non-numeric value or a null user,
	 * is ignored so metrics never affect the response.
	 */
	private void logMetrics(String postData, AioUser loggedInUser, HttpServletRequest request, JsonNode metrics)
	{
		try
		{
			MetricsPersistenceService mps = new MetricsPersistenceService();
			
			// The times are read as text and parsed, so both numeric and string JSON values work
			// as long as they hold digits.
			Long startTime = Long.parseLong(metrics.get("st").asText());
			Long endTime = Long.parseLong(metrics.get("et").asText());
			Long processingTime = Long.parseLong(metrics.get("pt").asText());			
			
			AioMetrics aioMetrics = mps.createStub();
			aioMetrics.setTimeZone(loggedInUser.getTimeZone());
			aioMetrics.setTransitTime(endTime - startTime - processingTime);
			aioMetrics.setProcessingTime(processingTime);
			aioMetrics.setDataSizeKb(metrics.get("sz").asLong());
			aioMetrics.setPath(metrics.get("path").asText());
			aioMetrics.setRequestDate(new Date());
			aioMetrics.setServer(Utils.getEnvironment());
			aioMetrics.setBaseUrl(loggedInUser.getTenant().getBaseUrl());
			aioMetrics.setUsername(loggedInUser.getUsername());
			 
			mps.save(aioMetrics);
		}
		catch(Exception e){}		
	}
	
	/**
	 * Gives every void action the same {"message": "success"} result so the client can handle them
	 * uniformly.
	 */
	private Object successMessage()
	{
		Map<String, String> result = Maps.newHashMap();
		result.put("message", "success");
		
		return result;
	}	
}
