package valvadex.agent.api.trace;

import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Starts and ends HTTP transactions; each ended transaction prints one line.
 */
public class TxTrace {
	static Configure conf = Configure.getInstance();

	/**
	 * Null while the current thread already has a transaction, so nested calls of one request make
	 * one transaction.
	 */
	public static TraceContext startHttpTx(Request req, Response res) {
		if (!conf.transaction_enabled || TraceContextManager.getContext() != null) {
			return null;
		}
		TraceContext ctx = new TraceContext();
		ctx.txid = ThreadLocalRandom.current().nextLong();
		ctx.method = req.getMethod();
		ctx.uri = req.getRequestURI();
		ctx.remoteAddr = req.getRemoteAddr();
		ctx.response = res;
		ctx.startTime = System.currentTimeMillis();
		TraceContextManager.setContext(ctx);
		return ctx;
	}

	/**
	 * Null lets the request through; there is no rule that blocks one.
	 */
	public static Object reject(TraceContext ctx) {
		return null;
	}

	/**
	 * Leaves a transaction forwarded to async work to endHttpTxAnyway.
	 */
	public static void endHttpTx(TraceContext ctx, Throwable th) {
		if (ctx != null && !ctx.async) {
			endHttpTxAnyway(ctx, th);
		}
	}

	/**
	 * Ends the transaction once: records status, error (th, else ctx.exception) and elapsed time.
	 */
	public static void endHttpTxAnyway(TraceContext ctx, Throwable th) {
		if (ctx == null || !ctx.end()) {
			return;
		}
		TraceContextManager.end(ctx);
		Throwable error = th != null ? th : ctx.exception;
		Logger.println("tx " + ctx.txid + " " + ctx.method + " " + ctx.uri + " status=" + ctx.response.getStatus()
				+ " elapsed=" + (System.currentTimeMillis() - ctx.startTime) + "ms"
				+ (error == null ? "" : " error=" + error), ctx.profiled);
	}
}
