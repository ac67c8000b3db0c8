package valvadex.agent.jakarta;

import jakarta.servlet.http.HttpServletRequest;

import valvadex.agent.api.trace.Request;

/**
 * Adapts a jakarta servlet request to the agent's Request interface.
 */
public class RequestWrap implements Request {
	HttpServletRequest req;

	public RequestWrap(HttpServletRequest req) {
		this.req = req;
	}

	public String getRequestURI() {
		return req.getRequestURI();
	}

	public String getMethod() {
		return req.getMethod();
	}

	public String getRemoteAddr() {
		return req.getRemoteAddr();
	}
}
