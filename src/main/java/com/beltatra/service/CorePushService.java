/*
 * Keeps a push connection open from a background Android service and passes the connection's
 * events on to CoreService as start intents. Connection settings (the signed flag, ip, port, uid,
 * token id and token key) arrive through start intents or the bound PushBinder. They are saved to
 * the default SharedPreferences, and when a setting changes the service disconnects and then
 * reconnects if signed. A repeating alarm broadcast, plus the foreground/background and
 * connectivity broadcasts caught by ServiceReceiver, drives keepAlive, the verbose setting and
 * reconnects. onCreate must build notifyClient before restoreSettings, because restoring can
 * connect at once.
 */
package com.beltatra.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.net.NotifyClient;
import com.beltatra.push.IPushService;
import com.beltatra.receiver.AlarmServiceReceiver;
import com.beltatra.util.NetworkUtils;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.Logger2;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class CorePushService extends Service {

	/**
	 * Registered at runtime in registerServiceReceiver for exactly the four actions tested below,
	 * so each received intent matches one branch.
	 */
	public class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			new StringBuilder("ServiceReceiver intent").append(intent);
			Logger2.ignoreEvent();
			// Going to the background turns verbose mode off and makes sure the heartbeat alarm
			// exists; scheduleHeartbeat does nothing once the alarm is set.
			if (intent.getAction().equals("com.dalvinor.im.enterBackground")) {
				notifyClient.setVerbose(false);
				new StringBuilder("notifyClient.setForegroundMode ")
						.append(notifyClient.verbose);
				Logger2.ignoreTrace();
				scheduleHeartbeat();
			}

			if (intent.getAction().equals("com.dalvinor.im.enterForeground")) {
				notifyClient.setVerbose(true);
				new StringBuilder("notifyClient.setForegroundMode ")
						.append(notifyClient.verbose);
				Logger2.ignoreTrace();
				scheduleHeartbeat();
			}
			// Alarm tick: the heartbeat is sent only while signed, and unsigned ticks return
			// without touching the client.
			if (intent.getAction()
					.equals(BroadcastActions.notifyClientAlarm())) {
				if (!signed)
					return;

				new StringBuilder("notifyClient.checkTimeoutAndSendHeartBeat ")
						.append(toString());
				Logger2.ignoreEvent();
				notifyClient.keepAlive();

			}
			// On a connectivity change the state is logged, and the TCP client is asked to
			// reconnect only when a network is up; losing the network triggers nothing here.
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				Logger2.writeLog(
						getApplicationContext(),
						"NetworkStatus",
						"isNetworkConnected "
								+ NetworkUtils.isNetworkConnected(getApplicationContext())
								+ " ConnectedType is "
								+ NetworkUtils.getConnectedType(getApplicationContext()));
				if(NetworkUtils.isNetworkConnected(getApplicationContext()))
				{
					notifyClient.tcpClient.reconnect();
				}
			}
		}
	}

	private ServiceReceiver receiver;

	/**
	 * Set by the setters below only when a value really differs; onStartCommand first resets it
	 * from the reconnect extra and clears it after reconnecting.
	 */
	private boolean argumentsChanged = false;

	private boolean signed = false;
	/**
	 * These defaults match the fallbacks in restoreSettings: an empty string and -1 mean not
	 * configured.
	 */
	private String ip = "";
	private int port = -1;
	long uid = -1;
	String tokenId = "";
	long tokenKey = -1;

	/**
	 * Marks argumentsChanged only when the signed state flips, so repeating the same value does
	 * not force a reconnect.
	 */
	private void setSigned(boolean signed) {
		if (signed != this.signed) {
			this.signed = signed;
			this.argumentsChanged = true;
		}
		this.signed = signed;
	}

	/**
	 * A null ip always counts as a change and is stored as null; setTokenId treats a null token id
	 * the same way.
	 */
	private void setIp(String ip) {
		if (ip == null || !ip.equals(this.ip)) {
			this.ip = ip;
			this.argumentsChanged = true;
		}
	}

	private void setPort(int port) {
		if (port != this.port) {
			this.port = port;
			this.argumentsChanged = true;
		}
	}

	private void setUid(long uid) {
		if (uid != this.uid) {
			this.uid = uid;
			this.argumentsChanged = true;
		}
	}

	private void setTokenId(String tokenId) {
		if (tokenId == null || !tokenId.equals(this.tokenId)) {
			this.tokenId = tokenId;
			this.argumentsChanged = true;
		}
	}

	private void setTokenKey(long tokenKey) {
		if (tokenKey != this.tokenKey) {
			this.tokenKey = tokenKey;
			this.argumentsChanged = true;
		}
	}

	/**
	 * The same keys serve as intent extra names and as SharedPreferences keys, so saveSettings and
	 * restoreSettings use the names that callers send.
	 */
	public final static String INTENT_EXTRA_SIGNED = "push_service_signed";
	public final static String INTENT_EXTRA_IP = "push_service_ip";
	public final static String INTENT_EXTRA_PORT = "push_service_port";
	public final static String INTENT_EXTRA_UID = "push_service_uid";
	public final static String INTENT_EXTRA_TOKEN_ID = "push_service_tokenId";
	public final static String INTENT_EXTRA_TOKEN_KEY = "push_service_tokenKey";
	public final static String INTENT_EXTRA_RECONNECT = "push_service_reconnect";
	public final static String INTENT_EXTRA_STOP = "push_service_stop";
	public final static String INTENT_EXTRA_FOREGROUND = "push_service_foreground";

	public final static String INTENT_EXTRA_FROM_PUSH_SERVICE = "push_service_from_push_service";

	/**
	 * Binder handed to every bound client; its calls change the outer service's fields directly.
	 */
	public final class PushBinder extends IPushService.Stub
	{

		@Override
		public boolean isConnected() throws android.os.RemoteException {
			return notifyClient != null && notifyClient.loggedIn;
		}
		
		@Override
		public boolean getConnecting() throws RemoteException {

			return notifyClient != null && notifyClient.tcpClient.connecting.get();
		}
		  /**
		   * Changes the flag without setting argumentsChanged or reconnecting, so it only takes
		   * effect at the next reconnect or alarm tick.
		   */
		  @Override 
		  public void setSigned(boolean signed) throws RemoteException
		  {
			  CorePushService.this.signed=signed;
		  }
		
		@Override
		public void reconnect() throws RemoteException {
			// Posts message 0, which the handler turns into save, disconnect and
			// reconnect-if-signed.
			Message.obtain(handler, 0).sendToTarget();
		}
		@Override
		public void setArguments(boolean signed, String ip, int port, long uid,
				String tokenId, long tokenKey) throws android.os.RemoteException {
			// Overwrites all six values and posts a reconnect only when at least one differs. For
			// example, identical values except port 8080 to 8081 reconnect, while an exact repeat
			// does nothing.
			if (CorePushService.this.signed != signed
					|| !ip.equals(CorePushService.this.ip)
					|| port != CorePushService.this.port
					|| uid != CorePushService.this.uid
					|| !tokenId.equals(CorePushService.this.tokenId)
					|| tokenKey != CorePushService.this.tokenKey) {
				CorePushService.this.signed = signed;
				CorePushService.this.ip = ip;
				CorePushService.this.port = port;
				CorePushService.this.uid = uid;
				CorePushService.this.tokenId = tokenId;
				CorePushService.this.tokenKey = tokenKey;
				Message.obtain(handler, 0).sendToTarget();
				
				// Cleared because the posted message already performs the reconnect that the flag
				// would request.
				argumentsChanged = false;
			}
		}
	}

	/**
	 * Event keys, each sent as the extra name of an intent to CoreService; the value is empty
	 * except for transfer messages, which carry JSON.
	 */
	public final static String ON_SIGN_SUCCESS = "ON_SIGN_SUCCESS";
	public final static String ON_SIGN_FAIL = "ON_SIGN_FAIL";
	public final static String ON_CONNECTING = "ON_CONNECTING";
	public final static String ON_CONNECT_FAIL = "ON_CONNECT_FAIL";
	public final static String ON_DISCONNECT = "ON_DISCONNECT";
	public final static String ON_DROP = "ON_DROP";

	public final static String ON_RECEIVE_TRANSFER_MESSAGE = "ON_RECEIVE_TRANSFER_MESSAGE";
	public final static String ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL = "ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL";

	private static final String TAG = "CorePushService";
	private NotifyClient notifyClient;
	private PushBinder binder = new PushBinder();
	/**
	 * Created during service construction, so messages run on the main thread. Only what 0 is
	 * handled: it persists the settings, drops the connection and reconnects to the current ip and
	 * port if signed.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what)
			{
			case 0:
				saveSettings();
                notifyClient.disconnect();
                if (signed) {
                    new StringBuilder("notifyClient.connect ").append(ip).append(" ").append(port);
                    Logger2.ignoreEvent();
                    notifyClient.connect(ip, port);
                }
		        break;
			}
			
			return false;
		}
	});

	private PowerManager.WakeLock wakeLock = null;
	private boolean wakeLockHeld = false;

	/**
	 * Creates and acquires the lock only on the first call, so repeated calls keep a single
	 * acquisition and just mark it held.
	 */
	private void acquireWakeLock() {
		wakeLockHeld = true;
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"PushService");
			if (wakeLock != null)
				wakeLock.acquire();
		}
	}

	/**
	 * Release is delayed 500 ms; an acquire within that window sets wakeLockHeld again and the
	 * lock is kept.
	 */
	private void releaseWakeLock() {
		wakeLockHeld = false;
		if (wakeLock != null)
			new DelayedTask() {
				@Override
				protected void onDelayExpired() {
					if (wakeLock != null && !wakeLockHeld) {
						wakeLock.release();
						wakeLock = null;
					}
				}
			}.schedule(500);

	}

	/**
	 * 60,000 ms, used as both the first trigger value and the repeat period of the heartbeat
	 * alarm.
	 */
	private static final int LOOP_INTERVAL = 1000 * 60;

	private PendingIntent alarmIntent = null;
	private AlarmServiceReceiver alarmReceiver = null;

	private void scheduleHeartbeat() {
		// A non-null alarmIntent means the repeating alarm is already set, so repeated
		// foreground/background broadcasts never stack alarms.
		if (alarmIntent == null) {
			Intent intent = new Intent(
					BroadcastActions.notifyClientAlarm());
			alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, LOOP_INTERVAL);

			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					LOOP_INTERVAL, LOOP_INTERVAL, alarmIntent);
		}
	}

	/**
	 * Every action added here needs a matching branch in ServiceReceiver.onReceive.
	 */
	private void registerServiceReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvinor.im.enterBackground");
		filter.addAction("com.dalvinor.im.enterForeground");
		filter.addAction(BroadcastActions.notifyClientAlarm());
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new ServiceReceiver();
		registerReceiver(receiver, filter);
	}

	private void initNotifyClient() {
		notifyClient = new NotifyClient(getApplicationContext());
		notifyClient.setVerbose(true);

		// The provider reads the service fields at each call, so values changed later by setters
		// or the binder are used at the next sign-in without rebuilding the client.
		notifyClient.authInfo = new NotifyClient.AuthInfoProvider() {
			@Override
			public long getUid() {
				return uid;
			}

			@Override
			public String getTokenId() {
				return tokenId;
			}

			@Override
			public long getKeySeed() {
				return tokenKey;
			}
		};

		// Each client callback becomes exactly one event key for CoreService; onRetry is reported
		// as ON_DROP.
		notifyClient.listener = new NotifyClient.ClientListener() {
			@Override
			public void onSignSuccess() {
				Logger2.ignoreTrace();
				sendToCoreService(ON_SIGN_SUCCESS, "", (short) -1);
			}

			@Override
			public void onSignFail() {
				Logger2.ignoreTrace();
				sendToCoreService(ON_SIGN_FAIL, "", (short) -1);
			}

			@Override
			public void onRetry() {
				Logger2.ignoreTrace();
				sendToCoreService(ON_DROP, "", (short) -1);
			}

			@Override
			public void onConnecting() {
				Logger2.ignoreTrace();
				sendToCoreService(ON_CONNECTING, "", (short) -1);
			};

			@Override
			public void onConnectFail() {
				Logger2.ignoreTrace();
				sendToCoreService(ON_CONNECT_FAIL, "", (short) -1);
			};

			@Override
			public void onDisconnect() {
				Logger2.ignoreTrace();
				sendToCoreService(ON_DISCONNECT, "", (short) -1);
			}

			@Override
			public void onTransferMessage(short childProtocol, JSONObject json) {
				// A null payload is sent as "{}", so CoreService always receives a JSON string.
				sendToCoreService(ON_RECEIVE_TRANSFER_MESSAGE,
						json == null ? "{}" : json.toString(), childProtocol);
			}
		};
	}

	private void sendToCoreService(String key, String value, short childProtocol) {
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		intent.putExtra(key, value);
		// Status events pass -1, which leaves out the child-protocol extra, so the extra's
		// presence marks a transfer message.
		if (childProtocol >= 0)
			intent.putExtra(
					ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL, childProtocol);
		startService(intent);
	}

	@Override
	public void onCreate() {
		Logger2.ignoreEvent();
		super.onCreate();
		this.initNotifyClient();
		this.scheduleHeartbeat();
		this.registerServiceReceiver();
		// preferences must be set before restoreSettings reads them; restoring may connect through
		// the notifyClient built above.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.restoreSettings();
		
		// Only below API 18 is the service put in the foreground, with an empty notification.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			startForeground(-1001, new Notification());
		}
	}

	@Override
	public void onDestroy() {
		Logger2.ignoreEvent();
		if (notifyClient != null)
			notifyClient.disconnect();

		saveSettings();

		if (alarmReceiver != null)
			unregisterReceiver(alarmReceiver);

		if (receiver != null)
			unregisterReceiver(receiver);

		// The heartbeat alarm goes with the service. A restarted service schedules it again.
		if (alarmIntent != null)
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);

		// If still signed when destroyed, both services are started again and a service alarm is
		// broadcast, so push delivery resumes; after a stop intent, signed is false and nothing
		// restarts.
		if (signed) {
			this.startCoreServiceFromPush();
			this.restartService();
			sendBroadcast(new Intent(BroadcastActions.serviceAlarm()));

			Logger2.ignoreEvent();
		}

		super.onDestroy();
	}

	private void restartService() {
		Intent intent = new Intent();
		intent.setClass(this, CorePushService.class);
		startService(intent);
	}
	
	private void startCoreServiceFromPush()
	{
		Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		intent.putExtra(CorePushService.INTENT_EXTRA_FROM_PUSH_SERVICE, true);
		startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger2.ignoreEvent();
		// Every client gets the same binder instance.
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger2.ignoreEvent();
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new StringBuilder("onStartCommand ").append(intent != null ? (Object) intent : "");
		Logger2.ignoreEvent();

		if (notifyClient != null) {
			// A sticky restart delivers a null intent, which changes nothing and does not start
			// CoreService.
			if(null!=intent)
			{
				// The stop extra takes priority over all others: it clears signed, saves it and
				// disconnects without reconnecting.
				if(intent.hasExtra(INTENT_EXTRA_STOP))
				{
					this.signed=false;
					this.saveSettings();
					notifyClient.disconnect();
				}
				else
				{

					// The reconnect extra forces a reconnect even when nothing changed. The
					// setters below can also set the flag: for example, an intent carrying only
					// port 9000 while 8000 is stored leads to save, disconnect and connect.
					argumentsChanged = intent.getBooleanExtra(
							INTENT_EXTRA_RECONNECT, false);

					if (intent.hasExtra(INTENT_EXTRA_SIGNED))
						setSigned(intent
								.getBooleanExtra(INTENT_EXTRA_SIGNED, false));

					if (intent.hasExtra(INTENT_EXTRA_IP))
						setIp(intent.getStringExtra(INTENT_EXTRA_IP));

					if (intent.hasExtra(INTENT_EXTRA_PORT))
						setPort(intent.getIntExtra(INTENT_EXTRA_PORT, -1));

					if (intent.hasExtra(INTENT_EXTRA_UID))
						setUid(intent.getLongExtra(INTENT_EXTRA_UID, -1));

					if (intent.hasExtra(INTENT_EXTRA_TOKEN_ID))
						setTokenId(intent.getStringExtra(INTENT_EXTRA_TOKEN_ID));

					if (intent.hasExtra(INTENT_EXTRA_TOKEN_KEY))
						setTokenKey(intent.getLongExtra(INTENT_EXTRA_TOKEN_KEY,
								-1));
					
					// The foreground extra only changes verbose mode and never triggers a
					// reconnect.
					if (intent.hasExtra(INTENT_EXTRA_FOREGROUND))
						notifyClient.setVerbose(intent.getBooleanExtra(
								INTENT_EXTRA_FOREGROUND, false));

					if (argumentsChanged) {
						
						new StringBuilder("argumentsChanged ").append(signed);
						Logger2.ignoreEvent();
						saveSettings();
						notifyClient.disconnect();
						if (signed) {
							new StringBuilder("notifyClient.connect ").append(ip).append(" ").append(port);
							Logger2.ignoreEvent();
							notifyClient.connect(ip, port);
						}
						argumentsChanged = false;
					} else if (this.signed) {
						notifyClient.keepAlive();
					}
				}

				// Every non-null intent, including stop, also starts CoreService marked as coming
				// from this service.
				startCoreServiceFromPush();
			}
		}

		return START_STICKY;
	}

	private SharedPreferences preferences = null;

	/**
	 * commit writes synchronously, so onDestroy and the stop path have saved the values before
	 * they continue.
	 */
	public final void saveSettings() {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(INTENT_EXTRA_IP, ip);
		editor.putInt(INTENT_EXTRA_PORT, port);
		editor.putLong(INTENT_EXTRA_UID, uid);
		editor.putString(INTENT_EXTRA_TOKEN_ID, tokenId);
		editor.putLong(INTENT_EXTRA_TOKEN_KEY, tokenKey);
		editor.putBoolean(INTENT_EXTRA_SIGNED, signed);
		editor.commit();
	}

	private void restoreSettings() {
		ip = preferences.getString(INTENT_EXTRA_IP, "");
		port = preferences.getInt(INTENT_EXTRA_PORT, -1);
		uid = preferences.getLong(INTENT_EXTRA_UID, -1);
		tokenId = preferences.getString(INTENT_EXTRA_TOKEN_ID, "");
		tokenKey = preferences.getLong(INTENT_EXTRA_TOKEN_KEY, -1);
		signed = preferences.getBoolean(INTENT_EXTRA_SIGNED, false);
		// Connects on startup only if the restored settings look complete; the uid is not checked.
		// For example, the default tokenKey of -1 blocks the connection.
		if (signed && ip.length() > 0 && port > 0 && tokenId.length() > 0
				&& tokenKey > 0) {
			notifyClient.connect(ip, port);
		}
	}
}
