package com.beltatra.net;

/**
 * The users and presence in memory from the last signed-in account, dropped before a first login.
 */
public final class LoginStateCache {
    public static void clear() {
        OnlineUserCache.clearCache();
    }

    public static void reset() {
        OnlineUserCache.getInstance().onlineUsers.clear();
    }
}
