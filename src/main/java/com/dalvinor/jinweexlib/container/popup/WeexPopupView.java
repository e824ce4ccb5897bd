/*
 * Shows a Weex page inside a dialog. It is either a bubble whose arrow points at a given screen
 * point, or a plain window placed at the top, middle or bottom of the screen, as the options
 * object directs. renderWeex starts rendering through a WeexRenderer that calls back into this
 * class: onWeexViewCreated stores the rendered view, and onRenderSuccess shows the dialog. The
 * first show runs onCreate, which builds the layout around that stored view. A modal popup cannot
 * be cancelled by touch or by the back key; those gestures instead fire a "clickoutside" event at
 * the page's root component. Dismissal closes the page's database and child containers and
 * destroys the renderer, and a render failure before showing does the last two.
 */
package com.dalvinor.jinweexlib.container.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.embed.RenderContract;
import com.dalvinor.jinweexlib.embed.WeexRenderer;
import com.dalvinor.jinweexlib.container.WeexContainer;
import com.dalvinor.jinweexlib.ui.BitmapUtils;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.jinweexlib.module.WeexDatabaseModule;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

/**
 * 弹窗视图对象
 */
public class WeexPopupView extends Dialog implements RenderContract.RenderListener, WeexContainer {

    /**
     * Read from the "modal" option only in the non-anchored layout, so anchored popups stay
     * non-modal; when true, show() disables cancelling and notifyClickOutside forwards outside
     * taps and back presses to the page.
     */
    private boolean modal;

    /**
     * 显示位置枚举
     */
    private enum Alignment {
        ALIGN_CENTER,
        ALIGN_LEFT,
        ALIGN_RIGHT
    }

