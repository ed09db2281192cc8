// Stand-in for the game's login-verify server: GET /cmogu/loginverify?token=... answers err_no 0
// for a non-empty token, else 1; it keeps each request's host and URI.
package verify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginVerifyServer {
    public final List<String> seen = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LoginVerifyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cmogu/loginverify", this::verify);
        server.start();
    }

    private void verify(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        seen.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        boolean ok = query != null && query.startsWith("token=") && query.length() > 6;
        byte[] body = (ok ? "{\"err_no\":0,\"err_msg\":\"\"}" : "{\"err_no\":1,\"err_msg\":\"token missing\"}").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }
}
