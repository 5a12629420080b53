// Small working replacement for the push gateway (a server that can't be had here): an HTTP server
// on a loopback port that takes the ack POSTs of BriritorGTIntentService, keeps what each one
// carried and answers 204. Point the service at it with -Dbriritor.push.ackUrl=<ackUrl()>.
package pushgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushGateway implements AutoCloseable {
    public static final String ACK_PATH = "/api/notifications/records/ack";

    /** One ack as the gateway got it. */
    public static final class Ack {
        public final String userId;
        public final String token;
        public final String body;

        Ack(String userId, String token, String body) {
            this.userId = userId;
            this.token = token;
            this.body = body;
        }

        @Override
        public String toString() {
            return "ack user=" + userId + " token=" + token + " body=" + body;
        }
    }

    private final HttpServer server;
    private final List<Ack> acks = new CopyOnWriteArrayList<>();

    public PushGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(ACK_PATH, this::handleAck);
        server.start();
    }

    public String ackUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + ACK_PATH;
    }

    public List<Ack> acks() {
        return acks;
    }

    private void handleAck(HttpExchange exchange) throws IOException {
        int code = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                acks.add(new Ack(exchange.getRequestHeaders().getFirst("X-User-Id"),
                        exchange.getRequestHeaders().getFirst("X-Gateway-Token"), body));
            }
            code = 204;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