    /**
     * The coordinates are relative to the decor view, so a point more than the window touch slop
     * beyond its bounds counts as outside: with a slop of 16, x = -30 is outside. The page is
     * notified only on release, and super still applies the cancel-on-touch-outside setting, which
     * show() turns off for modal popups.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Context context = getContext();
        boolean outside = false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        View decor = getWindow().getDecorView();
        if ((x < -slop) || (y < -slop)
                || (x > (decor.getWidth() + slop))
                || (y > (decor.getHeight() + slop))) {
            outside = true;
        }
        if (outside && event.getAction() == MotionEvent.ACTION_UP) {
            notifyClickOutside();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Same bounds test as onTouchEvent: true when the point lies more than the scaled window touch
     * slop outside the decor view on any side.
     */
    private boolean isOutsideTouch(Context context, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        View decor = getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decor.getWidth() + slop))
                || (y > (decor.getHeight() + slop));
    }

    /**
     * Does nothing unless the popup is modal and the renderer still exists; the event goes through
     * the bridge to the root component's ref with no data, leaving the page to decide whether to
     * close.
     */
    private void notifyClickOutside() {
        if (modal && presenter != null) {
            WXComponent component = presenter.getInstance().getRootComponent();
            if (component != null) {
                WXBridgeManager.getInstance().fireEvent(presenter.getInstanceId(),
                        component.getRef(), "clickoutside", null, null);
            }
        }
    }


    private Context context;
    /**
     * The opener's instance, used in renderWeex to rewrite the popup URL.
     */
    private WXSDKInstance instance;
    private JSONObject options;
    /**
     * Chooses in onCreate between the arrow bubble layout and the plain aligned window.
     */
    private boolean anchored;

    private FrameLayout contentLayout;
    /**
     * Set by onWeexViewCreated; onCreate adds it to the layout, so it must be set before the first
     * show.
     */
    private View weexView;

    /**
     * Created in the constructor with this dialog as listener, and cleared to null on dismissal or
     * on a render failure before showing; renderWeex must run before either.
     */
    private RenderContract.Presenter presenter;

    /**
     * The theme is fixed here, before the window exists: a true "dark-background" option picks the
     * dimming style, and a missing or false one picks the plain style. In anchored mode the
     * context is later cast to Activity, so it must be one.
     */
    public WeexPopupView(Context context, JSONObject options, WXSDKInstance instance, boolean anchored) {
        super(context, options.containsKey("dark-background") && options.getBoolean("dark-background") ?
                R.style.JINWeexPopupDimDialog : R.style.JINWeexPopupDialog);

        this.context = context;
        this.options = options;
        this.instance = instance;
        this.anchored = anchored;
        this.presenter = new WeexRenderer(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        if (anchored) {
            Alignment alignment = Alignment.ALIGN_LEFT;
            // All sizes and coordinates arrive in Weex units and are scaled to pixels against the
            // viewport width.
            int width = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("width")), WXSDKInstance.getViewPortWidth());
            int height = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("height")), WXSDKInstance.getViewPortWidth());
            int x = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("x")), WXSDKInstance.getViewPortWidth());
            int y = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("y")), WXSDKInstance.getViewPortWidth());
            int vy = -1;  // 原始Y坐标
            // When present, view_y replaces y further down, but only if it converts to a positive
            // pixel value.
            if (options.containsKey("view_y")) {
                vy = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("view_y")), WXSDKInstance.getViewPortWidth());
            }
            int margin = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("margin")), WXSDKInstance.getViewPortWidth());
            int color = WXResourceUtils.getColor(options.getString("color"));
            float alpha = 1.f;
            if (options.containsKey("alpha")) {
                alpha = options.getFloat("alpha");
            }
            // Alignment defaults to left; only "right" or "center", in any letter case, change it,
            // and any other value keeps left.
            if (options.containsKey("align")) {
                if (options.getString("align").equalsIgnoreCase("left")) {
                    alignment = Alignment.ALIGN_LEFT;
                }
            }
            if (options.containsKey("align") && options.getString("align").equalsIgnoreCase("right")) {
                alignment = Alignment.ALIGN_RIGHT;
            }
            if (options.containsKey("align") && options.getString("align").equalsIgnoreCase("center")) {
                alignment = Alignment.ALIGN_CENTER;
            }
            // "up" puts the arrow on top with the bubble below it; any other value, or none, puts
            // the arrow at the bottom.
            boolean upDirection = options.containsKey("direction") && options.getString("direction").equalsIgnoreCase("up");
            // The arrow's offset from the bubble side is at least 8dp, so a missing or small
            // margin still keeps the arrow 8dp in from the edge.
            if (margin < DensityUtils.dip2px(getContext(), 8.f)) {
                margin = DensityUtils.dip2px(getContext(), 8.f);
            }

            // 内容视图 容器对象
            contentLayout = new FrameLayout(getContext());

            // 生成箭头图像
            Bitmap arrow = BitmapFactory.decodeResource(getContext().getResources(),
                    upDirection ? R.mipmap.popmenu_arrow_up : R.mipmap.popmenu_arrow_down);

            // The colour keeps its RGB bits while its top byte is replaced by alpha scaled to
            // 0–255: alpha 0.5 gives (int) 127.5 = 127, so 0x7F000000 is ORed with the colour's
            // low 24 bits.
            Bitmap arrowBitmap = BitmapUtils.tintBitmap(arrow, ((int) (alpha * 255.f) << 24) | (color & 0xFFFFFF));
            ImageView arrowView = new ImageView(getContext());
            arrowView.setImageBitmap(arrowBitmap);
            FrameLayout.LayoutParams indexLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The arrow sits on the edge facing the anchor and, for left or right alignment,
            // margin pixels in from that side; the window x computed below relies on this
            // placement.
            indexLayoutParams.gravity = upDirection ? Gravity.TOP : Gravity.BOTTOM;
            switch (alignment) {
                case ALIGN_LEFT:
                    indexLayoutParams.gravity |= Gravity.LEFT;
                    indexLayoutParams.setMargins(margin, 0, 0, 0);
                    break;
                case ALIGN_CENTER:
                    indexLayoutParams.gravity |= Gravity.CENTER_HORIZONTAL;
                    break;
                case ALIGN_RIGHT:
                    indexLayoutParams.gravity |= Gravity.RIGHT;
                    indexLayoutParams.setMargins(0, 0, margin, 0);
                    break;
            }
            arrowView.setLayoutParams(indexLayoutParams);
            contentLayout.addView(arrowView);

            // 生成容器气泡
            int bubblePadding = DensityUtils.dip2px(getContext(), 5.f);
            // The bubble adds 5dp of padding on every side of the Weex view: with width 300 px and
            // 5dp = 15 px, the bubble is 330 px wide. The whole window is the bubble plus the
            // arrow's height.
            int weexWidth = width + bubblePadding * 2;
            int weexHeight = height + bubblePadding * 2;
            int fullHeight = weexHeight + arrowView.getDrawable().getIntrinsicHeight();
            final FrameLayout bubbleLayout = new FrameLayout(getContext());
            // The height works out to weexHeight, and the bubble hugs the side opposite the arrow,
            // so the arrow and bubble stack without overlapping.
            FrameLayout.LayoutParams bubbleLayoutParams = new FrameLayout.LayoutParams(weexWidth, fullHeight - arrowView.getDrawable().getIntrinsicHeight());
            bubbleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | (upDirection ? Gravity.BOTTOM : Gravity.TOP);
            bubbleLayout.setLayoutParams(bubbleLayoutParams);
            bubbleLayout.setPadding(bubblePadding, bubblePadding, bubblePadding, bubblePadding);

            Bitmap bubbleBackground = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.popmenu_background);
            Bitmap colorBackground = BitmapUtils.tintBitmap(bubbleBackground, ((int) (255.f * alpha) << 24) | (color & 0xFFFFFF));
            // The nine-patch chunk is read from the decoded resource and applied to the tinted
            // copy, so the tinted bitmap stretches by the resource's patch layout.
            NinePatchDrawable npd = new NinePatchDrawable(getContext().getResources(), colorBackground, bubbleBackground.getNinePatchChunk(), new Rect(), null);

            bubbleLayout.setBackgroundDrawable(npd);
            contentLayout.addView(bubbleLayout);
            // 显示Weex内容视图
            FrameLayout.LayoutParams weexLayoutParams = new FrameLayout.LayoutParams(width, height);
            weexLayoutParams.gravity = Gravity.CENTER;
            // The Weex view keeps the requested size and is centred inside the padded bubble.
            this.weexView.setLayoutParams(weexLayoutParams);
            bubbleLayout.addView(weexView);
            contentLayout.setLayoutParams(new ViewGroup.LayoutParams(weexWidth, fullHeight));

            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            setContentView(contentLayout);
            // Window animations are off because the AnimationSet below scales the content out of
            // the arrow tip instead.
            window.setWindowAnimations(R.style.noneAnimation);
            // With top-left gravity, the attributes' x and y become offsets from the screen's
            // top-left corner.
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            // Window x is chosen so the arrow's centre lands on the anchor x. With x = 500,
            // weexWidth = 330, a 30 px arrow and margin 24: left gives 500 - 24 - 15 = 461; centre
            // gives 500 - 165 = 335; right places the arrow at 330 - 30 - 24 = 276 and gives 500 -
            // 276 - 15 = 209.
            switch (alignment) {
                case ALIGN_LEFT:
                    windowLayoutParams.x = x - margin - arrowView.getDrawable().getIntrinsicWidth() / 2;
                    break;
                case ALIGN_CENTER:
                    windowLayoutParams.x = x - weexWidth / 2;
                    break;
                case ALIGN_RIGHT:
                    windowLayoutParams.x = x - (weexWidth - arrowView.getDrawable().getIntrinsicWidth() - margin) - arrowView.getDrawable().getIntrinsicWidth() / 2;
                    break;
            }
            // A positive view_y overrides y. Outside full-screen mode the status bar height is
            // added first, and the subtraction below cancels it, so the window y equals view_y; in
            // full-screen mode it becomes view_y minus the status bar height.
            if (vy > 0) {
                if (!JINWeexSDKEngine.isEnableFullScreenMode((Activity) context)) {
                    vy += DensityUtils.getStatusBarHeight(context);
                }
                y = vy;
            }
            // 箭头尖端在窗口坐标中的Y值
            int anchorY = windowLayoutParams.y = y - DensityUtils.getStatusBarHeight(context);
            // For a downward arrow, the window is lifted by its full height so that its bottom
            // edge, where the arrow tip is, meets the anchor.
            if (!upDirection) {
                windowLayoutParams.y -= fullHeight;
            }
            windowLayoutParams.width = weexWidth;
            windowLayoutParams.height = fullHeight;
            window.setAttributes(windowLayoutParams);
            setCanceledOnTouchOutside(true);
            setCancelable(true);

            // The pivots are fractions of the content size locating the anchor inside the window.
            // With x = 500, window x = 461 and width 330, pivotX ≈ 0.12. pivotY is 0 for an upward
            // arrow and 1 for a downward one, so the bubble grows from the arrow tip.
            float pivotX = (float) (x - windowLayoutParams.x) / weexWidth;
            float pivotY = (float) (anchorY - windowLayoutParams.y) / fullHeight;

            // 设置动画
            Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
            Animation alphaAnimation = new AlphaAnimation(0f, 1f);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setDuration(220);
            // The interpolator is only set from Lollipop on; earlier versions keep the
            // AnimationSet's default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animationSet.setInterpolator(new FastOutSlowInInterpolator());
            }
            contentLayout.setAnimation(animationSet);
            animationSet.startNow();
        } else {
            // 容器对象
            contentLayout = new FrameLayout(getContext());
            contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            setContentView(contentLayout);

            int width = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("width")), WXSDKInstance.getViewPortWidth());
            int height = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("height")), WXSDKInstance.getViewPortWidth());
            int vmargin = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("v-margin")), WXSDKInstance.getViewPortWidth());
            int hmargin = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(options.getString("h-margin")), WXSDKInstance.getViewPortWidth());
            // The sign of each margin picks the side: a positive hmargin pads the left, and a
            // negative one pads the right by its absolute value; vmargin works the same for top
            // and bottom. For example, vmargin = -40 px adds 40 px of bottom padding, and the
            // window grows by 40 px so the content keeps its full size.
            contentLayout.setPadding(hmargin > 0 ? hmargin : 0, vmargin > 0 ? vmargin : 0, hmargin > 0 ? 0 : Math.abs(hmargin), vmargin > 0 ? 0 : Math.abs(vmargin));
            // Only the vertical position is set: "top"; "middle", which is also used when align is
            // absent; and any other value, which means bottom.
            switch (options.containsKey("align") ? options.getString("align") : "middle") {
                case "top":
                    window.setGravity(Gravity.TOP);
                    break;
                case "middle":
                    window.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                default:
                    window.setGravity(Gravity.BOTTOM);
                    break;
            }
            window.setLayout(width + Math.abs(hmargin), height + Math.abs(vmargin));

            // A missing animate key maps to the empty string and so to no animation, as does any
            // unknown name.
            switch (options.containsKey("animate") ? options.getString("animate") : "") {
                case "fromTop":
                    window.setWindowAnimations(R.style.topEnterAnimation);
                    break;
                case "fromLeft":
                    window.setWindowAnimations(R.style.leftEnterAnimation);
                    break;
                case "fromRight":
                    window.setWindowAnimations(R.style.rightEnterAnimation);
                    break;
                case "fromBottom":
                    window.setWindowAnimations(R.style.bottomEnterAnimation);
                    break;
                case "alpha":
                    window.setWindowAnimations(R.style.alphaEnterAnimation);
                    break;
                default:
                    window.setWindowAnimations(R.style.noneAnimation);
                    break;
            }
            // Only the non-anchored layout reads modal; the true cancel settings set next are
            // overridden by show() for modal popups.
            modal = options.containsKey("modal") ? options.getBoolean("modal") : false;
            setCanceledOnTouchOutside(true);
            setCancelable(true);

            contentLayout.addView(weexView);
        }

        // Cleanup is guarded by presenter. getInstanceId still returns the real id inside this
        // listener because presenter is nulled only after closeContainer; a later dismissal finds
        // presenter null and does nothing.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (presenter != null) {
                    // 关闭数据库
                    WeexDatabaseModule.closeDatabase(presenter.getInstanceId());
                    // 关闭子容器
                    WeexNavigatorModule.closeContainer(new JSONObject(), getInstanceId());
                    presenter.onDestroy();
                    presenter = null;
                }
            }
        });
        // Back-key releases are reported to a modal page; returning false lets the dialog's own
        // back handling continue, which cancels unless show() made the popup non-cancelable.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 触发点击事件
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    notifyClickOutside();
                }
                return false;
            }
        });
    }

    /**
     * 渲染Weex
     */
    public void renderWeex() {
        // The page URL from the options is rewritten through the opener's instance as a "link"
        // before rendering.
        String url = options.getString("url");
        url = instance.rewriteUri(Uri.parse(url), "link").toString();

        String params = options.getString("params");
        // The params are passed as the raw option string, and the context given to the constructor
        // becomes the render context.
        presenter.render(url, params, context, null);
    }

    /**
     * A refresh needs no change to the popup's layout or visibility.
     */
    @Override
    public void onRefreshSuccess(int width, int height) {

    }

    @Override
    public void onRenderSuccess(int width, int height) {
        // Showing waits for a successful render; the first show runs onCreate, which needs
        // weexView to be set already.
        show();
    }

    @Override
    public void onWeexViewCreated(View view) {
        // Stored for onCreate, which places it inside the bubble or the plain container.
        this.weexView = view;
    }

    /**
     * A failure after the popup is visible leaves it open and cancelable, so the user can dismiss
     * it and onDismiss does the cleanup.
     */
    @Override
    public void onWeexViewCreatedException(String code, String message) {
        TextUtils.equals(code, "wx_network_error");

        setCancelable(true);
        // A popup whose content never rendered never shows, so the opener gets an empty result
        // and the page is released here.
        if (!isShowing() && presenter != null) {
            WeexNavigatorModule.closeContainer(new JSONObject(), getInstanceId());
            presenter.onDestroy();
            presenter = null;
        }
    }

    @Override
    public void show() {
        // The modal overrides come after super.show() because the first show runs onCreate, which
        // sets both cancel settings to true.
        super.show();
        if (modal) {
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void close(JSONObject params) {
        // The params are ignored; dismissal triggers the cleanup registered in onCreate.
        dismiss();
    }

    @Override
    public String getInstanceId() {
        // Returns an empty string once the presenter has been released.
        return presenter != null ? presenter.getInstanceId() : "";
    }

}
