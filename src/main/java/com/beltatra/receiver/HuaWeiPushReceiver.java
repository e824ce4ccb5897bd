/*
 * Handles Huawei push agent callbacks. onToken turns off location-based messages and hands the
 * issued token to the app manager as the HUAWEI push token. onPushMsg and onEvent both start
 * CoreService with INTENT_EXTRA_HUAWEI_PUSH_ARRIVED set to true. onEvent also cancels the
 * notification that was opened and then passes every event on to the superclass.
 */
package com.beltatra.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.huawei.android.pushagent.api.PushManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.net.LoginSession;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;

public class HuaWeiPushReceiver extends PushEventReceiver {
	private static final String TAG = HuaWeiPushReceiver.class.getName();
	/**
	 * Boolean extra set on CoreService intents to mark that a Huawei push caused the start.
	 */
	public static final String INTENT_EXTRA_HUAWEI_PUSH_ARRIVED= "INTENT_EXTRA_HUAWEI_PUSH_ARRIVED";

	@Override
	public void onToken(Context context, String token, Bundle extras) {
		// extras is dereferenced without a check, and belongId only feeds the log text.
		String belongId = extras.getString("belongId");
		String content = "获取token和belongId成功，token = " + token + ",belongId = " + belongId;
		Logger2.ignoreTrace();
		PushManager.enableFeature(context, PushManager.PushFeature.LOCATION_BASED_MESSAGE, false);
		context.getApplicationContext();
		IMClientApplication.getAppManager().setThirdPushToken(LoginSession.ThirdPushType.HUAWEI, token);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(context, CoreService.class);
		intent.putExtra(INTENT_EXTRA_HUAWEI_PUSH_ARRIVED, true);
		context.startService(intent);

		try {
			// A decoding failure lands in the catch, which only prints the stack trace, so the
			// method still returns false.
			String content = new String(msg, "UTF-8");
			String content2 = "收到一条透传消息： " + content;
			Logger2.ignoreTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
		Intent intent = new Intent();
		intent.setClass(context, CoreService.class);
		intent.putExtra(INTENT_EXTRA_HUAWEI_PUSH_ARRIVED, true);
		context.startService(intent);

		if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
			int notifyId = extras.getInt("pushNotifyId", 0);
			// An id of 0 is the default for a missing pushNotifyId, so nothing is cancelled in
			// that case.
			if (0 != notifyId) {
				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(notifyId);
			}
			String content = "收到通知附加消息： " + extras.getString("pushMsg");
			Logger2.ignoreTrace();
		} else if (PushReceiver.Event.PLUGINRSP.equals(event)) {
			// reportType 1 labels an LBS report and 2 a TAG report; any other value, including the
			// default -1, leaves the label empty, so the text is just the flag, e.g. "false".
			int functionType = extras.getInt("reportType", -1);
			boolean result = extras.getBoolean("isReportSuccess", false);
			String temp = "";
			if (1 == functionType) {
				temp += "LBS report result :";
			} else if (2 == functionType) {
				temp += "TAG report result :";
			}
			temp += result;
			Logger2.ignoreTrace();
		}

		// Runs after the local handling for every event type, so the base class still sees opened,
		// button-click and plugin events.
		super.onEvent(context, event, extras);
	}
}
