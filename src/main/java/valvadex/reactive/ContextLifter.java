package valvadex.reactive;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.util.context.Context;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Hands each signal on to the wrapped subscriber with the given transaction as the current
 * thread's context, and restores the previous one after.
 */
public class ContextLifter<T> implements CoreSubscriber<T> {
	private final CoreSubscriber<? super T> subscriber;
	private final TraceContext ctx;

	/**
	 * The scannable and the third argument come in the operator hook's form; neither is used.
	 */
	public ContextLifter(CoreSubscriber<? super T> subscriber, Scannable scannable, Object unused, TraceContext ctx) {
		this.subscriber = subscriber;
		this.ctx = ctx;
	}

	@Override
	public Context currentContext() {
		return subscriber.currentContext();
	}

	@Override
	public void onSubscribe(Subscription s) {
		lift(() -> subscriber.onSubscribe(s));
	}

	@Override
	public void onNext(T t) {
		lift(() -> subscriber.onNext(t));
	}

	@Override
	public void onError(Throwable t) {
		lift(() -> subscriber.onError(t));
	}

	@Override
	public void onComplete() {
		lift(subscriber::onComplete);
	}

	private void lift(Runnable signal) {
		TraceContext prev = TraceContextManager.setContext(ctx);
		try {
			signal.run();
		} finally {
			TraceContextManager.setContext(prev);
		}
	}
}
