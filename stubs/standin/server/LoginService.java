/*
 * Stand-in for the IM login server: POST /api/Authorize (a plain form, checked against the users
 * of data.json; Renew=1 keeps the device's token and gives it a new key, or answers -3 when the
 * session moved to another device; a first login drops the user's other device of the same client
 * type, which hears so on the push channel), GET /api/getConfigs for the login screen's link, and
 * the update check GET /update/version.json with the package it names.
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LoginService {
    private final StandInServer server;
    private final ImState state;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject update;
    private byte[] apk;

    LoginService(StandInServer server, ImState state) {
        this.server = server;
        this.state = state;
        this.update = state.data.getJSONObject("update");
        server.route("/api/Authorize", this::authorize);
        server.route("/api/getConfigs", exchange ->
                StandInServer.send(exchange, 200, state.data.getJSONObject("loginLink").toJSONString()));
        server.route("/update/", this::update);
    }

    /** The link the login screen offers (a title and a page's address; empty: none). */
    public void setLoginLink(String title, String url) {
        state.data.getJSONObject("loginLink").fluentPut("LoginLinkTitle", title).put("LoginLinkUrl", url);
    }

    /** Publishes a new version: the update check then offers it (minVer forces it on older ones). */
    public synchronized void publishUpdate(String ver, String minVer, String content, byte[] apk) {
        update.put("ver", ver);
        update.put("minVer", minVer);
        update.put("content", content);
        this.apk = apk;
    }

    private synchronized void update(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/version.json")) {
            JSONObject reply = update.clone();
            reply.put("url", server.url() + "/update/app.apk");
            StandInServer.send(exchange, 200, reply.toJSONString());
        } else if (apk != null) {
            StandInServer.send(exchange, 200, apk, "application/vnd.android.package-archive");
        } else {
            StandInServer.send(exchange, 404, "no package");
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
        Map<String, String> p = ApiChannel.params(query != null && form.length() == 0 ? query : form);
        String id = p.containsKey("ID") ? p.get("ID").trim() : "";
        int clientType = (int) ImState.longOf(p, "ClientType", 1);
        String guid = p.containsKey("GUID") ? p.get("GUID") : "";
        JSONObject reply;
        List<ImState.Session> dropped = new ArrayList<>();
        synchronized (state) {
            JSONObject user = state.findLogin(id);
            if (user == null || !state.passwordMatches(user.getLongValue("UID"), p.get("Password"))) {
                reply = ImState.result(0);
            } else if (user.getBooleanValue("Disabled")) {
                reply = ImState.result(-1);
            } else {
                long uid = user.getLongValue("UID");
                boolean renew = "1".equals(p.get("Renew")), elsewhere = false;
                String tokenId = null;
                for (ImState.Session s : new ArrayList<>(state.sessions.values())) {
                    if (s.uid != uid || s.clientType != clientType) {
                        continue;
                    }
                    if (renew) {
                        // a refresh keeps this device's token and leaves another device be
                        tokenId = s.guid.equals(guid) ? s.tokenId : tokenId;
                        elsewhere |= !s.guid.equals(guid);
                    } else {
                        state.sessions.remove(s.tokenId);
                        dropped.add(s);
                    }
                }
                if (renew && elsewhere && tokenId == null) {
                    reply = ImState.result(-3);
                } else {
                    if (tokenId == null) {
                        tokenId = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                    }
                    long key = random.nextLong();
                    state.sessions.put(tokenId, new ImState.Session(tokenId, uid, clientType, guid, key));
                    reply = ImState.result(1);
                    reply.put("UID", uid);
                    reply.put("TokenID", tokenId);
                    reply.put("TokenKey", key);
                    reply.put("ServerUrl", server.url());
                }
            }
            if (state.push != null) {
                for (ImState.Session s : dropped) {
                    // another device of the user is let go, and told; this one's old token quietly
                    state.push.drop(s.tokenId, !s.guid.equals(guid));
                }
            }
        }
        StandInServer.send(exchange, 200, reply.toJSONString());
    }
}
