/*
 * Exposes a Reactor Netty response through the agent's Response interface for reading status and
 * headers; the four action methods do nothing and return false.
 */
package valvadex.spring.netty;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Response;

public class ResponseWrapper implements Response {

    private HttpServerResponse resp;

    public ResponseWrapper(HttpServerResponse resp) {
        this.resp = resp;
    }
    @Override
    public int getStatus() {
        return resp.status().code();
    }

    @Override
    public String getHeader(String key) {
        // Netty returns the first value for key, or null when the header is absent.
        return resp.responseHeaders().get(key);
    }

    @Override
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }

    @Override
    public boolean sendRedirect(String url) {
        return false;
    }

    @Override
    public boolean sendMessage(String message) {
        return false;
    }

    @Override
    public boolean sendHtml(String html) {
        return false;
    }
}
