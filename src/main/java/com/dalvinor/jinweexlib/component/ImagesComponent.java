/*
 * Shows one image at a time out of a JSON array of URIs. It stacks one Fresco drawee per URI in a
 * FrameLayout, animating the view at the selected index in and any other visible view out. The
 * images and index props, and page selections from a linked PageViewComponent, all lead into
 * updateImages, which resizes the view list and runs the transitions. pagesName links the
 * component to a page view found by name anywhere in the tree; the link is held weakly and
 * detached on destroy.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImagesComponent extends WXComponent {

    /**
     * Chooses the transition: "scale", in any letter case, grows and shrinks views from their
     * center; any other value fades.
     */
    private String animateStyle = "";

    @WXComponentProp(name = "animateStyle")
    public void setAnimateStyle(String value) {
        animateStyle = value;
    }

    private JSONArray      images;
    private int            index;
    /**
     * Index of the image last animated in, or -1 when there is none, so an unchanged index does
     * not replay the entrance.
     */
    private int            lastIndex       = -1;
    /**
     * Holds one drawee per array entry, in array order; a view's position in this list is its
     * image index.
     */
    private List<SimpleDraweeView> imageViews = new ArrayList<>();
    private WeakReference<PageViewComponent> pageView  ;

    @WXComponentProp(name = "images")
    public void setImages(JSONArray images) {
        this.images = images;
        updateImages();
    }

    @WXComponentProp(name = "index")
    public void setIndex(int index) {
        this.index = index;
        updateImages();
    }

    private FrameLayout container;

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        container = createHostView(context);
        return container;
    }

    public ImagesComponent(WXSDKInstance instance, WXDomObject domObject, WXVContainer parent) {
        super(instance, domObject, parent);
    }

    private FrameLayout createHostView(@NonNull Context context) {
        container = new FrameLayout(context);
        return container;
    }

    /**
     * Casts the host view to FrameLayout, so the host view must already exist when a prop setter
     * calls this.
     */
    private void updateImages() {
        int count = images == null ? 0 : images.size();
        // Trims surplus views from the end and resets lastIndex when it points past the list, so
        // the next valid index animates in again. Example: four views, lastIndex 3 and a two-entry
        // array; two views are removed and lastIndex becomes -1.
        while (imageViews.size() > count) {
            SimpleDraweeView view = imageViews.get(imageViews.size() - 1);
            imageViews.remove(imageViews.size() - 1);
            ((FrameLayout) getHostView()).removeView(view);
            if (lastIndex >= imageViews.size()) {
                lastIndex = -1;
            }

        }
        // Each new view starts invisible and full size and is added to the host before it is
        // configured, so later views stack on top.
        while (imageViews.size() < count) {
            SimpleDraweeView view = new SimpleDraweeView(getContext());
            ((FrameLayout) getHostView()).addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setVisibility(View.INVISIBLE);
            
            GenericDraweeHierarchy hierarchy = view.getHierarchy();
            RoundingParams rounding = hierarchy.getRoundingParams();
            if (rounding == null) {
                rounding = new RoundingParams();
            }
            // Uses the radius last stored by setBorderRadius, so a radius set after views exist
            // reaches only views created later. Only the uniform key applies it.
            switch (radiusProperty) {
                case "borderRadius":
                    float radiusPx = WXViewUtils.getRealSubPxByWidth(radius, getInstance().getViewPortWidth());
                    rounding.setCornersRadius(radiusPx);
                    break;

                case "borderTopLeftRadius":
                    break;
                case "borderTopRightRadius":
                    break;
                case "borderBottomRightRadius":
                    break;
                case "borderBottomLeftRadius":
                    break;
            }
            hierarchy.setRoundingParams(rounding);
            // Fresco's own fade-in on image load uses the same 350 ms as the transitions below.
            hierarchy.setFadeDuration(350);

            imageViews.add(view);
        }
        int ii = 0;
        for (final SimpleDraweeView imageView : imageViews) {
            // The tag marks a view whose URI is already set, so each view loads its URI once. A
            // view that already has a tag keeps its first URI even when a new array arrives.
            if (imageView.getTag() == null) {
                imageView.setTag(ii);
                imageView.setImageURI(Uri.parse(images.getString(ii)));
            }
            // The selected view animates in only when the index has changed since its last
            // entrance.
            if (ii == index) {
                if (lastIndex != index) {
                    lastIndex = index;

                    Animation anim;
                    if (animateStyle.equalsIgnoreCase("scale")) {
                        anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            anim.setInterpolator(new FastOutSlowInInterpolator());
                        }
                    } else {
                        anim = new AlphaAnimation(0, 1);
                    }
                    anim.setDuration(350);

                    imageView.clearAnimation();
                    imageView.setAnimation(anim);
                    // Visibility and z-order change when the animation starts, so the incoming
                    // view stays above the others for the whole transition.
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.bringToFront();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    anim.startNow();
                }
            } else {
                // Any other view that is still visible gets an exit animation and turns invisible
                // only when it ends; views that are already invisible are left alone.
                if (imageView.getVisibility() == View.VISIBLE) {
                    Animation anim;
                    if (animateStyle.equalsIgnoreCase("scale")) {
                        anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            anim.setInterpolator(new FastOutSlowInInterpolator());
                        }
                    } else {
                        anim = new AlphaAnimation(1, 1);
                    }
                    anim.setDuration(350);

                    imageView.clearAnimation();
                    imageView.setAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            imageView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    anim.startNow();
                }
            }
            ii++;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Unregisters the page listener before dropping the weak reference, so a page view that
        // outlives this component stops calling updateImages.
        if(pageView!=null &&pageView.get()!=null){
            pageView.get().removeOnPageViewEvent(pageListener);
        }
        if(pageView!=null){
            pageView.clear();
        }
        pageView=null;

    }

    PageViewComponent.OnPageViewEvent pageListener=new PageViewComponent.OnPageViewEvent() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset) {

        }

        // A page selection moves the shown image to the same position, with the same transitions
        // as the index prop.
        @Override
        public void onPageSelected(int position) {

            index = position;
            updateImages();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onChangeIndex(int index) {

        }

        @Override
        public void onChangeTitles(JSONArray titles) {

        }
    };

    private String pagesName;

    /**
     * Searches depth-first in child order and returns the first PageViewComponent whose name
     * equals pagesName, or null. pagesName must be non-null here.
     */
    public PageViewComponent findPageView(WXVContainer container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            WXComponent c = container.getChild(i);

            if (c instanceof PageViewComponent) {
                PageViewComponent pv = (PageViewComponent) c;
                if (pagesName.equals(pv.getName())) {
                    return pv;
                }
            }
            if (c instanceof WXVContainer) {
                PageViewComponent p = findPageView((WXVContainer) c);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    public String getPagesName() {
        return pagesName;
    }

    private String radiusProperty="";

    float radius=0;
    @Override
    public void setBorderRadius(String key, float radius) {
        radiusProperty=key;
        this.radius=radius;
    }

    public void setPageView(PageViewComponent pv) {
        // A null page view leaves the current link alone. Otherwise the listener moves from the
        // old page view to the new one, and the weak reference does not keep the page view alive.
        if (pv != null) {

            if(pageView!=null &&pageView.get()!=null){
                pageView.get().removeOnPageViewEvent(pageListener);
            }
            if(pageView!=null){
                pageView.clear();
            }
            pageView = new WeakReference<>(pv);
            pageView.get().addOnPageViewEvent(pageListener);
        }
    }

    @WXComponentProp(name = "pagesName")
    public void setPagesName(String pagesName) {
        this.pagesName = pagesName;
        // Climbs to the root container so the search covers the whole tree; this requires the
        // component to have a parent.
        if (!TextUtils.isEmpty(this.pagesName)) {
            WXVContainer container = getParent();
            while (container.getParent() != null) {
                container = container.getParent();
            }

            final PageViewComponent pv = findPageView(container);
            setPageView(pv);
        }

    }

}
