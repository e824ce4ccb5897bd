/*
 * Shows a Weex page inside a caller-supplied ViewGroup. The constructor stores its arguments and
 * starts rendering at once, and WeexRenderer reports back through the
 * RenderContract.RenderListener methods here. A created view replaces whatever the container held.
 * On the error code "wx_network_error" the container shows a clickable text instead, and clicking
 * it renders the same url and name again. Any other error code leaves the container unchanged.
 */
package com.dalvinor.jinweexlib.container.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.embed.RenderContract;
import com.dalvinor.jinweexlib.embed.WeexRenderer;
import com.taobao.weex.utils.WXLogUtils;

public class WeexView implements RenderContract.RenderListener {

    private Context context;
    private ViewGroup container;
    private String url;
    private String name;
    private RenderContract.Presenter renderer;

    public WeexView(Context context, ViewGroup container, String url, String name) {
        this.context = context;
        this.container = container;
        this.url = url;
        this.name = name;

        // The fields are assigned before render starts because the callbacks read container, url,
        // name and context.
        renderer = new WeexRenderer(this);

        renderer.render(this.url, this.name, this.context, null);
    }

    public void Destroy() {
        renderer.onDestroy();
        context = null;
    }

    @Override
    public void onRenderSuccess(int width, int height) {

    }

    @Override
    public void onRefreshSuccess(int width, int height) {

    }

    @Override
    public void onWeexViewCreated(View view) {
        container.removeAllViews();
        container.addView(view);
    }

    @Override
    public void onWeexViewCreatedException(String errCode, String msg) {
        if (TextUtils.equals(errCode, "wx_network_error")) {
            final TextView textView = new TextView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(Color.LTGRAY);
            textView.setTextSize(16);
            textView.setText(R.string.string_click_reload);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is detached and the view disabled before re-rendering, so later
                    // clicks are ignored and one click starts only one render. The text stays
                    // until a created view or a new network error replaces it.
                    textView.setOnClickListener(null);
                    textView.setEnabled(false);
                    renderer.render(url, name, context, null);
                }
            });
            container.removeAllViews();
            container.addView(textView);
            WXLogUtils.e("WXEmbed", "NetWork failure :" + errCode + ",\n error message :" + msg);

        }
    }
}
