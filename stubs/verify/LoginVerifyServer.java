// Stand-in for the game's login-verify server: GET /cmogu/loginverify?token=... over HTTPS answers err_no 0
// for a non-empty token, else 1; it keeps each request's host and URI. Its key: javax.net.ssl.keyStore.
package verify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;

public class LoginVerifyServer {
    public final List<String> seen = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public LoginVerifyServer(int port) throws IOException, NoSuchAlgorithmException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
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
