package com.beltatra.model;

/**
 * Web地址信息
 */
public final class LinkInfo {
    /**
     * @see #getTitle()
     * @see #setTitle(String)
     */
    public String title;
    /**
     * @see #getSubtitle()
     * @see #setSubtitle(String)
     */
    public String subtitle;
    /**
     * @see #getUrl()
     * @see #setUrl(String)
     */
    public String url;
    /**
     * @see #getIcon()
     * @see #setIcon(String)
     */
    public String icon;
    /**
     * @see #getDesc()
     * @see #setDesc(String)
     */
    public String desc;

    /**
     * All five fields start null and are read and written directly. The accessors below are
     * private and so cannot be called from outside this class.
     */
    public LinkInfo() {
    }


    /**
     * 获取标题
     *
     * @return 标题
     */
    private String getTitle() {
        return title;
    }


    /**
     * 设置标题
     *
     * @param val 标题
     */
    private void setTitle(final String val) {
        title = val;
    }


    /**
     * 获取副标题
     *
     * @return 副标题
     */
    private String getSubtitle() {
        return subtitle;
    }


    /**
     * 设置副标题
     *
     * @param val 副标题
     */
    private void setSubtitle(final String val) {
        subtitle = val;
    }


    /**
     * 获取Web地址
     *
     * @return Web地址
     */
    private String getUrl() {
        return url;
    }


    /**
     * 设置Web地址
     *
     * @param val Web地址
     */
    private void setUrl(final String val) {
        url = val;
    }


    /**
     * 获取图标
     *
     * @return 图标
     */
    private String getIcon() {
        return icon;
    }


    /**
     * 设置图标
     *
     * @param val 图标
     */
    private void setIcon(final String val) {
        icon = val;
    }


    /**
     * 获取链接的描述
     *
     * @return 链接的描述
     */
    private String getDesc() {
        return desc;
    }


    /**
     * 设置链接的描述
     *
     * @param val 链接的描述
     */
    private void setDesc(final String val) {
        desc = val;
    }
}
