/*
 * Lets a Weex div animate itself from an "animation" attribute that holds a JSON animation
 * description. The attribute value waits until the component's first layout has finished, because
 * parsing needs the laid-out width and height. It is then turned into a WXAnimationBean, an
 * ObjectAnimator over the host view's properties, an optional interpolator from the timing
 * function, and a frame listener that steps the layout width and height. When the animator ends,
 * an "animateFinish" event is sent if the DOM registered one, together with a change that clears
 * the animation attribute.
 */
package com.dalvinor.jinweexlib.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXEvent;
import com.taobao.weex.ui.ComponentCreator;
import com.taobao.weex.ui.animation.BackgroundColorProperty;
import com.taobao.weex.ui.animation.WXAnimationBean;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.taobao.weex.ui.view.border.BorderDrawable;
import com.taobao.weex.utils.SingleFunctionParser;
import com.taobao.weex.utils.WXLogUtils;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Render animation for abstract Div component.
 */

@SuppressWarnings("deprecation")
public class AnimationDiv extends WXDiv {
    /**
     * Pending animation JSON; setAnimation sets it and startPendingAnimation clears it after use.
     */
    private String animation = null;
    /**
     * Becomes true on the first onFinishLayout and stays true, so only that first layout can start
     * a waiting animation.
     */
    private boolean layoutFinished = false;

    public void startAnimation(WXSDKInstance instance, WXAnimationBean animationBean) {

        try {
            final View view = getHostView();
            // The instance's viewport width, used below to convert style width and height to
            // pixels.
            int viewVirtualWidth = instance.getInstanceViewPortWidth();
            final ObjectAnimator animator = createAnimator(animationBean, view, viewVirtualWidth);
            if (animator != null) {

                // Below API 18 the host view is put on a hardware layer before animating.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // 打开硬件加速
                    getHostView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                Interpolator interpolator = createInterpolator(animationBean);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Events are read when the animation ends, so a listener registered after
                        // the animation started is still honored.
                        WXEvent mWXEvent = getDomObject().getEvents();

                        String mRef = getDomObject().getRef();
                        // The event data is {"result":"SUCCESS"}, and the DOM change sets
                        // attrs.animation to an empty value so the stored attribute no longer
                        // holds the finished animation.
                        if (mWXEvent.contains("animateFinish")) {
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("result", "SUCCESS");

                            Map<String, Object> attrs = new HashMap<>();

                            attrs.put("animation", "");

                            Map<String, Object> domChanges = new HashMap<>();

                            domChanges.put("attrs", attrs);

                            WXSDKManager.getInstance().fireEvent(getInstanceId(), mRef, "animateFinish", dataObj, domChanges);
                        }
                    }
                });

