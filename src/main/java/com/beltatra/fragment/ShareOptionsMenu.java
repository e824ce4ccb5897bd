package com.beltatra.fragment;

/**
 * The share dialog's listener, as the share callbacks see it: parent is the title bar actions,
 * and share sends the page to WeChat in the given scene (0 chat, 1 moments, 2 favourites).
 */
abstract class ShareOptionsMenu {
    final ShareMenu parent;

    ShareOptionsMenu(ShareMenu parent) {
        this.parent = parent;
    }

    abstract void share(String title, String summary, String url, String imageUrl, int scene);
}
