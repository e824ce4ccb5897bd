package com.beltatra.WXHandle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.PopupWebViewActivity;
import com.beltatra.activity.TransparentActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.MessageData;
import com.beltatra.model.Team;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.AuthorizeManager;
import com.beltatra.net.MessageManager;
import com.beltatra.util.ImageUtils;
import com.beltatra.util.UrlUtils;
import com.beltatra.utils.ActivityStack;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.ShareDialog;
import com.beltatra.view.ShareDialog2;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.container.activity.WeexFragment;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXViewUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

import kxh.vstyle.cn.R;

/**
 * Singleton that holds the pending JS callbacks and receivers for flows whose answer arrives
 * later, by broadcast or SDK response. Each flow keeps one pending callback, and a newer request
 * replaces the older one.
 */
public final class WeexDefaultDelegateImpl {

    /**
     * State value sent with WeChat auth requests. It is public so the response side can compare
     * against it.
     */
    public static final String WEIXIN_AUTH_REQUEST = "auth_request";

    private static WeexDefaultDelegateImpl instance = new WeexDefaultDelegateImpl();
    public static WeexDefaultDelegateImpl getInstance() {
        return instance;
    }

    public JSCallback loginCallback;
    public ChangeAvatarBroadcastReceiver avatarReceiver;
    public JSCallback avatarCallback;

    public JSCallback authCallback;

    /**
     * Set when the friend picker is opened for a share. ForwardReceiver ignores broadcasts while
     * this is false.
     */
    boolean pickPending;
    public String shareTitle;
    public String shareDesc;
    public String shareImage;
    public String shareLink;
    ForwardReceiver forwardReceiver;
    private AuthorizeManager.AuthorizeListener emptyListener = new AuthorizeManager.AuthorizeListener() {
        @Override public void onResult(AuthorizeManager.AuthorizeResult result) {}
    };
    
    private static final String TAG = "WeexDefaultDelegate";
    public LoadingDialog waitingDialog;
    /**
     * Number of open waiting-dialog requests; see showWaitingDialog.
     */
    public int waitingCount;

    private WeexDefaultDelegateImpl(){}
    
