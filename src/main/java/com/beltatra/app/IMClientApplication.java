package com.beltatra.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.view.Gravity;

import com.alibaba.fastjson.JSONObject;
import com.huawei.android.pushagent.PushBootReceiver;
import com.huawei.android.pushagent.PushEventReceiver;
import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.api.PushManager;
import com.beltatra.WXHandle.WeexDefaultDelegateImpl;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.PopupWebViewActivity;
import com.beltatra.activity.SplashActivity;
import com.beltatra.activity.TransparentActivity;
import com.beltatra.db.MessageDao;
import com.beltatra.db.TeamCache;
import com.beltatra.db.UserCache;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.helper.UpdateManager;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.FaceManager;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.AppManager;
import com.beltatra.net.AppSettings;
import com.beltatra.net.AuthorizeManager;
import com.beltatra.net.CallManager;
import com.beltatra.net.ContactManager;
import com.beltatra.net.LoginSession;
import com.beltatra.net.MessageManager;
import com.beltatra.net.MottoManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.RecentMessageManager;
import com.beltatra.net.TeamManager;
import com.beltatra.net.UserCardCache;
import com.beltatra.net.VoicePlayer;
import com.beltatra.receiver.HuaWeiPushReceiver;
import com.beltatra.receiver.MiPushMessageReceiver;
import com.beltatra.service.CorePushService;
import com.beltatra.service.CoreService;
import com.beltatra.service.CoreServiceManager;
import com.beltatra.util.DeviceUtils;
import com.beltatra.util.UrlUtils;
import com.beltatra.util.ZipUtils;
import com.beltatra.utils.ActivityStack;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Logger2;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.ShareDialog2;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.loopj.android.http.AsyncHttpClient;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.module.IWeexDelegateAdapter;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXViewUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MessageHandleService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushMessageHandler;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;
import com.xiaomi.push.service.receivers.PingReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kxh.vstyle.cn.R;

import net.sqlcipher.database.SQLiteDatabase;

public class IMClientApplication extends MultiDexApplication {

    /**
     * Set only through setCoreService. stopCoreService and the Weex quitLogin branch call signOut
     * on it only when it is non-null, so both are no-ops before a service is attached.
     */
    public CoreService coreService;
    private static final String TAG = "IMClientApplication";
    /**
     * Created lazily by getWeixinApi and then reused; onCreate triggers creation at startup so the
     * app is registered with WeChat early.
     */
    private IWXAPI weixinApi;
    // 腾讯登陆相关
    private Tencent tencentApi;
    // 本地weex包解压后的目录修改时间
    private long bundleLastModified = -1L;
    // 本地weex包上次解压的时间
    private long bundleUpdateTime = -1L;

    /**
     * Resets CoreServiceManager before showing any login screen. An empty login_url string
     * resource selects the native LoginActivity, and any other value opens that URL as a Weex
     * page.
     */
    public final void startLogin() {
        CoreServiceManager.getInstance(this).reset();
        if (TextUtils.isEmpty(getString(R.string.login_url))) {
            Intent intent = new Intent(getApplicationContext(),
                    LoginActivity.class);
            // The intent is started from the application context, which has no task of its own, so
            // Android requires FLAG_ACTIVITY_NEW_TASK here and would throw without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(),
                    WeexActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The login URL travels under the bundleUrl key, with fullScreen and modal both set to
            // true, as extras for WeexActivity.
            Bundle b = new Bundle();
            b.putString("bundleUrl", getString(R.string.login_url));
            b.putBoolean("fullScreen", true);
            b.putBoolean("modal", true);

            intent.putExtras(b);

            startActivity(intent);
        }
    }

    /**
     * Each static getter from here on only returns the named class's getInstance result. Several
     * classes are reachable under more than one name: AppSettings through four getters, and
     * ContactManager, RecentMessageManager, AppManager, OnlineUserCache and LoginSession through
     * two each.
     */
    public static MomentsSdk getMomentsManager() {
        return MomentsSdk.getInstance();
    }

    public static AppSettings getSettingsManager() {
        return AppSettings.getInstance();
    }

    public static MottoManager getMaximManager() {
        return MottoManager.getInstance();
    }

    public static ContactManager getContactManager() {
        return ContactManager.getInstance();
    }

    /**
     * Returns MessageManager. onCreate gives it the application context, and the Weex clearNotify
     * branch uses it to clear unread counts.
     */
    public static MessageManager getNotifyManager() {
        return MessageManager.getInstance();
    }

    public static RecentMessageManager getRecentMessageManager() {
        return RecentMessageManager.getInstance();
    }

    public static AppManager getAppsManager() {
        return AppManager.getInstance();
    }

    public static ApiHelper getApiHelper() {
        return ApiHelper.getInstance();
    }

    public static OnlineUserCache getUserManager() {
        return OnlineUserCache.getInstance();
    }

    public static AuthorizeManager getLoginManager() {
        return AuthorizeManager.getInstance();
    }

    public static UpdateManager getUpdateManager() {
        return UpdateManager.getInstance();
    }

    public static TeamManager getTeamManager() {
        return TeamManager.getInstance();
    }

    public static UserCardCache getUserCardManager() {
        return UserCardCache.getInstance();
    }

