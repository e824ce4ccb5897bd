package com.beltatra.net;

/**
 * The teams and remarks in memory from the last signed-in account, dropped before a first login.
 */
public final class LoginDataCache {
    public static void clear() {
        TeamManager.clearCache();
    }

    public static void reset() {
        TeamManager.clearRemarks();
    }
}
