package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static final Map<Long, TraceContext> forwarded = new ConcurrentHashMap<Long, TraceContext>();

	/**
	 * The current thread's transaction, or null.
	 */
	public static TraceContext getContext() {
		return local.get();
	}

	/**
	 * A transaction forwarded to async work, until it ends; else null.
	 */
	public static TraceContext getContext(long txid) {
		return forwarded.get(txid);
	}

	static void forward(TraceContext ctx) {
		forwarded.put(ctx.txid, ctx);
	}

	/**
	 * Lets go of the current thread's transaction.
	 */
	public static void detach() {
		local.remove();
	}

	/**
	 * Makes ctx the current thread's transaction (null clears it) and returns the one it replaces.
	 */
	public static TraceContext setContext(TraceContext ctx) {
		TraceContext prev = local.get();
		local.set(ctx);
		return prev;
	}

	/**
	 * Clears an ending transaction from this thread and from the txid lookup.
	 */
	public static void end(TraceContext ctx) {
		if (local.get() == ctx) {
			local.remove();
		}
		forwarded.remove(ctx.txid);
	}
}
