package com.pelroza.reports.connect;

import javax.servlet.http.HttpServletRequest;

public class ConnectUtils {

	/**
	 * Copies the parameters the tracker adds to an add-on URL. The token comes from the jwt
	 * parameter or else from an "Authorization: JWT ..." header. Absent parameters stay null.
	 */
	public static AtlassianConnectContextParams extractAtlassianParamsFromRequest(HttpServletRequest request) {
		AtlassianConnectContextParams params = new AtlassianConnectContextParams();
		params.setLic(request.getParameter("lic"));
		params.setLoc(request.getParameter("loc"));
		params.setTz(request.getParameter("tz"));
		params.setCp(request.getParameter("cp"));
		params.setXdm_e(request.getParameter("xdm_e"));
		if (request.getParameter("xdm_c") != null) {
			params.setXdm_c(request.getParameter("xdm_c"));
		}
		params.setUser_id(request.getParameter("user_id"));
		params.setUser_key(request.getParameter("user_key"));
		String jwt = request.getParameter("jwt");
		String auth = request.getHeader("Authorization");
		if (jwt == null && auth != null && auth.startsWith("JWT ")) {
			jwt = auth.substring(4).trim();
		}
		params.setJwt(jwt);
		return params;
	}
}