    /**
     * Returns LoginSession, not AppManager. The Weex tryLogin and myresumption handling read
     * notifyReady, tryLogin and getResumptionUrl from it.
     */
    public static LoginSession getAppManager() {
        return LoginSession.getInstance();
    }

    /**
     * Returns CallManager, which onCreate wires with both the application context and this
     * application instance.
     */
    public static CallManager getApplicationHolder() {
        return CallManager.getInstance();
    }

    public static AppSettings getQManager() {
        return AppSettings.getInstance();
    }

    public static AppSettings getSettings() {
        return AppSettings.getInstance();
    }

    public static AppSettings getAppSettings() {
        return AppSettings.getInstance();
    }

    public static ContactManager getFManager() {
        return ContactManager.getInstance();
    }

    public static LoginSession getClient() {
        return LoginSession.getInstance();
    }

    public static OnlineUserCache getOnlineUserCache() {
        return OnlineUserCache.getInstance();
    }

    public static AppManager getBManager() {
        return AppManager.getInstance();
    }

    public static RecentMessageManager getMManager() {
        return RecentMessageManager.getInstance();
    }

    /**
     * Private accessor pair for coreService. The public field can also be written directly, as the
     * quitLogin branch reads it.
     */
    private CoreService getCoreService() {
        return this.coreService;
    }

    private void setCoreService(CoreService coreService) {
        this.coreService = coreService;
    }

    /**
     * Asks the attached core service to sign out, and does nothing when no service has been set.
     */
    private void stopCoreService() {
        if (coreService != null) {
            coreService.signOut();
        }
    }

    /**
     * Lazy initializer. The first call builds the Tencent instance from manifest meta-data, and
     * later calls return the same object.
     */
    public final Tencent getTencentApi() {
        if (tencentApi == null) {
            tencentApi = Tencent.createInstance(
                    DeviceUtils.getMetaDataString(getApplicationContext(), "TENCENT_OPEN_APP_ID"),
                    getApplicationContext());
        }
        return tencentApi;
    }

    /**
     * Lazy initializer. registerApp runs only on the call that creates the API, so the app ID is
     * registered once per process. onCreate calls this in every process.
     */
    public final IWXAPI getWeixinApi() {
        if (weixinApi == null) {
            weixinApi = WXAPIFactory.createWXAPI(getApplicationContext(),
                    DeviceUtils.getMetaDataString(getApplicationContext(), "WX_API_APP_ID"));
            weixinApi.registerApp(DeviceUtils.getMetaDataString(getApplicationContext(), "WX_API_APP_ID"));
        }
        return weixinApi;
    }

    /**
     * Returns AppStorage. onCreate gives it a context only if it has none yet, and beforeRenderURL
     * asks it for the directory the Weex bundle is unpacked into.
     */
    public static AppStorage getBundleManager() {
        return AppStorage.getInstance();
    }

