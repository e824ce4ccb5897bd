/*
 * Exposes a TagsView as a leaf Weex component and maps template properties onto it.
 * initComponentHostView creates the view and keeps it in tagsView, which every setter writes to.
 * The align and size setters check getHostView first, while the color and tags setters use
 * tagsView directly. Sizes given in Weex units are scaled to screen pixels against the instance
 * viewport width. Colors are parsed by WXResourceUtils and ignored when unparseable.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.jinweexlib.componentView.TagsView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TagsComponent extends WXComponent {

    /**
     * This is the same object as the host view, kept with its concrete type so setters can call
     * TagsView methods.
     */
    private TagsView tagsView;

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createTagsView(context);
    }

    public TagsComponent(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
        super(instance, node, parent);
    }

    private TagsView createTagsView(@NonNull Context context){
        tagsView = new TagsView(context);
        return tagsView;
    }

    @WXComponentProp(name = "align")
    public void setAlign(String align){
        // Null or any value other than exactly "left", "center" or "right" leaves the alignment
        // unchanged, because the comparison is case-sensitive.
        if (getHostView() != null && align != null) {
            if (align.equals("left")) {
                tagsView.setAlign(TagsView.Align.LEFT);
            } else if(align.equals("center")) {
                tagsView.setAlign(TagsView.Align.CENTER);
            } else if(align.equals("right")) {
                tagsView.setAlign(TagsView.Align.RIGHT);
            }
        }
    }

    @WXComponentProp(name = "color")
    public void setColor(String color){
        if (TextUtils.isEmpty(color)){
            return;
        }
        // Integer.MIN_VALUE marks a string WXResourceUtils could not parse, so the current color
        // is kept.
        int c = WXResourceUtils.getColor(color);
        if (c != Integer.MIN_VALUE){
            tagsView.setTextColor(c);
        }
    }

    @WXComponentProp(name = "fontSize")
    public void setFontSize(String fontSize){
        if (getHostView() != null && fontSize != null) {
            // The value is scaled from viewport width to screen width and then truncated. For
            // example, with a 750-wide viewport on a 1080-pixel screen, "28" gives 28 × 1080 / 750
            // = 40.32, passed on as 40.
            int offset = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(fontSize), getInstance().getViewPortWidth());
            tagsView.setTextSize(offset);
        }
    }

    @WXComponentProp(name = "maxWidth")
    public void setMaxWidth(String maxWidth){
        if (getHostView() != null && maxWidth != null) {
            // The same viewport scaling and truncation as fontSize applies here.
            int offset = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(maxWidth), getInstance().getViewPortWidth());
            tagsView.setMaxWidth(offset);
        }
    }

    @WXComponentProp(name = "moreColor")
    public void setMoreColor(String color){
        if (TextUtils.isEmpty(color)){
            return;
        }
        int c = WXResourceUtils.getColor(color);
        if (c != Integer.MIN_VALUE){
            tagsView.setMoreTextColor(c);
        }
    }

    @WXComponentProp(name = "space")
    public void setSpace(String space){
        if (getHostView() != null && space != null) {
            // The gap between tags is scaled like fontSize before truncation.
            int offset = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(space), getInstance().getViewPortWidth());
            tagsView.setSpace(offset);
        }
    }

    @WXComponentProp(name = "tagColor")
    public void setTagColor(String color){
        if (TextUtils.isEmpty(color)){
            return;
        }
        int c = WXResourceUtils.getColor(color);
        if (c != Integer.MIN_VALUE){
            tagsView.setTagColor(c);
        }
    }

    @WXComponentProp(name = "tags")
    public void setTags(JSONArray tags){
        // A null array produces an empty list, which clears the view's tags. Each element is read
        // back as a string before being passed on.
        List<String> list = new ArrayList<>();
        if (tags != null) {
            for (int i=0; i< tags.size(); i++) {
                list.add(tags.getString(i));
            }
        }
        tagsView.setTags(list);
    }
}
