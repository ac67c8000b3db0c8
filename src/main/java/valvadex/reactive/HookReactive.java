/*
 * Links Project Reactor pipelines to agent transaction traces through the "WTP-TXID"
 * subscriber-context key. traceSubscriber tags a Mono with the id, records errors on the
 * TraceContext and ends the HTTP transaction on any final signal. hookOperator installs a global
 * operator hook that wraps each subscriber whose context holds a known id in ContextLifter.
 */
package valvadex.reactive;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;
import reactor.core.Scannable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.core.publisher.SignalType;
import reactor.util.context.Context;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class HookReactive {

	static Configure configure = Configure.getInstance();

	public static <T> Mono<T> attachTxid(Mono<T> out, long txid) {
		return out.contextWrite(Context.of("WTP-TXID", txid));
	}

	public static <T> Flux<T> attachTxid(Flux<T> out, long txid) {
		return out.contextWrite(Context.of("WTP-TXID", txid));
	}

	public static <T> Mono<T> traceSubscriber(Mono<T> mono, TraceContext ctx) {
		try {

			// Without a trace the Mono comes back untouched: no context key and no
			// end-of-transaction call.
			if (ctx == null)
				return mono;

			return mono.contextWrite(Context.of("WTP-TXID", ctx.txid))
					.doOnError(new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) {
							// The stack is profiled only when trace_exception_stack is on, but the
							// exception is always kept on the context.
							if (ConfTrace.trace_exception_stack  ) {
								ctx.profile(throwable);
							}
							ctx.exception= throwable;
						}
					})
					.doFinally(new Consumer<SignalType>() {
						@Override
						public void accept(SignalType signalType) {
							// doFinally fires on completion, error or cancel, so the transaction
							// is ended in each case.
							TxTrace.endHttpTxAnyway(ctx, null);
						}
					})
					.doAfterTerminate(new Runnable() {
						@Override
						public void run() {
						}
					});
		} catch (Throwable e) {
			Logger.println(e.getMessage(), e);
		}
		// Reached only when building the chain threw, so the caller gets the original, untraced
		// Mono.
		return mono;
	}

	private static boolean isHook = false;

	public static void hookOperator() {
		if (isHook)
			return;
		// Set before registering, so later calls return early even if registration fails.
		isHook = true;

		try {
			Hooks.onEachOperator(TxTrace.class.getName(),
					Operators.lift(new BiFunction<Scannable, CoreSubscriber<? super Object>, CoreSubscriber<? super Object>>() {
						@Override
						public CoreSubscriber<? super Object> apply(Scannable scannable,
								CoreSubscriber<? super Object> subscriber) {
							try {
								// nothing to do with mono-callable
								if (scannable instanceof Fuseable.ScalarCallable)
									return subscriber;

								// else propagate the context
								Context context = subscriber.currentContext();
								Long txid = context.getOrDefault("WTP-TXID", null);
								// Pipelines without the id keep their subscriber and pay only a
								// context lookup.
								if (txid == null)
									return subscriber;
								TraceContext wctx = TraceContextManager.getContext(txid);
								if (wctx == null) {
									return subscriber;
								}
								// Non-scalar operators whose id maps to a live TraceContext get
								// their subscriber wrapped.
								return new ContextLifter<Object>(subscriber, scannable, null, wctx);
							} catch (Exception e) {
								Logger.println(e.getMessage(), e);
							}
							return subscriber;
						}
					}));
		} catch (Throwable e) {
			Logger.println(e.getMessage(), e);
		}
	}
}
