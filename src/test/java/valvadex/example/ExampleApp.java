package valvadex.example;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;

/**
 * A small application like a user's, to run under the agent: embedded Tomcat with a filter,
 * a servlet that answers (/hello), one that throws (/fail), and the default servlet (404 for
 * anything else); and Reactor Netty with Spring's ReactorHttpHandlerAdapter, where /error ends in
 * an error, /flux (through HookReactive.attachTxid) and /mono (through HookReactive.traceSubscriber;
 * /mono-error fails) answer "true" for each operator on another thread that saw the request's
 * transaction, and any other path answers after a delay, on another thread, with the
 * valvadex_ctx_trace_id request header.
 */
public class ExampleApp {

	public static void main(String[] args) throws Exception {
		startTomcat(8080);
		startNetty(8081);
		System.out.println("Tomcat on http://localhost:8080/hello, /fail; Reactor Netty on http://localhost:8081");
		Thread.currentThread().join();
	}

	public static Tomcat startTomcat(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		Context ctx = tomcat.addContext("", tomcat.getServer().getCatalinaBase().getPath());
		Tomcat.addServlet(ctx, "hello", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.getWriter().print("hello");
			}
		});
		ctx.addServletMappingDecoded("/hello", "hello");
		Tomcat.addServlet(ctx, "fail", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
				throw new ServletException("boom");
			}
		});
		ctx.addServletMappingDecoded("/fail", "fail");
		Tomcat.addServlet(ctx, "default", new DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");
		FilterDef filter = new FilterDef();
		filter.setFilterName("pass");
		filter.setFilter((Filter) (req, res, chain) -> chain.doFilter(req, res));
		ctx.addFilterDef(filter);
		FilterMap map = new FilterMap();
		map.setFilterName("pass");
		map.addURLPattern("/*");
		ctx.addFilterMap(map);
		tomcat.getConnector();
		tomcat.start();
		return tomcat;
	}

	public static DisposableServer startNetty(int port) {
		HttpHandler handler = (req, res) -> {
			String path = req.getPath().value();
			if (path.equals("/error")) {
				return Mono.error(new IllegalStateException("boom"));
			}
			TraceContext ctx = TraceContextManager.getContext();
			Flux<DataBuffer> seen = Flux.range(0, 2).publishOn(Schedulers.boundedElastic())
					.map(i -> res.bufferFactory().wrap(((TraceContextManager.getContext() == ctx) + " ").getBytes()));
			if (path.equals("/flux")) {
				return res.writeWith(HookReactive.attachTxid(seen, ctx.txid));
			}
			if (path.startsWith("/mono")) {
				return HookReactive.traceSubscriber(seen.collectList().flatMap(list -> path.equals("/mono-error")
						? Mono.error(new IllegalStateException("failed")) : res.writeWith(Flux.fromIterable(list))), ctx);
			}
			return Mono.delay(Duration.ofMillis(50)).flatMap(x -> res.writeWith(Mono.just(res.bufferFactory()
					.wrap(String.valueOf(req.getHeaders().getFirst("valvadex_ctx_trace_id")).getBytes()))));
		};
		return HttpServer.create().port(port).handle(new ReactorHttpHandlerAdapter(handler)).bindNow();
	}
}