                // Without a usable timing function the animator keeps its default interpolator.
                if (interpolator != null) {
                    animator.setInterpolator(interpolator);
                }
                animator.setDuration(animationBean.duration);
                animator.start();
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
            WXLogUtils.e("", e);
        }
    }

    @Nullable
    private ObjectAnimator createAnimator(@NonNull WXAnimationBean aniBean, View view, int viewVirtualWidth) {
        ObjectAnimator objectAnimator = null;
        // Returns null when there is no host view or no styles, and startAnimation then does
        // nothing.
        if (view != null && aniBean.styles != null) {
            WXAnimationBean.Style style = aniBean.styles;
            // These are the holders prepared by style.init in parseBean; a background color holder
            // is appended to the same list.
            List<PropertyValuesHolder> holders = style.getHolders();
            if (!TextUtils.isEmpty(style.backgroundColor)) {
                // The start color comes from the Weex border drawable if there is one, otherwise
                // from a plain ColorDrawable background; with neither, the color change is not
                // animated.
                BorderDrawable borderDrawable = WXViewUtils.getBorderDrawable(view);
                if (borderDrawable != null) {
                    PropertyValuesHolder backgroundColorHolder = PropertyValuesHolder.ofObject(new BackgroundColorProperty(), new ArgbEvaluator(), borderDrawable.getColor(), WXResourceUtils.getColor(style.backgroundColor));
                    holders.add(backgroundColorHolder);
                } else if (view.getBackground() instanceof ColorDrawable) {
                    PropertyValuesHolder backgroundColorHolder = PropertyValuesHolder.ofObject(new BackgroundColorProperty(), new ArgbEvaluator(), ((ColorDrawable) view.getBackground()).getColor(), WXResourceUtils.getColor(style.backgroundColor));
                    holders.add(backgroundColorHolder);
                }
            }
            // The pivot is set on the view before animating, so rotation and scale use the parsed
            // transform origin.
            if (style.getPivot() != null) {
                Pair<Float, Float> pivot = style.getPivot();
                view.setPivotX(pivot.first);
                view.setPivotY(pivot.second);
            }
            objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, holders.toArray(new PropertyValuesHolder[holders.size()]));
            objectAnimator.setStartDelay(aniBean.delay);
            // An ObjectAnimator cannot set width and height as view properties, so a
            // DimensionUpdateListener rewrites the layout params on every frame instead; this
            // requires existing layout params.
            if (view.getLayoutParams() != null && (!TextUtils.isEmpty(style.width) || !TextUtils.isEmpty(style.height))) {
                DimensionUpdateListener dimensionAnimatorUpdateListener = new DimensionUpdateListener(view);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (!TextUtils.isEmpty(style.width)) {
                    // The start is the current layout param value; the end is the style value
                    // converted to pixels against the viewport width.
                    int origin = layoutParams.width;
                    int end = (int) WXViewUtils.getRealPxByWidth(WXUtils.getFloat(style.width), viewVirtualWidth);
                    dimensionAnimatorUpdateListener.setWidthRange(origin, end);
                }
                if (!TextUtils.isEmpty(style.height)) {
                    int origin = layoutParams.height;
                    // Height is converted with the same width-based function as width.
                    int end = (int) WXViewUtils.getRealPxByWidth(WXUtils.getFloat(style.height), viewVirtualWidth);
                    dimensionAnimatorUpdateListener.setHeightRange(origin, end);
                }
                objectAnimator.addUpdateListener(dimensionAnimatorUpdateListener);
            }
        }
        return objectAnimator;
    }

    /**
     * Updates the layout size on each animator frame; a range that is left null is never touched.
     */
    public class DimensionUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private View view;

        private android.support.v4.util.Pair<Integer, Integer> widthRange;
        private android.support.v4.util.Pair<Integer, Integer> heightRange;
        private IntEvaluator evaluator;

        DimensionUpdateListener(@NonNull View view) {
            this.view = view;
            evaluator = new IntEvaluator();
        }

        private void setWidthRange(int start, int end) {
            widthRange = new android.support.v4.util.Pair<>(start, end);
        }

        private void setHeightRange(int start, int end) {
            heightRange = new android.support.v4.util.Pair<>(start, end);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            if (view.getLayoutParams() == null) {
                return;
            }

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // IntEvaluator gives start + fraction × (end − start), truncated: a width range of 100
            // to 300 at fraction 0.25 gives 150.
            float interpolation = animation.getAnimatedFraction();
            int preW = lp.width;
            int preH = lp.height;
            if (widthRange != null) {
                lp.width = evaluator.evaluate(interpolation, widthRange.first, widthRange.second);
            }
            if (heightRange != null) {
                lp.height = evaluator.evaluate(interpolation, heightRange.first, heightRange.second);
            }

            // Layout is requested only when a size actually changed, so frames that round to the
            // same pixels cost no layout pass.
            if (preH != lp.height || preW != lp.width) {
                view.requestLayout();
            }
        }
    }

    @Nullable
    private Interpolator createInterpolator(@NonNull WXAnimationBean aniBean) {
        String timeFunction = aniBean.timingFunction;
        // Returns null for an empty timing function or for one that cannot be parsed.
        Interpolator interpolator = null;
        if (!TextUtils.isEmpty(timeFunction)) {
            int interpolatorType = -1;
            // Known CSS names map to a type code; any other text keeps -1 and falls through to the
            // cubic-bezier parser.
            switch (timeFunction) {
                case "ease-in":
                    interpolatorType = 0;
                    break;
                case "ease-out":
                    interpolatorType = 1;
                    break;
                case "ease-in-out":
                    interpolatorType = 2;
                    break;
                case "linear":
                    interpolatorType = 3;
                    break;
            }
            switch (interpolatorType) {
                case 0:
                    interpolator = new AccelerateInterpolator();
                    break;
                case 1:
                    interpolator = new DecelerateInterpolator();
                    break;
                case 2:
                    interpolator = new AccelerateDecelerateInterpolator();
                    break;
                case 3:
                    interpolator = new LinearInterpolator();
                    break;
                default:
                    try {
                        // For example, "cubic-bezier(0.25,0.1,0.25,1)" parses to four floats and
                        // becomes a PathInterpolatorCompat with control points (0.25,0.1) and
                        // (0.25,1). Any other argument count yields null, and non-numeric
                        // arguments throw NumberFormatException, a RuntimeException, which is
                        // ignored.
                        SingleFunctionParser<Float> parser = new SingleFunctionParser<Float>(aniBean.timingFunction, new SingleFunctionParser.FlatMapper<Float>() {
                            @Override
                            public Float map(String raw) {
                                return Float.parseFloat(raw);
                            }
                        });
                        List<Float> results = parser.parse("cubic-bezier");
                        if (results != null && results.size() == 4) {
                            interpolator = PathInterpolatorCompat.create(results.get(0), results.get(1), results.get(2), results.get(3));
                        }
                    } catch (RuntimeException ignored) {
                    }
            }
        }
        return interpolator;
    }

    public AnimationDiv(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public AnimationDiv(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean lazy) {
        super(instance, dom, parent, instanceId, lazy);
    }

    /**
     * Returns null when the JSON cannot be parsed or style initialization throws; the error is
     * logged.
     */
    private WXAnimationBean parseBean(String animationValue) {
        WXAnimationBean aniBean = null;
        try {
            aniBean = JSONObject.parseObject(animationValue, WXAnimationBean.class);
            if (aniBean != null && aniBean.styles != null) {
                WXDomObject domObject = (WXDomObject) getDomObject();
                // Layout size is cast to int, dropping any fraction, before style.init uses it
                // with the transform and its origin.
                int domObjectWidth = (int) domObject.getLayoutWidth();
                int domObjectHeight = (int) domObject.getLayoutHeight();
                // parse transform
                aniBean.styles.init(aniBean.styles.transformOrigin, aniBean.styles.transform, domObjectWidth, domObjectHeight, getInstance().getViewPortWidth());
            }
        } catch (RuntimeException e) {
            WXLogUtils.e("", e);
            aniBean = null;
        }
        return aniBean;
    }

    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {
        return super.initComponentHostView(context);
    }

    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
        // Later layouts only run the superclass logic.
        if (!layoutFinished) {
            layoutFinished = true;
            if (animation != null) {
                startPendingAnimation();
            }
        }
    }

    @Override
    public void updateExtra(Object extra) {
        super.updateExtra(extra);
    }

    /**
     * Factory used for registering the component with Weex; it always uses the three-argument
     * constructor.
     */
    public static class Ceator implements ComponentCreator {
        public WXComponent createInstance(WXSDKInstance instance, WXDomObject node, WXVContainer parent) {
            return new AnimationDiv(instance, node, parent);
        }
    }

    @WXComponentProp(name = "animation")
    public void setAnimation(String animation) {
        this.animation = animation;
        // Before the first layout the value only waits; after it, the animation starts
        // immediately.
        if (layoutFinished) {
            startPendingAnimation();
        }
    }

    private void startPendingAnimation() {
        final WXAnimationBean bean = parseBean(animation);
        if (bean != null) {
            startAnimation(getInstance(), bean);
        }
        // Cleared even when parsing failed, so each value is used at most once.
        this.animation = null;
    }

}
