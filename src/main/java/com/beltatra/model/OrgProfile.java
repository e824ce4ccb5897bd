/*
 * Keeps one organization profile card as a raw JSON object and derives display models from it on
 * demand: a top-right button, a list of organizations filtered by whether the current user may see
 * them, and groups of info fields. Each derived view is parsed on its first request and cached in
 * a field. setId and setData clear only the infoGroups cache, so orgs and topButton keep whatever
 * they were built from earlier data. The visibility filter in getOrgs reflects the contact
 * manager's structures as they are at the first call, since its result is then cached. getOrgs and
 * getInfoGroups share field parsing through parseInfoGroup.
 */
package com.beltatra.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 组织机构用户信息设置
 */
public final class OrgProfile {

    /**
     * @see #getId()
     * @see #setId(long)
     */
    public long id = -1;
    /**
     * @see #getData()
     * @see #setData(JSONObject)
     */
    public JSONObject data = null;

    /**
     * @see #getUpdateDate()
     * @see #setUpdateDate(Date)
     */
    public Date updateDate;
    /**
     * 优先级
     *
     * @see #getPriority()
     * @see #setPriority(int)
     */
    public int priority;
    /**
     * @see #getCreateDate()
     * @see #setCreateDate(Date)
     */
    public Date createDate = null;

    /*--------------引用对象-----------*/
    private List<InfoGroup> infoGroups = null;
    /**
     * Cache for getOrgs, where null means not built yet. Once built it holds only entries that
     * passed the visibility check, and setId and setData never reset it.
     */
    private List<OrgEntry> orgs = null;
    /**
     * @see #getTopButton()
     */
    private TopButton topButton = null;

    /**
     * Written only by resolveShowPosition; it stays false until that method runs.
     */
    public boolean showPosition = false;

    public OrgProfile() {
    }


    /**
     * True while no card has been stored (the id is still the initial -1).
     */
    public final boolean isDefault() {
        return id == -1;
    }

    /**
     * 获取资料ID
     *
     * @return 资料ID
     */
    private long getId() {
        return id;
    }

    /**
     * 设置资料ID
     *
     * @param val 资料ID
     */
    public final void setId(final long val) {
        // Clearing infoGroups makes the next getInfoGroups parse the data again.
        id = val;
        infoGroups = null;
    }


    /**
     * 获取资料数据
     *
     * @return 资料数据
     */
    private JSONObject getData() {
        return data;
    }

    /**
     * 设置资料数据
     *
     * @param profileData 资料数据
     */
    public final void setData(final JSONObject profileData) {
        // Dropping the parsed groups keeps getInfoGroups in step with the new JSON; passing null
        // makes it return an empty list.
        data = profileData;
        infoGroups = null;
    }

    /**
     * True only when OrgShowPosition is present and equals 1. For example, 1 gives true, 0 or 2
     * gives false, and a missing key or null data gives false. The result is also stored in
     * showPosition.
     */
    private boolean resolveShowPosition(){
        if (data != null) {
            showPosition = data.containsKey("OrgShowPosition") && data.getInteger("OrgShowPosition") == 1;
        }else{
            showPosition = false;
        }
        return showPosition;
    }

    /**
     * 获取顶部右上角按钮
     *
     * @return 顶部右上角按钮
     */
    public final TopButton getTopButton() {
        // Built once and never null. Its title and url stay null when data has no TopButton
        // object, and later setData calls do not rebuild it.
        if (topButton == null) {
            topButton = new TopButton();
            if (data != null && data.containsKey("TopButton")) {
                // TopButton is an inner class, so the new TopButton() above is bound to this
                // profile.
                topButton.title = data.getJSONObject("TopButton").getString("title");
                topButton.url = data.getJSONObject("TopButton").getString("url");
            }
        }
        return topButton;
    }

