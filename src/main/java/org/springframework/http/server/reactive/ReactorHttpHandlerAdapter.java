/*
 * Wraps a Reactor Netty request and response, starts an HTTP transaction trace around the
 * handler's Mono, adds the transaction id to the request headers, and ends the trace once that
 * Mono terminates, passing along any error it emitted.
 */
package org.springframework.http.server.reactive;

import io.netty.handler.codec.http.HttpHeaders;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.OBJECT;
import valvadex.spring.netty.RequestWrapper;
import valvadex.spring.netty.ResponseWrapper;

@Weaving
public class ReactorHttpHandlerAdapter {
	public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {

		RequestWrapper req = new RequestWrapper(reactorRequest, reactorResponse);
		ResponseWrapper res = new ResponseWrapper(reactorResponse);
		TraceContext ctx = TxTrace.startHttpTx(req, res);
		// This call runs whether or not a trace was started, so ctx may be null from here on.
		Mono<Void> m = (Mono<Void>) OriginMethod.call();
		if (ctx != null) {
			TraceContext.asyncForward(ctx);
			// pass the transaction id on through the request headers
			HttpHeaders httpHeaders = reactorRequest.requestHeaders();
			httpHeaders.add("valvadex_ctx_trace_id", Long.toString(ctx.txid));
			ctx.asyncForward();
		}
		TraceContextManager.detach();
		// A mutable holder is needed because lambdas can only capture effectively final locals;
		// doOnError stores the error and doFinally reads it.
		OBJECT<Throwable> th = new OBJECT<Throwable>();
		return m.doOnError(ex -> {
			th.value = ex;

		})
				.doFinally((signal) -> {
					// doFinally fires on complete, error or cancel, so the transaction ends in
					// every case, with th.value null unless an error occurred.
					TxTrace.endHttpTxAnyway(ctx, th.value);
				});
	}

}
