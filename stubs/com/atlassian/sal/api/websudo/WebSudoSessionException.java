// Stand-in for the tracker server's plug-in API (the host hands in the implementation).
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {
	public WebSudoSessionException(String message) {
		super(message);
	}
}
