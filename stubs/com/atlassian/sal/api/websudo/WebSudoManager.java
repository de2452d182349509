// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebSudoManager {
	void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException;

	void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