    /**
     * 获取组织机构
     *
     * @return 组织机构
     */
    public final List<OrgEntry> getOrgs(Context context) {
        context.getApplicationContext();
        // Built on the first call only; later calls return the same list object, so a caller that
        // changes it changes the cache.
        if (orgs == null) {
            orgs = new ArrayList<>();
            if (data != null && data.containsKey("Orgs")) {
                JSONArray array = data.getJSONArray("Orgs");
                // A JSONException while reading one element is caught at the bottom of this loop,
                // so only that organization is dropped and the rest are still parsed.
                for (int i = 0; i < array.size(); i++) {
                    try {
                        JSONObject org = array.getJSONObject(i);
                        OrgEntry entry = this.new OrgEntry();
                        // getLongValue and getIntValue yield 0 when the key is absent, so a
                        // missing ShowType becomes GROUP through OrgShowType.valueOf.
                        entry.id = org.getLongValue("ID");
                        entry.name = org.getString("Name");
                        entry.showType = OrgShowType.valueOf(org.getIntValue("ShowType"));
                        if (org.containsKey("BlocIDs")) {
                            JSONArray blocArray = org.getJSONArray("BlocIDs");
                            for (int j = 0; j < blocArray.size(); j++) {
                                // Bloc IDs keep their array order; only GROUP entries use them.
                                entry.blocIds.add(blocArray.getLong(j));
                            }
                        }
                        // 组织机构是否对当前用户显示, 公开的直接通过
                        // 排除不符合显示要求的组织机构
                        if (entry.showType != OrgShowType.PUBLIC) {
                            boolean pass = IMClientApplication.getContactManager().myStructure.hasOrg(entry.id);
                            // 如果是组别可见, 需要判断分组中是否有当前用户
                            if (!pass && entry.showType == OrgShowType.GROUP) {
                                // 如果分组中有当前用户, 通过
                                for (Long blocID : entry.blocIds) {
                                    // Stops at the first bloc found, so later blocs are not
                                    // queried.
                                    pass = IMClientApplication.getContactManager().structure.hasBlock(blocID);
                                    if (pass) {
                                        break;
                                    }
                                }
                                // 分组中没有当前用户 再检查所有组织机构中是否有当前用户
                                if (!pass) {
                                    pass = IMClientApplication.getContactManager().allStructure.hasOrg(entry.id);
                                }
                            }
                            // 跳过没有达到显示条件的组织机构
                            if (!pass) {
                                // A skipped entry's Info array is never parsed, and the entry is
                                // not added to orgs.
                                continue;
                            }
                        }
                        // 解析
                        if (org.containsKey("Info")) {
                            JSONArray infos = org.getJSONArray("Info");
                            entry.infoGroups = new ArrayList<>(infos.size());
                            for (int j = 0; j < infos.size(); j++) {
                                try {
                                    JSONObject info = infos.getJSONObject(j);
                                    if (info.containsKey("Fields")) {
                                        InfoGroup infoGroup = parseInfoGroup(info);
                                        entry.infoGroups.add(infoGroup);
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            // Entries without Info get an empty list, so infoGroups is non-null
                            // for every entry added to orgs.
                            entry.infoGroups = new ArrayList<>();
                        }
                        orgs.add(entry);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return orgs;
    }

    /**
     * 获取组织机构用户信息分组
     *
     * @return 组织机构用户信息分组
     */
    public final List<InfoGroup> getInfoGroups() {
        // Reads the top-level Info array, not the per-organization ones. Null data or a missing
        // Info key gives an empty list, and the list stays cached until setId or setData clears
        // it.
        if (infoGroups == null) {
            if (data != null) {
                JSONArray array = data.getJSONArray("Info");
                this.infoGroups = new ArrayList<>(array == null ? 0 : array.size());
                // The null test in the loop condition lets a missing Info array leave the empty
                // list built above.
                for (int i = 0; array != null && i < array.size(); i++) {
                    try {
                        JSONObject info = array.getJSONObject(i);
                        // Elements without Fields are skipped rather than added as empty groups.
                        if (info.containsKey("Fields")) {
                            InfoGroup infoGroup = parseInfoGroup(info);
                            this.infoGroups.add(infoGroup);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                this.infoGroups = new ArrayList<>();
            }
        }
        return infoGroups;
    }

    @android.support.annotation.NonNull
    private InfoGroup parseInfoGroup(JSONObject group) {
        InfoGroup infoGroup = new InfoGroup();
        infoGroup.title = group.containsKey("Name") ? group.getString("Name") : "";
        JSONArray fields = group.getJSONArray("Fields");
        for (int j = 0; j < fields.size(); j++) {
            JSONObject field = fields.getJSONObject(j);
            InfoField infoField = new InfoField();
            // Property is read as an int, and a missing or unknown code maps to NORMAL; for
            // example, 8 gives NORMAL and 100 gives CUSTOM.
            infoField.property = FieldProperty.valueOf(field.getIntValue("Property"));
            infoField.name = field.containsKey("Name") ? field.getString("Name") : "";
            // The seven plain properties take their text straight from Value and have tag false.
            // LINE is the only property that reaches default, so its text, style and the other
            // fields stay unset.
            switch (infoField.property) {
                case NORMAL:
                case TEL:
                case EMAIL:
                case LEVEL:
                case LOCATION:
                case QR:
                case ID:
                    infoField.tag = false;
                    infoField.text = field.containsKey("Value") ? field.getString("Value") : "";
                    break;
                case CUSTOM:
                    // For CUSTOM, Value is itself a JSON string, parsed again here; when that
                    // parse gives null, the field keeps only its property and name.
                    JSONObject custom = JSON.parseObject(field.getString("Value"));
                    if (custom != null) {
                        // A missing Type reads as 0 and so becomes TEXT.
                        infoField.style = FieldStyle.valueOf(custom.getIntValue("Type"));
                        infoField.text = custom.containsKey("Text") ? custom.getString("Text") : "";
                        infoField.color = custom.containsKey("Color") ? custom.getString("Color") : "";
                        infoField.bgColor = custom.containsKey("BgColor") ? custom.getString("BgColor") : "";
                        infoField.url = custom.containsKey("Url") ? custom.getString("Url") : "";
                        // Any casing of "right" gives RIGHT; every other string, including the ""
                        // used when Align is absent, gives LEFT.
                        infoField.align = Alignment.valueOfString(custom.containsKey("Align") ? custom.getString("Align") : "");
                        // Width and Height each default to 55 when absent; a value that is present
                        // is used even if it is 0.
                        infoField.width = custom.containsKey("Width") ? custom.getIntValue("Width") : 55;
                        infoField.height = custom.containsKey("Height") ? custom.getIntValue("Height") : 55;
                        // tag is true only when IsTag is present and true.
                        infoField.tag = custom.containsKey("IsTag") && custom.getBoolean("IsTag");
                        if (custom.containsKey("Images")) {
                            infoField.images = new ArrayList<>();
                            // Images are copied in order as strings; when the key is absent,
                            // images stays null rather than empty.
                            for (int k = 0; k < custom.getJSONArray("Images").size(); k++) {
                                infoField.images.add(custom.getJSONArray("Images").getString(k));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Every parsed field is added whatever its property, so LINE fields appear with null
            // text.
            infoGroup.fields.add(infoField);
        }
        return infoGroup;
    }


    /**
     * 获取更新日期
     *
     * @return 更新日期
     */
    private Date getUpdateDate() {
        return updateDate;
    }


    /**
     * 设置更新日期
     *
     * @param date 更新日期
     */
    private void setUpdateDate(Date date) {
        updateDate = date;
    }

    /**
     * 获取优先级
     *
     * @return 优先级
     */
    private int getPriority() {
        return priority;
    }

    /**
     * 设置优先级
     *
     * @param val 优先级
     */
    private void setPriority(int val) {
        priority = val;
    }

    /**
     * 获取创建日期
     *
     * @return 创建日期
     */
    private Date getCreateDate() {
        return createDate;
    }

    /**
     * 设置创建日期
     *
     * @param date 创建日期
     */
    private void setCreateDate(Date date) {
        createDate = date;
    }

    /**
     * 字段对齐方式
     */
    public enum Alignment {
        LEFT(0), RIGHT(1);
        private int value = 0;

        Alignment(int value) {
            this.value = value;
        }

        /**
         * Codes other than 0 and 1 fall back to LEFT.
         */
        public static Alignment valueOf(int value) {
            switch (value) {
                case 0:
                    return Alignment.LEFT;
                case 1:
                    return Alignment.RIGHT;
                default:
                    return Alignment.LEFT;
            }
        }

        /**
         * value must be non-null, since equalsIgnoreCase is called on it; parseInfoGroup passes ""
         * when Align is absent.
         */
        public static Alignment valueOfString(String value) {
            return value.equalsIgnoreCase("right") ? RIGHT : LEFT;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * 字段样式
     */
    public enum FieldStyle {
        /**
         * 文本
         */
        TEXT(0),
        /**
         * 图片
         */
        IMAGE(1),
        /**
         * 按钮
         */
        BUTTON(2);
        private int value = 0;

        FieldStyle(int value) {
            this.value = value;
        }

        /**
         * Unknown codes, such as 3 or -1, fall back to TEXT.
         */
        public static FieldStyle valueOf(int value) {
            switch (value) {
                case 0:
                    return FieldStyle.TEXT;
                case 1:
                    return FieldStyle.IMAGE;
                case 2:
                    return FieldStyle.BUTTON;
                default:
                    return FieldStyle.TEXT;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * 字段属性
     */
    public enum FieldProperty {
        /**
         * 普通
         */
        NORMAL(0),
        /**
         * 手机
         */
        TEL(1),
        /**
         * 邮箱
         */
        EMAIL(2),
        /**
         * 级别
         */
        LEVEL(3),
        /**
         * 身份ID
         */
        ID(4),
        /**
         * 地址
         */
        LOCATION(5),
        /**
         * LINE is the only constant that parseInfoGroup leaves to its default branch.
         */
        LINE(6),
        /**
         * 二维码
         */
        QR(7),
        /**
         * 自定义
         */
        CUSTOM(100);
        private int value = 0;

        FieldProperty(int value) {
            this.value = value;
        }

        /**
         * Maps by the explicit code, not the ordinal, so CUSTOM is 100, and any unlisted code
         * falls back to NORMAL.
         */
        public static FieldProperty valueOf(int value) {
            switch (value) {
                case 0:
                    return FieldProperty.NORMAL;
                case 1:
                    return FieldProperty.TEL;
                case 2:
                    return FieldProperty.EMAIL;
                case 3:
                    return FieldProperty.LEVEL;
                case 4:
                    return FieldProperty.ID;
                case 5:
                    return FieldProperty.LOCATION;
                case 6:
                    return FieldProperty.LINE;
                case 7:
                    return FieldProperty.QR;
                case 100:
                    return FieldProperty.CUSTOM;
                default:
                    return FieldProperty.NORMAL;
            }
        }

        /**
         * valueOf(p.value()) returns p for every constant, since each code has its own case.
         */
        public int value() {
            return this.value;
        }
    }

    /**
     * 顶部右上角按钮
     */
    public final class TopButton {
        /**
         * Null, like url, when data has no TopButton object.
         */
        public String title;
        public String url;

        private String getTitle() {
            return title;
        }

        private String getUrl() {
            return url;
        }
    }

    /**
     * 组织机构显示方式
     */
    public enum OrgShowType {
        /**
         * 分组可见
         */
        GROUP(0),
        /**
         * 对全部成员可见
         */
        ORG(1),
        /**
         * 公开
         */
        PUBLIC(2);
        private int value = 0;

        OrgShowType(int value) {
            this.value = value;
        }

        /**
         * Only 0 and 1 are told apart. Every other code, such as 2 or 7, maps to PUBLIC, which
         * getOrgs lets through without any check.
         */
        public static OrgShowType valueOf(int value) {
            switch (value) {
                case 0:
                    return OrgShowType.GROUP;
                case 1:
                    return OrgShowType.ORG;
                default:
                    return OrgShowType.PUBLIC;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * 组织机构
     */
    public final class OrgEntry {
        /**
         * id, showType and blocIds are package-private and filled by getOrgs; id is 0 when the
         * JSON had no ID.
         */
        long id;
        public String name;
        OrgShowType showType;
        public List<InfoGroup> infoGroups;
        /**
         * Starts empty, so the GROUP bloc loop runs zero times for organizations without BlocIDs.
         */
        ArrayList<Long> blocIds = new ArrayList<>();

        private long getId() {
            return id;
        }

        private String getName() {
            return name;
        }

        private OrgShowType getShowType() {
            return showType;
        }

        private List<InfoGroup> getInfoGroups() {
            return infoGroups;
        }
    }

    /**
     * 用户信息分组
     */
    public static final class InfoGroup {
        public String title;
        /**
         * Starts empty; parseInfoGroup appends one entry per element of Fields.
         */
        public List<InfoField> fields = new ArrayList<>();

        private List<InfoField> getFields() {
            return fields;
        }

        private String getTitle() {
            return title;
        }

        private void setTitle(String val) {
            title = val;
        }
    }

    /**
     * 用户信息字段
     */
    public final class InfoField {

        /**
         * @see #getName()
         * @see #setName(String)
         */
        public String name;
        /**
         * @see #getProperty()
         * @see #setProperty(FieldProperty)
         */
        public FieldProperty property;
        /**
         * @see #getStyle()
         * @see #setStyle(FieldStyle)
         */
        public FieldStyle style;
        /**
         * @see #getText()
         * @see #setText(String)
         */
        public String text;

        /**
         * @see #getColor()
         * @see #setColor(String)
         */
        public String color;

        /**
         * @see #getBgColor()
         * @see #setBgColor(String)
         */
        public String bgColor;

        /**
         * @see #getUrl()
         * @see #setUrl(String)
         */
        public String url;
        /**
         * @see #getAlign()
         */
        public Alignment align;
        /**
         * @see #getWidth()
         */
        public int width;
        /**
         * @see #getHeight()
         */
        public int height;
        /**
         * @see #isTag()
         */
        public boolean tag;
        /**
         * @see #getImages()
         * @see #setImages(List)
         */
        public List<String> images;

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
         * 获取属性
         *
         * @return 属性
         */
        private FieldProperty getProperty() {
            return property;
        }


        /**
         * 设置属性
         *
         * @param val 属性
         */
        private void setProperty(final FieldProperty val) {
            property = val;
        }


        /**
         * 获取外观
         *
         * @return 外观
         */
        private FieldStyle getStyle() {
            // Set only for CUSTOM fields whose Value parsed; null otherwise.
            return style;
        }


        /**
         * 设置外观
         *
         * @param val 外观
         */
        private void setStyle(final FieldStyle val) {
            style = val;
        }


        /**
         * 获取文本
         *
         * @return 文本
         */
        private String getText() {
            return text;
        }


        /**
         * 设置文本
         *
         * @param val 文本
         */
        private void setText(final String val) {
            text = val;
        }


        /**
         * 获取字体颜色
         *
         * @return 字体颜色
         */
        private String getColor() {
            return color;
        }


        /**
         * 设置字体颜色
         *
         * @param val 字体颜色
         */
        private void setColor(final String val) {
            color = val;
        }


        /**
         * 获取背景颜色
         *
         * @return 背景颜色
         */
        private String getBgColor() {
            return bgColor;
        }


        /**
         * 设置背景颜色
         *
         * @param val 背景颜色
         */
        private void setBgColor(final String val) {
            bgColor = val;
        }


        /**
         * 获取超链接地址
         *
         * @return 超链接地址
         */
        private String getUrl() {
            return url;
        }


        /**
         * 设置超链接地址
         *
         * @param val 超链接地址
         */
        private void setUrl(final String val) {
            url = val;
        }


        /**
         * 获取对齐方式
         *
         * @return 对齐方式
         */
        private Alignment getAlign() {
            // Null for every property except CUSTOM.
            return align;
        }


        /**
         * 获取宽
         *
         * @return 宽
         */
        private int getWidth() {
            // 55 when a CUSTOM value lacks Width; 0 for every other property.
            return width;
        }


        /**
         * 获取高
         *
         * @return 高
         */
        private int getHeight() {
            return height;
        }


        /**
         * 判断是否是小标签
         *
         * @return 是否是小标签
         */
        private boolean isTag() {
            // False for the plain properties; for CUSTOM it follows IsTag.
            return tag;
        }


        /**
         * 获取图片组
         *
         * @return 图片组
         */
        private List<String> getImages() {
            // Null unless the CUSTOM value held an Images key, in which case it holds the image
            // strings in array order.
            return images;
        }


        /**
         * 设置图片组
         *
         * @param val 图片组
         */
        private void setImages(final List<String> val) {
            images = val;
        }
    }


}
