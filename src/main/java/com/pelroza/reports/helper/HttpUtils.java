/*
 * Servlet helpers for reading a request body as one string, rebuilding the application's base URL
 * behind a proxy, and streaming a report export. exportToResponse sets headers and content type
 * first and only then lets ExportService write the body, since headers set after the response is
 * committed are ignored.
 */
package com.pelroza.reports.helper;

import com.google.common.io.CharStreams;
import com.pelroza.reports.model.DTO;
import com.pelroza.reports.service.ExportService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class HttpUtils {

	static Logger logger = Logger.getLogger(HttpUtils.class);

	public static String postData(HttpServletRequest request) throws IOException {
		return CharStreams.toString(request.getReader());
	}

	public static String getBaseUrl(HttpServletRequest request) {
		if(request != null) {
			String requestURL = request.getRequestURL().toString();
			String requestBaseURL = requestURL.substring(0, requestURL.indexOf("/", 8));
			String originalProtocol = request.getHeader("X-Forwarded-Proto");
			if(StringUtils.isNotBlank(originalProtocol)) {
				requestBaseURL = originalProtocol + requestBaseURL.substring(requestBaseURL.indexOf(":"));
			}
			String contextPath = request.getContextPath();
			if(StringUtils.isBlank(contextPath) || "/".equals(contextPath)) {
				return requestBaseURL;
			}
			else {
				return requestBaseURL+contextPath;
			}
		}
		else {
			return null;
		}
	}

	public static void exportToResponse(HttpServletResponse response, ExportService exportService,DTO dto,String format) throws IOException, Exception {
		// Normalizes "excel" so the file extension and the format passed to ExportService are both
		// "xlsx"; any format other than "pdf" gets the spreadsheet content type.
		if("excel".equals(format)) {
			format = "xlsx";
		}
		String exportFileName = Utils.generateExportFileName(dto.getName(),format);
		response.setHeader("Content-Disposition", "" + "inline" + "; filename=" + exportFileName);
		response.setHeader("X-Download-Options", "noopen");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("pdf".equals(format) ? "application/pdf" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet; charset=UTF-8");
		exportService.writeFileToOutputStream(response.getOutputStream(), format);
	}
}
