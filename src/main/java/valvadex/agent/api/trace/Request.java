package valvadex.agent.api.trace;

/**
 * What starting a transaction reads from an HTTP request.
 */
public interface Request {
	public String getRequestURI();

	public String getMethod();

	public String getRemoteAddr();
}