    public final void finishAllActivities() {
        // The loop walks a copy, so later removals from createdActivities by onActivityDestroyed
        // never touch the list being iterated.
        ArrayList<Activity> activities = new ArrayList<Activity>(ActivityStack.getInstance(
                getApplicationContext()).createdActivities);

        // Walks from the newest created activity to the oldest. Splash and login screens are kept,
        // so a login flow that is already showing survives. Every activity in createdActivities is
        // finished, including stopped ones still in the back stack.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity instanceof SplashActivity
                    || activity instanceof LoginActivity) {
                continue;
            }
            activity.finish();
        }
    }

    /**
     * Only delegates. Android does not call onTerminate on production devices, so no cleanup
     * belongs here.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Finds this process among the running app processes by pid and requires its name to equal the
     * package name. Secondary processes, named like package:suffix, fail the name test and return
     * false.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must call super. MultiDexApplication installs the secondary dex files there, before any
     * class from them is loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SQLCipher needs its native libraries loaded before any encrypted database is opened, so
        // this comes first.
        SQLiteDatabase.loadLibs(getApplicationContext());
        // Called only for its side effect of creating and registering the WeChat API in every
        // process.
        getWeixinApi();
        Logger2.disableFileLogging();
        Logger2.ignoreTrace();

        // Sets the prefix that BroadcastActions uses for app-specific action names. It must be set
        // before any receiver below registers a filter built from those names, such as
        // loginResult.
        BroadcastActions.prefix = DeviceUtils.getMetaDataString(
                getApplicationContext(), "APP_ID");
        // The strategy is built on the main thread and captured by the worker thread, which is why
        // it is final. That thread does the Bugly initialization so it stays off the startup path.
        final CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(
                getApplicationContext());
        strategy.setAppChannel(DeviceUtils.getMetaDataString(
                getApplicationContext(), "TENCENT_BUGLY_CHANNEL"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                CrashReport.initCrashReport(getApplicationContext(),
                        DeviceUtils.getMetaDataString(getApplicationContext(),
                                "TENCENT_BUGLY_APP_ID"), false, strategy);
            }
        }).start();

        // Only the main process runs the UI wiring, Weex setup, cache sizing, singleton context
        // injection and service starts below. Other processes stop after crash reporting.
        if (isMainProcess()) {
            // startedCount counts activities that are started and not yet stopped. For example, A
            // starts (0 to 1, foreground broadcast), B starts (2), A stops (1), then B stops (0,
            // background broadcast).
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(Activity act) {
                    // Removal and decrement happen first, and the zero test runs after them, so
                    // the background broadcast fires on the 1 to 0 step. Clamping back to 0 keeps
                    // an unmatched stop from driving the count negative.
                    ActivityStack am = ActivityStack.getInstance(
                            getApplicationContext());
                    am.startedActivities.remove(act);
                    am.startedCount--;
                    if (am.startedCount <= 0) {
                        am.startedCount = 0;
                        Logger2.ignoreEvent();
                        // Entering the background also drops ImageDownloader's soft-referenced
                        // images to release memory.
                        ImageDownloader.getInstance().clearSoftCache();
                        Intent intent = new Intent("com.dalvinor.im.enterBackground");
                        am.context.sendBroadcast(intent);
                    }
                }

                @Override
                public void onActivityStarted(Activity act) {
                    ActivityStack am = ActivityStack.getInstance(
                            getApplicationContext());
                    // Removing any earlier entry before appending keeps startedActivities free of
                    // duplicates, with the most recently started activity last.
                    if (am.startedActivities.contains(act)) {
                        am.startedActivities.remove(act);
                    }
                    am.startedActivities.add(act);

                    // The test runs before the increment, so only the 0 to 1 step broadcasts
                    // enterForeground. Later starts while others are visible only raise the count.
                    if (am.startedCount <= 0) {
                        am.startedCount = 0;
                        Logger2.ignoreEvent();
                        Intent intent = new Intent("com.dalvinor.im.enterForeground");
                        am.context.sendBroadcast(intent);
                    }
                    am.startedCount++;
                }

                @Override
                public void onActivitySaveInstanceState(Activity act, Bundle bundle) {

                }

                @Override
                public void onActivityResumed(Activity act) {

                }

                @Override
                public void onActivityPaused(Activity act) {

                }

                @Override
                public void onActivityDestroyed(Activity act) {
                    // Clears the destroyed activity from ActivityStack, so neither list keeps a
                    // finished activity.
                    ActivityStack.getInstance(
                            getApplicationContext()).removeActivity(act);
                }

                @Override
                public void onActivityCreated(Activity act, Bundle bundle) {
                    // Appends in creation order, which finishAllActivities relies on when it walks
                    // the list from newest to oldest.
                    ActivityStack.getInstance(
                            getApplicationContext()).createdActivities.add(act);
                }
            });

            // The last argument comes from AppConfig's certificate check. The delegate and style
            // setters that follow configure the engine after this initialization.
            JINWeexSDKEngine.initialize(this, false, "192.168.0.170", AppConfig.isSecureCertificateValid(getApplicationContext()));
            JINWeexSDKEngine.setDelegateAdapter(new IWeexDelegateAdapter() {

                // Weex module calls go to the delegate's dispatcher, the fuller of the two.
                @Override
                public void call(String action, JSONObject params, JSCallback jscb, WXSDKInstance instance) {
                    WeexDefaultDelegateImpl.getInstance().dispatchAction(IMClientApplication.this, action, params, jscb, instance);
                }

                // Dispatches a weex module call by action name. Each branch is a separate if, and
                // action names are distinct, so at most one branch runs. An unknown action never
                // invokes jscb. Kept beside the delegate's dispatchAction, which call uses.
                public void callInline(final String action,
                                 final JSONObject params, final JSCallback jscb,
                                 final WXSDKInstance instance) {
                    WeexDefaultDelegateImpl impl = WeexDefaultDelegateImpl
                            .getInstance();
                    IMClientApplication app = IMClientApplication.this;
                    if (action.equals("clearCache")) {
                        // Both cache actions run as async tasks that hold jscb. They answer the
                        // page when they finish, not from this method.
                        new WeexDefaultDelegateImpl.CleanCacheTask(impl, jscb).execute();
                    }

                    if (action.equals("getCacheSize")) {
                        new WeexDefaultDelegateImpl.StatCacheTask(impl, jscb).execute();
                    }

                    // 登录
                    if (action.equals("login")) {
                        // The newest login callback replaces any earlier one. The receiver is
                        // created and registered only on the first login call and then reused.
                        // Because the LOGIN_RESULT_PERMISSION argument is set, only senders
                        // holding that permission can deliver the result.
                        impl.loginCallback = jscb;
                        if (impl.loginReceiver == null) {
                            impl.loginReceiver = impl.new LoginBroadcastReceiver();
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(BroadcastActions.loginResult());
                            app.registerReceiver(impl.loginReceiver, filter, BroadcastActions.LOGIN_RESULT_PERMISSION, null);
                        }
                        // Credentials come from the id and pass params. The result reaches the
                        // page through loginReceiver and loginCallback, not through a return
                        // value.
                        IMClientApplication.getLoginManager().login(
                                app, params.getString("id"),
                                params.getString("pass"), true);
                    } // if else "login"

                    // An optional url param is forwarded to MainActivity as LINK_URL. The cast to
                    // Activity for the transition means this action must come from a page hosted
                    // in an Activity.
                    if (action.equals("openMainUI")) {
                        Intent intent = new Intent(app, MainActivity.class);
                        if (params.containsKey("url")) {
                            intent.putExtra("LINK_URL", params.getString("url"));
                        }
                        instance.getContext().startActivity(intent);
                        ((Activity) instance.getContext()).overridePendingTransition(
                                R.anim.fade, R.anim.hold);
                    } // if else "openMainUI"

                    // 退出登录
                    if (action.equals("quitLogin")) {
                        // The page gets result 1 before its host is finished, so the callback
                        // fires while the instance is still alive.
                        JSONObject result = new JSONObject();
                        result.put("result", 1);
                        jscb.invoke(result);
                        // 结束当前Activity，退出登录
                        if (instance.getContext() instanceof Activity) {
                            // A WeexActivity is taken out of ActivityStack explicitly and closed
                            // through its own finish with fade animations. Any other Activity host
                            // is closed with a plain finish followed by the same transition.
                            if (instance.getContext() instanceof WeexActivity) {
                                ActivityStack.getInstance(instance.getContext().getApplicationContext())
                                        .removeActivity((WeexActivity) instance.getContext());
                                ((WeexActivity) instance.getContext()).finish(R.anim.fade, R.anim.hold);
                            } else {
                                ((Activity) instance.getContext()).finish();
                                ((Activity) instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
                            }
                        }
                        if (app.coreService != null) {
                            app.coreService.signOut();
                        }
                    } // if else "quitLogin"

                    // 回调 {"result": 0|1}
                    if (action.equals("tryLogin")) {
                        // Rejects the call with result 0 and a message until LoginSession reports
                        // notifyReady. Each early reply returns, so no later branch runs for this
                        // call.
                        JSONObject result = new JSONObject();
                        if (!IMClientApplication.getAppManager().notifyReady) {
                            result.put("result", 0);
                            result.put("message", "need singed");
                            jscb.invoke(result);
                            return;
                        }
                        // appId stays -1 when the key is absent or its value cannot be read as a
                        // long. Either case gets the "need app id" reply, while 0 and larger
                        // values pass on.
                        long appId = -1;
                        try {
                            if (params.containsKey("appId")) {
                                appId = params.getLong("appId");
                            }
                        } catch (Exception e) {
                        }
                        if (appId < 0) {
                            result.put("result", 0);
                            result.put("message", "need app id");
                            jscb.invoke(result);
                            return;
                        }
                        // The prepared result object and jscb go to TryLoginCallback, which fills
                        // in and delivers the answer when LoginSession completes.
                        IMClientApplication.getAppManager().tryLogin(appId, new WeexDefaultDelegateImpl.TryLoginCallback(impl, app, jscb, result));
                    } // if else "tryLogin"

                    // The prefix order decides the target: contacts, messages, scan, myresumption,
                    // blacklist and changepass open native screens, and anything else opens in
                    // AppLauncher. jscb is invoked here only for the missing-url reply. On the
                    // other paths result is set to 1 and, for web targets, jscb is kept by
                    // WebViewBaseFragment.
                    if (action.equals("openUrl")) {
                        JSONObject result = new JSONObject();
                        if (!params.containsKey("url")) {
                            result.put("result", 0);
                            result.put("message", "need url");
                            jscb.invoke(result);
                        } else {
                            String url = params.getString("url");
                            if (url.startsWith("contacts://")) {
                                AddressBookContainerActivity
                                        .startWithType(
                                                instance.getContext(),
                                                AddressBookContainerActivity.ContainerType.CONTACTS);
                            } else if (url.startsWith("messages://")) {
                                AddressBookContainerActivity
                                        .startWithType(
                                                instance.getContext(),
                                                AddressBookContainerActivity.ContainerType.MESSAGES);
                            } else if (url.startsWith("scan://")) {
                                Intent intent = new Intent();
                                intent.setClass(instance.getContext(), ScanQrActivityCapture.class);
                                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing scanner instance in
                                // the task instead of stacking a second one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                instance.getContext().startActivity(intent);
                            } else if (url.startsWith("myresumption://")) {
                                // Adds type=my with the right separator. For example, "r" becomes
                                // "r?type=my", while "r?a=1" becomes "r?a=1&type=my".
                                String resumurl = IMClientApplication.getAppManager().getResumptionUrl();
                                if (resumurl.contains("?")) {
                                    resumurl += "&type=my";
                                } else {
                                    resumurl += "?type=my";
                                }
                                // The callback is keyed to the final URL before the app opens, so
                                // the web page loaded for that URL can answer the Weex caller.
                                WebViewBaseFragment.setUrlCallback(jscb, resumurl);
                                AppLauncher.openApp(
                                        instance.getContext(), null, resumurl,
                                        null, null, true);
                            } else if (url.startsWith("blacklist://")) {
                                AddressBookContainerActivity
                                        .startWithType(
                                                instance.getContext(),
                                                AddressBookContainerActivity.ContainerType.BLACKLIST);
                            } else if (url.startsWith("changepass://")) {
                                ChangeInformationActivity.launch(
                                        instance.getContext(),
                                        ChangeInformationActivity.InputType.PASSWORD_INPUT,
                                        instance.getContext().getString(
                                                R.string.change_password), "",
                                        "", 25, -1);
                            } else {
                                // Any other URL, with or without a scheme, is handed to
                                // AppLauncher as a web app, and jscb is kept for that URL.
                                WebViewBaseFragment.setUrlCallback(jscb, url);
                                AppLauncher
                                        .openApp(instance.getContext(), null,
                                                params.getString("url"), null,
                                                null, true);
                            }
                            result.put("result", 1);
                        }
                    } // if else "openUrl"

                    if (action.equals("popupUrl")) {

                        JSONObject result = new JSONObject();
                        if (!params.containsKey("url")) {
                            result.put("result", 0);
                            result.put("message", "need url");
                            jscb.invoke(result);
                        } else {
                            // Width and height are Weex layout units converted to pixels against
                            // the viewport width. A missing key reads as 0 through getFloatValue,
                            // giving a 0-pixel size.
                            int width = (int) WXViewUtils
                                    .getRealSubPxByWidth(
                                            params.getFloatValue("width"),
                                            WXSDKInstance
                                                    .getViewPortWidth());
                            int height = (int) WXViewUtils
                                    .getRealSubPxByWidth(
                                            params.getFloatValue("height"),
                                            WXSDKInstance
                                                    .getViewPortWidth());
                            WebViewBaseFragment.setUrlCallback(jscb,
                                    params.getString("url"));
                            // show returns false when the popup is refused, and the caller then
                            // gets result 0 with "exists". On success jscb stays with
                            // WebViewBaseFragment for the popup URL.
                            if (!PopupWebViewActivity.show(
                                    instance.getContext(),
                                    params.getString("url"), width, height)) {
                                result.put("result", 0);
                                result.put("message", "exists");
                                jscb.invoke(result);
                            }
                        }
                    } // if else "popupUrl"

                    if (action.equals("clearNotify")) {

                        JSONObject result = new JSONObject();
                        // Clears the unread count of the APP_MESSAGE session with id 1, then
                        // refreshes the listener if one is attached so the visible badge updates.
                        IMClientApplication.getNotifyManager().clearUnread(
                                Message2.SessionType.APP_MESSAGE, 1L);
                        MessageManager messageManager = IMClientApplication.getNotifyManager();
                        if (messageManager.listener != null) {
                            messageManager.listener.onRefresh();
                        }
                        result.put("result", 1);
                        jscb.invoke(result);
                    }// if else "clearNotify"

                    // { "openId": "openId" }, 打开联系人详情
                    if (action.equals("showUser")
                            && params.containsKey("openId")) {
                        JSONObject result = new JSONObject();
                        // getUserOrCreate may still yield null. Only a non-null user opens the
                        // detail screen and gets result 1, and the caller is answered in both
                        // cases.
                        Contact user = IMClientApplication.getUserManager()
                                .getUserOrCreate(params.getString("openId"));
                        if (user != null) {
                            result.put("result", 1);
                            ObjectInfoActivity.startByUser(instance.getContext(), user, true);
                        } else {
                            result.put("result", 0);
                        }
                        jscb.invoke(result);
                    } // if else "showUser"

                    // { "teamId": "teamId" }, 打开小组成员列表
                    if (action.equals("showTeamMembers")) {
                        JSONObject result = new JSONObject();
                        // The first lookup passes false and the retry passes true. When the team
                        // exists but has no members, it keeps the first result and goes straight
                        // to fetching members.
                        Team team = IMClientApplication.getTeamManager()
                                .getTeam(params.getLong("teamId"), false);
                        if (team == null || team.getMemberList().size() <= 0) {
                            if (team == null) {
                                team = IMClientApplication.getTeamManager()
                                        .getTeam(params.getLong("teamId"), true);
                            }
                            final Team finalTeam = team;
                            // 显示等待框，按计数避免重复弹出
                            Context context = instance.getContext();
                            // The dialog is created once and reused. A dialog that is no longer
                            // showing, for example after a back-key dismiss, resets waitingCount
                            // to 0. It is shown only when the count is 0, so two overlapping
                            // requests show it once and leave the count at 2 for
                            // FetchTeamMemberCallback to unwind.
                            if (impl.waitingDialog == null) {
                                impl.waitingDialog = LoadingDialog.create(context,
                                        context.getString(R.string.please_waiting_process));
                                impl.waitingDialog.setOnKeyListener(new WeexDefaultDelegateImpl.WaitingDialogKeyListener(impl));
                            }
                            if (!impl.waitingDialog.isShowing()) {
                                impl.waitingCount = 0;
                            }
                            if (impl.waitingCount == 0) {
                                impl.waitingDialog.show();
                            }
                            impl.waitingCount++;
                            IMClientApplication.getTeamManager()
                                    .fetchMembers(
                                            finalTeam,
                                            true,
                                            new WeexDefaultDelegateImpl.FetchTeamMemberCallback(impl, app, finalTeam, result, instance, jscb));
                        } else {
                            // When members are already cached, the list opens at once on the
                            // team's user group, and a refresh fetch with no callback runs in the
                            // background.
                            IMClientApplication.getTeamManager()
                                    .fetchMembers(team, true, null);
                            result.put("result", 1);
                            AddressBookContainerActivity.startWithTeamAndGroup(
                                    instance.getContext(), team.getId(), team
                                    .getUserGroup().getId());
                        }
                    } // if else "showTeamMembers"

                    if (action.equals("openChat")) {
                        // Both openChat and the unread and badge actions further down are handled
                        // by static helpers on the delegate.
                        WeexDefaultDelegateImpl.openChat(params, jscb, instance);
                    }

                    if (action.equals("isWeixinInstalled")) {
                        JSONObject result = new JSONObject();
                        result.put("result", 1);
                        // Reports whether WeChat is installed as a boolean under install, with
                        // result always 1.
                        result.put("install", app.getWeixinApi()
                                .isWXAppInstalled());
                        jscb.invoke(result);
                    } // if else "isWeixinInstalled"

                    if (action.equals("weixinOAuth")) {
                        // Only the callback is stored here. The OAuth response arrives later
                        // through the WeChat SDK's entry activity, which must answer authCallback.
                        impl.authCallback = jscb;
                        SendAuth.Req req = new SendAuth.Req();
                        // snsapi_userinfo asks WeChat for user profile scope. The state string is
                        // returned with the response so it can be matched to this request.
                        req.scope = "snsapi_userinfo";
                        req.state = "auth_request";
                        app.getWeixinApi().sendReq(req);
                    }

                    if (action.equals("getAppBundle")) {
                        JSONObject result = new JSONObject();
                        result.put("result", 1);
                        result.put("bundle",
                                WeexDefaultDelegateImpl.getAppPackage(app));
                        jscb.invoke(result);
                    } // if else "getAppBundle"

                    if (action.equals("openShare")) {
                        JSONObject result = new JSONObject();
                        // Title, description and image default to empty strings when absent. link
                        // is read without a check, and its domain is computed once for the share
                        // listener.
                        impl.shareTitle = params.containsKey("title") ? params
                                .getString("title") : "";
                        impl.shareDesc = params.containsKey("desc") ? params
                                .getString("desc") : "";
                        impl.shareImage = params.containsKey("image") ? params
                                .getString("image") : "";
                        impl.shareLink = params.getString("link");
                        final String shareUrl = UrlUtils
                                .getDomain(impl.shareLink);
                        ShareDialog2 dialog = new ShareDialog2(
                                instance.getContext(), params.getString("link"));
                        // The listener carries the result object and jscb, so the page gets its
                        // answer only after the user picks a share target.
                        dialog.listener = new WeexDefaultDelegateImpl.ShareSheetListener(impl, result, jscb, instance,
                                app, shareUrl);
                        dialog.setCanceledOnTouchOutside(true);
                        // setGravity puts the share dialog at the bottom of the screen, and a tap
                        // outside dismisses it.
                        dialog.getWindow().setGravity(Gravity.BOTTOM);
                        dialog.show();
                    } // if else "openShare"

                    if (action.equals("getUnreadMessages")) {
                        WeexDefaultDelegateImpl.getUnreadMessages(jscb);
                    } // if else "getUnreadMessages"

                    if (action.equals("setTabBarBadge")) {
                        WeexDefaultDelegateImpl.setTabBarBadge(params, jscb, instance);
                    } // if else "setTabBarBadge"

                    if (action.equals("changeAvatar")) {
                        // Like login, a newer callback replaces the older one, and the receiver is
                        // registered once for both the success and the failure actions. This
                        // registration has no sender permission.
                        impl.avatarCallback = jscb;
                        if (impl.avatarReceiver == null) {
                            impl.avatarReceiver = impl.new ChangeAvatarBroadcastReceiver();
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(BroadcastActions.changeHeadImageOk());
                            filter.addAction(BroadcastActions.changeHeadImageFail());
                            app.registerReceiver(impl.avatarReceiver, filter);
                        }
                        TransparentActivity.startChangeHeadImage(instance
                                .getContext());
                    } // if else "changeAvatar"
                }

                @Override
                public String beforeRenderURL(String url) {

                    if (url.startsWith("local://")) {
                        String dst = AppStorage.getInstance().getAppDir(-10000L);
                        File dstFile = new File(dst);
                        // 目录不存在、被修改或超过5分钟时重新解压内置的weex包
                        if (!dstFile.isDirectory()
                                || !dstFile.exists()
                                || dstFile.lastModified() != bundleLastModified
                                || SystemClock.elapsedRealtime()
                                - bundleUpdateTime >= 300 * 1000) {
                            // The old tree is deleted first, so files that were dropped from
                            // weex.zip do not survive a re-extract.
                            FileUtils.deleteRecursively(dstFile);
                            try {
                                ZipUtils.unzipAsset(
                                        IMClientApplication.this,
                                        "weex.zip",
                                        dstFile.getAbsolutePath() + "/");
                                bundleUpdateTime = SystemClock
                                        .elapsedRealtime();
                                bundleLastModified = dstFile
                                        .lastModified();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        url = url.replace("local://", "file:///" + dst + "/");

                    }

                    return url;
                }

            });

            // Weex navigation styling comes from the same title height and title colour resources
            // as the native screens, so both look alike.
            JINWeexSDKEngine.setTitleHeight(getResources().getDimensionPixelSize(R.dimen.title_height));
            JINWeexSDKEngine.setLightNavigationBarStyle(AppConfig.isLightNavigationBarStyle(this));
            JINWeexSDKEngine.setStatuesBarColor(getResources().getColor(R.color.title_bg_color));
            JINWeexSDKEngine.setNavigatorBackgroundColor(getResources().getColor(R.color.title_bg_color));
            JINWeexSDKEngine.setNavigatorForegroundColor(getResources().getColor(R.color.title_text_color));

            // The action strings must match the ones broadcast by the lifecycle callbacks above.
            // This receiver turns them into Weex engine foreground and background calls.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvinor.im.enterBackground");
            intentFilter.addAction("com.dalvinor.im.enterForeground");
            registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.dalvinor.im.enterForeground")) {
                        JINWeexSDKEngine.enterForeground(IMClientApplication.this);
                    }
                    if (intent.getAction().equals("com.dalvinor.im.enterBackground")) {
                        JINWeexSDKEngine.enterBackground(IMClientApplication.this);
                    }
                }
            }, intentFilter);

            // 小组缓存
            {
                // The team cache limit scales with the heap limit in whole megabytes. For example,
                // a 256 MB heap gives 800 teams, 300 MB gives 1200, and anything above 384 MB
                // gives 1600. The LRU cache is built after cacheSize is set because its
                // constructor takes that size.
                TeamCache tc = TeamCache.getInstance();
                tc.context = getApplicationContext();
                long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024; // 单位MB
                if (maxMemory <= 16) {
                    tc.cacheSize = 50;
                } else if (maxMemory <= 32) {
                    tc.cacheSize = 100;
                } else if (maxMemory <= 64) {
                    tc.cacheSize = 200;
                } else if (maxMemory <= 128) {
                    tc.cacheSize = 400;
                } else if (maxMemory <= 192) {
                    tc.cacheSize = 600;
                } else if (maxMemory <= 256) {
                    tc.cacheSize = 800;
                } else if (maxMemory <= 384) {
                    tc.cacheSize = 1200;
                } else {
                    tc.cacheSize = 1600;
                }

                tc.cache = tc.new TeamLruCache(tc.cacheSize);
            }
            // 用户缓存
            {
                // The user cache uses the same heap bands with larger limits. For example, 64 MB
                // gives 400 users, 192 MB gives 1600, and above 384 MB gives 12800. Both the id
                // cache and the key cache get the same size.
                UserCache uc = UserCache.getInstance();
                uc.context = getApplicationContext();
                long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024; // 单位MB
                if (maxMemory <= 16) {
                    uc.cacheSize = 100;
                } else if (maxMemory <= 32) {
                    uc.cacheSize = 200;
                } else if (maxMemory <= 64) {
                    uc.cacheSize = 400;
                } else if (maxMemory <= 128) {
                    uc.cacheSize = 800;
                } else if (maxMemory <= 192) {
                    uc.cacheSize = 1600;
                } else if (maxMemory <= 256) {
                    uc.cacheSize = 3200;
                } else if (maxMemory <= 384) {
                    uc.cacheSize = 6400;
                } else {
                    uc.cacheSize = 12800;
                }

                uc.idCache = uc.new UserIdCache(uc.cacheSize);
                uc.keyCache = uc.new UserKeyCache(uc.cacheSize);
            }

            // 消息数据库
            MessageDao messageDao = MessageDao.getInstance();
            // Each singleton below gets the application context, never an Activity, so none of
            // them keeps a screen alive after it closes.
            messageDao.context = getApplicationContext();
            ContactManager.getInstance().context = getApplicationContext();
            ApiHelper.getInstance().context = getApplicationContext();
            // Adds socket timeouts to the loopj client's retryable exceptions, so requests that
            // time out are retried instead of failing at once.
            AsyncHttpClient
                    .allowRetryExceptionClass(SocketTimeoutException.class);
            {
                AppStorage appStorage = getBundleManager();
                Context applicationContext = getApplicationContext();
                // Unlike the other singletons, AppStorage keeps any context it already has and is
                // filled in only when empty.
                if (appStorage.context == null) {
                    appStorage.context = applicationContext;
                }
            }
            ImageDownloader.getInstance().context = getApplicationContext();
            Downloader.getInstance().context = getApplicationContext();
            MessageManager.getInstance().context = getApplicationContext();
            RecentMessageManager.getInstance().context = getApplicationContext();
            AppManager.getInstance().context = getApplicationContext();
            FaceManager.getInstance().context = getApplicationContext();
            VoicePlayer.getInstance().context = getApplicationContext();
            {
                UserCardCache ufc = UserCardCache.getInstance();
                ufc.context = getApplicationContext();
                // User cards and team cards each persist in their own private SharedPreferences
                // file.
                ufc.prefs = ufc.context.getSharedPreferences(
                        "userCardInfo", Context.MODE_PRIVATE);
            }
            {
                TeamManager tfc = TeamManager.getInstance();
                tfc.context = getApplicationContext();
                tfc.preferences = tfc.context.getSharedPreferences(
                        "teamCardInfo", Context.MODE_PRIVATE);
            }
            OnlineUserCache.getInstance().context = getApplicationContext();
            LoginSession.getInstance().context = getApplicationContext();
            {
                UpdateManager um = UpdateManager.getInstance();
                um.context = getApplicationContext();
                // The update check URL comes from the update_url string resource, which is read
                // once at startup.
                um.updateUrl = um.context.getString(R.string.update_url);
            }
            {
                CallManager acm = CallManager.getInstance();
                acm.context = getApplicationContext();
                // getApplicationContext returns this application, so the cast gives CallManager a
                // typed reference to it.
                acm.application = (IMClientApplication) acm.context
                        .getApplicationContext();
            }

            {
                MottoManager mm = MottoManager.getInstance();
                Context ctx = getApplicationContext();
                // Runs only when MottoManager has no context, so it is set up once. currentIndex
                // resumes from lastShowIndex (default 0), and lastShowTime starts at the epoch, so
                // the first time check treats the last showing as long past.
                if (mm.context == null) {
                    mm.context = ctx;
                    mm.preferences = ctx.getSharedPreferences("maximStrings", Context.MODE_PRIVATE);
                    mm.currentIndex = mm.preferences.getInt("lastShowIndex", 0);
                    mm.lastShowTime = new Date(0);
                    try {
                        // The motto list is read by Java deserialization from the scoped
                        // maxims.bin file. On first run, or when the read fails, the exception is
                        // printed and mottos is left as it was.
                        FileInputStream fileInput = mm.context.openFileInput(mm.getScopedFileName("maxims.bin"));
                        try {
                            ObjectInputStream objectInput = new ObjectInputStream(fileInput);
                            mm.mottos = (List) objectInput.readObject();
                        } finally {
                            fileInput.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            {
                AppSettings as = AppSettings.getInstance();
                as.context = getApplicationContext();
            }

            // The services start only after every singleton above has its context, so their
            // startup code can use those managers.
            Intent coreServiceIntent = new Intent(this, CoreService.class);
            startService(coreServiceIntent);
            Logger2.ignoreTrace();

            Intent pushServiceIntent = new Intent(this, CorePushService.class);
            startService(pushServiceIntent);
            Logger2.ignoreTrace();
        }
        if (isMainProcess()) {
            new StringBuilder("Build.MANUFACTURER = ").append(Build.MANUFACTURER)
                    .append("  Build.MODEL = ").append(Build.MODEL)
                    .append("  Build.BRAND = ").append(Build.BRAND)
                    .append("  Build.FINGERPRINT = ").append(Build.FINGERPRINT)
                    .append("  Build.ID = ").append(Build.ID);
            Logger2.ignoreTrace();
            // On Huawei devices the app requests a push token, turns off location-based messages,
            // and then disables the MiPush service and receivers so only one push stack runs.
            if (DeviceUtils.isHuawei(this)) {
                PushManager.requestToken(this);
                PushManager.enableFeature(this, PushManager.PushFeature.LOCATION_BASED_MESSAGE, false);
                Logger2.ignoreTrace();

                // 使用华为推送时禁用小米推送组件
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ComponentName coreService = new ComponentName(IMClientApplication.this, XMPushService.class);
                            ComponentName pushMessageHandler = new ComponentName(IMClientApplication.this, PushMessageHandler.class);
                            ComponentName messageHandleService = new ComponentName(IMClientApplication.this, MessageHandleService.class);
                            ComponentName miPushMessageReceiver = new ComponentName(IMClientApplication.this, MiPushMessageReceiver.class);
                            ComponentName networkStatusReceiver = new ComponentName(IMClientApplication.this, NetworkStatusReceiver.class);
                            ComponentName pingReceiver = new ComponentName(IMClientApplication.this, PingReceiver.class);

                            PackageManager pm = getPackageManager();
                            pm.setComponentEnabledSetting(miPushMessageReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(networkStatusReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(pingReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(coreService, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(pushMessageHandler, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(messageHandleService, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // MiPush registers only when MI_PUSH_APP_ID meta-data is non-empty. When it is
                // empty, neither push stack is registered and the Huawei components stay enabled.
                if (DeviceUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_ID").length() > 0) {
                    MiPushClient.registerPush(this,
                            DeviceUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_ID"),
                            DeviceUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_KEY"));
                    new StringBuilder("使用小米推送 MiPush ")
                            .append(DeviceUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_ID"))
                            .append(" ")
                            .append(DeviceUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_KEY"));
                    Logger2.ignoreTrace();
                    // The MiPush SDK logger is replaced with one that discards tags, messages and
                    // throwables.
                    Logger.setLogger(this, new LoggerInterface() {
                        @Override
                        public void setTag(String tag) {
                            // ignore
                        }

                        @Override
                        public void log(String content, Throwable t) {
                            // ignore
                        }

                        @Override
                        public void log(String content) {
                            // ignore
                        }
                    });

                    // 使用小米推送时禁用华为推送组件
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ComponentName pushService = new ComponentName(IMClientApplication.this, PushService.class);
                                ComponentName pushBootReceiver = new ComponentName(IMClientApplication.this, PushBootReceiver.class);
                                ComponentName pushEventReceiver = new ComponentName(IMClientApplication.this, PushEventReceiver.class);
                                ComponentName pushReceiver = new ComponentName(IMClientApplication.this, HuaWeiPushReceiver.class);

                                PackageManager pm = getPackageManager();
                                pm.setComponentEnabledSetting(pushService, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                pm.setComponentEnabledSetting(pushBootReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                pm.setComponentEnabledSetting(pushEventReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                pm.setComponentEnabledSetting(pushReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }
            }
        }

    }

}
