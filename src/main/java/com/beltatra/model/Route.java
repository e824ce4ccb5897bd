/*
 * Describes one navigation route: a string id, title and name, hidden and enabled flags, and a
 * RouteSource saying where the route comes from. The accessors are private, so code outside the
 * class can reach the values only through the public fields. hashCode uses only name and id.
 * RouteSource converts from lowercase names and from int codes, falling back to MESSAGE for
 * anything it does not know.
 */
package com.beltatra.model;

/**
 * 路由
 */
public final class Route {
    /**
     * @see #getId()
     * @see #setId(String)
     */
    public String id;
    /**
     * @see #getTitle()
     * @see #setTitle(String)
     */
    public String title;
    /**
     * @see #getName()
     * @see #setName(String)
     */
    public String name;
    /**
     * @see #isHidden()
     * @see #setHidden(boolean)
     */
    public boolean hidden;
    /**
     * @see #getType()
     * @see #setType(RouteSource)
     */
    public RouteSource type;
    /**
     * @see #isEnabled()
     * @see #setEnabled(boolean)
     */
    public boolean enabled;

    public Route() {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // name is mixed in before id, with null counting as 0, so swapping them changes the hash.
        // With both null the result is 31 * (31 * 1 + 0) + 0 = 961. Title, the flags and type do
        // not affect it.
        final int prime = 31;
        int result = 1;
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (id == null ? 0 : id.hashCode());
        return result;
    }

    /**
     * 获取是否可用
     *
     * @return 是否可用
     */
    private boolean isEnabled() {
        return enabled;
    }


    /**
     * 设置是否可用
     *
     * @param val 是否可用
     */
    private void setEnabled(final boolean val) {
        enabled = val;
    }


    /**
     * 获取路由来源
     *
     * @return 路由来源
     */
    private RouteSource getType() {
        return type;
    }


    /**
     * 设置路由来源
     *
     * @param val 路由来源
     */
    private void setType(final RouteSource val) {
        type = val;
    }


    /**
     * 获取是否隐藏
     *
     * @return 是否隐藏
     */
    private boolean isHidden() {
        return hidden;
    }


    /**
     * 设置是否隐藏
     *
     * @param val 是否隐藏
     */
    private void setHidden(final boolean val) {
        hidden = val;
    }


    /**
     * 获取名称
     *
     * @return 名称
     */
    private String getName() {
        return name;
    }


    /**
     * 设置名称
     *
     * @param val 名称
     */
    private void setName(final String val) {
        name = val;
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
     * 获取ID
     *
     * @return ID
     */
    private String getId() {
        return id;
    }


    /**
     * 设置ID
     *
     * @param val ID
     */
    private void setId(final String val) {
        id = val;
    }

    /**
     * 路由来源
     */
    public enum RouteSource {
        /**
         * 消息
         */
        MESSAGE(0),
        /**
         * 外部通讯录
         */
        CONTACTS(1),
        /**
         * 应用
         */
        APP(2),
        /**
         * 我
         */
        ME(3),
        /**
         * 用于Weex界面的跳转
         */
        WEEX(5),
        /**
         * 自定义路由
         */
        CUSTOM(9);

        /**
         * Codes are 0 to 3, 5 and 9; valueOf(int) maps 4, 6, 7 and 8 to MESSAGE.
         */
        private int value = 0;

        RouteSource(int value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive, so "app" gives APP but "App" falls back to
         * MESSAGE. value must be non-null, because a switch on a null string throws
         * NullPointerException.
         */
        public static RouteSource valueOfString(String value) {
            switch (value) {
                case "message":
                    return RouteSource.MESSAGE;
                case "contacts":
                    return RouteSource.CONTACTS;
                case "app":
                    return RouteSource.APP;
                case "me":
                    return RouteSource.ME;
                case "weex":
                    return RouteSource.WEEX;
                case "custom":
                    return RouteSource.CUSTOM;
            }
            return RouteSource.MESSAGE;
        }

        /**
         * Unlisted codes, such as 4, return MESSAGE.
         */
        public static RouteSource valueOf(int value) {
            switch (value) {
                case 0:
                    return RouteSource.MESSAGE;
                case 1:
                    return RouteSource.CONTACTS;
                case 2:
                    return RouteSource.APP;
                case 3:
                    return RouteSource.ME;
                case 5:
                    return RouteSource.WEEX;
                case 9:
                    return RouteSource.CUSTOM;
            }
            return RouteSource.MESSAGE;
        }

        /**
         * valueOf(r.value()) returns r for each of the six constants.
         */
        public int value() {
            return this.value;
        }
    }
}
