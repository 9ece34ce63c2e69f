/*
 * Wraps Undertow in a small server API: createServer stores a request handler, and listen builds
 * and starts an Undertow server on the given port and host, then records them and invokes the
 * optional callback. Each request is moved off the IO thread and switched to blocking mode. It is
 * then wrapped in an HttpContext, passed to the stored handler, and ended once the handler
 * returns. getHost and getPort return null until listen has started the server.
 */
package org.melsavo.http;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Http
{
    private static Logger logger = LoggerFactory.getLogger(Http.class);

    public interface HttpServerRequestHandler
    {
        void handle(HttpContext ctx);
    }

    public interface HttpServerListenCallback
    {
        void call(HttpServer server);
    }

    public static class HttpServer
    {
        private String host;
        private Integer port;
        private HttpServerRequestHandler requestHandler;

        private HttpServer(HttpServerRequestHandler requestHandler)
        {
            this.requestHandler = requestHandler;
        }

        public void listen(Integer port, String host, HttpServerListenCallback listenCallback)
        {
            Undertow server = Undertow.builder()
                    .addHttpListener(port, host)
                    .setHandler(Handlers.httpContinueRead(new HttpHandler() {
                        @Override
                        public void handleRequest(final HttpServerExchange exchange) throws Exception {
                            // Undertow first calls this on an IO thread, where blocking is not
                            // allowed; dispatch runs this same handler again on a worker thread,
                            // and the return ends the IO-thread pass.
                            if (exchange.isInIoThread()) {
                                exchange.dispatch(this);
                                return;
                            }
                            // Blocking mode is needed before HttpContext is built, because it
                            // takes the exchange's blocking input and output streams.
                            exchange.startBlocking();
                            // pass the exchange into the context,
                            // which wraps most actions in higher level methods,
                            // and continue.
                            HttpContext ctx = new HttpContext(exchange);
                            requestHandler.handle(ctx);
                            // The exchange is ended as soon as the handler returns, so the handler
                            // must finish all reading and writing synchronously.
                            exchange.endExchange();
                        }
                    }))
                    .build();
            try
            {
                server.start();
            }
            catch(Exception e)
            {
                logger.error("Could not start HTTP server", e);
                // consider a non-recoverable error
                System.exit(1);
            }
            // Host and port are stored only after a successful start, since a failed start exits
            // the process.
            this.host = host;
            this.port = port;
            if(listenCallback != null)
            {
                listenCallback.call(this);
            }
        }

        public void listen(Integer port, String hostname)
        {
            listen(port, hostname, null);
        }

        public String getHost()
        {
            return this.host;
        }

        public Integer getPort()
        {
            return this.port;
        }
    }

    /**
     * The returned server does not accept connections until listen is called.
     */
    public static HttpServer createServer(HttpServerRequestHandler requestHandler)
    {
        return new HttpServer(requestHandler);
    }
}
