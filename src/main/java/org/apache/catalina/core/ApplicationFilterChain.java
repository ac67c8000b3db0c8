/*
 * Runs filter-chain dispatch inside a traced HTTP transaction. When the weave setting is on and
 * both arguments are HTTP types, they are wrapped and a context is started. TxTrace.reject may end
 * the call early; otherwise OriginMethod.callServletException runs, and finally closes the context
 * with any thrown error.
 */
package org.apache.catalina.core;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.jakarta.RequestWrap;
import valvadex.agent.jakarta.ResponseWrap;
import valvadex.agent.jakarta.WeaveConf;
import valvadex.agent.trace.TraceContext;

@Weaving
public class ApplicationFilterChain {

    public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        TraceContext ctx = null;
        Throwable err = null;
        try {
            // A disabled setting or non-HTTP arguments leave ctx null, so no transaction is
            // started or ended.
            if (WeaveConf.springboot_tomcat10_enabled && req instanceof HttpServletRequest
                    && res instanceof HttpServletResponse) {
                Request request = new RequestWrap((HttpServletRequest) req);
                Response response = new ResponseWrap((HttpServletResponse) res);

                ctx = TxTrace.startHttpTx(request, response);
            }

            // This check also runs when ctx is null. A non-null result returns early, but finally
            // still ends any started context.
            if (TxTrace.reject(ctx) != null) {
                return;
            }

            OriginMethod.callServletException();
        } catch (ServletException e) {
            // Each catch records the throwable so endHttpTx can report it, then rethrows it
            // unchanged.
            err = e;
            throw e;
        } catch (IOException e) {
            err = e;
            throw e;
        } catch (RuntimeException e) {
            err = e;
            throw e;
        } catch (Error e) {
            err = e;
            throw e;
        } finally {
            if (ctx != null) {
                TxTrace.endHttpTx(ctx, err);
            }
        }
    }
}
