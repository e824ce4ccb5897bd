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

    /** Registers the IM services on server; moments (may be null) issues the moments tokens. */
    public ImServer(StandInServer server, MomentsService moments) throws IOException {
        state = new ImState(ImState.loadData());
        push = new PushServer(state);
        state.push = push;
        relay = new SignallingRelay();
        relay.begin();
        ApiChannel api = new ApiChannel(server, state);
        FileService files = new FileService(server, state);
        login = new LoginService(server, state);
        messages = new MessageApi(api, state, relay);
        ContactApi contacts = new ContactApi(api, state);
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

    /** Sets the badge text app appId shows for user uid. */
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

    public void stop() {
        push.stop();
        try {
            relay.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
