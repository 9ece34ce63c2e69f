/*
 * Wraps one HttpServerExchange for a request handler. The constructor copies request details into
 * an attribute map, takes the exchange's input and output streams, and sets default response
 * headers. Handlers then read metadata, headers and query values, set status and headers, and
 * write the body through setBody, which copies data straight into the output stream. The status
 * and header setters throw HttpResponseAlreadyStartedException once the response has started. They
 * must therefore run before enough body is written to start it.
 */
package org.melsavo.http;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpContext
{
    /**
     * Every other method delegates to this exchange; this class never ends it itself.
     */
    private HttpServerExchange exchange;

    /**
     * Unchecked, so handler code can call the setters without declaring it.
     */
    public static class HttpResponseAlreadyStartedException extends RuntimeException
    {
        public HttpResponseAlreadyStartedException(String message)
        {
            super(message);
        }
    }

    /**
     * Filled with eight entries by the constructor; setAttribute can add entries or overwrite the
     * ones the typed getters read.
     */
    private Map<String, Object> attributes = new HashMap<>();

    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Running total of body bytes handed to the output stream, summed over every setBody call.
     */
    private long bytesWritten;

    public HttpContext(HttpServerExchange httpServerExchange)
    {
        this.exchange = httpServerExchange;
        // Undertow only hands out these streams in blocking mode, which the Http dispatcher
        // enables before building the context.
        this.inputStream = exchange.getInputStream();
        this.outputStream = exchange.getOutputStream();
        this.bytesWritten = 0L;

        this.attributes.put("method", exchange.getRequestMethod().toString());
        this.attributes.put("path", exchange.getRelativePath());
        this.attributes.put("hostname", exchange.getHostName());
        this.attributes.put("ip", exchange.getSourceAddress().getAddress().getHostAddress());
        this.attributes.put("port", exchange.getHostPort());
        this.attributes.put("httpVersion", exchange.getProtocol().toString());
        this.attributes.put("protocol", exchange.getRequestScheme());
        // This is the raw query string; parsed values come from getQueryParameters in the query
        // getters below.
        this.attributes.put("query", exchange.getQueryString());

        // default response headers
        this.exchange.getResponseHeaders().put(new HttpString("Content-Type"), "text/plain");
        // These defaults are in place before the handler runs, so setResponseHeader or
        // removeResponseHeader can replace them.
        this.exchange.getResponseHeaders().put(new HttpString("X-Content-Type-Options"), "nosniff");
        this.exchange.getResponseHeaders().put(new HttpString("X-Powered-By"), "Eroq");
    }

    /**
     * Builds a fresh context over the same exchange: attributes set on ctx are not carried over,
     * bytesWritten restarts at zero, and the three default headers are put again, replacing any
     * changes made to them.
     */
    public HttpContext(HttpContext ctx)
    {
        this(ctx.exchange);
    }

    //==================================================
    // Misc. request-processing methods
    //==================================================

    public boolean isRequestComplete()
    {
        return this.exchange.isRequestComplete();
    }

    public boolean isResponseStarted()
    {
        return this.exchange.isResponseStarted();
    }

    public boolean isResponseComplete()
    {
        return this.exchange.isResponseComplete();
    }

    /**
     * In Undertow this is true only once both the request and the response are complete.
     */
    public boolean isComplete()
    {
        return this.exchange.isComplete();
    }

    //==================================================
    // Getters and setters for attributes
    //==================================================

    public Object getAttribute(String key)
    {
        // The map is created at declaration; this check and the lazy creation in setAttribute keep
        // both methods working if it is ever null.
        if(this.attributes == null)
        {
            return null;
        }
        return this.attributes.get(key);
    }

    public void setAttribute(String key, Object value)
    {
        if(this.attributes == null)
        {
            this.attributes = new HashMap<>();
        }
        this.attributes.put(key, value);
    }

    /**
     * Each typed getter casts the stored value, so an attribute overwritten with another type
     * makes the cast throw ClassCastException.
     */
    public String getMethod()
    {
        return (String) this.getAttribute("method");
    }

    public String getPath()
    {
        return (String) this.getAttribute("path");
    }

    public String getHostname()
    {
        return (String) this.getAttribute("hostname");
    }

    public String getIp()
    {
        return (String) this.getAttribute("ip");
    }

    public Integer getPort()
    {
        return (Integer) this.getAttribute("port");
    }

    public String getHttpVersion()
    {
        return (String) this.getAttribute("httpVersion");
    }

    public String getProtocol()
    {
        return (String) this.getAttribute("protocol");
    }

    public String getQuery()
    {
        return (String) this.getAttribute("query");
    }

    //==================================================
    // Getters and setters for HTTP status
    //==================================================

    public void setStatus(HttpStatus status) throws HttpResponseAlreadyStartedException
    {
        // Status can only change before the response starts; it starts once the body written
        // fills Undertow's buffer or is flushed, so setStatus should come before setBody.
        if(this.isResponseStarted())
        {
            throw new HttpResponseAlreadyStartedException("Cannot update status after it was sent");
        }
        // The numeric code from status.value() is written to the exchange and sent once the
        // response starts.
        this.exchange.setStatusCode(status.value());
    }

    public HttpStatus getStatus()
    {
        return HttpStatus.valueOf(this.exchange.getStatusCode());
    }

    //==================================================
    // Getters and setters for headers
    //==================================================

    /*
    Access to the header map will dictate if the call was made on a response
    or a request.
    Response header methods should throw HttpResponseAlreadyStartedException
    upon attempts to modify headers once the response is started.
     */

    public void setResponseHeader(String headerName, String headerValue)
    {
        if(this.isResponseStarted())
        {
            throw new HttpResponseAlreadyStartedException("Cannot set headers after they are sent");
        }
        // put replaces all existing values for the header, and so does the List variant below,
        // whose putAll clears the header before it adds the values.
        this.exchange.getResponseHeaders().put(new HttpString(headerName), headerValue);
    }

    public void setResponseHeader(String headerName, List<String> headerValues)
    {
        if(this.isResponseStarted())
        {
            throw new HttpResponseAlreadyStartedException("Cannot set headers after they are sent");
        }
        // Like the single-value variant, this replaces every existing value of the header.
        this.exchange.getResponseHeaders().putAll(new HttpString(headerName), headerValues);
    }

    public void removeResponseHeader(String headerName)
    {
        if(this.isResponseStarted())
        {
            throw new HttpResponseAlreadyStartedException("Cannot remove headers after they are sent");
        }
        // Removing a header that is not present changes nothing.
        this.exchange.getResponseHeaders().remove(new HttpString(headerName));
    }

    public List<String> getAllValuesForResponseHeader(String headerName)
    {
        // Returns null when the header is absent; HttpString makes the name lookup
        // case-insensitive.
        return this.exchange.getResponseHeaders().get(new HttpString(headerName));
    }

    public String getFirstValueForResponseHeader(String headerName)
    {
        List<String> allValues = this.exchange.getResponseHeaders().get(new HttpString(headerName));
        if(allValues == null)
        {
            return null;
        }
        // Only reached when the header exists, and it returns the earliest value added.
        return allValues.get(0);
    }

    public List<String> getAllValuesForRequestHeader(String headerName)
    {
        return this.exchange.getRequestHeaders().get(new HttpString(headerName));
    }

    public String getFirstValueForRequestHeader(String headerName)
    {
        List<String> allValues = this.exchange.getRequestHeaders().get(new HttpString(headerName));
        if(allValues == null)
        {
            return null;
        }
        return allValues.get(0);
    }

    //==================================================
    // Getters for query parameters
    //==================================================

    public List<String> getAllValuesForQueryVariable(String queryVariable)
    {
        // Undertow maps each name to its decoded values in order, so "?a=1&a=2" gives [1, 2] here
        // and "1" from the first-value getter.
        Deque<String> queryValues = this.exchange.getQueryParameters().get(queryVariable);
        if(queryValues == null)
        {
            return null;
        }
        // The values are copied into a new list, so callers get a List and changes to it do not
        // touch the exchange's deque.
        return new ArrayList<>(queryValues);
    }

    public String getFirstValueForQueryVariable(String queryVariable)
    {
        Deque<String> queryValues = this.exchange.getQueryParameters().get(queryVariable);
        if(queryValues == null)
        {
            return null;
        }
        return queryValues.getFirst();
    }

    //==================================================
    // Getters and setters for body data
    //==================================================

    public void setBody(String stringBody)
    {
        // UTF-8 is only the byte encoding; the Content-Type header is not updated to name it.
        setBody(stringBody, "UTF-8");
    }

    public void setBody(String stringBody, String charsetName)
    {
        // Charset.forName throws for an unknown or illegal name before anything is written.
        setBody(stringBody.getBytes(Charset.forName(charsetName)));
    }

    public void setBody(String stringBody, Charset charset)
    {
        setBody(stringBody.getBytes(charset));
    }

    public void setBody(byte[] bytesBody)
    {
        // Wrapping the array lets one copy loop serve every body variant.
        setBody(new ByteArrayInputStream(bytesBody));
    }

    public void setBody(InputStream inputStreamBody)
    {
        // all body variants end up here as an input stream, which is consumed
        // into the output stream right away while counting the bytes written.
        // The passed in stream is not closed or reset.

        byte[] buffer = new byte[4096];

        // The body is copied in chunks of up to 4096 bytes; a 10000-byte body is written as 4096,
        // 4096 and 1808, and each chunk is counted right after it is written.
        try
        {
            int bytesToWrite;
            while((bytesToWrite = inputStreamBody.read(buffer)) != -1)
            {
                // Writing can start the response once Undertow's buffer fills, after which the
                // status and header setters throw.
                this.outputStream.write(buffer, 0, bytesToWrite);
                this.bytesWritten += bytesToWrite;
            }
        }
        catch(IOException e)
        {
            // An IOException from either the read or the write is printed and not rethrown;
            // bytesWritten then shows how much had been written before it.
            e.printStackTrace();
        }
    }

    /**
     * This counts bytes given to the output stream across all setBody calls, not bytes confirmed
     * sent to the client.
     */
    public long getBytesWritten()
    {
        return this.bytesWritten;
    }
}
