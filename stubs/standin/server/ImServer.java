/*
 * Stand-in for the IM servers the app talks to: puts the login, API, file, push and signalling
 * services of this folder on a StandInServer, with the state read from data.json. The push channel
 * and the signalling relay listen on loopback ports of their own, which the login info and the
 * room info name. Tests (and StandInServer.main) start it beside MomentsService.
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public final class ImServer {
    public final ImState state;
    public final LoginService login;
    private final MessageApi messages;
    private final PushServer push;
    private final SignallingRelay relay;
    private final FileService files;

    /** Registers the IM services on server; moments (may be null) issues the moments tokens. */
    public ImServer(StandInServer server, MomentsService moments) throws IOException {
        state = new ImState(ImState.loadData());
        push = new PushServer(state);
        state.push = push;
        relay = new SignallingRelay();
        relay.begin();
        ApiChannel api = new ApiChannel(server, state);
        files = new FileService(server, state);
        login = new LoginService(server, state);
        messages = new MessageApi(api, state, relay);
        ContactApi contacts = new ContactApi(api, state);
        new MapApi(api, state);
        new TeamApi(api, state, messages, files);
        new UserApi(api, state, messages, contacts, files, moments);
    }

    public int pushPort() {
        return push.port();
    }

    /** App appId sends a message to user uid (as an app's own server would); returns its ID. */
    public long postAppMessage(long appId, long uid, int type, String content) {
        synchronized (state) {
            return messages.postAppMessage(appId, uid, type, content);
        }
    }

    /** The events users sent to a user, team or app (menu keys, buttons), oldest first. */
    public java.util.List<JSONObject> events() {
        synchronized (state) {
            return new java.util.ArrayList<>(messages.events);
        }
    }

    /** Sets the plain badge (GetAppBadges) that app appId shows for user uid; "" clears it. */
    public void setBadge(long uid, long appId, String text) {
        synchronized (state) {
            JSONObject badges = state.badges.get(uid);
            if (badges == null) {
                badges = new JSONObject();
                state.badges.put(uid, badges);
            }
            badges.put(String.valueOf(appId), text);
            state.bump(state.badgesVer, uid);
            state.transfer(uid, 2, new JSONObject());
        }
    }

    /** What the server holds of user uid (a copy). */
    public JSONObject user(long uid) {
        synchronized (state) {
            return state.users.get(uid).clone();
        }
    }

    /** The main screen's tabs that the login info gives (LoginSession's Tabs schema). */
    public void setTabs(com.alibaba.fastjson.JSONArray tabs) {
        synchronized (state) {
            JSONObject login = state.data.getJSONObject("login");
            login.put("Tabs", tabs);
            login.put("TabsVer", login.getIntValue("TabsVer") + 1);
        }
    }

    /** Puts a splash ad before the mottos: the image (stored as a file) for today, tapped it opens link. */
    public void publishAd(byte[] image, String link, int seconds) {
        publishAd(image, link, seconds, 0, 2);
    }

    /** The same, shown from the day fromDay to the day toDay, counted from today. */
    public void publishAd(byte[] image, String link, int seconds, int fromDay, int toDay) {
        synchronized (state) {
            files.store("ad.png", image);
            JSONObject ad = new JSONObject(true);
            ad.put("MottoType", 2);
            ad.put("File", "ad.png");
            ad.put("Type", 0);
            java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd 00:00:00");
            ad.put("Start", day.format(new java.util.Date(System.currentTimeMillis() + 86400000L * fromDay)));
            ad.put("End", day.format(new java.util.Date(System.currentTimeMillis() + 86400000L * toDay)));
            ad.put("Url", link);
            ad.put("WaitingTime", seconds);
            state.data.getJSONArray("mottos").add(0, ad);
        }
    }

    /** {sign-ins, heartbeats} of uid's clients on the push channel so far. */
    public int[] pushCounts(long uid) {
        return push.counts(uid);
    }

    /** uid's push connections drop (a network cut); while unreachable, the channel answers none. */
    public void cutPush(long uid, boolean unreachable) {
        push.unreachable = unreachable;
        push.cut(uid);
    }

    /** uid's sessions expire: their API calls answer 401, their push clients are asked to renew. */
    public void expireSessions(long uid) {
        synchronized (state) {
            for (ImState.Session s : new java.util.ArrayList<>(state.sessions.values())) {
                if (s.uid == uid) {
                    state.sessions.remove(s.tokenId);
                    push.expire(s.tokenId);
                }
            }
        }
    }

    public void stop() {
        push.stop();
        try {
            relay.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
