/*
 * Stand-in for the IM API server's channel: POST {ServerUrl}/api/... with a TokenID header and a
 * body "TokenID=<id>&k=<Uri-encoded v>..." in the KeyedCipher encoding (com.beltatra.net.ApiHelper
 * speaks it). Each token keeps the cipher state mirrored from the client's; a request the client
 * repeats after rolling its keys back is read with the keys from before the last request. Replies
 * are JSON, gzipped as "GZIP:#<base64>#" when long, and encrypted the same way. The services
 * register their endpoints here by path (case does not matter).
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class ApiChannel {
    /** One API call: the session's user calls it with the decoded parameters. */
    public interface Endpoint {
        JSONObject call(ImState.Session session, Map<String, String> params) throws IOException;
    }

    private static final int GZIP_ABOVE = 4096;

    private final ImState state;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    ApiChannel(StandInServer server, ImState state) {
        this.state = state;
        server.route("/api/", this::handle);
    }

    void on(String path, Endpoint endpoint) {
        endpoints.put(path.toLowerCase(Locale.US), endpoint);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String tokenId = exchange.getRequestHeaders().getFirst("TokenID");
        ImState.Session session;
        synchronized (state) {
            session = tokenId == null ? null : state.sessions.get(tokenId);
        }
        if (session == null) {
            StandInServer.send(exchange, 401, "unknown token");
            return;
        }
        Endpoint endpoint = endpoints.get(path.toLowerCase(Locale.US));
        byte[] body = StandInServer.body(exchange);
        synchronized (session) {
            short[] curSend = session.cipher.mSendKey.clone(), curRecv = session.cipher.mRecvKey.clone();
            short[] send = curSend, recv = curRecv;
            String text = decrypt(session, body, recv);
            if (text == null) {
                // the client rolled back after a reply it did not get: go back with it
                send = session.prevSend;
                recv = session.prevRecv;
                text = decrypt(session, body, recv);
            }
            if (text == null || endpoint == null) {
                session.cipher.mRecvKey = curRecv;
                StandInServer.send(exchange, text == null ? 400 : 404, text == null ? "undecodable body" : "no such call");
                return;
            }
            JSONObject reply;
            try {
                synchronized (state) {
                    reply = endpoint.call(session, params(text));
                }
            } catch (RuntimeException | IOException e) {
                session.cipher.mRecvKey = curRecv;
                e.printStackTrace();
                StandInServer.send(exchange, 400, String.valueOf(e));
                return;
            }
            session.cipher.mSendKey = send.clone();
            session.prevSend = send;
            session.prevRecv = recv;
            byte[] out = encode(reply.toJSONString());
            session.cipher.Encrypt(out, 0, out.length);
            StandInServer.send(exchange, 200, out, "application/octet-stream");
        }
    }

    /** Decrypts body with the client's send key recv; null (keys untouched) unless it is this token's. */
    private static String decrypt(ImState.Session session, byte[] body, short[] recv) {
        byte[] copy = body.clone();
        session.cipher.mRecvKey = recv.clone();
        session.cipher.Decrypt(copy, 0, copy.length);
        String text = new String(copy, StandardCharsets.UTF_8);
        String head = "TokenID=" + session.tokenId;
        if (text.equals(head) || text.startsWith(head + "&")) {
            return text;
        }
        session.cipher.mRecvKey = recv.clone();
        return null;
    }

    static Map<String, String> params(String text) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] encode(String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= GZIP_ABOVE) {
            return bytes;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(bytes);
        }
        return ("GZIP:#" + Base64.getEncoder().encodeToString(zipped.toByteArray()) + "#").getBytes(StandardCharsets.US_ASCII);
    }
}
