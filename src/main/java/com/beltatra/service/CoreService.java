package com.beltatra.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.LongSparseArray;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.CallActivity;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.SplashActivity;
import com.beltatra.activity.TransparentActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.helper.StringUtils;
import com.beltatra.helper.UpdateManager;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Conversation;
import com.beltatra.model.FaceManager;
import com.beltatra.model.Message2;
import com.beltatra.model.PoiLocation;
import com.beltatra.model.WindowOptions;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.AppManager;
import com.beltatra.net.AppSettings;
import com.beltatra.net.AuthorizeManager;
import com.beltatra.net.CallManager;
import com.beltatra.net.ContactManager;
import com.beltatra.net.IncomingCallListener;
import com.beltatra.net.LoginSession;
import com.beltatra.net.MessageManager;
import com.beltatra.net.MottoManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.RecentMessageManager;
import com.beltatra.push.IPushService;
import com.beltatra.receiver.AlarmServiceReceiver;
import com.beltatra.util.ColorUtil;
import com.beltatra.utils.ActivityStack;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.Logger2;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.dalvinor.momentslibrary.moments.api.AssetImageStore;
import com.dalvinor.momentslibrary.moments.api.CommentRepository;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.api.PraiseManager;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.StringPair;
import com.dalvinor.momentslibrary.utils.AppContextHolder;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import kxh.vstyle.cn.R;

/**
 * 客户端核心服务
 */
public class CoreService extends Service {
    public static final String TAG = "IMClientService";

    private static final String STATE_IS_SIGNED = "Service_IsSigned";
    private static final String STATE_LOGIN_NAME = "Service_LoginName";
    private static final String STATE_LOGIN_PASS = "Service_Password";

    private static final int NOTIFY_ID_UNREAD_MESSAGE = 0x01;
    private static final int NOTIFY_ID_DROP = 0x02;

    AuthorizeManager accountManager;
    ApiHelper messageQueue;
    LoginSession connectionManager;
    ContactManager chatManager;
    MessageManager keepAliveManager;
    RecentMessageManager conversationManager;
    AppManager friendManager;
    private UpdateManager dataManager;
    private OnlineUserCache settingsManager;

    private CoreBinder binder = new CoreBinder();
    private boolean signedReady = false;

    boolean signedIn;
    private long lastSignTime = 0;
    boolean reconnecting;
    boolean sessionDropped = false;
    boolean loggedOut = false;
    boolean backgroundReconnect = false;

    private boolean foreground = false;

    String loginName;
    String password;

    private ServiceReceiver receiver;
    private AlarmServiceReceiver alarmReceiver;

    SharedPreferences prefs = null;
    private SharedPreferences backupPrefs = null;

    private CallManager callMeManager;
    private AppSettings fileManager;
    MottoManager cacheManager;

    private TelephonyManager telephonyManager = null;
    private IncomingCallListener phoneStateListener = null;

    boolean pendingNotify;
    private DelayedTask delayedTask;
    private boolean syncPending;
    private boolean pendingResult;

    MomentsSdk.LocationCallback locationCallback;

    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PoiLocation baiduMapLocation = (PoiLocation) intent.getSerializableExtra("baiduMapLocation");
            GeoLocation location = new GeoLocation();
            location.latitude = baiduMapLocation.getBaiduLat();
            location.longitude = baiduMapLocation.getBaiduLng();
            location.city = baiduMapLocation.getCity();
            location.address = baiduMapLocation.getAddress();
            location.name = baiduMapLocation.getName();

            if (locationCallback != null) {
                locationCallback.onItemResult(location);
            }
            locationCallback = null;

