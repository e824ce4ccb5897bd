/*
 * Receives the share dialog's menu choices for a web page and routes each to a share path. Every
 * onSendTo method first calls WebViewBaseFragment.prepareShare. Email then evaluates a script that
 * returns the page markup; the other targets ask collectShareInfo to deliver page details to a
 * target-specific ShareCallback. Weixin sends end in share, shareToWeixin or startWeixinShare,
 * which start a WeixinShareTask that loads a thumbnail in the background and then sends.
 * outer.outer is the fragment, reached through the WebTitleActionListener that created this
 * listener.
 */
package com.beltatra.fragment;

import com.beltatra.utils.Logger2;
import com.beltatra.view.ShareDialog2;

final class ShareDialogListener extends ShareOptionsMenu implements ShareDialog2.ShareListener {
    final WebTitleActionListener outer;

    ShareDialogListener(WebTitleActionListener titleListener) {
        super(titleListener);
        outer = titleListener;
    }

    /**
     * Static form of shareToWeixin for a given listener; scene is passed unchanged into the Weixin
     * request.
     */
    static void startWeixinShare(ShareDialogListener listener, String title, String summary, String imageUrl, String link, int scene) {
        String tag = listener.outer.outer.tag;
        String.format("title:%s\nsummary:%s\nimage:%s\nlink:%s", title, summary, imageUrl, link);
        Logger2.debug();
        new WeixinShareTask(listener, imageUrl, link, title, summary, scene).execute(new Void[0]);
    }

    /**
     * Appends the current epoch milliseconds to prefix, or returns the milliseconds alone when
     * prefix is null; for example "img" becomes "img" followed by the millisecond count.
     */
    private static String withTimestamp(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }

    @Override
    public final void onRefresh() {
        outer.outer.reload();
    }

    @Override
    public final void onSendToEmail() {
        WebViewBaseFragment.prepareShare(outer.outer);
        // The script wraps the html element's innerHTML back in html tags; ShareEmailCallback
        // receives the result as a JSON-encoded string.
        outer.outer.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                new ShareEmailCallback(this));
    }

    @Override
    public final void onSendToFriend() {
        WebViewBaseFragment.prepareShare(outer.outer);
        // Only the callback class differs among these send methods; it decides which target
        // receives the collected title, summary, image and URL.
        WebViewBaseFragment.collectShareInfo(outer.outer, new ShareToUserCallback(this));
    }

    @Override
    public final void onSendToWeixin() {
        WebViewBaseFragment.prepareShare(outer.outer);
        WebViewBaseFragment.collectShareInfo(outer.outer, new ShareToWeixinChatCallback(this));
    }

    @Override
    public final void onSendToWeixinMoments() {
        WebViewBaseFragment.prepareShare(outer.outer);
        WebViewBaseFragment.collectShareInfo(outer.outer, new ShareToWeixinMomentsCallback(this));
    }

    @Override
    public final void onSendToWeixinFav() {
        WebViewBaseFragment.prepareShare(outer.outer);
        WebViewBaseFragment.collectShareInfo(outer.outer, new ShareToWeixinFavouritesCallback(this));
    }

    @Override
    public final void onSendToMoments() {
        WebViewBaseFragment.prepareShare(outer.outer);
        WebViewBaseFragment.collectShareInfo(outer.outer, new ShareToMomentsCallback(this));
    }

    /**
     * Gives the same result as withTimestamp.
     */
    private static String appendTimestamp(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }

    /**
     * Overrides the ShareOptionsMenu hook so its shares go through the Weixin path. The argument
     * order changes here: shareToWeixin takes the image URL before the link.
     */
    @Override
    final void share(String title, String summary, String url, String imageUrl, int scene) {
        shareToWeixin(title, summary, imageUrl, url, scene);
    }

    private void shareToWeixin(String title, String summary, String imageUrl, String link, int scene) {
        String tag = outer.outer.tag;
        String.format("title:%s\nsummary:%s\nimage:%s\nlink:%s", title, summary, imageUrl, link);
        Logger2.debug();
        // execute runs the thumbnail download off the main thread; the send happens in the task's
        // onPostExecute.
        new WeixinShareTask(this, imageUrl, link, title, summary, scene).execute(new Void[0]);
    }

    @Override
    public final void onSendToQQ() {
        WebViewBaseFragment.prepareShare(outer.outer);
        WebViewBaseFragment.collectShareInfo(outer.outer, new ShareToQQCallback(this));
    }
}
