package com.beltatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.util.KeyedCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * The other user of a job test: a second signed-in client on the stand-in server (a PC client,
 * so the app's own session stays), speaking the app's protocol: the plain login form, the
 * KeyedCipher API calls and the push channel, whose TRANSFER frames it keeps as "child:json".
 */
final class Peer {
    final long uid;
    private final String serverUrl, tokenId;
    private final long tokenKey;
    private final KeyedCipher cipher;
    private Socket push;
    final List<String> pushed = new CopyOnWriteArrayList<>();

    Peer(String url, String id, String password) throws IOException {
        this(url, id, password, 0);
    }

    /** Signed in as a client of this type (0 PC, 1 mobile: a mobile sign-in ends the user's other phone's session). */
    Peer(String url, String id, String password, int clientType) throws IOException {
        JSONObject login = JSON.parseObject(new String(post(url + "/api/Authorize", null,
                ("ID=" + id + "&Password=" + password + "&ClientType=" + clientType + "&GUID=peer" + id).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        serverUrl = login.getString("ServerUrl");
        uid = login.getLongValue("UID");
        tokenId = login.getString("TokenID");
        tokenKey = login.getLongValue("TokenKey");
        cipher = cipherFor(tokenKey);
    }

    /** Both keys from the token's key, as the app's ApiHelper and NotifyClient set them. */
    private static KeyedCipher cipherFor(long key) {
        ByteBuffer bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(key);
        KeyedCipher cipher = new KeyedCipher();
        for (int i = 0; i < 8; i++) {
            cipher.mSendKey[i] = cipher.mRecvKey[i] = (short) (bytes.get(i) & 0xFF);
        }
        return cipher;
    }

    /** An API call with params as name, value, ...; the decoded reply. */
    synchronized JSONObject call(String path, Object... params) {
        try {
            StringBuilder text = new StringBuilder("TokenID=" + tokenId);
            for (int i = 0; i < params.length; i += 2) {
                text.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
            cipher.Encrypt(body, 0, body.length);
            byte[] reply = post(serverUrl + path, tokenId, body);
            cipher.Decrypt(reply, 0, reply.length);
            String json = new String(reply, StandardCharsets.UTF_8);
            if (json.startsWith("GZIP:#")) {
                byte[] zipped = Base64.getDecoder().decode(json.substring(6, json.length() - 1));
                json = new String(read(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8);
            }
            return JSON.parseObject(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The newest of this user's messages of a type (as GetUnreadMessages gives them), or null. */
    JSONObject lastMessage(int type) {
        JSONObject last = null;
        for (Object m : call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages")) {
            last = ((JSONObject) m).getIntValue("Type") == type ? (JSONObject) m : last;
        }
        return last;
    }

    /** Stores a file as the app uploads one (GetUploadUrl, signed, then the PUT it names); its MD5 (hex). */
    String upload(byte[] data) throws Exception {
        byte[] raw = java.security.MessageDigest.getInstance("MD5").digest(data);
        StringBuilder md5 = new StringBuilder();
        for (byte b : raw) {
            md5.append(String.format("%02x", b & 0xFF));
        }
        String b64 = Base64.getEncoder().encodeToString(raw);
        byte[] sign = java.security.MessageDigest.getInstance("MD5").digest(
                (tokenId + "+" + tokenKey + "+" + md5 + "+" + b64 + "+peer").getBytes(StandardCharsets.UTF_8));
        StringBuilder signHex = new StringBuilder();
        for (byte b : sign) {
            signHex.append(String.format("%02x", b & 0xFF));
        }
        String url = serverUrl + "/OSS/GetUploadUrl?tokenID=" + tokenId + "&type=0&fileName=" + md5 + "&guid=peer&md5=" + signHex
                + "&fileMD5=" + URLEncoder.encode(b64, "UTF-8");
        JSONObject target = JSON.parseObject(new String(read(new URL(url).openStream()), StandardCharsets.UTF_8));
        if (target.containsKey("Url")) {
            HttpURLConnection put = (HttpURLConnection) new URL(target.getString("Url")).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            try (OutputStream out = put.getOutputStream()) {
                out.write(data);
            }
            if (put.getResponseCode() != 200) {
                throw new IOException("upload: HTTP " + put.getResponseCode());
            }
        }
        return md5.toString();
    }

    /** A stored file, as the app downloads one (GET /files/<key>, signed with the token); null when it is not there. */
    byte[] download(String key) throws Exception {
        StringBuilder sign = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest((tokenId + key).getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b & 0xFF));
        }
        HttpURLConnection get = (HttpURLConnection) new URL(serverUrl + "/files/" + key + "?TokenID=" + tokenId + "&Sign=" + sign).openConnection();
        return get.getResponseCode() == 200 ? read(get.getInputStream()) : null;
    }

    /** Opens the push channel and keeps what it brings. */
    void connectPush(int port) throws IOException {
        push = new Socket("127.0.0.1", port);
        byte[] login = ("{\"P\":1,\"D\":{\"UID\":" + uid + ",\"TokenID\":\"" + tokenId + "\"}}").getBytes(StandardCharsets.UTF_8);
        OutputStream out = push.getOutputStream();
        out.write(ByteBuffer.allocate(3 + login.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putShort((short) login.length).put(login).array());
        out.flush();
        KeyedCipher recv = cipherFor(tokenKey);
        recv.setEnableNewRecvKey(false);
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(push.getInputStream());
                while (true) {
                    byte protocol = in.readByte();
                    byte[] payload = new byte[Short.reverseBytes(in.readShort()) & 0xFFFF];
                    in.readFully(payload);
                    recv.Decrypt(payload, 0, payload.length);
                    if (protocol == 2) {
                        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                        pushed.add(b.getShort() + ":" + new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }, "peer-push");
        reader.setDaemon(true);
        reader.start();
    }

    void close() throws IOException {
        if (push != null) {
            push.close();
        }
    }

    private static byte[] post(String url, String tokenId, byte[] body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        if (tokenId != null) {
            http.setRequestProperty("TokenID", tokenId);
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
        if (http.getResponseCode() != 200) {
            throw new IOException(url + ": HTTP " + http.getResponseCode());
        }
        try (InputStream in = http.getInputStream()) {
            return read(in);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