    /**
     * Handles the result of the user picker opened by onSendToFriend. It stays registered until
     * one pick result arrives, then unregisters itself.
     */
    final class ForwardReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, Intent intent) {
            // The flag makes the receiver act only on a pick this class started. It is cleared
            // first so that one result is handled only once.
            if (pickPending) {
                pickPending = false;
                IMClientApplication app = (IMClientApplication) context.getApplicationContext();
                if (intent.getAction().equals(BroadcastActions.userPickResultOk())) {
                    ShareDialog dialog = new ShareDialog(context, shareTitle, shareDesc, shareImage, new ShareDialog.ShareListener() {
                        @Override public void onSubmit(String comment) {
                            // Only the first picked object is used. It is either a user id (Long)
                            // or a Team; any other type sends nothing and opens no chat.
                            Object userOrTeam = UserPickerToolbar.getObjects().get(0);
                            if (userOrTeam instanceof Long) {
                                Contact user = IMClientApplication.getUserManager().loadUser((Long) userOrTeam, true, true);
                                // The link message goes out before the optional comment, so the
                                // chat shows the link first.
                                IMClientApplication.getNotifyManager().sendLink(Message2.SessionType.USER_MESSAGE, user.userId, shareTitle, shareDesc, shareImage, shareLink);
                                // A comment that is blank or only whitespace is not sent; any
                                // other comment is sent trimmed.
                                if (comment != null && comment.trim().length() > 0)
                                    IMClientApplication.getNotifyManager().sendTextMessage(Message2.SessionType.USER_MESSAGE, user.userId, comment.trim(), (MessageData) null);
                                ChatActivity.start(context, user);
                            } else
                                if (userOrTeam instanceof Team) {
                                    IMClientApplication.getNotifyManager().sendLink(Message2.SessionType.TEAM_MESSAGE, ((Team) userOrTeam).getId(), shareTitle, shareDesc, shareImage, shareLink);
                                    if (comment != null && comment.trim().length() > 0)
                                        IMClientApplication.getNotifyManager().sendTextMessage(Message2.SessionType.TEAM_MESSAGE, ((Team) userOrTeam).getId(), comment.trim(), (MessageData) null);
                                    ChatActivity.start(context, (Team) userOrTeam);
                                }
                        }
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                // This runs for both the ok and the fail action. A cancelled pick therefore also
                // removes the receiver, and the next share registers a fresh one.
                app.unregisterReceiver(forwardReceiver);
                forwardReceiver = null;
            }
        }
    }

    /**
     * Answers result 0 with a message when the user is not signed in or no appId was given.
     * Otherwise it answers with the server's data object, extended by result, name and
     * system.server.
     */
    private void tryLogin(IMClientApplication application, JSONObject args, final JSCallback callback) {
        final JSONObject org = new JSONObject();
        if (!IMClientApplication.getAppManager().signed) {
            org.put("result", 0);
            org.put("message", "need singed");
            callback.invoke(org);
            return;
        }
        // A missing or unreadable appId leaves -1 and is rejected below. Any value of 0 or more is
        // passed on.
        long appId = -1;
        try {
            if (args.containsKey("appId")) {
                appId = args.getLong("appId");
            }
        } catch (Exception e) {}
        if (appId<0l) {
            org.put("result", 0);
            org.put("message", "need app id");
            callback.invoke(org);
            return;
        }
        IMClientApplication.getAppManager().tryLogin(appId, new TryLoginCallback(this, application, callback, org));
    }
    /**
     * Clears unread APP_MESSAGE entries for id 1, then tells the notify listener, if one is set,
     * to refresh.
     */
    private static void clearNotifications(final JSCallback callback) {
        JSONObject ret = new JSONObject();
        IMClientApplication.getNotifyManager().clearUnread(Message2.SessionType.APP_MESSAGE, 1L);
        MessageManager notifyManager = IMClientApplication.getNotifyManager();
        if (notifyManager.listener != null) {
            notifyManager.listener.onRefresh();
        }
        ret.put("result", 1);
        callback.invoke(ret);
    }
    /**
     * Special schemes open native screens. Any other URL opens as a web app, with the callback
     * registered under that URL.
     */
    private static void openUrl(JSONObject args, JSCallback callback, WXSDKInstance instance) {
        JSONObject ret = new JSONObject();
        // 处理链接
        if (!args.containsKey("url")) {
            ret.put("result", 0);
            ret.put("message", "need url");
            callback.invoke(ret);
            return;
        }
        String url = args.getString("url");
        /*
        获取好友列表：contacts：//
        获取消息列表：messages://
        扫描二维码：scan://
        我的应用：myresumption://
        黑名单列表：blacklist://
        修改密码：changepass://
        */
        if(url.startsWith("contacts://")) {
            AddressBookContainerActivity.startWithType(instance.getContext(), AddressBookContainerActivity.ContainerType.CONTACTS);
        } else if(url.startsWith("messages://")) {
            AddressBookContainerActivity.startWithType(instance.getContext(), AddressBookContainerActivity.ContainerType.MESSAGES);
        } else if(url.startsWith("scan://")) {

            Intent intent = new Intent();
            intent.setClass(instance.getContext(), ScanQrActivityCapture.class);
            // With CLEAR_TOP, a scanner already in the task is brought forward and the activities
            // above it are closed, instead of a second scanner being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            instance.getContext().startActivity(intent);

        } else if(url.startsWith("myresumption://")) {
            String main_url = IMClientApplication.getAppManager().getResumptionUrl();
            String my_url;

            // Appends the parameter with the right separator: "index?id=3" becomes
            // "index?id=3&type=my", and "index" becomes "index?type=my".
            if(main_url.contains("?")) {
                my_url = main_url + "&type=my";
            } else {
                my_url = main_url + "?type=my";
            }
            // The callback is registered under the exact string passed to openApp just below, so
            // both calls must use the same URL.
            WebViewBaseFragment.setUrlCallback(callback, my_url);
            AppLauncher.openApp(instance.getContext(), null, my_url, null, null, true);
        } else if(url.startsWith("blacklist://")) {
            AddressBookContainerActivity.startWithType(instance.getContext(), AddressBookContainerActivity.ContainerType.BLACKLIST);
        }else if(url.startsWith("changepass://")){
            ChangeInformationActivity.launch(instance.getContext(), ChangeInformationActivity.InputType.PASSWORD_INPUT,
                    instance.getContext().getString(R.string.change_password), "", "", 25, -1);
        } else {
            // Registration and launch use the same URL string here too.
            WebViewBaseFragment.setUrlCallback(callback, url);
            AppLauncher.openApp(instance.getContext(), null, args.getString("url"), null, null, true);
        }
        ret.put("result", 1);
    }
    /**
     * Opens the URL in a popup sized from Weex units. Answers "exists" when
     * PopupWebViewActivity.show returns false.
     */
    private static void popupUrl(JSONObject args, final JSCallback callback, WXSDKInstance instance) {
        JSONObject ret = new JSONObject();
        // 处理链接
        if (!args.containsKey("url")) {
            ret.put("result", 0);
            ret.put("message", "need url");
            callback.invoke(ret);
            return;
        }
        // Both sizes use the viewport-width scale, as Weex sizes do. Width 375 on a 750 viewport
        // with a 1080 px wide screen gives 540 px. A missing key reads as 0.
        int width = (int) WXViewUtils.getRealSubPxByWidth(args.getFloatValue("width"), WXSDKInstance.getViewPortWidth());
        int height = (int) WXViewUtils.getRealSubPxByWidth(args.getFloatValue("height"), WXSDKInstance.getViewPortWidth());
        WebViewBaseFragment.setUrlCallback(callback, args.getString("url"));
        if (!PopupWebViewActivity.show(instance.getContext(), args.getString("url"), width, height)) {
            ret.put("result", 0);
            ret.put("message", "exists");
            callback.invoke(ret);
            return;
        }
    }
    /**
     * Only requests that carry openId are handled; without it the callback is not invoked.
     */
    private static void showUser(JSONObject args, final JSCallback callback, WXSDKInstance instance) {
        if (args.containsKey("openId")) {
            JSONObject ret = new JSONObject();
            Contact user = IMClientApplication.getUserManager().getUserOrCreate(args.getString("openId"));
            // A null user is answered with result 0 and opens nothing.
            if (user != null) {
                ret.put("result", 1);
                ObjectInfoActivity.startByUser(instance.getContext(), user, true);
            } else {
                ret.put("result", 0);
            }
            callback.invoke(ret);
        }
    }
    /**
     * A cached team that already has members opens at once. Otherwise the team is loaded and its
     * members are fetched behind the waiting dialog, and the screen opens only on success.
     */
    private void showTeamMembers(IMClientApplication application, JSONObject args, final JSCallback callback, final WXSDKInstance instance) {
        final JSONObject ret = new JSONObject();
        // teamId is required: a missing value comes back as null here, and unboxing it throws.
        Team team = IMClientApplication.getTeamManager().getTeam(args.getLong("teamId").longValue(), false);
        if (team != null && team.getMemberList().size() > 0) {
            // Members are refreshed in the background with no callback, because the cached list is
            // already enough to open the screen.
            IMClientApplication.getTeamManager().fetchMembers(team, true, null);
            ret.put("result", 1);
            AddressBookContainerActivity.startWithTeamAndGroup(instance.getContext(), team.getId(), team.getUserGroup().getId());
        } else {
            if (team == null) {
                team = IMClientApplication.getTeamManager().getTeam(args.getLong("teamId").longValue(), true);
            }
            showWaitingDialog(instance.getContext());
            final Team loadedTeam = team;
            IMClientApplication.getTeamManager().fetchMembers(loadedTeam, true, new FetchTeamMemberCallback(this, application, loadedTeam, ret, instance, callback));
        }
    }
    /**
     * openId takes precedence over teamId. appId is checked separately afterwards, so it can open
     * an app chat in addition to a chat opened above. Any lookup that finds nothing answers result
     * 0 and stops.
     */
    public static void openChat(JSONObject args, JSCallback callback, WXSDKInstance instance) {
        JSONObject ret = new JSONObject();
        if (args.containsKey("openId")) {
            Contact user = IMClientApplication.getUserManager().getUserOrCreate(args.getString("openId"));
            if (user == null) {
                ret.put("result", 0);
                callback.invoke(ret);
                return;
            }
            ChatActivity.start(instance.getContext(), user);
        } else
            if (args.containsKey("teamId")) {
                Team team = IMClientApplication.getTeamManager().getTeam(args.getLong("teamId").longValue(), false);
                if (team == null) {
                    ret.put("result", 0);
                    callback.invoke(ret);
                    return;
                }
                ChatActivity.start(instance.getContext(), team);
            }
        if (args.containsKey("appId")) {
            AppInfo appInfo = IMClientApplication.getAppsManager().getAppById(args.getLong("appId").longValue());
            if (appInfo == null) {
                ret.put("result", 0);
                callback.invoke(ret);
                return;
            }
            ChatActivity.start(instance.getContext(), appInfo);
        }
        ret.put("result", 1);
        callback.invoke(ret);
    }
    private static void isWeixinInstalled(IMClientApplication application, final JSCallback callback) {
        JSONObject ret = new JSONObject();
        ret.put("result", 1);
        ret.put("install", application.getWeixinApi().isWXAppInstalled());
        callback.invoke(ret);
    }
    /**
     * Returns "" when the package lookup fails, so callers always get a non-null string.
     */
    public static String getAppPackage(Context context) {
        String ret = "";
        try {
            ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Answers the pending WeChat auth once and then clears it. result is 1 only for a non-empty
     * code, and the app package is returned with it.
     */
    private void onAuthResult(String code, Context context) {
        if (authCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("result", TextUtils.isEmpty(code) ? 0 : 1);
            ret.put("code", code);
            ret.put("bundle", getAppPackage(context));
            authCallback.invoke(ret);
            authCallback = null;
        }
    }
    /**
     * Only one auth can be pending at a time; a second call replaces the stored callback.
     */
    private void startWeixinAuth(IMClientApplication application, final JSCallback callback) {
        authCallback = callback;
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state tag is echoed back by WeChat, which lets the response side recognise this as
        // an auth request.
        req.state = WEIXIN_AUTH_REQUEST;
        application.getWeixinApi().sendReq(req);
    }
    private static void getAppBundle(IMClientApplication application, final JSCallback callback) {
        JSONObject ret = new JSONObject();
        ret.put("result", 1);
        ret.put("bundle", getAppPackage(application));
        callback.invoke(ret);
    }
    /**
     * Answers first, while the page's activity still exists. It then finishes that activity and
     * stops the core service if one is running.
     */
    private static void logout(IMClientApplication application, final JSCallback callback, WXSDKInstance instance) {
        JSONObject ret = new JSONObject();
        ret.put("result", 1);
        callback.invoke(ret);
        // Only activity contexts are finished. A WeexActivity is first removed from ActivityStack.
        // For a plain activity, overridePendingTransition must follow finish to take effect.
        if (instance.getContext() instanceof Activity) {
            if (instance.getContext() instanceof WeexActivity) {
                ActivityStack.getInstance(instance.getContext().getApplicationContext()).removeActivity((WeexActivity)instance.getContext());
                ((WeexActivity)instance.getContext()).finish(R.anim.fade, R.anim.hold);
            } else{
                ((Activity) instance.getContext()).finish();
                ((Activity) instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        }
        if (application.coreService != null) {
            application.coreService.signOut();
        }
    }
    /**
     * The share fields live on the singleton because ForwardReceiver reads them later, after the
     * picker returns. A new share opened before then overwrites them.
     */
    private void openShare(final IMClientApplication application, JSONObject args, final JSCallback callback, final WXSDKInstance instance) {
        final JSONObject ret = new JSONObject();
        // Missing title, desc and image become "", which the senders below treat as absent. link
        // has no default and may be null.
        shareTitle = args.containsKey("title") ? args.getString("title") : "";
        shareDesc = args.containsKey("desc") ? args.getString("desc") : "";
        shareImage = args.containsKey("image") ? args.getString("image") : "";
        shareLink = args.getString("link");
        // The link's domain is kept for the favicon fallback used when no share image downloads.
        final String domain = UrlUtils.getDomain(shareLink);
        ShareDialog2 dialog = new ShareDialog2(instance.getContext(), args.getString("link"));
        dialog.listener = new ShareSheetListener(this, ret, callback, instance, application, domain);
        // Shown as a bottom sheet that closes on an outside touch.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }
    /**
     * count is the session manager's unread total. newContacts is true only if the app info with
     * id 197 exists and has non-empty badge text.
     */
    public static void getUnreadMessages(final JSCallback callback) {
        JSONObject ret = new JSONObject();
        int total = IMClientApplication.getRecentMessageManager().getUnreadCount(false);
        ret.put("result", 1);
        ret.put("count", total);
        AppInfo appInfo = IMClientApplication.getAppsManager().getAppById(197L);
        if (appInfo != null) {
            ret.put("newContacts", !TextUtils.isEmpty(IMClientApplication.getAppsManager().getBadgeText(appInfo)));
        } else {
            ret.put("newContacts", false);
        }
        callback.invoke(ret);
    }
    /**
     * Only a MainActivity hosts tabs; any other context answers result 0.
     */
    public static void setTabBarBadge(JSONObject args, final JSCallback callback, WXSDKInstance instance) {
        JSONObject ret = new JSONObject();
        final int count = args.getIntValue("badge");
        if (instance.getContext() instanceof MainActivity) {
            ret.put("result", 1);
            MainActivity activity = (MainActivity) instance.getContext();
            String instanceId = instance.getInstanceId();
            // find the tab whose Weex fragment renders this instance
            int index = -1;
            for (int i = 0; i < activity.fragments.size(); i++) {
                Fragment fragment = activity.fragments.get(i);
                if (fragment instanceof WeexFragment && instanceId.equals(((WeexFragment) fragment).getInstanceId())) {
                    index = i;
                    break;
                }
            }
            // An instance not found among the tabs changes nothing, but the call still answers
            // result 1.
            if (index >= 0) {
                // A negative badge shows a "." marker and 0 clears the badge; a missing key also
                // reads as 0. A positive value shows the number, so 5 shows "5".
                if (count < 0) {
                    activity.tabs.setBadgeValue(index, ".");
                } else
                    if (count == 0) {
                        activity.tabs.setBadgeValue(index, "");
                    } else {
                        activity.tabs.setBadgeValue(index, String.valueOf(count));
                    }
            }
        } else {
            ret.put("result", 0);
        }
        callback.invoke(ret);
    }
    /**
     * The receiver is registered once and unregisters itself after the first result. A second call
     * made before then only replaces the callback.
     */
    private void changeAvatar(final IMClientApplication application, final JSCallback callback, final WXSDKInstance instance) {
        this.avatarCallback = callback;
        if (avatarReceiver == null) {
            avatarReceiver = new ChangeAvatarBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BroadcastActions.changeHeadImageOk());
            filter.addAction(BroadcastActions.changeHeadImageFail());
            application.registerReceiver(avatarReceiver, filter);
        }
        TransparentActivity.startChangeHeadImage(instance.getContext());
    }
    /**
     * Deletes the image directory and the app cache on a background thread, then answers on the
     * main thread.
     */
    private void clearCache(final JSCallback callback) {
        new CleanCacheTask(this, callback).execute();
    }
    /**
     * Adds up the sizes of the image directory and the cache directory off the main thread.
     */
    private void getCacheSize(final JSCallback callback) {
        new StatCacheTask(this, callback).execute();
    }
    /**
     * The login receiver stays registered across logins; only the callback is replaced each time.
     */
    private void login(final IMClientApplication application, JSONObject args, final JSCallback callback) {
        this.loginCallback = callback;
        if (loginReceiver == null) {
            loginReceiver = new LoginBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BroadcastActions.loginResult());
            application.registerReceiver(loginReceiver, filter, BroadcastActions.LOGIN_RESULT_PERMISSION, null);
        }
        IMClientApplication.getLoginManager().login(application, args.getString("id"), args.getString("pass"), true);
    }
    public LoginBroadcastReceiver loginReceiver;
    /**
     * result is 1 only for VALID_SUCCESS together with state code 200. A missing code reads as 0
     * and counts as failure.
     */
    public final class LoginBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (loginCallback != null) {
                // valueOf throws if the result extra is missing or is not an AuthorizeResult name.
                AuthorizeManager.AuthorizeResult result = AuthorizeManager.AuthorizeResult.valueOf(intent.getStringExtra(BroadcastActions.result()));
                int stateCode = intent.getIntExtra(BroadcastActions.stateCode(), 0);
                JSONObject loginResult = new JSONObject();
                loginResult.put("result", (result == AuthorizeManager.AuthorizeResult.VALID_SUCCESS && stateCode == 200 ? 1 : 0));
                loginResult.put("type", 0);
                loginCallback.invoke(loginResult);
                // Cleared so that one broadcast answers one login.
                loginCallback = null;
            }
        }
    }
    /**
     * The url key is passed to MainActivity as LINK_URL. The context must be an Activity for the
     * transition.
     */
    private static void openMainUI(IMClientApplication application, JSONObject args, final WXSDKInstance instance) {
        Intent intent = new Intent(application, MainActivity.class);
        if (args.containsKey("url"))
            intent.putExtra("LINK_URL", args.getString("url"));
        instance.getContext().startActivity(intent);
        ((Activity) instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
    }
    /**
     * Dispatches a page action by name. The branches are separate ifs, not else-ifs, and some
     * return early. An unknown action does nothing and never answers.
     */
    public void dispatchAction(final IMClientApplication application, final String action, JSONObject args, final JSCallback callback, final WXSDKInstance instance) {
        if (action.equals("clearCache")) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    AppStorage storage = AppStorage.getInstance();
                    FileUtils.deletePath(storage.getImageDir(), false);
                    FileUtils.deletePath(storage.context.getCacheDir().getPath(), false);
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    JSONObject ret = new JSONObject();
                    ret.put("result", 1);
                    callback.invoke(ret);
                }
            }.execute();
        }
        if (action.equals("getCacheSize")) {
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void[] params) {
                    AppStorage storage = AppStorage.getInstance();
                    long size = 0;
                    size += FileUtils.getFolderSize(new File(storage.getImageDir()));
                    size += FileUtils.getFolderSize(new File(storage.context.getCacheDir().getPath()));
                    return new Long(size);
                }
                @Override
                protected void onPostExecute(Long result) {
                    JSONObject ret = new JSONObject();
                    ret.put("result", 1);
                    ret.put("size", result);
                    callback.invoke(ret);
                }
            }.execute();
        }
        // The login receiver stays registered across logins; only the callback is replaced.
        if (action.equals("login")) {
            this.loginCallback = callback;
            if (loginReceiver == null) {
                loginReceiver = new LoginBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BroadcastActions.loginResult());
                application.registerReceiver(loginReceiver, filter, BroadcastActions.LOGIN_RESULT_PERMISSION, null);
            }
            IMClientApplication.getLoginManager().login(application, args.getString("id"), args.getString("pass"), true);
        }
        if (action.equals("openMainUI")) {
            Intent intent = new Intent(application, MainActivity.class);
            if (args.containsKey("url"))
                intent.putExtra("LINK_URL", args.getString("url"));
            instance.getContext().startActivity(intent);
            ((Activity) instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
        }
        // Answers before finishing the activity and stopping the core service.
        if (action.equals("quitLogin")) {
            JSONObject ret = new JSONObject();
            ret.put("result", 1);
            callback.invoke(ret);
            if (instance.getContext() instanceof Activity) {
                if (instance.getContext() instanceof WeexActivity) {
                    ActivityStack.getInstance(instance.getContext().getApplicationContext()).removeActivity((WeexActivity)instance.getContext());
                    ((WeexActivity)instance.getContext()).finish(R.anim.fade, R.anim.hold);
                } else{
                    ((Activity) instance.getContext()).finish();
                    ((Activity) instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
                }
            }
            if (application.coreService != null) {
                application.coreService.signOut();
            }
        }
        if (action.equals("tryLogin")) {
            final JSONObject org = new JSONObject();
            if (!IMClientApplication.getAppManager().signed) {
                org.put("result", 0);
                org.put("message", "need singed");
                callback.invoke(org);
                return;
            }
            // A missing or unreadable appId stays -1 and is rejected.
            long appId = -1;
            try {
                if (args.containsKey("appId")) {
                    appId = args.getLong("appId");
                }
            } catch (Exception err) {}
            if (appId<0l) {
                org.put("result", 0);
                org.put("message", "need app id");
                callback.invoke(org);
                return;
            }
            IMClientApplication.getAppManager().tryLogin(appId, new ApiHelper.ResultCallback() {
                @Override
                public boolean onResult(boolean success, int code, JSONObject data) {
                    if (success) {
                        try{
                            data.put("result", 1);
                            data.put("name", IMClientApplication.getAppManager().getCurrentUser().getRealName());
                            JSONObject system = new JSONObject();
                            system.put("server", IMClientApplication.getApiHelper().serverUrl);
                            data.put("system", system);
                        }catch (JSONException err) {
                            err.printStackTrace();
                        }
                        callback.invoke(data);
                        new StringBuilder("tryLogin ").append(data);
                        Logger2.d();
                    } else {
                        org.put("result", 0);
                        org.put("message", "fail");
                        callback.invoke(org);
                        new StringBuilder("tryLogin ").append(org);
                        Logger2.d();
                    }
                    return false;
                }
            });
        }
        if (action.equals("openUrl")) {
            JSONObject ret = new JSONObject();
            // 处理链接
            if (!args.containsKey("url")) {
                ret.put("result", 0);
                ret.put("message", "need url");
                callback.invoke(ret);
                return;
            }
            String url = args.getString("url");
            /*
            获取好友列表：contacts：//
            获取消息列表：messages://
            扫描二维码：scan://
            我的应用：myresumption://
            黑名单列表：blacklist://
            修改密码：changepass://
            */
            if(url.startsWith("contacts://")) {
                AddressBookContainerActivity.startWithType(instance.getContext(), AddressBookContainerActivity.ContainerType.CONTACTS);
            } else if(url.startsWith("messages://")) {
                AddressBookContainerActivity.startWithType(instance.getContext(), AddressBookContainerActivity.ContainerType.MESSAGES);
            } else if(url.startsWith("scan://")) {

                Intent intent = new Intent();
                intent.setClass(instance.getContext(), ScanQrActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                instance.getContext().startActivity(intent);

            } else if(url.startsWith("myresumption://")) {
                String main_url = IMClientApplication.getAppManager().getResumptionUrl();
                String my_url;

                // "index?id=3" becomes "index?id=3&type=my", and "index" becomes "index?type=my".
                if(main_url.contains("?")) {
                    my_url = main_url + "&type=my";
                } else {
                    my_url = main_url + "?type=my";
                }
                // The callback is registered under the same URL that openApp receives.
                WebViewBaseFragment.setUrlCallback(callback, my_url);
                AppLauncher.openApp(instance.getContext(), null, my_url, null, null, true);
                return;
            } else if(url.startsWith("blacklist://")) {
                AddressBookContainerActivity.startWithType(instance.getContext(), AddressBookContainerActivity.ContainerType.BLACKLIST);
            }else if(url.startsWith("changepass://")){
                ChangeInformationActivity.launch(instance.getContext(), ChangeInformationActivity.InputType.PASSWORD_INPUT,
                        instance.getContext().getString(R.string.change_password), "", "", 25, -1);
            } else {
                WebViewBaseFragment.setUrlCallback(callback, url);
                AppLauncher.openApp(instance.getContext(), null, args.getString("url"), null, null, true);
                return;
            }
            ret.put("result", 1);
            callback.invoke(ret);
        }
        if (action.equals("popupUrl")) {
            JSONObject ret = new JSONObject();
            // 处理链接
            if (!args.containsKey("url")) {
                ret.put("result", 0);
                ret.put("message", "need url");
                callback.invoke(ret);
                return;
            }
            // Weex units are scaled by viewport width for both sizes; a missing key gives 0.
            int width = (int) WXViewUtils.getRealSubPxByWidth(args.getFloatValue("width"), WXSDKInstance.getViewPortWidth());
            int height = (int) WXViewUtils.getRealSubPxByWidth(args.getFloatValue("height"), WXSDKInstance.getViewPortWidth());
            WebViewBaseFragment.setUrlCallback(callback, args.getString("url"));
            if (!PopupWebViewActivity.show(instance.getContext(), args.getString("url"), width, height)) {
                ret.put("result", 0);
                ret.put("message", "exists");
                callback.invoke(ret);
                return;
            }
        }
        if (action.equals("clearNotify")) {
            JSONObject ret = new JSONObject();
            IMClientApplication.getNotifyManager().clearUnread(Message2.SessionType.APP_MESSAGE, 1L);
            MessageManager notifyManager = IMClientApplication.getNotifyManager();
            if (notifyManager.listener != null) {
                notifyManager.listener.onRefresh();
            }
            ret.put("result", 1);
            callback.invoke(ret);
        }
        if (action.equals("showUser") && args.containsKey("openId")) {
            JSONObject ret = new JSONObject();
            Contact user = IMClientApplication.getUserManager().getUserOrCreate(args.getString("openId"));
            if (user != null) {
                ret.put("result", 1);
                ObjectInfoActivity.startByUser(instance.getContext(), user, true);
            } else {
                ret.put("result", 0);
            }
            callback.invoke(ret);
        }
        // teamId is required, and a cached team with members opens at once.
        if (action.equals("showTeamMembers")) {
            final JSONObject ret = new JSONObject();
            Team team = IMClientApplication.getTeamManager().getTeam(args.getLong("teamId"), false);
            if (team != null && team.getMemberList().size() > 0) {
                IMClientApplication.getTeamManager().fetchMembers(team, true, null);
                ret.put("result", 1);
                AddressBookContainerActivity.startWithTeamAndGroup(instance.getContext(), team.getId(), team.getUserGroup().getId());
            } else {
                if (team == null) {
                    team = IMClientApplication.getTeamManager().getTeam(args.getLong("teamId"), true);
                }
                showWaitingDialog(instance.getContext());
                final Team loadedTeam = team;
                IMClientApplication.getTeamManager().fetchMembers(loadedTeam, true, new ApiHelper.ResultCallback() {
                    @Override public boolean onResult(boolean success, int stateCode, JSONObject data) {
                        // Dismissed first to keep the dialog count balanced.
                        dismissWaitingDialog();
                        if (success) {
                            IMClientApplication.getTeamManager().saveTeam(loadedTeam);
                            ret.put("result", 1);
                            AddressBookContainerActivity.startWithTeamAndGroup(instance.getContext(), loadedTeam.getId(), loadedTeam.getUserGroup().getId());
                        } else {
                            ret.put("result", 0);
                            Toast.makeText(instance.getContext(), instance.getContext().getString(R.string.get_team_fail), Toast.LENGTH_SHORT).show();
                        }
                        callback.invoke(ret);
                        return true;
                    }
                });
            }
        }
        if (action.equals("openChat")) {
            openChat(args, callback, instance);
        }
        if (action.equals("isWeixinInstalled")) {
            JSONObject ret = new JSONObject();
            ret.put("result", 1);
            ret.put("install", application.getWeixinApi().isWXAppInstalled());
            callback.invoke(ret);
        }
        // Only one auth can be pending; a second request replaces the stored callback.
        if (action.equals("weixinOAuth")) {
            authCallback = callback;
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = WEIXIN_AUTH_REQUEST;
            application.getWeixinApi().sendReq(req);
        }
        if (action.equals("getAppBundle")) {
            JSONObject ret = new JSONObject();
            ret.put("result", 1);
            ret.put("bundle", getAppPackage(application));
            callback.invoke(ret);
        }
        if (action.equals("openShare")) {
            final JSONObject ret = new JSONObject();
            // These fields stay on the singleton for ForwardReceiver, and a later share overwrites
            // them.
            shareTitle = args.containsKey("title") ? args.getString("title") : "";
            shareDesc = args.containsKey("desc") ? args.getString("desc") : "";
            shareImage = args.containsKey("image") ? args.getString("image") : "";
            shareLink = args.getString("link");
            final String domain = UrlUtils.getDomain(shareLink);
            ShareDialog2 dialog = new ShareDialog2(instance.getContext(), args.getString("link"));
            dialog.listener = new ShareDialog2.ShareListener() {
                private String appendTimestamp(String link) {
                    return link == null ? String.valueOf(System.currentTimeMillis()) : link + System.currentTimeMillis();
                }
                private String appendTimestampAlt(String link) {
                    return link == null ? String.valueOf(System.currentTimeMillis()) : link + System.currentTimeMillis();
                }
                @Override public void onSendToEmail() {
                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/html");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                    intent.putExtra(Intent.EXTRA_TEXT, shareDesc);
                    instance.getContext().startActivity(Intent.createChooser(intent, application.getString(R.string.send_email)));
                    ret.put("result", 1);
                    callback.invoke(ret);
                }
                @Override public void onSendToWeixin() {
                    sendWeixinWebpage(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneSession);
                    ret.put("result", 1);
                    callback.invoke(ret);
                }
                private void sendWeixinWebpage(final String shareTitle, final String shareDesc, final String shareImage, final String shareLink, final int scene) {
                    ret.put("result", 1);
                    callback.invoke(ret);
                    new AsyncTask() {
                        Bitmap bmp = null;
                        @Override
                        protected Object doInBackground(Object[] params) {
                            // share image first, then the site's favicon, then the built-in link icon
                            try {
                                // Falls back from the share image to the site favicon, then to the
                                // built-in link icon.
                                if(shareImage.length() > 0) {
                                    bmp = BitmapUtils.downloadBitmap(shareImage, AppStorage.getInstance().getReceiveFile(HashUtils.md5String(shareImage)));
                                }
                                if (bmp == null)  {
                                    bmp = BitmapUtils.downloadBitmap("http://" + domain + "/favicon.ico", AppStorage.getInstance().getReceiveFile(HashUtils.md5String(domain)));
                                }
                                if (bmp == null)  {
                                    bmp = ((BitmapDrawable) instance.getContext().getResources().getDrawable(R.drawable.web_link)).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                                }
                            } catch (Exception err) {}
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Object result) {
                            String link = shareLink, content = shareDesc;
                            final WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = link;
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            // Title and description are capped at 50 characters.
                            msg.title = shareTitle.length() > 50 ? shareTitle.substring(0, 50) : shareTitle;
                            msg.description = content.length() > 50 ? content.substring(0, 50) : content;
                            if (bmp != null) {
                                try {
                                    // The thumbnail is 96x96, and the full-size bitmap is recycled
                                    // after scaling.
                                    Bitmap small = BitmapUtils.scaleBitmap(bmp, 96, 96);
                                    bmp.recycle();
                                    msg.thumbData = ImageUtils.bitmapToBytes(small);
                                } catch (Exception err) {}
                            }
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = "webpage" + System.currentTimeMillis();
                            req.message = msg;
                            req.scene = scene;
                            application.getWeixinApi().sendReq(req);
                        }
                    }.execute();
                }
                @Override public void onSendToFriend() {
                    // The receiver is added only if absent and removes itself after one pick
                    // result.
                    pickPending = true;
                    if (forwardReceiver == null) {
                        forwardReceiver = new ForwardReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BroadcastActions.userPickResultOk());
                        filter.addAction(BroadcastActions.userPickResultFail());
                        application.registerReceiver(forwardReceiver, filter);
                    }
                    UserPickerActivity.start(instance.getContext(), -1, null, false, true, true, false, 1, 1, null);
                    ret.put("result", 1);
                    callback.invoke(ret);
                }
                @Override public void onRefresh() {
                    ret.put("result", 0);
                    callback.invoke(ret);
                }
                @Override public void onSendToMoments() {
                    MomentAddActivity.start((Activity) instance.getContext(), shareTitle, shareImage, shareLink, -1);
                    ret.put("result", 1);
                    callback.invoke(ret);
                }
                @Override public void onSendToWeixinMoments() {
                    sendWeixinWebpage(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneTimeline);
                    ret.put("result", 1);
                    callback.invoke(ret);
                }
                @Override public void onSendToWeixinFav() {
                    sendWeixinWebpage(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneFavorite);
                    ret.put("result", 1);
                }
                @Override public void onSendToQQ() {
                    ret.put("result", 1);
                    callback.invoke(ret);
                    Bundle bundle = new Bundle();
                    bundle.putInt("req_type", 1);
                    bundle.putString("targetUrl", shareLink);
                    bundle.putString("title", shareTitle != null && shareTitle.length() > 0 ? shareTitle : shareLink);
                    // A literal "null" description is treated as absent.
                    if (shareDesc != null && !shareDesc.equalsIgnoreCase("null") && shareDesc.length() > 0) {
                        bundle.putString("summary", shareDesc.length() > 50 ? shareDesc.substring(0, 50) : shareDesc);
                    }
                    if (shareImage != null && shareImage.length() > 0) {
                        bundle.putString("imageUrl", shareImage);
                    }
                    bundle.putString("appName", application.getString(R.string.app_name));
                    try {
                        application.getTencentApi().shareToQQ((Activity) instance.getContext(), bundle, new IUiListener() {
                            @Override
                            public void onError(UiError error) {
                            }

                            @Override
                            public void onComplete(Object object) {
                            }

                            @Override
                            public void onCancel() {
                            }
                    });
                    } catch (Exception err) {}
                }
            };
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
        }
        // newContacts depends on the badge text of the app info with id 197.
        if (action.equals("getUnreadMessages")) {
            JSONObject ret = new JSONObject();
            int total = IMClientApplication.getRecentMessageManager().getUnreadCount(false);
            ret.put("result", 1);
            ret.put("count", total);
            AppInfo appInfo = IMClientApplication.getAppsManager().getAppById(197L);
            if (appInfo != null) {
                ret.put("newContacts", !TextUtils.isEmpty(IMClientApplication.getAppsManager().getBadgeText(appInfo)));
            } else {
                ret.put("newContacts", false);
            }
            callback.invoke(ret);
        }
        if (action.equals("setTabBarBadge")) {
            JSONObject ret = new JSONObject();
            final int count = args.getIntValue("badge");
            if (instance.getContext() instanceof MainActivity) {
                ret.put("result", 1);
                MainActivity activity = (MainActivity) instance.getContext();
                String instanceId = instance.getInstanceId();
                // find the tab whose Weex fragment renders this instance
                int index = -1;
                for (int i = 0; i < activity.fragments.size(); i++) {
                    Fragment fragment = activity.fragments.get(i);
                    if (fragment instanceof WeexFragment && instanceId.equals(((WeexFragment) fragment).getInstanceId())) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    // Negative shows ".", 0 clears, and a positive value shows the number.
                    if (count < 0) {
                        activity.tabs.setBadgeValue(index, ".");
                    } else
                        if (count == 0) {
                            activity.tabs.setBadgeValue(index, "");
                        } else {
                            activity.tabs.setBadgeValue(index, String.valueOf(count));
                        }
                }
            } else {
                ret.put("result", 0);
            }
            callback.invoke(ret);
        }
        // Registers the avatar receiver only if absent; it unregisters itself after one result.
        if (action.equals("changeAvatar")) {
            this.avatarCallback = callback;
            if (avatarReceiver == null) {
                avatarReceiver = new ChangeAvatarBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BroadcastActions.changeHeadImageOk());
                filter.addAction(BroadcastActions.changeHeadImageFail());
                application.registerReceiver(avatarReceiver, filter);
            }
            TransparentActivity.startChangeHeadImage(instance.getContext());
        }
    }
    /**
     * Answers the pending avatar change with 1 on the ok action and 0 on the fail action. It then
     * unregisters itself, so the next change registers it again.
     */
    public final class ChangeAvatarBroadcastReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (avatarCallback != null) {
                JSONObject ret = new JSONObject();
                if (intent.getAction().equals(BroadcastActions.changeHeadImageOk())) {
                    ret.put("result", 1);
                }
                if (intent.getAction().equals(BroadcastActions.changeHeadImageFail())) {
                    ret.put("result", 0);
                }
                avatarCallback.invoke(ret);
                ((IMClientApplication) context.getApplicationContext()).unregisterReceiver(avatarReceiver);
                avatarReceiver = null;
            }
        }
    }

    /**
     * Reference-counted loading dialog. Every showWaitingDialog must be paired with exactly one
     * dismissWaitingDialog. When requests overlap, only the first one shows the dialog.
     */
    private void showWaitingDialog(Context context) {
        if (waitingDialog == null) {
            waitingDialog = LoadingDialog.create(context, context.getString(R.string.please_waiting_process));
            waitingDialog.setOnKeyListener(new WaitingDialogKeyListener(this));
        }
        // A dialog that is no longer showing, for example one closed by the back key, leaves a
        // stale count. The count therefore restarts at zero and the dialog is shown again.
        if (!waitingDialog.isShowing()) {
            waitingCount = 0;
        }
        if (waitingCount == 0)
            waitingDialog.show();
        // With two team loads in flight the count reaches 2. The first result drops it to 1 and
        // keeps the dialog up; the second drops it to 0 and closes it.
        waitingCount++;
    }
    /**
     * Closes the dialog only when the last pending request ends. The reference is then dropped, so
     * the next show builds a new dialog on the caller's context.
     */
    private void dismissWaitingDialog() {
        waitingCount--;
        if (waitingCount == 0) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }
    /**
     * Deletes the image directory and the app cache off the main thread, then answers.
     */
    public static final class CleanCacheTask extends AsyncTask<Void, Void, Void> {
        final WeexDefaultDelegateImpl impl;
        final JSCallback callback;

        public CleanCacheTask(WeexDefaultDelegateImpl impl, JSCallback callback) {
            this.impl = impl;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            AppStorage storage = AppStorage.getInstance();
            FileUtils.deletePath(storage.getImageDir(), false);
            FileUtils.deletePath(storage.context.getCacheDir().getPath(), false);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            JSONObject ret = new JSONObject();
            callback.invoke(ret);
            ret.put("result", 1);
            callback.invoke(ret);
        }
    }

    /**
     * Adds up the sizes of the image directory and the cache directory off the main thread.
     */
    public static final class StatCacheTask extends AsyncTask<Void, Void, Long> {
        final WeexDefaultDelegateImpl impl;
        final JSCallback callback;

        public StatCacheTask(WeexDefaultDelegateImpl impl, JSCallback callback) {
            this.impl = impl;
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(Void[] params) {
            AppStorage storage = AppStorage.getInstance();
            long size = 0;
            size += FileUtils.getFolderSize(new File(storage.getImageDir()));
            size += FileUtils.getFolderSize(new File(storage.context.getCacheDir().getPath()));
            return new Long(size);
        }
        @Override
        protected void onPostExecute(Long result) {
            JSONObject ret = new JSONObject();
            callback.invoke(ret);
            ret.put("result", 1);
            ret.put("size", result);
            callback.invoke(ret);
        }
    }

    /**
     * Answers tryLogin: the server's data object with result, name and system.server added, or
     * result 0 with the message "fail".
     */
    public static final class TryLoginCallback implements ApiHelper.ResultCallback {
        final WeexDefaultDelegateImpl impl;
        final IMClientApplication application;
        final JSCallback callback;
        final JSONObject org;

        public TryLoginCallback(WeexDefaultDelegateImpl impl, IMClientApplication application, JSCallback callback, JSONObject org) {
            this.impl = impl;
            this.application = application;
            this.callback = callback;
            this.org = org;
        }

        @Override
        public boolean onResult(boolean success, int code, JSONObject data) {
            if (success) {
                try {
                    // Fields are added to the server's own reply object rather than to a new
                    // one, so the page receives the server's fields plus these.
                    data.put("result", 1);
                    data.put("name", IMClientApplication.getAppManager().getCurrentUser().getRealName());
                    JSONObject system = new JSONObject();
                    system.put("server", IMClientApplication.getApiHelper().serverUrl);
                    data.put("system", system);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.invoke(data);
                new StringBuilder("tryLogin ").append(data);
                Logger2.d();
            } else {
                org.put("result", 0);
                org.put("message", "fail");
                callback.invoke(org);
                new StringBuilder("tryLogin ").append(org);
                Logger2.d();
            }
            return false;
        }
    }

    /**
     * Opens the team's member list once its members are fetched; answers result 1, or 0 with a
     * toast.
     */
    public static final class FetchTeamMemberCallback implements ApiHelper.ResultCallback {
        final WeexDefaultDelegateImpl impl;
        final IMClientApplication application;
        final Team loadedTeam;
        final JSONObject ret;
        final WXSDKInstance instance;
        final JSCallback callback;

        public FetchTeamMemberCallback(WeexDefaultDelegateImpl impl, IMClientApplication application, Team loadedTeam, JSONObject ret, WXSDKInstance instance, JSCallback callback) {
            this.impl = impl;
            this.application = application;
            this.loadedTeam = loadedTeam;
            this.ret = ret;
            this.instance = instance;
            this.callback = callback;
        }

        @Override public boolean onResult(boolean success, int stateCode, JSONObject data) {
            // Dismissed first, so the dialog count stays balanced on both success and
            // failure.
            impl.dismissWaitingDialog();
            if (success) {
                // The team is saved only after a successful fetch, so a failed fetch
                // stores nothing.
                IMClientApplication.getTeamManager().saveTeam(loadedTeam);
                ret.put("result", 1);
                AddressBookContainerActivity.startWithTeamAndGroup(instance.getContext(), loadedTeam.getId(), loadedTeam.getUserGroup().getId());
            } else {
                ret.put("result", 0);
                Toast.makeText(instance.getContext(), instance.getContext().getString(R.string.get_team_fail), Toast.LENGTH_SHORT).show();
            }
            callback.invoke(ret);
            return true;
        }
    }

    /**
     * The share dialog's targets for a Weex page's share. Title, description, image and link are
     * taken from the delegate when the dialog opens; domain is the link's site, for its favicon.
     */
    public static final class ShareSheetListener implements ShareDialog2.ShareListener {
        final WeexDefaultDelegateImpl impl;
        final JSONObject ret;
        final JSCallback callback;
        final WXSDKInstance instance;
        final IMClientApplication application;
        final String domain;
        final String shareTitle;
        final String shareDesc;
        final String shareImage;
        final String shareLink;

        public ShareSheetListener(WeexDefaultDelegateImpl impl, JSONObject ret, JSCallback callback, WXSDKInstance instance, IMClientApplication application, String domain) {
            this.impl = impl;
            this.ret = ret;
            this.callback = callback;
            this.instance = instance;
            this.application = application;
            this.domain = domain;
            this.shareTitle = impl.shareTitle;
            this.shareDesc = impl.shareDesc;
            this.shareImage = impl.shareImage;
            this.shareLink = impl.shareLink;
        }

        private String appendTimestamp(String link) {
            return link == null ? String.valueOf(System.currentTimeMillis()) : link + System.currentTimeMillis();
        }
        private String appendTimestampAlt(String link) {
            return link == null ? String.valueOf(System.currentTimeMillis()) : link + System.currentTimeMillis();
        }
        @Override public void onSendToEmail() {
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            intent.putExtra(Intent.EXTRA_TEXT, shareDesc);
            instance.getContext().startActivity(Intent.createChooser(intent, application.getString(R.string.send_email)));
            ret.put("result", 1);
            callback.invoke(ret);
        }
        @Override public void onSendToWeixin() {
            sendWeixinWebpage(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneSession);
            ret.put("result", 1);
            callback.invoke(ret);
        }
        // Sends a webpage card to WeChat in the given scene (chat, timeline or favorites). The
        // thumbnail is fetched off the main thread first.
        private void sendWeixinWebpage(final String shareTitle, final String shareDesc, final String shareImage, final String shareLink, final int scene) {
            ret.put("result", 1);
            callback.invoke(ret);
            new AsyncTask() {
                Bitmap bmp = null;
                @Override
                protected Object doInBackground(Object[] params) {
                    // share image first, then the site's favicon, then the built-in link icon
                    try {
                        // Downloads are cached in a file named by the MD5 of the image URL, or
                        // of the domain for the favicon.
                        if(shareImage.length() > 0) {
                            bmp = BitmapUtils.downloadBitmap(shareImage, AppStorage.getInstance().getReceiveFile(HashUtils.md5String(shareImage)));
                        }
                        if (bmp == null)  {
                            bmp = BitmapUtils.downloadBitmap("http://" + domain + "/favicon.ico", AppStorage.getInstance().getReceiveFile(HashUtils.md5String(domain)));
                        }
                        if (bmp == null)  {
                            bmp = ((BitmapDrawable) instance.getContext().getResources().getDrawable(R.drawable.web_link)).getBitmap();
                        }
                    } catch (Exception err) {}
                    // Errors are swallowed. Whatever bmp holds, possibly null, is used below,
                    // and a null bmp sends the card without a thumbnail.
                    return null;
                }
                @Override
                protected void onPostExecute(Object result) {
                    String link = shareLink, content = shareDesc;
                    final WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = link;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    // Title and description are cut to 50 characters, so an 80-character title
                    // keeps its first 50.
                    msg.title = shareTitle.length() > 50 ? shareTitle.substring(0, 50) : shareTitle;
                    msg.description = content.length() > 50 ? content.substring(0, 50) : content;
                    if (bmp != null) {
                        try {
                            // Scaled to 96x96 for the thumbnail. The full-size bitmap is
                            // recycled once the small copy exists.
                            Bitmap small = BitmapUtils.scaleBitmap(bmp, 96, 96);
                            bmp.recycle();
                            msg.thumbData = ImageUtils.bitmapToBytes(small);
                        } catch (Exception err) {}
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The timestamp makes each transaction id distinct.
                    req.transaction = "webpage" + System.currentTimeMillis();
                    req.message = msg;
                    req.scene = scene;
                    application.getWeixinApi().sendReq(req);
                }
            }.execute();
        }
        @Override public void onSendToFriend() {
            // Marks a pick as awaited. The receiver is registered only if none is present, and
            // it removes itself after the result.
            impl.pickPending = true;
            if (impl.forwardReceiver == null) {
                impl.forwardReceiver = impl.new ForwardReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BroadcastActions.userPickResultOk());
                filter.addAction(BroadcastActions.userPickResultFail());
                application.registerReceiver(impl.forwardReceiver, filter);
            }
            UserPickerActivity.start(instance.getContext(), -1, null, false, true, true, false, 1, 1, null);
            ret.put("result", 1);
            callback.invoke(ret);
        }
        @Override public void onRefresh() {
            ret.put("result", 0);
            callback.invoke(ret);
        }
        @Override public void onSendToMoments() {
            // The context must be an Activity here; the cast throws otherwise.
            MomentAddActivity.start((Activity) instance.getContext(), shareTitle, shareImage, shareLink, -1);
            ret.put("result", 1);
            callback.invoke(ret);
        }
        @Override public void onSendToWeixinMoments() {
            sendWeixinWebpage(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneTimeline);
            ret.put("result", 1);
            callback.invoke(ret);
        }
        @Override public void onSendToWeixinFav() {
            sendWeixinWebpage(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneFavorite);
            ret.put("result", 1);
        }
        @Override public void onSendToQQ() {
            ret.put("result", 1);
            callback.invoke(ret);
            Bundle bundle = new Bundle();
            bundle.putInt("req_type", 1);
            bundle.putString("targetUrl", shareLink);
            // An empty or null title falls back to the link itself.
            bundle.putString("title", shareTitle != null && shareTitle.length() > 0 ? shareTitle : shareLink);
            // A null, empty or literal "null" description is left out. Longer descriptions are
            // cut to 50 characters.
            if (shareDesc != null && !shareDesc.equalsIgnoreCase("null") && shareDesc.length() > 0) {
                bundle.putString("summary", shareDesc.length() > 50 ? shareDesc.substring(0, 50) : shareDesc);
            }
            if (shareImage != null && shareImage.length() > 0) {
                bundle.putString("imageUrl", shareImage);
            }
            bundle.putString("appName", application.getString(R.string.app_name));
            // Sharing errors are swallowed and the listener ignores the outcome, because the
            // page was already answered above.
            try {
                application.getTencentApi().shareToQQ((Activity) instance.getContext(), bundle, new IUiListener() {
                    @Override
                    public void onError(UiError error) {
                    }

                    @Override
                    public void onComplete(Object object) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } catch (Exception err) {}
        }
    }

    /**
     * Back on the waiting dialog releases one waiting request.
     */
    public static final class WaitingDialogKeyListener implements DialogInterface.OnKeyListener {
        final WeexDefaultDelegateImpl impl;

        public WaitingDialogKeyListener(WeexDefaultDelegateImpl impl) {
            this.impl = impl;
        }

        @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the key-up of a back press counts, so one press, even a held one,
            // releases one request. Returning false lets the dialog's
            // own back handling run as well.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                impl.dismissWaitingDialog();
            }
            return false;
        }
    }
}
