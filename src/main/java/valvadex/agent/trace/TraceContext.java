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
	public boolean async;
	public Throwable profiled;
	private boolean ended;

	/**
	 * Keeps the throwable, with its stack, for the transaction's line.
	 */
	public void profile(Throwable th) {
		profiled = th;
	}

	/**
	 * Keeps ctx findable by TraceContextManager.getContext(txid) after the thread lets go of it.
	 */
	public static void asyncForward(TraceContext ctx) {
		TraceContextManager.forward(ctx);
	}

	/**
	 * Leaves the end of this transaction to TxTrace.endHttpTxAnyway.
	 */
	public void asyncForward() {
		async = true;
	}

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
