/*
 * Receives page HTML from evaluateJavascript and picks a thumbnail image URL from it. The markup
 * arrives JSON-escaped, so a few escape sequences are undone before the search. A relative src is
 * turned into an absolute URL using the current page URL and the fragment's shareHost. Next, a
 * second script fetches the body text, and ShareInfoTextCallback receives that text along with the
 * image URL. Title, summary, image and URL finally reach the ShareCallback held in callback.
 */
package com.beltatra.fragment;

import android.webkit.ValueCallback;

import com.beltatra.utils.Logger2;

final class ShareInfoHtmlCallback implements ValueCallback {
    final WebViewBaseFragment outer;
    final WebViewBaseFragment.ShareCallback callback;

    ShareInfoHtmlCallback(WebViewBaseFragment fragment, WebViewBaseFragment.ShareCallback callback) {
        outer = fragment;
        this.callback = callback;
    }

    // Finds the first usable image in the page HTML and resolves it against the page URL.
    @Override
    public final void onReceiveValue(Object value) {
        // evaluateJavascript returns a JSON string literal, so escaped '<', newlines and quotes
        // are restored; &amp; becomes & so that query strings inside src values come out usable.
        String html = ((String) value).replace("\\u003C", "<").replace("\\n", "\n").replace("\\\"", "\"").replace("&amp;", "&");
        String tag = outer.tag;
        Logger2.debug();
        // A thumbnail tag with class rich_media_thumb takes priority, and the first <img tag is
        // the fallback. The search runs on a lowercased copy to match any letter case.
        int index = html.toLowerCase().indexOf("<img class=\"rich_media_thumb\"");
        if (index < 0) {
            index = html.toLowerCase().indexOf("<img ");
        }
        String imageUrl;
        // Each pass examines one <img tag, cutting html forward each time. The loop ends when a
        // usable src is found or no further tag remains, and imageUrl then holds null.
        while (true) {
            if (index < 0) {
                imageUrl = null;
                break;
            }
            // Skips the five characters of "<img "; for a rich_media_thumb match this lands inside
            // that tag's attributes, still before its '>'.
            index += 5;
            // The src search stops at the tag's end, so it cannot land in a later tag.
            html = html.substring(index);
            int srcIndex = html.indexOf("src=\"");
            int tagEnd = html.indexOf(">");
            // A tag with no src before its '>' falls through to the next <img. If no '>' exists at
            // all, a src anywhere later is accepted.
            if (srcIndex >= 0 && (tagEnd < 0 || srcIndex < tagEnd)) {
                srcIndex += 5;
                html = html.substring(srcIndex);
                // Inline data:image sources are rejected, so the search continues with the next
                // <img after this point.
                if (!html.startsWith("data:image")) {
                    int quoteIndex = html.indexOf("\"");
                    // A src without a closing quote is not used, and the loop moves on.
                    if (quoteIndex >= 0) {
                        imageUrl = html.substring(0, quoteIndex);
                        // Protocol-relative value: "https:" or "http:" is put in front, matching
                        // the scheme of the current page.
                        if (imageUrl.startsWith("//")) {
                            if (outer.getCurrentUrl().toLowerCase().startsWith("https://")) {
                                imageUrl = "https:" + imageUrl;
                            } else {
                                imageUrl = "http:" + imageUrl;
                            }
                        } else if (imageUrl.startsWith("/")) {
                            if (outer.getCurrentUrl().toLowerCase().startsWith("https://")) {
                                imageUrl = "https://" + outer.shareHost + imageUrl;
                            } else {
                                imageUrl = "http://" + outer.shareHost + imageUrl;
                            }
                        } else if (!imageUrl.toLowerCase().startsWith("http://") && !imageUrl.toLowerCase().startsWith("https://")) {
                            String baseUrl = outer.getCurrentUrl().replace("\\", "/");
                            int lastIndexOf = baseUrl.lastIndexOf("/");
                            // If the page URL has no slash, the whole URL is the base and the path
                            // is appended to it directly.
                            if (lastIndexOf >= 0) {
                                lastIndexOf++;
                                baseUrl = baseUrl.substring(0, lastIndexOf);
                            }
                            imageUrl = baseUrl + imageUrl;
                        }
                        String logTag = outer.tag;
                        Logger2.debug();
                        break;
                    }
                }
            }
            // Searches for the next image from the current cut point onward, which may be inside
            // the src just examined.
            index = html.toLowerCase().indexOf("<img ");
        }
        // A missing image becomes an empty string rather than null. ShareToQQCallback and
        // WeixinShareTask use the image only when its length is above zero, and WeixinShareTask
        // calls length on it without a null check.
        String foundUrl = imageUrl == null ? "" : imageUrl;
        // Body text is requested next; ShareInfoTextCallback builds the summary from it and
        // completes the chain by calling callback.onLinkInfo.
        outer.evaluateJavascript("(function() { return (document.getElementsByTagName('body')[0].innerText); })();",
                new ShareInfoTextCallback(this, foundUrl));
    }

    /**
     * Variant of the image search in onReceiveValue that takes the value as a String and, unlike
     * it, accepts a src found after the tag's '>'.
     */
    private void findFirstImageUrl(String value) {
        String html = value.replace("\\u003C", "<").replace("\\n", "\n").replace("\\\"", "\"").replace("&amp;", "&");
        String tag = outer.tag;
        Logger2.debug();
        int index = html.toLowerCase().indexOf("<img class=\"rich_media_thumb\"");
        if (index < 0) {
            index = html.toLowerCase().indexOf("<img ");
        }
        String imageUrl;
        while (true) {
            if (index < 0) {
                imageUrl = null;
                break;
            }
            index += 5;
            html = html.substring(index);
            int srcIndex = html.indexOf("src=\"");
            if (srcIndex >= 0) {
                srcIndex += 5;
                html = html.substring(srcIndex);
                if (!html.startsWith("data:image")) {
                    int quoteIndex = html.indexOf("\"");
                    if (quoteIndex >= 0) {
                        imageUrl = html.substring(0, quoteIndex);
                        if (imageUrl.startsWith("//")) {
                            if (imageUrl.toLowerCase().startsWith("https://")) {
                                imageUrl = "https:";
                            } else {
                                imageUrl = "http:" + imageUrl;
                            }
                        } else if (imageUrl.startsWith("/")) {
                            if (imageUrl.toLowerCase().startsWith("https://")) {
                                imageUrl = "https://";
                            } else {
                                imageUrl = "http://" + outer.shareHost + imageUrl;
                            }
                        } else if (!imageUrl.toLowerCase().startsWith("http://") && !imageUrl.toLowerCase().startsWith("https://")) {
                            // Relative paths resolve against the page URL's directory, as in
                            // onReceiveValue.
                            String baseUrl = outer.getCurrentUrl().replace("\\", "/");
                            int lastIndexOf = baseUrl.lastIndexOf("/");
                            if (lastIndexOf >= 0) {
                                lastIndexOf++;
                                baseUrl = baseUrl.substring(0, lastIndexOf);
                            }
                            imageUrl = baseUrl + imageUrl;
                        }
                        String logTag = outer.tag;
                        Logger2.debug();
                        break;
                    }
                }
            }
            index = html.toLowerCase().indexOf("<img ");
        }
        // An empty string stands for no image here too, and the body-text script follows in the
        // same way.
        String foundUrl = imageUrl == null ? "" : imageUrl;
        outer.evaluateJavascript("(function() { return (document.getElementsByTagName('body')[0].innerText); })();",
                new ShareInfoTextCallback(this, foundUrl));
    }
}
