package org.melsavo.http.example;

import org.melsavo.http.Http;
import org.melsavo.http.HttpStatus;

/**
 * The library's example: greets the query variable "name".
 */
public class HelloServer
{
    public static void main(String[] args)
    {
        // A non-numeric first argument makes parseInt throw, which ends main.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String host = args.length > 1 ? args[1] : "127.0.0.1";

        Http.createServer(ctx -> {
            String name = ctx.getFirstValueForQueryVariable("name");
            // For example, GET /?name=Ann replies "Hello, Ann! (GET /)", because the path excludes
            // the query.
            if(name == null || name.isEmpty())
            {
                ctx.setStatus(HttpStatus.BAD_REQUEST);
                ctx.setBody("The query variable 'name' is needed, e.g. /?name=Ann\n");
                return;
            }
            ctx.setBody("Hello, " + name + "! (" + ctx.getMethod() + " " + ctx.getPath() + ")\n");
        }).listen(port, host, server -> {
            System.out.println("Listening on http://" + server.getHost() + ":" + server.getPort());
        });
    }
}
