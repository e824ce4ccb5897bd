package com.beltatra.util;

import android.net.Uri;

public final class UrlUtils {

    /**
     * The host of a link, e.g. "a.example.com" for "http://a.example.com/x?y". "" when it has none.
     */
    public static String getDomain(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host == null ? "" : host;
    }
}
