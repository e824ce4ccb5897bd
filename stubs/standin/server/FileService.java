/*
 * Stand-in for the IM file storage: GET /OSS/GetUploadUrl (plain, signed with the token's key)
 * answers {Rapid:1} when the content is stored already, else a one-time PUT URL; the PUT stores
 * the bytes by their MD5 under the name the client gave. GET /files/<key> serves them to a known
 * token whose Sign matches (LoginSession.signUrl), by name or by content MD5; apps/<id>/package.zip
 * is the app's files from data.json, zipped.
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileService {
    static final String FILES = "/files/";
    private static final String PUT = "/OSS/put/";

    private final StandInServer server;
    private final ImState state;
    /** Content MD5 (hex) to bytes, and stored names to content MD5. */
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    /** Upload id to {md5, name}. */
    private final Map<String, String[]> pending = new HashMap<>();

    FileService(StandInServer server, ImState state) {
        this.server = server;
        this.state = state;
        server.route("/OSS/GetUploadUrl", this::uploadUrl);
        server.route(PUT, this::put);
        server.route(FILES, this::get);
    }

    /** The download URL template for LoginSession.buildPhotoUrl. */
    String photoUrl() {
        return server.url() + FILES + "{Photo}";
    }

    /** Stores bytes under a name, as an upload would. */
    synchronized void store(String name, byte[] body) {
        contents.put(ImState.md5(body), body);
        names.put(name, ImState.md5(body));
    }

    synchronized boolean has(String md5) {
        return contents.containsKey(md5.toLowerCase());
    }

    private void uploadUrl(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> p = ApiChannel.params(query != null ? query : "");
        ImState.Session session;
        synchronized (state) {
            session = state.sessions.get(p.get("tokenID"));
        }
        String name = p.get("fileName"), b64 = p.get("fileMD5");
        if (session == null) {
            StandInServer.send(exchange, 401, "unknown token");
            return;
        }
        if (name == null || b64 == null || !ImState.md5(session.tokenId + "+" + session.tokenKey + "+"
                + name.substring(name.lastIndexOf('/') + 1) + "+" + b64 + "+" + p.get("guid")).equalsIgnoreCase(p.get("md5"))) {
            StandInServer.send(exchange, 403, "bad signature");
            return;
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : Base64.getMimeDecoder().decode(b64)) {
            md5.append(String.format("%02x", b & 0xFF));
        }
        JSONObject reply = new JSONObject(true);
        synchronized (this) {
            if (contents.containsKey(md5.toString())) {
                names.put(name, md5.toString());
                reply.put("Rapid", 1);
            } else {
                String id = UUID.randomUUID().toString();
                pending.put(id, new String[]{md5.toString(), name});
                reply.put("Url", server.url() + PUT + id);
                reply.put("Method", "PUT");
                JSONObject headers = new JSONObject();
                headers.put("Content-Type", "application/octet-stream");
                reply.put("Headers", headers);
            }
        }
        StandInServer.send(exchange, 200, reply.toJSONString());
    }

    private void put(HttpExchange exchange) throws IOException {
        byte[] body = StandInServer.body(exchange);
        String id = exchange.getRequestURI().getPath().substring(PUT.length());
        synchronized (this) {
            String[] upload = pending.get(id);
            if (upload == null || !upload[0].equals(ImState.md5(body))) {
                StandInServer.send(exchange, upload == null ? 404 : 400, "unknown upload or wrong content");
                return;
            }
            pending.remove(id);
            contents.put(upload[0], body);
            names.put(upload[1], upload[0]);
        }
        StandInServer.send(exchange, 200, "{}");
    }

    private void get(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(FILES.length());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> p = ApiChannel.params(query != null ? query : "");
        String token = p.get("TokenID"), sign = p.get("Sign");
        String base = key.substring(key.lastIndexOf('/') + 1);
        synchronized (state) {
            if (token == null || !state.sessions.containsKey(token)) {
                StandInServer.send(exchange, 422, "session expired");
                return;
            }
        }
        if (sign == null || !(sign.equalsIgnoreCase(ImState.md5(token + key)) || sign.equalsIgnoreCase(ImState.md5(token + base)))) {
            StandInServer.send(exchange, 403, "bad signature");
            return;
        }
        byte[] data = key.startsWith("apps/") && key.endsWith("/package.zip") ? appPackage(key) : find(key, base);
        if (data == null) {
            StandInServer.send(exchange, 404, "no such file");
        } else {
            StandInServer.send(exchange, 200, data, "application/octet-stream");
        }
    }

    private synchronized byte[] find(String key, String base) {
        String md5 = names.containsKey(key) ? names.get(key) : names.get(base);
        if (md5 == null && base.length() >= 32) {
            md5 = base.substring(0, 32).toLowerCase();
        }
        return md5 == null ? null : contents.get(md5);
    }

    private byte[] appPackage(String key) throws IOException {
        JSONObject files;
        synchronized (state) {
            JSONObject app = state.apps.get(Long.valueOf(key.split("/")[1]));
            files = app == null ? null : app.getJSONObject("Files");
        }
        if (files == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : files.keySet()) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(files.getString(name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
