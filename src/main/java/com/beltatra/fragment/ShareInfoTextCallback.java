/*
 * Final step of collecting share details: it turns the page body text returned by
 * evaluateJavascript into a summary. It then passes the page title, that summary, the image URL
 * found earlier and the current URL to the ShareCallback of the ShareInfoHtmlCallback that created
 * it.
 */
package com.beltatra.fragment;

import android.text.Html;
import android.webkit.ValueCallback;

final class ShareInfoTextCallback implements ValueCallback {
    final ShareInfoHtmlCallback outer;
    final String imageUrl;

    ShareInfoTextCallback(ShareInfoHtmlCallback htmlCallback, String imageUrl) {
        outer = htmlCallback;
        this.imageUrl = imageUrl;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The JSON-escaped result is unescaped, newlines and tabs become spaces, and Html.fromHtml
        // reduces what remains to plain text.
        String text = Html.fromHtml(((String) value).replace("\\n", " ").replace("\\t", " ").replace("\\u003C", "<")
                .replace("\\\"", "\"").replace("&amp;", "&")).toString();
        // Drops the opening quote of the JSON string literal so that the title prefix check below
        // can match.
        if (text.startsWith("\"")) {
            text = text.substring(1);
        }
        // The body text usually begins with the page title; drop it from the summary.
        String summary = text.startsWith(outer.outer.getPageTitle()) ? text.substring(outer.outer.getPageTitle().length()) : text;
        outer.callback.onLinkInfo(outer.outer.getPageTitle(), summary, imageUrl, outer.outer.getCurrentUrl());
    }

    /**
     * Same steps as onReceiveValue, for a value already typed as String.
     */
    private void handleBodyText(String value) {
        String text = Html.fromHtml(value.replace("\\n", " ").replace("\\t", " ").replace("\\u003C", "<")
                .replace("\\\"", "\"").replace("&amp;", "&")).toString();
        if (text.startsWith("\"")) {
            text = text.substring(1);
        }
        String summary = text.startsWith(outer.outer.getPageTitle()) ? text.substring(outer.outer.getPageTitle().length()) : text;
        outer.callback.onLinkInfo(outer.outer.getPageTitle(), summary, imageUrl, outer.outer.getCurrentUrl());
    }
}
