package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	/**
	 * The current thread's transaction, or null.
	 */
	public static TraceContext getContext() {
		return local.get();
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
	 * Clears an ending transaction from this thread.
	 */
	public static void end(TraceContext ctx) {
		if (local.get() == ctx) {
			local.remove();
		}
	}
}
