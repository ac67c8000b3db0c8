/*
 * Adapts a servlet HttpServletRequest to the agent's Request interface by passing each call
 * straight to the wrapped request, so every result reflects that request's state at the moment of
 * the call.
 */
package valvadex.xtra.http;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import valvadex.agent.api.trace.Request;

public class RequestWrap implements Request {
	HttpServletRequest req;

	public RequestWrap(HttpServletRequest req) {
		this.req = req;
	}

	public Enumeration getHeaderNames() {
		return req.getHeaderNames();
	}

	public Enumeration getParameterNames() {
		return req.getParameterNames();
	}

	
	public String getHeader(String key) {
		return req.getHeader(key);
	}

	public String getParameter(String key) {
		return req.getParameter(key);
	}

	public String getRequestURI() {
		return req.getRequestURI();
	}
	
	public StringBuffer getRequestURL() {
		return req.getRequestURL(); 
	}

	public String getMethod() {
		return req.getMethod();
	}

	public String getQueryString() {
		return req.getQueryString();
	}

	public String getContentType() {
		return req.getContentType();
	}

	public String getRemoteAddr() {
		return req.getRemoteAddr();
	}

	/**
	 * The servlet API throws UnsupportedEncodingException for an unknown encoding name; it is
	 * caught and dropped here, so this method never reports that failure to its caller.
	 */
	public void setCharacterEncoding(String enc) {
		try {
			req.setCharacterEncoding(enc);
		} catch (UnsupportedEncodingException e) {
		}
	}

	
	/**
	 * Returns true because getAttribute and setAttribute below delegate to the servlet request's
	 * own attributes.
	 */
	public boolean isSupportAttr() {
		return true;
	}

	public Object getAttribute(String key) {
		return req.getAttribute(key);
	}

	public void setAttribute(String key, Object value) {
		req.setAttribute(key, value);
	}

}
