/*
 * Adapts a Reactor Netty server request to the agent's Request interface, reading each value from
 * the request when it is asked.
 */
package valvadex.spring.netty;

import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Request;

public class RequestWrapper implements Request {

    private HttpServerRequest req;

    public RequestWrapper(HttpServerRequest req, HttpServerResponse resp) {
        this.req = req;
    }

    @Override
    public String getRequestURI() {
        return req.uri();
    }

    @Override
    public String getMethod() {
        return req.method().name();
    }

    @Override
    public String getRemoteAddr() {
        // The remote socket's IP address as text, not a host name.
        return req.remoteAddress().getAddress().getHostAddress();
    }
}
