/*
 * Stand-in for the servers the app talks to (login, API, push, files, calls, moments, updates).
 * The real servers are not part of this project; this one does their work on loopback with
 * real state in memory. Each service registers its paths here (see the README).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class StandInServer {

    /** One service's handling of the requests under its path prefix. */
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private final HttpServer http;
    /** Longest prefix first, so "/api/Authorize" wins over "/api/". */
    private final TreeMap<String, Handler> routes = new TreeMap<>((a, b) ->
            a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));

    /** Binds loopback; port 0 takes a free port. */
    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::dispatch);
    }

    /**
     * Starts the server by hand: {@code StandInServer [port [openId ...]]}, port 0 (the default)
     * taking a free one. Every service registers its paths; for each open id given, a moments
     * access token is printed.
     */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        MomentsService moments = new MomentsService(server);
        ImServer im = new ImServer(server, moments);
        server.start();
        System.out.println("stand-in server at " + server.url() + ", moments API at " + moments.baseUrl()
                + ", push port " + im.pushPort() + ", users " + im.state.users.keySet());
        for (int i = 1; i < args.length; i++) {
            System.out.println("moments token for " + args[i] + ": " + moments.token(args[i], args[i]));
        }
    }

    public synchronized void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Handler handler = null;
        synchronized (this) {
            for (Map.Entry<String, Handler> e : routes.entrySet()) {
                if (path.regionMatches(true, 0, e.getKey(), 0, e.getKey().length())) {
                    handler = e.getValue();
                    break;
                }
            }
        }
        try {
            if (handler == null) {
                send(exchange, 404, "not found");
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, byte[] data, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
}
