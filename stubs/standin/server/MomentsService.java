/*
 * Stand-in for the moments server that the moments library (com.dalvinor.momentslibrary) talks
 * to: its /news, /comment, /user and /file API under PATH, with {ret, error, data} replies. It
 * keeps moments, comments, praises, files and the authors' alert messages in memory, hands out
 * increasing cursors shared by moments, comments and messages, bumps a moment's version counters
 * on every change, and checks the access token on every call (ret -2 when it is unknown). It also
 * serves a plain HTML page of one user's moments (TIMELINE_PAGE), the app's profile timeline tab.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MomentsService {
    /** The moments API's base path on the stand-in server: base_api_url is url() + PATH. */
    public static final String PATH = "/moments";
    /** The page of one user's moments (the login info's TimelineUrl), under PATH: ?openid=... */
    static final String TIMELINE_PAGE = "/timeline.html";

    private final StandInServer server;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> configs = new HashMap<>();
    private final List<News> news = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final JSONArray tags = new JSONArray();
    private long cursor;
    private long lastCommentId;
    private long lastConfigVer;

    /** One moment with its praises, comments and version counters. */
    private static final class News {
        JSONObject json;
        String author;
        boolean removed;
        long ver, praiseVer, commentsVer, updateVer;
        final LinkedHashSet<String> praisers = new LinkedHashSet<>();
        final List<JSONObject> comments = new ArrayList<>();
    }

    public MomentsService(StandInServer server) {
        this.server = server;
        tags.add(tag(1, "工作"));
        tags.add(tag(2, "生活"));
        server.route(PATH + "/", this::handle);
    }

    private static JSONObject tag(long id, String name) {
        JSONObject tag = new JSONObject();
        tag.put("id", id);
        tag.put("name", name);
        return tag;
    }

    public String baseUrl() {
        return server.url() + PATH;
    }

    /** Signs a user in: returns a new access token for openId, as the app server hands one out. */
    public synchronized String token(String openId, String name) {
        JSONObject user = new JSONObject();
        user.put("open_id", openId);
        user.put("name", name);
        user.put("photo", "");
        user.put("title", "");
        users.put(openId, user);
        String token = UUID.randomUUID().toString();
        tokens.put(token, openId);
        return token;
    }

    /** Makes a token unknown, as when it expires. */
    public synchronized void expire(String token) {
        tokens.remove(token);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> params = params(exchange);
        if (path.startsWith("/file/download")) {
            byte[] data = files.get(params.get("key"));
            if (data == null) {
                StandInServer.send(exchange, 404, "no such file");
            } else {
                StandInServer.send(exchange, 200, data, "application/octet-stream");
            }
            return;
        }
        if (path.equals(TIMELINE_PAGE)) {
            StandInServer.send(exchange, 200, timelinePage(params.get("openid")).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return;
        }
        String me = tokens.get(params.get("access_token"));
        if (me == null) {
            reply(exchange, -2, "access token expired", null);
            return;
        }
        JSONObject data = new JSONObject();
        String error = null;
        switch (path) {
            case "/user/get_config":
                data.putAll(config(me));
                data.put("more_comment_url", "");
                data.put("menus", new JSONArray());
                data.put("tags", tags);
                data.put("admin_open_ids", new JSONArray());
                break;
            case "/user/set_config": {
                JSONObject config = config(me);
                for (String key : new String[]{"read_news_max_cursor_id", "read_msg_max_cursor_id", "file_front_cover"}) {
                    if (params.containsKey(key)) {
                        config.put(key, key.startsWith("read_") ? (Object) number(params, key) : params.get(key));
                    }
                }
                config.put("ver", ++lastConfigVer);
                break;
            }
            case "/user/get_info_by_open_id": {
                String openId = params.get("open_id");
                if (!users.containsKey(openId)) {
                    error = "no such user";
                    break;
                }
                JSONObject config = config(openId);
                data.put("ver", config.get("ver"));
                data.put("is_follower", false);
                data.put("file_front_cover", config.get("file_front_cover"));
                data.put("user", users.get(openId));
                break;
            }
            case "/news/timeline":
            case "/news/timeline_by_user": {
                long after = number(params, "max_cursor_id");
                long count = params.containsKey("count") ? number(params, "count") : 1000;
                String author = path.endsWith("by_user") ? params.get("author_open_id") : null;
                JSONArray list = new JSONArray();
                for (News n : news) {
                    boolean visible = n.json.getIntValue("visible") != 4 || n.author.equals(me);
                    if (!n.removed && visible && n.json.getLongValue("cursor_id") > after
                            && (author == null || n.author.equals(author)) && list.size() < count) {
                        list.add(n.json);
                    }
                }
                data.put("news_list", list);
                break;
            }
            case "/news/get_status": {
                JSONArray status = new JSONArray();
                for (String id : JSON.parseObject(params.get("news_ver_list")).keySet()) {
                    News n = find(Long.parseLong(id), null);
                    JSONObject s = new JSONObject();
                    s.put("news_id", Long.parseLong(id));
                    s.put("removed", n == null || n.removed ? 1 : 0);
                    if (n != null) {
                        s.put("ver", n.ver);
                        s.put("praise_count", n.praisers.size());
                        s.put("comment_count", live(n).size());
                        s.put("comments_ver", n.commentsVer);
                        s.put("praise_ver", n.praiseVer);
                        s.put("update_ver", n.updateVer);
                    }
                    status.add(s);
                }
                data.put("status", status);
                break;
            }
            case "/news/get_by_id": {
                News n = find(number(params, "news_id"), null);
                if (n == null || n.removed) {
                    error = "no such moment";
                } else {
                    data.put("news", n.json);
                }
                break;
            }
            case "/news/put": {
                News n = find(0, params.get("unique_id"));
                if (n == null) {
                    n = new News();
                    n.author = me;
                    n.json = new JSONObject();
                    n.json.put("unique_id", params.get("unique_id"));
                    n.json.put("news_id", news.size() + 1L);
                    n.json.put("cursor_id", ++cursor);
                    n.json.put("content", params.get("content"));
                    n.json.put("create_time", now());
                    n.json.put("user", users.get(me));
                    if (params.containsKey("geo")) {
                        n.json.put("geo", params.get("geo"));
                    }
                    n.json.put("visible", (int) number(params, "visible"));
                    n.json.put("tag_list", JSON.parseArray(params.containsKey("tag_list") ? params.get("tag_list") : "[]"));
                    n.json.put("attachment_type", (int) number(params, "attachment_type"));
                    n.json.put("attachment", JSON.parseArray(params.containsKey("attachment") ? params.get("attachment") : "[]"));
                    news.add(n);
                }
                data.put("id", n.json.get("news_id"));
                data.put("cursor_id", n.json.get("cursor_id"));
                break;
            }
            case "/news/remove": {
                News n = find(number(params, "news_id"), params.get("unique_id"));
                if (n != null && !n.author.equals(me)) {
                    error = "not the author";
                } else if (n != null && !n.removed) {
                    n.removed = true;
                    n.ver++;
                }
                break;
            }
            case "/news/praise": {
                News n = find(number(params, "news_id"), null);
                if (n == null || n.removed) {
                    error = "no such moment";
                } else if (number(params, "praise") == 1 ? n.praisers.add(me) : n.praisers.remove(me)) {
                    n.praiseVer++;
                    n.ver++;
                    alert(n, me, number(params, "praise") == 1 ? 0 : 2, "");
                }
                break;
            }
            case "/news/get_praise_users": {
                News n = find(number(params, "news_id"), null);
                if (n == null) {
                    error = "no such moment";
                    break;
                }
                JSONArray praisers = new JSONArray();
                for (String openId : n.praisers) {
                    if (praisers.size() < (params.containsKey("count") ? number(params, "count") : 50)) {
                        praisers.add(users.get(openId));
                    }
                }
                data.put("ver", n.praiseVer);
                data.put("me_praise", n.praisers.contains(me));
                data.put("users", praisers);
                break;
            }
            case "/comment/get": {
                News n = find(number(params, "target_id"), null);
                if (n == null) {
                    error = "no such moment";
                    break;
                }
                long after = number(params, "next_cursor_id");
                long count = params.containsKey("count") ? number(params, "count") : 30;
                JSONArray list = new JSONArray();
                for (JSONObject c : live(n)) {
                    if (c.getLongValue("cursor_id") > after && list.size() < count) {
                        list.add(c);
                    }
                }
                data.put("comments", list);
                break;
            }
            case "/comment/put": {
                News n = find(number(params, "target_id"), null);
                if (n == null || n.removed) {
                    error = "no such moment";
                    break;
                }
                JSONObject c = comment(params.get("unique_id"), 0);
                if (c == null) {
                    c = new JSONObject();
                    c.put("comment_id", ++lastCommentId);
                    c.put("uuid", params.get("unique_id"));
                    c.put("cursor_id", ++cursor);
                    c.put("content", params.get("content"));
                    c.put("create_time", now());
                    c.put("user", users.get(me));
                    JSONObject parent = comment(null, number(params, "parent_comment_id"));
                    if (parent != null) {
                        c.put("parent_comment_id", parent.get("comment_id"));
                        c.put("parent_user", parent.get("user"));
                    }
                    n.comments.add(c);
                    n.commentsVer++;
                    n.ver++;
                    alert(n, me, 1, c.getString("content"));
                }
                data.put("comment_id", c.get("comment_id"));
                data.put("cursor_id", c.get("cursor_id"));
                break;
            }
            case "/comment/remove": {
                JSONObject c = comment(params.get("unique_id"), number(params, "comment_id"));
                News n = c == null ? null : owner(c);
                if (n != null && !me.equals(c.getJSONObject("user").getString("open_id")) && !me.equals(n.author)) {
                    error = "not the author";
                } else if (n != null && !c.getBooleanValue("removed")) {
                    c.put("removed", true);
                    n.commentsVer++;
                    n.ver++;
                }
                break;
            }
            case "/news/get_messages": {
                long after = number(params, "max_cursor_id");
                JSONArray list = new JSONArray();
                for (JSONObject m : messages) {
                    if (me.equals(m.get("to")) && m.getLongValue("cursor_id") > after) {
                        JSONObject copy = m.clone();
                        copy.remove("to");
                        list.add(copy);
                    }
                }
                data.put("messages", list);
                break;
            }
            case "/file/get_upload_url": {
                String key = params.get("key");
                data.put("exist", files.containsKey(key) ? 1 : 0);
                data.put("url", baseUrl() + "/file/put?key=" + encode(key) + "&access_token=" + encode(params.get("access_token")));
                data.put("method", "PUT");
                JSONObject form = new JSONObject();
                form.put("Content-Type", "application/octet-stream");
                data.put("form_data", form);
                break;
            }
            case "/file/put":
                files.put(params.get("key"), StandInServer.body(exchange));
                break;
            default:
                StandInServer.send(exchange, 404, "not found");
                return;
        }
        reply(exchange, error == null ? 0 : 1, error, error == null ? data : null);
    }

    /** A user's moments that others may see, newest first: author, time, text and number of images. */
    private String timelinePage(String openId) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>");
        for (int i = news.size() - 1; i >= 0; i--) {
            News n = news.get(i);
            if (!n.removed && n.author.equals(openId) && n.json.getIntValue("visible") != 4) {
                int images = n.json.getIntValue("attachment_type") == 1 ? n.json.getJSONArray("attachment").size() : 0;
                html.append("<li><b>").append(escape(n.json.getJSONObject("user").getString("name"))).append("</b> ")
                        .append(n.json.getString("create_time")).append("<p>").append(escape(n.json.getString("content")))
                        .append("</p>").append(images).append(" 张图片</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JSONObject config(String openId) {
        JSONObject config = configs.get(openId);
        if (config == null) {
            config = new JSONObject();
            // Versions come from one counter, so no two configs share one: the client compares a
            // user's info ver with its own config ver, and one that never fetched holds 0.
            config.put("ver", ++lastConfigVer);
            config.put("read_news_max_cursor_id", 0L);
            config.put("read_msg_max_cursor_id", 0L);
            config.put("file_front_cover", "");
            configs.put(openId, config);
        }
        return config;
    }

    /** By id, or by unique id when the id is 0. */
    private News find(long id, String uniqueId) {
        for (News n : news) {
            if (id > 0 ? n.json.getLongValue("news_id") == id : uniqueId != null && uniqueId.equals(n.json.getString("unique_id"))) {
                return n;
            }
        }
        return null;
    }

    /** By comment id, or by its unique id when the id is 0. */
    private JSONObject comment(String uniqueId, long id) {
        for (News n : news) {
            for (JSONObject c : n.comments) {
                if (id > 0 ? c.getLongValue("comment_id") == id : uniqueId != null && uniqueId.equals(c.getString("uuid"))) {
                    return c;
                }
            }
        }
        return null;
    }

    private News owner(JSONObject comment) {
        for (News n : news) {
            if (n.comments.contains(comment)) {
                return n;
            }
        }
        return null;
    }

    private static List<JSONObject> live(News n) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : n.comments) {
            if (!c.getBooleanValue("removed")) {
                list.add(c);
            }
        }
        return list;
    }

    /** Tells the author when someone else praises (0), comments (1) or takes a praise back (2). */
    private void alert(News n, String sender, int type, String content) {
        if (!sender.equals(n.author)) {
            JSONObject m = new JSONObject();
            m.put("to", n.author);
            m.put("type", type);
            m.put("cursor_id", ++cursor);
            m.put("news_id", n.json.get("news_id"));
            m.put("sender", users.get(sender));
            m.put("content", content);
            m.put("create_time", now());
            messages.add(m);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static long number(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }

    /** Query parameters, then form fields of a form-encoded body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(StandInServer.body(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void reply(HttpExchange exchange, int ret, String error, JSONObject data) throws IOException {
        JSONObject body = new JSONObject();
        body.put("ret", ret);
        body.put("error", error == null ? "" : error);
        body.put("data", data);
        StandInServer.send(exchange, 200, body.toJSONString());
    }
}