            unregisterReceiver(locationReceiver);
        }
    };

    //假设moments还没有被初始化过
    private boolean initialized = false;

    private long lastSyncTime = SystemClock.elapsedRealtime();

    private boolean stateLoaded = false;

    private PendingIntent alarmIntent;
    private PowerManager.WakeLock wakeLock = null;
    private boolean wakeLockHeld = false;

    long lastPingTime = 0L;
    LongSparseArray<Long> teamTimes = new LongSparseArray<>();
    long lastAckTime = 0L;

    List<Integer> notificationIds = new ArrayList<Integer>();

    private long notifyWindowStart = 0;

    private int notifyCount = 0;

    @Override
    public void onCreate() {
        Logger2.ignoreEvent();
        super.onCreate();

        ((IMClientApplication)getApplication()).coreService = this;

        accountManager = IMClientApplication.getLoginManager();
        messageQueue = IMClientApplication.getApiHelper();
        connectionManager = IMClientApplication.getAppManager();
        chatManager = IMClientApplication.getContactManager();
        keepAliveManager = IMClientApplication.getNotifyManager();
        conversationManager = IMClientApplication.getRecentMessageManager();
        friendManager = IMClientApplication.getAppsManager();
        dataManager = IMClientApplication.getUpdateManager();
        settingsManager = IMClientApplication.getUserManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        backupPrefs = getSharedPreferences("test", Context.MODE_PRIVATE);

        callMeManager = IMClientApplication.getApplicationHolder();
        cacheManager =  MottoManager.getInstance();
        fileManager =  AppSettings.getInstance();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new IncomingCallListener(getApplicationContext());
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        bindManagerCallbacks();
        registerReceivers();
        scheduleHeartbeat();
        scheduleAlarm();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        alarmReceiver = new AlarmServiceReceiver();
        registerReceiver(alarmReceiver, screenFilter);

        StateTask loadState = new StateTask(false);
        loadState.silent = false;
        loadState.execute();
    }

    private void initMoments() {
        final IMClientApplication application = (IMClientApplication)getApplication();
        final MomentsSdk momentsSdk = IMClientApplication.getMomentsManager();
        final boolean debug = AppConfig.isSecureCertificateValid(application.getApplicationContext());

        momentsSdk.context = application.getApplicationContext();
        momentsSdk.debug = debug;

        ContextHolder contextHolder = ContextHolder.getInstance();
        if (contextHolder.context == null) {
            contextHolder.context = momentsSdk.context;
        }
        ImageLoader.getInstance().context = momentsSdk.context;
        AppContextHolder.getInstance().context = momentsSdk.context;
        MomentsApi.getInstance().context = momentsSdk.context;
        MomentsManager.getInstance().context = momentsSdk.context;
        PraiseManager.getInstance().context = momentsSdk.context;
        CommentRepository.getInstance().context = momentsSdk.context;
        MomentsConfig.getInstance().context = momentsSdk.context;
        com.dalvinor.momentslibrary.moments.api.MessageManager.getInstance().context = momentsSdk.context;

        AlarmManager am = (AlarmManager) momentsSdk.context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(MomentsSdk.ALARM_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(momentsSdk.context, 0, intent, 0);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);

        IntentFilter iF = new IntentFilter();
        iF.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        iF.addAction(MomentsSdk.ALARM_ACTION);
        iF.addAction(Intent.ACTION_SCREEN_ON);
        iF.addAction(Intent.ACTION_SCREEN_OFF);
        momentsSdk.context.registerReceiver(momentsSdk.networkReceiver, iF);

        // 记录登录信息
        IMClientApplication.getMomentsManager().loadUserConfig(IMClientApplication.getAppManager().getCurrentUser().toMomentsUser());
        IMClientApplication.getMomentsManager().syncEnabled = AppConfig.hasBaiduApiKey(getApplicationContext());

        if(!initialized) {
            initialized = true;

            if(AppConfig.isMomentsAppShown(getApplicationContext())) {
                List<FaceManager.FaceEntry> faces = FaceManager.getInstance().getFaces();
                for (FaceManager.FaceEntry face : faces) {
                    MomentsSdk momentsDVK = IMClientApplication.getMomentsManager();
                    String mark = face.mark;
                    String file = face.file;
                    AssetImageStore imageStore = AssetImageStore.getInstance(momentsDVK.context);
                    StringPair pair = new StringPair(mark, file);
                    imageStore.items.add(pair);
                    imageStore.itemMap.put(mark, pair);
                }

                AppInfo app = IMClientApplication.getAppsManager().getMomentsApp();
                IMClientApplication.getAppsManager().setBadge(app, "", "", false);
                // The SDK asks for a moments token whenever its credentials are missing.
                IMClientApplication.getMomentsManager().setApiCallback(new MomentsTokenFetcher(this, application));
                IMClientApplication.getMomentsManager().delegate = new MomentsAppDelegate(this);
            }
        }
    }

    private void scheduleAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, PendingIntent.getBroadcast(this, 0, new Intent(BroadcastActions.serviceAlarm()), 0));
    }

    private void scheduleHeartbeat() {
        if (alarmIntent == null) {
            alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(BroadcastActions.checkingClientAlarm()), 0);
            AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 180000);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 3 * 60 * 1000, 3 * 60 * 1000, alarmIntent);
        }
    }

    private void loadState() {
        final long time = SystemClock.elapsedRealtime();

        Logger2.ignoreEvent();

        signedIn = prefs.getBoolean(STATE_IS_SIGNED, false);
        loginName = prefs.getString(STATE_LOGIN_NAME, "");
        password = prefs.getString(STATE_LOGIN_PASS, "");

        signedIn = backupPrefs.getBoolean(STATE_IS_SIGNED, signedIn);
        loginName = backupPrefs.getString(STATE_LOGIN_NAME, loginName);
        password = backupPrefs.getString(STATE_LOGIN_PASS, password);

        signedIn = signedIn && (loginName.length() > 0) && (password.length() > 0);

        if (signedIn) {
            if (!connectionManager.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
            if (!accountManager.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
            if (!messageQueue.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
            if (!keepAliveManager.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
            if (!conversationManager.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
            if (!friendManager.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
            if (!chatManager.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
            if (!settingsManager.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
            chatManager.resetStatusVersions();
            fileManager.load(prefs, getApplicationContext());
            dataManager.load(prefs, getApplicationContext());
            if (!signedIn) {
                SharedPreferences.Editor editor = prefs.edit();
                writeSignState(editor);
            }
            if (!callMeManager.load(prefs, getApplicationContext())) {
                signedIn = false;
            }
        } else {
            password = "";
        }

        signedReady = signedIn;
        stateLoaded = true;
        new StringBuilder("loadState use time ").append(SystemClock.elapsedRealtime() - time);
        Logger2.ignoreEvent();
    }

    void saveState() {
        final long time = SystemClock.elapsedRealtime();

        Logger2.ignoreEvent();

        SharedPreferences.Editor editor = prefs.edit();

        if (signedIn) {
            connectionManager.save(prefs, getApplicationContext());
            accountManager.save(prefs, getApplicationContext());
            messageQueue.save(prefs, getApplicationContext());
            chatManager.save(prefs, getApplicationContext());
            keepAliveManager.save(prefs, getApplicationContext());
            conversationManager.save(prefs, getApplicationContext());
            friendManager.save(prefs, getApplicationContext());
            dataManager.save(prefs, getApplicationContext());
            callMeManager.save(prefs, getApplicationContext());
            fileManager.save(prefs, getApplicationContext());
            settingsManager.save(prefs, getApplicationContext());
        } else {
            clearAccountData();
        }

        writeSignState(editor);

        new StringBuilder("saveState editor.commit() result = ").append(editor.commit());
        Logger2.ignoreEvent();

        new StringBuilder("saveState use time ").append(SystemClock.elapsedRealtime() - time);
        Logger2.ignoreEvent();
    }

    private void writeSignState(SharedPreferences.Editor editor) {
        new StringBuilder("saveStandardState signed = ").append(signedIn);
        Logger2.ignoreEvent();

        editor.putBoolean(STATE_IS_SIGNED, signedIn);
        editor.putString(STATE_LOGIN_NAME, loginName);
        editor.putString(STATE_LOGIN_PASS, password);
        if (!signedIn) editor.remove(STATE_IS_SIGNED);

        SharedPreferences.Editor testEditor = backupPrefs.edit();
        testEditor.putBoolean(STATE_IS_SIGNED, signedIn);
        testEditor.putString(STATE_LOGIN_NAME, loginName);
        testEditor.putString(STATE_LOGIN_PASS, password);
        testEditor.commit();
    }

    private void clearAccountData() {
        connectionManager.isReady(prefs, getApplicationContext());
        accountManager.isReady(prefs, getApplicationContext());
        messageQueue.isReady(prefs, getApplicationContext());
        chatManager.isReady(prefs, getApplicationContext());
        keepAliveManager.isReady(prefs, getApplicationContext());
        conversationManager.isReady(prefs, getApplicationContext());
        friendManager.isReady(prefs, getApplicationContext());
        callMeManager.isReady(prefs, getApplicationContext());
        MottoManager mottoManager = this.cacheManager;
        mottoManager.mottos.clear();
        mottoManager.saveState();
        fileManager.isReady(prefs, getApplicationContext());
        settingsManager.isReady(prefs, getApplicationContext());
    }

    private void sendLogoutBroadcast() {
        Intent intent = new Intent(BroadcastActions.coreServiceReady());
        sendBroadcast(intent);
    }

    private void notifyConnectionStatus() {
        Intent intent = new Intent(BroadcastActions.notifyClientStateChanged());
        sendBroadcast(intent);
        if (binder.isConnected() && signedIn && connectionManager != null) {
            connectionManager.bindPushRegId();
            connectionManager.uploadContacts();
        }
        MiPushClient.clearNotification(getApplicationContext());
    }

    private void acquireWakeLock() {
        wakeLockHeld = true;
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CoreService");
            if (wakeLock != null)
                wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        wakeLockHeld = false;
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    void updateWakeLock() {
        if (!signedIn) {
            syncPending = false;
            lastPingTime = 0L;
            lastAckTime = 0L;
            teamTimes.clear();
        }
        if (syncPending || lastPingTime > 0 || lastAckTime > 0 || teamTimes.size() > 0) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }
    }

    private void checkTimeouts() {
        if (!signedIn) {
            updateWakeLock();
            return;
        }

        try {
            updateWakeLock();
            if (lastPingTime > 0) {
                if (SystemClock.elapsedRealtime() - lastPingTime >= 500000L) {
                    lastPingTime = 0L;
                } else if (SystemClock.elapsedRealtime() - lastPingTime > 60000L) {
                    keepAliveManager.fetchUnreadMessages(-1L, -1L);
                }
            }
            if (lastAckTime > 0) {
                if (SystemClock.elapsedRealtime() - lastAckTime >= 500000L) {
                    lastAckTime = 0L;
                } else if (SystemClock.elapsedRealtime() - lastAckTime > 60000L) {
                    keepAliveManager.fetchAppMessages(-1L);
                }
            }
            List<Long> teamIds = new ArrayList<Long>();
            for (int i = teamTimes.size() - 1; i >= 0; --i) {
                Long id = teamTimes.keyAt(i);
                Long time = teamTimes.get(id);
                if (time > 0) {
                    if (SystemClock.elapsedRealtime() - time >= 500000L) {
                        teamIds.add(id);
                    } else if (SystemClock.elapsedRealtime() - time > 60000L) {
                        keepAliveManager.fetchTeamMessages(id);
                    }
                }
            }
            for (Long id : teamIds) {
                teamTimes.remove(id);
            }
        } finally {
            updateWakeLock();
        }
    }

    private void handleChildProtocol(short childProtocol, JSONObject json) {
        new StringBuilder("childProtocol: ").append(childProtocol).append("  ").append(json != null ? json.toString() : "null");
        Logger2.ignoreEvent();

        if (!signedIn || accountManager == null || accountManager.firstLogin) return;

        try {
            JSONObject data = null;
            switch (childProtocol) {
                case 0:
                    chatManager.resetStatusVersions();
                    if (foreground) {
                        connectionManager.scheduleSyncWithFlag(1000, false);
                    } else {
                        connectionManager.scheduleSyncWithFlag(5000, false);
                    }
                    break;
                case 1:
                    connectionManager.onNetworkChanged(true);
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    connectionManager.onNetworkChanged(false);
                    break;

                case 8:
                    try {
                        data = null;
                        String raw = json.getString("Data");
                        if (raw != null && raw.length() >= 2) {
                            data = JSON.parseObject(raw);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    switch (json.getIntValue("P")) {
                        case 0:
                            lastPingTime = SystemClock.elapsedRealtime();
                            updateWakeLock();
                            keepAliveManager.fetchUnreadMessages(-1L, -1L);
                            break;

                        case 10:
                            long teamId = data.getLong("TeamID");
                            teamTimes.put(teamId, SystemClock.elapsedRealtime());
                            updateWakeLock();
                            keepAliveManager.fetchTeamMessages(teamId);
                            break;

                        case 11:
                            long contactId = data.getLong("Sender");
                            MessageManager.markRead(Message2.SessionType.USER_MESSAGE, contactId, Long.MAX_VALUE);
                            break;

                        case 16:
                            long sourceId = data.getLong("AppID");
                            MessageManager.markRead(Message2.SessionType.APP_MESSAGE, sourceId, Long.MAX_VALUE);
                            break;

                        case 12:
                            long sourceId2 = data.getLong("TeamID");
                            MessageManager.markRead(Message2.SessionType.TEAM_MESSAGE, sourceId2, Long.MAX_VALUE);
                            break;
                        case 15:
                            lastAckTime = SystemClock.elapsedRealtime();
                            updateWakeLock();
                            keepAliveManager.fetchAppMessages(-1L);
                            break;
                    }
                    break;

                case 10:
                case 11:
                case 12:
                case 13:
                case 16:
                case 17:
                case 18:
                case 19:
                case 22:
                case 23:
                case 60:
                    connectionManager.onNetworkChanged(false);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.beltatra.utils.DOWNLOAD_IMAGE_FAIL");
        filter.addAction("com.beltatra.utils.DOWNLOAD_FILE_FAIL");
        filter.addAction(BroadcastActions.httpUnauthorized());
        filter.addAction("com.dalvinor.im.enterBackground");
        filter.addAction("com.dalvinor.im.enterForeground");
        filter.addAction(BroadcastActions.checkingClientAlarm());
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ServiceReceiver();
        registerReceiver(receiver, filter);
    }

    private void bindManagerCallbacks() {
        messageQueue.retryHandler = new ApiHelper.RetryHandler() {
            @Override
            public boolean shouldRetry(String path, int statusCode, String responseBody) {
                return requestSessionRefresh(false);
            }
        };
        AuthorizeManager authorizeManager = accountManager;
        AuthorizeManager.AuthorizeListener authorizeListener = new AuthorizeResultListener(this);
        if (!authorizeManager.listeners.contains(authorizeListener)) {
            authorizeManager.listeners.add(authorizeListener);
        }
        connectionManager.listener = new SessionEventListener(this);
        chatManager.listener = new ContactEventListener(this);
        conversationManager.listener = new RecentMessagesListener(this);
        friendManager.listener = new AppEventListener(this);
        keepAliveManager.listener = new MessageEventListener(this);
        callMeManager.listener = new CallEventListener(this);
    }

    void startCallActivity() {
        Intent intent = new Intent(getApplicationContext(), CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("call_type", "callMe");
        startActivity(intent);
    }

    public void clearUnreadNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFY_ID_UNREAD_MESSAGE);
        notifyCount = 0;
        notifyWindowStart = 0L;
        MiPushClient.clearNotification(getApplicationContext());
    }

    void cancelNotificationList() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for (Integer id : notificationIds) {
            nm.cancel(id);
        }
    }

    public void cancelDropNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFY_ID_DROP);
    }

    private void scheduleNotify() {
        notifyNewMessages(true);
    }

    public void notifyNewMessages(boolean result) {
        pendingResult = result;
        if (delayedTask == null) {
            delayedTask = new DelayedTask() {
                @Override
                protected void onDelayExpired() {
                    postMessageNotification(pendingResult);
                    syncPending = false;
                    updateWakeLock();
                }
            };
        }
        syncPending = true;
        updateWakeLock();
        delayedTask.schedule(1000);
    }

    private void refreshAppMessages(final boolean result) {
        final IMClientApplication application = (IMClientApplication) getApplication();

        final Conversation appMessageConversation = conversationManager.findByCategory(Message2.SessionType.APP_MESSAGE);
        if (appMessageConversation == null || appMessageConversation.getUnreadCount(getApplicationContext()) == 0) {
            cancelNotificationList();
            return;
        }
        Activity top = ActivityStack.getInstance(getApplicationContext()).getTopActivity();
        if (top != null && top instanceof MainActivity) {
            cancelNotificationList();
            JINWeexSDKEngine.broadcastMessage(this, "notifacation");
            return;
        }
        MessageDao.getInstance().loadUnreadRecent(Message2.SessionType.APP_MESSAGE, new MessageDao.LoadCallback() {
            @Override
            public void onMessagesLoaded(List<Message2> list) {
                if (list == null || list.size() == 0) {
                    cancelNotificationList();
                } else {
                    new MessageNotificationCallback(CoreService.this, result, application).onMessagesLoaded(list);
                }
            }
        });
    }

    private void postMessageNotification(boolean silent) {
        final IMClientApplication application = (IMClientApplication) getApplication();

        refreshAppMessages(silent);

        Activity top = ActivityStack.getInstance(getApplicationContext()).getTopActivity();
        if (top != null && (top instanceof MainActivity || top instanceof ChatActivity)) {
            clearUnreadNotification();
        } else {
            if (conversationManager.getUnreadCount(true) == 0) {
                clearUnreadNotification();
                return;
            }

            int unreadSessions = 0;
            int unreadMessages = 0;
            boolean atFlag = false;
            Message2 lastMessage = null;
            String senderName = null;
            try {
                for (Conversation message : conversationManager.recentMessages) {
                    if (message.getTarget(getApplicationContext()) == null)
                        continue;
                    if ((message.getCategory() == Message2.SessionType.APP_MESSAGE && message.getCategoryID() == 197)
                            || (message.getCategory() == Message2.SessionType.APP_MESSAGE && message.getCategoryID() == 1)
                            ) {
                        continue;
                    }
                    boolean isAtMe = message.getCategory() == Message2.SessionType.TEAM_MESSAGE && message.getHasAtMe(getApplicationContext()) > 0;
                    if (!isAtMe) {
                        WindowOptions setting = conversationManager.getSetting(message);
                        if (setting != null && setting.isDoNotAlert()) {
                            continue;
                        }
                    } else {
                        atFlag = true;
                    }
                    int count = message.getUnreadCount(getApplicationContext());
                    if (count > 0) {
                        ++unreadSessions;
                        unreadMessages += count;
                        if (lastMessage == null) {
                            lastMessage = message.getMessage(getApplicationContext());
                            senderName = lastMessage.getDisplayName();
                            if (senderName == null || senderName.length() == 0) {
                                lastMessage = null;
                                senderName = null;
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException ex) {
                notifyNewMessages(silent);
                return;
            }

            String title = null;
            String content = null;
            String ticker = null;
            Intent intent = null;
            Bitmap avatar = null;
            if (unreadSessions == 1 && lastMessage != null && senderName != null) {
                content = lastMessage.getPreviewText(getBaseContext());
                ticker = senderName + ":" + content;
                title = senderName + "(" + String.format(getString(R.string.how_many_messages), unreadMessages) + ")";
                avatar = lastMessage.getAvatar(getApplicationContext());
                intent = new Intent(this, MainActivity.class);
            } else {
                title = String.format(getString(R.string.how_many_senders), unreadSessions);
                content = String.format(getString(R.string.how_many_messages), unreadMessages);
                ticker = lastMessage != null && senderName != null ? senderName + ":" + lastMessage.getPreviewText(getBaseContext()) : getString(R.string.new_unread_message_notify);
                intent = new Intent(this, MainActivity.class);
            }
            Bitmap bitmap = avatar;
            if (bitmap == null) {
                bitmap = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
            }
            int largeIconSize = DisplayUtils.dip2px(getApplicationContext(), 48.0f);
            bitmap = BitmapUtils.createRoundedBitmap(bitmap, largeIconSize, largeIconSize, largeIconSize / 2);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(atFlag ? Html.fromHtml("<font color=\"" + ColorUtil.toHexColor(Color.RED) + "\">" + application.getString(R.string.somebody_at_me) + "</font>" + content) : content)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(bitmap)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(false);
                notification = builder.build();
            } else {
                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setLargeIcon(bitmap)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(false);
                notification = builder.getNotification();
            }

            if (!silent)
                notification.tickerText = ticker;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = 0xff00ff00;
            notification.ledOffMS = 500;
            notification.ledOnMS = 1000;
            if (!silent) {
                if (IMClientApplication.getSettingsManager().vibrateOnReceive) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                if (IMClientApplication.getSettingsManager().playSoundOnReceive) {
                    final long nowSystem = SystemClock.elapsedRealtime();
                    if (notifyWindowStart <= 0L) {
                        notifyWindowStart = nowSystem;
                    }
                    if (nowSystem - notifyWindowStart > 30000L) {
                        notifyCount = 0;
                        notifyWindowStart = nowSystem;
                    }
                    ++notifyCount;
                    if (notifyCount <= 8 && !keepAliveManager.paEnabled) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                }
            }

            nm.notify(NOTIFY_ID_UNREAD_MESSAGE, notification);

            MiPushClient.clearNotification(getApplicationContext());
        }
    }

    private void showDropNotification() {
        String content = getString(R.string.drop_content);
        String title = getString(R.string.drop_title);

        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setLargeIcon(((BitmapDrawable) this.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setLargeIcon(((BitmapDrawable) this.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false);
            notification = builder.getNotification();
        }

        notification.tickerText = content;
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = 0xff00ff00;
        notification.ledOffMS = 500;
        notification.ledOnMS = 1000;

        nm.notify(NOTIFY_ID_DROP, notification);

        MiPushClient.clearNotification(getApplicationContext());
    }

    boolean requestSessionRefresh(boolean forceStart) {
        boolean result = false;

        if (!signedIn) {
            result = false;
        } else if (loggedOut) {
            result = false;
            Logger2.ignoreEvent();
        } else if (reconnecting && SystemClock.elapsedRealtime() - lastSignTime < 5000L) {
            result = false;
            Logger2.ignoreEvent();
        } else if (!forceStart) {
            Logger2.ignoreEvent();
            reconnecting = true;
            lastSignTime = SystemClock.elapsedRealtime();

            Logger2.ignoreEvent();
            synchronized (messageQueue.pendingRequests) {
                Iterator iterator = messageQueue.pendingRequests.iterator();
                while (iterator.hasNext()) {
                    ((ArrayList) messageQueue.deferredRequests).add(iterator.next());
                }
                messageQueue.pendingRequests.clear();
            }

            synchronized (messageQueue.uploadQueue) {
                Iterator iterator = messageQueue.uploadQueue.iterator();
                while (iterator.hasNext()) {
                    ((ArrayList) messageQueue.deferredUploads).add(iterator.next());
                }
                messageQueue.uploadQueue.clear();
            }

            accountManager.login(getApplicationContext(), loginName, password, false);
            result = true;
        } else {
            result = true;
        }

        return result;
    }

    private void sendConnectedBroadcast() {
        Intent intent = new Intent(BroadcastActions.authorizeSuccess());
        sendBroadcast(intent);
    }

    private void handleSessionFailed() {
        clearUnreadNotification();
        cancelNotificationList();

        sessionDropped = false;
        loggedOut = true;
        signedIn = false;
        reconnecting = false;

        saveState();
        IMClientApplication application = (IMClientApplication) getApplication();
        ActivityStack.getInstance(getApplicationContext()).clear();
        application.startLogin();
        TransparentActivity.showAlert(getApplicationContext(), getString(R.string.title_hint), getString(R.string.login_session_fail));
        stopPushService();
    }

    private void handleSessionDropped() {
        sessionDropped = true;
        loggedOut = true;
        signedIn = false;
        reconnecting = false;
        password = "";

        saveState();
        ActivityStack.getInstance(getApplicationContext()).clear();
        clearUnreadNotification();
        cancelNotificationList();
        IMClientApplication application = (IMClientApplication) getApplication();
        ActivityStack.getInstance(getApplicationContext()).clear();
        application.startLogin();
        TransparentActivity.showAlert(getApplicationContext(), getString(R.string.title_hint), getString(R.string.login_session_dropped));
        stopPushService();
    }

    private void handleValidSuccess() {
        accountManager.firstLogin = false;
        connectionManager.scheduleSync(1000);
        cacheManager.fetchMottos();
        Intent intent = new Intent(BroadcastActions.loginResult());
        Bundle bundle = new Bundle();
        bundle.putString(BroadcastActions.result(), AuthorizeManager.AuthorizeResult.VALID_SUCCESS.toString());
        bundle.putInt(BroadcastActions.stateCode(), 200);
        intent.putExtras(bundle);
        sendBroadcast(intent, BroadcastActions.LOGIN_RESULT_PERMISSION);
    }

    private void sendResultBroadcast(AuthorizeManager.AuthorizeResult result, int stateCode, String response) {
        Intent intent = new Intent(BroadcastActions.loginResult());
        Bundle bundle = new Bundle();
        bundle.putString(BroadcastActions.result(), result.toString());
        bundle.putInt(BroadcastActions.stateCode(), stateCode);
        bundle.putString(BroadcastActions.actionPrefix() + "response", response);
        intent.putExtras(bundle);
        sendBroadcast(intent, BroadcastActions.LOGIN_RESULT_PERMISSION);
    }

    @Override
    public void onDestroy() {
        Logger2.ignoreEvent();

        try {
            ((IMClientApplication) getApplication()).coreService = null;
            ActivityStack.getInstance(getApplicationContext()).clear();
            saveState();
            unregisterReceiver(receiver);
            if (alarmReceiver != null) {
                unregisterReceiver(alarmReceiver);
            }
        } catch (Exception ex) {

        }

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        try {
            MomentsSdk momentsSdk = IMClientApplication.getMomentsManager();
            momentsSdk.context.unregisterReceiver(momentsSdk.networkReceiver);
        } catch (Exception ex) {
        }

        if (signedIn) {
            Intent intent = new Intent();
            intent.setClass(this, CoreService.class);
            startService(intent);
            startPushService(true);
            sendBroadcast(new Intent(BroadcastActions.serviceAlarm()));
        }

        try {
            unbindService(pushConnection);
        } catch (Exception ex) {
        }
        pushService = null;

        super.onDestroy();
    }

    public void signOut() {
        loggedOut = true;
        signedIn = false;
        reconnecting = false;
        password = "";

        saveState();
        IMClientApplication application = (IMClientApplication) getApplication();
        ActivityStack.getInstance(getApplicationContext()).clear();
        messageQueue.cancelAll();
        accountManager.cancelRequests();
        LoginSession session = this.connectionManager;
        session.notifyReady = false;
        ApiHelper.getInstance().sendRequest("/api/user/SignOut", null, true, false, null);
        application.startLogin();
        clearUnreadNotification();
        cancelDropNotification();
        cancelNotificationList();

        stopPushService();
    }

    private void unbindPushService() {
        pushService = null;
        try {
            unbindService(pushConnection);
        } catch (Exception ex) {
        }

        startPushService(true);
    }

    private IPushService pushService = null;

    private ServiceConnection pushConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            pushService = IPushService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            pushService = null;
        }
    };

    void stopPushService() {
        Logger2.ignoreEvent();

        if (pushService != null) {
            try {
                pushService.setSigned(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unbindService(pushConnection);
            } catch (Exception ex) {
            }

            pushService = null;
        }

        Intent intent = new Intent();
        intent.setClass(this, CorePushService.class);
        intent.putExtra("push_service_signed", false);
        intent.putExtra("push_service_stop", true);
        startService(intent);
    }

    void startPushService(boolean reconnect) {
        Logger2.ignoreEvent();

        Intent intent = new Intent();
        intent.setClass(this, CorePushService.class);
        intent.putExtra("push_service_signed", signedIn);
        intent.putExtra("push_service_ip", connectionManager.notifyServerAddress);
        intent.putExtra("push_service_port", connectionManager.notifyServerPort);
        intent.putExtra("push_service_uid", accountManager.uid);
        intent.putExtra("push_service_tokenId", accountManager.tokenId);
        intent.putExtra("push_service_tokenKey", accountManager.tokenKey);
        intent.putExtra("push_service_foreground", ActivityStack.getInstance(getApplicationContext()).startedCount == 0);
        intent.putExtra("push_service_reconnect", reconnect);
        startService(intent);

        if (pushService == null) {
            bindService(intent, pushConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.ignoreEvent();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger2.ignoreEvent();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new StringBuilder("onStartCommand ").append(intent != null ? (Object) intent : "");
        Logger2.ignoreEvent();
        if (!stateLoaded) {
            return START_STICKY;
        }
        if (intent != null) {
            if (intent.hasExtra("ON_SIGN_SUCCESS")) {
                notifyConnectionStatus();
                if (signedIn && connectionManager != null) {
                    connectionManager.scheduleSync(1000);
                }
            } else if (intent.hasExtra("ON_SIGN_FAIL")) {
                notifyConnectionStatus();
                if (signedIn && connectionManager != null) {
                    requestSessionRefresh(false);
                }
            } else if (intent.hasExtra("ON_DROP")) {
                if (signedIn && connectionManager != null) {
                    connectionManager.onNetworkChanged(true);
                }
            } else if (intent.hasExtra("ON_CONNECTING")) {
                notifyConnectionStatus();
            } else if (intent.hasExtra("ON_CONNECT_FAIL")) {
                notifyConnectionStatus();
            } else if (intent.hasExtra("ON_DISCONNECT")) {
                notifyConnectionStatus();
                if (signedIn && connectionManager != null) {
                    connectionManager.onNetworkChanged(false);
                }
            }

            if (intent.hasExtra("ON_RECEIVE_TRANSFER_MESSAGE")) {
                try {
                    short childProtocol = intent.getShortExtra("ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL", (short) -1);

                    JSONObject data = null;
                    String raw = intent.getStringExtra("ON_RECEIVE_TRANSFER_MESSAGE");
                    JSONObject json = JSON.parseObject(raw);

                    new StringBuilder("childProtocol: ").append(childProtocol).append("  ").append(json != null ? json.toString() : "null");
                    Logger2.ignoreEvent();

                    if (signedIn && accountManager != null && !accountManager.firstLogin) {
                        switch (childProtocol) {
                            case 0:
                                chatManager.resetStatusVersions();
                                if (foreground) {
                                    connectionManager.scheduleSyncWithFlag(1000, false);
                                } else {
                                    connectionManager.scheduleSyncWithFlag(5000, false);
                                }
                                break;
                            case 1:
                                connectionManager.onNetworkChanged(true);
                                break;

                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                connectionManager.onNetworkChanged(false);
                                break;

                            case 8:
                                try {
                                    data = null;
                                    String raw0 = json.getString("Data");
                                    if (raw0 != null && raw0.length() >= 2) {
                                        data = JSON.parseObject(raw0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                switch (json.getIntValue("P")) {
                                    case 0:
                                        lastPingTime = SystemClock.elapsedRealtime();
                                        updateWakeLock();
                                        keepAliveManager.fetchUnreadMessages(-1L, -1L);
                                        break;

                                    case 10:
                                        long teamId = data.getLong("TeamID");
                                        teamTimes.put(teamId, SystemClock.elapsedRealtime());
                                        updateWakeLock();
                                        keepAliveManager.fetchTeamMessages(teamId);
                                        break;

                                    case 11:
                                        long contactId = data.getLong("Sender");
                                        MessageManager.markRead(Message2.SessionType.USER_MESSAGE, contactId, Long.MAX_VALUE);
                                        break;
                                    case 12:
                                        long contactId2 = data.getLong("TeamID");
                                        MessageManager.markRead(Message2.SessionType.TEAM_MESSAGE, contactId2, Long.MAX_VALUE);
                                        break;
                                    case 15:
                                        lastAckTime = SystemClock.elapsedRealtime();
                                        updateWakeLock();
                                        keepAliveManager.fetchAppMessages(-1L);
                                        break;

                                    case 16:
                                        long sourceId = data.getLong("AppID");
                                        MessageManager.markRead(Message2.SessionType.APP_MESSAGE, sourceId, Long.MAX_VALUE);
                                        break;
                                }
                                break;

                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 22:
                            case 23:
                            case 60:
                                connectionManager.onNetworkChanged(false);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (intent.getBooleanExtra("INTENT_EXTRA_MI_PUSH_ARRIVED", false)
                    || intent.getBooleanExtra("INTENT_EXTRA_HUAWEI_PUSH_ARRIVED", false)) {
                if (signedIn && connectionManager != null) {
                    connectionManager.onNetworkChanged(false);
                }

                unbindPushService();
                MiPushClient.clearNotification(getApplicationContext());
            }

            if (intent.getBooleanExtra("push_service_from_push_service", false))
                return START_STICKY;
        }

        if (signedIn) {
            if (pushService != null) {
                try {
                    pushService.setArguments(signedIn, connectionManager.notifyServerAddress, connectionManager.notifyServerPort, accountManager.uid, accountManager.tokenId, accountManager.tokenKey);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    unbindPushService();
                }
            } else {
                startPushService(true);
            }
        } else {
            stopPushService();
        }

        if (intent != null && intent.getAction() != null && intent.getAction().equals(BroadcastActions.serviceAlarm())) {
            //1小时同步一次
            if (SystemClock.elapsedRealtime() - lastSyncTime >= 1000 * 60 * 60) {
                if (signedIn && accountManager != null && !accountManager.firstLogin) {
                    chatManager.resetStatusVersions();
                    connectionManager.onNetworkChanged(false);
                    cacheManager.fetchMottos();
                    lastSyncTime = SystemClock.elapsedRealtime();
                }

                dataManager.checkRemoteVersion(null);
            }
        }

        return START_STICKY;
    }

    public static String getLoginName(CoreService service) {
        return service.loginName;
    }

    public static String getPassword(CoreService service) {
        return service.password;
    }

    public static boolean isSignedReady(CoreService service) {
        return service.signedReady;
    }

    public static boolean isDropped(CoreService service) {
        return service.sessionDropped;
    }

    public static boolean resetDropped(CoreService service) {
        return service.sessionDropped = false;
    }

    static void clearUnreadNotification(CoreService service) {
        service.clearUnreadNotification();
    }

    static void cancelDropNotification(CoreService service) {
        service.cancelDropNotification();
    }

    static void scheduleNotify(CoreService service) {
        service.scheduleNotify();
    }

    static void scheduleAlarm(CoreService service) {
        service.scheduleAlarm();
    }

    static void sendConnectedBroadcast(CoreService service) {
        service.sendConnectedBroadcast();
    }

    static void handleSessionFailed(CoreService service) {
        service.handleSessionFailed();
    }

    static void handleSessionDropped(CoreService service) {
        service.handleSessionDropped();
    }

    static void sendResultBroadcast(CoreService service, AuthorizeManager.AuthorizeResult result, int stateCode, String response) {
        service.sendResultBroadcast(result, stateCode, response);
    }

    /**
     * The main screen found no login: the login screen takes over.
     */
    public void handleNotLoggedIn() {
        ((IMClientApplication) getApplication()).startLogin();
    }

    /**
     * The main screen is showing, so the unread notification is no longer needed.
     */
    public void handleLoggedIn() {
        clearUnreadNotification();
    }

    public class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new StringBuilder("intent").append(intent);
            Logger2.ignoreEvent();
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                String phoneNumber = getResultData();
                if (!signedIn) return;
                if (phoneStateListener != null)
                    phoneStateListener.onCallStateChanged(-1, phoneNumber);
            }
            if (intent.getAction().equals("com.dalvinor.im.enterBackground")) {
                CrashReport.setIsAppForeground(getApplicationContext(), false);
                if (signedIn) {
                    StateTask saveState = new StateTask(true);
                    saveState.silent = true;
                    saveState.execute();
                }
                foreground = false;
                scheduleHeartbeat();
                notifyNewMessages(true);
                if (signedIn && connectionManager != null) {
                    connectionManager.bindPushRegId();
                    connectionManager.uploadContacts();
                    connectionManager.setActive(false);
                }
            }
            if (intent.getAction().equals("com.dalvinor.im.enterForeground")) {
                CrashReport.setIsAppForeground(getApplicationContext(), true);
                if (signedIn && connectionManager != null && connectionManager.getCurrentUser() != null) {
                    CrashReport.setUserId(connectionManager.getCurrentUser().getRealName() + "(" + connectionManager.getCurrentUser().userId + ")");
                }
                if (signedIn && connectionManager != null) {
                    connectionManager.setActive(true);
                }

                if (signedIn && friendManager != null) {
                    friendManager.fetchBadges();
                }
                if (signedIn && connectionManager != null && accountManager != null && !accountManager.firstLogin) {
                    connectionManager.onNetworkChanged(false);
                }
                foreground = true;
                scheduleHeartbeat();
                dataManager.checkRemoteVersion(null);
                notifyCount = 0;
                notifyWindowStart = 0L;

                if (signedIn && connectionManager != null) {
                    connectionManager.bindPushRegId();
                    connectionManager.uploadContacts();
                }

                if (pushService != null) {
                    if (signedIn && !binder.isConnected() && !binder.isPushActive()) {
                        try {
                            pushService.reconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            unbindPushService();
                        }
                    }
                } else {
                    unbindPushService();
                }
            }

            if (intent.getAction().equals("com.beltatra.utils.DOWNLOAD_IMAGE_FAIL")) {
                int errorCode = intent.getIntExtra("FAIL_CODE", 0);
                if (errorCode == 422) {
                    requestSessionRefresh(false);
                }
            }

            if (intent.getAction().equals("com.beltatra.utils.DOWNLOAD_FILE_FAIL")) {
                int errorCode = intent.getIntExtra("FAIL_CODE", 0);
                if (errorCode == 422) {
                    requestSessionRefresh(false);
                }
            }

            if (intent.getAction().equals(BroadcastActions.httpUnauthorized())) {
                requestSessionRefresh(false);
            }

            if (intent.getAction().equals(BroadcastActions.checkingClientAlarm())) {
                checkTimeouts();

                if (signedIn && keepAliveManager != null) {
                    keepAliveManager.flushStatuses();
                }

                if (backgroundReconnect && connectionManager != null) {
                    connectionManager.onNetworkChanged(true);
                }
            }
        }
    }

    final class StateTask extends AsyncTask<Void, Void, Integer> {
        private boolean restore;
        boolean silent;

        public StateTask(boolean restore) {
            this.restore = restore;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (restore) {
                saveState();
            } else {
                loadState();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            signedReady = true;
            if (silent) return;

            if (restore) {
                if (signedIn) {
                    initMoments();
                    handleValidSuccess();
                    chatManager.notifyStructureChanged();
                }
            } else {
                if (signedIn) {
                    initMoments();

                    CallManager callManager = callMeManager;
                    try {
                        String maxId = callManager.getDatabase().getValue("callme_message_max_id");
                        if (!StringUtils.isEmpty(maxId)) {
                            callManager.maxMessageId = Long.parseLong(maxId);
                            new StringBuilder("loadCallMeMaxID:").append(callManager.maxMessageId);
                            Logger2.ignoreEvent();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new StringBuilder("loadCallMeMaxID:").append(callManager.maxMessageId);
                        Logger2.ignoreEvent();
                    }
                    connectionManager.onNetworkChanged(true);
                    chatManager.notifyStructureChanged();
                    friendManager.fetchBadges();
                    startPushService(false);

                    notifyNewMessages(true);
                } else if (silent) {
                    ((IMClientApplication) getApplication()).finishAllActivities();
                }

                sendLogoutBroadcast();
            }
        }
    }

    public final class CoreBinder extends Binder {
        public final CoreService service = CoreService.this;

        public CoreService getService() {
            return CoreService.this;
        }

        public void login(String loginName, String password) {
            resetDropped(CoreService.this);
            loggedOut = false;
            signedIn = false;
            CoreService.this.loginName = loginName;

            if (CoreService.getLoginName(CoreService.this).indexOf("+http") > 0) {
                String debugServer = CoreService.getLoginName(CoreService.this).substring(CoreService.getLoginName(CoreService.this).indexOf("+") + 1);
                CoreService.this.loginName = CoreService.getLoginName(CoreService.this).substring(0, CoreService.getLoginName(CoreService.this).indexOf("+"));
                accountManager.debugServer = debugServer;
                accountManager.debugMode = true;
            } else {
                accountManager.debugServer = null;
                accountManager.debugMode = false;
            }

            if (password != null) {
                if (password.length() != 32) {
                    password = HashUtils.md5String(password);
                }
                CoreService.this.password = password;
            }

            saveState();

            connectionManager.setUserId(-1L);

            clearAccountData();
            teamTimes.clear();
            lastPingTime = 0L;
            lastAckTime = 0L;

            reconnecting = true;
            lastSignTime = SystemClock.elapsedRealtime();
            messageQueue.cancelAll();
            accountManager.cancelRequests();
            accountManager.login(getApplicationContext(), CoreService.getLoginName(CoreService.this), CoreService.getPassword(CoreService.this), true);
        }

        private void signOut() {
            CoreService.this.signOut();
        }

        public void cancelLogin() {
            if (reconnecting) {
                loggedOut = true;
                signedIn = false;
                reconnecting = false;
                accountManager.cancelRequests();
                messageQueue.cancelAll();
            }
        }

        private String getLoginName() {
            return CoreService.getLoginName(CoreService.this);
        }

        private String getPassword() {
            return CoreService.getPassword(CoreService.this);
        }

        private boolean isReady() {
            return isSignedReady(CoreService.this);
        }

        private boolean isDropped() {
            return CoreService.isDropped(CoreService.this);
        }

        private void clearSession() {
            resetDropped(CoreService.this);
        }

        public boolean isOnline() {
            return signedIn && !CoreService.isDropped(CoreService.this);
        }

        public boolean isLoggedIn() {
            return signedIn;
        }

        public boolean isAuthorized() {
            return signedIn;
        }

        /**
         * Clears the unread notification and tells whether the user is signed in.
         */
        public boolean clearUnreadNotification() {
            CoreService.this.clearUnreadNotification();
            return signedIn;
        }

        private void cancelDropNotice() {
            cancelDropNotification();
        }

        private void notifyNewMessages() {
            CoreService.this.notifyNewMessages(true);
        }

        public boolean isConnected() {
            boolean result;
            try {
                result = pushService.isConnected();
            } catch (Exception ex) {
                ex.printStackTrace();
                unbindPushService();
                result = true;
            }
            return result;
        }

        public boolean isPushActive() {
            boolean result;
            try {
                result = pushService.getConnecting();
            } catch (Exception ex) {
                ex.printStackTrace();
                unbindPushService();
                result = false;
            }
            return result;
        }
    }
}
