/*
 * Status and header reads pass straight to the wrapped servlet response, while the cookie,
 * redirect, message and html methods leave it untouched and return false, so callers learn that
 * nothing was set or sent.
 */
package valvadex.agent.jakarta;

import jakarta.servlet.http.HttpServletResponse;

import valvadex.agent.api.trace.Response;

/**
 * Adapts a jakarta servlet response to the agent's Response interface.
 */
public class ResponseWrap implements Response {
	HttpServletResponse res;

	public ResponseWrap(HttpServletResponse res) {
		this.res = res;
	}

	public int getStatus() {
		return res.getStatus();
	}

	public String getHeader(String key) {
		return res.getHeader(key);
	}

	public boolean setNewClientCookie(long wclientid) {
		return false;
	}

	public boolean sendRedirect(String url) {
		return false;
	}

	public boolean sendMessage(String message) {
		return false;
	}

	public boolean sendHtml(String html) {
		return false;
	}
}
