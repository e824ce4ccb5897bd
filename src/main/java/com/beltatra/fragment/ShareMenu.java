package com.beltatra.fragment;

/**
 * The web page's title bar actions, as the share menu's listeners see them: they reach the
 * fragment through fragment.
 */
abstract class ShareMenu {
    final WebViewBaseFragment fragment;

    ShareMenu(WebViewBaseFragment fragment) {
        this.fragment = fragment;
    }
}
