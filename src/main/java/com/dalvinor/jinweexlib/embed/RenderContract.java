package com.dalvinor.jinweexlib.embed;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;

import java.util.Map;

/**
 * A container (activity fragment, view, popup, embed component) hands the rendering of its page
 * to a Presenter and hears back through its RenderListener.
 */
public interface RenderContract {

    interface Presenter {
        /**
         * Renders the bundle at url with params as the page's init data. A relative url is
         * resolved against the parent instance when there is one.
         */
        void render(String url, String params, Context context, WXSDKInstance parent);

        WXSDKInstance getInstance();

        /**
         * @return the rendered instance's id, "" before the first render
         */
        String getInstanceId();

        /**
         * Fires an event on the page's root element.
         */
        void fireEvent(String event, Map<String, Object> data);

        void onActivityStart();

        void onActivityResume();

        void onActivityPause();

        void onActivityStop();

        void onDestroy();

        void onViewAppear();

        void onViewDisappear();
    }

    interface RenderListener {
        void onRenderSuccess(int width, int height);

        void onRefreshSuccess(int width, int height);

        void onWeexViewCreated(View view);

        void onWeexViewCreatedException(String errCode, String msg);
    }
}
