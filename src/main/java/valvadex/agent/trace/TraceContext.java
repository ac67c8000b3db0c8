package valvadex.agent.trace;

import valvadex.agent.api.trace.Response;

/**
 * One traced transaction.
 */
public class TraceContext {
	public long txid;
	public String method;
	public String uri;
	public String remoteAddr;
	public long startTime;
	public Response response;
	public Throwable exception;
	private boolean ended;

	/**
	 * True the first time only, so that a transaction is ended once.
	 */
	public synchronized boolean end() {
		if (ended) {
			return false;
		}
		ended = true;
		return true;
	}
}
