/*
 * Integration tests that start one real server on a free loopback port and drive it with the JDK
 * HttpClient over HTTP/1.1. Each test passes a handler to send, which stores it in the volatile
 * field that the server's lambda reads on every request. The handler records what it observes into
 * the shared seen map. After send returns, the test asserts on that map and on the client's
 * response. Because the server and the handler field are shared, the tests depend on running one
 * at a time.
 */
package org.melsavo.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.melsavo.http.HttpContext.HttpResponseAlreadyStartedException;

class HttpTest
{
    /**
     * HTTP/1.1 is forced so that getHttpVersion and the response handling match what the
     * assertions expect.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Written by handlers on a server thread and read on the test thread, hence the synchronized
     * wrapper.
     */
    private static final Map<String, Object> seen = Collections.synchronizedMap(new HashMap<>());
    /**
     * Receives the server object from listen's callback, so a test can check the host and port it
     * reports.
     */
    private static final AtomicReference<Http.HttpServer> started = new AtomicReference<>();
    /**
     * Volatile so the server thread sees the handler most recently set by the test thread.
     */
    private static volatile Http.HttpServerRequestHandler handler;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception
    {
        // Binding port 0 lets the system choose a free port. The socket is closed again so the
        // server can bind the same number.
        try(ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // A server cannot be stopped: one serves the whole class, each test sets the handler.
        Http.createServer(ctx -> handler.handle(ctx)).listen(port, "127.0.0.1", started::set);
    }

    @BeforeEach
    void clearSeen()
    {
        // Cleared before each test so a value left by an earlier test cannot satisfy a later
        // assertion.
        seen.clear();
    }

    private static HttpRequest.Builder request(String pathAndQuery)
    {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery));
    }

    /**
     * Installs the handler before sending. client.send blocks until the whole body has arrived, so
     * the handler has run by the time this returns.
     */
    private static HttpResponse<byte[]> send(HttpRequest.Builder request, Http.HttpServerRequestHandler requestHandler) throws Exception
    {
        handler = requestHandler;
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Returns the class of any RuntimeException the action throws, or null if it completes. Errors
     * are not caught and still propagate.
     */
    private static Class<?> thrown(Runnable action)
    {
        try
        {
            action.run();
            return null;
        }
        catch(RuntimeException e)
        {
            return e.getClass();
        }
    }

    @Test
    void listenCallsBackWithHostAndPortAndServesRequests() throws Exception
    {
        assertEquals("127.0.0.1", started.get().getHost());
        assertEquals(port, started.get().getPort());
        // The handler leaves the response untouched, so 200 is the default status.
        HttpResponse<byte[]> response = send(request("/"), ctx -> seen.put("reached", true));
        assertEquals(200, response.statusCode());
        assertEquals(true, seen.get("reached"));
    }

    @Test
    void readsRequestDetailsAndAttributes() throws Exception
    {
        send(request("/a/b?x=1").PUT(HttpRequest.BodyPublishers.noBody()), ctx -> {
            seen.put("getters", List.of(ctx.getMethod(), ctx.getPath(), ctx.getHostname(), ctx.getIp(), ctx.getPort(),
                    ctx.getHttpVersion(), ctx.getProtocol(), ctx.getQuery()));
            // Checks that setting an attribute named "path" changes what getPath returns
            // afterwards.
            ctx.setAttribute("path", "/changed");
            seen.put("changedPath", ctx.getPath());
            // String.valueOf turns a null attribute into "null", so the assertion can tell
            // "returned null" apart from "line never ran". seen.get would give null in both cases.
            seen.put("unknown", String.valueOf(ctx.getAttribute("unknown")));
        });
        assertEquals(List.of("PUT", "/a/b", "127.0.0.1", "127.0.0.1", port, "HTTP/1.1", "http", "x=1"), seen.get("getters"));
        assertEquals("/changed", seen.get("changedPath"));
        assertEquals("null", seen.get("unknown"));
    }

    @Test
    void readsRequestHeadersAndQueryVariables() throws Exception
    {
        // Sends the header and the query variable twice each, so the "all" and "first" getters
        // give different results.
        send(request("/?v=1&v=2").header("X-Multi", "a").header("X-Multi", "b"), ctx -> {
            seen.put("allHeader", ctx.getAllValuesForRequestHeader("X-Multi"));
            seen.put("firstHeader", ctx.getFirstValueForRequestHeader("X-Multi"));
            List<String> values = ctx.getAllValuesForQueryVariable("v");
            seen.put("allVariable", List.copyOf(values));
            // Clearing the returned list and fetching again checks that callers get a list they
            // can alter without changing the context's stored values.
            values.clear();
            seen.put("allVariableAgain", ctx.getAllValuesForQueryVariable("v"));
            seen.put("firstVariable", ctx.getFirstValueForQueryVariable("v"));
            // Arrays.asList is used because List.of rejects null elements, and all four lookups
            // for absent names are expected to give null.
            seen.put("absent", Arrays.asList(ctx.getAllValuesForRequestHeader("X-Absent"), ctx.getFirstValueForRequestHeader("X-Absent"),
                    ctx.getAllValuesForQueryVariable("w"), ctx.getFirstValueForQueryVariable("w")));
        });
        assertEquals(List.of("a", "b"), seen.get("allHeader"));
        assertEquals("a", seen.get("firstHeader"));
        assertEquals(List.of("1", "2"), seen.get("allVariable"));
        assertEquals(List.of("1", "2"), seen.get("allVariableAgain"));
        assertEquals("1", seen.get("firstVariable"));
        assertEquals(Arrays.asList(null, null, null, null), seen.get("absent"));
    }

    @Test
    void setsStatus() throws Exception
    {
        HttpResponse<byte[]> response = send(request("/"), ctx -> {
            // Read before any change, this shows the default status is OK.
            seen.put("default", ctx.getStatus());
            ctx.setStatus(HttpStatus.NOT_FOUND);
            seen.put("set", ctx.getStatus());
        });
        assertEquals(HttpStatus.OK, seen.get("default"));
        assertEquals(HttpStatus.NOT_FOUND, seen.get("set"));
        assertEquals(404, response.statusCode());
    }

    @Test
    void setsAndRemovesResponseHeaders() throws Exception
    {
        // An empty handler shows the default response headers.
        HttpResponse<byte[]> defaults = send(request("/"), ctx -> { });
        assertEquals(List.of("text/plain"), defaults.headers().allValues("Content-Type"));
        assertEquals(List.of("nosniff"), defaults.headers().allValues("X-Content-Type-Options"));
        assertEquals(List.of("Eroq"), defaults.headers().allValues("X-Powered-By"));

        HttpResponse<byte[]> response = send(request("/"), ctx -> {
            ctx.setResponseHeader("Content-Type", "text/html");
            // The list overload replaces the default single value with both values.
            ctx.setResponseHeader("X-Powered-By", List.of("a", "b"));
            ctx.removeResponseHeader("X-Content-Type-Options");
            seen.put("all", ctx.getAllValuesForResponseHeader("X-Powered-By"));
            seen.put("first", ctx.getFirstValueForResponseHeader("X-Powered-By"));
            seen.put("absent", Arrays.asList(ctx.getAllValuesForResponseHeader("X-Content-Type-Options"),
                    ctx.getFirstValueForResponseHeader("X-Content-Type-Options")));
        });
        assertEquals(List.of("text/html"), response.headers().allValues("Content-Type"));
        assertEquals(List.of("a", "b"), response.headers().allValues("X-Powered-By"));
        assertFalse(response.headers().firstValue("X-Content-Type-Options").isPresent());
        assertEquals(List.of("a", "b"), seen.get("all"));
        assertEquals("a", seen.get("first"));
        assertEquals(Arrays.asList(null, null), seen.get("absent"));
    }

    @Test
    void appendsEveryKindOfBody() throws Exception
    {
        HttpResponse<byte[]> response = send(request("/"), ctx -> {
            // Every setBody call appends, it does not replace. Byte count: "é" is 2 bytes in UTF-8
            // (the charset used without an argument), 1 in ISO-8859-1 and 2 in UTF-16BE, and the
            // byte array and stream add 2 and 1, so the total is 8.
            ctx.setBody("é");
            ctx.setBody("é", "ISO-8859-1");
            ctx.setBody("é", StandardCharsets.UTF_16BE);
            ctx.setBody(new byte[] {1, 2});
            ctx.setBody(new ByteArrayInputStream(new byte[] {3}));
            seen.put("bytesWritten", ctx.getBytesWritten());
            // An unknown charset name must throw an IllegalArgumentException or a subclass. The
            // body assertion below also shows this failed call wrote nothing.
            seen.put("unknownCharset", thrown(() -> ctx.setBody("x", "no-such-charset")));
        });
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes("é".getBytes(StandardCharsets.UTF_8));
        expected.writeBytes("é".getBytes(StandardCharsets.ISO_8859_1));
        expected.writeBytes("é".getBytes(StandardCharsets.UTF_16BE));
        expected.writeBytes(new byte[] {1, 2, 3});
        assertArrayEquals(expected.toByteArray(), response.body());
        // getBytesWritten returns a long, which boxes to Long, so the expected value must be 8L
        // for assertEquals on objects to match.
        assertEquals(8L, seen.get("bytesWritten"));
        assertTrue(IllegalArgumentException.class.isAssignableFrom((Class<?>) seen.get("unknownCharset")));
    }

    @Test
    void refusesStatusAndHeaderChangesOnceResponseStarted() throws Exception
    {
        HttpResponse<byte[]> response = send(request("/"), ctx -> {
            seen.put("startedBefore", ctx.isResponseStarted());
            // More than Undertow buffers, so the response starts.
            ctx.setBody(new byte[100_000]);
            seen.put("startedAfter", ctx.isResponseStarted());
            // Each change attempted after the response has started is caught, and its exception
            // class is recorded.
            seen.put("setStatus", thrown(() -> ctx.setStatus(HttpStatus.NOT_FOUND)));
            seen.put("setHeader", thrown(() -> ctx.setResponseHeader("X-A", "a")));
            seen.put("setHeaderList", thrown(() -> ctx.setResponseHeader("X-A", List.of("a"))));
            seen.put("removeHeader", thrown(() -> ctx.removeResponseHeader("Content-Type")));
        });
        assertEquals(false, seen.get("startedBefore"));
        assertEquals(true, seen.get("startedAfter"));
        for(String change : List.of("setStatus", "setHeader", "setHeaderList", "removeHeader"))
        {
            // Compares the exact class, and the message names which change failed.
            assertEquals(HttpResponseAlreadyStartedException.class, seen.get(change), change);
        }
        // The status stays 200 because setStatus was refused, and the full 100,000-byte body still
        // arrives.
        assertEquals(200, response.statusCode());
        assertEquals(100_000, response.body().length);
    }

    @Test
    void copiedContextStartsAfreshOnTheSameExchange() throws Exception
    {
        HttpResponse<byte[]> response = send(request("/p"), ctx -> {
            ctx.setAttribute("key", "value");
            ctx.setResponseHeader("X-Powered-By", "other");
            ctx.setBody("ab");
            // The copy shares ctx's exchange but starts with no attributes and its own byte
            // counter.
            HttpContext copy = new HttpContext(ctx);
            seen.put("attribute", String.valueOf(copy.getAttribute("key")));
            seen.put("path", copy.getPath());
            // Writes through the copy go to the same exchange, after the original's "ab", which
            // gives "abcde".
            copy.setBody("cde");
            seen.put("copyBytes", copy.getBytesWritten());
            seen.put("originalBytes", ctx.getBytesWritten());
        });
        assertEquals("null", seen.get("attribute"));
        assertEquals("/p", seen.get("path"));
        // Each context counts only its own writes: 3 for the copy and 2 for the original.
        assertEquals(3L, seen.get("copyBytes"));
        assertEquals(2L, seen.get("originalBytes"));
        assertEquals("abcde", new String(response.body(), StandardCharsets.UTF_8));
        // The "other" value set on the original before copying is not in the response, only the
        // default. So the test expects building the copy to restore the default headers.
        assertEquals(List.of("Eroq"), response.headers().allValues("X-Powered-By"));
    }
}
