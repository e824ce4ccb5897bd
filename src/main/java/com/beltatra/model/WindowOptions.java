/*
 * A serializable pair of per-window flags, always-on-top and do-not-alert, both false by default;
 * each is read and written only through its getter and setter.
 */
package com.beltatra.model;

import java.io.Serializable;

/**
 * 窗口属性
 */
public final class WindowOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean alwaysOnTop = false;
    private boolean doNotAlert = false;

    /**
     * 是否总在最上面
     *
     * @return 总在最上面的值
     */
    public final boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    /**
     * 设置是否总在最上面
     *
     * @param alwaysOnTop 是否总在最上面
     */
    public final void setAlwaysOnTop(final boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
    }

    public final boolean isDoNotAlert() {
        return doNotAlert;
    }

    public final void setDoNotAlert(boolean doNotAlert) {
        this.doNotAlert = doNotAlert;
    }
}
