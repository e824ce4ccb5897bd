/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.component.Scrollable (plain stand-in of the
 * engine): a scrolling container that reports when bound children appear and disappear.
 */
package com.taobao.weex.ui.component;

public interface Scrollable {
    void bindAppearEvent(WXComponent component);

    void bindDisappearEvent(WXComponent component);

    void unbindAppearEvent(WXComponent component);

    void unbindDisappearEvent(WXComponent component);
}
