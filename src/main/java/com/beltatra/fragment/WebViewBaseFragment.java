package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.WebViewBaseActivity;
import com.beltatra.activity.TransparentWebViewActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Message2;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Team;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.VoicePlayer;
import com.beltatra.service.CoreService;
import com.beltatra.util.ImageUtils;
import com.beltatra.util.QrCodeEncoder;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.photo.PickerImageListActivity;
import com.beltatra.view.AudioRecordDialog;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kxh.vstyle.cn.R;

/**
 * Base of the web page fragments (android.webkit and Crosswalk). It owns the title bar actions,
 * the share menu and the JavaScript bridge; the subclass owns the web view.
 *
 * The page calls WebViewJavascriptBridge.send(data, callbackId) with data {"name": ..., "data": ...}
 * and gets its answer through _Bridge.sendBack(callbackId, {"result": ...}).
 */
public abstract class WebViewBaseFragment extends BaseFragment {
    private static final int REQUEST_FILE = 1001;
    private static final int REQUEST_SHARE_TO_FRIEND = 1002;
    private static final int REQUEST_PICK_PHOTOS = 1003;
    private static final int REQUEST_CAMERA = 1004;
    private static final int REQUEST_PICK_USERS = 1005;
    private static final int REQUEST_SUBSCRIPTION_TO_FRIEND = 1007;
    private static final int REQUEST_CHILD_WINDOW = 1008;
    /** A child window's answer to the page that opened it (closeMobileWindow's data). */
    private static final String RESULT_DATA = "webViewResultData";

    /**
     * Weex pages that open a URL wait here for the page to close; the key is the URL opened.
     */
    private static final Map<String, JSCallback> urlCallbacks = new HashMap<String, JSCallback>();

    public interface LayoutModeListener {
        void onLayoutModeChanged(View view, boolean fullscreen);
    }

    /**
     * Receives the page's title, description, image and URL, in that order.
     */
    public interface ShareCallback {
        void onLinkInfo(String title, String description, String imageUrl, String url);
    }

    final class ImageItem {
        String md5;
        long size;
    }

    protected View webView;
    protected String currentUrl;
    protected AppInfo app;
    protected PublicTitleFragment titleFragment;
    protected View statusView;
    public LoadingDialog waitingDialog;
    protected boolean keepWebViewActive = false;
    protected JsBridge jsBridge = new JsBridge();
    String tag = getClass().getSimpleName();

    String shareHost;
    String shareTitle;
    String shareDesc;
    String shareLink;
    String shareImage;
    Dialog shareDialog;
    ActionSheet actionSheet;
    AppInfo subscription;
    public ShareCallback shareCallback;
    public LayoutModeListener layoutListener;

    Message2 playingMessage;
    AnimationDrawable playingAnimation;
    private int voiceCallbackId = -1;
    private AudioRecordDialog recordDialog;

    Uri cameraUri;
    String pendingUploadId;
    int processedCount;
    private int photoCount;
    List<ImageItem> selectedImages = new ArrayList<ImageItem>();
    int uploadCallbackId = -1;
    int userCallbackId = -1;
    private int rightButtonCallbackId = -1;
    private JSONObject rightButtonData;
    private int childCallbackId = -1;
    private boolean fullscreen = false;

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void prepareView();

    protected abstract void releaseView();

    protected abstract void reloadPage();

    /**
     * Runs a script in the page without waiting for its value.
     */
    protected abstract void loadRawUrl(String script);

    protected abstract String getCurrentUrl();

    protected abstract String getPageTitle();

    protected abstract void evaluateJavascript(String script, ValueCallback<String> resultCallback);

    /**
     * Loads a URL (or a javascript: URL) in the web view.
     */
    protected abstract void evaluateJs(String url);

    /**
     * Called once the view exists: the subclass takes webView over and sets up its clients.
     */
    protected abstract void setUpWebView();

