// Stand-in for Discord's webhook, which cannot be reached here: listens on 127.0.0.1, prints each
// request's method, path and body, and answers 204. Started with its port:
// java -cp paper-stand-in-1.0-server.jar standin.WebhookReceiver <port>
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class WebhookReceiver {

    private WebhookReceiver() {
    }

    /** Starts listening at the port (0: any free one); each request becomes one line given to out. */
    public static HttpServer start(int port, Consumer<String> out) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.accept(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out::println);
    }
}