    public abstract View getWebView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null && extras.containsKey("webViewAppId")) {
            app = IMClientApplication.getAppsManager().getAppById(extras.getLong("webViewAppId"));
            subscription = IMClientApplication.getAppsManager().isSubscribed(app) ? app : null;
        }
        View view = createView(inflater, container);
        if (webView == null) {
            webView = getWebView();
        }
        if (webView.getParent() == null) {
            ((ViewGroup) view).addView(webView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        statusView = view.findViewById(R.id.view_status);
        statusView.setVisibility(View.GONE);
        setUpWebView();
        prepareView();
        return view;
    }

    @Override
    public void onDestroyView() {
        releaseView();
        super.onDestroyView();
    }

    @Override
    protected void onRefreshData() {
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    @Override
    protected void addReceiverActions(IntentFilter filter) {
    }

    @Override
    protected void onDataReady() {
    }

    public final void setService(CoreService.CoreBinder binder) {
        onCoreServiceBound(binder);
    }

    /**
     * The page URL: the "homepageUrl" argument, else the activity's "webViewUrl" extra, else "".
     */
    protected final String getHomeUrl() {
        String url = getArguments() != null ? getArguments().getString("homepageUrl") : null;
        if (url == null && getActivity() != null) {
            url = getActivity().getIntent().getStringExtra("webViewUrl");
        }
        return url != null ? url : "";
    }

    /**
     * Loads the current URL, or the home URL the first time. "app://<package>.<appId>/<path>"
     * addresses a page inside an app's root URL.
     */
    protected final void loadUrl(final boolean showProgress) {
        if (currentUrl == null) {
            currentUrl = getHomeUrl();
        }
        String url = currentUrl;
        if (app == null && getActivity() != null && getActivity().getIntent().hasExtra("webViewAppId")) {
            app = IMClientApplication.getAppsManager().getAppById(getActivity().getIntent().getLongExtra("webViewAppId", 0));
            showTitle(getPageTitle());
        }
        // An app opened without an address shows its home page, once its package is here.
        if (app != null && url.length() == 0) {
            if (!app.isReady()) {
                app.downloadZip(new Downloader.DownloadListener() {
                    @Override
                    public String getUrl() {
                        return app.getZipUrl();
                    }

                    @Override
                    public void onSuccess() {
                        if (getActivity() != null) {
                            loadUrl(showProgress);
                        }
                    }

                    @Override
                    public boolean onFailure(int failures) {
                        if (failures >= 2 && getActivity() != null) {
                            showLoadError();
                        }
                        return failures >= 2;
                    }
                });
                return;
            }
            url = app.getDefaultURL();
        }
        if (url.toLowerCase().startsWith("app://")) {
            String appPath = url.substring(6);
            int slash = appPath.indexOf("/");
            if (slash > 0) {
                String appId = appPath.substring(0, slash);
                appId = appId.substring(appId.lastIndexOf(".") + 1);
                AppInfo appInfo = IMClientApplication.getAppsManager().getAppById(Long.parseLong(appId));
                if (appInfo != null) {
                    app = appInfo;
                    url = appInfo.getRootURL() + "/" + appPath.substring(slash + 1);
                }
            }
        }
        statusView.setVisibility(View.GONE);
        if (showProgress) {
            setLoadProgress(0);
        }
        evaluateJs(url);
    }

    public final void reload() {
        statusView.setVisibility(View.GONE);
        reloadPage();
    }

    protected final void showLoadError() {
        BlankStatusActionView status = (BlankStatusActionView) statusView;
        status.setStatusText(getString(R.string.web_load_fail));
        status.setActionButtonText(getString(R.string.web_reload));
        status.setActionButtonVisible(true);
        status.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl(true);
            }
        });
        statusView.setVisibility(View.VISIBLE);
        setLoadProgress(100);
    }

    /**
     * The user followed a link: a load error shown for the last page goes away.
     */
    protected final void markPageActivity() {
        statusView.setVisibility(View.GONE);
    }

    protected final void onPageFinished() {
        setLoadProgress(100);
        shareHost = Uri.parse(getCurrentUrl()).getHost();
        if (shareCallback != null && getArguments() != null && getArguments().getBoolean("getLinkInfo")) {
            collectShareInfo(this, shareCallback);
        }
    }

    protected final void setLoadProgress(int progress) {
        if (titleFragment != null && titleFragment.getView() != null && progress >= 100) {
            titleFragment.hideProgress();
        }
    }

    /**
     * A title given by the launcher stays; otherwise the page's title is shown, or the app's name while the page has none.
     */
    protected final void showTitle(String title) {
        String fixedTitle = getActivity() != null ? getActivity().getIntent().getStringExtra("webViewTitle") : null;
        if (titleFragment == null) {
            return;
        }
        if (fixedTitle == null && (title == null || title.length() == 0) && app != null) {
            fixedTitle = app.getName();
        }
        if (titleFragment.getView() != null) {
            titleFragment.setTitle(fixedTitle != null ? fixedTitle : title);
        } else {
            titleFragment.title = fixedTitle != null ? fixedTitle : title;
        }
    }

    /**
     * The title fragment's view may not exist yet: its fields are set, and its view once it has one.
     */
    protected final void setTitleFragment(PublicTitleFragment fragment) {
        titleFragment = fragment;
        titleFragment.listener = new WebTitleActionListener(this);
        titleFragment.moreVisible = getActivity().getIntent().getBooleanExtra("webViewShareAble", true);
        if (titleFragment.getView() != null) {
            titleFragment.setMoreVisible(titleFragment.moreVisible);
        }
        showTitle(getPageTitle());
    }

    protected final void showAlert(String message, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    protected void setNavigationStyle(int color, float startAlpha, float stopAlpha, int alphaHeight) {
    }

    /**
     * The title bar's background view.
     */
    protected final View getTitleBarBackground() {
        return ((ViewGroup) titleFragment.getView()).getChildAt(0);
    }

    /**
     * The title bar's content view.
     */
    protected final View getTitleBarContent() {
        return ((ViewGroup) titleFragment.getView()).getChildAt(1);
    }

    public boolean isFullScreen() {
        return fullscreen;
    }

    protected final void setFullscreen(boolean value) {
        fullscreen = value;
        if (layoutListener != null) {
            layoutListener.onLayoutModeChanged(webView, value);
        }
    }

    /**
     * Closes an open share dialog or action sheet first.
     */
    protected boolean consumeBack() {
        if (shareDialog != null) {
            shareDialog.dismiss();
            return true;
        }
        if (actionSheet != null) {
            actionSheet.dismiss();
            return true;
        }
        return false;
    }

    public final boolean goBack() {
        return consumeBack();
    }

    public final boolean handleKeyBack(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK && goBack();
    }

    /**
     * The page takes its own touches; nothing is done here.
     */
    public void handleTouchEvent(MotionEvent event) {
    }

    /**
     * True while the page waits for a picker or an upload, so the web view keeps running.
     */
    protected final boolean needsBackHandling() {
        return pendingUploadId != null || uploadCallbackId >= 0 || userCallbackId >= 0;
    }

    final void closeDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    static void showWaitDialogFor(WebViewBaseFragment fragment) {
        if (fragment.waitingDialog == null) {
            fragment.waitingDialog = LoadingDialog.create(fragment.getActivity(), fragment.getString(R.string.please_waiting_process));
        }
        if (!fragment.waitingDialog.isShowing()) {
            fragment.waitingDialog.show();
        }
    }

    static void prepareShare(WebViewBaseFragment fragment) {
        fragment.shareHost = Uri.parse(fragment.getCurrentUrl()).getHost();
        showWaitDialogFor(fragment);
    }

    /**
     * Reads the page's image and text and hands title, summary, image and URL to the callback.
     */
    static void collectShareInfo(WebViewBaseFragment fragment, ShareCallback callback) {
        fragment.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                new ShareInfoHtmlCallback(fragment, callback));
    }

    /**
     * A pop-up page closes on back without going through its history.
     */
    static boolean shouldCloseDirectly(WebViewBaseFragment fragment) {
        return fragment.getActivity() instanceof TransparentWebViewActivity
                || fragment.getHomeUrl().contains("popStyle=fromBottom");
    }

    /**
     * Finishes the page; onDestroy answers the Weex page that opened its URL.
     */
    static void closePage(WebViewBaseFragment fragment) {
        fragment.getActivity().finish();
    }

    static void handleRightButton(WebViewBaseFragment fragment) {
        fragment.jsBridge.invokeCallback(fragment.rightButtonCallbackId, fragment.rightButtonData.toString(), true);
    }

    public static void setUrlCallback(JSCallback callback, String url) {
        urlCallbacks.put(url, callback);
    }

    static void resetRecordState(WebViewBaseFragment fragment) {
        fragment.recordDialog = null;
    }

    static void resetDownloadState() {
        VoicePlayer.getInstance().stop();
    }

    /**
     * Tells the page about its voice message: -1 failed, 1 downloading, 2 playing.
     */
    static void updateVoiceState(WebViewBaseFragment fragment, int state) {
        if (fragment.playingAnimation != null && state < 2) {
            fragment.playingAnimation.stop();
        }
        JSONObject result = new JSONObject();
        result.put("state", state);
        fragment.jsBridge.invokeCallback(fragment.voiceCallbackId, result.toString(), true);
    }

    /**
     * Answers the photo request once every picked image has been stored and uploaded (or failed).
     */
    final void sendPhotoResult() {
        if (processedCount < photoCount) {
            return;
        }
        JSONObject result = new JSONObject();
        JSONArray images = new JSONArray();
        for (ImageItem item : selectedImages) {
            JSONObject image = new JSONObject();
            image.put("md5", item.md5);
            image.put("size", item.size);
            images.add(image);
        }
        result.put("result", selectedImages.size() > 0 ? 1 : 0);
        result.put("images", images);
        jsBridge.invokeCallback(uploadCallbackId, result.toString(), true);
        uploadCallbackId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHILD_WINDOW && resultCode == Activity.RESULT_OK && childCallbackId >= 0) {
            jsBridge.invokeCallback(childCallbackId, data.getStringExtra(RESULT_DATA), false);
            childCallbackId = -1;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_USERS) {
                userCallbackId = -1;
            } else if (requestCode == REQUEST_FILE || requestCode == REQUEST_PICK_PHOTOS || requestCode == REQUEST_CAMERA) {
                uploadCallbackId = -1;
            }
            return;
        }
        if (requestCode == REQUEST_PICK_PHOTOS || requestCode == REQUEST_CAMERA) {
            List<String> paths = new ArrayList<String>();
            boolean compress = true;
            if (requestCode == REQUEST_CAMERA) {
                paths.add(cameraUri.getPath());
            } else {
                paths.addAll((List<String>) data.getSerializableExtra(PickerImageListActivity.EXTRA_PICKER_LIST));
                compress = !data.getBooleanExtra(PickerImageListActivity.EXTRA_PICKER_USE_SOURCE, false);
            }
            selectedImages.clear();
            processedCount = 0;
            photoCount = paths.size();
            showWaitDialogFor(this);
            for (String path : paths) {
                new ImageUploadTask(this, path, compress, 0).execute();
            }
        } else if (requestCode == REQUEST_FILE && data.getData() != null) {
            showWaitDialogFor(this);
            new FileUploadTask(this, data.getData().getPath()).execute();
        } else if (requestCode == REQUEST_PICK_USERS) {
            showWaitDialogFor(this);
            new UserInfoTask(this, (IMClientApplication) getActivity().getApplication(), new JSONArray()).execute();
        } else if ((requestCode == REQUEST_SHARE_TO_FRIEND || requestCode == REQUEST_SUBSCRIPTION_TO_FRIEND)
                && UserPickerToolbar.getObjects().size() > 0) {
            Object target = UserPickerToolbar.getObjects().get(0);
            Message2.SessionType type = target instanceof Team ? Message2.SessionType.TEAM_MESSAGE : Message2.SessionType.USER_MESSAGE;
            long targetId = target instanceof Team ? ((Team) target).getId() : (Long) target;
            if (requestCode == REQUEST_SHARE_TO_FRIEND) {
                IMClientApplication.getNotifyManager().sendLink(type, targetId, shareTitle, shareDesc, shareImage, shareLink);
            } else {
                IMClientApplication.getNotifyManager().sendSubscription(type, targetId, subscription);
            }
            if (target instanceof Team) {
                ChatActivity.start(getActivity(), (Team) target);
            } else {
                ChatActivity.start(getActivity(), IMClientApplication.getUserManager().loadUser(targetId, true, true));
            }
        }
    }

    @Override
    public void onDestroy() {
        closeDialog();
        // However the page closes (title bar, back key, close button, closeMobileWindow), the Weex
        // page that opened its URL hears of it.
        JSCallback callback = getActivity() != null && getActivity().isFinishing() ? urlCallbacks.remove(getHomeUrl()) : null;
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("result", 1);
            callback.invoke(result);
        }
        super.onDestroy();
    }

    /**
     * The page's calls. send runs on the web view's thread and hands the call to the main thread.
     */
    public final class JsBridge {
        final WebViewBaseFragment outer = WebViewBaseFragment.this;

        @android.webkit.JavascriptInterface
        public final void send(final String data, final int callbackId) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject message = JSON.parseObject(data);
                    if (message != null && getActivity() != null) {
                        dispatch(message.getString("name"), message.get("data"), callbackId);
                    }
                }
            });
        }

        /**
         * The calls of the app's pages (the names and data the sliding-menu web screen takes too),
         * then this container's own: voice, photos, files, users and the title's style.
         */
        private void dispatch(String name, Object raw, int callbackId) {
            JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject();
            if ("tryLogin".equals(name)) {
                long appId = app != null ? app.getId() : data.getLongValue("appId");
                if (isAppPage(IMClientApplication.getAppsManager().getAppById(appId))) {
                    tryLogin(appId, callbackId);
                } else {
                    invokeCallback(callbackId, "", false);
                }
            } else if ("showLoading".equals(name)) {
                closeDialog();
                waitingDialog = LoadingDialog.create(getActivity(), data.getString("text"));
                waitingDialog.show();
            } else if ("hideLoading".equals(name)) {
                closeDialog();
            } else if ("openMobileWindow".equals(name)) {
                childCallbackId = callbackId;
                String url = data.getString("url");
                // a relative address is resolved against the current page's folder
                if (!url.toLowerCase().matches("(https?|file)://.*")) {
                    String base = getCurrentUrl().split("\\?")[0];
                    url = base.substring(0, base.lastIndexOf('/') + 1) + url;
                }
                WebViewBaseActivity.launchWebView(getActivity().getClass(), getActivity(), app, url, null, data.getString("title"), true, true, REQUEST_CHILD_WINDOW);
            } else if ("closeMobileWindow".equals(name)) {
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_DATA, raw == null ? "" : raw.toString()));
                getActivity().finish();
            } else if ("setMobileWindowTitle".equals(name) && titleFragment != null) {
                titleFragment.setTitle(data.getString("title"));
            } else if ("showUserInfo".equals(name)) {
                ObjectInfoActivity.startByUser(getActivity(), OnlineUserCache.getUserOrCreate(data.getString("openid")), false);
            } else if ("getStorage".equals(name) || "setStorage".equals(name)) {
                // kept per user and app
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String key = data.getString("key") + "_" + IMClientApplication.getAppManager().userId + "_" + (app != null ? app.getId() : 0);
                if ("setStorage".equals(name)) {
                    preferences.edit().putString(key, data.getString("value")).commit();
                    invokeCallback(callbackId, data.toString(), true);
                } else {
                    invokeCallback(callbackId, preferences.getString(key, ""), false);
                }
            } else if ("loginIM".equals(name)) {
                // a login page hands its account to the login screen that opened it
                getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent().putExtra(BroadcastActions.loginImId(), data.getString("id"))
                        .putExtra(BroadcastActions.loginImPass(), data.getString("pass")));
                getActivity().finish();
            } else if ("createQR".equals(name)) {
                Bitmap qr = QrCodeEncoder.createQrBitmap(data.getString("url"), data.getIntValue("size"));
                invokeCallback(callbackId, qr == null ? "" : ImageUtils.bitmapToBase64(qr), false);
            } else if ("playVoice".equals(name)) {
                Message2 message = new Message2();
                message.contentType = Message2.MessageType.VOICE;
                message.setContent(Message2.buildVoiceJson(data.getString("md5"), data.getLongValue("length")));
                playingMessage = message;
                voiceCallbackId = callbackId;
                if (message.isVoiceCached()) {
                    updateVoiceState(outer, 2);
                    message.startVoiceAction(getActivity(), true, AudioManager.STREAM_MUSIC);
                } else {
                    updateVoiceState(outer, 1);
                    message.playVoice(new VoiceDownloadListener(this, message));
                }
            } else if ("recordVoice".equals(name)) {
                if (recordDialog == null) {
                    recordDialog = new AudioRecordDialog(getActivity());
                    recordDialog.listener = new VoiceRecordListener(this, callbackId);
                    recordDialog.show();
                }
            } else if ("chooseImage".equals(name)) {
                uploadCallbackId = callbackId;
                new AlertDialog.Builder(getActivity()).setItems(new String[]{
                        getString(R.string.change_image_from_lib), getString(R.string.change_image_from_camera)},
                        new PhotoSourceClickListener(this, data)).create().show();
            } else if ("uploadFile".equals(name)) {
                uploadCallbackId = callbackId;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(intent, REQUEST_FILE);
            } else if ("selectUsers".equals(name)) {
                userCallbackId = callbackId;
                int max = data.containsKey("maxCount") ? data.getIntValue("maxCount") : 100;
                UserPickerToolbar.clearObjects();
                UserPickerActivity.start(getActivity(), REQUEST_PICK_USERS, null, false, false, false, false, 1, max, null);
            } else if ("addMobileWindowButton".equals(name) && titleFragment != null) {
                rightButtonCallbackId = callbackId;
                rightButtonData = data;
                titleFragment.setActionText(data.getString("text"));
                titleFragment.setActionVisible(true);
            } else if ("setNavigationStyle".equals(name)) {
                setNavigationStyle(data.getIntValue("color"), data.getFloatValue("startAlpha"),
                        data.getFloatValue("stopAlpha"), data.getIntValue("alphaHeight"));
            }
        }

        /**
         * The app's sign-in for the app's own server: the user's name and the IM server go with it.
         */
        private void tryLogin(long appId, final int callbackId) {
            IMClientApplication.getAppManager().tryLogin(appId, new ApiHelper.ResultCallback() {
                @Override
                public boolean onResult(boolean success, int errorCode, JSONObject object) {
                    if (success && object != null) {
                        object.put("name", IMClientApplication.getAppManager().getCurrentUser().getDisplayName());
                        JSONObject system = new JSONObject();
                        system.put("server", IMClientApplication.getApiHelper().serverUrl);
                        object.put("system", system);
                    }
                    invokeCallback(callbackId, success && object != null ? object.toString() : "", success && object != null);
                    return false;
                }
            });
        }

        /**
         * True when the page shown belongs to the app: under its root URL or on the site of the
         * page this window was opened with.
         */
        private boolean isAppPage(AppInfo target) {
            String page = getCurrentUrl();
            if (page == null) {
                return false;
            }
            String root = target != null ? target.getRootURL() : null;
            if (root != null && page.startsWith(root.endsWith("/") ? root : root + "/")) {
                return true;
            }
            String home = getHomeUrl();
            Uri homeUri = Uri.parse(home);
            Uri pageUri = Uri.parse(page);
            return homeUri.getHost() != null && homeUri.getHost().equalsIgnoreCase(pageUri.getHost())
                    && homeUri.getScheme() != null && homeUri.getScheme().equalsIgnoreCase(pageUri.getScheme())
                    && homeUri.getPort() == pageUri.getPort();
        }

        /**
         * Calls _Bridge.sendBack(callbackId, {"result": result}) in the page; result is parsed
         * first when isJson.
         */
        public final void invokeCallback(int callbackId, String result, boolean isJson) {
            if (callbackId < 0) {
                return;
            }
            JSONObject data = new JSONObject();
            data.put("result", isJson ? JSON.parse(result) : result);
            loadRawUrl("_Bridge.sendBack(" + callbackId + "," + data.toString() + ")");
        }
    }

    /**
     * Closes the wait dialog when the QQ share ends.
     */
    final class ShareUiListener implements IUiListener {
        ShareUiListener(byte unused) {
        }

        @Override
        public void onComplete(Object response) {
            closeDialog();
        }

        @Override
        public void onError(UiError error) {
            closeDialog();
        }

        @Override
        public void onCancel() {
            closeDialog();
        }
    }
}
